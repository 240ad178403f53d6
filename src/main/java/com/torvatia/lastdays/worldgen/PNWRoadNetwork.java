/*
 * Builds a deterministic road network for a world seed and answers distance and nearest-point
 * queries against it. The world is cut into 1024-block regions, and about 42% of regions hold one
 * node at a hashed position. Each node links to the first node found east, south and south-east
 * within seven regions, and may also get one dead-end spur. Nodes and per-region segment lists are
 * built lazily and cached in concurrent maps, so results depend only on the seed and coordinates,
 * not on query order. Networks are shared per seed through a static cache.
 */
package com.torvatia.lastdays.worldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;

public final class PNWRoadNetwork {
    public static final int REGION_SIZE = 1024;
    /**
     * Percent chance that a region holds a node; createRegionNode compares it against a roll
     * scaled to 0–100.
     */
    private static final int REGION_NODE_CHANCE = 42;
    /**
     * Sets both the furthest region findNextNode searches in one direction and how far west and
     * north segmentsAround reaches for source nodes.
     */
    private static final int CONNECTION_SEARCH_STEPS = 7;
    private static final int SEGMENT_QUERY_MARGIN = 3;
    /**
     * Shortest dead-end spur in blocks; collectDeadEndSegments adds 0 to 83 more, giving 132 to
     * 215.
     */
    private static final int DEAD_END_SEGMENT_LENGTH = 132;

    private static final long CACHE_MIXER = 0x9E3779B97F4A7C15L;
    private static final long SEED_OFFSET_ROAD_TYPE = 0xD2B74407B1CE6E93L;
    private static final long SEED_OFFSET_NODE = 0xBF58476D1CE4E5B9L;
    private static final long SEED_OFFSET_DEAD_END = 7640891576956012809L;

    /**
     * Upper bound of the selector range that yields a highway in edgeType; the later bounds 0.58
     * and 0.86 split the rest into main roads, local streets and alleys.
     */
    private static final double HIGHWAY_PREFERRED_REGION = 0.27D;

    private static final long WORLD_SEED_KEY_MASK = 0xFFFFFFFFL;
    /**
     * Process-wide cache of networks, keyed by the low 32 bits of the mixed seed; entries are
     * never removed here.
     */
    private static final ConcurrentHashMap<Long, PNWRoadNetwork> NETWORKS = new ConcurrentHashMap<>();

    private final long worldSeed;
    /**
     * Maps a region key to its node; only regions that rolled a node end up stored, because
     * ConcurrentHashMap.computeIfAbsent records no mapping for a null result.
     */
    private final ConcurrentHashMap<Long, RoadRegionNode> regionNodes = new ConcurrentHashMap<>();
    /**
     * Maps a region key to the immutable segment list that segmentsAround builds for that region.
     */
    private final ConcurrentHashMap<Long, List<RoadSegment>> segmentQueries = new ConcurrentHashMap<>();

    private PNWRoadNetwork(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public static PNWRoadNetwork forSeed(long worldSeed) {
        // Only the low 32 bits of the mixed seed form the key, and the first seed to claim a key
        // decides which network is stored under it.
        long cacheKey = mix64(worldSeed) & WORLD_SEED_KEY_MASK;
        return NETWORKS.computeIfAbsent(cacheKey, ignored -> new PNWRoadNetwork(worldSeed));
    }

    public RoadSample nearestRoad(int worldX, int worldZ) {
        // floorDiv rounds toward negative infinity, so worldX -1 maps to region -1 rather than 0.
        int regionX = Math.floorDiv(worldX, REGION_SIZE);
        int regionZ = Math.floorDiv(worldZ, REGION_SIZE);
        List<RoadSegment> segments = segmentsAround(regionX, regionZ);

        double bestDistanceSq = Double.POSITIVE_INFINITY;
        RoadType bestType = null;
        RoadAxis bestAxis = RoadAxis.NORTH_SOUTH;
        // Every segment in the window is tested, and the smallest squared distance wins; bestType
        // stays null only when the list is empty.
        for (RoadSegment segment : segments) {
            double distanceSq = distanceSqToSegment(worldX, worldZ, segment);
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestType = segment.type();
                bestAxis = axisFor(segment);
            }
        }
        if (bestType == null || Double.isInfinite(bestDistanceSq)) {
            return RoadSample.none();
        }
        double distance = Math.sqrt(bestDistanceSq);
        return new RoadSample(distance, bestType, bestAxis);
    }

