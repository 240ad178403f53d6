/*
 * Loads entity definitions once, while the class initialises, from the "entities" array of
 * "content/entity_registry.json" into an immutable list of Entry records. Each element must supply
 * id, category, width, height, clientTrackingRange and updateInterval, while spawnEgg is optional
 * and parsed with hex or decimal colours. byId and spawnEggEntries scan that list, and a missing
 * or unreadable file fails class initialisation with an IllegalStateException.
 */
package com.torvatia.lastdays.registry;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.MobCategory;

public final class EntityRegistryCatalog {
    private static final Gson GSON = new Gson();
    /**
     * GSON is declared above this line because load runs during static initialisation and reaches
     * it through readJson.
     */
    private static final List<Entry> ENTRIES = load();

    private EntityRegistryCatalog() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * A linear scan where the first entry with an equal id wins; an unknown id throws instead of
     * returning null.
     */
    public static Entry byId(String id) {
        return ENTRIES.stream()
                .filter(entry -> entry.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing entity registry entry: " + id));
    }

    public static List<Entry> spawnEggEntries() {
        // Only entries whose JSON had a "spawnEgg" object qualify, because load leaves spawnEgg
        // null otherwise.
        return ENTRIES.stream().filter(entry -> entry.spawnEgg() != null).toList();
    }

    private static List<Entry> load() {
        JsonObject root = readJson("content/entity_registry.json");
        List<Entry> entries = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("entities")) {
            JsonObject object = element.getAsJsonObject();
            // A required key that is absent makes object.get return null and the following call
            // throw, which aborts the load; category is not upper-cased, so it must spell a
            // MobCategory constant exactly.
            entries.add(new Entry(
                    object.get("id").getAsString(),
                    MobCategory.valueOf(object.get("category").getAsString()),
                    object.get("width").getAsFloat(),
                    object.get("height").getAsFloat(),
                    object.get("clientTrackingRange").getAsInt(),
                    object.get("updateInterval").getAsInt(),
                    object.has("spawnEgg") ? parseSpawnEgg(object.getAsJsonObject("spawnEgg")) : null
            ));
        }
        return List.copyOf(entries);
    }

    private static SpawnEgg parseSpawnEgg(JsonObject object) {
        return new SpawnEgg(
                object.get("id").getAsString(),
                parseColor(object.get("primaryColor").getAsString()),
                parseColor(object.get("secondaryColor").getAsString())
        );
    }

    private static int parseColor(String value) {
        // Integer.decode accepts "0x", "0X" or "#" for hex and a leading zero for octal, so
        // "#FF0000" gives 16711680 and "010" gives 8; a value above 0x7FFFFFFF, such as
        // "0xFFFFFFFF", throws NumberFormatException.
        return Integer.decode(value);
    }

    private static JsonObject readJson(String path) {
        String resourcePath = "/assets/lastdays/" + path;
        try (InputStream stream = EntityRegistryCatalog.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                throw new IllegalStateException("Missing entity registry catalog: " + resourcePath);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            // Any failure, including the missing-resource exception thrown above, is rewrapped
            // with the resource path.
            throw new IllegalStateException("Failed to load entity registry catalog: " + resourcePath, exception);
        }
    }

    public record Entry(
            String id,
            MobCategory category,
            float width,
            float height,
            int clientTrackingRange,
            int updateInterval,
            SpawnEgg spawnEgg
    ) {
    }

    public record SpawnEgg(
            String id,
            int primaryColor,
            int secondaryColor
    ) {
    }
}
