/*
 * Picks bus-shelter sites beside three east-west roads and builds each one. plan tries fixed
 * target columns on both sides of each road, sliding outward in 2-block steps until a 9-by-4
 * footprint passes the limits, the obstacle and path-cell test, and the road-surface test. It then
 * reserves a padded zone so later stops keep their distance. place builds the chosen Stop records,
 * taking materials from style, roof and wall.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Roadside bus shelters placed beside the city's sidewalks. */
public final class CityBusStops {
    /**
     * Rows run away from the road: side is -1 or 1 and atZ steps z by it, so row 0 is the curb row
     * and row 3 the back wall; bounds orders the two ends so minZ never exceeds maxZ on either
     * side.
     */
    public record Stop(int x, int z, int side, int roadZ, int halfWidth, String style) {
        public int atZ(int row) { return z + side * row; }
        public CitySurfacePaths.Rect bounds() {
            return new CitySurfacePaths.Rect(x, x + 8, Math.min(z, atZ(3)), Math.max(z, atZ(3)));
        }
        public Map<String, Object> describe() {
            return Map.of("x", x, "z", z, "side", side, "roadZ", roadZ,
                    "halfWidth", halfWidth, "length", 9, "depth", 4, "style", style);
        }
    }

    private CityBusStops() {}

    public static List<Stop> plan(List<CitySurfacePaths.Rect> blocked,
                                  List<CitySurfacePaths.Route> paths,
                                  List<CitySurfacePaths.Rect> industrial,
                                  CityRoadNetwork roads) {
        List<CitySurfacePaths.Rect> occupied = new ArrayList<>(blocked);
        for (CitySurfacePaths.Route r : paths)
            for (CitySurfacePaths.Cell c : r.cells())
                occupied.add(new CitySurfacePaths.Rect(c.x(), c.x() + 1, c.z(), c.z() + 1));

        List<Stop> result = new ArrayList<>();
        // Up to twelve candidates: three roads, two sides and two target columns. The centre road
        // is wider, so its stops sit at roadZ ± 11 instead of ± 8.
        for (int roadZ : new int[]{0, -54, 54}) for (int side : new int[]{-1, 1})
            for (int target : new int[]{-40, 32}) {
                int half = roadZ == 0 ? 7 : 4;
                boolean found = false;
                // Offset 0 is tested twice. The break below leaves the direction loop and !found
                // stops the offset loop, so each candidate yields at most one stop.
                for (int offset = 0; offset <= 48 && !found; offset += 2)
                    for (int direction : new int[]{1, -1}) {
                        int x = target + offset * direction;
                        Stop s = new Stop(x, roadZ + side * (half + 4), side, roadZ, half,
                                style(x, roadZ + side * (half + 4), half, industrial));
                        CitySurfacePaths.Rect b = s.bounds();
                        // Rejects sites past ±110, within 16 of x = 0, or within 14 of the columns
                        // -72, 0 or 72. For example x = -40 passes, while x = -20 fails because x
                        // + 8 = -12.
                        if (x < -110 || x + 8 > 110 || Math.abs(x) < 16 || Math.abs(x + 8) < 16
                                || Arrays.stream(new int[]{-72, 0, 72})
                                .anyMatch(j -> x <= j + 14 && x + 8 >= j - 14)
                                || occupied.stream().anyMatch(rect -> rect.intersects(b))) continue;
                        boolean clear = true;
                        for (int xx = x; xx <= x + 8; xx++)
                            for (int row = 0; row < 4; row++)
                                if (roads.surface(xx, s.atZ(row)) != CityRoadNetwork.Surface.NONE)
                                    clear = false;
                        // The row just roadward of row 0 must be sidewalk along all nine columns,
                        // so each shelter opens onto pavement.
                        for (int xx = x; xx <= x + 8; xx++)
                            if (roads.surface(xx, s.z() - side)
                                    != CityRoadNetwork.Surface.SIDEWALK) clear = false;
                        if (!clear) continue;
                        result.add(s);
                        // Padding 3 columns and 2 rows around the accepted footprint keeps later
                        // stops from touching it.
                        occupied.add(new CitySurfacePaths.Rect(x - 3, x + 11,
                                b.minZ() - 2, b.maxZ() + 2));
                        found = true;
                        break;
                    }
            }
        if (result.size() < 4)
            throw new IllegalStateException("Insufficient accessible bus stops: " + result.size());
        return List.copyOf(result);
    }

