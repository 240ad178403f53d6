/*
 * Loads a catalog of named palettes from a bundled JSON resource once, when the class is first
 * initialized. Each palette maps a role key such as "wall" to an array of block ids. named() picks
 * one id per key with the caller's random source and resolves it through StructureBlocks.block
 * into an immutable map. The accessors then return the same state for a key on every call, so one
 * instance gives a whole structure consistent materials.
 */
package com.torvatia.lastdays.world.structure;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class StructurePalette {
    private static final Gson GSON = new Gson();
    /**
     * Loaded during static initialization, so a missing or unreadable catalog makes the class fail
     * on first use rather than on a later lookup.
     */
    private static final JsonObject PALETTES = readJson();
    private final Map<String, BlockState> blocks;

    private StructurePalette(Map<String, BlockState> blocks) {
        this.blocks = blocks;
    }

    public static StructurePalette abandonedHouse(RandomSource random) {
        return named("abandoned_house", random);
    }

    public static StructurePalette named(String id, RandomSource random) {
        JsonObject palette = PALETTES.getAsJsonObject(id);
        if (palette == null) throw new IllegalStateException("Missing structure palette: " + id);
        Map<String, BlockState> blocks = new HashMap<>();
        // Each key consumes one random draw in the catalog's key order, so the same seed and
        // catalog give the same selection.
        for (Map.Entry<String, JsonElement> entry : palette.entrySet()) {
            blocks.put(entry.getKey(), choose(palette, entry.getKey(), random));
        }
        // The copy is immutable, and Map.copyOf also rejects null values, so each key must resolve
        // to a state.
        return new StructurePalette(Map.copyOf(blocks));
    }

    private static BlockState choose(JsonObject palette, String key, RandomSource random) {
        JsonArray values = palette.getAsJsonArray(key);
        // An empty array is rejected here so the random index below always has at least one
        // candidate.
        if (values == null || values.isEmpty()) throw new IllegalStateException("Missing structure palette key: " + key);
        // The index is bounded by the array size, so for ["a", "b", "c"] it lands on 0, 1 or 2.
        return StructureBlocks.block(values.get(random.m_188503_(values.size())).getAsString());
    }

    private static JsonObject readJson() {
        String path = "/assets/lastdays/content/structure_palettes.json";
        try (InputStream stream = StructurePalette.class.getResourceAsStream(path)) {
            if (stream == null) throw new IllegalStateException("Missing structure palette catalog: " + path);
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Only the "palettes" object under the root is kept; named() looks palette ids up
                // directly inside it.
                return GSON.fromJson(reader, JsonObject.class).getAsJsonObject("palettes");
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load structure palette catalog: " + path, exception);
        }
    }

    /**
     * Throws instead of returning null, so a key missing from the chosen palette fails at build
     * time.
     */
    public BlockState block(String key) {
        BlockState state = blocks.get(key);
        if (state == null) throw new IllegalStateException("Missing structure palette block: " + key);
        return state;
    }

    public BlockState foundation() {
        return block("foundation");
    }

    public BlockState floor() {
        return block("floor");
    }

    public BlockState wall() {
        return block("wall");
    }

    public BlockState roof() {
        return block("roof");
    }

    public BlockState glass() {
        return block("glass");
    }

    public BlockState door() {
        return block("door");
    }
}
