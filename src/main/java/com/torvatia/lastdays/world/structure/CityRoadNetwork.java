/*
 * Defines four variants of a city street layout, classifies every block column as asphalt, median,
 * sidewalk or nothing, and paints them. Each layout has straight streets on x -72, 0, 72 and z
 * -54, 0, 54 plus one roundabout; the variant decides whether the x 72 and x -72 streets run the
 * full length, and a park fills the space where one does not. surface drives carriageway, sidewalk
 * and place, while islandBorder and material only pick blocks for cells it has already classed.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.world.level.block.Blocks;

/** The explicit city street graph, sidewalk bands and non-grid lane materials. */
public final class CityRoadNetwork {
    public enum Surface { NONE, ASPHALT, SIDEWALK, MEDIAN }
    /**
     * Axis-aligned segment; contains assumes x1 <= x2 and z1 <= z2, as every street here has, and
     * a margin of 3 adds the sidewalk band.
     */
    public record Street(int x1, int z1, int x2, int z2, int halfWidth, String type) {
        boolean horizontal() { return z1 == z2; }
        boolean contains(int x, int z, int margin) {
            return horizontal() ? x >= x1 && x <= x2 && Math.abs(z - z1) <= halfWidth + margin
                    : z >= z1 && z <= z2 && Math.abs(x - x1) <= halfWidth + margin;
        }
    }
    private static final List<Street> BASE_STREETS = List.of(
            new Street(-112, -54, 112, -54, 4, "local"),
            new Street(-112, 0, 112, 0, 7, "avenue"),
            new Street(-112, 54, 112, 54, 4, "local"),
            new Street(-72, -94, -72, 54, 4, "local"),
            new Street(0, -94, 0, 94, 4, "local"),
            new Street(72, -54, 72, 94, 4, "local"));
    public List<Street> streets() { return STREETS; }
    /** A compact traffic circle. */
    public record Roundabout(int x, int z, int innerRadius, int outerRadius, int sidewalkWidth, int crosswalkOffset) {}
    public List<Roundabout> roundabouts() { return ROUNDABOUTS; }
    /**
     * Median below radius 6, ring road below 12, sidewalk below 15, crosswalks 19 from the centre.
     */
    private static final List<Roundabout> ROUNDABOUTS = List.of(new Roundabout(72, -54, 6, 12, 3, 19));
    private static final List<CitySurfacePaths.Rect> BASE_PARKS = List.of(
            new CitySurfacePaths.Rect(65, 79, -94, -62),
            new CitySurfacePaths.Rect(-79, -65, 62, 94));
    private final int variant;
    private final List<Street> STREETS;
    private final List<CitySurfacePaths.Rect> PARKS;
    /**
     * Built once and shared; layout wraps any int, so -1 gives variant 3.
     */
    private static final List<CityRoadNetwork> LAYOUTS = IntStream.range(0, 4)
            .mapToObj(CityRoadNetwork::new).toList();

    public static CityRoadNetwork layout(int variant) { return LAYOUTS.get(Math.floorMod(variant, 4)); }

    /**
     * Variants 0 and 3 extend x 72 to z -94; 1 and 3 extend x -72 to z 94, or only 88 in variant
     * 3. A park remains only where its street is not extended.
     */
    private CityRoadNetwork(int variant) {
        this.variant = variant;
        boolean north = variant == 0 || variant == 3;
        boolean south = variant == 1 || variant == 3;
        STREETS = BASE_STREETS.stream().map(r -> r.x1() == 72 && north ? new Street(72, -94, 72, 94, 4, "local")
                : r.x1() == -72 && r.x2() == -72 && south ? new Street(-72, -94, -72, variant == 3 ? 88 : 94, 4, "local")
                : r).toList();
        List<CitySurfacePaths.Rect> parks = new ArrayList<>();
        if (!north) parks.add(BASE_PARKS.get(0));
        if (!south) parks.add(BASE_PARKS.get(1));
        PARKS = List.copyOf(parks);
    }

    /**
     * One tree per remaining park, plus the roundabout centre in every variant.
     */
    public List<int[]> trees() {
        List<int[]> out = new ArrayList<>();
        if (variant != 0 && variant != 3) out.add(new int[] {72, -80});
        if (variant != 1 && variant != 3) out.add(new int[] {-72, 80});
        out.add(new int[] {72, -54});
        return List.copyOf(out);
    }