    private static String style(int x, int z, int half,
                                List<CitySurfacePaths.Rect> industrial) {
        if (half == 7) return "avenue";
        for (CitySurfacePaths.Rect b : industrial) {
            // Measures from the stop's centre column x + 4 and its z to the nearest point of the
            // rectangle, with zero on an axis that overlaps. 1600 is 40 squared, so an industrial
            // rectangle within 40 blocks sets the style.
            int dx = Math.max(0, Math.max(b.minX() - x - 4, x + 4 - b.maxX()));
            int dz = Math.max(0, Math.max(b.minZ() - z, z - b.maxZ()));
            if (dx * dx + dz * dz <= 1600) return "industrial";
        }
        return "residential";
    }

    public static BlockState roof(Stop s) {
        return switch (s.style()) {
            case "avenue" -> Blocks.f_50405_.m_49966_();
            case "industrial" -> Blocks.f_50410_.m_49966_();
            default -> Blocks.f_50404_.m_49966_();
        };
    }

    public static BlockState wall(Stop s, int dx, int y) {
        // Columns 0 and 8 are end posts. Industrial walls also frame the top and bottom rows and
        // columns 1 and 7, leaving a different block in the middle panel.
        if (dx == 0 || dx == 8) return (s.style().equals("industrial")
                ? Blocks.f_50076_ : Blocks.f_50387_).m_49966_();
        if (s.style().equals("industrial")) return (y == 0 || y == 3 || dx == 1 || dx == 7
                ? Blocks.f_50076_ : Blocks.f_50207_).m_49966_();
        if (s.style().equals("avenue"))
            return (y == 0 ? Blocks.f_50387_ : Blocks.f_50209_).m_49966_();
        return (y == 0 ? Blocks.f_50223_ : Blocks.f_50203_).m_49966_();
    }

    public static void place(StructurePlacer placer, List<Stop> stops) {
        for (Stop s : stops) {
            CitySurfacePaths.Rect b = s.bounds();
            placer.box(b.minX(), -2, b.minZ(), b.maxX(), -2, b.maxZ(),
                    Blocks.f_50069_.m_49966_());
            placer.box(b.minX(), -1, b.minZ(), b.maxX(), -1, b.maxZ(),
                    Blocks.f_50470_.m_49966_());
            placer.clear(b.minX(), 0, b.minZ(), b.maxX(), 4, b.maxZ());
            placer.box(b.minX(), 4, b.minZ(), b.maxX(), 4, b.maxZ(), roof(s));
            // The back wall fills row 3 and must come before the two y = 3 blocks at columns 7 and
            // 8, which replace wall cells.
            for (int dx = 0; dx < 9; dx++) for (int y = 0; y < 4; y++)
                placer.set(s.x() + dx, y, s.atZ(3), wall(s, dx, y));
            // Bench stairs sit in row 2 against the back wall, with their facing chosen by side so
            // the two sides mirror each other.
            placer.box(s.x() + 2, 0, s.atZ(2), s.x() + 5, 0, s.atZ(2),
                    Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_,
                            s.side() > 0 ? Direction.NORTH : Direction.SOUTH));
            placer.set(s.x() + 7, 0, s.atZ(2), StructureBlocks.modBlock("block_trash_bin"));
            placer.set(s.x() + 8, 3, s.atZ(3), Blocks.f_50501_.m_49966_());
            placer.set(s.x() + 7, 3, s.atZ(3), Blocks.f_50542_.m_49966_());
        }
    }
}
