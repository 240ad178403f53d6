/*
 * Sorts loot tables into supplies, medical and rare categories and turns each into a renewal
 * interval in minutes. The table-to-category map is read once, when the class loads, from a
 * bundled JSON resource and cannot be changed afterwards. minutes reads the game rules on each
 * call, so rule changes apply straight away.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class LootRefreshProfiles {
    public enum Category {
        SUPPLIES,
        MEDICAL,
        RARE
    }

    private static final Map<ResourceLocation, Category> TABLES = load();

    private LootRefreshProfiles() {
    }

    /**
     * Each JSON key is parsed as a loot table id and each value is upper-cased to an enum name. A
     * missing resource or an unknown category name throws, which stops the class from loading.
     */
    private static Map<ResourceLocation, Category> load() {
        try (InputStream stream = LootRefreshProfiles.class.getResourceAsStream(
                "/assets/lastdays/content/loot_refresh_profiles.json")) {
            if (stream == null) throw new IllegalStateException("Missing loot refresh profiles");
            var root = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                    JsonObject.class);
            var tables = new HashMap<ResourceLocation, Category>();
            root.entrySet().forEach(entry -> tables.put(
                    ResourceLocation.parse(entry.getKey()),
                    Category.valueOf(entry.getValue().getAsString().toUpperCase(Locale.ROOT))));
            return Map.copyOf(tables);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read loot refresh profiles", exception);
        }
    }

    /**
     * A null table and any table not listed both fall back to SUPPLIES.
     */
    public static Category category(@Nullable ResourceLocation table) {
        return table == null ? Category.SUPPLIES : TABLES.getOrDefault(table, Category.SUPPLIES);
    }

    /**
     * Every rule is clamped to 0 to 10080. A base of 0 disables all categories; otherwise supplies
     * use the base, and medical and rare use their own rules, which can be 0 on their own. For
     * example, base 1 and medical 2 give a medical table 2 minutes, but base 0 gives it 0.
     */
    public static int minutes(Level world, @Nullable ResourceLocation table) {
        var base = LastDaysRules.bounded(world, LastDaysRules.LOOT_MINUTES, 0, 10080);
        if (base == 0) return 0;
        return switch (category(table)) {
            case SUPPLIES -> base;
            case MEDICAL -> LastDaysRules.bounded(world,
                    LastDaysRules.MEDICAL_LOOT_MINUTES, 0, 10080);
            case RARE -> LastDaysRules.bounded(world,
                    LastDaysRules.RARE_LOOT_MINUTES, 0, 10080);
        };
    }
}
