/*
 * Turns a world seed and a block column's x/z into a repeatable landscape description: six noise
 * fields and the nearest road are sampled, sorted into terrain, landcover and road-influence
 * categories, and returned together as a Sample. Heights come from a Sample by adding noise
 * offsets and hill lift, lowering wetlands, and blending toward a flat road grade near roads, then
 * clamping and passing the result to the worldgen engine. Instances are cached per seed and hold
 * only final fields set in the constructor, so the public methods can be called in any order. Hash
 * helpers give per-column yes/no choices for patches, trees and brush.
 */
package com.torvatia.lastdays.worldgen;

import com.torvatia.lastdays.api.worldgen.WorldgenApi;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

public final class PNWLandscapeSampler {
    private static final double RIDGE_SCORE_THRESHOLD = 0.70D;

    private static final List<Integer> NOISE_OCTAVES = List.of(1, 1, 1, 1, 1, 1);
    /**
     * One sampler per seed, created on first request; entries are never removed, so each distinct
     * seed keeps its sampler for the life of the process.
     */
    private static final ConcurrentHashMap<Long, PNWLandscapeSampler> SAMPLERS = new ConcurrentHashMap<>();

    private final long seed;
    private final PerlinNoise broadNoise;
    private final PerlinNoise detailNoise;
    private final PerlinNoise forestNoise;
    private final PerlinNoise moistureNoise;
    private final PerlinNoise disturbanceNoise;
    private final PerlinNoise ridgeNoise;
    private final PNWRoadNetwork roadNetwork;

    private PNWLandscapeSampler(long seed) {
        this.seed = seed;
        // Each field XORs the seed with a different constant, so the six noise fields differ from
        // one another while staying fixed for a given seed.
        this.broadNoise = noise(seed ^ 0x51A7E5EEDL);
        this.detailNoise = noise(seed ^ 0xD37A11EDL);
        this.forestNoise = noise(seed ^ 0xF04E57A11L);
        this.moistureNoise = noise(seed ^ 0xAA71CEDL);
        this.disturbanceNoise = noise(seed ^ 0xC057BEEFL);
        this.ridgeNoise = noise(seed ^ 0x81D6E11L);
        this.roadNetwork = PNWRoadNetwork.forSeed(seed);
    }

    public static PNWLandscapeSampler forSeed(long seed) {
        // computeIfAbsent makes concurrent first calls for the same seed share a single instance
        // instead of building duplicates.
        return SAMPLERS.computeIfAbsent(seed, PNWLandscapeSampler::new);
    }

    public Sample sample(int x, int z) {
        // Larger scales vary more slowly: ridge (980) changes across the widest areas and detail
        // (145) across the smallest. Every value here is in [0, 1].
        double broad = noiseValue(broadNoise, x, z, 580.0D);
        double detail = noiseValue(detailNoise, x, z, 145.0D);
        double forest = noiseValue(forestNoise, x, z, 430.0D);
        double moisture = noiseValue(moistureNoise, x, z, 520.0D);
        double disturbance = noiseValue(disturbanceNoise, x, z, 720.0D);
        double ridge = noiseValue(ridgeNoise, x, z, 980.0D);
        PNWRoadNetwork.RoadSample road = roadNetwork.nearestRoad(x, z);

        Terrain terrain = terrainFor(broad, ridge, forest);
        // Terrain must be classified first because landcover depends on it.
        Landcover landcover = landcoverFor(forest, moisture, disturbance, detail, terrain, road);
        RoadInfluence roadInfluence = roadInfluenceFor(road);
        // Raw noise values travel with the categories so height code can reuse them without
        // sampling again.
        return new Sample(terrain, landcover, roadInfluence, road, broad, detail, forest, moisture, disturbance, ridge);
    }

    /**
     * Samples the column itself; callers that already hold a Sample should use
     * terrainHeightFromSample to avoid a second noise and road lookup.
     */
    public int terrainHeight(int x, int z, int baseLevel) {
        Sample sample = sample(x, z);
        return terrainHeightFromSample(sample, x, z, baseLevel);
    }

    public int terrainHeightFromSample(Sample sample, int x, int z, int baseLevel) {
        // Broad adds at most about ±3 and detail about ±1, so with broad and detail both 0.5 the
        // height starts at exactly baseLevel.
        double broadShape = (sample.broad() - 0.5D) * 6.0D;
        double detailShape = (sample.detail() - 0.5D) * 2.0D;
        int height = baseLevel + (int) Math.round(broadShape + detailShape);
        height += continuousHillLift(sample.broad(), sample.ridge(), sample.forest());

        if (sample.landcover() == Landcover.WETLAND) {
            // Wetlands are lowered before road blending, so a road crossing a wetland still
            // reaches its own target height.
            height -= 3;
        }

        if (sample.roadInfluence() != RoadInfluence.NONE) {
            double roadBlend = roadFlatteningBlend(sample.road());
            int roadTarget = roadTargetHeight(x, z, baseLevel, sample.road());
            // At blend 1 the column takes the road target exactly; in the shoulder the height
            // moves smoothly from the natural height toward it.
            height = (int) Math.round(lerp(roadBlend, height, roadTarget));
        }

        // The clamp to 60..108 is applied before the engine call, so the engine always receives a
        // value in that range.
        return WorldgenApi.engine().terrainHeight(this.seed, x, z, clamp(height, 60, 108));
    }

