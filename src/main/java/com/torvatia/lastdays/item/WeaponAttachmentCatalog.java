/*
 * A read-only catalog of weapon attachments, loaded once from content/weapon_attachments.json into
 * an immutable map keyed by attachment item id. It looks entries up by item id or by attachment
 * code, and reads what a weapon stack has installed from its "Attachments" compound, which maps
 * slot names to codes. Entry.accepts checks whether a weapon id appears in an attachment's
 * compatible list.
 */
package com.torvatia.lastdays.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class WeaponAttachmentCatalog {
    private static final Gson GSON = new Gson();
    /**
     * Initialized after GSON so load() can parse; a missing or malformed resource throws during
     * class initialization.
     */
    private static final Map<String, Entry> ATTACHMENTS = load();

    private WeaponAttachmentCatalog() {
    }

    public static Entry byItem(String itemId) {
        return ATTACHMENTS.get(itemId);
    }

    /**
     * A linear scan over the unordered map values that returns null when no entry has the code;
     * with duplicate codes, which one is returned is not fixed.
     */
    public static Entry byCode(String code) {
        for (var entry : ATTACHMENTS.values()) {
            if (entry.code().equals(code)) {
                return entry;
            }
        }
        return null;
    }

    public static boolean isAttachment(String itemId) {
        return ATTACHMENTS.containsKey(itemId);
    }

    /**
     * Builds a new list on each call, ordered by slot and then by code.
     */
    public static List<Entry> entries() {
        return ATTACHMENTS.values().stream().sorted(Comparator.comparing(Entry::slot).thenComparing(Entry::code)).toList();
    }

    /**
     * True only when an "Attachments" compound exists and the string under slot equals code.
     */
    public static boolean hasAttachment(ItemStack weapon, String slot, String code) {
        var tag = weapon.m_41737_("Attachments");
        return tag != null && code.equals(tag.m_128461_(slot));
    }

    /**
     * Returns an empty map when there is no compound; blank codes are skipped, and the result is
     * an immutable copy.
     */
    public static Map<String, String> attachments(ItemStack weapon) {
        var tag = weapon.m_41737_("Attachments");
        if (tag == null) {
            return Map.of();
        }
        var result = new HashMap<String, String>();
        for (var slot : tag.m_128431_()) {
            var code = tag.m_128461_(slot);
            if (!code.isBlank()) {
                result.put(slot, code);
            }
        }
        return Map.copyOf(result);
    }

    private static Map<String, Entry> load() {
        var json = readJson("content/weapon_attachments.json");
        var result = new HashMap<String, Entry>();
        // Each top-level JSON key becomes both the map key and the entry's itemId; code, slot and
        // compatibleWeapons must all be present or loading fails.
        for (var entry : json.entrySet()) {
            var object = entry.getValue().getAsJsonObject();
            result.put(entry.getKey(), new Entry(
                    entry.getKey(),
                    object.get("code").getAsString(),
                    object.get("slot").getAsString(),
                    object.getAsJsonArray("compatibleWeapons").asList().stream().map(JsonElement::getAsString).toList()
            ));
        }
        return Map.copyOf(result);
    }

    private static JsonObject readJson(String path) {
        var resourcePath = "/assets/lastdays/" + path;
        try (var stream = WeaponAttachmentCatalog.class.getResourceAsStream(resourcePath)) {
            // Unlike the storage layouts, a missing catalog is an error rather than an empty map.
            if (stream == null) {
                throw new IllegalStateException("Missing weapon attachment catalog: " + resourcePath);
            }
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load weapon attachment catalog: " + resourcePath, exception);
        }
    }

    /**
     * One attachment: its item id, the code stored on weapons, the slot it occupies and the weapon
     * ids it fits.
     */
    public record Entry(String itemId, String code, String slot, List<String> compatibleWeapons) {
        public boolean accepts(String weaponId) {
            // Exact string match against the listed weapon ids.
            return compatibleWeapons.contains(weaponId);
        }
    }
}
