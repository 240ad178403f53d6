/*
 * Loads render and collision data for storage blocks, per block and per facing, from a bundled
 * JSON file once at class initialisation, and serves it by block id and Direction. Each facing
 * becomes an immutable Pose holding a translation, two rotations, a scale and a VoxelShape built
 * from axis-aligned boxes. Lookups return null instead of throwing when the block or facing is
 * unknown.
 */
package com.torvatia.lastdays.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StorageGeometry {
    /**
     * Fields map straight from a facing's JSON row: translation entries 0 to 2, rotateY, rotateX,
     * scale entries 0 to 2, and the shape built from that row's boxes.
     */
    public record Pose(double x, double y, double z, float rotateY, float rotateX, float scaleX, float scaleY,
                       float scaleZ, VoxelShape shape) {
    }

    private static final Map<String, Map<Direction, Pose>> ENTRIES = load();

    private StorageGeometry() {
    }

    /**
     * Returns null for a null id, for an id absent from the file, or for a facing the block has no
     * row for.
     */
    public static Pose pose(String block, Direction facing) {
        if (block == null) {
            return null;
        }
        Map<Direction, Pose> entry = ENTRIES.get(block);
        return entry == null ? null : entry.get(facing);
    }

    /**
     * The returned set cannot be modified, because ENTRIES comes from Map.copyOf.
     */
    public static Set<String> blocks() {
        return ENTRIES.keySet();
    }

    /**
     * Only IOException is wrapped here. A missing field, a bad direction name or malformed JSON
     * escapes as the parser's or Direction.valueOf's own runtime exception during class
     * initialisation.
     */
    private static Map<String, Map<Direction, Pose>> load() {
        try (InputStream stream = StorageGeometry.class.getResourceAsStream("/assets/lastdays/content/storage_geometry.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing storage geometry");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            HashMap<String, Map<Direction, Pose>> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("blocks").entrySet()) {
                EnumMap<Direction, Pose> facings = new EnumMap<>(Direction.class);
                for (Map.Entry<String, JsonElement> value : entry.getValue().getAsJsonObject().getAsJsonObject("facings").entrySet()) {
                    JsonObject row = value.getValue().getAsJsonObject();
                    JsonArray t = row.getAsJsonArray("translation");
                    JsonArray scale = row.getAsJsonArray("scale");
                    VoxelShape shape = Shapes.m_83040_();
                    for (JsonElement box : row.getAsJsonArray("boxes")) {
                        JsonArray b = box.getAsJsonArray();
                        double[] bounds = new double[6];
                        // Each box holds six finite numbers: min x, min y, min z, max x, max y,
                        // max z. The next check pairs index i with index i + 3.
                        for (int i = 0; i < 6; i++) {
                            bounds[i] = b.get(i).getAsDouble();
                            if (!Double.isFinite(bounds[i])) {
                                throw new IllegalStateException("Invalid storage shape");
                            }
                        }
                        // Every axis needs its min strictly below its max. For example,
                        // [0,0,0,1,0.5,1] passes, while [0,0.5,0,1,0.5,1] is rejected because both
                        // y values are 0.5.
                        if (bounds[0] >= bounds[3] || bounds[1] >= bounds[4] || bounds[2] >= bounds[5]) {
                            throw new IllegalStateException("Empty storage part");
                        }
                        // Each box is folded into the running shape with BooleanOp.f_82695_,
                        // starting from Shapes.m_83040_(); a row with no boxes keeps that starting
                        // shape.
                        shape = Shapes.m_83148_(shape, Shapes.m_83048_(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]), BooleanOp.f_82695_);
                    }
                    // Facing keys are upper-cased before Direction.valueOf, so "north" and "NORTH"
                    // both map to NORTH, and the later one overwrites the earlier.
                    facings.put(Direction.valueOf(value.getKey().toUpperCase(Locale.ROOT)), new Pose(
                            t.get(0).getAsDouble(), t.get(1).getAsDouble(), t.get(2).getAsDouble(),
                            row.get("rotateY").getAsFloat(), row.get("rotateX").getAsFloat(),
                            scale.get(0).getAsFloat(), scale.get(1).getAsFloat(), scale.get(2).getAsFloat(),
                            shape.m_83296_()));
                }
                // Exactly four distinct directions are required; a key that duplicates another
                // after upper-casing leaves fewer than four and fails here.
                if (facings.size() != 4) {
                    throw new IllegalStateException("Storage needs four poses: " + entry.getKey());
                }
                result.put(entry.getKey(), Map.copyOf(facings));
            }
            return Map.copyOf(result);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