    public RoadPoint nearestRegionalRoadPoint(int worldX, int worldZ) {
        return nearestRoadPoint(worldX, worldZ, true);
    }

    public RoadPoint nearestRoadPoint(int worldX, int worldZ) {
        return nearestRoadPoint(worldX, worldZ, false);
    }

    /**
     * Runs the same scan as nearestRoad but keeps the closest point on the winning segment,
     * rounded to whole blocks. With regionalOnly set, alleys and dead-end spurs are skipped, so
     * the point lies on a highway, main road or local street.
     */
    private RoadPoint nearestRoadPoint(int worldX, int worldZ, boolean regionalOnly) {
        int regionX = Math.floorDiv(worldX, REGION_SIZE);
        int regionZ = Math.floorDiv(worldZ, REGION_SIZE);
        List<RoadSegment> segments = segmentsAround(regionX, regionZ);

        double bestDistanceSq = Double.POSITIVE_INFINITY;
        int bestX = worldX;
        int bestZ = worldZ;
        RoadType bestType = null;
        for (RoadSegment segment : segments) {
            if (regionalOnly && (segment.type() == RoadType.ALLEY || segment.type() == RoadType.DEAD_END)) {
                continue;
            }
            double[] point = nearestPointOnSegment(worldX, worldZ, segment);
            int candidateX = (int) Math.round(point[0]);
            int candidateZ = (int) Math.round(point[1]);
            // Distance is measured to the exact projected point before rounding, so ties are
            // decided on the real geometry.
            double distanceSq = distanceSq(point[0], point[1], worldX, worldZ);
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestX = candidateX;
                bestZ = candidateZ;
                bestType = segment.type();
            }
        }

