/*
 * Chooses the biome for each position through a fixed priority chain. First come settlement zones
 * from the settlement store, then road or shoulder cells from the landscape sampler, then very
 * high values of a city noise mask, and finally the sampler's landcover and terrain classes. CODEC
 * serializes the seed plus fourteen biome holders and rebuilds the source through the constructor.
 * The constructor derives five Perlin noise fields from the seed and fetches the per-seed road
 * network and landscape sampler that the lookups share. m_274359_ streams the same fourteen
 * holders that m_203407_ can return.
 */
package com.torvatia.lastdays.worldgen;

import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

/**
 * Custom biome source for the PNW world.
 *
 * Picks custom PNW biomes from settlement zones, the landscape sampler
 * and Perlin noise masks.
 */
public final class PNWBiomeSource extends BiomeSource {

    /**
     * This list has six equal entries and is passed with a seeded random source to the noise
     * factory in createNoise, so every noise field here has the same layering.
     */
    private static final List<Integer> NOISE_OCTAVES =
        List.of(1, 1, 1, 1, 1, 1);

    /**
     * These divisors are applied to block coordinates in noiseValue; with 720, moving 720 blocks
     * advances the noise input by one unit, so larger values give broader features.
     */
    private static final double CITY_SCALE = 720.0;
    private static final double FOREST_SCALE = 420.0;
    private static final double LAKE_SCALE = 520.0;
    private static final double HEIGHT_SCALE = 860.0;
    private static final double DRY_SCALE = 620.0;

    private static final double CITY_THRESHOLD = 0.76;
    private static final double INDUSTRIAL_THRESHOLD = 0.86;
    private static final double MILITARY_THRESHOLD = 0.82;
    private static final double FOREST_THRESHOLD = 0.54;
    private static final double DENSE_FOREST_THRESHOLD = 0.74;
    private static final double DEAD_FOREST_THRESHOLD = 0.70;
    private static final double LAKE_THRESHOLD = 0.80;
    private static final double SHORE_THRESHOLD = 0.73;
    private static final double WASTELAND_THRESHOLD = 0.68;
    private static final double HILLS_THRESHOLD = 0.68;
    private static final double MOUNTAIN_THRESHOLD = 0.89;