    private int roadTargetHeight(int x, int z, int baseLevel, PNWRoadNetwork.RoadSample road) {
        // The target is taken at the nearest road center rather than at this column, so columns
        // across the road share one grade; without a found point the column's own position is
        // used.
        PNWRoadNetwork.RoadPoint center = roadNetwork.nearestRoadPoint(x, z);
        int targetX = center.found() ? center.x() : x;
        int targetZ = center.found() ? center.z() : z;
        double broad = noiseValue(broadNoise, targetX, targetZ, 580.0D);
        // (broad - 0.5) * 3 lies in [-1.5, 1.5] and rounds to -1..2, so the target lies between
        // baseLevel - 2 and baseLevel + 1.
        return baseLevel - 1 + (int) Math.round((broad - 0.5D) * 3.0D);
    }

    private static double roadFlatteningBlend(PNWRoadNetwork.RoadSample road) {
        if (!road.isRoad()) {
            return 0.0D;
        }
        double flatRadius = flatRoadSurfaceRadius(road.type());
        if (road.distance() <= flatRadius) {
            return 1.0D;
        }
        return roadShoulderBlend(road.distance(), flatRadius, road.type().terrainFlatteningRadius());
    }

    private static double flatRoadSurfaceRadius(PNWRoadNetwork.RoadType type) {
        // The flat band covers the road surface, the sidewalk, and one extra unit.
        return type.surfaceBlockRange() + type.sidewalkRange() + 1.0D;
    }

    private static double roadShoulderBlend(double distance, double flatRadius, int flatteningRadius) {
        double slopeWidth = Math.max(1.0D, flatteningRadius - flatRadius);
        // Example: flatRadius 4, flattening radius 10 and distance 7 give slopeWidth 6 and t = 1 -
        // 3/6 = 0.5, and smoothstep(0.5) = 0.5. The max with 1 keeps the division safe when the
        // two radii nearly match.
        double t = 1.0D - Math.min(1.0D, Math.max(0.0D, distance - flatRadius) / slopeWidth);
        return smoothstep(t);
    }

    private static int continuousHillLift(double broad, double ridge, double forest) {
        // Uses the same weighting as terrainFor, so lift grows together with the terrain category.
        double hillScore = ridge * 0.75D + broad * 0.18D + forest * 0.07D;
        double liftBlend = smoothstep((hillScore - 0.48D) / 0.42D);
        double ridgeBlend = smoothstep((ridge - 0.44D) / 0.46D);
        // Example: ridge 0.9, broad 0.5 and forest 0.5 give hillScore 0.80, liftBlend ≈ 0.857 and
        // ridgeBlend 1, so the lift is round(0.857 * 20) = 17. There is no lift at hillScore ≤
        // 0.48, and the largest possible lift is 20.
        return (int) Math.round(liftBlend * (2.0D + ridgeBlend * 18.0D));
    }

    public boolean surfacePatch(int x, int z, int salt, double threshold, double scale) {
        // Mixes 45% per-column hash speckle with 55% smooth detail noise. Offsetting by salt*13
        // and -salt*7 makes each salt read a different part of the same field; the result stays in
        // [0, 1].
        double value = hashNoise(x, z, salt) * 0.45D + noiseValue(detailNoise, x + salt * 13, z - salt * 7, scale) * 0.55D;
        return value >= threshold;
    }

    public boolean rarePatch(int x, int z, int salt, int oneIn) {
        // floorMod keeps negative hashes in range, giving a chance of about 1 in oneIn; an oneIn
        // of zero throws ArithmeticException.
        return Math.floorMod(hash(x, z, salt), oneIn) == 0;
    }

    public boolean isTreeCandidate(int x, int z) {
        Sample sample = sample(x, z);
        if (sample.roadInfluence() != RoadInfluence.NONE || sample.landcover() == Landcover.CONTAMINATED) {
            return false;
        }
        int density = switch (sample.landcover()) {
            case DENSE_FOREST -> 11;
            case FOREST -> 19;
            case MEADOW, FIELD -> 96;
            // The default covers WETLAND and DISTURBED, since CONTAMINATED has already returned
            // false.
            default -> 140;
        };
        return Math.floorMod(hash(x, z, 0x71E3), density) == 0;
    }

    public boolean isBrushCandidate(int x, int z) {
        Sample sample = sample(x, z);
        // Only the road surface is excluded, so brush may grow on shoulders and roadsides, unlike
        // trees.
        if (sample.roadInfluence() == RoadInfluence.ROAD) {
            return false;
        }
        int density = sample.landcover() == Landcover.FOREST || sample.landcover() == Landcover.DENSE_FOREST ? 9 : 23;
        return Math.floorMod(hash(x, z, 0xB455), density) == 0;
    }

