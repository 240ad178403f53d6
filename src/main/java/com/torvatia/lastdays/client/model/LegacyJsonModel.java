/*
 * Builds layer definitions from JSON model files bundled under /assets/lastdays/legacy_models and
 * caches named child parts looked up in baked roots. createLayer gets its JSON from modelJson,
 * which returns a plain file unchanged or merges a variant's extra children into a copy of its
 * base file. It then walks the "parts" tree recursively through addPart, turning each entry's box,
 * uv, mirror, uvScale and pose fields into cubes and nested part definitions. The texture size
 * comes from the file's "texture" pair unless the caller passes one. The weapon part cache is
 * static and persists until clearWeaponPartCache empties it.
 */
package com.torvatia.lastdays.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class LegacyJsonModel {
    private static final Gson GSON = new Gson();
    /**
     * Replaces any zero box dimension, so a box [0, 0, 0, 4, 0, 2] is built as 4 by 0.01 by 2.
     */
    private static final float FLAT_BOX_THICKNESS = 0.01F;

    private LegacyJsonModel() {
    }

    /**
     * The outer map is keyed by root identity rather than equals, so distinct roots never share
     * entries, and the inner map is keyed by part name; entries are only removed all at once by
     * clearWeaponPartCache.
     */
    private static final Map<ModelPart, Map<String, ModelPart>> WEAPON_PARTS = new IdentityHashMap<>();

    /**
     * After this, the next weaponPart call for any root and name searches the tree again.
     */
    public static void clearWeaponPartCache() {
        WEAPON_PARTS.clear();
    }

    /**
     * Streams m_171331_ of root, takes the first part for which m_233562_(name) holds, and returns
     * that part's m_171324_(name), memoized per root and name. If nothing matches it throws
     * IllegalArgumentException, and computeIfAbsent records no entry for that name, so a later
     * call searches again.
     */
    public static ModelPart weaponPart(ModelPart root, String name) {
        return WEAPON_PARTS.computeIfAbsent(root, key -> new HashMap<>()).computeIfAbsent(name,
                key -> root.m_171331_().filter(part -> part.m_233562_(key)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Missing native weapon part " + key))
                        .m_171324_(key));
    }

    /**
     * Reads "texture" as an integer [width, height] pair; the overload calls modelJson again, so
     * the file and any base file are read twice.
     */
    public static LayerDefinition createLayer(String modelId) {
        JsonObject rootObject = modelJson(modelId);
        JsonArray texture = rootObject.getAsJsonArray("texture");
        return createLayer(modelId, texture.get(0).getAsInt(), texture.get(1).getAsInt());
    }

    /**
     * Each top-level "parts" entry becomes a child of the mesh root, and the given size is used
     * even if the file declares another.
     */
    public static LayerDefinition createLayer(String modelId, int textureWidth, int textureHeight) {
        JsonObject rootObject = modelJson(modelId);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        for (JsonElement element : rootObject.getAsJsonArray("parts")) {
            addPart(root, element.getAsJsonObject());
        }
        return LayerDefinition.m_171565_(mesh, textureWidth, textureHeight);
    }

    // A variant model may only add new children to existing groups of its base model.
    private static JsonObject modelJson(String modelId) {
        JsonObject authored = readJson("legacy_models/" + modelId + ".json");
        // A file without baseModel is returned as parsed, with no merging.
        if (!authored.has("baseModel")) return authored;
        JsonObject base = readJson("legacy_models/" + authored.get("baseModel").getAsString() + ".json").deepCopy();
        // Only one level of variants is allowed: a base that itself names a baseModel is rejected.
        if (base.has("baseModel")) throw new IllegalArgumentException("Nested model variants are unsupported");
        // JsonElement equality compares values, so texture [64, 32] against [64, 64] throws.
        if (!base.get("texture").equals(authored.get("texture"))) throw new IllegalArgumentException("Variant atlas mismatch");
        for (JsonElement element : authored.getAsJsonArray("parts")) {
            JsonObject extra = element.getAsJsonObject();
            JsonObject target = null;
            // The loop does not stop at a match, so if several base groups share a name the last
            // one receives the children.
            for (JsonElement group : base.getAsJsonArray("parts")) {
                if (group.getAsJsonObject().get("name").equals(extra.get("name"))) target = group.getAsJsonObject();
            }
            if (target == null) throw new IllegalArgumentException("Variant group absent from source");
            for (JsonElement child : extra.getAsJsonArray("children")) {
                // The check runs against the target's current children, including ones added
                // earlier in this loop, so two extras with the same name also throw.
                for (JsonElement original : target.getAsJsonArray("children")) {
                    if (original.getAsJsonObject().get("name").equals(child.getAsJsonObject().get("name"))) throw new IllegalArgumentException("Variant would replace source geometry");
                }
                target.getAsJsonArray("children").add(child.deepCopy());
            }
        }
        // The result keeps every base field; only the children arrays of groups the variant names
        // gain entries, and variant fields other than texture and parts are not used.
        return base;
    }

    /**
     * Any failure, including the missing-resource exception thrown inside the try, is rethrown as
     * IllegalStateException with the original as its cause.
     */
    public static JsonObject readJson(String path) {
        String fullPath = "/assets/lastdays/" + path;
        try (InputStream stream = LegacyJsonModel.class.getResourceAsStream(fullPath)) {
            if (stream == null) throw new IllegalStateException("Missing legacy model resource: " + fullPath);
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load legacy model resource: " + fullPath, exception);
        }
    }

    public static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("lastdays", path);
    }

    /**
     * Only an entry with "box" gets a cube; one without becomes an empty node that still carries
     * its pose and children.
     */
    private static void addPart(PartDefinition parent, JsonObject part) {
        CubeListBuilder builder = CubeListBuilder.m_171558_();
        if (part.has("box")) {
            // Mirroring applies only when "mirror" is present and true.
            if (part.has("mirror") && part.get("mirror").getAsBoolean()) builder.m_171480_();
            JsonArray uv = part.getAsJsonArray("uv");
            JsonArray box = part.getAsJsonArray("box");
            float x = floatAt(box, 0);
            float y = floatAt(box, 1);
            float z = floatAt(box, 2);
            // Box arrays are read as [x, y, z, width, height, depth].
            float width = legacyDimension(floatAt(box, 3));
            float height = legacyDimension(floatAt(box, 4));
            float depth = legacyDimension(floatAt(box, 5));
            // With uvScale, the texture offset is uv times scale, rounded: uv [10, 7] with uvScale
            // [0.5, 2] gives offset (5, 14), and both scales also go to m_171496_ with
            // CubeDeformation.f_171458_.
            if (part.has("uvScale")) {
                JsonArray uvScale = part.getAsJsonArray("uvScale");
                float uScale = floatAt(uvScale, 0);
                float vScale = floatAt(uvScale, 1);
                // NaN, infinite, zero or negative scales are rejected before any cube is added.
                if (!Float.isFinite(uScale) || !Float.isFinite(vScale) || uScale <= 0.0F || vScale <= 0.0F) {
                    throw new IllegalArgumentException("Invalid authored UV scale");
                }
                builder.m_171514_(Math.round(floatAt(uv, 0) * uScale), Math.round(floatAt(uv, 1) * vScale))
                        .m_171496_(x, y, z, width, height, depth, CubeDeformation.f_171458_, uScale, vScale);
            } else {
                builder.m_171514_(uv.get(0).getAsInt(), uv.get(1).getAsInt()).m_171481_(x, y, z, width, height, depth);
            }
        }
        // The name is required; the new definition becomes the parent for this entry's children.
        PartDefinition current = parent.m_171599_(part.get("name").getAsString(), builder, pose(part));
        // Recursion depth follows the JSON nesting, so each child is attached under its own parent
        // entry.
        if (part.has("children")) for (JsonElement child : part.getAsJsonArray("children")) addPart(current, child.getAsJsonObject());
    }

    private static PartPose pose(JsonObject part) {
        // Entries without "pose" use PartPose.f_171404_; otherwise all six numbers are passed in
        // order to m_171423_.
        if (!part.has("pose")) return PartPose.f_171404_;
        JsonArray pose = part.getAsJsonArray("pose");
        return PartPose.m_171423_(floatAt(pose, 0), floatAt(pose, 1), floatAt(pose, 2), floatAt(pose, 3), floatAt(pose, 4), floatAt(pose, 5));
    }

    private static float floatAt(JsonArray array, int index) {
        // A missing index throws IndexOutOfBoundsException from JsonArray.get, so short box, uv or
        // pose arrays fail the whole layer.
        return array.get(index).getAsFloat();
    }

    // Zero-sized box dimensions get a thin thickness so flat planes still render.
    private static float legacyDimension(float value) {
        return value == 0.0F ? FLAT_BOX_THICKNESS : value;
    }
}
