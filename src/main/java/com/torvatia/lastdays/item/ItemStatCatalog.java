/*
 * Loads item stats from JSON files bundled under /assets/lastdays/content when the class is first
 * initialised, and serves them through static getters as unmodifiable maps and lists. Each loader
 * goes through readJson, which wraps any read failure in IllegalStateException, so a bad file
 * makes class initialisation fail. Clothing storage and item properties resolve in the same order:
 * an exact item entry, then a matching prefix, then a default. Static fields initialise in
 * declaration order, and GSON comes first because every loader reads through it.
 */
package com.torvatia.lastdays.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.UseAnim;

public final class ItemStatCatalog {
    private static final Gson GSON = new Gson();
    private static final Map<String, AmmoStats> AMMO = loadAmmo();
    private static final Map<String, WeaponStats> WEAPONS = loadWeapons();
    private static final Map<String, ClothingStats> CLOTHING = loadClothing();
    private static final Map<String, FoodStats> FOODS = loadFoods();
    /**
     * Holds the raw defaults, prefixes and exact entries; each properties call resolves an id
     * against them afresh.
     */
    private static final ItemPropertiesCatalog ITEM_PROPERTIES = loadItemProperties();
    private static final List<String> ITEM_IDS = loadItemIds();

    private ItemStatCatalog() {}

    public static Map<String, AmmoStats> ammo() { return AMMO; }
    public static Map<String, WeaponStats> weapons() { return WEAPONS; }
    public static Map<String, ClothingStats> clothing() { return CLOTHING; }
    public static Map<String, FoodStats> foods() { return FOODS; }
    public static List<String> itemIds() { return ITEM_IDS; }
    /**
     * Never returns null: an id with no exact or prefix match gets the defaults.
     */
    public static ItemProperties properties(String itemId) { return ITEM_PROPERTIES.resolve(itemId); }

