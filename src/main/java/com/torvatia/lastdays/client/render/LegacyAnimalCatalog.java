/*
 * Loads animal render entries once, during class initialisation, from
 * legacy_models/animal/catalog.json via LegacyJsonModel.readJson, and exposes them as an
 * unmodifiable list. Each JSON object becomes an Entry. Its layer comes from
 * LegacyAnimalModelLayers using the model name, and its texture path is prefixed with
 * textures/entity/ in the lastdays namespace.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyAnimalModelLayers;
import com.torvatia.lastdays.client.model.LegacyJsonModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * Animal render entries loaded from the bundled catalog JSON.
 */
public final class LegacyAnimalCatalog {
    /**
     * Filled during class initialisation, so an unreadable or malformed catalog makes the first
     * use of this class fail.
     */
    private static final List<Entry> ENTRIES = load();

    private LegacyAnimalCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    private static List<Entry> load() {
        JsonObject root = LegacyJsonModel.readJson("legacy_models/animal/catalog.json");
        List<Entry> entries = new ArrayList<>();
        // Every object needs entity, model, texture, shadow, scale and yOffset keys; for a missing
        // key, get returns null and the chained conversion call throws.
        root.getAsJsonArray("entries").forEach(value -> {
            JsonObject object = value.getAsJsonObject();
            String model = object.get("model").getAsString();
            entries.add(new Entry(
                    object.get("entity").getAsString(),
                    model,
                    LegacyAnimalModelLayers.layer(model),
                    ResourceLocation.fromNamespaceAndPath("lastdays", "textures/entity/" + object.get("texture").getAsString()),
                    object.get("shadow").getAsFloat(),
                    object.get("scale").getAsFloat(),
                    object.get("yOffset").getAsFloat()
            ));
        });
        // List.copyOf yields an unmodifiable list, so entries() can return the one shared instance
        // to every caller.
        return List.copyOf(entries);
    }

    public record Entry(
            String entity,
            String model,
            ModelLayerLocation layer,
            ResourceLocation texture,
            float shadow,
            float scale,
            float yOffset
    ) {
    }
}