        if (bestType == null || Double.isInfinite(bestDistanceSq)) {
            return RoadPoint.notFound();
        }
        // The distance is rounded to whole blocks; for example, a squared distance of 30.25 gives
        // 5.5, which rounds to 6.
        int distance = (int) Math.round(Math.sqrt(bestDistanceSq));
        return new RoadPoint(bestX, bestZ, distance, bestType);
    }

    /**
     * True when the closest road lies within its type's width plus shoulder, for example 10 blocks
     * for a highway.
     */
    public boolean isSettlementInfluence(int worldX, int worldZ) {
        return nearestRoad(worldX, worldZ).isNearRoad();
    }

    /**
     * Each result covers sources from CONNECTION_SEARCH_STEPS regions west and north to margin 3
     * east and south, and is cached per region for the life of this network, so repeated lookups
     * in one region cost one map hit.
     */
    private List<RoadSegment> segmentsAround(int regionX, int regionZ) {
        // Combines both region coordinates into one long map key, using the same scheme as
        // regionNode.
        long queryKey = (((long) regionX) << 32) ^ (regionZ - Integer.MIN_VALUE);
        return segmentQueries.computeIfAbsent(queryKey, ignored -> {
            List<RoadSegment> segments = new ArrayList<>(128);
            collectSegments(regionX - CONNECTION_SEARCH_STEPS, regionZ - CONNECTION_SEARCH_STEPS,
                    regionX + SEGMENT_QUERY_MARGIN, regionZ + SEGMENT_QUERY_MARGIN, segments);
            // List.copyOf makes the list immutable, so callers that share the cached entry cannot
            // change it.
            return List.copyOf(segments);
        });
    }

    private void collectSegments(int minRegionX, int minRegionZ, int maxRegionX, int maxRegionZ,
            List<RoadSegment> out) {
        // Links only run toward larger region coordinates, so a node west or north of the query
        // region can still own a segment that crosses it. This is why the window starts seven
        // regions back.
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                RoadRegionNode source = regionNode(regionX, regionZ);
                if (source == null) {
                    continue;
                }

                // Each direction stops at the first node within seven steps; a direction with no
                // node in range adds no segment.
                RoadRegionNode east = findNextNode(source, 1, 0);
                RoadRegionNode south = findNextNode(source, 0, 1);
                RoadRegionNode southEast = findNextNode(source, 1, 1);
                if (east != null) {
                    out.add(createSegment(source, east));
                }
                if (south != null) {
                    out.add(createSegment(source, south));
                }
                if (southEast != null) {
                    out.add(createSegment(source, southEast));
                }
                collectDeadEndSegments(source, out);
            }
        }
    }

    private RoadSegment createSegment(RoadRegionNode source, RoadRegionNode target) {
        // edgeType XORs both node seeds, so the type of a link does not depend on which end is the
        // source.
        RoadType type = edgeType(source, target);
        return new RoadSegment(source.x(), source.z(), target.x(), target.z(), type);
    }

    private RoadType edgeType(RoadRegionNode source, RoadRegionNode target) {
        long seed = mix64(source.seed() ^ target.seed() ^ SEED_OFFSET_ROAD_TYPE);
        double selector = toUnitFloat(seed);
        // For example, a selector of 0.50 falls in [0.27, 0.58) and gives MAIN_ROAD, while 0.90
        // passes every bound and gives ALLEY.
        if (selector < HIGHWAY_PREFERRED_REGION) {
            return RoadType.HIGHWAY;
        }
        if (selector < 0.58D) {
            return RoadType.MAIN_ROAD;
        }
        if (selector < 0.86D) {
            return RoadType.LOCAL_STREET;
        }
        return RoadType.ALLEY;
    }

    private void collectDeadEndSegments(RoadRegionNode source, List<RoadSegment> out) {
        long seed = mix64(source.seed() ^ SEED_OFFSET_DEAD_END);
        // Rolls above 0.42 get no spur, so roughly 42% of nodes have one.
        if (toUnitFloat(seed) > 0.42D) {
            return;
        }
        // The bits from 17 up choose the direction: 0 is +x, 1 is -x, 2 is +z, and anything else
        // is -z.
        int direction = Math.floorMod(seed >>> 17, 4);
        // For example, if the bits from 29 up reduce to 50, the spur is 182 blocks long.
        int length = DEAD_END_SEGMENT_LENGTH + (int) Math.floorMod(seed >>> 29, 84L);
        int targetX = source.x();
        int targetZ = source.z();
        switch (direction) {
            case 0 -> targetX += length;
            case 1 -> targetX -= length;
            case 2 -> targetZ += length;
            default -> targetZ -= length;
        }
        out.add(new RoadSegment(source.x(), source.z(), targetX, targetZ, RoadType.DEAD_END));
    }

    /**
     * Walks up to CONNECTION_SEARCH_STEPS regions along (stepX, stepZ) and returns the nearest
     * node, or null when every region checked is empty.
     */
    private RoadRegionNode findNextNode(RoadRegionNode source, int stepX, int stepZ) {
        for (int step = 1; step <= CONNECTION_SEARCH_STEPS; step++) {
            int regionX = source.regionX() + stepX * step;
            int regionZ = source.regionZ() + stepZ * step;
            RoadRegionNode candidate = regionNode(regionX, regionZ);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    private RoadRegionNode regionNode(int regionX, int regionZ) {
        long regionKey = (((long) regionX) << 32) ^ (regionZ - Integer.MIN_VALUE);
        // Empty regions come back null and are not stored, so they are recomputed on the next
        // lookup with the same outcome.
        return regionNodes.computeIfAbsent(regionKey, ignored -> createRegionNode(regionX, regionZ));
    }

    private RoadRegionNode createRegionNode(int regionX, int regionZ) {
        // Each coordinate is hashed separately before the XOR, so the node layout differs per seed
        // and per region.
        long nodeSeed = mix64(worldSeed ^ mixSeed(regionX) ^ mixSeed(regionZ));
        double nodeRoll = toUnitFloat(nodeSeed);
        // A roll of 0.41 scales to 41 and keeps the node; a roll of 0.42 or more leaves the region
        // empty.
        if (nodeRoll * 100.0D >= REGION_NODE_CHANCE) {
            return null;
        }

        // Local offsets fall in 0..1023, so the node lies inside its own region; for example,
        // regionX -1 with localX 100 gives worldX -924.
        int localX = toRegionCoordinate(mix64(nodeSeed ^ (regionX + CACHE_MIXER)));
        int localZ = toRegionCoordinate(mix64(nodeSeed ^ (regionZ + -4417276706812531889L)));
        int worldX = regionX * REGION_SIZE + localX;
        int worldZ = regionZ * REGION_SIZE + localZ;
        // Bit 54 of the node seed decides the settlement flag.
        boolean settlement = (nodeSeed >>> 54 & 1L) != 0L;
        return new RoadRegionNode(regionX, regionZ, worldX, worldZ, settlement, nodeSeed);
    }

    private static int toRegionCoordinate(long seed) {
        return Math.floorMod(seed, REGION_SIZE);
    }

    private static long mixSeed(int coordinate) {
        long mix = coordinate * -4417276706812531889L;
        return mix64(mix + CACHE_MIXER);
    }

    /**
     * Clearing the sign bit and dividing by Long.MAX_VALUE maps any long into the range 0.0 to
     * 1.0.
     */
    private static double toUnitFloat(long value) {
        return (value & 0x7FFFFFFFFFFFFFFFL) / (double) Long.MAX_VALUE;
    }

    /**
     * Projects the point onto the segment to get the parameter t, passes t through Mth.m_14036_
     * with bounds 0 and 1, then measures to the resulting point. A zero-length segment falls back
     * to the distance from its start.
     */
    private static double distanceSqToSegment(int pointX, int pointZ, RoadSegment segment) {
        int x1 = segment.x1();
        int z1 = segment.z1();
        int x2 = segment.x2();
        int z2 = segment.z2();
        int dx = x2 - x1;
        int dz = z2 - z1;
        // The squared length is built in double, so large coordinate differences are not squared
        // in int arithmetic.
        double lengthSq = (double) dx * dx + (double) dz * dz;
        if (lengthSq == 0.0D) {
            int diffX = pointX - x1;
            int diffZ = pointZ - z1;
            return (double) diffX * diffX + (double) diffZ * diffZ;
        }
        double t = ((double) (pointX - x1) * dx + (double) (pointZ - z1) * dz) / lengthSq;
        t = Mth.m_14036_((float) t, 0.0F, 1.0F);
        double cx = x1 + t * dx;
        double cz = z1 + t * dz;
        // Offsets are rounded to whole blocks before squaring; for example, offsets 2.4 and 3.6
        // become 2 and 4, giving 20.
        int diffX = (int) Math.round(pointX - cx);
        int diffZ = (int) Math.round(pointZ - cz);
        return (double) diffX * diffX + (double) diffZ * diffZ;
    }

    /**
     * Uses the same projection as distanceSqToSegment but returns the unrounded point itself; a
     * zero-length segment returns its start.
     */
    private static double[] nearestPointOnSegment(int pointX, int pointZ, RoadSegment segment) {
        int x1 = segment.x1();
        int z1 = segment.z1();
        int x2 = segment.x2();
        int z2 = segment.z2();
        int dx = x2 - x1;
        int dz = z2 - z1;
        double lengthSq = (double) dx * dx + (double) dz * dz;
        if (lengthSq == 0.0D) {
            return new double[] { x1, z1 };
        }
        double t = ((double) (pointX - x1) * dx + (double) (pointZ - z1) * dz) / lengthSq;
        t = Mth.m_14036_((float) t, 0.0F, 1.0F);
        return new double[] { x1 + t * dx, z1 + t * dz };
    }

    private static double distanceSq(double pointX, double pointZ, int targetX, int targetZ) {
        double diffX = pointX - targetX;
        double diffZ = pointZ - targetZ;
        return diffX * diffX + diffZ * diffZ;
    }

    private static RoadAxis axisFor(RoadSegment segment) {
        int dx = Math.abs(segment.x2() - segment.x1());
        int dz = Math.abs(segment.z2() - segment.z1());
        // Ties go to EAST_WEST, so an exact diagonal reports that axis.
        return dx >= dz ? RoadAxis.EAST_WEST : RoadAxis.NORTH_SOUTH;
    }

    /**
     * Each type sets its geometry in blocks: width, shoulder, terrain flattening radius and
     * sidewalk range, plus whether the surface is paved.
     */
    public enum RoadType {
        HIGHWAY(7, 3, 18, 2, true),
        MAIN_ROAD(5, 3, 14, 2, true),
        LOCAL_STREET(3, 2, 9, 1, true),
        ALLEY(2, 1, 5, 0, false),
        DEAD_END(2, 1, 5, 1, false);

        private final int width;
        private final int shoulder;
        private final int terrainFlatteningRadius;
        private final int sidewalkRange;
        private final boolean paved;

        RoadType(int width, int shoulder, int terrainFlatteningRadius, int sidewalkRange, boolean paved) {
            this.width = width;
            this.shoulder = shoulder;
            this.terrainFlatteningRadius = terrainFlatteningRadius;
            this.sidewalkRange = sidewalkRange;
            this.paved = paved;
        }

        /**
         * Adds width and shoulder, for example 7 + 3 = 10 for a highway; RoadSample.isNearRoad
         * tests against this value.
         */
        public int influenceRadius() {
            return width + shoulder;
        }

        public int shoulder() {
            return shoulder;
        }

        /**
         * Never returns less than 1; for the widths declared here it equals the width.
         */
        public int surfaceBlockRange() {
            return Math.max(1, width);
        }

        public int terrainFlatteningRadius() {
            return terrainFlatteningRadius;
        }

        public int sidewalkRange() {
            return sidewalkRange;
        }

        public boolean paved() {
            return paved;
        }
    }

    public enum RoadAxis {
        EAST_WEST,
        NORTH_SOUTH
    }

    public static final class RoadSample {
        /**
         * The none sample has distance -1 and no type, so isRoad and isNearRoad both return false
         * for it.
         */
        private static final RoadSample NONE = new RoadSample(-1.0D, null,
            RoadAxis.NORTH_SOUTH);

        private final double distance;
        private final RoadType type;
        private final RoadAxis axis;

        private RoadSample(double distance, RoadType type, RoadAxis axis) {
            this.distance = distance;
            this.type = type;
            this.axis = axis;
        }

        public static RoadSample none() {
            return NONE;
        }

        public boolean isRoad() {
            return type != null;
        }

        public boolean isNearRoad() {
            // isRoad is checked first because type is null in the none sample.
            return isRoad() && distance <= type.influenceRadius();
        }

        public boolean isHighwayRoad() {
            return type == RoadType.HIGHWAY;
        }

        public double distance() {
            return distance;
        }

        public RoadType type() {
            return type;
        }

        public RoadAxis axis() {
            return axis;
        }
    }

    // SplitMix64-style bit finalizer.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    public static final class RoadPoint {
        /**
         * The not-found point carries distance Integer.MAX_VALUE, so no real distance is larger;
         * check found() before using x and z.
         */
        private static final RoadPoint NONE = new RoadPoint(0, 0, Integer.MAX_VALUE, null);

        private final int x;
        private final int z;
        private final int distance;
        private final RoadType type;

        private RoadPoint(int x, int z, int distance, RoadType type) {
            this.x = x;
            this.z = z;
            this.distance = distance;
            this.type = type;
        }

        public static RoadPoint notFound() {
            return NONE;
        }

        public boolean found() {
            return type != null;
        }

        public int x() {
            return x;
        }

        public int z() {
            return z;
        }

        public int distance() {
            return distance;
        }

        public RoadType type() {
            return type;
        }
    }

    /**
     * x and z are the node's world position and regionX and regionZ its region; seed drives the
     * edge-type and dead-end rolls.
     */
    private record RoadRegionNode(int regionX, int regionZ, int x, int z, boolean settlement, long seed) {
    }

    /**
     * Endpoints are world block coordinates; the first endpoint is always the source node.
     */
    private record RoadSegment(int x1, int z1, int x2, int z2, RoadType type) {
    }
}
