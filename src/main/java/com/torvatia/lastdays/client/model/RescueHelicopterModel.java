/*
 * Builds and draws two helicopter variants, rescue and combat, from JSON files in content/vehicles
 * loaded once when the class initialises. The static layer methods turn each "parts" row into a
 * direct root child with its boxes, pivot and rotation. An instance looks up the same row names in
 * the baked root it is given, pairing each with an RGBA colour from the "materials" table, an
 * optional animation tag and its starting f_104204_. render applies the animation, then draws
 * every piece in one of two passes chosen by alpha.
 */
package com.torvatia.lastdays.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;

public final class RescueHelicopterModel {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("lastdays", "rescue_helicopter"), "main");
    public static final ModelLayerLocation COMBAT_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("lastdays", "combat_helicopter"), "main");

    /**
     * Loaded during class initialisation, so a missing or unparseable file makes the class itself
     * fail to load.
     */
    private static final JsonObject RESCUE = load("rescue");
    private static final JsonObject COMBAT = load("combat");

    /**
     * color holds four numbers with alpha last; an empty animation means no movement; baseYaw is
     * f_104204_ as read at construction.
     */
    private record Piece(ModelPart part, float[] color, String animation, float baseYaw) {
    }

    /**
     * One entry per "parts" row, in file order, which is also the draw order within each pass.
     */
    private final List<Piece> pieces = new ArrayList<>();

    public RescueHelicopterModel(ModelPart root) {
        this(root, false);
    }

    public RescueHelicopterModel(ModelPart root, boolean combat) {
        JsonObject data = combat ? COMBAT : RESCUE;
        for (JsonElement value : data.getAsJsonArray("parts")) {
            JsonObject row = value.getAsJsonObject();
            // The row's material name indexes the "materials" object, and only its first four
            // numbers are used.
            JsonArray rgba = data.getAsJsonObject("materials").getAsJsonArray(row.get("material").getAsString());
            float[] color = new float[4];
            for (int i = 0; i < 4; i++) color[i] = rgba.get(i).getAsFloat();
            ModelPart part = root.m_171324_(row.get("name").getAsString());
            // baseYaw is captured before animate ever runs, so rotor spins are offsets from the
            // baked value.
            pieces.add(new Piece(part, color, row.has("animation") ? row.get("animation").getAsString() : "",
                    part.f_104204_));
        }
    }

    private static JsonObject load(String variant) {
        try (InputStream stream = RescueHelicopterModel.class.getResourceAsStream(
                "/assets/lastdays/content/vehicles/" + variant + "_helicopter.json")) {
            if (stream == null) throw new IllegalStateException("Missing helicopter geometry: " + variant);
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    public static LayerDefinition createBodyLayer() { return layer(RESCUE); }
    public static LayerDefinition createCombatBodyLayer() { return layer(COMBAT); }

    private static float number(JsonObject row, String key, int index) {
        // A missing key yields 0, so a row without "rotation" gets zero for all three angles.
        return row.has(key) ? row.getAsJsonArray(key).get(index).getAsFloat() : 0;
    }

    private static LayerDefinition layer(JsonObject data) {
        MeshDefinition mesh = new MeshDefinition();
        for (JsonElement value : data.getAsJsonArray("parts")) {
            JsonObject row = value.getAsJsonObject();
            // Every box of every row uses texture offset (0, 0).
            CubeListBuilder cubes = CubeListBuilder.m_171558_().m_171514_(0, 0);
            for (JsonElement entry : row.getAsJsonArray("boxes")) {
                JsonArray b = entry.getAsJsonArray();
                cubes.m_171481_(b.get(0).getAsFloat(), b.get(1).getAsFloat(), b.get(2).getAsFloat(),
                        b.get(3).getAsFloat(), b.get(4).getAsFloat(), b.get(5).getAsFloat());
            }
            // Each row is added straight under the mesh root, so the helicopter parts are never
            // nested.
            mesh.m_171576_().m_171599_(row.get("name").getAsString(), cubes, PartPose.m_171423_(
                    number(row, "pivot", 0), number(row, "pivot", 1), number(row, "pivot", 2),
                    number(row, "rotation", 0), number(row, "rotation", 1), number(row, "rotation", 2)));
        }
        // The 16 by 16 texture size applies to both variants.
        return LayerDefinition.m_171565_(mesh, 16, 16);
    }

    private void animate(float time, float door) {
        for (Piece piece : pieces) {
            ModelPart part = piece.part();
            // m_233569_ runs on every piece before its tag is applied; the door case adds to
            // f_104202_ rather than setting it.
            part.m_233569_();
            // At time 10, main_rotor gets baseYaw + 6.5 and counter_rotor baseYaw - 6.5,
            // tail_rotor gets f_104203_ = 11 with no base, door at 1 adds 18, and unknown tags
            // change nothing.
            switch (piece.animation()) {
                case "main_rotor" -> part.f_104204_ = piece.baseYaw() + time * 0.65F;
                case "counter_rotor" -> part.f_104204_ = piece.baseYaw() - time * 0.65F;
                case "tail_rotor" -> part.f_104203_ = time * 1.1F;
                case "door" -> part.f_104202_ += door * 18.0F;
                default -> {
                }
            }
        }
    }

    // Opaque pieces are drawn first, translucent ones afterwards into the glass buffer.
    public void render(PoseStack pose, VertexConsumer solid, VertexConsumer glass, int light,
                       int overlay, float time, float door) {
        animate(time, door);
        // Two passes over the same list: opaque first, then translucent.
        for (boolean translucent : new boolean[]{false, true}) {
            for (Piece piece : pieces) {
                float[] color = piece.color();
                // Alpha below 1 counts as translucent: alpha 0.4 draws into glass in the second
                // pass, while alpha 1 or more draws into solid in the first.
                if ((color[3] < 1) != translucent) continue;
                piece.part().m_104306_(pose, translucent ? glass : solid, light, overlay,
                        color[0], color[1], color[2], color[3]);
            }
        }
    }
}