    /**
     * Rings are checked first and override streets. E.g. (82, -44) has squared distance 200,
     * between 144 and 225, on no street, so SIDEWALK; (72, -40) at 196 lies on the x 72 street, so
     * ASPHALT.
     */
    public Surface surface(int x, int z) {
        for (Roundabout ring : ROUNDABOUTS) {
            int d = (x - ring.x()) * (x - ring.x()) + (z - ring.z()) * (z - ring.z());
            if (d < ring.innerRadius() * ring.innerRadius()) return Surface.MEDIAN;
            if (d < ring.outerRadius() * ring.outerRadius()) return Surface.ASPHALT;
            int edge = ring.outerRadius() + ring.sidewalkWidth();
            if (d < edge * edge)
                // Curved approach bands are pedestrian; the stub entering here is asphalt.
                return STREETS.stream().anyMatch(s -> s.contains(x, z, 0)) ? Surface.ASPHALT : Surface.SIDEWALK;
        }
        boolean sidewalk = false;
        for (Street street : STREETS) {
            if (street.contains(x, z, 0)) {
                // Avenue rows z -1..1 are median except within 14 of a crossing street and near
                // the ends: (30, 1) is median, (10, 0) stays asphalt.
                if (street.type.equals("avenue") && Math.abs(z) <= 1
                        && Math.abs(x) < 108 && Arrays.stream(new int[] {-72, 0, 72})
                        .allMatch(j -> Math.abs(x - j) > 14)) return Surface.MEDIAN;
                return Surface.ASPHALT;
            }
            if (street.contains(x, z, 3)) sidewalk = true;
        }
        return sidewalk ? Surface.SIDEWALK : Surface.NONE;
    }
    /**
     * Cells are 2x2 squares at p: one asphalt or median corner makes carriageway, while sidewalk
     * needs all four corners, so a square can be neither.
     */
    public boolean carriageway(CitySurfacePaths.Cell p) {
        for (int dx = 0; dx < 2; dx++)
            for (int dz = 0; dz < 2; dz++) {
                Surface s = surface(p.x() + dx, p.z() + dz);
                if (s == Surface.ASPHALT || s == Surface.MEDIAN) return true;
            }
        return false;
    }
    public boolean sidewalk(CitySurfacePaths.Cell p) {
        for (int dx = 0; dx < 2; dx++)
            for (int dz = 0; dz < 2; dz++)
                if (surface(p.x() + dx, p.z() + dz) != Surface.SIDEWALK) return false;
        return true;
    }
    /**
     * Takes a z that is 20 below city z; if it is exactly 7 off a base horizontal centreline, it
     * moves out to halfWidth + 3 on that side. Old -27 is city -7 on the avenue and becomes -30;
     * old -81 is 7 off z -54 and stays, since 4 + 3 = 7.
     */
    public static int metroCurbZ(int oldZ) {
        int cityZ = oldZ + 20;
        for (Street street : BASE_STREETS) if (street.horizontal()
                && Math.abs(cityZ - street.z1) == 7)
            return street.z1 + Integer.signum(cityZ - street.z1)
                    * (street.halfWidth + 3) - 20;
        return oldZ;
    }

    /**
     * Squares reaching 10 blocks each way at each of the nine junctions and at 9, 18, 27 and 36
     * out along each axis: 153 in all, the same for every variant.
     */
    public static List<CitySurfacePaths.Rect> reservations() {
        List<CitySurfacePaths.Rect> result = new ArrayList<>();
        for (int x : new int[] {-72, 0, 72}) for (int z : new int[] {-54, 0, 54})
            for (int radius : new int[] {0, 9, 18, 27, 36})
                if (radius == 0) result.add(new CitySurfacePaths.Rect(x - 10, x + 10, z - 10, z + 10));
                else for (int[] d : new int[][] {{radius,0},{-radius,0},{0,radius},{0,-radius}})
                    result.add(new CitySurfacePaths.Rect(x + d[0] - 10, x + d[0] + 10,
                            z + d[1] - 10, z + d[1] + 10));
        return List.copyOf(result);
    }

    public void place(StructurePlacer placer) {
        for (CitySurfacePaths.Rect park : PARKS) {
            placer.box(park.minX(), -2, park.minZ(), park.maxX(), -2, park.maxZ(), Blocks.f_50069_.m_49966_());
            placer.box(park.minX(), -1, park.minZ(), park.maxX(), -1, park.maxZ(), Blocks.f_50440_.m_49966_());
            placer.box(park.minX(), 0, park.minZ(), park.maxX(), 8, park.maxZ(), Blocks.f_50016_.m_49966_());
            for (int x = park.minX() + 1; x < park.maxX(); x++) for (int z = park.minZ() + 1; z < park.maxZ(); z++)
                if (Math.floorMod(x * 31 + z * 17, 7) == 0) placer.set(x, 0, z, Blocks.f_50034_.m_49966_());
        }
        for (int x = -119; x <= 119; x++) for (int z = -101; z <= 101; z++) {
            if (!placer.acceptsWrite(x, 0, z)) continue;
            Surface s = surface(x, z);
            if (s == Surface.NONE) continue;
            placer.set(x, -2, z, Blocks.f_50069_.m_49966_());
            // The fill comes first so the curb or median block set at y 0 survives it.
            placer.box(x, 0, z, x, 8, z, Blocks.f_50016_.m_49966_());
            if (s == Surface.SIDEWALK) {
                placer.set(x, -1, z, Blocks.f_50470_.m_49966_());
                placer.set(x, 0, z, StructureBlocks.modBlock("block_border"));
            } else if (s == Surface.MEDIAN) {
                placer.set(x, -1, z, Blocks.f_50440_.m_49966_());
                placer.set(x, 0, z, islandBorder(x, z) ? StructureBlocks.modBlock("block_border") : Blocks.f_50034_.m_49966_());
            } else placer.set(x, -1, z, StructureBlocks.modBlock(material(x, z)));
        }
    }

