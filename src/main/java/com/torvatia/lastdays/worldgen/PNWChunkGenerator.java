/*
 * Builds a seeded world column by column. Terrain heights come from a landscape sampler, and
 * settlements, roads, roadside events and survival sites are all planned from the configured seed.
 * Settlement planning is requested for each chunk at several stages (m_213908_, the AIR carving
 * step and the surface step) before the surface pass reads the shared settlement data store.
 * m_213974_ fills each column with layered stone up to the natural terrain height. m_214194_ then
 * rewrites the top layers, blends city foundations, adds water and vegetation, and renders
 * structures clipped to the chunk. Height and noise-column queries use only the natural sampler
 * height, without the foundation blending done in the surface step.
 */
package com.torvatia.lastdays.worldgen;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.world.structure.AbandonedHousePiece;
import com.torvatia.lastdays.world.structure.AbandonedShopPiece;
import com.torvatia.lastdays.world.structure.AirfieldBarrackPiece;
import com.torvatia.lastdays.world.structure.AirfieldHangarPiece;
import com.torvatia.lastdays.world.structure.AirfieldPiece;
import com.torvatia.lastdays.world.structure.BankPiece;
import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.world.structure.CityRoadNetwork;
import com.torvatia.lastdays.world.structure.ClippedStructurePlacer;
import com.torvatia.lastdays.world.structure.EightstoreyHousePiece;
import com.torvatia.lastdays.world.structure.FireStationPiece;
import com.torvatia.lastdays.world.structure.FourstoreyHousePiece;
import com.torvatia.lastdays.world.structure.GasStationPiece;
import com.torvatia.lastdays.world.structure.GenerationBridge;
import com.torvatia.lastdays.world.structure.HangarBuildingPiece;
import com.torvatia.lastdays.world.structure.HospitalPiece;
import com.torvatia.lastdays.world.structure.LaboratoryPiece;
import com.torvatia.lastdays.world.structure.MetroEntrancePiece;
import com.torvatia.lastdays.world.structure.MetroPiece;
import com.torvatia.lastdays.world.structure.MetroStationPiece;
import com.torvatia.lastdays.world.structure.MilitaryBasePiece;
import com.torvatia.lastdays.world.structure.MilitaryOutpostPiece;
import com.torvatia.lastdays.world.structure.PoliceOutpostPiece;
import com.torvatia.lastdays.world.structure.PoliceStationPiece;
import com.torvatia.lastdays.world.structure.RuinedStructurePass;
import com.torvatia.lastdays.world.structure.SchoolPiece;
import com.torvatia.lastdays.world.structure.ShelterPiece;
import com.torvatia.lastdays.world.structure.ShopPiece;
import com.torvatia.lastdays.world.structure.SquarePiece;
import com.torvatia.lastdays.world.structure.StructurePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.world.structure.SupermarketPiece;
import com.torvatia.lastdays.world.structure.VillagePiece;
import com.torvatia.lastdays.world.structure.WarehousePiece;
import com.torvatia.lastdays.worldgen.audit.StructureGenerationJournal;
import com.torvatia.lastdays.worldgen.audit.StructurePlacementTrace;
import com.torvatia.lastdays.worldgen.roadside.PNWRoadsideEventPlanner;
import com.torvatia.lastdays.worldgen.roadside.PNWRoadsideEventType;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementPlanner;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlacer;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlanner;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

/**
 * Every field is final and set in the constructor. State that spans chunks lives in the seeded
 * planners built there and in the shared settlement data store, not in per-chunk fields of this
 * class.
 */
