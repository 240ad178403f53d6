/*
 * Reads the transmitter recipe JSON from the mod's assets once, during class initialisation. From
 * it the class builds a validated, immutable list of exactly three ingredients and answers config
 * queries: the signal distance and whether a loot table id is listed as a signal or workshop
 * table. Any missing resource, read error or invalid entry throws IllegalStateException, which
 * makes class initialisation fail.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** Bundled data for the story transmitter recipe. */
public final class StoryRecipe {
    /**
     * item() resolves the registry id on every call; requireNonNull fails with the ingredient id
     * in its message when the lookup yields null.
     */
    public record Ingredient(String id, String label, int count) {
        public Item item() {
            return Objects.requireNonNull(
                ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id)),
                "Unknown story ingredient " + id);
        }
    }

    /**
     * DATA must be declared before INGREDIENTS, because ingredientsFromData reads DATA during
     * static initialisation.
     */
    private static final JsonObject DATA = load();
    private static final List<Ingredient> INGREDIENTS = ingredientsFromData();

    private StoryRecipe() {}

    private static JsonObject load() {
        try (InputStream stream = StoryRecipe.class.getResourceAsStream(
            "/assets/lastdays/content/story_transmitter_recipe.json")) {
            if (stream == null) throw new IllegalStateException("Missing story recipe");
            return new Gson().fromJson(
                new InputStreamReader(stream, StandardCharsets.UTF_8),
                JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Ingredient> ingredientsFromData() {
        List<Ingredient> list = new ArrayList<>();
        var ids = new HashSet<String>();
        for (var value : DATA.getAsJsonArray("ingredients")) {
            var data = value.getAsJsonObject();
            var ingredient = new Ingredient(data.get("item").getAsString(),
                data.get("label").getAsString(), data.get("count").getAsInt());
            // Each entry needs a count of 1..64, an id not seen earlier in the array, and a label
            // of at most 40 characters; one bad entry rejects the whole file.
            if (ingredient.count < 1 || ingredient.count > 64 || !ids.add(ingredient.id)
                || ingredient.label.length() > 40) {
                throw new IllegalStateException("Invalid story recipe");
            }
            list.add(ingredient);
        }
        if (list.size() != 3) throw new IllegalStateException("Transmitter journal expects three ingredients");
        return List.copyOf(list);
    }

    public static List<Ingredient> ingredients() { return INGREDIENTS; }

    /**
     * Clamped to 16..512, e.g. 4 → 16 and 1000 → 512. The value is re-read from the JSON on each
     * call.
     */
    public static int signalMinDistance() {
        return Math.max(16, Math.min(512, DATA.get("signalMinDistance").getAsInt()));
    }

    /**
     * Linear scan of the listed table ids, compared as strings against table.toString(); workshop
     * below works the same way over its own list.
     */
    public static boolean signal(ResourceLocation table) {
        return DATA.getAsJsonArray("signalLoot").asList().stream()
            .anyMatch(value -> value.getAsString().equals(table.toString()));
    }

    public static boolean workshop(ResourceLocation table) {
        return DATA.getAsJsonArray("workshopLoot").asList().stream()
            .anyMatch(value -> value.getAsString().equals(table.toString()));
    }
}
