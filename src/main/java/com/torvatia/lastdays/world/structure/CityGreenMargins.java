/*
 * Finds spots beside pedestrian ground where a 9-by-8 planter with a tree fits, then builds them.
 * plan gathers pedestrian cells from route squares and sidewalk surface, walks them in a fixed
 * order, and keeps a pocket whose footprint avoids roads, walkway and reserved rectangles,
 * reserving a widened box after each one. place writes the base, a bench row, posts and the tree
 * using the same local coordinates.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministic artificial planters placed beside the pavement. */
public final class CityGreenMargins {
    /**
     * Origin (x, z) with unit step (dx, dz) along the depth a; px and pz rotate local (a, b) into
     * world coordinates. Facing +x from (10, 5), px = 10 + a and pz = 5 + b.
     */
    public record Pocket(int x, int z, int dx, int dz, String tree) {
        public int px(int a, int b) { return x + dx * a - dz * b; }
        public int pz(int a, int b) { return z + dz * a + dx * b; }
        /**
         * Box over a 1..9 and b -3..4, the area place writes; in the example above that is x
         * 11..19, z 2..9.
         */
        public CitySurfacePaths.Rect bounds() {
            int ax = px(1, -3), az = pz(1, -3), bx = px(9, 4), bz = pz(9, 4);
            return new CitySurfacePaths.Rect(Math.min(ax, bx), Math.max(ax, bx), Math.min(az, bz), Math.max(az, bz));
        }
    }

    public static List<Pocket> plan(List<CitySurfacePaths.Rect> obstacles,
                                    List<CitySurfacePaths.Route> paths, int variant,
                                    CityRoadNetwork roads) {
        List<CitySurfacePaths.Rect> reserved = new ArrayList<>(obstacles);
        Set<CitySurfacePaths.Cell> pedestrian = new HashSet<>();
        for (CitySurfacePaths.Route r : paths) for (CitySurfacePaths.Cell c : r.cells())
            for (int dx = 0; dx < 2; dx++)
                for (int dz = 0; dz < 2; dz++)
                    pedestrian.add(new CitySurfacePaths.Cell(c.x() + dx, c.z() + dz));
        for (int x = -112; x <= 112; x++) for (int z = -94; z <= 94; z++)
            if (roads.surface(x, z) == CityRoadNetwork.Surface.SIDEWALK)
                pedestrian.add(new CitySurfacePaths.Cell(x, z));
        // HashSet order is undefined, so sorting by z then x makes the result repeatable for the
        // same inputs.
        List<CitySurfacePaths.Cell> candidates = pedestrian.stream().sorted(
                Comparator.comparingInt(CitySurfacePaths.Cell::z).thenComparingInt(CitySurfacePaths.Cell::x)).toList();
        List<Pocket> result = new ArrayList<>();
        for (CitySurfacePaths.Cell c : candidates) {
            for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
                // A facing needs the side cell at local (0, 1) to be pedestrian too, so the
                // entrance strip meets walkway.
                if (!pedestrian.contains(new CitySurfacePaths.Cell(c.x() - d[1], c.z() + d[0]))) continue;
                // E.g. cell (1, 0) with variant 0 hashes to 31, which is odd, so oak.
                Pocket pocket = new Pocket(c.x(), c.z(), d[0], d[1],
                        Math.floorMod(c.x() * 31 + c.z() * 17 + variant, 2) == 0 ? "birch" : "oak");
                CitySurfacePaths.Rect b = pocket.bounds();
                if (b.minX() < -116 || b.maxX() > 108 || b.minZ() < -96 || b.maxZ() > 120
                        || reserved.stream().anyMatch(obstacle -> obstacle.intersects(b))) continue;
                boolean free = true;
                // All 72 footprint cells must be off road and off walkway; the break leaves the
                // inner loop and free ends the outer one.
                for (int a = 1; a <= 9 && free; a++) for (int side = -3; side <= 4; side++) {
                    int x = pocket.px(a, side), z = pocket.pz(a, side);
                    if (roads.surface(x, z) != CityRoadNetwork.Surface.NONE ||
                            pedestrian.contains(new CitySurfacePaths.Cell(x, z))) {
                        free = false;
                        break;
                    }
                }
                if (!free) continue;
                result.add(pocket);
                // Growing by 8 keeps later pocket boxes out of an 8-block margin around this one;
                // break keeps only the first passing facing.
                reserved.add(new CitySurfacePaths.Rect(b.minX() - 8, b.maxX() + 8, b.minZ() - 8, b.maxZ() + 8));
                break;
            }
        }
        return List.copyOf(result);
    }

    public static void place(StructurePlacer placer, List<Pocket> pockets) {
        for (Pocket pocket : pockets) {
            for (int a = 1; a <= 9; a++) for (int b = -3; b <= 4; b++) {
                int x = pocket.px(a, b), z = pocket.pz(a, b);
                // Every cell gets a base block at y -1; the entrance strip a 1..3, b 0..1 gets
                // another block, and other cells get a decoration at y 0 when the position hash is
                // divisible by 5.
                placer.set(x, -1, z, Blocks.f_50440_.m_49966_());
                if (a <= 3 && (b == 0 || b == 1))
                    placer.set(x, -1, z, Blocks.f_49994_.m_49966_());
                else if (Math.floorMod(x * 31 + z * 17, 5) == 0)
                    placer.set(x, 0, z, (Math.floorMod(x + z, 9) == 0 ? Blocks.f_50111_
                            : Math.floorMod(x - z, 7) == 0 ? Blocks.f_50035_ : Blocks.f_50034_).m_49966_());
            }
            Direction back = Direction.m_122378_(pocket.dx(), 0, pocket.dz());
            for (int b = -1; b <= 2; b++)
                placer.set(pocket.px(4, b), 0, pocket.pz(4, b), Blocks.f_50269_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, back));
            for (int b : new int[] {-2, 3})
                placer.set(pocket.px(4, b), 0, pocket.pz(4, b), Blocks.f_50609_.m_49966_());
            BlockState leaves = (pocket.tree().equals("birch") ? Blocks.f_50052_ : Blocks.f_50050_)
                    .m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            BlockState log = (pocket.tree().equals("birch") ? Blocks.f_50001_ : Blocks.f_49999_).m_49966_();
            for (int y = 0; y <= 4; y++) placer.set(pocket.px(7, 1), y, pocket.pz(7, 1), log);
            // Diamond of radius 3 around the trunk; the trunk column is skipped below y 5 so the
            // log stays. (5, 1) at distance 2 gets leaves, (5, -1) at distance 4 does not.
            for (int y = 3; y <= 5; y++) for (int a = 5; a <= 9; a++) for (int b = -1; b <= 3; b++)
                if (Math.abs(a - 7) + Math.abs(b - 1) <= 3 && !(a == 7 && b == 1 && y < 5))
                    placer.set(pocket.px(a, b), y, pocket.pz(a, b), leaves);
            // Low rows of oak leaves along both long edges of the pocket.
            for (int a = 6; a <= 8; a++) for (int b : new int[] {-3, 4})
                placer.set(pocket.px(a, b), 0, pocket.pz(a, b),
                        Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
            // Runs last, so nothing placed earlier for this pocket blocks the entrance up to y 3.
            for (int a = 1; a <= 3; a++) for (int b = 0; b <= 1; b++)
                placer.clear(pocket.px(a, b), 0, pocket.pz(a, b), pocket.px(a, b), 3, pocket.pz(a, b));
        }
    }
}
