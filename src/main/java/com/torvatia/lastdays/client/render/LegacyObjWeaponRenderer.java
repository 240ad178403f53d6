/*
 * Draws the two listed guns in third person from triangle meshes stored as JSON vertex arrays. The
 * constructor and each reload read the weapon catalog and every part's mesh file into a map of
 * scale, Z rotation, translation and textured parts. When rendering in either third-person hand,
 * it undoes the native hand pose, applies the entry's transform (mirrored for the left hand) and
 * writes the raw vertices straight into the buffer.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyObjWeaponRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Only these ids are loaded and drawn. Each needs an object under "entries" in the weapon
     * catalog with "parts", "scale", "rotateZ" and a three-element "translation".
     */
    public static final List<String> ITEM_IDS = List.of("gun_g36", "gun_glock18");
    private static LegacyObjWeaponRenderer instance;
    private final Map<String, Entry> entries = new HashMap<>();

    private LegacyObjWeaponRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        load();
    }

    public static boolean supports(String id) {
        return id != null && ITEM_IDS.contains(id);
    }

    public static LegacyObjWeaponRenderer getInstance() {
        if (instance == null) {
            instance = new LegacyObjWeaponRenderer();
        }
        return instance;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        load();
    }

    private void load() {
        // Cleared and refilled in ITEM_IDS order, and every mesh file is read again on each load.
        entries.clear();
        JsonObject catalog = LegacyJsonModel.readJson("legacy_models/weapon_obj/catalog.json").getAsJsonObject("entries");
        for (String id : ITEM_IDS) {
            JsonObject data = catalog.getAsJsonObject(id);
            ArrayList<Part> parts = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("parts")) {
                JsonObject part = element.getAsJsonObject();
                // Each part names a mesh JSON with a "vertices" array and gives its texture as a
                // full resource location.
                JsonObject source = LegacyJsonModel.readJson(part.get("mesh").getAsString());
                JsonArray vertices = source.getAsJsonArray("vertices");
                // Each vertex: position (3), uv (2), normal (3).
                float[][] mesh = new float[vertices.size()][8];
                for (int v = 0; v < vertices.size(); v++) {
                    JsonArray vertex = vertices.get(v).getAsJsonArray();
                    // Each vertex must hold at least eight numbers; anything after the eighth is
                    // ignored.
                    for (int c = 0; c < 8; c++) {
                        mesh[v][c] = vertex.get(c).getAsFloat();
                    }
                }
                parts.add(new Part(ResourceLocation.parse(part.get("texture").getAsString()), mesh));
            }
            JsonArray translation = data.getAsJsonArray("translation");
            entries.put(id, new Entry(data.get("scale").getAsFloat(), data.get("rotateZ").getAsFloat(),
                    translation.get(0).getAsFloat(), translation.get(1).getAsFloat(), translation.get(2).getAsFloat(),
                    List.copyOf(parts)));
        }
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                          int light, int overlay) {
        // Only the two third-person hand contexts draw; every other context returns at once.
        if (context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Null for an unregistered item, for another namespace, or for a path missing from the
        // loaded map.
        Entry entry = id == null || !id.m_135827_().equals("lastdays") ? null : entries.get(id.m_135815_());
        if (entry == null) {
            return;
        }
        boolean left = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        pose.m_85836_();
        // The offset of 0.5 on each axis is applied before the hand undo, so the undo works from
        // the block's centre.
        pose.m_252880_(0.5F, 0.5F, 0.5F);
        LegacyWeaponThirdPersonPose.undoNativeHand(pose, left);
        // The two X mirrors cancel on the geometry but flip what lies between them. A left hand
        // with rotateZ 30 and x 0.1 therefore ends up rotating by -30 and shifting by -0.1, while
        // y, z and scale stay unchanged.
        if (left) {
            pose.m_85841_(-1.0F, 1.0F, 1.0F);
        }
        pose.m_85841_(entry.scale, entry.scale, entry.scale);
        pose.m_252781_(Axis.f_252403_.m_252977_(entry.rotateZ));
        pose.m_252880_(entry.x, entry.y, entry.z);
        if (left) {
            pose.m_85841_(-1.0F, 1.0F, 1.0F);
        }
        // The matrix is read after all transforms, so both the positions and the normals below use
        // the final pose.
        PoseStack.Pose matrix = pose.m_85850_();
        for (Part part : entry.parts) {
            VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(part.texture));
            // Each triangle is emitted as a quad whose last corner repeats the third vertex.
            for (int triangle = 0; triangle < part.vertices.length; triangle += 3) {
                for (int corner = 0; corner < 4; corner++) {
                    float[] v = part.vertices[triangle + Math.min(corner, 2)];
                    // Colour is fixed at opaque white, the texture coordinates come from v[3] and
                    // v[4], and the normal comes from v[5] to v[7].
                    buffer.m_252986_(matrix.m_252922_(), v[0], v[1], v[2]).m_6122_(255, 255, 255, 255)
                            .m_7421_(v[3], v[4]).m_86008_(overlay).m_85969_(light)
                            .m_252939_(matrix.m_252943_(), v[5], v[6], v[7]).m_5752_();
                }
            }
        }
        pose.m_85849_();
    }

    private record Part(ResourceLocation texture, float[][] vertices) {
    }

    private record Entry(float scale, float rotateZ, float x, float y, float z, List<Part> parts) {
    }
}
