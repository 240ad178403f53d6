/*
 * Plans and caches a three-wide, L-shaped approach road from a settlement's footprint edge to the
 * nearest point of the road network. The road's floor heights are interpolated from the
 * settlement's y to the terrain height at the target. create picks an entrance side and builds the
 * route with createRoute. For airfield and military_base templates, a route the terrain rejects is
 * retried along the other axis. near, rejection and suitable reuse the cached plan. conflicts
 * tests overlap between two settlements, including the planned approach cells.
 */
package com.torvatia.lastdays.worldgen;

import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.world.structure.VillagePiece;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Deterministic access road between a settlement and the road network. */
public final class VillageRoadLinks {
    /**
     * One road column; floor is the y height planned for that column.
     */
    public record Cell(int x, int z, int floor) {}
    private record Key(long seed, int x, int y, int z, int base, String template) {}
    /**
     * Keyed by every input of create except the sampled world, so each distinct settlement, seed
     * and base is planned once and later calls return the same list.
     */
    private static final Map<Key, List<Cell>> CACHE = new ConcurrentHashMap<>();
    private static final Map<Key, Set<Long>> COLUMNS = new ConcurrentHashMap<>();

    private VillageRoadLinks() {}

    public static List<Cell> plan(long seed, PNWSettlementInfo village, int base) {
        return CACHE.computeIfAbsent(new Key(seed, village.x(), village.y(), village.z(), base,
                        village.templateId()),
                key -> create(seed, village, base));
    }

    private static List<Cell> create(long seed, PNWSettlementInfo v, int base) {
        boolean fuel = v.templateId().equals("gas_station");
        // Gas stations measure the nearest road from an offset point (+9, +17) rather than from
        // their origin.
        int sx = v.x() + (fuel ? 9 : 0), sz = v.z() + (fuel ? 17 : 0);
        PNWRoadNetwork.RoadPoint target = PNWRoadNetwork.forSeed(seed).nearestRoadPoint(sx, sz);
        if (!target.found()) return List.of();
        int[] b = PreparedSettlementPads.bounds(v.templateId());
        if (b == null) return List.of();
        int dx = target.x() - v.x(), dz = target.z() - v.z();
        // A gas station whose nearest road point already lies inside its bounds needs no approach.
        if (fuel && dx >= b[0] && dx <= b[2] && dz >= b[1] && dz <= b[3]) return List.of();
        // A horizontal exit means the target lies beyond the x bounds, and either its z is within
        // the bounds or |dx| >= |dz|. Otherwise the route leaves through a z edge.
        boolean horizontal = (dx > b[2] || dx < b[0])
                && (dz <= b[3] && dz >= b[1] || Math.abs(dx) >= Math.abs(dz));
        List<Cell> route = createRoute(seed, v, base, target, b, sx, sz, horizontal, fuel);
        boolean large = v.templateId().equals("airfield") || v.templateId().equals("military_base");
        if (!large || terrainRejection(seed, v, base, route) == null) return route;
        // The other axis is tried only if the target is also outside the bounds on that axis.
        // Otherwise that exit would run back across the footprint.
        boolean alternativeGate = horizontal ? dz < b[1] || dz > b[3] : dx < b[0] || dx > b[2];
        if (alternativeGate) {
            List<Cell> alternative = createRoute(seed, v, base, target, b, sx, sz, !horizontal, fuel);
            if (terrainRejection(seed, v, base, alternative) == null) return alternative;
        }
        return route;
    }