    private static List<String> loadItemIds() {
        JsonObject root = readJson("content/item_registry.json");
        List<String> items = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("items")) {
            String itemId = element.getAsString();
            // A repeated id keeps its first position, so the list follows the file's order without
            // duplicates.
            if (!items.contains(itemId)) {
                items.add(itemId);
            }
        }
        // List.copyOf makes the returned list unmodifiable, so callers of itemIds cannot change
        // it.
        return List.copyOf(items);
    }

    private static Map<String, FoodStats> loadFoods() {
        JsonObject root = readJson("content/food_stats.json");
        Map<String, FoodStats> foods = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject data = entry.getValue().getAsJsonObject();
            // nutrition, saturation and useAnim are required, and a useAnim name unknown to
            // UseAnim makes valueOf throw during class initialisation.
            foods.put(entry.getKey(), new FoodStats(
                    data.get("nutrition").getAsInt(),
                    data.get("saturation").getAsFloat(),
                    UseAnim.valueOf(data.get("useAnim").getAsString()),
                    data.has("shelfLifeMinutes") ? Math.max(0, Math.min(10080, data.get("shelfLifeMinutes").getAsInt())) : 30));
        }
        return Map.copyOf(foods);
    }

    private static Map<String, AmmoStats> loadAmmo() {
        JsonObject root = readJson("content/ammo_stats.json");
        Map<String, AmmoStats> ammo = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject data = entry.getValue().getAsJsonObject();
            // Every entry needs both bullet and capacity; the bullet stays a string id rather than
            // an Item.
            ammo.put(entry.getKey(), new AmmoStats(data.get("bullet").getAsString(), data.get("capacity").getAsInt()));
        }
        return Map.copyOf(ammo);
    }

    private static Map<String, WeaponStats> loadWeapons() {
        JsonObject root = readJson("content/weapon_stats.json");
        Map<String, WeaponStats> weapons = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject data = entry.getValue().getAsJsonObject();
            // All eight fields are required; a missing one makes data.get return null and the
            // getter call throws.
            weapons.put(entry.getKey(), new WeaponStats(
                    data.get("damage").getAsInt(),
                    data.get("range").getAsDouble(),
                    data.get("spreadDegrees").getAsFloat(),
                    data.get("ammo").getAsString(),
                    data.get("pellets").getAsInt(),
                    data.get("cooldownTicks").getAsInt(),
                    data.get("shotSound").getAsString(),
                    data.get("reloadSound").getAsString()));
        }
        return Map.copyOf(weapons);
    }

    private static Map<String, ClothingStats> loadClothing() {
        JsonObject root = readJson("content/clothing_stats.json");
        Map<String, ClothingStats> clothing = new HashMap<>();
        for (Map.Entry<String, JsonElement> groupEntry : root.entrySet()) {
            JsonObject group = groupEntry.getValue().getAsJsonObject();
            EquipmentSlotType slot = EquipmentSlotType.valueOf(group.get("slot").getAsString());
            // Groups without defaultStorage fall back to zero storage slots.
            int defaultStorage = group.has("defaultStorage") ? group.get("defaultStorage").getAsInt() : 0;
            Map<String, Integer> prefixStorage = integerMap(group, "prefixStorage");
            Map<String, Integer> storageOverrides = integerMap(group, "storageOverrides");
            JsonElement items = group.get("items");
            // An array lists ids whose storage comes from storageSlots; an object maps each id
            // straight to a storage count that bypasses defaults, prefixes and overrides.
            if (items.isJsonArray()) {
                for (JsonElement itemElement : items.getAsJsonArray()) {
                    String itemId = itemElement.getAsString();
                    // An id listed in more than one group keeps the values from the group read
                    // last, since put overwrites.
                    clothing.put(itemId, new ClothingStats(slot, storageSlots(itemId, defaultStorage, prefixStorage, storageOverrides)));
                }
            } else {
                for (Map.Entry<String, JsonElement> itemEntry : items.getAsJsonObject().entrySet()) {
                    clothing.put(itemEntry.getKey(), new ClothingStats(slot, itemEntry.getValue().getAsInt()));
                }
            }
        }
        return Map.copyOf(clothing);
    }

    private static ItemPropertiesCatalog loadItemProperties() {
        JsonObject root = readJson("content/item_properties.json");
        // The defaults object is required, while prefixes and items are both optional.
        ItemProperties defaults = parseItemProperties(root.getAsJsonObject("defaults"));
        List<PrefixProperties> prefixes = new ArrayList<>();
        if (root.has("prefixes")) {
            // Prefixes keep the file's order, and resolve takes the first that matches, so an
            // earlier shorter prefix shadows a later longer one.
            for (JsonElement element : root.getAsJsonArray("prefixes")) {
                JsonObject data = element.getAsJsonObject();
                prefixes.add(new PrefixProperties(data.get("prefix").getAsString(), parseItemProperties(data)));
            }
        }
        Map<String, ItemProperties> items = new HashMap<>();
        if (root.has("items")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("items").entrySet()) {
                items.put(entry.getKey(), parseItemProperties(entry.getValue().getAsJsonObject()));
            }
        }
        return new ItemPropertiesCatalog(defaults, List.copyOf(prefixes), Map.copyOf(items));
    }

    private static ItemProperties parseItemProperties(JsonObject data) {
        return new ItemProperties(
                data.has("maxStack") ? data.get("maxStack").getAsInt() : 64,
                data.has("karma") ? data.get("karma").getAsInt() : null);
    }

    /**
     * With overrides {vest_a: 12}, prefixStorage {vest_: 8} and default 0, vest_a gets 12, vest_b
     * gets 8 and belt gets 0.
     */
    private static int storageSlots(String itemId, int defaultStorage, Map<String, Integer> prefixStorage, Map<String, Integer> storageOverrides) {
        Integer override = storageOverrides.get(itemId);
        if (override != null) return override;
        // prefixStorage is a HashMap, so when several prefixes match one id, which one wins
        // follows HashMap iteration order rather than the file's order.
        for (Map.Entry<String, Integer> entry : prefixStorage.entrySet()) {
            if (itemId.startsWith(entry.getKey())) return entry.getValue();
        }
        return defaultStorage;
    }

    private static Map<String, Integer> integerMap(JsonObject object, String member) {
        // An absent member gives an empty immutable map, so storageSlots can read it without null
        // checks.
        if (!object.has(member)) return Map.of();
        Map<String, Integer> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject(member).entrySet()) {
            values.put(entry.getKey(), entry.getValue().getAsInt());
        }
        return values;
    }

    private static JsonObject readJson(String path) {
        String resource = "/assets/lastdays/" + path;
        try (InputStream stream = ItemStatCatalog.class.getResourceAsStream(resource)) {
            // This exception is thrown inside the try, so the outer catch rewraps it with the
            // Failed to load message and keeps the Missing message as its cause.
            if (stream == null) {
                throw new IllegalStateException("Missing item stat catalog: " + resource);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load item stat catalog: " + resource, exception);
        }
    }

    public record AmmoStats(String bullet, int capacity) {}
    public record WeaponStats(int damage, double range, float spreadDegrees, String ammo, int pellets, int cooldownTicks, String shotSound, String reloadSound) {}
    public record ClothingStats(EquipmentSlotType slot, int storageSlots) {}
    public record FoodStats(int nutrition, float saturation, UseAnim useAnim, int shelfLifeMinutes) {}
    public record ItemProperties(int maxStack, Integer karma) {}

    private record PrefixProperties(String prefix, ItemProperties properties) {}

    private record ItemPropertiesCatalog(ItemProperties defaults, List<PrefixProperties> prefixes, Map<String, ItemProperties> items) {
        /**
         * An exact entry wins over any prefix, and the first matching prefix wins over the
         * defaults.
         */
        private ItemProperties resolve(String itemId) {
            ItemProperties exact = items.get(itemId);
            if (exact != null) return exact;
            for (PrefixProperties prefix : prefixes) {
                if (itemId.startsWith(prefix.prefix())) return prefix.properties();
            }
            return defaults;
        }
    }
}
