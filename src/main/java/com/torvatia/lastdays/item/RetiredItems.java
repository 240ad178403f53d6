/*
 * Holds an immutable set of item ids, loaded once when the class initialises, from two bundled
 * JSON resources. The set is the union of the items array in retired_items.json and the keys of
 * the excluded object in loot_categories.json. contains checks membership in that union. A missing
 * resource, an IOException or a wrong JSON shape throws during static initialisation, so class
 * loading fails and later uses of the class fail as well.
 */
package com.torvatia.lastdays.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class RetiredItems {
    private static final Set<String> ITEMS = load();
    private RetiredItems() {}

    // Retired items plus the keys excluded from loot categories
    private static Set<String> load() {
        try {
            try (InputStream stream = RetiredItems.class.getResourceAsStream("/assets/lastdays/content/retired_items.json")) {
                if (stream == null) throw new IllegalStateException("Missing retired item catalog");
                JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                HashSet<String> set = new HashSet<>();
                // Each array entry must be a JSON string; ids that appear in both files collapse
                // into one set entry.
                root.getAsJsonArray("items").forEach(v -> set.add(v.getAsString()));
                try (InputStream catalog = RetiredItems.class.getResourceAsStream("/assets/lastdays/content/loot_categories.json")) {
                    if (catalog == null) throw new IllegalStateException("Missing loot exclusions");
                    JsonObject excluded = JsonParser.parseReader(new InputStreamReader(catalog, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("excluded");
                    set.addAll(excluded.keySet());
                }
                return Set.copyOf(set);
            }
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public static boolean contains(String id) { return ITEMS.contains(id); }
}
