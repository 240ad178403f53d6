/*
 * Maps clothing item ids to render entries that are loaded once from a JSON catalog. Each entry
 * gives the model, texture, texture size and overlay passes used to draw a worn item. resolve
 * looks up an exact id first, then the first matching prefix in catalog order, then a default for
 * the slot. The match is returned as a copy: the "$item" texture placeholder is replaced by the
 * item id, and a missing size is read from the model's own JSON and cached by model name.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.item.EquipmentSlotType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LegacyClothingCatalog {
    /**
     * Built during class initialization. load only parses entries and never touches
     * MODEL_TEXTURE_SIZES, which is initialized after this field, so sizes are read lazily on the
     * first resolve.
     */
    private static final LegacyClothingCatalog INSTANCE = load();
    private static final Map<String, TextureSize> MODEL_TEXTURE_SIZES = new HashMap<>();

    private final Map<EquipmentSlotType, Entry> defaults;
    private final Map<String, Entry> exact;
    /**
     * Kept as a list rather than a map because list order decides which prefix wins when several
     * match.
     */
    private final List<PrefixEntry> prefixes;

    private LegacyClothingCatalog(Map<EquipmentSlotType, Entry> defaults, Map<String, Entry> exact, List<PrefixEntry> prefixes) {
        this.defaults = defaults;
        this.exact = exact;
        this.prefixes = prefixes;
    }

    static Entry resolve(String itemId, EquipmentSlotType slot) {
        return INSTANCE.resolveEntry(itemId, slot);
    }

    /**
     * Returns null only when no exact or prefix entry matches and the slot has no default.
     * Example: "hoodie_red" with no exact entry but a "hoodie_" prefix returns that prefix's
     * entry, with "$item" textures turned into "hoodie_red".
     */
    private Entry resolveEntry(String itemId, EquipmentSlotType slot) {
        Entry exactEntry = this.exact.get(itemId);
        if (exactEntry != null) {
            return exactEntry.resolveTexture(itemId);
        }
        for (PrefixEntry prefix : this.prefixes) {
            if (itemId.startsWith(prefix.prefix())) {
                return prefix.entry().resolveTexture(itemId);
            }
        }
        Entry defaultEntry = this.defaults.get(slot);
        return defaultEntry == null ? null : defaultEntry.resolveTexture(itemId);
    }

    private static LegacyClothingCatalog load() {
        JsonObject root = LegacyJsonModel.readJson("legacy_models/clothing/catalog.json");
        Map<EquipmentSlotType, Entry> defaults = new EnumMap<>(EquipmentSlotType.class);
        // Each key must spell an EquipmentSlotType constant exactly; valueOf throws on any other
        // key, which fails the catalog load.
        root.getAsJsonObject("defaults").entrySet().forEach(entry -> defaults.put(
                EquipmentSlotType.valueOf(entry.getKey()),
                parseEntry(entry.getValue().getAsJsonObject())
        ));

        Map<String, Entry> exact = new HashMap<>();
        root.getAsJsonObject("exact").entrySet().forEach(entry -> exact.put(
                entry.getKey(),
                parseEntry(entry.getValue().getAsJsonObject())
        ));

        List<PrefixEntry> prefixes = new ArrayList<>();
        root.getAsJsonArray("prefix").forEach(value -> {
            JsonObject entry = value.getAsJsonObject();
            // A prefix object carries its own "prefix" key beside the usual entry fields, so the
            // whole object is parsed as an entry.
            prefixes.add(new PrefixEntry(entry.get("prefix").getAsString(), parseEntry(entry)));
        });
        return new LegacyClothingCatalog(defaults, exact, prefixes);
    }

    /**
     * Model names are lowercased with the root locale, while textures keep their case.
     * "translucent" defaults to false when absent, and texture size is left null for
     * resolveTexture to fill in.
     */
    private static Entry parseEntry(JsonObject object) {
        List<RenderPass> overlays = new ArrayList<>();
        if (object.has("overlays")) {
            object.getAsJsonArray("overlays").forEach(element -> {
                JsonObject overlay = element.getAsJsonObject();
                overlays.add(new RenderPass(
                        overlay.get("model").getAsString().toLowerCase(Locale.ROOT),
                        overlay.get("texture").getAsString(),
                        null,
                        overlay.has("translucent") && overlay.get("translucent").getAsBoolean()
                ));
            });
        }
        return new Entry(
                object.get("model").getAsString().toLowerCase(Locale.ROOT),
                object.get("texture").getAsString(),
                null,
                object.has("translucent") && object.get("translucent").getAsBoolean(),
                List.copyOf(overlays)
        );
    }

    record Entry(String model, String texture, TextureSize textureSize, boolean translucent, List<RenderPass> overlays) {
        private Entry(String model, String texture) {
            this(model, texture, null, false, List.of());
        }

        /**
         * Example: texture "$item" with item "jacket_green" gives "jacket_green"; any other
         * texture stays as written. A null size is replaced by the size from the model file, so
         * entries returned by resolve always carry a size.
         */
        private Entry resolveTexture(String itemId) {
            String resolvedTexture = "$item".equals(this.texture) ? itemId : this.texture;
            List<RenderPass> resolvedOverlays = this.overlays.stream()
                    .map(overlay -> overlay.resolveTexture(itemId))
                    .toList();
            return new Entry(
                    this.model,
                    resolvedTexture,
                    this.textureSize == null ? modelTextureSize(this.model) : this.textureSize,
                    this.translucent,
                    resolvedOverlays
            );
        }

        /**
         * Builds keys such as "jacket@64x32". It only works on resolved entries, since unresolved
         * ones hold a null texture size.
         */
        String modelCacheKey() {
            return this.model + "@" + this.textureSize.width() + "x" + this.textureSize.height();
        }
    }

    record RenderPass(String model, String texture, TextureSize textureSize, boolean translucent) {
        private RenderPass resolveTexture(String itemId) {
            String resolvedTexture = "$item".equals(this.texture) ? itemId : this.texture;
            return new RenderPass(
                    this.model,
                    resolvedTexture,
                    this.textureSize == null ? modelTextureSize(this.model) : this.textureSize,
                    this.translucent
            );
        }

        String modelCacheKey() {
            return this.model + "@" + this.textureSize.width() + "x" + this.textureSize.height();
        }
    }

    private static TextureSize modelTextureSize(String model) {
        // Caches by model name so each model file is read at most once; the map is a plain HashMap
        // shared by all callers.
        return MODEL_TEXTURE_SIZES.computeIfAbsent(model, LegacyClothingCatalog::readModelTextureSize);
    }

    private static TextureSize readModelTextureSize(String model) {
        // The model JSON's "texture" array holds width then height, so [64, 32] gives
        // TextureSize(64, 32).
        JsonObject root = LegacyJsonModel.readJson("legacy_models/clothing/" + model + ".json");
        JsonArray texture = root.getAsJsonArray("texture");
        return new TextureSize(texture.get(0).getAsInt(), texture.get(1).getAsInt());
    }

    record TextureSize(int width, int height) {
    }

    private record PrefixEntry(String prefix, Entry entry) {
    }
}
