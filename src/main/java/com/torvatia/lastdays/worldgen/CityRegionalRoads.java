/*
 * Plans, caches and checks the road that joins a city to its nearest point on the seed's regional
 * road network. plan memoizes create per seed, city position and base height. create picks a gate
 * on the city edge using the same axis rule as gate and validApproach, walks an L-shaped path from
 * the gate through a bend to the road point, and ramps a floor height along it. conflicts reuses
 * the cached plan at base 70 to test whether that road crosses another settlement. canConnect lets
 * callers reject a city before create would throw.
 */
package com.torvatia.lastdays.worldgen;

import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CityRegionalRoads {
    /**
     * Cache key, so the same city planned with a different seed or base gets its own Link.
     */
    private record Key(long seed, int x, int y, int z, int base) {}

    public record Point(int x, int z) {}

    public record Cell(int x, int z, double floor, int width) {}

    public record Link(int[] city, List<Point> points, int targetFloor, List<Cell> cells, List<Cell> columns) {}

    /**
     * Unbounded shared cache; every caller with the same key receives the same Link instance.
     */
    private static final Map<Key, Link> CACHE = new ConcurrentHashMap<>();

    private CityRegionalRoads() {}

    public static Link plan(long seed, PNWSettlementInfo city, int base) {
        // If create throws, computeIfAbsent passes the exception on and stores nothing, so a later
        // call retries.
        return CACHE.computeIfAbsent(new Key(seed, city.x(), city.y(), city.z(), base), k -> create(seed, city, base));
    }

    public static boolean conflicts(long seed, PNWSettlementInfo city, PNWSettlementInfo other) {
        // Only "city" templates get a planned road, so every other template reports no conflict.
        if (!city.templateId().equals("city")) return false;
        PNWSettlementType type = PNWSettlementType.byName(other.settlementType());
        // Unknown settlement types fall back to a 32-block half-size for the box.
        int radius = type == null ? 32 : type.getBiomeRadius(), ax = other.x() - radius, bx = other.x() + radius, az = other.z() - radius, bz = other.z() + radius;
        Link link = plan(seed, city, 70);
        for (Cell cell : link.cells()) {
            // Each cell is padded by its width plus 3; a width-4 cell at (100,50) spans 93..107 on
            // x, which overlaps a non-city at x=90 with radius 32 (box 58..122).
            int margin = cell.width() + 3;
            if (other.templateId().equals("city")) {
                // Another city is tested against its own footprint variant, so the padded box is
                // shifted into coordinates relative to that city's centre.
                if (CityPiece.intersectsFootprint(
                    CityPiece.variantFor(seed, other.x(), other.z()),
                    cell.x() - other.x() - margin,
                    cell.z() - other.z() - margin,
                    cell.x() - other.x() + margin,
                    cell.z() - other.z() + margin
                )) return true;
            } else if (cell.x() + margin >= ax && cell.x() - margin <= bx && cell.z() + margin >= az && cell.z() - margin <= bz) return true;
        }
        return false;
    }

    public static boolean canConnect(long seed, int x, int z) {
        var target = PNWRoadNetwork.forSeed(seed).nearestRegionalRoadPoint(x, z);
        if (!target.found()) return false;
        return validApproach(target.x() - x, target.z() - z);
    }

    /**
     * The bounds are asymmetric: x must lie beyond 120 east or 128 west, and z beyond 132 south or
     * 108 north. The length is the Manhattan distance from the gate (112 along x or 94 along z) to
     * the target. For example, dx=200 and dz=10 gives |200-112|+10=98, which is accepted, while
     * dx=125 and dz=0 gives 13, which is under 16 and rejected.
     */
    private static boolean validApproach(int dx, int dz) {
        boolean xOutside = dx > 120 || dx < -128, zOutside = dz > 132 || dz < -108;
        if (!xOutside && !zOutside) return false;
        boolean horizontal = xOutside && (!zOutside || Math.abs(dx) > Math.abs(dz));
        int sign = Integer.signum(horizontal ? dx : dz);
        int length = horizontal ? Math.abs(dx - sign * 112) + Math.abs(dz) : Math.abs(dx) + Math.abs(dz - sign * 94);
        return length >= 16;
    }

    public static Point gate(long seed, int x, int z) {
        var target = PNWRoadNetwork.forSeed(seed).nearestRegionalRoadPoint(x, z);
        if (!target.found()) throw new IllegalStateException("City has no regional road");
        int dx = target.x() - x, dz = target.z() - z;
        // This uses the same axis choice as validApproach: go horizontal when x is out of bounds
        // and z is either in bounds or smaller in magnitude. If neither axis is out of bounds, it
        // returns a vertical gate, which validApproach would reject.
        boolean horizontal = (dx > 120 || dx < -128) && (dz <= 132 && dz >= -108 || Math.abs(dx) > Math.abs(dz));
        int sign = Integer.signum(horizontal ? dx : dz);
        return new Point(x + (horizontal ? sign * 112 : 0), z + (horizontal ? 0 : sign * 94));
    }

    private static Link create(long seed, PNWSettlementInfo city, int base) {
        var target = PNWRoadNetwork.forSeed(seed).nearestRegionalRoadPoint(city.x(), city.z());
        if (!target.found()) throw new IllegalStateException("City has no regional road");
        int dx = target.x() - city.x(), dz = target.z() - city.z();
        boolean xOutside = dx > 120 || dx < -128, zOutside = dz > 132 || dz < -108;
        boolean horizontal = xOutside && (!zOutside || Math.abs(dx) > Math.abs(dz));
        int sign = Integer.signum(horizontal ? dx : dz), gate = horizontal ? 112 : 94;
        Point start = gate(seed, city.x(), city.z());
        // The bend shares one coordinate with the gate and one with the target, so both legs are
        // axis-aligned.
        Point bend = horizontal ? new Point(target.x(), city.z()) : new Point(city.x(), target.z()), end = new Point(target.x(), target.z());
        List<Point> points = List.of(start, bend, end);
        int length = Math.abs(bend.x() - start.x()) + Math.abs(bend.z() - start.z()) + Math.abs(end.x() - bend.x()) + Math.abs(end.z() - bend.z());
        // This check runs only after the points are built, so an invalid approach fails here
        // instead of returning a road.
        if (!validApproach(dx, dz)) throw new IllegalStateException("Regional road overlaps city approach " + city + " target " + target);
        int targetFloor = PNWLandscapeSampler.forSeed(seed).terrainHeight(end.x(), end.z(), base);
        List<Cell> cells = new ArrayList<>();
        int walked = 0;
        for (int part = 0; part < 2; part++) {
            Point a = points.get(part), b = points.get(part + 1);
            int sx = Integer.signum(b.x() - a.x()), sz = Integer.signum(b.z() - a.z()), n = Math.abs(b.x() - a.x()) + Math.abs(b.z() - a.z());
            // The second leg starts at step 1, so the bend cell is not added twice.
            for (int i = part == 0 ? 0 : 1; i <= n; i++) {
                int d = walked + i;
                // The floor holds at the city level for the first 36 cells and reaches the target
                // at d = length-16. Math.max(1, ...) keeps roads shorter than 53 cells from
                // dividing by zero or a negative number.
                double t = Math.max(0, Math.min(1, (d - 36.0) / Math.max(1, length - 52.0)));
                // The floor interpolates from city y-1 to targetFloor and rounds to half blocks.
                // With y=70, targetFloor=80, length=152 and d=86, t=0.5 gives 74.5.
                double floor = Math.round((city.y() - 1 + (targetFloor - city.y() + 1) * t) * 2) / 2.0;
                // Horizontal roads start 7 wide and narrow by one every 4 cells down to 4;
                // vertical roads stay at 4.
                cells.add(new Cell(a.x() + sx * i, a.z() + sz * i, floor, horizontal ? Math.max(4, 7 - d / 4) : 4));
            }
            walked += n;
        }
        Map<Point, Cell> columns = new LinkedHashMap<>();
        for (Cell cell : cells) for (int x = cell.x() - cell.width(); x <= cell.x() + cell.width(); x++) for (int z = cell.z() - cell.width(); z <= cell.z() + cell.width(); z++) {
            // Columns behind the gate line on the city side are dropped, so the widened road does
            // not spill into the city.
            if ((horizontal ? x - start.x() : z - start.z()) * sign < 0) continue;
            Point pos = new Point(x, z);
            Cell previous = columns.get(pos);
            // Where squares overlap, the highest floor wins; column cells carry width 0. The
            // LinkedHashMap keeps the order in which each column was first seen.
            if (previous == null || previous.floor() < cell.floor()) columns.put(pos, new Cell(x, z, cell.floor(), 0));
        }
        return new Link(new int[] {city.x(), city.y(), city.z()}, points, targetFloor, List.copyOf(cells), List.copyOf(columns.values()));
    }
}