    private static List<Cell> createRoute(long seed, PNWSettlementInfo v, int base,
                                          PNWRoadNetwork.RoadPoint target, int[] b,
                                          int sx, int sz, boolean horizontal, boolean fuel) {
        int dx = target.x() - v.x(), dz = target.z() - v.z();
        // For a horizontal route the road starts on the x edge facing the target at z=sz, runs
        // along x to target.x, then along z. A vertical route mirrors this.
        int entrance = horizontal ? v.x() + (dx < 0 ? b[0] : b[2]) : sx;
        int edge = horizontal ? sz : v.z() + (dz < 0 ? b[1] : b[3]);
        int corridorX = horizontal ? target.x() : sx;
        int corridorZ = horizontal ? sz : target.z();
        // The Manhattan length of both legs. For example, with v.x=0, b[2]=10, sz=0 and target
        // (30, 5): entrance 10, length 20 + 5 = 25.
        int length = Math.abs(corridorX - entrance) + Math.abs(corridorZ - edge)
                + Math.abs(target.x() - corridorX) + Math.abs(target.z() - corridorZ);
        if (length < (fuel ? 1 : 8)) return List.of();
        // Gas stations, airfields and village templates start the approach one block below their floor.
        int startY = v.y() - (fuel || v.templateId().equals("airfield")
                || VillagePiece.isTemplate(v.templateId()) ? 1 : 0);
        int endY = PNWLandscapeSampler.forSeed(seed).terrainHeight(target.x(), target.z(), base);
        LinkedHashMap<Long, Cell> cells = new LinkedHashMap<>();
        int step = 0;
        int[][] points = {{entrance, edge}, {corridorX, corridorZ}, {target.x(), target.z()}};
        for (int part = 0; part < 2; part++) {
            int ax = points[part][0], az = points[part][1], bx = points[part + 1][0], bz = points[part + 1][1];
            int partLength = Math.abs(bx - ax) + Math.abs(bz - az);
            int ix = Integer.signum(bx - ax), iz = Integer.signum(bz - az);
            // The second leg starts at i=1 so the corner is not counted twice. step then runs from
            // 0 to exactly length, which makes the final cell's floor equal endY.
            for (int i = part == 0 ? 0 : 1; i <= partLength; i++, step++) {
                // Linear interpolation, so startY 70, endY 75 at step 10 of 25 gives round(72.0) =
                // 72.
                int cy = (int) Math.round(startY + (endY - startY) * step / (double) length);
                for (int width = -1; width <= 1; width++) {
                    // The width offset is perpendicular to travel, so the road is three columns
                    // wide; a leg along z (ix == 0) widens in x.
                    int x = ax + ix * i + (ix == 0 ? width : 0);
                    int z = az + iz * i + (ix == 0 ? 0 : width);
                    // A zero-length leg adds no cells, but its single iteration still advances
                    // step.
                    if (partLength == 0) continue;
                    // Overlapping columns at the corner keep their first position in the map but
                    // take the later floor value.
                    cells.put(((long) x << 32) ^ (z & 0xffffffffL), new Cell(x, z, cy));
                }
            }
        }
        return List.copyOf(cells.values());
    }

