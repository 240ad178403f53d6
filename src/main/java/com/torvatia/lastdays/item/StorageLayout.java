/*
 * Grid layouts for item storage, read once from a bundled JSON resource into a static map keyed by
 * item id. forItem returns the configured layout for an id or, failing that, a compact grid sized
 * from the caller's fallback slot count.
 */
package com.torvatia.lastdays.item;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public record StorageLayout(int columns, int rows, int slots) {
    private static final Gson GSON = new Gson();
    /**
     * Built during class initialization, after GSON above, so load() sees a non-null parser; a
     * load failure throws and makes the class unusable.
     */
    private static final Map<String, StorageLayout> LAYOUTS = load();

    /**
     * A full grid: slots always equals columns * rows.
     */
    public StorageLayout(int columns, int rows) {
        this(columns, rows, columns * rows);
    }

    public static StorageLayout forItem(String itemId, int fallbackSlots) {
        StorageLayout configured = LAYOUTS.get(itemId);
        return configured == null ? compact(fallbackSlots) : configured;
    }

    public static StorageLayout compact(int slots) {
        // Zero or negative counts yield a 0 x 0 layout with 0 slots.
        if (slots <= 0) {
            return new StorageLayout(0, 0);
        }
        // Width is capped at 4 and rows round up, e.g. 10 slots gives 4 columns, (10 + 3) / 4 = 3
        // rows and keeps slots at 10, leaving two cells unused; 3 slots gives 3 columns and 1 row.
        int columns = Math.min(4, Math.max(1, slots));
        return new StorageLayout(columns, (slots + columns - 1) / columns, slots);
    }

    private static Map<String, StorageLayout> load() {
        String path = "/assets/lastdays/legacy_inventory/storage_layouts.json";
        try (var stream = StorageLayout.class.getResourceAsStream(path)) {
            // With no resource the map is empty and every forItem call falls back to compact.
            if (stream == null) {
                return Map.of();
            }
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                var json = GSON.fromJson(reader, JsonObject.class);
                var layouts = new HashMap<String, StorageLayout>();
                json.entrySet().forEach(entry -> {
                    var object = entry.getValue().getAsJsonObject();
                    int columns = object.get("columns").getAsInt();
                    int rows = object.get("rows").getAsInt();
                    // Slots may be given below the grid size; when absent it is the full columns *
                    // rows.
                    int slots = object.has("slots") ? object.get("slots").getAsInt() : columns * rows;
                    layouts.put(entry.getKey(), new StorageLayout(columns, rows, slots));
                });
                return Map.copyOf(layouts);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load storage layouts: " + path, exception);
        }
    }
}