    /**
     * Used for median cells: in the roundabout the outer ring, squared distance 25..35, is border;
     * elsewhere the avenue's rows z ±1 are border and z 0 is planted.
     */
    private boolean islandBorder(int x, int z) {
        for (Roundabout ring : ROUNDABOUTS) {
            int d = (x - ring.x()) * (x - ring.x()) + (z - ring.z()) * (z - ring.z());
            if (d < ring.innerRadius() * ring.innerRadius())
                return d >= (ring.innerRadius() - 1) * (ring.innerRadius() - 1);
        }
        return Math.abs(z) == 1;
    }

    private String material(int x, int z) {
        for (Roundabout ring : ROUNDABOUTS) {
            int d = (x - ring.x()) * (x - ring.x()) + (z - ring.z()) * (z - ring.z());
            // The whole circle and its sidewalk band stay plain, so no marking is painted there.
            if (d < (ring.outerRadius() + ring.sidewalkWidth()) * (ring.outerRadius() + ring.sidewalkWidth()))
                return "block_asphalt0";
            int dx = x - ring.x(), dz = z - ring.z(), offset = ring.crosswalkOffset();
            // Ring crosswalks lie 18..20 east or west across the horizontal street; across the
            // vertical street, the positive-z one always, the negative-z one only in variants 0
            // and 3.
            if (Math.abs(dx) >= offset - 1 && Math.abs(dx) <= offset + 1 && Math.abs(dz) <= 4) return "block_asphalt7";
            if (((dz >= offset - 1 && dz <= offset + 1)
                    || ((variant == 0 || variant == 3) && dz <= -offset + 1 && dz >= -offset - 1))
                    && Math.abs(dx) <= 4)
                return "block_asphalt6";
        }
        for (int j : new int[] {-72, 0, 72}) for (int k : new int[] {-54, 0, 54}) {
            // h is the horizontal street's half width; crosswalks sit 10..12 off a junction across
            // it, and h+6..h+8 off across a vertical street that actually covers the cell.
            int h = k == 0 ? 7 : 4;
            if (Math.abs(x - j) >= 10 && Math.abs(x - j) <= 12 && Math.abs(z - k) <= h) return "block_asphalt7";
            if (Math.abs(z - k) >= h + 6 && Math.abs(z - k) <= h + 8 && Math.abs(x - j) <= 4
                    && STREETS.stream().anyMatch(r -> !r.horizontal() && r.x1 == j && r.contains(x, z, 0)))
                return "block_asphalt6";
        }
        if (STREETS.stream().anyMatch(s -> s.horizontal() && z == s.z1() && s.contains(x, z, 0))
                && STREETS.stream().anyMatch(s -> !s.horizontal() && x == s.x1() && s.contains(x, z, 0)))
            return "block_asphalt3";
        for (Street street : STREETS) {
            if (!street.contains(x, z, 0)) continue;
            int d = street.horizontal() ? z - street.z1 : x - street.x1;
            if (Math.abs(d) == street.halfWidth)
                return street.horizontal() ? "block_asphalt9" : "block_asphalt8";
            // Lane lines: the avenue's rows at ±4, otherwise the centreline.
            if (street.type.equals("avenue") ? Math.abs(d) == 4 : d == 0) {
                if (street.type.equals("avenue") || (!street.horizontal() && street.x1() == 0)) {
                    // Dashes swap every 24 blocks; division truncates toward zero, so -23..23 all
                    // give 0 and form one 47-block segment.
                    boolean alternate = Math.floorMod((street.horizontal() ? x : z) / 24, 2) == 0;
                    return street.horizontal() ? (alternate ? "block_asphalt5" : "block_asphalt11")
                            : (alternate ? "block_asphalt4" : "block_asphalt10");
                }
                return street.horizontal() ? "block_asphalt2" : "block_asphalt1";
            }
        }
        return "block_asphalt0";
    }

    /**
     * The (-72, 54) junction is a cross when the x -72 street runs on past it, otherwise a tee.
     */
    public Map<String, Object> describe() {
        return Map.of("variant", variant, "sidewalkWidth", 3, "roundabouts", ROUNDABOUTS,
                "streets", STREETS, "parks", PARKS, "trees", trees(), "junctions", List.of(
                Map.of("x", 72, "z", -54, "type", "roundabout"),
                Map.of("x", -72, "z", 54, "type", variant == 1 || variant == 3 ? "cross" : "tee"),
                Map.of("x", 0, "z", 0, "type", "avenue_cross")));
    }
}