    private static long column(int x, int z) {
        // Packs x into the high 32 bits and z, unsigned, into the low bits, so every (x, z) pair
        // gets a distinct key.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    public static boolean near(long seed, PNWSettlementInfo village, int base, int x, int z,
                               int radius) {
        Set<Long> columns = COLUMNS.computeIfAbsent(new Key(seed, village.x(), village.y(), village.z(),
                        base, village.templateId()),
                key -> plan(seed, village, base).stream()
                        .map(c -> column(c.x(), c.z()))
                        .collect(Collectors.toUnmodifiableSet()));
        // Scans the (2r+1)² square around (x, z); radius 0 tests only that column.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (columns.contains(column(x + dx, z + dz))) return true;
            }
        }
        return false;
    }

    public static boolean suitable(long seed, PNWSettlementInfo village, int base) {
        return rejection(seed, village, base) == null;
    }

    public static PreparedSettlementPads.Rejection rejection(long seed, PNWSettlementInfo village,
                                                            int base) {
        return terrainRejection(seed, village, base, plan(seed, village, base));
    }

    private static PreparedSettlementPads.Rejection terrainRejection(long seed,
            PNWSettlementInfo village, int base, List<Cell> cells) {
        if (cells.isEmpty()) return new PreparedSettlementPads.Rejection("approach_no_route",
                village.x(), village.y(), village.z(), "");
        PNWLandscapeSampler sampler = PNWLandscapeSampler.forSeed(seed);
        HashMap<Long, Integer> floors = new HashMap<>();
        for (Cell cell : cells) floors.put(column(cell.x(), cell.z()), cell.floor());
        for (Cell cell : cells) {
            PNWLandscapeSampler.Sample s = sampler.sample(cell.x(), cell.z());
            // The first failing test names the rejection: floor below 65, more than 8 from
            // terrain, wetland, or contaminated landcover.
            String reason = cell.floor() < 65 ? "approach_height_range"
                    : Math.abs(cell.floor() - sampler.terrainHeight(cell.x(), cell.z(), base)) > 8 ? "approach_height_shift"
                    : s.landcover() == PNWLandscapeSampler.Landcover.WETLAND ? "approach_wetland"
                    : s.landcover() == PNWLandscapeSampler.Landcover.CONTAMINATED ? "approach_contaminated" : null;
            if (reason != null) return new PreparedSettlementPads.Rejection(reason, cell.x(),
                    cell.floor(), cell.z(), "floor=" + cell.floor() + ", allowedShift=8, landcover=" + s.landcover());
            // Only the +x and +z neighbours are checked, which still covers every adjacent pair
            // once. A floor difference above 1 between neighbours is rejected.
            for (int[] step : new int[][]{{1, 0}, {0, 1}}) {
                Integer neighbour = floors.get(column(cell.x() + step[0], cell.z() + step[1]));
                if (neighbour == null) continue;
                if (Math.abs(neighbour - cell.floor()) > 1) return new PreparedSettlementPads.Rejection(
                        "approach_step_too_high", cell.x(), cell.floor(), cell.z(),
                        "adjacentFloor=" + neighbour + ", allowedStep=1");
            }
        }
        return null;
    }

    public static boolean conflicts(long seed, PNWSettlementInfo village,
                                    PNWSettlementInfo other) {
        int[] b = PreparedSettlementPads.bounds(village.templateId());
        if (b == null) return false;
        PNWSettlementType type = PNWSettlementType.byName(other.settlementType());
        // An unknown settlement type is treated as radius 32.
        int otherRadius = type == null ? 32 : type.getBiomeRadius();
        int dx = other.x() - village.x(), dz = other.z() - village.z();
        // The village bounds are widened by 64 and shifted into coordinates relative to the city's
        // origin before the footprint test.
        if (other.templateId().equals("city")) {
            // Cities are checked against their actual footprint instead of a square radius.
            if (CityPiece.intersectsFootprint(CityPiece.variantFor(seed, other.x(), other.z()),
                    village.x() - other.x() + b[0] - 64, village.z() - other.z() + b[1] - 64,
                    village.x() - other.x() + b[2] + 64, village.z() - other.z() + b[3] + 64)) {
                return true;
            }
        } else if (dx + otherRadius >= b[0] - 8 && dx - otherRadius <= b[2] + 8
                && dz + otherRadius >= b[1] - 8 && dz - otherRadius <= b[3] + 8) return true;
        // Approach cells are planned with base 70 regardless of callers' base, and each cell is
        // padded by 3 on every side for the overlap tests.
        for (Cell cell : PreparedSettlementPads.approach(village.templateId()) ? plan(seed, village, 70) : List.<Cell>of()) {
            if (other.templateId().equals("city")) {
                if (CityPiece.intersectsFootprint(CityPiece.variantFor(seed, other.x(), other.z()),
                        cell.x() - other.x() - 3, cell.z() - other.z() - 3,
                        cell.x() - other.x() + 3, cell.z() - other.z() + 3)) return true;
            } else if (cell.x() + 3 >= other.x() - otherRadius
                    && cell.x() - 3 <= other.x() + otherRadius
                    && cell.z() + 3 >= other.z() - otherRadius
                    && cell.z() - 3 <= other.z() + otherRadius) return true;
        }
        return false;
    }
}