    private static Terrain terrainFor(double broad, double ridge, double forest) {
        // Example: ridge 0.9, broad 0.5 and forest 0.5 give 0.675 + 0.09 + 0.035 = 0.80, which is
        // RIDGE. The HILL band is narrow, only 0.68 to 0.70.
        double hillScore = ridge * 0.75D + broad * 0.18D + forest * 0.07D;
        if (hillScore >= RIDGE_SCORE_THRESHOLD) {
            return Terrain.RIDGE;
        }
        if (hillScore >= 0.68D) {
            return Terrain.HILL;
        }
        if (hillScore >= 0.52D) {
            return Terrain.ROLLING;
        }
        return Terrain.FLAT;
    }

    private static Landcover landcoverFor(
            double forest,
            double moisture,
            double disturbance,
            double detail,
            Terrain terrain,
            PNWRoadNetwork.RoadSample road
    ) {
        // Checks run in priority order and the first match wins; for example, disturbance 0.9 near
        // a road gives DISTURBED even when moisture would also qualify for CONTAMINATED.
        if (road.isNearRoad() && disturbance > 0.76D) {
            return Landcover.DISTURBED;
        }
        if (disturbance > 0.84D && moisture < 0.52D) {
            return Landcover.CONTAMINATED;
        }
        if (moisture > 0.82D && terrain != Terrain.RIDGE) {
            return Landcover.WETLAND;
        }
        if (forest > 0.76D || (terrain == Terrain.HILL && forest > 0.66D)) {
            return Landcover.DENSE_FOREST;
        }
        // Any HILL column that reaches this point becomes at least FOREST, whatever its forest
        // value.
        if (forest > 0.57D || terrain == Terrain.HILL) {
            return Landcover.FOREST;
        }
        if (detail > 0.60D && moisture > 0.42D) {
            return Landcover.MEADOW;
        }
        return Landcover.FIELD;
    }

    private static RoadInfluence roadInfluenceFor(PNWRoadNetwork.RoadSample road) {
        if (!road.isRoad()) {
            return RoadInfluence.NONE;
        }
        if (road.distance() <= road.type().surfaceBlockRange()) {
            return RoadInfluence.ROAD;
        }
        if (road.distance() <= road.type().influenceRadius()) {
            return RoadInfluence.SHOULDER;
        }
        // ROADSIDE reaches 9 units beyond the influence radius; farther columns get NONE even when
        // a road was found.
        if (road.distance() <= road.type().influenceRadius() + 9.0D) {
            return RoadInfluence.ROADSIDE;
        }
        return RoadInfluence.NONE;
    }

    private static PerlinNoise noise(long seed) {
        return PerlinNoise.m_230529_(new LegacyRandomSource(seed), NOISE_OCTAVES);
    }

    private static double noiseValue(PerlinNoise noise, int x, int z, double scale) {
        // Shifts the raw noise value up by one and halves it, then clamps, so callers can rely on
        // a result in [0, 1].
        return clamp01((noise.m_75408_(x / scale, 0.0D, z / scale) + 1.0D) * 0.5D);
    }

    private static double hashNoise(int x, int z, int salt) {
        // Masking the sign bit gives 0..Integer.MAX_VALUE, which divides to [0, 1].
        return (hash(x, z, salt) & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
    }

    private static int hash(int x, int z, int salt) {
        // The int coordinates are widened to long before multiplying, so wrap-around happens in 64
        // bits; the xor-shift-multiply rounds then spread the input bits before the value is cut
        // to int. The same inputs always give the same hash.
        long value = (x * 341873128712L) ^ (z * 132897987541L) ^ (salt * 0x9E3779B97F4A7C15L);
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return (int) (value ^ (value >>> 31));
    }

    private static double clamp01(double value) {
        return value < 0.0D ? 0.0D : value > 1.0D ? 1.0D : value;
    }

    private static double smoothstep(double value) {
        double t = clamp01(value);
        // Clamps first, so inputs outside [0, 1] flatten to 0 or 1; 0.5 maps to 0.5.
        return t * t * (3.0D - 2.0D * t);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double lerp(double alpha, double from, double to) {
        return from + (to - from) * alpha;
    }

    public enum Terrain {
        FLAT,
        ROLLING,
        HILL,
        RIDGE
    }

    public enum Landcover {
        MEADOW,
        FIELD,
        FOREST,
        DENSE_FOREST,
        WETLAND,
        DISTURBED,
        CONTAMINATED
    }

    public enum RoadInfluence {
        ROAD,
        SHOULDER,
        ROADSIDE,
        NONE
    }

    public record Sample(
            Terrain terrain,
            Landcover landcover,
            RoadInfluence roadInfluence,
            PNWRoadNetwork.RoadSample road,
            double broad,
            double detail,
            double forest,
            double moisture,
            double disturbance,
            double ridge
    ) {
    }
}
