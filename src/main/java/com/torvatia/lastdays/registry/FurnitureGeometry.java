/*
 * Loads per-block collision geometry from "content/furniture_geometry.json" once, while the class
 * initialises, keyed by block id and then by facing. Each facing lists boxes of six numbers in
 * block units, which are checked and merged into one VoxelShape, and every block must define four
 * facings that pass the axis check. While parsing, the loader also tracks how far any box reaches
 * from the block centre, giving one horizontal and one vertical radius shared by all blocks. shape
 * and contains answer null or false for unknown input instead of throwing.
 */
package com.torvatia.lastdays.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FurnitureGeometry {
    private record Data(
            Map<String, Map<Direction, VoxelShape>> entries,
            int horizontalRadius,
            int verticalRadius
    ) {
    }

    /**
     * Built once; any invalid box or facing fails class initialisation, so no block's geometry is
     * ever partly loaded.
     */
    private static final Data DATA = load();

    private FurnitureGeometry() {
    }

    public static int profileCount() { return DATA.entries().size(); }
    public static boolean contains(String id) { return id != null && DATA.entries().containsKey(id); }
    public static int horizontalRootRadius() { return DATA.horizontalRadius(); }
    public static int verticalRootRadius() { return DATA.verticalRadius(); }
    /**
     * Returns null for a null id, an unknown id or a facing the block does not define.
     */
    public static VoxelShape shape(String id, Direction facing) {
        var row = id == null ? null : DATA.entries().get(id);
        return row == null ? null : row.get(facing);
    }

    private static Data load() {
        try (var stream = FurnitureGeometry.class.getResourceAsStream(
                "/assets/lastdays/content/furniture_geometry.json")) {
            if (stream == null) throw new IllegalStateException("Missing furniture geometry");
            var root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            var result = new HashMap<String, Map<Direction, VoxelShape>>();
            // Both radii start at 3 and only grow, so callers always see at least 3, even when
            // every part fits inside its own block.
            int horizontalRadius = 3;
            int verticalRadius = 3;
            for (var entry : root.getAsJsonObject("blocks").entrySet()) {
                var facings = new EnumMap<Direction, VoxelShape>(Direction.class);
                for (var row : entry.getValue().getAsJsonObject().getAsJsonObject("facings").entrySet()) {
                    // Starts from Shapes.m_83040_(), and each box is merged into the running shape
                    // with m_83148_ and BooleanOp.f_82695_.
                    VoxelShape shape = Shapes.m_83040_();
                    for (JsonElement element : row.getValue().getAsJsonArray()) {
                        var values = element.getAsJsonArray();
                        var bounds = new double[6];
                        // Exactly the first six values are read; NaN or infinity is rejected, and
                        // a row with fewer than six values fails on values.get.
                        for (int i = 0; i < 6; i++) {
                            bounds[i] = values.get(i).getAsDouble();
                            if (!Double.isFinite(bounds[i])) {
                                throw new IllegalStateException("Invalid furniture bounds");
                            }
                        }
                        // A box whose size is zero or negative on any axis is rejected, because
                        // its minimum is not below its maximum.
                        if (bounds[0] >= bounds[3] || bounds[1] >= bounds[4] || bounds[2] >= bounds[5]) {
                            throw new IllegalStateException("Empty furniture part");
                        }
                        // Grow the search radii to cover how far this part reaches from the block centre
                        for (int axis = 0; axis < 3; axis++) {
                            // Distance is measured from 0.5 on this axis, the block centre in
                            // block units, so maxY = 4.3 gives 3.8, ceil gives 4, and the vertical
                            // radius grows from 3 to 4; X and Z both feed the single horizontal
                            // radius.
                            double distance = Math.max(
                                    Math.abs(bounds[axis] - 0.5D),
                                    Math.abs(bounds[axis + 3] - 0.5D)
                            );
                            if (distance > 16.0D) {
                                throw new IllegalStateException("Furniture exceeds the supported source extent");
                            }
                            int radius = (int) Math.ceil(distance);
                            if (axis == 1) {
                                verticalRadius = Math.max(verticalRadius, radius);
                            } else {
                                horizontalRadius = Math.max(horizontalRadius, radius);
                            }
                        }
                        shape = Shapes.m_83148_(shape, Shapes.m_83048_(
                                bounds[0], bounds[1], bounds[2],
                                bounds[3], bounds[4], bounds[5]
                        ), BooleanOp.f_82695_);
                    }
                    var direction = Direction.valueOf(
                            row.getKey().toUpperCase(Locale.ROOT));
                    // Keys whose direction fails the m_122434_().m_122478_() check are rejected,
                    // so a block can only reach four facings if all of them pass it.
                    if (direction.m_122434_().m_122478_()) {
                        throw new IllegalStateException("Furniture requires horizontal facing");
                    }
                    // The stored shape is the result of m_83296_ on the merged shape.
                    facings.put(direction, shape.m_83296_());
                }
                // JSON object keys are already unique, so this fails only when fewer than four
                // facings are given.
                if (facings.size() != 4) {
                    throw new IllegalStateException("Furniture requires four directions");
                }
                result.put(entry.getKey(), Map.copyOf(facings));
            }
            // The radii are the maxima over every block in the file, not per block.
            return new Data(Map.copyOf(result), horizontalRadius, verticalRadius);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
