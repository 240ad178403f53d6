/*
 * Reads the storage catalog JSON once, when the class is first initialized. It first parses the
 * named transforms, then builds one immutable entry per row that links a block name to a model
 * layer, a texture and one of those transforms. LegacyStorageBlockRenderer reads these entries
 * through entries().
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.client.model.LegacyStorageModelLayers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class LegacyStorageCatalog {
    /**
     * Filled during static initialization, so a malformed catalog throws on first use of the
     * class.
     */
    private static final List<Entry> ENTRIES = load();

    private LegacyStorageCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    private static List<Entry> load() {
        JsonObject root = LegacyJsonModel.readJson("legacy_models/storage/catalog.json");
        // The transforms are parsed before the entries, because each entry refers to a transform
        // by name.
        Map<String, Transform> transforms = parseTransforms(root.getAsJsonObject("transforms"));
        List<Entry> entries = new ArrayList<>();
        root.getAsJsonArray("entries").forEach(element -> {
            JsonObject object = element.getAsJsonObject();
            String model = object.get("model").getAsString();
            String transform = object.get("transform").getAsString();
            // For example, a texture of "crate" becomes lastdays:textures/models/crate.png; item
            // textures sit under a separate "items" folder. A transform name not present in
            // "transforms" leaves that entry's transform null.
            entries.add(new Entry(
                    object.get("block").getAsString(),
                    model,
                    LegacyStorageModelLayers.layer(model),
                    ResourceLocation.fromNamespaceAndPath("lastdays",
                            "textures/models/" + object.get("texture").getAsString() + ".png"),
                    transforms.get(transform)
            ));
        });
        return List.copyOf(entries);
    }

    private static Map<String, Transform> parseTransforms(JsonObject root) {
        Map<String, Transform> transforms = new HashMap<>();
        root.entrySet().forEach(entry -> {
            // Every named transform must give all four fields, two floats and two booleans, or
            // parsing fails.
            JsonObject object = entry.getValue().getAsJsonObject();
            transforms.put(entry.getKey(), new Transform(
                    object.get("blockYOffset").getAsFloat(),
                    object.get("itemYOffset").getAsFloat(),
                    object.get("flipLegacyY").getAsBoolean(),
                    object.get("layOnBack").getAsBoolean()
            ));
        });
        // Map.copyOf keeps the map unmodifiable after loading.
        return Map.copyOf(transforms);
    }

    public record Entry(String block, String model, ModelLayerLocation layer, ResourceLocation texture,
                        Transform transform) {
    }

    record Transform(float blockYOffset, float itemYOffset, boolean flipLegacyY, boolean layOnBack) {
    }
}
