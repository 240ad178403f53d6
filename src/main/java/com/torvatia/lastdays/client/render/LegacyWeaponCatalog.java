/*
 * Loads the weapon item list once, from legacy_models/weapon/catalog.json, when the class
 * initialises. Each entry gets its model, the layer derived from that model, a texture path under
 * lastdays and a set of display transform values. byItem finds entries by item id. Vec3f and
 * Transform are package-private and shared with the attachment catalog, which stores its own
 * rotations, translations and scales as Vec3f values.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.client.model.LegacyWeaponModelLayers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class LegacyWeaponCatalog {
    /**
     * Filled during class initialisation, so the catalog file is read only once however often
     * entries or byItem is called.
     */
    private static final List<Entry> ENTRIES = load();

    private LegacyWeaponCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Linear scan that returns the first entry with an equal item id, or null. When an id is
     * duplicated, the later entries are never found.
     */
    public static Entry byItem(String item) {
        for (Entry entry : ENTRIES) {
            if (entry.item().equals(item)) {
                return entry;
            }
        }
        return null;
    }

    private static List<Entry> load() {
        JsonObject root = LegacyJsonModel.readJson("legacy_models/weapon/catalog.json");
        List<Entry> entries = new ArrayList<>();
        // Entries keep the order of the file, which decides the first match for byItem.
        root.getAsJsonArray("entries").forEach(element -> {
            JsonObject object = element.getAsJsonObject();
            String model = object.get("model").getAsString();
            // The texture value is put into a path, so "rifle" becomes
            // lastdays:textures/models/rifle.png, and the layer comes from the model name.
            entries.add(new Entry(object.get("item").getAsString(),
                    model,
                    LegacyWeaponModelLayers.layer(model),
                    ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/" + object.get("texture").getAsString() + ".png"),
                    parseTransform(object)));
        });
        return List.copyOf(entries);
    }

    private static Transform parseTransform(JsonObject object) {
        // Every key is read with no presence check except firstPersonScale, which defaults to (1,
        // 1, 1), so every entry is expected to give all the other keys.
        return new Transform(
                object.get("scale").getAsFloat(),
                vec(object.getAsJsonArray("improveRotation")),
                vec(object.getAsJsonArray("improveTranslation")),
                vec(object.getAsJsonArray("firstPersonRotation")),
                vec(object.getAsJsonArray("firstPersonTranslation")),
                vecOrDefault(object, "firstPersonScale", new Vec3f(1.0F, 1.0F, 1.0F)),
                vec(object.getAsJsonArray("rightHandRotation")),
                vec(object.getAsJsonArray("rightHandTranslation")),
                vec(object.getAsJsonArray("rightHandScale")),
                vec(object.getAsJsonArray("leftHandRotation")),
                vec(object.getAsJsonArray("leftHandTranslation")),
                vec(object.getAsJsonArray("leftHandScale")),
                vec(object.getAsJsonArray("equippedTranslation")),
                object.get("equippedScale").getAsFloat(),
                vec(object.getAsJsonArray("entityTranslation")),
                object.get("entityScale").getAsFloat());
    }

    private static Vec3f vec(JsonArray array) {
        // Takes the first three array elements as x, y and z and ignores any extra ones.
        return new Vec3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    private static Vec3f vecOrDefault(JsonObject object, String key, Vec3f fallback) {
        // Uses the fallback only when the key is absent. A present key is parsed like any required
        // vector.
        return object.has(key) ? vec(object.getAsJsonArray(key)) : fallback;
    }

    public record Entry(String item, String model, ModelLayerLocation layer, ResourceLocation texture, Transform transform) {
    }

    /**
     * A triple of floats that both catalogs use for rotations, translations and scales alike.
     */
    record Vec3f(float x, float y, float z) {
    }

    /**
     * Holds one weapon's display values. The equipped and entity settings use a single float
     * scale, while the first-person and hand settings use a per-axis Vec3f scale.
     */
    record Transform(float scale,
            Vec3f improveRotation,
            Vec3f improveTranslation,
            Vec3f firstPersonRotation,
            Vec3f firstPersonTranslation,
            Vec3f firstPersonScale,
            Vec3f rightHandRotation,
            Vec3f rightHandTranslation,
            Vec3f rightHandScale,
            Vec3f leftHandRotation,
            Vec3f leftHandTranslation,
            Vec3f leftHandScale,
            Vec3f equippedTranslation,
            float equippedScale,
            Vec3f entityTranslation,
            float entityScale) {
    }
}
