/*
 * Places at most one roadside event per 128-block grid cell, deterministically from the world seed
 * and the cell coordinates, and reports which events overlap a chunk's block bounds.
 * eventsForChunk walks every cell near the bounds, and cachedEventForGrid memoizes each cell's
 * result. eventForGrid draws a chance roll and a jittered sample point from a cell-seeded Random,
 * snaps the point to the nearest road and pushes it sideways off the road. It then rejects spots
 * that fail the terrain and settlement checks. The road network, landscape sampler and settlement
 * store last as long as the planner, and the cache is a ConcurrentHashMap that concurrent chunk
 * queries share.
 */
package com.torvatia.lastdays.worldgen.roadside;

import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.worldgen.PNWLandscapeSampler;
import com.torvatia.lastdays.worldgen.PNWRoadNetwork;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class PNWRoadsideEventPlanner {
    public static final int EVENT_SPACING_BLOCKS = 128;
    public static final int JITTER_BLOCKS = 32;
    /**
     * Cells this far outside the chunk are still scanned because an event is snapped up to
     * EVENT_SPACING_BLOCKS to a road and then offset, so it can land outside its own cell.
     */
    private static final int EVENT_SCAN_MARGIN = 184;
    private static final int SPAWN_EXCLUSION_RADIUS = 180;
    private static final long EVENT_SALT = 0x71a5eed5c0ffee12L;

    private final long seed;
    private final int baseLevel;
    private final PNWRoadNetwork roadNetwork;
    private final PNWLandscapeSampler landscapeSampler;
    private final PNWSettlementDataStore settlementDataStore;
    /**
     * Empty cells are stored as Optional.empty() because the map cannot hold null values, so cells
     * that produced no event are not recomputed.
     */
    private final ConcurrentHashMap<Long, Optional<Event>> eventGridCache = new ConcurrentHashMap<>();

    public PNWRoadsideEventPlanner(long seed, int baseLevel) {
        this.seed = seed;
        this.baseLevel = baseLevel;
        this.roadNetwork = PNWRoadNetwork.forSeed(seed);
        this.landscapeSampler = PNWLandscapeSampler.forSeed(seed);
        this.settlementDataStore = PNWSettlementDataStore.getInstance();
    }

    public List<Event> eventsForChunk(int chunkX, int chunkZ, int minX, int maxX, int minZ, int maxZ) {
        List<Event> result = new ArrayList<>();
        // Example: minX=0 and maxX=15 give startX=floorToGrid(-184)=-256 and
        // endX=floorToGrid(199)=128, so four cell columns (-256, -128, 0, 128) are checked, and
        // likewise for Z.
        int startX = floorToGrid(minX - EVENT_SCAN_MARGIN);
        int endX = floorToGrid(maxX + EVENT_SCAN_MARGIN);
        int startZ = floorToGrid(minZ - EVENT_SCAN_MARGIN);
        int endZ = floorToGrid(maxZ + EVENT_SCAN_MARGIN);

        for (int gridX = startX; gridX <= endX; gridX += EVENT_SPACING_BLOCKS) {
            for (int gridZ = startZ; gridZ <= endZ; gridZ += EVENT_SPACING_BLOCKS) {
                Event event = cachedEventForGrid(gridX, gridZ);
                // An event whose footprint spans several chunks is returned for each of them.
                if (event != null && event.intersects(minX, maxX, minZ, maxZ)) {
                    result.add(event);
                }
            }
        }

        return result;
    }

    private Event cachedEventForGrid(int gridX, int gridZ) {
        // The low 32 bits hold gridZ with its sign bit flipped, and the high bits are gridX XORed
        // with that value's sign extension, so each cell gets a distinct key.
        long key = ((long) gridX << 32) ^ (gridZ - Integer.MIN_VALUE);
        return eventGridCache.computeIfAbsent(key, ignored -> Optional.ofNullable(eventForGrid(gridX, gridZ))).orElse(null);
    }

    private Event eventForGrid(int gridX, int gridZ) {
        // The draws below come from this cell-seeded Random in a fixed order, so adding, removing
        // or reordering a draw changes every generated event for existing seeds.
        Random random = seededRandom(gridX, gridZ);
        // Rolls of 88..99, 12 of the 100 values, leave the cell empty.
        if (random.nextInt(100) >= 88) {
            return null;
        }

        // nextInt(65) minus 32 gives a jitter of -32..32, so the sample lies 32..96 blocks into
        // the cell on each axis.
        int sampleX = gridX + EVENT_SPACING_BLOCKS / 2 + random.nextInt(JITTER_BLOCKS * 2 + 1) - JITTER_BLOCKS;
        int sampleZ = gridZ + EVENT_SPACING_BLOCKS / 2 + random.nextInt(JITTER_BLOCKS * 2 + 1) - JITTER_BLOCKS;
        // Long math keeps the squares of far coordinates from overflowing, and a sample within 180
        // blocks of the world origin gets no event.
        if ((long) sampleX * (long) sampleX + (long) sampleZ * (long) sampleZ < (long) (SPAWN_EXCLUSION_RADIUS * SPAWN_EXCLUSION_RADIUS)) {
            return null;
        }

        PNWRoadNetwork.RoadPoint roadPoint = roadNetwork.nearestRoadPoint(sampleX, sampleZ);
        if (!roadPoint.found() || roadPoint.distance() > EVENT_SPACING_BLOCKS) {
            return null;
        }

        PNWRoadsideEventType type = pickType(random);
        PNWRoadNetwork.RoadSample roadAtPoint = roadNetwork.nearestRoad(roadPoint.x(), roadPoint.z());
        // If the snapped point does not itself classify as road, the axis of the road nearest the
        // sample is used instead.
        PNWRoadNetwork.RoadAxis axis = roadAtPoint.isRoad() ? roadAtPoint.axis() : roadNetwork.nearestRoad(sampleX, sampleZ).axis();
        int side = sideFor(sampleX, sampleZ, roadPoint, axis, random);
        int roadOffset = targetDistanceFromRoad(roadAtPoint, type, random);
        int x = roadPoint.x();
        int z = roadPoint.z();

        // The offset is perpendicular to the road: an east-west road shifts the event along Z, and
        // any other axis shifts it along X.
        if (axis == PNWRoadNetwork.RoadAxis.EAST_WEST) {
            z += side * roadOffset;
        } else {
            x += side * roadOffset;
        }

        if (!isSuitable(type, x, z)) {
            return null;
        }

        int y = landscapeSampler.terrainHeight(x, z, baseLevel);
        return new Event(type, x, y, z, axis);
    }

    private boolean isSuitable(PNWRoadsideEventType type, int x, int z) {
        PNWLandscapeSampler.Sample sample = landscapeSampler.sample(x, z);
        // Only spots near a road but off its surface qualify.
        if (!sample.road().isRoad() || sample.roadInfluence() == PNWLandscapeSampler.RoadInfluence.ROAD) {
            return false;
        }

        if (sample.landcover() == PNWLandscapeSampler.Landcover.WETLAND
                || sample.landcover() == PNWLandscapeSampler.Landcover.CONTAMINATED) {
            return false;
        }

        // The eight blocks beyond the event's footprint keep events clear of settlement edges.
        return !intersectsSettlementFootprint(x, z, type.footprintRadius() + 8);
    }

    private boolean intersectsSettlementFootprint(int x, int z, int margin) {
        // Every settlement for the seed is checked on each call, so the cost grows with the number
        // of settlements.
        for (PNWSettlementInfo settlement : settlementDataStore.getSettlements(seed)) {
            PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
            if (type == PNWSettlementType.CITY) {
                // For a city, a box of half-size margin around the point, relative to the city
                // centre, is tested against the footprint of that city's variant.
                if (CityPiece.intersectsFootprint(
                        CityPiece.variantFor(seed, settlement.x(), settlement.z()),
                        x - settlement.x() - margin,
                        z - settlement.z() - margin,
                        x - settlement.x() + margin,
                        z - settlement.z() + margin
                )) {
                    return true;
                }
                continue;
            }

            // Other settlements use a circle of their biome radius, or 24 when the type name is
            // unknown, grown by margin.
            int radius = (type == null ? 24 : type.getBiomeRadius()) + margin;
            long dx = settlement.x() - x;
            long dz = settlement.z() - z;
            if (dx * dx + dz * dz <= (long) radius * radius) {
                return true;
            }
        }
        return false;
    }

    private int targetDistanceFromRoad(PNWRoadNetwork.RoadSample road, PNWRoadsideEventType type, Random random) {
        if (!road.isRoad()) {
            // Example: a BROKEN_CAR with no road sample sits 9 + 2 = 11 blocks from the snapped
            // point; on a road it clears the surface and sidewalk, then adds its bonus and 0..3
            // random blocks.
            return 9 + type.roadOffsetBonus();
        }
        return road.type().surfaceBlockRange() + road.type().sidewalkRange() + type.roadOffsetBonus() + random.nextInt(4);
    }

    private static int sideFor(int sampleX, int sampleZ, PNWRoadNetwork.RoadPoint roadPoint, PNWRoadNetwork.RoadAxis axis, Random random) {
        // The sign of the sample's perpendicular distance from the road point picks the side, so
        // the event stays on the sample's side of the road; a sample exactly on the line gets a
        // coin flip.
        int delta = axis == PNWRoadNetwork.RoadAxis.EAST_WEST ? sampleZ - roadPoint.z() : sampleX - roadPoint.x();
        if (delta == 0) {
            return random.nextBoolean() ? 1 : -1;
        }
        return delta > 0 ? 1 : -1;
    }

    private static PNWRoadsideEventType pickType(Random random) {
        int total = 0;
        for (PNWRoadsideEventType type : PNWRoadsideEventType.values()) {
            total += type.weight();
        }

        // Weighted pick: the current weights sum to 100, and a pick of 30 skips BROKEN_CAR (22),
        // leaving 8, which is below WRECK's 16, so WRECK is chosen.
        int pick = random.nextInt(total);
        for (PNWRoadsideEventType type : PNWRoadsideEventType.values()) {
            if (pick < type.weight()) {
                return type;
            }
            pick -= type.weight();
        }
        return PNWRoadsideEventType.CLUTTER;
    }

    private Random seededRandom(int gridX, int gridZ) {
        // The world seed, the salt and both scaled cell coordinates are combined and passed
        // through mix64 before seeding, so neighbouring cells get unrelated sequences.
        return new Random(mix64(seed ^ EVENT_SALT ^ ((long) gridX * 341873128712L) ^ ((long) gridZ * 132897987541L)));
    }

    private static int floorToGrid(int coordinate) {
        // floorDiv rounds toward negative infinity, so -1 maps to -128 rather than 0.
        return Math.floorDiv(coordinate, EVENT_SPACING_BLOCKS) * EVENT_SPACING_BLOCKS;
    }

    private static long mix64(long value) {
        // SplitMix64-style finalizer: xor-shift and multiply rounds make small input differences
        // change all the output bits.
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * x and z are the event centre after the road offset, y is the terrain height there, and axis
     * is the road axis the event was offset from.
     */
    public record Event(PNWRoadsideEventType type, int x, int y, int z, PNWRoadNetwork.RoadAxis axis) {
        public boolean intersects(int minX, int maxX, int minZ, int maxZ) {
            int radius = type.footprintRadius();
            // Inclusive square test of the footprint radius around the centre against the given
            // bounds.
            return x + radius >= minX && x - radius <= maxX && z + radius >= minZ && z - radius <= maxZ;
        }
    }
}