public final class PNWChunkGenerator extends ChunkGenerator {
    /**
     * Every field except biome_source is optional with a default, so a minimal config needs only
     * the biome source. The getters are the private accessors below. baseVariance() returns at
     * least 1, so a configured base_variance of 0 or -3 is written back as 1 when the generator is
     * encoded. The seed field defaults to 0 and is separate from the seed argument the carving
     * method receives.
     */
    public static final Codec<PNWChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(ChunkGenerator::m_62218_),
            Codec.INT.optionalFieldOf("base_level", 70).forGetter(PNWChunkGenerator::baseLevel),
            Codec.INT.optionalFieldOf("base_variance", 6).forGetter(PNWChunkGenerator::baseVariance),
            Codec.INT.optionalFieldOf("sea_level", 62).forGetter(PNWChunkGenerator::seaLevel),
            Codec.DOUBLE.optionalFieldOf("base_scale", 220.0d).forGetter(PNWChunkGenerator::baseScale),
            Codec.DOUBLE.optionalFieldOf("lake_scale", 260.0d).forGetter(PNWChunkGenerator::lakeScale),
            Codec.DOUBLE.optionalFieldOf("mountain_scale", 260.0d).forGetter(PNWChunkGenerator::mountainScale),
            Codec.DOUBLE.optionalFieldOf("mountain_threshold", 0.82d).forGetter(PNWChunkGenerator::mountainThreshold),
            Codec.DOUBLE.optionalFieldOf("hill_scale", 190.0d).forGetter(PNWChunkGenerator::hillScale),
            Codec.DOUBLE.optionalFieldOf("hill_threshold", 0.57d).forGetter(PNWChunkGenerator::hillThreshold),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(PNWChunkGenerator::seed)
    ).apply(instance, PNWChunkGenerator::new));

    private final int baseLevel;
    private final int baseVariance;
    private final int seaLevel;
    private final double baseScale;
    private final double lakeScale;
    private final double mountainScale;
    private final double mountainThreshold;
    private final double hillScale;
    private final double hillThreshold;
    private final long seed;
    private final PerlinNoise baseNoise;
    private final PerlinNoise lakeNoise;
    private final PerlinNoise hillNoise;
    private final PerlinNoise mountainNoise;
    /**
     * Seeded road layout. nearestRoad() decides which link cells are skipped because a network
     * road already paves them, and its samples drive the road surface profiles through the
     * landscape sampler.
     */
    private final PNWRoadNetwork roadNetwork;
    /**
     * Source of every terrain height this class uses: natural height, per-column samples with road
     * influence and landcover, surface patch tests, and tree and brush candidate checks.
     */
    private final PNWLandscapeSampler landscapeSampler;
    /**
     * Built with this generator before the constructor finishes. ensurePlannedForChunk runs ahead
     * of every pass that reads settlements, and drainDiagnostics is emptied into the journal once
     * per surface call.
     */
    private final PNWSettlementPlanner settlementPlanner;
    /**
     * Shared instance from getInstance(). Settlement lists are always fetched with this
     * generator's seed as the argument.
     */
    private final PNWSettlementDataStore settlementDataStore;
    private final PNWRoadsideEventPlanner roadsideEventPlanner;
    private final SurvivalSitePlanner survivalSites;

    private static final List<Integer> NOISE_OCTAVES = List.of(1, 1, 1, 1, 1, 1);
    /**
     * Bounds for city foundation heights: cityFoundationHeight clamps settlement.y() - 1 into
     * 64..88 (BASE_FLAT_MAX + 12).
     */
    private static final int BASE_FLAT_MIN = 64;
    private static final int BASE_FLAT_MAX = 76;
    private static final int BASE_FLAT_SPAN = BASE_FLAT_MAX - BASE_FLAT_MIN;
    private static final int LAKE_MIN = 55;
    private static final int LAKE_MAX = 61;
    private static final int HILLS_MAX = 8;
    private static final int MOUNTAIN_MIN = 120;
    private static final int MOUNTAIN_MAX = 180;
    /**
     * In raw noise columns the second fill state runs up to minY + 14. fillTerrainChunk uses this
     * depth only as the lower bound of its own sea-level-based threshold.
     */
    private static final int DEEPSLATE_DEPTH = 14;
    /**
     * Both column builders give the lowest fill state to the bottom five layers, minY through minY
     * + 4 inclusive.
     */
    private static final int BEDROCK_DEPTH = 4;
    /**
     * With SURFACE_DEPTH 4 and UNDER_DIRT_DEPTH 3, the surface loop runs i = 1..3. Each of those
     * satisfies i <= 3 and takes the subsurface branch, so profile.deep() is written only if
     * SURFACE_DEPTH is raised above UNDER_DIRT_DEPTH + 1.
     */
    private static final int SURFACE_DEPTH = 4;
    private static final int UNDER_DIRT_DEPTH = 3;
    /**
     * Returned to the engine by m_142062_ and m_6331_. A bottom of -64 with a height of 384 puts
     * the highest usable Y at 319.
     */
    private static final int WORLD_MIN_Y = -64;
    private static final int WORLD_HEIGHT = 384;

    /**
     * Stores the codec values as given; only the accessor for baseVariance adjusts its value.
     * Every seeded helper is built from the same seed, so two generators with equal configuration
     * build equal planners.
     */
    public PNWChunkGenerator(
            BiomeSource biomeSource,
            int baseLevel,
            int baseVariance,
            int seaLevel,
            double baseScale,
            double lakeScale,
            double mountainScale,
            double mountainThreshold,
            double hillScale,
            double hillThreshold,
            long seed
    ) {
        super(biomeSource);
        this.baseLevel = baseLevel;
        this.baseVariance = baseVariance;
        this.seaLevel = seaLevel;
        this.baseScale = baseScale;
        this.lakeScale = lakeScale;
        this.mountainScale = mountainScale;
        this.mountainThreshold = mountainThreshold;
        this.hillScale = hillScale;
        this.hillThreshold = hillThreshold;
        this.seed = seed;
        this.baseNoise = PerlinNoise.m_230529_(new LegacyRandomSource(seed ^ 0x4f1e1L), NOISE_OCTAVES);
        this.lakeNoise = PerlinNoise.m_230529_(new LegacyRandomSource(seed ^ 0x2a11L), NOISE_OCTAVES);
        this.hillNoise = PerlinNoise.m_230529_(new LegacyRandomSource(seed ^ 0x2b12L), NOISE_OCTAVES);
        this.mountainNoise = PerlinNoise.m_230529_(new LegacyRandomSource(seed ^ 0x4ce11L), NOISE_OCTAVES);
        this.roadNetwork = PNWRoadNetwork.forSeed(seed);
        this.landscapeSampler = PNWLandscapeSampler.forSeed(seed);
        this.settlementPlanner = new PNWSettlementPlanner(this);
        this.settlementDataStore = PNWSettlementDataStore.getInstance();
        // Both the roadside planner and the survival site planner are built from base_level (and
        // the survival planner also from sea_level), so changing those config values moves their
        // output too.
        this.roadsideEventPlanner = new PNWRoadsideEventPlanner(seed, baseLevel);
        this.survivalSites = new SurvivalSitePlanner(seed, baseLevel, seaLevel);
    }

    private int baseLevel() {
        return baseLevel;
    }

    private int baseVariance() {
        return Math.max(1, baseVariance);
    }

    private int seaLevel() {
        return seaLevel;
    }

    private double baseScale() {
        return baseScale;
    }

    private double lakeScale() {
        return lakeScale;
    }

    private double mountainScale() {
        return mountainScale;
    }

    private double mountainThreshold() {
        return mountainThreshold;
    }

    private double hillScale() {
        return hillScale;
    }

    private double hillThreshold() {
        return hillThreshold;
    }

    private long seed() {
        return seed;
    }

    /**
     * Public reads of the configured seed and base level for callers outside this class. The
     * private accessors serve the codec.
     */
    public long configuredSeed() {
        return seed;
    }

    public int configuredBaseLevel() {
        return baseLevel();
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Ignores the heightmap type and random state and returns the natural sampler height clamped
     * to the level. For example, a computed 400 in a level whose top is 320 returns 319, and -80
     * with a bottom of -64 returns -64.
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types heightMapType, LevelHeightAccessor level, RandomState randomState) {
        int worldHeight = computeTerrainHeight(x, z);
        int minHeight = level.m_141937_();
        int maxHeight = level.m_151558_() - 1;
        return Mth.m_14045_(worldHeight, minHeight, maxHeight);
    }

    /**
     * Builds the column from the natural height. Each Y up to the terrain gets its layered raw
     * fill and each Y above gets one fixed state. The array index is y - minY, so with minY -64, Y
     * 70 lands at index 134. Foundation blending and surface profiles are not included.
     */
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        int terrain = computeTerrainHeight(x, z);
        int columnHeight = maxY - minY;
        BlockState[] states = new BlockState[columnHeight];
        for (int y = minY; y < maxY; y++) {
            int idx = y - minY;
            if (y <= terrain) {
                states[idx] = fillStateForRawTerrain(y, minY);
            } else {
                states[idx] = Blocks.f_50016_.m_49966_();
            }
        }
        return new NoiseColumn(minY, states);
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213908_(
            Executor executor,
            RandomState randomState,
            Blender blender,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        // Makes sure settlements covering this chunk are planned before the parent implementation
        // runs for this stage.
        this.settlementPlanner.ensurePlannedForChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        return super.m_213908_(executor, randomState, blender, structureManager, chunk);
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(
            Executor executor,
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        // Runs the fill on the supplied executor and completes with the same chunk object.
        // GenerationBridge.chunk receives the stage label and seed with the work.
        return CompletableFuture.supplyAsync(() -> {
            GenerationBridge.chunk("lastdays:terrain", chunk, this.seed(),
                    () -> this.fillTerrainChunk(chunk));
            return chunk;
        }, executor);
    }

    @Override
    public void m_213679_(
            WorldGenRegion region,
            long seed,
            RandomState randomState,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk,
            GenerationStep.Carving carving
    ) {
        // Only the AIR carving step triggers planning. Neither carving step changes any blocks
        // here.
        if (carving == GenerationStep.Carving.AIR) {
            this.settlementPlanner.ensurePlannedForChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        }
    }

    @Override
    public void m_214194_(
            WorldGenRegion worldGenRegion,
            StructureManager structureManager,
            RandomState randomState,
            ChunkAccess chunk
    ) {
        // Planning must finish before the diagnostics are drained, so the journal gets this
        // chunk's planning output. It must also finish before applySurface reads the settlement
        // list from the data store.
        this.settlementPlanner.ensurePlannedForChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        StructureGenerationJournal.plans(worldGenRegion.m_6018_(), this.settlementPlanner.drainDiagnostics());
        GenerationBridge.chunk("lastdays:surface", chunk, this.seed(),
                () -> this.applySurface(worldGenRegion, chunk));
    }

    @Override
    public void m_6929_(WorldGenRegion worldGenRegion) {
        // The biome is taken at the chunk's first block at the region's top Y, and one biome
        // holder serves the whole chunk's spawn pass.
        ChunkPos chunk = worldGenRegion.m_143488_();
        Holder<Biome> biome = worldGenRegion.m_204166_(
                chunk.m_45615_().m_175288_(worldGenRegion.m_151558_() - 1)
        );
        // The random is reseeded from the region's seed and the chunk's minimum block X and Z, so
        // the spawn pass gets the same sequence each time for the same chunk and world.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.m_64690_(worldGenRegion.m_7328_(), chunk.m_45604_(), chunk.m_45605_());
        NaturalSpawner.m_220450_(worldGenRegion, biome, chunk, random);
    }

    @Override
    public int m_6337_() {
        return seaLevel;
    }

    @Override
    public int m_142062_() {
        return WORLD_MIN_Y;
    }

    @Override
    public int m_6331_() {
        return WORLD_HEIGHT;
    }

    /**
     * Adds no lines for this generator.
     */
    @Override
    public void m_213600_(List<String> list, RandomState randomState, BlockPos pos) {
    }

    /**
     * The single natural-height source for raw columns, heightmap queries, link clearing, event
     * placement and the terrain pass.
     */
    private int computeTerrainHeight(int worldX, int worldZ) {
        return this.landscapeSampler.terrainHeight(worldX, worldZ, this.baseLevel());
    }

    private int terrainHeightFromSample(
            PNWLandscapeSampler.Sample sample,
            int worldX,
            int worldZ,
            int baseLevel
    ) {
        return this.landscapeSampler.terrainHeightFromSample(sample, worldX, worldZ, baseLevel);
    }

    private static int applyRoadHeightFilter(int terrain, int baseTerrain, PNWRoadNetwork.RoadSample roadSample) {
        if (!roadSample.isRoad()) {
            return terrain;
        }

        int maxInfluence = roadSample.type().terrainFlatteningRadius();
        double distanceFactor = 1.0 - Math.min(1.0, roadSample.distance() / maxInfluence);
        int targetTerrain = Mth.m_14045_(baseTerrain - 2, BASE_FLAT_MIN, BASE_FLAT_MAX);
        return Math.round(Mth.m_14179_((float) distanceFactor, terrain, targetTerrain));
    }

    /**
     * Writes every block of the chunk from the bottom to the top Y, so whatever the chunk held
     * before is replaced. Columns get three layers up to the clamped natural height and one fixed
     * state above it. The surface step later rewrites the top blocks.
     */
    private void fillTerrainChunk(ChunkAccess chunk) {
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        int minY = chunk.m_141937_();
        int maxY = chunk.m_151558_() - 1;
        // The layer boundary follows sea level: with minY -64, top 319 and sea level 62 it is
        // max(-50, min(318, 50)) = 50. A very low sea level cannot push it below minY + 14, and a
        // very high one cannot push it past maxY - 1.
        int deepslateTop = Math.max(minY + DEEPSLATE_DEPTH, Math.min(maxY - 1, m_6337_() - 12));
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int x = 0; x < 16; x++) {
            int worldX = minX + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = minZ + z;
                // Clamping keeps the comparison in range when the sampler returns a height outside
                // the chunk, so such a column is entirely fill or entirely the state used above
                // terrain.
                int terrain = Mth.m_14045_(computeTerrainHeight(worldX, worldZ), minY, maxY);
                for (int y = minY; y <= maxY; y++) {
                    mutable.m_122178_(worldX, y, worldZ);
                    if (y > terrain) {
                        chunk.m_6978_(mutable, Blocks.f_50016_.m_49966_(), false);
                    } else if (y <= minY + BEDROCK_DEPTH) {
                        chunk.m_6978_(mutable, Blocks.f_50752_.m_49966_(), false);
                    } else if (y <= deepslateTop) {
                        chunk.m_6978_(mutable, Blocks.f_152550_.m_49966_(), false);
                    } else {
                        chunk.m_6978_(mutable, Blocks.f_50069_.m_49966_(), false);
                    }
                }
            }
        }
    }

    /**
     * Runs per column, then per chunk. Each column gets a surface profile, an adjusted height,
     * water up to sea level and vegetation. The chunk then gets settlement templates, roadside
     * events, regional city links, village links, survival sites and settlement vegetation, in
     * that order. Later passes overwrite earlier writes wherever they touch the same block.
     */
    private void applySurface(WorldGenRegion worldGenRegion, ChunkAccess chunk) {
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        int minY = chunk.m_141937_();
        int maxY = chunk.m_151558_() - 1;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Fetched once per chunk and reused for every column and pass below, so settlements
        // planned after this point are not seen by this chunk.
        List<PNWSettlementInfo> settlements = this.settlementDataStore.getSettlements(seed());

        for (int x = 0; x < 16; x++) {
            int worldX = minX + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = minZ + z;
                PNWLandscapeSampler.Sample landscape = this.landscapeSampler.sample(worldX, worldZ);
                // The natural height is kept apart from the adjusted one because
                // prepareCityFoundationColumn needs both to know whether to cut down or fill up.
                int naturalTerrain = terrainHeightFromSample(landscape, worldX, worldZ, baseLevel());
                int terrain = naturalTerrain;

                // Returns the first city or prepared-pad settlement whose foundation edge, or
                // blend band, reaches this column. Its blend then pulls the height toward the
                // foundation, and the result is clamped to the chunk.
                PNWSettlementInfo cityFoundation = cityFoundationAt(settlements, worldX, worldZ);
                terrain = applyCityFoundationHeight(cityFoundation, worldX, worldZ, terrain);
                terrain = Math.max(minY, Math.min(maxY, terrain));

                // The biome is sampled at quart Y 0 in the column's four-block biome cell,
                // whatever the surface height. A biome without a key yields an empty id, which
                // falls through to the meadow profile.
                Holder<Biome> biome = chunk.m_203495_(
                        QuartPos.m_175400_(worldX),
                        0,
                        QuartPos.m_175400_(worldZ)
                );
                String biomeId = biome.m_203543_()
                        .map(key -> key.m_135782_().toString())
                        .orElse("");
                // Profile priority: road or shoulder cells outside every settlement footprint take
                // the road profile. Otherwise a column in a foundation band takes the fixed
                // foundation profile. Everything else takes the biome and landcover profile. Roads
                // inside footprints are therefore covered by the foundation or landscape surface.
                boolean settlementAtSurface = isInsideSettlementFootprint(settlements, worldX, worldZ);
                BiomeSurfaceProfile profile = !settlementAtSurface
                        && (landscape.roadInfluence() == PNWLandscapeSampler.RoadInfluence.ROAD
                        || landscape.roadInfluence() == PNWLandscapeSampler.RoadInfluence.SHOULDER)
                        ? roadSurfaceProfile(landscape, worldX, worldZ)
                        : cityFoundation != null
                        ? cityFoundationSurface(cityFoundation, worldX, worldZ)
                        : surfaceProfileForLandscape(landscape, biomeId, worldX, worldZ);
                int topY = Math.min(terrain, maxY);

                // This must run before the top block is written. It fills natural + 1 through topY
                // with raw layers, and the profile's top then replaces the highest of them.
                if (cityFoundation != null) {
                    prepareCityFoundationColumn(
                            chunk,
                            mutable,
                            worldX,
                            naturalTerrain,
                            topY,
                            worldZ,
                            minY,
                            maxY
                    );
                }

                chunk.m_6978_(mutable.m_122178_(worldX, topY, worldZ), profile.top(), false);

                // Layers below the top stop at or above minY + 1, so the bottom layer is never
                // replaced by a profile block.
                for (int i = 1; i < SURFACE_DEPTH; i++) {
                    int y = topY - i;
                    if (y <= minY) {
                        break;
                    }
                    if (i <= UNDER_DIRT_DEPTH) {
                        chunk.m_6978_(mutable.m_122178_(worldX, y, worldZ), profile.subsurface(), false);
                    } else {
                        chunk.m_6978_(mutable.m_122178_(worldX, y, worldZ), profile.deep(), false);
                    }
                }

                // A column whose top is at or below sea level gets water from topY + 1 to sea
                // level. With sea level 62, a top at 58 gets water at 59..62, and a top at exactly
                // 62 gets none because the loop starts at 63.
                if (topY <= m_6337_()) {
                    int waterTop = Math.min(m_6337_(), maxY);
                    for (int y = topY + 1; y <= waterTop; y++) {
                        chunk.m_6978_(mutable.m_122178_(worldX, y, worldZ), Blocks.f_49990_.m_49966_(), false);
                    }
                }

                // Runs after the column's top is final, so the check on the block above the
                // surface sees this pass's result.
                placeVegetation(chunk, mutable, settlements, landscape, worldX, topY, worldZ, minY, maxY);
            }
        }

        renderChunkLocalSettlement(worldGenRegion, chunk, settlements, minX, minZ);
        renderRoadsideEvents(chunk, minX, minZ);
        renderRegionalCityLinks(chunk, settlements, minX, minZ);
        renderVillageLinks(chunk, settlements, minX, minZ);

        // Sites already exclude settlement footprints, village approaches and regional city links
        // (see survivalSitesInBounds). Each site is placed with the whole chunk passed in.
        for (SurvivalSitePlanner.Site site : this.survivalSitesInBounds(
                minX, minX + 15, minZ, minZ + 15)) {
            SurvivalSitePlacer.place(chunk, site);
        }

        // Only settlements whose footprint box touches this chunk are tested per column. Each
        // column takes vegetation from the first settlement in list order whose footprint contains
        // it, placed one block below the settlement's Y, and the flag is false for airfields.
        List<PNWSettlementInfo> vegetationSites = settlements.stream()
                .filter(site -> intersectsSettlementFootprint(site, minX, minX + 15, minZ, minZ + 15))
                .toList();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                for (PNWSettlementInfo settlement : vegetationSites) {
                    if (isInsideSettlementFootprint(settlement, x, z)) {
                        SettlementVegetation.place(
                                chunk,
                                this.seed(),
                                x,
                                settlement.y() - 1,
                                z,
                                !settlement.templateId().equals("airfield")
                        );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lays each city's regional road through this chunk. The link is planned again from the seed
     * for every chunk and city, then each cell is cleared above, backfilled below, and topped with
     * a road or a half-step block.
     */
    private void renderRegionalCityLinks(
            ChunkAccess chunk,
            List<PNWSettlementInfo> settlements,
            int minX,
            int minZ
    ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (PNWSettlementInfo city : settlements) {
            if (!city.templateId().equals("city")) continue;
            CityRegionalRoads.Link link = CityRegionalRoads.plan(
                    this.seed(),
                    city,
                    this.baseLevel()
            );
            // The link's point extent padded by 8 blocks is a quick reject for cities whose road
            // cannot reach this chunk. orElseThrow raises if a planned link has no points.
            int ax = link.points().stream().mapToInt(CityRegionalRoads.Point::x).min().orElseThrow() - 8;
            int bx = link.points().stream().mapToInt(CityRegionalRoads.Point::x).max().orElseThrow() + 8;
            int az = link.points().stream().mapToInt(CityRegionalRoads.Point::z).min().orElseThrow() - 8;
            int bz = link.points().stream().mapToInt(CityRegionalRoads.Point::z).max().orElseThrow() + 8;
            if (bx < minX || ax > minX + 15 || bz < minZ || az > minZ + 15) continue;
            for (CityRegionalRoads.Cell cell : link.columns()) {
                int x = cell.x();
                int z = cell.z();
                // A cell is skipped if it lies outside the chunk, or if it falls on the city's own
                // road layout (local coordinates relative to the city origin). It is also skipped
                // if it lies outside the city footprint within surface range of a network road, so
                // existing roads are not overwritten.
                if (x < minX || x > minX + 15 || z < minZ || z > minZ + 15) continue;
                int lx = x - city.x();
                int lz = z - city.z();
                if (CityRoadNetwork.layout(this.cityVariantForSettlement(city))
                        .surface(lx, lz) != CityRoadNetwork.Surface.NONE) continue;
                PNWRoadNetwork.RoadSample road = this.roadNetwork.nearestRoad(x, z);
                if (road.isRoad() && road.distance() <= road.type().surfaceBlockRange()
                        && !isInsideSettlementFootprint(city, x, z)) continue;
                // A fractional floor rounds up: a floor of 70.5 puts the road top at 71, and a
                // floor of exactly 70.0 keeps 70.
                int y = (int) Math.ceil(cell.floor());
                int natural = this.computeTerrainHeight(x, z);
                // Clears from y + 1 to the higher of y + 8 and natural + 12. A road at 71 through
                // natural ground at 80 clears 72..92. These writes are not clamped to the chunk's
                // top Y.
                for (int h = y + 1; h <= Math.max(y + 8, natural + 12); h++) {
                    chunk.m_6978_(pos.m_122178_(x, h, z),
                            Blocks.f_50016_.m_49966_(), false);
                }
                // Backfills the four blocks under the road top so the road does not float over
                // lower natural ground.
                for (int h = y - 4; h < y; h++) {
                    chunk.m_6978_(pos.m_122178_(x, h, z),
                            Blocks.f_50069_.m_49966_(), false);
                }
                // Fractional floors get the alternate block state and whole floors get the road
                // surface block, so a 70.5 cell differs from a 70.0 cell beside it.
                BlockState state = cell.floor() != Math.floor(cell.floor())
                        ? Blocks.f_50708_.m_49966_()
                        : this.roadSurfaceBlock();
                chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
            }
        }
    }

    /**
     * Lays planned links for settlements whose template has an approach. Cells within a network
     * road's surface range are left alone, and the rest are cleared above, backfilled below and
     * topped at the cell floor.
     */
    private void renderVillageLinks(
            ChunkAccess chunk,
            List<PNWSettlementInfo> settlements,
            int minX,
            int minZ
    ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (PNWSettlementInfo village : settlements) {
            if (!PreparedSettlementPads.approach(village.templateId())) continue;
            for (VillageRoadLinks.Cell cell : VillageRoadLinks.plan(
                    this.seed(), village, this.baseLevel())) {
                int x = cell.x();
                int z = cell.z();
                int floor = cell.floor();
                if (x < minX || x > minX + 15 || z < minZ || z > minZ + 15) continue;
                PNWRoadNetwork.RoadSample road = this.roadNetwork.nearestRoad(x, z);
                if (road.isRoad() && road.distance() <= road.type().surfaceBlockRange()) continue;
                int natural = this.computeTerrainHeight(x, z);
                // The clearing top is capped at the chunk's highest Y. Example: floor 70 and
                // natural 74 clear 71..86, since max(78, 86) = 86.
                for (int y = floor + 1; y <= Math.min(chunk.m_151558_() - 1,
                        Math.max(floor + 8, natural + 12)); y++) {
                    chunk.m_6978_(pos.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), false);
                }
                // The backfill starts four blocks under the lower of natural and floor, clamped to
                // the chunk bottom. With floor 70 and natural 74 it covers 66..69.
                for (int y = Math.max(chunk.m_141937_(), Math.min(natural, floor) - 4); y < floor; y++) {
                    chunk.m_6978_(pos.m_122178_(x, y, z), Blocks.f_50493_.m_49966_(), false);
                }
                chunk.m_6978_(pos.m_122178_(x, floor, z), Blocks.f_50546_.m_49966_(), false);
            }
        }
    }

    /**
     * Layering for raw columns: Y up to minY + 4 takes the first state, up to minY + 14 the
     * second, and everything higher the third. With minY -64 that is -64..-60, -59..-50, then -49
     * upward.
     */
    private static BlockState fillStateForRawTerrain(int y, int minY) {
        if (y <= minY + BEDROCK_DEPTH) {
            return Blocks.f_50752_.m_49966_();
        }
        if (y <= minY + DEEPSLATE_DEPTH) {
            return Blocks.f_152550_.m_49966_();
        }
        return Blocks.f_50069_.m_49966_();
    }

    private static double normalize(double value) {
        return Math.max(0.0, Math.min(1.0, (value + 1.0) * 0.5));
    }

    /**
     * Clamps the input to 0..1 and returns 3x² - 2x³, which is flat at both ends. For example,
     * 0.25 gives 0.15625, 0.5 gives 0.5 and 0.75 gives 0.84375.
     */
    private static double smoothstep(double value) {
        double x = Math.max(0.0, Math.min(1.0, value));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Public query for sites inside an inclusive block box. A candidate is kept only if it is
     * outside every settlement footprint, village approach and regional city link. Each predicate
     * call re-reads the settlement list and re-plans the links.
     */
    public List<SurvivalSitePlanner.Site> survivalSitesInBounds(
            int minX, int maxX, int minZ, int maxZ) {
        return this.survivalSites.sites(minX, maxX, minZ, maxZ, (x, z) ->
                !isInsideSettlementFootprint(x, z)
                        && !isInsideVillageApproach(x, z)
                        && !isInsideRegionalCityLink(x, z));
    }

    /**
     * Tests a square around each planned link cell, extended by the cell width plus 2. A cell of
     * width 3 at (100, 200) covers X 95..105 and Z 195..205.
     */
    private boolean isInsideRegionalCityLink(int x, int z) {
        for (PNWSettlementInfo city : this.settlementDataStore.getSettlements(this.seed())) {
            if (!city.templateId().equals("city")) continue;
            for (CityRegionalRoads.Cell cell : CityRegionalRoads.plan(
                    this.seed(), city, this.baseLevel()).cells()) {
                if (Math.abs(cell.x() - x) <= cell.width() + 2
                        && Math.abs(cell.z() - z) <= cell.width() + 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any approach-template settlement's planned link passes within the margin of 2
     * blocks given to near().
     */
    private boolean isInsideVillageApproach(int x, int z) {
        for (PNWSettlementInfo village : this.settlementDataStore.getSettlements(this.seed())) {
            if (PreparedSettlementPads.approach(village.templateId())
                    && VillageRoadLinks.near(this.seed(), village,
                            this.baseLevel(), x, z, 2)) return true;
        }
        return false;
    }

    private boolean isInsideSettlementFootprint(int worldX, int worldZ) {
        return isInsideSettlementFootprint(this.settlementDataStore.getSettlements(seed()), worldX, worldZ);
    }

    private boolean isInsideSettlementFootprint(
            List<PNWSettlementInfo> settlements,
            int worldX,
            int worldZ
    ) {
        for (PNWSettlementInfo settlement : settlements) {
            if (isInsideSettlementFootprint(settlement, worldX, worldZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three footprint shapes, tried in order. A template with prepared pad bounds uses that
     * rectangle, with offsets read as minX, minZ, maxX, maxZ. A city uses the fixed CityPiece
     * rectangle. Anything else is a disc from the type's biome radius.
     */
    private boolean isInsideSettlementFootprint(PNWSettlementInfo settlement, int worldX, int worldZ) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        int[] prepared = PreparedSettlementPads.bounds(settlement.templateId());
        if (prepared != null) {
            return worldX >= settlement.x() + prepared[0]
                    && worldX <= settlement.x() + prepared[2]
                    && worldZ >= settlement.z() + prepared[1]
                    && worldZ <= settlement.z() + prepared[3];
        }
        if (type == PNWSettlementType.CITY) {
            return worldX >= settlement.x() + CityPiece.CITY_MIN_X
                    && worldX <= settlement.x() + CityPiece.CITY_MAX_X
                    && worldZ >= settlement.z() + CityPiece.CITY_MIN_Z
                    && worldZ <= settlement.z() + CityPiece.CITY_MAX_Z;
        }
        // An unrecognised settlement type falls back to a radius of 24.
        int radius = type == null ? 24 : type.getBiomeRadius();
        // Longs keep the squared distance from overflowing for far-apart coordinates. Example with
        // radius 24: dx 20 and dz 14 give 596 > 576, so the point is outside.
        long dx = settlement.x() - worldX;
        long dz = settlement.z() - worldZ;
        long distanceSq = dx * dx + dz * dz;
        long radiusSq = (long) radius * radius;
        return distanceSq <= radiusSq;
    }

    private PNWSettlementInfo cityFoundationAt(int worldX, int worldZ) {
        return cityFoundationAt(this.settlementDataStore.getSettlements(this.seed()), worldX, worldZ);
    }

    /**
     * Returns the first settlement in list order that is a city or has pad bounds and whose edge
     * distance is at least minus its blend width. With a width of 24, a point 24 blocks outside
     * still qualifies, and a point 25 blocks outside does not.
     */
    private PNWSettlementInfo cityFoundationAt(
            List<PNWSettlementInfo> settlements,
            int worldX,
            int worldZ
    ) {
        for (PNWSettlementInfo settlement : settlements) {
            if ((PNWSettlementType.byName(settlement.settlementType()) != PNWSettlementType.CITY
                    && PreparedSettlementPads.bounds(settlement.templateId()) == null)
                    || distanceToCityFoundationEdge(settlement, worldX, worldZ) < -foundationBlendWidth(settlement)) {
                continue;
            }
            return settlement;
        }
        return null;
    }

    /**
     * Interpolates from the natural height toward the foundation height by the blend. A blend of 1
     * gives the foundation height and 0 keeps the terrain. The result is rounded to the nearest
     * block.
     */
    private int applyCityFoundationHeight(
            PNWSettlementInfo cityFoundation,
            int worldX,
            int worldZ,
            int terrain
    ) {
        if (cityFoundation == null) {
            return terrain;
        }
        double blend = cityFoundationBlend(cityFoundation, worldX, worldZ);
        int foundationHeight = cityFoundationHeight(cityFoundation);
        return (int) Math.round(Mth.m_14139_(blend, terrain, foundationHeight));
    }

    /**
     * Prepared pads sit one block below the settlement Y without limits. Cities clamp the same
     * value into 64..88: a settlement at Y 95 gives 94, which becomes 88.
     */
    private int cityFoundationHeight(PNWSettlementInfo settlement) {
        if (PreparedSettlementPads.bounds(settlement.templateId()) != null) {
            return settlement.y() - 1;
        }
        return Mth.m_14045_(
                settlement.y() - 1,
                BASE_FLAT_MIN,
                BASE_FLAT_MAX + 12
        );
    }

    /**
     * Columns on the pad always get 1. Outside, t = (width + edge) / width with a negative edge.
     * Width 24 and edge -6 give 0.75, which smoothstep turns into 0.84375, while edge -24 gives 0
     * and leaves the natural height.
     */
    private double cityFoundationBlend(PNWSettlementInfo settlement, int worldX, int worldZ) {
        int edgeDistance = distanceToCityFoundationEdge(settlement, worldX, worldZ);
        if (isInsideCityFoundationPad(settlement, worldX, worldZ)) {
            return 1.0;
        }
        int width = foundationBlendWidth(settlement);
        double t = (double) (width + edgeDistance) / width;
        return smoothstep(Mth.m_14008_(t, 0.0, 1.0));
    }

    private boolean isInsideCityFoundationPad(
            PNWSettlementInfo settlement,
            int worldX,
            int worldZ
    ) {
        return distanceToCityFoundationEdge(settlement, worldX, worldZ) >= 0;
    }

    private static final int CITY_FOUNDATION_EDGE_BLEND = 24;

    /**
     * Prepared pads supply their own blend width per template. Cities use the fixed 24.
     */
    private int foundationBlendWidth(PNWSettlementInfo settlement) {
        return PreparedSettlementPads.bounds(settlement.templateId()) != null
                ? PreparedSettlementPads.edgeBlend(settlement.templateId())
                : CITY_FOUNDATION_EDGE_BLEND;
    }

    /**
     * Positive or zero inside the foundation (blocks to the nearest side), negative outside
     * (Chebyshev gap). For cities, each additional pad is folded in with max, so a point counts as
     * inside whichever rectangle it sits deepest in or is nearest to.
     */
    private int distanceToCityFoundationEdge(
            PNWSettlementInfo settlement,
            int worldX,
            int worldZ
    ) {
        int[] prepared = PreparedSettlementPads.bounds(settlement.templateId());
        if (prepared != null) {
            return distanceToRectangle(
                    worldX, worldZ,
                    settlement.x() + prepared[0],
                    settlement.z() + prepared[1],
                    settlement.x() + prepared[2],
                    settlement.z() + prepared[3]);
        }
        int edge = distanceToRectangle(
                worldX, worldZ,
                settlement.x() + CityPiece.CITY_MIN_X,
                settlement.z() + CityPiece.CITY_MIN_Z,
                settlement.x() + CityPiece.CITY_MAX_X,
                settlement.z() + CityPiece.CITY_MAX_Z);
        for (int[] r : CityPiece.additionalFoundationPads(
                cityVariantForSettlement(settlement))) {
            edge = Math.max(edge, distanceToRectangle(
                    worldX, worldZ,
                    settlement.x() + r[0], settlement.z() + r[1],
                    settlement.x() + r[2], settlement.z() + r[3]));
        }
        return edge;
    }

    /**
     * Example rectangle 0..10 on both axes: (3, 5) is inside and gives min(3, 7, 5, 5) = 3. (-4,
     * 12) is outside and gives -max(4, 2) = -4, the larger of the two axis gaps.
     */
    private static int distanceToRectangle(int x, int z, int minX, int minZ, int maxX, int maxZ) {
        if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
            return Math.min(Math.min(x - minX, maxX - x), Math.min(z - minZ, maxZ - z));
        }
        return -Math.max(
                x < minX ? minX - x : Math.max(0, x - maxX),
                z < minZ ? minZ - z : Math.max(0, z - maxZ)
        );
    }

    /**
     * Returns the same three states for every foundation column; the settlement and coordinates do
     * not affect the choice.
     */
    private BiomeSurfaceProfile cityFoundationSurface(
            PNWSettlementInfo cityFoundation,
            int worldX,
            int worldZ
    ) {
        return new BiomeSurfaceProfile(
                Blocks.f_50440_.m_49966_(),
                Blocks.f_50493_.m_49966_(),
                Blocks.f_50069_.m_49966_(),
                false
        );
    }

    /**
     * Reconciles the raw column built from natural height with the blended top. If natural ground
     * is higher, the blocks above the new top are cleared; if lower, the gap is filled with raw
     * layers. Natural 80 with top 72 clears 73..80, and natural 66 with top 72 fills 67..72.
     */
    private void prepareCityFoundationColumn(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            int worldX,
            int naturalTerrain,
            int topY,
            int worldZ,
            int minY,
            int maxY
    ) {
        int naturalTop = Mth.m_14045_(naturalTerrain, minY, maxY);
        if (naturalTop > topY) {
            for (int y = topY + 1; y <= naturalTop; y++) {
                chunk.m_6978_(mutable.m_122178_(worldX, y, worldZ), Blocks.f_50016_.m_49966_(), false);
            }
            return;
        }

        for (int y = naturalTop + 1; y <= topY; y++) {
            chunk.m_6978_(mutable.m_122178_(worldX, y, worldZ), fillStateForRawTerrain(y, minY), false);
        }
    }

    private double baseNoise(int x, int z, double scale) {
        return this.baseNoise.m_75408_(x / scale, 0.0, z / scale);
    }

    private double lakeNoise(int x, int z, double scale) {
        return this.lakeNoise.m_75408_(x / scale, 0.0, z / scale);
    }

    private double hillNoise(int x, int z, double scale) {
        return this.hillNoise.m_75408_(x / scale, 0.0, z / scale);
    }

    private double mountainNoise(int x, int z, double scale) {
        return this.mountainNoise.m_75408_(x / scale, 0.0, z / scale);
    }

    /**
     * Looks up "lastdays:" + id in the block registry. The fallback state is used when the lookup
     * returns null.
     */
    private BlockState modBlockOrFallback(String id, BlockState fallback) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse("lastdays:" + id));
        if (block != null) {
            return block.m_49966_();
        }
        return fallback;
    }

    private BlockState roadSurfaceBlock() {
        return modBlockOrFallback("block_asphalt0", Blocks.f_50497_.m_49966_());
    }

    /**
     * The axis picks which marked asphalt id is used, so east-west and other roads get different
     * centre blocks. The same fallback state covers both when the block is not found.
     */
    private BlockState roadCenterLineBlock(PNWRoadNetwork.RoadSample sample) {
        String blockId = sample.axis() == PNWRoadNetwork.RoadAxis.EAST_WEST
                ? "block_asphalt2"
                : "block_asphalt1";
        return modBlockOrFallback(blockId, Blocks.f_50498_.m_49966_());
    }

    private BlockState roadMarkedSurfaceBlock(
            PNWLandscapeSampler.Sample landscape,
            int worldX,
            int worldZ
    ) {
        PNWRoadNetwork.RoadSample sample = landscape.road();
        // Cells more than 0.65 from the centre line are plain asphalt, with an occasional patch of
        // a different block.
        if (sample.distance() > 0.65) {
            if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0xa5f1, 0.96, 34.0)) {
                return Blocks.f_50505_.m_49966_();
            }
            return roadSurfaceBlock();
        }

        // The dash pattern runs along the road's own axis. floorMod(coordinate, 12) <= 5 gives six
        // marked blocks then six plain ones. Coordinate -1 maps to 11 and stays plain, so the
        // pattern continues across zero.
        int coordinate = sample.axis() == PNWRoadNetwork.RoadAxis.EAST_WEST ? worldX : worldZ;
        int lanePattern = Math.floorMod(coordinate, 12);
        if (lanePattern <= 5) {
            return roadCenterLineBlock(sample);
        }
        return roadSurfaceBlock();
    }

    /**
     * Unpaved road types take the first state and paved types take the second.
     */
    private BlockState roadShoulderBlock(PNWRoadNetwork.RoadSample sample) {
        if (!sample.type().paved()) {
            return Blocks.f_50546_.m_49966_();
        }
        return Blocks.f_49994_.m_49966_();
    }

    /**
     * Road types without a sidewalk range reuse the shoulder choice, so asking for a sidewalk
     * never fails.
     */
    private BlockState roadSidewalkBlock(PNWRoadNetwork.RoadSample sample) {
        if (sample.type().sidewalkRange() <= 0) {
            return roadShoulderBlock(sample);
        }
        return modBlockOrFallback("block_border", Blocks.f_50470_.m_49966_());
    }

    /**
     * Mixes two asphalt variants by a surface patch test, each with its own fallback.
     */
    private BlockState roadParkingBlock(int worldX, int worldZ) {
        return this.landscapeSampler.surfacePatch(worldX, worldZ, 0x9a7e, 0.72, 18.0)
                ? modBlockOrFallback("block_asphalt4", Blocks.f_50498_.m_49966_())
                : modBlockOrFallback("block_asphalt0", Blocks.f_50497_.m_49966_());
    }

    /**
     * Dead ends and other alleys use different patch tests and mixes, and both share the same base
     * state outside the patch.
     */
    private BlockState roadAlleyBlock(PNWLandscapeSampler.Sample landscape, int worldX, int worldZ) {
        if (landscape.road().type() == PNWRoadNetwork.RoadType.DEAD_END) {
            return this.landscapeSampler.surfacePatch(worldX, worldZ, 0xdead, 0.62, 16.0)
                    ? Blocks.f_50652_.m_49966_()
                    : Blocks.f_49994_.m_49966_();
        }
        return this.landscapeSampler.surfacePatch(worldX, worldZ, 0xa11e, 0.70, 21.0)
                ? Blocks.f_50546_.m_49966_()
                : Blocks.f_49994_.m_49966_();
    }

    private BlockState roadBaseBlock() {
        return Blocks.f_152550_.m_49966_();
    }

    private BlockState legacyRoadsideBlock() {
        Block asphalt = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse("lastdays:block_asphalt0"));
        if (asphalt != null) {
            return asphalt.m_49966_();
        }
        return Blocks.f_152481_.m_49966_();
    }

    /**
     * Chooses the road profile by distance from the road centre and by road type, in order. Beyond
     * surfaceBlockRange the result is a sidewalk or shoulder. Alleys and dead ends get their mix.
     * Local streets beyond 1.4 get parking asphalt. Everything else gets marked asphalt.
     */
    private BiomeSurfaceProfile roadSurfaceProfile(
            PNWLandscapeSampler.Sample landscape,
            int worldX,
            int worldZ
    ) {
        PNWRoadNetwork.RoadSample sample = landscape.road();
        // The fallback passes the id "pnw_field", which matches none of the substrings tested in
        // surfaceProfileForLandscape, so such cells get the meadow profile.
        if (!sample.isRoad()) {
            return surfaceProfileForLandscape(landscape, "pnw_field", worldX, worldZ);
        }

        // Example with surfaceBlockRange 3 and sidewalkRange 2: distance 4.5 is within 5 and
        // becomes sidewalk, while 5.5 becomes shoulder. A road type with sidewalkRange 0 never
        // gets sidewalk.
        if (sample.distance() > sample.type().surfaceBlockRange()) {
            boolean sidewalk = sample.type().sidewalkRange() > 0
                    && sample.distance() <= sample.type().surfaceBlockRange() + sample.type().sidewalkRange();
            return new BiomeSurfaceProfile(
                    sidewalk ? roadSidewalkBlock(sample) : shoulderSurfaceBlock(landscape, worldX, worldZ),
                    Blocks.f_50546_.m_49966_(),
                    Blocks.f_50069_.m_49966_(),
                    false
            );
        }
        if (sample.type() == PNWRoadNetwork.RoadType.ALLEY
                || sample.type() == PNWRoadNetwork.RoadType.DEAD_END) {
            return new BiomeSurfaceProfile(
                    roadAlleyBlock(landscape, worldX, worldZ),
                    Blocks.f_49994_.m_49966_(),
                    Blocks.f_50069_.m_49966_(),
                    false
            );
        }
        if (sample.type() == PNWRoadNetwork.RoadType.LOCAL_STREET && sample.distance() > 1.4) {
            return new BiomeSurfaceProfile(
                    roadParkingBlock(worldX, worldZ),
                    roadBaseBlock(),
                    Blocks.f_50069_.m_49966_(),
                    false
            );
        }
        return new BiomeSurfaceProfile(
                roadMarkedSurfaceBlock(landscape, worldX, worldZ),
                roadBaseBlock(),
                Blocks.f_50069_.m_49966_(),
                false
        );
    }

    /**
     * Two patch tests are tried in order and the first hit wins. Columns outside both fall back to
     * the road type's shoulder block.
     */
    private BlockState shoulderSurfaceBlock(
            PNWLandscapeSampler.Sample landscape,
            int worldX,
            int worldZ
    ) {
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x501d, 0.68, 27.0)) {
            return Blocks.f_50546_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x601d, 0.72, 19.0)) {
            return Blocks.f_50440_.m_49966_();
        }
        return roadShoulderBlock(landscape.road());
    }

    /**
     * Matches biome ids by substring in a fixed order, and the first match wins. Roadside comes
     * first, then lake or shore, then contaminated landcover or dead forest, then forest, then
     * wasteland, then meadow. Contaminated landcover therefore overrides a forest biome but not a
     * roadside, lake or shore biome.
     */
    private BiomeSurfaceProfile surfaceProfileForLandscape(
            PNWLandscapeSampler.Sample landscape,
            String biomeId,
            int worldX,
            int worldZ
    ) {
        if (biomeId.contains("pnw_roadside")) {
            return new BiomeSurfaceProfile(
                    roadsideSurfaceBlock(worldX, worldZ),
                    Blocks.f_50546_.m_49966_(),
                    Blocks.f_50493_.m_49966_(),
                    true
            );
        }
        if (biomeId.contains("pnw_lake") || biomeId.contains("pnw_shore")) {
            return new BiomeSurfaceProfile(
                    shoreSurfaceBlock(worldX, worldZ),
                    Blocks.f_220864_.m_49966_(),
                    Blocks.f_49994_.m_49966_(),
                    false
            );
        }
        if (landscape.landcover() == PNWLandscapeSampler.Landcover.CONTAMINATED
                || biomeId.contains("pnw_dead_forest")) {
            return new BiomeSurfaceProfile(
                    contaminatedSurfaceBlock(worldX, worldZ),
                    Blocks.f_50546_.m_49966_(),
                    Blocks.f_50493_.m_49966_(),
                    false
            );
        }
        if (biomeId.contains("pnw_dense_forest") || biomeId.contains("pnw_forest")) {
            return new BiomeSurfaceProfile(
                    forestSurfaceBlock(worldX, worldZ),
                    Blocks.f_50493_.m_49966_(),
                    Blocks.f_50493_.m_49966_(),
                    false
            );
        }
        if (biomeId.contains("pnw_wasteland")) {
            return new BiomeSurfaceProfile(
                    disturbedSurfaceBlock(worldX, worldZ),
                    Blocks.f_50546_.m_49966_(),
                    Blocks.f_50069_.m_49966_(),
                    false
            );
        }
        return new BiomeSurfaceProfile(
                meadowSurfaceBlock(worldX, worldZ),
                Blocks.f_50493_.m_49966_(),
                Blocks.f_50069_.m_49966_(),
                false
        );
    }

    /**
     * The patch tests below run in order and the first hit decides the top block. A column in
     * neither patch takes the default state. The other surface pickers that follow work the same
     * way.
     */
    private BlockState meadowSurfaceBlock(int worldX, int worldZ) {
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x11, 0.88, 48.0)) {
            return Blocks.f_50546_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x12, 0.90, 36.0)) {
            return Blocks.f_152544_.m_49966_();
        }
        return Blocks.f_50440_.m_49966_();
    }

    private BlockState forestSurfaceBlock(int worldX, int worldZ) {
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x21, 0.72, 58.0)) {
            return Blocks.f_50599_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x22, 0.86, 34.0)) {
            return Blocks.f_152544_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x23, 0.88, 29.0)) {
            return Blocks.f_50546_.m_49966_();
        }
        return Blocks.f_50440_.m_49966_();
    }

    private BlockState disturbedSurfaceBlock(int worldX, int worldZ) {
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x31, 0.72, 41.0)) {
            return Blocks.f_49994_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x32, 0.82, 27.0)) {
            return Blocks.f_220864_.m_49966_();
        }
        return Blocks.f_50546_.m_49966_();
    }

    private BlockState contaminatedSurfaceBlock(int worldX, int worldZ) {
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x41, 0.82, 31.0)) {
            return Blocks.f_50730_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x42, 0.72, 35.0)) {
            return Blocks.f_220864_.m_49966_();
        }
        return Blocks.f_50546_.m_49966_();
    }

    private BlockState shoreSurfaceBlock(int worldX, int worldZ) {
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x51, 0.76, 44.0)) {
            return Blocks.f_49994_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x52, 0.84, 38.0)) {
            return Blocks.f_49992_.m_49966_();
        }
        return Blocks.f_50440_.m_49966_();
    }

    private BlockState roadsideSurfaceBlock(int worldX, int worldZ) {
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x61, 0.82, 24.0)) {
            return Blocks.f_49994_.m_49966_();
        }
        if (this.landscapeSampler.surfacePatch(worldX, worldZ, 0x62, 0.80, 32.0)) {
            return Blocks.f_50546_.m_49966_();
        }
        return Blocks.f_50440_.m_49966_();
    }

    /**
     * Renders every settlement whose footprint box overlaps this chunk. Each one is drawn through
     * a placer clipped to the chunk, so a large settlement is built piece by piece as its chunks
     * generate.
     */
    private void renderChunkLocalSettlement(
            WorldGenRegion region,
            ChunkAccess chunk,
            List<PNWSettlementInfo> settlements,
            int minX,
            int minZ
    ) {
        int maxX = minX + 15;
        int maxZ = minZ + 15;

        for (PNWSettlementInfo settlement : settlements) {
            if (!intersectsSettlementFootprint(settlement, minX, maxX, minZ, maxZ)) {
                continue;
            }
            // The random depends only on the seed and the settlement position, so every chunk that
            // renders part of the same settlement starts from the same sequence.
            RandomSource random = RandomSource.m_216335_(
                    this.seed ^ settlement.x() * 31415L ^ settlement.z() * 2654L
            );
            renderSettlementTemplate(settlement, region, minX, maxX, minZ, maxZ, random);
        }
    }

    /**
     * Dispatches each event the planner returns for this chunk to its builder by type. The
     * builders place blocks only through setEventBlock, which clips to the chunk.
     */
    private void renderRoadsideEvents(ChunkAccess chunk, int minX, int minZ) {
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        for (PNWRoadsideEventPlanner.Event event : this.roadsideEventPlanner.eventsForChunk(
                chunkX, chunkZ, minX, maxX, minZ, maxZ)) {
            switch (event.type()) {
                case BROKEN_CAR -> placeBrokenCar(chunk, mutable, event, minX, maxX, minZ, maxZ);
                case WRECK -> placeWreck(chunk, mutable, event, minX, maxX, minZ, maxZ);
                case CAMP -> placeCamp(chunk, mutable, event, minX, maxX, minZ, maxZ);
                case CHECKPOINT -> placeRoadCheckpoint(chunk, mutable, event, minX, maxX, minZ, maxZ);
                case BILLBOARD -> placeBillboard(chunk, mutable, event, minX, maxX, minZ, maxZ);
                case CLUTTER -> placeRoadClutter(chunk, mutable, event, minX, maxX, minZ, maxZ);
            }
        }
    }

    /**
     * Lays out a car in event-relative coordinates. The body runs five blocks along the road at
     * across 0 and three blocks at across -1. Four blocks mark the ends of the body at across -2
     * and +1, with a few more objects set above it.
     */
    private void placeBrokenCar(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            PNWRoadsideEventPlanner.Event event,
            int minX,
            int maxX,
            int minZ,
            int maxZ
    ) {
        setEventBlock(chunk, mutable, event, 0, 2, 1, modBlockOrFallback("block_suitcase", Blocks.f_50087_.m_49966_()), minX, maxX, minZ, maxZ);
        BlockState body = carBodyBlock(event);
        for (int along = -2; along <= 2; along++) {
            setEventBlock(chunk, mutable, event, along, 0, 1, body, minX, maxX, minZ, maxZ);
            if (along > -2 && along < 2) {
                setEventBlock(chunk, mutable, event, along, -1, 1, body, minX, maxX, minZ, maxZ);
            }
        }
        setEventBlock(chunk, mutable, event, -1, -1, 2, Blocks.f_50208_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 1, -1, 2, Blocks.f_50208_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, -2, -2, 1, Blocks.f_50505_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 2, -2, 1, Blocks.f_50505_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, -2, 1, 1, Blocks.f_50505_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 2, 1, 1, Blocks.f_50505_.m_49966_(), minX, maxX, minZ, maxZ);
    }

    /**
     * A wreck is a broken car plus a row of blocks at across 3, placed every second block from -4
     * to 4 at the surface level itself, and three props beside it.
     */
    private void placeWreck(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            PNWRoadsideEventPlanner.Event event,
            int minX,
            int maxX,
            int minZ,
            int maxZ
    ) {
        placeBrokenCar(chunk, mutable, event, minX, maxX, minZ, maxZ);
        for (int along = -4; along <= 4; along += 2) {
            setEventBlock(chunk, mutable, event, along, 3, 0, Blocks.f_49994_.m_49966_(), minX, maxX, minZ, maxZ);
        }
        setEventBlock(chunk, mutable, event, -3, 2, 1, modBlockOrFallback("block_trash_bin", Blocks.f_50256_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 3, 2, 1, modBlockOrFallback("block_suitcase", Blocks.f_50087_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 0, 4, 1, modBlockOrFallback("block_utility_crate", Blocks.f_50618_.m_49966_()), minX, maxX, minZ, maxZ);
    }

    private void placeCamp(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            PNWRoadsideEventPlanner.Event event,
            int minX,
            int maxX,
            int minZ,
            int maxZ
    ) {
        setEventBlock(chunk, mutable, event, -2, 1, 1, modBlockOrFallback("block_tent", Blocks.f_50107_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 1, 0, 1, modBlockOrFallback("block_bonfire", Blocks.f_50683_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 3, 1, 1, modBlockOrFallback("block_wooden_chest", Blocks.f_50087_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 2, 3, 1, Blocks.f_49999_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, -4, 0, 1, Blocks.f_50000_.m_49966_(), minX, maxX, minZ, maxZ);
    }

    /**
     * A checkpoint places five posts at along -4, -2, 0, 2 and 4 across the road line, plus
     * flanking blocks and props at across 1 and 2.
     */
    private void placeRoadCheckpoint(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            PNWRoadsideEventPlanner.Event event,
            int minX,
            int maxX,
            int minZ,
            int maxZ
    ) {
        for (int along = -4; along <= 4; along += 2) {
            setEventBlock(chunk, mutable, event, along, 0, 1, Blocks.f_50132_.m_49966_(), minX, maxX, minZ, maxZ);
        }
        setEventBlock(chunk, mutable, event, -2, 1, 1, Blocks.f_50183_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 2, 1, 1, Blocks.f_50183_.m_49966_(), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, -4, 2, 1, modBlockOrFallback("block_utility_crate", Blocks.f_50618_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 4, 2, 1, modBlockOrFallback("block_trash_bin", Blocks.f_50256_.m_49966_()), minX, maxX, minZ, maxZ);
    }

    /**
     * Two four-high posts at along -3 and 3 hold a nine-wide board at heights 5 and 6. The top
     * row's stripes cycle with position through billboardStripe.
     */
    private void placeBillboard(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            PNWRoadsideEventPlanner.Event event,
            int minX,
            int maxX,
            int minZ,
            int maxZ
    ) {
        for (int y = 1; y <= 4; y++) {
            setEventBlock(chunk, mutable, event, -3, 1, y, Blocks.f_50132_.m_49966_(), minX, maxX, minZ, maxZ);
            setEventBlock(chunk, mutable, event, 3, 1, y, Blocks.f_50132_.m_49966_(), minX, maxX, minZ, maxZ);
        }
        for (int along = -4; along <= 4; along++) {
            setEventBlock(chunk, mutable, event, along, 1, 5, Blocks.f_50705_.m_49966_(), minX, maxX, minZ, maxZ);
            setEventBlock(chunk, mutable, event, along, 1, 6, billboardStripe(event, along), minX, maxX, minZ, maxZ);
        }
        setEventBlock(chunk, mutable, event, 0, 2, 4, Blocks.f_50681_.m_49966_(), minX, maxX, minZ, maxZ);
    }

    private void placeRoadClutter(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            PNWRoadsideEventPlanner.Event event,
            int minX,
            int maxX,
            int minZ,
            int maxZ
    ) {
        setEventBlock(chunk, mutable, event, 0, 0, 1, modBlockOrFallback("block_trash_bin", Blocks.f_50256_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, 2, 1, 1, modBlockOrFallback("block_suitcase", Blocks.f_50087_.m_49966_()), minX, maxX, minZ, maxZ);
        setEventBlock(chunk, mutable, event, -2, 1, 0, Blocks.f_49994_.m_49966_(), minX, maxX, minZ, maxZ);
        // Java's remainder can be negative for a negative XOR, but the test only compares it with
        // zero. Example: x 5 and z 6 give 3, so the extra block is placed.
        if ((event.x() ^ event.z()) % 3 == 0) {
            setEventBlock(chunk, mutable, event, 3, -1, 1, modBlockOrFallback("block_lamppost", Blocks.f_50681_.m_49966_()), minX, maxX, minZ, maxZ);
        }
    }

    /**
     * Maps road-relative offsets to world coordinates and writes the state at natural terrain
     * height plus yOffset. Writes outside this chunk, inside settlement footprints or village
     * approaches, or outside the chunk's Y range are dropped. Storage blocks also get a registered
     * block entity with a loot table.
     */
    private void setEventBlock(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            PNWRoadsideEventPlanner.Event event,
            int along,
            int across,
            int yOffset,
            BlockState state,
            int minX,
            int maxX,
            int minZ,
            int maxZ
    ) {
        // East-west events run along X with across on Z, and every other axis swaps the two. An
        // event at (100, 200) with along 2 and across -1 lands at (102, 199) east-west, or at (99,
        // 202) otherwise.
        int worldX = event.axis() == PNWRoadNetwork.RoadAxis.EAST_WEST
                ? event.x() + along
                : event.x() + across;
        int worldZ = event.axis() == PNWRoadNetwork.RoadAxis.EAST_WEST
                ? event.z() + across
                : event.z() + along;
        if (worldX < minX || worldX > maxX || worldZ < minZ || worldZ > maxZ
                || isInsideSettlementFootprint(worldX, worldZ)
                || isInsideVillageApproach(worldX, worldZ)) {
            return;
        }
        // Uses the natural height, not the foundation-adjusted one. yOffset 0 replaces the surface
        // block itself and 1 sits on top of it: terrain 70 with yOffset 5 writes at 75.
        int surfaceY = Math.max(chunk.m_141937_(), Math.min(chunk.m_151558_() - 1, computeTerrainHeight(worldX, worldZ)));
        int y = surfaceY + yOffset;
        if (y <= chunk.m_141937_() || y >= chunk.m_151558_()) {
            return;
        }
        // A separate position copy is taken because the mutable position is reused for every
        // write, while the block entity built next keeps the position it is given.
        BlockPos position = mutable.m_122178_(worldX, y, worldZ).m_7949_();
        chunk.m_6978_(position, state, false);
        if (state.m_60734_() instanceof StorageBlock block) {
            StorageBlockEntity tile = (StorageBlockEntity) block.m_142194_(position, state);
            // Checkpoint and camp storage use fixed tables whatever the block. Other events use
            // the block's own generated table, and a null table marks the container without one.
            ResourceLocation table = event.type() == PNWRoadsideEventType.CHECKPOINT
                    ? ResourceLocation.parse("lastdays:storage/police_station")
                    : event.type() == PNWRoadsideEventType.CAMP
                            ? ResourceLocation.parse("lastdays:storage/hunting")
                            : block.generatedLootTable();
            if (table != null) {
                tile.markWorldContainer(table);
            } else {
                tile.markWorldContainer();
            }
            chunk.m_142169_(tile);
        }
    }

    /**
     * Picks one of four body states from the event position: floorMod(31x + 17z, 4). Position (1,
     * 1) gives 48 mod 4 = 0, the first case. floorMod keeps negative coordinates in 0..3.
     */
    private static BlockState carBodyBlock(PNWRoadsideEventPlanner.Event event) {
        return switch (Math.floorMod(event.x() * 31 + event.z() * 17, 4)) {
            case 0 -> Blocks.f_50301_.m_49966_();
            case 1 -> Blocks.f_50497_.m_49966_();
            case 2 -> Blocks.f_50298_.m_49966_();
            default -> Blocks.f_50288_.m_49966_();
        };
    }

    /**
     * Adding along makes the stripe pattern step one state per block and repeat every five blocks
     * across the board.
     */
    private static BlockState billboardStripe(PNWRoadsideEventPlanner.Event event, int along) {
        return switch (Math.floorMod(event.x() + event.z() + along, 5)) {
            case 0 -> Blocks.f_50542_.m_49966_();
            case 1 -> Blocks.f_50498_.m_49966_();
            case 2 -> Blocks.f_50291_.m_49966_();
            case 3 -> Blocks.f_50301_.m_49966_();
            default -> Blocks.f_50505_.m_49966_();
        };
    }

    /**
     * Inclusive box overlap test. Disc settlements use their bounding square, which also admits
     * corners the disc itself misses. Cities and pad templates use the placement bounds from
     * settlementMinX and its siblings.
     */
    private boolean intersectsSettlementFootprint(PNWSettlementInfo settlement, int minX, int maxX, int minZ, int maxZ) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        if (type != PNWSettlementType.CITY
                && PreparedSettlementPads.bounds(settlement.templateId()) == null) {
            int radius = type == null ? 24 : type.getBiomeRadius();
            return maxX >= settlement.x() - radius
                    && minX <= settlement.x() + radius
                    && maxZ >= settlement.z() - radius
                    && minZ <= settlement.z() + radius;
        }

        return maxX >= settlementMinX(settlement)
                && minX <= settlementMaxX(settlement)
                && maxZ >= settlementMinZ(settlement)
                && minZ <= settlementMaxZ(settlement);
    }

    /**
     * Builds the piece and places it through a placer clipped to the chunk but aware of the whole
     * settlement bounds. A successful placement gets the ruin pass, and a journal entry is written
     * in every case.
     */
    private void renderSettlementTemplate(
            PNWSettlementInfo settlement,
            WorldGenRegion region,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            RandomSource random
    ) {
        StructurePiece piece = settlementPiece(settlement);
        StructurePlacer placer = new ClippedStructurePlacer(
                region,
                new BlockPos(settlement.x(), settlement.y(), settlement.z()),
                minX,
                maxX,
                minZ,
                maxZ,
                settlementMinX(settlement),
                settlementMaxX(settlement),
                settlementMinZ(settlement),
                settlementMaxZ(settlement),
                random
        );
        try (StructurePlacementTrace trace = StructurePlacementTrace.begin()) {
            try {
                // A template id with no matching piece is recorded as a rejection, and no
                // placement result is set on the trace.
                if (piece == null) {
                    placer.reject("unknown_template", 0, 0, 0);
                } else {
                    boolean placed = placer.placePiece(piece, random);
                    trace.result(placed);
                    if (placed) {
                        RuinedStructurePass.applyIfSupported(piece, placer, random);
                    }
                }
            } catch (RuntimeException | Error exception) {
                // The exception is recorded on the trace and rethrown, so generation still fails
                // while the finally block below writes the outcome to the journal.
                trace.exception(exception);
                throw exception;
            } finally {
                // The snapshot is keyed by chunk coordinates: minX -32 gives chunk -2. Piece
                // parameters are copied under "Parameters" only when a piece exists.
                CompoundTag outcome = trace.snapshot(minX >> 4, minZ >> 4);
                CompoundTag parameters = new CompoundTag();
                if (piece != null) {
                    piece.generationParameters().forEach(parameters::m_128359_);
                }
                outcome.m_128365_("Parameters", parameters);
                StructureGenerationJournal.placement(
                        region.m_6018_(),
                        this.seed(),
                        settlement,
                        settlementMinX(settlement),
                        settlementMinZ(settlement),
                        settlementMaxX(settlement),
                        settlementMaxZ(settlement),
                        outcome
                );
            }
        }
    }

    /**
     * Cities take the variant-specific structure bounds, prepared templates their placement
     * bounds, and everything else the type radius (24 when the type is unknown). The three
     * siblings below follow the same order for max X, min Z and max Z.
     */
    private int settlementMinX(PNWSettlementInfo settlement) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        if (type == PNWSettlementType.CITY) {
            return settlement.x() + CityPiece.structureBounds(
                    this.cityVariantForSettlement(settlement))[0];
        }
        int[] prepared = PreparedSettlementPads.placementBounds(settlement.templateId());
        if (prepared != null) {
            return settlement.x() + prepared[0];
        }
        int radius = type == null ? 24 : type.getBiomeRadius();
        return settlement.x() - radius;
    }

    private int settlementMaxX(PNWSettlementInfo settlement) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        if (type == PNWSettlementType.CITY) {
            return settlement.x() + CityPiece.structureBounds(
                    this.cityVariantForSettlement(settlement))[2];
        }
        int[] prepared = PreparedSettlementPads.placementBounds(settlement.templateId());
        if (prepared != null) {
            return settlement.x() + prepared[2];
        }
        int radius = type == null ? 24 : type.getBiomeRadius();
        return settlement.x() + radius;
    }

    private int settlementMinZ(PNWSettlementInfo settlement) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        if (type == PNWSettlementType.CITY) {
            return settlement.z() + CityPiece.structureBounds(
                    this.cityVariantForSettlement(settlement))[1];
        }
        int[] prepared = PreparedSettlementPads.placementBounds(settlement.templateId());
        if (prepared != null) {
            return settlement.z() + prepared[1];
        }
        int radius = type == null ? 24 : type.getBiomeRadius();
        return settlement.z() - radius;
    }

    private int settlementMaxZ(PNWSettlementInfo settlement) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        if (type == PNWSettlementType.CITY) {
            return settlement.z() + CityPiece.structureBounds(
                    this.cityVariantForSettlement(settlement))[3];
        }
        int[] prepared = PreparedSettlementPads.placementBounds(settlement.templateId());
        if (prepared != null) {
            return settlement.z() + prepared[3];
        }
        int radius = type == null ? 24 : type.getBiomeRadius();
        return settlement.z() + radius;
    }

    /**
     * Cities are chosen by settlement type before the template id is read. Other settlements map
     * by template id, and an unknown id yields null, which renderSettlementTemplate rejects as
     * "unknown_template".
     */
    private StructurePiece settlementPiece(PNWSettlementInfo settlement) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        if (type == PNWSettlementType.CITY) {
            return new CityPiece(cityVariantForSettlement(settlement));
        }
        return switch (settlement.templateId()) {
            case "village", "village_hunting", "village_refuge" -> new VillagePiece(
                    VillagePiece.variant(settlement.templateId()));
            case "abandoned_house" -> new AbandonedHousePiece(type == PNWSettlementType.FOREST_POI);
            case "abandoned_shop" -> new AbandonedShopPiece();
            case "police_outpost" -> new PoliceOutpostPiece();
            case "military_outpost" -> new MilitaryOutpostPiece();
            case "laboratory" -> new LaboratoryPiece();
            case "military_base" -> new MilitaryBasePiece();
            case "metro_entrance" -> new MetroEntrancePiece();
            case "fourstorey_house" -> new FourstoreyHousePiece();
            case "eightstorey_house" -> new EightstoreyHousePiece();
            case "shop" -> new ShopPiece();
            case "bank" -> new BankPiece();
            case "hospital" -> new HospitalPiece();
            case "police_station" -> new PoliceStationPiece();
            case "square" -> new SquarePiece();
            case "gas_station" -> new GasStationPiece();
            case "school" -> new SchoolPiece();
            case "warehouse" -> new WarehousePiece();
            case "fire_station" -> new FireStationPiece();
            case "supermarket" -> new SupermarketPiece();
            case "shelter" -> new ShelterPiece();
            case "metro" -> new MetroPiece();
            case "metro_station" -> new MetroStationPiece();
            // The variant uses the same seed and position mixing as the settlement random, so it
            // is fixed for a given settlement. floorMod keeps it within 0..VARIANTS - 1 even when
            // the hash is negative.
            case "airfield" -> new AirfieldPiece(Math.floorMod(
                    Long.hashCode(this.seed() ^ settlement.x() * 31415L
                            ^ settlement.z() * 2654L), AirfieldPiece.VARIANTS));
            case "hangar" -> new AirfieldHangarPiece();
            case "hangar_building" -> new HangarBuildingPiece();
            case "barrack" -> new AirfieldBarrackPiece();
            default -> null;
        };
    }

    /**
     * Public entry for planning settlements around a chunk outside the generation stages.
     */
    public void planNavigationRegion(int chunkX, int chunkZ) {
        this.settlementPlanner.ensurePlannedForChunk(chunkX, chunkZ);
    }

    /**
     * The variant depends only on the seed and the settlement position, so bounds, road layout and
     * the city piece all agree on it.
     */
    public int cityVariantForSettlement(PNWSettlementInfo settlement) {
        return CityPiece.variantFor(this.seed, settlement.x(), settlement.z());
    }

    /**
     * Places at most one tree or brush per column. Columns inside footprints or village
     * approaches, on road cells, or too close to the chunk's bottom or top get nothing.
     */
    private void placeVegetation(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            List<PNWSettlementInfo> settlements,
            PNWLandscapeSampler.Sample landscape,
            int worldX,
            int topY,
            int worldZ,
            int minY,
            int maxY
    ) {
        // The +8 margin applies even to brush, which needs only one block.
        if (isInsideSettlementFootprint(settlements, worldX, worldZ)
                || isInsideVillageApproach(worldX, worldZ)
                || topY <= minY || topY + 8 >= maxY
                || landscape.roadInfluence() == PNWLandscapeSampler.RoadInfluence.ROAD) {
            return;
        }

        if (chunk.m_8055_(mutable.m_122178_(worldX, topY + 1, worldZ)).m_60819_().m_76170_()) {
            return;
        }

        // Trees are kept out of foundation blend bands as well as footprints; brush is still
        // allowed there. Forest and dense forest landcover choose the first brush state and other
        // landcover the second.
        if (this.landscapeSampler.isTreeCandidate(worldX, worldZ)
                && cityFoundationAt(settlements, worldX, worldZ) == null) {
            placeTallConifer(chunk, mutable, worldX, topY + 1, worldZ, maxY);
        } else if (this.landscapeSampler.isBrushCandidate(worldX, worldZ)) {
            BlockState brush = landscape.landcover() == PNWLandscapeSampler.Landcover.FOREST
                    || landscape.landcover() == PNWLandscapeSampler.Landcover.DENSE_FOREST
                    ? Blocks.f_50035_.m_49966_()
                    : Blocks.f_50034_.m_49966_();
            chunk.m_6978_(mutable.m_122178_(worldX, topY + 1, worldZ), brush, false);
        }
    }

    /**
     * Builds a conifer entirely inside this chunk. The trunk is 14 to 20 blocks, the crown is
     * layered and tapers to a tip two blocks above the trunk height, and the size comes from
     * position alone.
     */
    private void placeTallConifer(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos mutable,
            int worldX,
            int baseY,
            int worldZ,
            int maxY
    ) {
        int localX = worldX & 15;
        int localZ = worldZ & 15;
        // The crown reaches three blocks from the trunk, so trunks stay at local 3..12. Every
        // write then falls within 0..15 of this chunk.
        if (localX < 3 || localX > 12 || localZ < 3 || localZ > 12) {
            return;
        }

        // floorMod keeps the result in 0..6 even if the multiplications overflow, giving heights
        // 14 through 20.
        int height = 14 + Math.floorMod(worldX * 734287 + worldZ * 912931, 7);
        // Example: base 300 and height 18 give 320 >= 319, so the tree is skipped rather than cut
        // off.
        if (baseY + height + 2 >= maxY) {
            return;
        }

        for (int y = 0; y < height; y++) {
            chunk.m_6978_(mutable.m_122178_(worldX, baseY + y, worldZ),
                    Blocks.f_50000_.m_49966_(), false);
        }

        // Example with height 17: the crown runs y 5..18. Y 17 and 18 get radius 1, y 6, 9 and 12
        // get radius 3 (divisible by 3 and below 15), and the rest get radius 2.
        int crownStart = Math.max(5, height / 3);
        for (int y = crownStart; y <= height + 1; y++) {
            int fromTop = height + 1 - y;
            int radius;
            if (fromTop <= 1) {
                radius = 1;
            } else if (y < height - 2 && y % 3 == 0) {
                radius = 3;
            } else {
                radius = 2;
            }

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Offsets with |dx| + |dz| greater than radius + 1 are dropped: radius 2 loses
                    // its (±2, ±2) corners and radius 1 keeps its full 3x3. The centre is skipped
                    // up to the trunk height so leaves do not replace trunk blocks.
                    int manhattan = Math.abs(dx) + Math.abs(dz);
                    if (manhattan > radius + 1
                            || (radius == 3 && Math.abs(dx) == 3 && Math.abs(dz) == 3)
                            || (dx == 0 && dz == 0 && y <= height)) {
                        continue;
                    }
                    chunk.m_6978_(
                            mutable.m_122178_(worldX + dx, baseY + y, worldZ + dz),
                            Blocks.f_50051_.m_49966_(),
                            false
                    );
                }
            }
        }

        // Adds one more crown block directly above the top crown layer, at height + 2.
        chunk.m_6978_(mutable.m_122178_(worldX, baseY + height + 2, worldZ),
                Blocks.f_50051_.m_49966_(), false);
    }

    /**
     * Three states for a column: top is written at the surface Y, subsurface fills the layers just
     * beneath, and deep is for layers beyond UNDER_DIRT_DEPTH. The last component is true only in
     * the roadside biome profile.
     */
    private record BiomeSurfaceProfile(
            BlockState top,
            BlockState subsurface,
            BlockState deep,
            boolean isRoad
    ) {
    }

}
