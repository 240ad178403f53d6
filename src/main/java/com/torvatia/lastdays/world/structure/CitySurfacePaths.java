/*
 * Finds a footpath for each residence entrance by breadth-first search over two-by-two footprints,
 * ending at the first sidewalk cell reached. Each step must stay inside fixed bounds, off the
 * carriageway and clear of obstacle rectangles. Any entrance with no reachable sidewalk fails the
 * whole plan with an exception. Placement then paves every footprint of every route once, even
 * where routes overlap.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Breadth-first footpaths from residence entrances to the nearest sidewalk, paved two blocks wide. */
public final class CitySurfacePaths {
    public record Cell(int x, int z) {}
    public record Rect(int minX, int maxX, int minZ, int maxZ) {
        /**
         * Bounds are inclusive, so rectangles that only share an edge still count as intersecting.
         */
        boolean intersects(Rect other) { return maxX >= other.minX && minX <= other.maxX && maxZ >= other.minZ && minZ <= other.maxZ; }
        // Tests the cell's two-by-two footprint.
        boolean intersects(Cell p) { return p.x() + 1 >= minX && p.x() <= maxX && p.z() + 1 >= minZ && p.z() <= maxZ; }
    }
    public record Route(Cell entrance, List<Cell> cells) {}

    /**
     * The order of this list decides which of several equally short paths is kept.
     */
    private static final int[][] DIRECTIONS = {{0,1},{1,0},{0,-1},{-1,0}};

    private CitySurfacePaths() {}

    public static List<Route> plan(List<Cell> entrances, List<Rect> obstacles, CityRoadNetwork roads) {
        // Uses a default lower z bound of -102.
        return plan(entrances, obstacles, roads, -102);
    }

    public static List<Route> plan(List<Cell> entrances, List<Rect> obstacles, CityRoadNetwork roads, int minZ) {
        List<Route> routes = new ArrayList<>();
        for (Cell entrance : entrances) {
            ArrayDeque<Cell> queue = new ArrayDeque<>();
            // This map also serves as the visited set. The entrance maps to itself so that path
            // rebuilding knows where to stop.
            Map<Cell, Cell> previous = new HashMap<>();
            queue.add(entrance); previous.put(entrance, entrance);
            Cell end = null;
            while (!queue.isEmpty()) {
                Cell p = queue.removeFirst();
                // The sidewalk test runs on dequeue, so an entrance already on sidewalk yields a
                // one-cell route. The entrance itself is never checked by clear.
                if (roads.sidewalk(p)) { end = p; break; }
                for (int[] d : DIRECTIONS) {
                    Cell next = new Cell(p.x() + d[0], p.z() + d[1]);
                    if (!previous.containsKey(next) && clear(next, obstacles, roads, minZ)) { previous.put(next, p); queue.addLast(next); }
                }
            }
            if (end == null) throw new IllegalStateException("No two-wide sidewalk approach for residence " + entrance);
            List<Cell> cells = new ArrayList<>();
            // Walks the parent links back from the sidewalk cell, then reverses them, so each
            // route starts at its entrance.
            for (Cell p = end; ; p = previous.get(p)) { cells.add(p); if (p.equals(entrance)) break; }
            Collections.reverse(cells);
            routes.add(new Route(entrance, List.copyOf(cells)));
        }
        return List.copyOf(routes);
    }

    private static boolean clear(Cell p, List<Rect> obstacles, CityRoadNetwork roads, int minZ) {
        // The footprint spans x to x+1 and z to z+1, so the far edge is the one compared against
        // the upper bounds.
        if (p.x() < -122 || p.x() + 1 > 114 || p.z() < minZ || p.z() + 1 > 126 || roads.carriageway(p)) return false;
        for (Rect obstacle : obstacles) if (obstacle.intersects(p)) return false;
        return true;
    }

    /**
     * Paves each route two blocks wide over a stone base with occasional worn tiles,
     * clearing four blocks of headroom except where a curb stands.
     */
    public static void place(StructurePlacer p, List<Route> routes) {
        BlockState paving = Blocks.f_50470_.m_49966_();
        Set<Cell> paved = new HashSet<>();
        var curb = StructureBlocks.modBlock("block_border").m_60734_();
        for (Route route : routes) for (Cell anchor : route.cells())
            for (int dx = 0; dx < 2; dx++) for (int dz = 0; dz < 2; dz++) {
                Cell cell = new Cell(anchor.x() + dx, anchor.z() + dz);
                // Overlapping footprints from adjacent anchors or different routes are written
                // only once.
                if (!paved.add(cell)) continue;
                p.set(cell.x(), -2, cell.z(), Blocks.f_50069_.m_49966_());
                // floorMod stays non-negative for negative coordinates. Cell (0,0) gives 0 and is
                // worn, while (1,0) gives 31 mod 23 = 8 and uses the normal paving, so about one
                // cell in 23 is worn.
                int wear = Math.floorMod(cell.x() * 31 + cell.z() * 17, 23);
                p.set(cell.x(), -1, cell.z(), wear == 0 ? Blocks.f_50546_.m_49966_() : paving);
                // Clear headroom above the path, leaving curb blocks in place.
                for (int y = 0; y < 4; y++) if (!p.get(cell.x(), y, cell.z()).m_60713_(curb)) p.set(cell.x(), y, cell.z(), Blocks.f_50016_.m_49966_());
            }
    }
}