    /**
     * seed is optional and defaults to 0, while each biome field is required. apply passes the
     * decoded values positionally, so the group order must match the constructor parameter order.
     */
    public static final Codec<PNWBiomeSource> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.LONG.optionalFieldOf("seed", 0L).forGetter(PNWBiomeSource::seed),
        Biome.f_47431_.fieldOf("forest").forGetter(PNWBiomeSource::biomeForest),
        Biome.f_47431_.fieldOf("dense_forest").forGetter(PNWBiomeSource::biomeDenseForest),
        Biome.f_47431_.fieldOf("field").forGetter(PNWBiomeSource::biomeField),
        Biome.f_47431_.fieldOf("meadow").forGetter(PNWBiomeSource::biomeMeadow),
        Biome.f_47431_.fieldOf("roadside").forGetter(PNWBiomeSource::biomeRoadside),
        Biome.f_47431_.fieldOf("city").forGetter(PNWBiomeSource::biomeCity),
        Biome.f_47431_.fieldOf("industrial").forGetter(PNWBiomeSource::biomeIndustrial),
        Biome.f_47431_.fieldOf("hills").forGetter(PNWBiomeSource::biomeHills),
        Biome.f_47431_.fieldOf("mountains").forGetter(PNWBiomeSource::biomeMountains),
        Biome.f_47431_.fieldOf("lake").forGetter(PNWBiomeSource::biomeLake),
        Biome.f_47431_.fieldOf("shore").forGetter(PNWBiomeSource::biomeShore),
        Biome.f_47431_.fieldOf("wasteland").forGetter(PNWBiomeSource::biomeWasteland),
        Biome.f_47431_.fieldOf("dead_forest").forGetter(PNWBiomeSource::biomeDeadForest),
        Biome.f_47431_.fieldOf("military").forGetter(PNWBiomeSource::biomeMilitary)
    ).apply(instance, PNWBiomeSource::new));

    /**
     * The seed keys the settlement-store lookup and, through the constructor, every noise field
     * and shared sampler.
     */
    private final long seed;
    private final Holder<Biome> biomeForest;
    private final Holder<Biome> biomeDenseForest;
    private final Holder<Biome> biomeField;
    private final Holder<Biome> biomeMeadow;
    private final Holder<Biome> biomeRoadside;
    private final Holder<Biome> biomeCity;
    private final Holder<Biome> biomeIndustrial;
    private final Holder<Biome> biomeHills;
    private final Holder<Biome> biomeMountains;
    private final Holder<Biome> biomeLake;
    private final Holder<Biome> biomeShore;
    private final Holder<Biome> biomeWasteland;
    private final Holder<Biome> biomeDeadForest;
    private final Holder<Biome> biomeMilitary;

    /**
     * Only cityNoise and dryNoise are sampled in m_203407_; both go through noiseValue.
     */
    private final PerlinNoise cityNoise;
    private final PerlinNoise forestDensityNoise;
    private final PerlinNoise lakeNoise;
    private final PerlinNoise heightNoise;
    private final PerlinNoise dryNoise;
    /**
     * Both are obtained per seed through forSeed, so this source works on the same road and
     * landscape data as other code asking for that seed.
     */
    private final PNWRoadNetwork roadNetwork;
    private final PNWLandscapeSampler landscapeSampler;

    public PNWBiomeSource(
        long seed,
        Holder<Biome> biomeForest,
        Holder<Biome> biomeDenseForest,
        Holder<Biome> biomeField,
        Holder<Biome> biomeMeadow,
        Holder<Biome> biomeRoadside,
        Holder<Biome> biomeCity,
        Holder<Biome> biomeIndustrial,
        Holder<Biome> biomeHills,
        Holder<Biome> biomeMountains,
        Holder<Biome> biomeLake,
        Holder<Biome> biomeShore,
        Holder<Biome> biomeWasteland,
        Holder<Biome> biomeDeadForest,
        Holder<Biome> biomeMilitary
    ) {
        this.seed = seed;
        this.biomeForest = biomeForest;
        this.biomeDenseForest = biomeDenseForest;
        this.biomeField = biomeField;
        this.biomeMeadow = biomeMeadow;
        this.biomeRoadside = biomeRoadside;
        this.biomeCity = biomeCity;
        this.biomeIndustrial = biomeIndustrial;
        this.biomeHills = biomeHills;
        this.biomeMountains = biomeMountains;
        this.biomeLake = biomeLake;
        this.biomeShore = biomeShore;
        this.biomeWasteland = biomeWasteland;
        this.biomeDeadForest = biomeDeadForest;
        this.biomeMilitary = biomeMilitary;

        // Each field XORs the world seed with its own constant, so the five noises differ from one
        // another but repeat exactly for a given seed.
        this.cityNoise = createNoise(seed ^ 0xC17EL);
        this.forestDensityNoise = createNoise(seed ^ 0xF04EL);
        this.lakeNoise = createNoise(seed ^ 0x1A4EL);
        this.heightNoise = createNoise(seed ^ 0x1EC7L);
        this.dryNoise = createNoise(seed ^ 0xD27L);
        this.roadNetwork = PNWRoadNetwork.forSeed(seed);
        this.landscapeSampler = PNWLandscapeSampler.forSeed(seed);
    }

    public long seed() {
        return seed;
    }

    /**
     * This delegates to the shared road network, so results match other users of the same seed.
     */
    public PNWRoadNetwork.RoadSample nearestRoad(int x, int z) {
        return roadNetwork.nearestRoad(x, z);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        // These are in declaration order; every holder the lookup chain in m_203407_ can return is
        // listed.
        return Stream.of(
            biomeForest(),
            biomeDenseForest(),
            biomeField(),
            biomeMeadow(),
            biomeRoadside(),
            biomeCity(),
            biomeIndustrial(),
            biomeHills(),
            biomeMountains(),
            biomeLake(),
            biomeShore(),
            biomeWasteland(),
            biomeDeadForest(),
            biomeMilitary()
        );
    }

    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        // The inputs pass through QuartPos.m_175402_, and the results are the coordinates given to
        // the settlement store, the sampler and the noise.
        int blockX = QuartPos.m_175402_(x);
        int blockZ = QuartPos.m_175402_(z);

        // Settlement zones from the settlement store win over every other biome.
        Holder<Biome> settlementBiome = settlementBiome(blockX, blockZ);
        if (settlementBiome != null) {
            return settlementBiome;
        }

        var landscape = this.landscapeSampler.sample(blockX, blockZ);
        // Both masks are in 0..1 after noiseValue's remap and clamp.
        double cityMask = noiseValue(this.cityNoise, blockX, blockZ, CITY_SCALE);
        double dryMask = noiseValue(this.dryNoise, blockX, blockZ, DRY_SCALE);

        // Road and shoulder both map to roadside, checked before the city mask, so a road crossing
        // a high-mask area stays roadside.
        if (landscape.roadInfluence() == PNWLandscapeSampler.RoadInfluence.ROAD
            || landscape.roadInfluence() == PNWLandscapeSampler.RoadInfluence.SHOULDER) {
            return biomeRoadside();
        }

        // Past this point no noise zone applies, and only the sampler's landcover and terrain
        // decide.
        Holder<Biome> settledBiome = pickSettlementZoneBiome(cityMask, dryMask);
        if (settledBiome != null) {
            return settledBiome;
        }

        if (landscape.landcover() == PNWLandscapeSampler.Landcover.WETLAND) {
            // Lake needs both high moisture and high detail, so moisture 0.95 with detail 0.5
            // still gives shore.
            return landscape.moisture() > 0.91 && landscape.detail() > 0.64
                ? biomeLake() : biomeShore();
        }

        if (landscape.terrain() == PNWLandscapeSampler.Terrain.RIDGE) {
            return biomeMountains();
        }

        if (landscape.landcover() == PNWLandscapeSampler.Landcover.CONTAMINATED) {
            // Contaminated ground becomes dead forest only where tree cover exceeds 0.62;
            // otherwise it is wasteland.
            return landscape.forest() > 0.62 ? biomeDeadForest() : biomeWasteland();
        }

        if (landscape.terrain() == PNWLandscapeSampler.Terrain.HILL) {
            // Hills keep dense forest where the landcover says so; every other hill landcover
            // becomes hills.
            return landscape.landcover() == PNWLandscapeSampler.Landcover.DENSE_FOREST
                ? biomeDenseForest() : biomeHills();
        }

        if (landscape.landcover() == PNWLandscapeSampler.Landcover.DENSE_FOREST) {
            return biomeDenseForest();
        }

        if (landscape.landcover() == PNWLandscapeSampler.Landcover.FOREST) {
            return biomeForest();
        }

        if (landscape.landcover() == PNWLandscapeSampler.Landcover.MEADOW) {
            return biomeMeadow();
        }

        if (landscape.landcover() == PNWLandscapeSampler.Landcover.DISTURBED) {
            return biomeWasteland();
        }

        // This is the fallback for any landcover not matched above.
        return biomeField();
    }

    /**
     * Biome of the settlement zone at the given position.
     *
     * <p>Returns {@code null} when no settlement covers the position or its
     * type has no city or industrial biome mask, so {@link #m_203407_} falls
     * through to the landscape and noise-mask biome assignment.
     */
    private Holder<Biome> settlementBiome(int x, int z) {
        PNWSettlementInfo nearest = PNWSettlementDataStore.getInstance()
            .findSettlementForBiome(this.seed, x, z);
        // No settlement at this position means the caller goes on to the landscape checks.
        if (nearest == null) {
            return null;
        }
        PNWSettlementType type = PNWSettlementType.byName(nearest.settlementType());
        // A settlement type name that byName does not recognize is treated as no zone.
        if (type == null) {
            return null;
        }
        // The city mask is checked first, so a type with both masks gets the city biome.
        if (type.hasCityBiomeMask()) {
            return biomeCity();
        }
        if (type.hasIndustrialBiomeMask()) {
            return biomeIndustrial();
        }
        return null;
    }

    /**
     * Zone biome for very high {@code cityMask} values outside settlement
     * zones: military or industrial at the top of the mask, city below that.
     * Returns {@code null} under the zone floor.
     */
    private Holder<Biome> pickSettlementZoneBiome(double cityMask, double dryMask) {
        // The bands work like this: below 0.88 there is no zone; 0.88 to under 0.93 gives city;
        // 0.93 to under 0.95 gives military only when dryMask exceeds 0.76, otherwise city. For
        // example, cityMask 0.94 with dryMask 0.80 gives military, and with 0.70 gives city.
        if (cityMask < SETTLEMENT_ZONE_FLOOR) {
            return null;
        }
        // The dry cutoff is lower in this top band, 0.64 instead of 0.76, so military covers more
        // of it.
        if (cityMask >= 0.95) {
            return dryMask > 0.64 ? biomeMilitary() : biomeIndustrial();
        }
        if (cityMask >= 0.93 && dryMask > 0.76) {
            return biomeMilitary();
        }
        return biomeCity();
    }

    /**
     * Below this city-mask value the worldgen falls back to the landscape
     * biomes.
     */
    private static final double SETTLEMENT_ZONE_FLOOR = 0.88;

    /**
     * Coordinates are divided by the scale and sampled on the y=0 plane. The result is mapped from
     * -1..1 onto 0..1 as (s+1)/2, so -0.2 becomes 0.4.
     */
    private static double noiseValue(PerlinNoise noise, int x, int z, double scale) {
        double nx = x / scale;
        double nz = z / scale;
        double sample = noise.m_75408_(nx, 0.0, nz);
        // Any raw sample outside -1..1 would map outside 0..1; the clamp pins it, so 1.3 becomes
        // 1.0 instead of 1.15.
        return clampToZeroOne((sample + 1.0) * 0.5);
    }

    private static double clampToZeroOne(double value) {
        if (value < 0.0) return 0.0;
        if (value > 1.0) return 1.0;
        return value;
    }

    /**
     * These private accessors double as the getters CODEC uses to write each field.
     */
    private Holder<Biome> biomeForest() { return biomeForest; }
    private Holder<Biome> biomeDenseForest() { return biomeDenseForest; }
    private Holder<Biome> biomeField() { return biomeField; }
    private Holder<Biome> biomeMeadow() { return biomeMeadow; }
    private Holder<Biome> biomeRoadside() { return biomeRoadside; }
    private Holder<Biome> biomeCity() { return biomeCity; }
    private Holder<Biome> biomeIndustrial() { return biomeIndustrial; }
    private Holder<Biome> biomeHills() { return biomeHills; }
    private Holder<Biome> biomeMountains() { return biomeMountains; }
    private Holder<Biome> biomeLake() { return biomeLake; }
    private Holder<Biome> biomeShore() { return biomeShore; }
    private Holder<Biome> biomeWasteland() { return biomeWasteland; }
    private Holder<Biome> biomeDeadForest() { return biomeDeadForest; }
    private Holder<Biome> biomeMilitary() { return biomeMilitary; }

    private static PerlinNoise createNoise(long seed) {
        // Pairs the shared octave list with a LegacyRandomSource, so the same seed always yields
        // the same noise field.
        return PerlinNoise.m_230529_(new LegacyRandomSource(seed), NOISE_OCTAVES);
    }

    @Override
    public String toString() {
        // Only the seed is shown; the fourteen biome holders are left out.
        return "PNWBiomeSource{seed=" + seed + "}";
    }
}
