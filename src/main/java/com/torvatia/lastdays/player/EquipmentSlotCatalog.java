/*
 * Loads the equipment slot layout once, at class initialisation, from a bundled JSON resource and
 * keeps it as an immutable list. Each slot's index, type, x, y and optional visual flag are
 * parsed, then sorted by index. The indices must run from zero with no gaps, so entry(i) is list
 * position i. Entry derives panel positions: slots 0 to 4 and 5 to 9 form two columns, and slots
 * 10 and up are pushed off-panel.
 */
package com.torvatia.lastdays.player;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.item.EquipmentSlotType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class EquipmentSlotCatalog {
    private static final Gson GSON = new Gson();
    private static final List<Entry> ENTRIES = load();
    /**
     * Initialised after ENTRIES because of declaration order; it holds the indices of visual slots
     * in ascending order.
     */
    private static final int[] VISUAL_SLOTS = ENTRIES.stream().filter(Entry::visual).mapToInt(Entry::index).toArray();

    private EquipmentSlotCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    public static int slotCount() {
        return ENTRIES.size();
    }

    public static int[] visualSlots() {
        // A copy is returned so callers cannot change the shared array.
        return VISUAL_SLOTS.clone();
    }

    public static Entry entry(int index) {
        return ENTRIES.get(index);
    }

    public static int firstSlotOfType(EquipmentSlotType type) {
        for (Entry entry : ENTRIES) {
            if (entry.type() == type) return entry.index();
        }
        // Returns -1 when no slot has the type; otherwise the lowest index of that type, since the
        // list is sorted.
        return -1;
    }

    private static List<Entry> load() {
        JsonObject root = readJson("content/equipment_slots.json");
        List<Entry> loaded = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("slots")) {
            JsonObject object = element.getAsJsonObject();
            loaded.add(new Entry(object.get("index").getAsInt(),
                    EquipmentSlotType.valueOf(object.get("type").getAsString()),
                    object.get("x").getAsInt(),
                    object.get("y").getAsInt(),
                    object.has("visual") && object.get("visual").getAsBoolean()));
        }
        loaded.sort(Comparator.comparingInt(Entry::index));
        for (int index = 0; index < loaded.size(); index++) {
            // Each position must equal its index: indices 0,1,3 fail at position 2, and a
            // duplicate pair 0,0 fails at position 1.
            if (loaded.get(index).index() != index) {
                throw new IllegalStateException("Equipment slots must be contiguous from zero");
            }
        }
        return List.copyOf(loaded);
    }

    private static JsonObject readJson(String path) {
        String resourcePath = "/assets/lastdays/" + path;
        try (InputStream input = EquipmentSlotCatalog.class.getResourceAsStream(resourcePath)) {
            if (input == null) throw new IllegalStateException("Missing equipment slot catalog: " + resourcePath);
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            // Every failure is rethrown here, including the missing-resource exception thrown
            // above, bad JSON and a missing field.
            throw new IllegalStateException("Failed to load equipment slot catalog: " + resourcePath, exception);
        }
    }

    public record Entry(int index, EquipmentSlotType type, int x, int y, boolean visual) {
        public boolean mounted() {
            // Only WATCH or COMPASS slots below index 10 count as mounted.
            return !legacyMount() && (type == EquipmentSlotType.WATCH || type == EquipmentSlotType.COMPASS);
        }

        public boolean legacyMount() {
            return index >= 10;
        }

        public int panelX() {
            // For example, index 3 gives x 8 and y 28+3*20=88, index 7 gives x 88 and y
            // 28+2*20=68, and index 12 gives -10_000 for both.
            return legacyMount() ? -10_000 : index < 5 ? 8 : 88;
        }

        public int panelY() {
            return legacyMount() ? -10_000 : 28 + (index % 5) * 20;
        }
    }
}
