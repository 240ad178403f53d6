/*
 * Loads the item catalog JSON once, when the class is first initialized, into an immutable list of
 * entries. Each entry ties an item string to a model layer, a texture location and an ordered list
 * of equipped-pose operations. Callers read the whole list through entries() or look up one item
 * with byItem.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyItemModelLayers;
import com.torvatia.lastdays.client.model.LegacyJsonModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class LegacyItemCatalog {
    /**
     * Filled during static initialization, so a malformed catalog entry throws when the class is
     * first used rather than at lookup time.
     */
    private static final List<Entry> ENTRIES = load();

    private LegacyItemCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Scans the list in catalog order and compares the full item string, returning the first match
     * or null when no entry has that item.
     */
    public static Entry byItem(String itemId) {
        for (Entry entry : ENTRIES) {
            if (entry.item().equals(itemId)) {
                return entry;
            }
        }
        return null;
    }

    private static List<Entry> load() {
        JsonObject root = LegacyJsonModel.readJson("legacy_models/item/catalog.json");
        List<Entry> entries = new ArrayList<>();
        // Each entry needs "item", "model", "texture" and an "equipped" array, and the model name
        // also picks the layer. For example, a texture of "rifle" becomes
        // lastdays:textures/models/items/rifle.png.
        root.getAsJsonArray("entries").forEach(element -> {
            JsonObject object = element.getAsJsonObject();
            String model = object.get("model").getAsString();
            entries.add(new Entry(
                    object.get("item").getAsString(),
                    model,
                    LegacyItemModelLayers.layer(model),
                    ResourceLocation.fromNamespaceAndPath("lastdays",
                            "textures/models/items/" + object.get("texture").getAsString() + ".png"),
                    Transform.parse(object.getAsJsonArray("equipped"))
            ));
        });
        return List.copyOf(entries);
    }

    public record Entry(String item, String model, ModelLayerLocation layer, ResourceLocation texture,
                        Transform equipped) {
    }

    public record Transform(List<Operation> operations) {
        /**
         * Operations keep the array's order, which is the order they are later applied in. Each
         * "value" array is read as floats of whatever length the JSON gives, so any check on its
         * length happens only when the operation is applied.
         */
        static Transform parse(JsonArray array) {
            List<Operation> operations = new ArrayList<>();
            array.forEach(element -> {
                JsonObject object = element.getAsJsonObject();
                operations.add(new Operation(object.get("op").getAsString(), values(object.getAsJsonArray("value"))));
            });
            return new Transform(List.copyOf(operations));
        }

        private static float[] values(JsonArray array) {
            float[] values = new float[array.size()];
            for (int index = 0; index < array.size(); index++) {
                values[index] = array.get(index).getAsFloat();
            }
            return values;
        }
    }

    public record Operation(String op, float[] value) {
    }
}
