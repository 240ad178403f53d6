/*
 * Samples the terrain on a square grid of points, classifies each point, and reports the totals as
 * chat lines, a JSON file and a CSV file. A command resolves a centre and level, then scan walks
 * the grid. Each point goes through WorldgenScanAccumulator.addPoint, which reads cached heights,
 * biomes, masks and slopes from a ScanContext and optionally probes the road network and the
 * settlement list. toResult freezes the counters, and writeJson, writeCsv and sendSummary report
 * them. A startup autoscan does the same work across server ticks through the static
 * autoscanSession: onServerStarted creates it, and onServerTick advances it by a fixed point
 * budget through every ScanMode in turn.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.PNWRoadNetwork;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "lastdays",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class PNWWorldgenDebugCommands {

    /**
     * Turns each WorldgenScanResult into indented JSON for writeJson; the CSV export is built by
     * hand in writeCsv instead.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Timestamps in file names have one-second resolution. Two exports of the same mode, radius
     * and step within one second get the same name, and Files.writeString replaces the earlier
     * file.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the server locale, so a CSV cell
     * never holds a comma from a number; for example 100.0 * 1 / 3 prints as "33.33".
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Used when a command omits arguments: radius 160 with step 16 gives 21 x values by 21 z
     * values, 441 points in all.
     */
    private static final int DEFAULT_RADIUS = 160;
    private static final int DEFAULT_STEP = 16;
    /**
     * These bounds are enforced twice: by the Brigadier integer arguments in regionCommand and by
     * the clamp in parsePositiveInt for the autoscan system properties.
     */
    private static final int MIN_RADIUS = 4;
    private static final int MAX_RADIUS = 10_000;
    private static final int MIN_STEP = 1;
    private static final int MAX_STEP = 256;

    /**
     * Divisor for Math.floorDiv when grouping sample points into chunk summaries.
     */
    private static final int CHUNK_SIZE = 16;
    /**
     * hasRoadNeighbor probes offsets from -8 to 8 in steps of 4, which is -8, -4, 0, 4 and 8 on
     * each axis. That is a 5 x 5 pattern minus the centre, 24 probes per road point.
     */
    private static final int ROAD_NEIGHBOR_STEP = 4;
    private static final int ROAD_NEIGHBOR_REACH = 8;
    /**
     * A road point whose cached slope is at least this many blocks counts as a cliff road.
     */
    private static final int ROAD_CLIFF_DELTA = 6;
    /**
     * Percent thresholds for the PASS/FAIL lines: at least 60% of points must be FLAT, and road
     * breaks may be at most 2% of road points.
     */
    private static final double FLAT_PASS_MIN = 60.0;
    private static final double ROAD_BREAK_WARNING_PERCENT = 2.0;
    /**
     * Compared against the integer slope, so a slope of 6 or more marks a settlement point as
     * steep.
     */
    private static final double SETTLEMENT_STEEP_WARN_SLOPE = 6.0;
    /**
     * Start value and multiplier of the terrainSignature hash, which is built by the hashUpdate
     * overloads.
     */
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 1099511628211L;
    /**
     * Lower bound on the radius within which a grid point counts as inside its nearest settlement.
     */
    private static final int DEFAULT_SETTLEMENT_RADIUS = 24;
    /**
     * Names of JVM system properties read with System.getProperty, for example a
     * -Dpnw.autoscan=true launch flag. Both the autoscan property and the startup property must be
     * "true" for a startup scan to run.
     */
    private static final String AUTO_SCAN_PROP = "pnw.autoscan";
    private static final String AUTO_SCAN_RADIUS_PROP = "pnw.autoscan.radius";
    private static final String AUTO_SCAN_STEP_PROP = "pnw.autoscan.step";
    private static final String AUTO_SCAN_STARTUP_PROP = "pnw.autoscan.startup";
    private static final String AUTO_SCAN_EXTENDED_STARTUP_PROP = "pnw.autoscan.extendedStartup";
    /**
     * Unless extended startup is allowed, startup scans are limited to radius 768 and a step of at
     * least 16. The tick driver processes at most 768 grid points per server tick.
     */
    private static final int AUTO_SCAN_MAX_STARTUP_RADIUS = 768;
    private static final int AUTO_SCAN_MIN_STARTUP_STEP = 16;
    private static final int AUTO_SCAN_POINTS_PER_TICK = 768;
    /**
     * The only shared mutable state. null, or a session whose running flag is false, means no
     * autoscan is in progress. It is read and replaced by the server event handlers in this class.
     */
    private static AutoscanSession autoscanSession;

    private PNWWorldgenDebugCommands() {
    }

    /**
     * Builds the tree /pnw worldgen with sample, scan, heightmap, roads, settlements and export.
     * The requires predicate sits on the root literal, so every subcommand inherits it. The direct
     * scan commands pass printChat=true; the export variants pass false.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(
                Commands.m_82127_("pnw")
                        .requires(source -> source.m_6761_(2))
                        .then(
                                Commands.m_82127_("worldgen")
                                        .then(
                                                Commands.m_82127_("sample")
                                                        .executes(context -> executeSample(context.getSource()))
                                        )
                                        .then(regionCommand("scan", ScanMode.FULL, true))
                                        .then(regionCommand("heightmap", ScanMode.HEIGHTMAP, true))
                                        .then(regionCommand("roads", ScanMode.ROADS, true))
                                        .then(regionCommand("settlements", ScanMode.SETTLEMENTS, true))
                                        .then(exportCommand())
                        )
        );
    }

    /**
     * First logs which generator and biome source the overworld uses, then decides whether to
     * start an autoscan. Two separate property gates must pass, and the radius and step are parsed
     * with defaults of 5000 and 64. For example, with no radius or step set, the default radius
     * 5000 is over the startup maximum and becomes 768 while step 64 stays.
     */
    @SubscribeEvent
    public static void onServerStarted(final ServerStartedEvent event) {
        ServerLevel level = event.getServer().m_129783_();
        if (level == null) {
            LastDaysMod.LOGGER.warn("PNW worldgen diagnostics skipped: overworld is not available");
            return;
        }

        ChunkGenerator generator = level.m_7726_().m_8481_();
        LastDaysMod.LOGGER.info(
                "PNW worldgen diagnostics: dimension={} generator={} biomeSource={} seed={}",
                level.m_46472_().m_135782_(),
                generator.getClass().getSimpleName(),
                generator.m_62218_().getClass().getSimpleName(),
                level.m_7328_()
        );

        boolean autoscanEnabled = Boolean.parseBoolean(System.getProperty(AUTO_SCAN_PROP, "false"));
        if (!autoscanEnabled) {
            return;
        }
        if (!Boolean.parseBoolean(System.getProperty(AUTO_SCAN_STARTUP_PROP, "false"))) {
            LastDaysMod.LOGGER.info("PNW autoscan is enabled but {} is not set, skipping startup autoscan to keep server stable.", AUTO_SCAN_STARTUP_PROP);
            return;
        }
        int radius = parsePositiveInt(AUTO_SCAN_RADIUS_PROP, 5_000, MIN_RADIUS, MAX_RADIUS);
        int step = parsePositiveInt(AUTO_SCAN_STEP_PROP, 64, MIN_STEP, MAX_STEP);
        boolean extendedStartupAllowed = Boolean.parseBoolean(System.getProperty(AUTO_SCAN_EXTENDED_STARTUP_PROP, "false"));
        // Clamping happens only when extended startup is off and at least one value is out of the
        // startup range. With extended startup on, the values keep the wider MIN/MAX range already
        // applied by parsePositiveInt.
        if (!extendedStartupAllowed && (radius > AUTO_SCAN_MAX_STARTUP_RADIUS || step < AUTO_SCAN_MIN_STARTUP_STEP)) {
            LastDaysMod.LOGGER.warn(
                    "PNW startup autoscan parameters were clamped for stability: radius={} (max {}), step={} (min {})",
                    radius,
                    AUTO_SCAN_MAX_STARTUP_RADIUS,
                    step,
                    AUTO_SCAN_MIN_STARTUP_STEP
            );
            radius = clamp(radius, MIN_RADIUS, AUTO_SCAN_MAX_STARTUP_RADIUS);
            step = clamp(step, AUTO_SCAN_MIN_STARTUP_STEP, MAX_STEP);
        } else if (extendedStartupAllowed) {
            LastDaysMod.LOGGER.warn(
                    "PNW extended startup autoscan is enabled; radius={} step={}",
                    radius,
                    step
            );
        }
        // This only queues the session; no points are sampled until the next END-phase server
        // tick.
        runAutoscan(level, level.m_220360_(), radius, step);
    }

    /**
     * Acts once per tick, in the END phase only, and only while a session is running. Any
     * exception drops the whole session, so later ticks do nothing. Files already written for
     * finished modes remain on disk.
     */
    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || autoscanSession == null || !autoscanSession.running) {
            return;
        }

        try {
            processAutoscanTick();
        } catch (Exception ex) {
            LastDaysMod.LOGGER.error("PNW autoscan failed, stopping", ex);
            autoscanSession = null;
        }
    }

    /**
     * Accepts three forms: no arguments (defaults), radius alone (default step), or radius and
     * step. Brigadier rejects values outside the integer ranges before executes runs, so
     * executeScan never sees them.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> regionCommand(
            String command,
            ScanMode mode,
            boolean printChat
    ) {
        return Commands.m_82127_(command)
                .executes(context -> executeScan(context.getSource(), mode, DEFAULT_RADIUS, DEFAULT_STEP, printChat))
                .then(
                        Commands.m_82129_("radius", IntegerArgumentType.integer(MIN_RADIUS, MAX_RADIUS))
                                .executes(context -> {
                                    int radius = IntegerArgumentType.getInteger(context, "radius");
                                    return executeScan(context.getSource(), mode, radius, DEFAULT_STEP, printChat);
                                })
                                .then(
                                        Commands.m_82129_("step", IntegerArgumentType.integer(MIN_STEP, MAX_STEP))
                                                .executes(context -> {
                                                    int radius = IntegerArgumentType.getInteger(context, "radius");
                                                    int step = IntegerArgumentType.getInteger(context, "step");
                                                    return executeScan(context.getSource(), mode, radius, step, printChat);
                                                })
                                )
                );
    }

    /**
     * A bare "export" behaves like "export all": a FULL scan with default radius and step. Every
     * export variant passes printChat=false, which makes sendSummary add the biome and chunk
     * lines.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> exportCommand() {
        return Commands.m_82127_("export")
                .executes(context -> executeScan(context.getSource(), ScanMode.FULL, DEFAULT_RADIUS, DEFAULT_STEP, false))
                .then(regionCommand("all", ScanMode.FULL, false))
                .then(regionCommand("heightmap", ScanMode.HEIGHTMAP, false))
                .then(regionCommand("roads", ScanMode.ROADS, false))
                .then(regionCommand("settlements", ScanMode.SETTLEMENTS, false));
    }

    /**
     * Inspects one point at the executor's block position using a fresh ScanContext, and probes
     * the road network seeded the same way the scans are. Returns 0 when no level or centre can be
     * resolved and 1 otherwise. The reported height is the cached surface height from the sample,
     * not the executor's own y.
     */
    private static int executeSample(CommandSourceStack source) {
        ScanContextPosition scanContext = resolveScanContext(source);
        if (scanContext == null) {
            return 0;
        }
        ServerLevel level = scanContext.level();

        ChunkGenerator generator = level.m_7726_().m_8481_();
        PNWRoadNetwork roadNetwork = PNWRoadNetwork.forSeed(worldSeedForRoads(generator, level.m_7328_()));
        BlockPos position = scanContext.center();
        ScanContext context = new ScanContext(level, position.m_123341_(), position.m_123343_(), DEFAULT_RADIUS, DEFAULT_STEP);
        PointSample sample = context.sample(position.m_123341_(), position.m_123343_());
        Holder<Biome> biome = sample.biome();
        RoadProbe road = nearestRoad(roadNetwork, position.m_123341_(), position.m_123343_());
        PointSegment segment = sample.segment();

        source.m_288197_(() -> Component.m_237113_("PNW worldgen sample").m_130940_(ChatFormatting.YELLOW), false);
        source.m_288197_(() -> Component.m_237113_("Position: " + formatPos(position)), false);
        source.m_288197_(() -> Component.m_237113_("Biome: " + biomeIdOrUnknown(biome) + (isVanillaBiome(biome) ? " (vanilla)" : "")), false);
        source.m_288197_(() -> Component.m_237113_("Height: " + sample.y()), false);
        source.m_288197_(() -> Component.m_237113_(
                "Generator: " + generator.getClass().getSimpleName()
                        + " | source=" + generator.m_62218_().getClass().getSimpleName()
        ), false);
        source.m_288197_(() -> Component.m_237113_("Segment: " + segment), false);
        source.m_288197_(() -> Component.m_237113_(
                "Masks: forest=" + sample.mask().forest()
                        + ", lake=" + sample.mask().lake()
                        + ", mountain=" + sample.mask().mountain()
        ), false);
        source.m_288197_(() -> Component.m_237113_("Nearest road: " + road.describe()), false);
        // Adds a red warning line when the sampled biome's namespace is "minecraft", as decided by
        // isVanillaBiome.
        if (isVanillaBiome(biome)) {
            source.m_288197_(() -> Component.m_237113_("Ошибка: обнаружен vanilla биом").m_130940_(ChatFormatting.RED), false);
        }

        return 1;
    }

    /**
     * Runs the whole grid inside this one command call, unlike autoscan, which spreads points over
     * ticks. For example, radius 10000 with step 1 means 20001 x 20001 points before any reply.
     * The settlement list is looked up with the same road seed the road network uses. Write
     * failures surface as RuntimeException from writeJson or writeCsv, and then no summary is
     * sent.
     */
    private static int executeScan(
            CommandSourceStack source,
            ScanMode mode,
            int radius,
            int step,
            boolean printChat
    ) {
        ScanContextPosition scanContext = resolveScanContext(source);
        if (scanContext == null) {
            return 0;
        }
        ServerLevel level = scanContext.level();
        BlockPos center = scanContext.center();
        ChunkGenerator generator = level.m_7726_().m_8481_();
        long roadSeed = worldSeedForRoads(generator, level.m_7328_());
        List<PNWSettlementInfo> settlements = PNWSettlementDataStore.getInstance().getSettlements(roadSeed);

        WorldgenScanResult result = scan(level, center, radius, step, mode, roadSeed, settlements);
        Path jsonPath = writeJson(level, result, mode, radius, step);
        Path csvPath = writeCsv(level, result, mode, radius, step);

        sendSummary(source, result, printChat, mode, jsonPath, csvPath);
        return 1;
    }

    /**
     * A player executor supplies its own level and block position. Other sources fall back to the
     * overworld and its m_220360_ position, which requires a server. A null return means an error
     * was already sent to the source, and callers return 0.
     */
    private static ScanContextPosition resolveScanContext(CommandSourceStack source) {
        Entity executor = source.m_81373_();
        if (executor instanceof ServerPlayer player) {
            return new ScanContextPosition(player.m_284548_(), player.m_20183_());
        }
        if (source.m_81377_() == null) {
            source.m_81352_(Component.m_237113_("Command requires a loaded server"));
            return null;
        }
        ServerLevel level = source.m_81377_().m_129783_();
        if (level == null) {
            source.m_81352_(Component.m_237113_("Overworld is not available"));
            return null;
        }
        source.m_288197_(() -> Component.m_237113_("Using overworld spawn point as scan center (console context)")
                .m_130940_(ChatFormatting.YELLOW), true);
        return new ScanContextPosition(level, level.m_220360_());
    }

    /**
     * Pairs the level with the block position used as the scan centre.
     */
    private record ScanContextPosition(ServerLevel level, BlockPos center) {
    }

    /**
     * Walks a square from centre minus radius to centre plus radius, with x in the outer loop and
     * z in the inner loop, the same order processAutoscanTick uses. The same mode and inputs
     * therefore hash points in the same sequence. The far edge is sampled only when 2 * radius is
     * a multiple of step. For example, radius 5 with step 4 visits offsets -5, -1 and 3 but not 5.
     */
    private static WorldgenScanResult scan(
            ServerLevel level,
            BlockPos center,
            int radius,
            int step,
            ScanMode mode,
            long roadSeed,
            List<PNWSettlementInfo> settlements
    ) {
        ScanContext context = new ScanContext(level, center.m_123341_(), center.m_123343_(), radius, step);
        int minX = center.m_123341_() - radius;
        int maxX = center.m_123341_() + radius;
        int minZ = center.m_123343_() - radius;
        int maxZ = center.m_123343_() + radius;

        PNWRoadNetwork roadNetwork = PNWRoadNetwork.forSeed(roadSeed);
        WorldgenScanAccumulator accumulator = new WorldgenScanAccumulator();

        for (int x = minX; x <= maxX; x += step) {
            for (int z = minZ; z <= maxZ; z += step) {
                accumulator.addPoint(context, x, z, mode, roadNetwork, settlements);
            }
        }

        return accumulator.toResult(level, mode, center, radius, step);
    }

    /**
     * Adds one grid point to the per-chunk counters. The key is "chunkX,chunkZ". Math.floorDiv
     * keeps negative coordinates in the correct chunk: x = -1 maps to chunk -1, where integer
     * division would give 0.
     */
    private static void updateChunkSummary(
            Map<String, ChunkScanAccumulator> chunkSummaries,
            int x,
            int z,
            int y,
            String biomeId,
            PointSegment segment,
            PointMask mask,
            boolean hasRoad,
            boolean hasSettlement,
            boolean isVanillaBiome
    ) {
        int chunkX = Math.floorDiv(x, CHUNK_SIZE);
        int chunkZ = Math.floorDiv(z, CHUNK_SIZE);
        String key = chunkX + "," + chunkZ;
        ChunkScanAccumulator accumulator = chunkSummaries.computeIfAbsent(
                key,
                ignored -> new ChunkScanAccumulator(chunkX, chunkZ)
        );
        accumulator.points++;
        accumulator.minHeight = Math.min(accumulator.minHeight, y);
        accumulator.maxHeight = Math.max(accumulator.maxHeight, y);
        accumulator.heightSum += y;
        // Each point falls into exactly one segment, so flat, hills, mountains and lakes sum to
        // the chunk's points.
        switch (segment) {
            case FLAT -> accumulator.flat++;
            case HILLS -> accumulator.hills++;
            case MOUNTAIN -> accumulator.mountains++;
            case LAKE -> accumulator.lakes++;
        }
        if (mask.forest()) {
            accumulator.forests++;
        }
        if (hasRoad) {
            accumulator.roads++;
        }
        if (hasSettlement) {
            accumulator.settlements++;
        }
        if (isVanillaBiome) {
            accumulator.vanillaBiomePoints++;
        }
        accumulator.biomeCounts.merge(biomeId, 1, Integer::sum);
    }

    /**
     * Copies the accumulators into immutable summaries ordered by their string keys. The order is
     * lexicographic, not numeric: "-1,0" comes before "10,0", which comes before "2,0".
     * LinkedHashMap keeps that order for the JSON and CSV output. The merge function never runs
     * because the source keys are unique.
     */
    private static Map<String, ChunkScanSummary> freezeChunkSummaries(
            Map<String, ChunkScanAccumulator> chunkSummaries
    ) {
        return chunkSummaries.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().toImmutable(),
                        (left, right) -> left,
                        LinkedHashMap::new
                ));
    }

    /**
     * Sends the chat report. Terrain totals and the flat and vanilla criteria are always shown.
     * Mask, road and settlement sections depend on the mode's flags, and the biome and chunk lines
     * appear only when printChat is false. Percentages use totalPoints, except road breaks, which
     * are relative to roadPoints. When a total is 0, percent prints "0".
     */
    private static void sendSummary(
            CommandSourceStack source,
            WorldgenScanResult result,
            boolean printChat,
            ScanMode mode,
            Path jsonPath,
            Path csvPath
    ) {
        source.m_288197_(() -> Component.m_237113_(
                "[PNW worldgen " + mode.id + "] scanned points=" + result.totalPoints
                        + " radius=" + result.radius + " step=" + result.step
        ), false);
        source.m_288197_(() -> Component.m_237113_(
                "Heights: min=" + result.minHeight + ", max=" + result.maxHeight + ", avg=" + formatDecimal(result.averageHeight)
        ), false);
        source.m_288197_(() -> Component.m_237113_("Terrain signature: " + Long.toUnsignedString(result.terrainSignature)), false);
        source.m_288197_(() -> Component.m_237113_(
                "Terrain: flat=" + result.flat + " (" + percent(result.flat, result.totalPoints) + "%), "
                        + "hills=" + result.hills + " (" + percent(result.hills, result.totalPoints) + "%), "
                        + "mountains=" + result.mountains + " (" + percent(result.mountains, result.totalPoints) + "%)"
        ), false);
        // PASS needs at least 60% FLAT points. For example, 265 flat points out of 441 is 60.09%
        // and passes.
        printCriterion(source, "flat area", result.flatPercent >= FLAT_PASS_MIN, "PASS: flat area >= 60.0%");
        printCriterion(source, "vanilla biomes", !result.hasVanillaBiome, "PASS: no vanilla biomes");
        source.m_288197_(() -> Component.m_237113_("Vanilla points: " + result.vanillaBiomePoints), false);
        if (mode == ScanMode.FULL || mode == ScanMode.HEIGHTMAP) {
            source.m_288197_(() -> Component.m_237113_(
                    "Masks: forest=" + result.forests + " (" + percent(result.forests, result.totalPoints) + "%), "
                            + "lake=" + result.lakes + " (" + percent(result.lakes, result.totalPoints) + "%)"
            ), false);
            printCriterion(source, "forests presence", result.forests > 0, "PASS: forests present");
            printCriterion(source, "lakes presence", result.lakes > 0, "PASS: lakes present");
        }
        if (mode.collectRoads) {
            source.m_288197_(() -> Component.m_237113_("Road points=" + result.roadPoints + " (" + percent(result.roadPoints, result.totalPoints) + "%)"), false);
            source.m_288197_(() -> Component.m_237113_("Road types: " + formatTopBiomes(result.roadTypeCounts)), false);
            printCriterion(source, "roads presence", result.roadPoints > 0, "PASS: roads present");
            source.m_288197_(() -> Component.m_237113_(
                    "Road breaks=" + result.roadBreaks + " (" + percent(result.roadBreaks, result.roadPoints) + "%)"
            ), false);
            // Zero road points gives percentValue 0.0, so this criterion passes when no roads were
            // seen.
            printCriterion(source, "road continuity", percentValue(result.roadBreaks, result.roadPoints) <= ROAD_BREAK_WARNING_PERCENT, "PASS: road continuity");
            source.m_288197_(() -> Component.m_237113_("Road cliff points=" + result.roadCliffPoints), false);
            // Passes only when no road point reached the cliff slope of 6.
            printCriterion(source, "no road cliffs", result.roadCliffPoints == 0, "PASS: roads not on steep cliffs");
        }
        if (mode.collectSettlements) {
            source.m_288197_(() -> Component.m_237113_(
                    "Settlement points=" + result.settlementPoints + " (" + percent(result.settlementPoints, result.totalPoints) + "%)"
            ), false);
            source.m_288197_(() -> Component.m_237113_("Settlements in water=" + result.settlementInWater), false);
            source.m_288197_(() -> Component.m_237113_("Settlements on steep terrain=" + result.settlementSteep), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Settlement-road distance min/max/avg="
                            + result.settlementRoadDistanceMin + "/"
                            + result.settlementRoadDistanceMax + "/"
                            + formatDecimal(result.settlementRoadDistanceAverage)
            ), false);
            printCriterion(source, "settlements in water check", result.settlementInWater == 0, "PASS: settlements not in water");
            printCriterion(source, "settlements slope check", result.settlementSteep == 0, "PASS: settlements not on steep terrain");
        }
        if (!printChat) {
            source.m_288197_(() -> Component.m_237113_("Biomes: " + formatTopBiomes(result.biomeCounts)), false);
            source.m_288197_(() -> Component.m_237113_("Chunks: " + result.chunkSummaries.size()), false);
            if (result.chunkSummaries.isEmpty()) {
                source.m_288197_(() -> Component.m_237113_("Chunk summaries not available"), false);
            }
        }
        if (mode.collectRoads) {
            // With the map empty this returns null and no line is sent. If every chunk has zero
            // roads, some chunk with 0 is still reported.
            Map.Entry<String, ChunkScanSummary> chunkWithMostRoads = findChunkWithMostMetric(result.chunkSummaries, "roads");
            if (chunkWithMostRoads != null) {
                ChunkScanSummary chunk = chunkWithMostRoads.getValue();
                source.m_288197_(() -> Component.m_237113_(
                        "Max road chunk: [" + chunkWithMostRoads.getKey() + "] points=" + chunk.roads()
                                + ", roadDensity=" + percent(chunk.roads(), chunk.points()) + "%, heightAvg=" + formatDecimal(chunk.averageHeight())
                ), false);
            }
        }
        if (mode.collectSettlements) {
            Map.Entry<String, ChunkScanSummary> chunkWithMostSettlements = findChunkWithMostMetric(result.chunkSummaries, "settlements");
            if (chunkWithMostSettlements != null) {
                ChunkScanSummary chunk = chunkWithMostSettlements.getValue();
                source.m_288197_(() -> Component.m_237113_(
                        "Max settlement chunk: [" + chunkWithMostSettlements.getKey() + "] points=" + chunk.settlements()
                                + ", settlementDensity=" + percent(chunk.settlements(), chunk.points()) + "%, topBiome=" + chunk.topBiome()
                ), false);
            }
        }
        source.m_288197_(() -> Component.m_237113_("Saved: " + jsonPath.toAbsolutePath() + " | " + csvPath.toAbsolutePath()), false);
    }

    /**
     * Refuses a new request while a session is running. The road seed and settlement list are
     * captured once here and reused for all four modes. The session starts in FULL at the minimum
     * corner, and the tick handler does the actual scanning.
     */
    private static void runAutoscan(ServerLevel level, BlockPos center, int radius, int step) {
        if (autoscanSession != null && autoscanSession.running) {
            LastDaysMod.LOGGER.warn("PNW autoscan request ignored: another autoscan session is already running");
            return;
        }

        ChunkGenerator generator = level.m_7726_().m_8481_();
        long roadSeed = worldSeedForRoads(generator, level.m_7328_());
        List<PNWSettlementInfo> settlements = PNWSettlementDataStore.getInstance().getSettlements(roadSeed);
        autoscanSession = new AutoscanSession(level, center, radius, step, roadSeed, settlements);
        LastDaysMod.LOGGER.info(
                "PNW autoscan started radius={} step={} center={} seed={}",
                radius,
                step,
                center,
                level.m_7328_()
        );
        LastDaysMod.LOGGER.info("PNW autoscan queued with point budget {} per tick", AUTO_SCAN_POINTS_PER_TICK);
    }

    /**
     * Spends a budget of 768 grid points per tick. The budget is shared across mode switches, and
     * the z cursor is saved so an unfinished column resumes on the next tick. For example, radius
     * 768 with step 64 gives 25 columns of 25 points, 625 per mode. One tick finishes FULL, writes
     * its files, then spends the remaining 143 points on HEIGHTMAP: 5 full columns plus 18 points
     * of the sixth.
     */
    private static void processAutoscanTick() {
        AutoscanSession session = autoscanSession;
        if (session == null || !session.running) {
            autoscanSession = null;
            return;
        }

        int processedPoints = 0;
        while (session.running && processedPoints < AUTO_SCAN_POINTS_PER_TICK) {
            // A fresh accumulator is created lazily after each mode switch, so counts never carry
            // over between modes; the ScanContext caches do carry over.
            if (session.accumulator == null) {
                session.accumulator = new WorldgenScanAccumulator();
            }

            // The x and z bounds are inclusive, matching the loops in scan.
            while (session.scanX <= session.maxX && processedPoints < AUTO_SCAN_POINTS_PER_TICK) {
                int x = session.scanX;
                int z = session.scanZ;
                while (z <= session.maxZ && processedPoints < AUTO_SCAN_POINTS_PER_TICK) {
                    session.accumulator.addPoint(session.context, x, z, session.currentMode, session.roadNetwork, session.settlements);
                    z += session.step;
                    processedPoints++;
                    session.scanZ = z;
                }
                // Only move to the next column once this one is complete; otherwise resume it next tick
                if (z > session.maxZ) {
                    session.scanZ = session.minZ;
                    session.scanX += session.step;
                }
            }

            // The grid for this mode is complete: files are written before the mode index
            // advances. Modes run in ScanMode declaration order, and once the last one is done the
            // static session is cleared.
            if (session.scanX > session.maxX) {
                finalizeAutoscanMode(session);
                session.modeIndex++;
                if (session.modeIndex >= ScanMode.values().length) {
                    session.running = false;
                    autoscanSession = null;
                    LastDaysMod.LOGGER.info("PNW autoscan finished");
                    return;
                }

                // Rewinds the cursor to the minimum corner so the next mode samples the same grid.
                session.currentMode = ScanMode.values()[session.modeIndex];
                session.scanX = session.minX;
                session.scanZ = session.minZ;
                session.accumulator = null;
                LastDaysMod.LOGGER.info("PNW autoscan switched to mode={}", session.currentMode.id);
            }
        }
    }

    /**
     * Writes the JSON and CSV files for the finished mode and logs the same figures sendSummary
     * shows in chat; autoscan has no command source to reply to.
     */
    private static void finalizeAutoscanMode(AutoscanSession session) {
        ScanMode mode = session.currentMode;
        WorldgenScanResult result = session.accumulator.toResult(session.level, mode, session.center, session.radius, session.step);
        Path jsonPath = writeJson(session.level, result, mode, session.radius, session.step);
        Path csvPath = writeCsv(session.level, result, mode, session.radius, session.step);
        LastDaysMod.LOGGER.info(
                "PNW autoscan [{}] points={} flat={} hills={} mountains={} lakes={} roads={} settlements={} roadBreaks={} cliffRoads={} settlementInWater={} settlementSteep={} forest={} vanillaBiomePoints={} flat%={} hasVanillaBiome={} signature={}",
                mode.id,
                result.totalPoints,
                result.flat,
                result.hills,
                result.mountains,
                result.lakes,
                result.roadPoints,
                result.settlementPoints,
                result.roadBreaks,
                result.roadCliffPoints,
                result.settlementInWater,
                result.settlementSteep,
                result.forests,
                result.vanillaBiomePoints,
                PERCENT_FORMAT.format(result.flatPercent),
                result.hasVanillaBiome,
                Long.toUnsignedString(result.terrainSignature)
        );
        LastDaysMod.LOGGER.info("PNW autoscan [{}] saved {} | {}", mode.id, jsonPath.toAbsolutePath(), csvPath.toAbsolutePath());
    }

    /**
     * Missing or blank properties use the fallback, and unparsable text logs a warning and uses
     * the fallback. Every returned value is clamped to [min, max]. For example, a radius property
     * of "20000" yields 10000, and a step of "0" yields 1.
     */
    private static int parsePositiveInt(String propertyName, int fallback, int min, int max) {
        String raw = System.getProperty(propertyName);
        if (raw == null || raw.isBlank()) {
            return clamp(fallback, min, max);
        }
        try {
            return clamp(Integer.parseInt(raw), min, max);
        } catch (NumberFormatException ex) {
            LastDaysMod.LOGGER.warn("Invalid {}='{}', using default {}", propertyName, raw, fallback);
            return clamp(fallback, min, max);
        }
    }

    /**
     * Checks the lower bound first, then caps at max, for example clamp(900, 4, 768) gives 768.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    /**
     * Creates the debug folder if needed and writes the result as UTF-8 JSON. The name has the
     * form scan_<mode>_<yyyyMMdd-HHmmss>_r<radius>_s<step>.json. IOException is rethrown
     * unchecked, which aborts the caller.
     */
    private static Path writeJson(ServerLevel level, WorldgenScanResult result, ScanMode mode, int radius, int step) {
        try {
            Path folder = debugRoot(level);
            Files.createDirectories(folder);
            String fileName = String.format(
                    Locale.ROOT,
                    "scan_%s_%s_r%d_s%d.json",
                    mode.id,
                    FILE_TIME.format(LocalDateTime.now()),
                    radius,
                    step
            );
            Path file = folder.resolve(fileName);
            Files.writeString(file, GSON.toJson(result), StandardCharsets.UTF_8);
            return file;
        } catch (IOException exception) {
            throw new RuntimeException("Unable to write PNW worldgen json", exception);
        }
    }

    /**
     * Builds a multi-section CSV. A header and one summary row come first, then the biome,count
     * table with no blank line before it. A road_type table follows only when road types were
     * counted, and the per-chunk table comes last, each preceded by a blank line. Text cells that
     * may contain commas, such as center and chunk keys, are wrapped in double quotes.
     */
    private static Path writeCsv(ServerLevel level, WorldgenScanResult result, ScanMode mode, int radius, int step) {
        try {
            Path folder = debugRoot(level);
            Files.createDirectories(folder);
            String fileName = String.format(
                    Locale.ROOT,
                    "scan_%s_%s_r%d_s%d.csv",
                    mode.id,
                    FILE_TIME.format(LocalDateTime.now()),
                    radius,
                    step
            );
            Path file = folder.resolve(fileName);
            StringBuilder csv = new StringBuilder();
            csv.append("mode,total_points,radius,step,min_height,max_height,avg_height,flat,hills,mountains,forest,lake,road,settlement,road_breaks,road_cliffs,settlement_water,settlement_steep,settlement_road_distance_min,settlement_road_distance_max,settlement_road_distance_avg,flat_percent,flat_ok,terrain_signature,vanilla_biome_points,has_vanilla_biome,seed,worldgen,dimension,generator,source,segment,center\n");
            csv.append(mode.id).append(',')
                    .append(result.totalPoints).append(',')
                    .append(result.radius).append(',')
                    .append(result.step).append(',')
                    .append(result.minHeight).append(',')
                    .append(result.maxHeight).append(',')
                    .append(formatDecimal(result.averageHeight)).append(',')
                    .append(result.flat).append(',')
                    .append(result.hills).append(',')
                    .append(result.mountains).append(',')
                    .append(result.forests).append(',')
                    .append(result.lakes).append(',')
                    .append(result.roadPoints).append(',')
                    .append(result.settlementPoints).append(',')
                    .append(result.roadBreaks).append(',')
                    .append(result.roadCliffPoints).append(',')
                    .append(result.settlementInWater).append(',')
                    .append(result.settlementSteep).append(',')
                    .append(result.settlementRoadDistanceMin).append(',')
                    .append(result.settlementRoadDistanceMax).append(',')
                    .append(formatDecimal(result.settlementRoadDistanceAverage)).append(',')
                    .append(formatDecimal(result.flatPercent)).append(',')
                    .append(result.flatPercent >= FLAT_PASS_MIN).append(',')
                    .append(result.terrainSignature).append(',')
                    .append(result.vanillaBiomePoints).append(',')
                    .append(result.hasVanillaBiome).append(',')
                    .append(result.seed).append(',')
                    .append(result.worldgenId).append(',')
                    .append(result.dimension).append(',')
                    .append(result.generatorClass).append(',')
                    .append(result.biomeSource).append(',')
                    .append(result.generatorSegment).append(',')
                    .append('"').append(result.center).append('"').append('\n');

            // Biome rows follow the order sortByCount gave, highest count first.
            csv.append("biome,count\n");
            for (Map.Entry<String, Integer> entry : result.biomeCounts.entrySet()) {
                csv.append('"').append(entry.getKey()).append('"').append(',').append(entry.getValue()).append('\n');
            }

            if (!result.roadTypeCounts.isEmpty()) {
                csv.append("\nroad_type,count\n");
                for (Map.Entry<String, Integer> entry : result.roadTypeCounts.entrySet()) {
                    csv.append('"').append(entry.getKey()).append('"').append(',').append(entry.getValue()).append('\n');
                }
            }

            csv.append("\nchunk_key,chunk_x,chunk_z,points,min_height,max_height,avg_height,flat,hills,mountains,forest,lake,road,settlement,vanilla_biome_points,has_vanilla_biome,top_biome\n");
            // Chunk rows follow the lexicographic key order from freezeChunkSummaries.
            for (Map.Entry<String, ChunkScanSummary> entry : result.chunkSummaries.entrySet()) {
                ChunkScanSummary chunk = entry.getValue();
                csv.append('"').append(entry.getKey()).append('"').append(',')
                        .append(chunk.chunkX()).append(',')
                        .append(chunk.chunkZ()).append(',')
                        .append(chunk.points()).append(',')
                        .append(chunk.minHeight()).append(',')
                        .append(chunk.maxHeight()).append(',')
                        .append(formatDecimal(chunk.averageHeight())).append(',')
                        .append(chunk.flat()).append(',')
                        .append(chunk.hills()).append(',')
                        .append(chunk.mountains()).append(',')
                        .append(chunk.forests()).append(',')
                        .append(chunk.lakes()).append(',')
                        .append(chunk.roads()).append(',')
                        .append(chunk.settlements()).append(',')
                        .append(chunk.vanillaBiomePoints()).append(',')
                        .append(chunk.hasVanillaBiome()).append(',')
                        .append('"').append(chunk.topBiome()).append('"').append('\n');
            }

            Files.writeString(file, csv.toString(), StandardCharsets.UTF_8);
            return file;
        } catch (IOException exception) {
            throw new RuntimeException("Unable to write PNW worldgen csv", exception);
        }
    }

    /**
     * Reports go to run/pnw_worldgen_debug under the path returned by the server's m_6237_.
     * requireNonNull throws if the level has no server.
     */
    private static Path debugRoot(ServerLevel level) {
        return Objects.requireNonNull(level.m_7654_()).m_6237_().toPath().resolve("run/pnw_worldgen_debug");
    }

    /**
     * Uses the seed configured on a PNWChunkGenerator so that road and settlement lookups match
     * what that generator builds. Any other generator falls back to the level's own seed.
     */
    private static long worldSeedForRoads(ChunkGenerator generator, long fallbackSeed) {
        if (generator instanceof PNWChunkGenerator pnwGenerator) {
            return pnwGenerator.configuredSeed();
        }
        return fallbackSeed;
    }

    /**
     * Applies the same rules as ScanContext but without caching. Priority is lake, then mountain,
     * then a slope of 0 or 1 for FLAT, and HILLS for everything else. A point that is both lake
     * and mountain counts as LAKE.
     */
    private static PointSegment classifySegment(ServerLevel level, int x, int z, int y) {
        PointMask mask = pointMasks(level, x, z, y);
        int slope = localSlope(level, x, z);
        if (mask.lake()) {
            return PointSegment.LAKE;
        }
        if (mask.mountain()) {
            return PointSegment.MOUNTAIN;
        }
        if (slope <= 1) {
            return PointSegment.FLAT;
        }
        return PointSegment.HILLS;
    }

    /**
     * A biome is forest if it has the BiomeTags tag or its id contains "forest", "jungle" or
     * "taiga". Lake means y at or below the level's m_5736_ value, or an id containing "lake" or
     * "shore". Mountain means slope of 5 or more, an id containing "mountain" or "plateau", or y
     * more than 40 above m_5736_.
     */
    private static PointMask pointMasks(ServerLevel level, int x, int z, int y) {
        Holder<Biome> biome = level.m_204166_(new BlockPos(x, y, z));
        boolean forest = biome.m_203656_(net.minecraft.tags.BiomeTags.f_207611_);
        String biomeId = biomeIdOrUnknown(biome);
        if (!forest) {
            forest = biomeId.contains("forest") || biomeId.contains("jungle") || biomeId.contains("taiga");
        }

        boolean lake = y <= level.m_5736_()
                || biomeId.contains("lake")
                || biomeId.contains("shore");

        boolean mountain = localSlope(level, x, z) >= 5
                || biomeId.contains("mountain")
                || biomeId.contains("plateau")
                || y > level.m_5736_() + 40;

        return new PointMask(forest, lake, mountain);
    }

    /**
     * Slope is the largest absolute height difference between the centre and its four neighbours
     * at x±1 and z±1. For example, heights 70 at the centre and 72, 69, 70 and 65 around it give
     * 5.
     */
    private static int localSlope(ServerLevel level, int x, int z) {
        int c = topSurfaceY(level, x, z);
        int n = topSurfaceY(level, x + 1, z);
        int s = topSurfaceY(level, x - 1, z);
        int e = topSurfaceY(level, x, z + 1);
        int w = topSurfaceY(level, x, z - 1);
        return Math.max(
                Math.max(Math.abs(n - c), Math.abs(s - c)),
                Math.max(Math.abs(e - c), Math.abs(w - c))
        );
    }

    /**
     * Both branches ask for the WORLD_SURFACE_WG heightmap. With a PNWChunkGenerator the generator
     * is asked directly; otherwise the level's own height query is used.
     */
    private static int topSurfaceY(ServerLevel level, int x, int z) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        if (generator instanceof PNWChunkGenerator pnwGenerator) {
            return pnwGenerator.m_214096_(x, z, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, level, level.m_7726_().m_214994_());
        }
        return level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, x, z);
    }

    /**
     * Linearly finds the closest settlement by squared distance, kept in long. For example, dx =
     * 50000 alone squares to 2.5e9, above the int range. Ties keep the earlier list entry because
     * of the strict less-than. Returns null when the list is empty or the closest settlement is
     * out of its radius. Example: dx 10, dz 20 gives 500, within radius 24 (576), so the distance
     * is round(22.36) = 22.
     */
    private static SettlementProbe nearestSettlementProbe(List<PNWSettlementInfo> settlements, int x, int z) {
        if (settlements.isEmpty()) {
            return null;
        }

        PNWSettlementInfo nearest = null;
        long nearestDistanceSq = Long.MAX_VALUE;
        for (PNWSettlementInfo settlement : settlements) {
            long dx = settlement.x() - x;
            long dz = settlement.z() - z;
            long distanceSq = dx * dx + dz * dz;
            if (distanceSq < nearestDistanceSq) {
                nearestDistanceSq = distanceSq;
                nearest = settlement;
            }
        }

        if (nearest == null) {
            return null;
        }

        long radius = settlementRadius(nearest);
        if (nearestDistanceSq > radius * radius) {
            return null;
        }
        return new SettlementProbe(nearest, (int) Math.round(Math.sqrt(nearestDistanceSq)));
    }

    /**
     * Unknown type names fall back to 24. Known types use their biome radius, but never less than
     * 24.
     */
    private static long settlementRadius(PNWSettlementInfo settlement) {
        PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
        if (type == null) {
            return DEFAULT_SETTLEMENT_RADIUS;
        }
        return Math.max(DEFAULT_SETTLEMENT_RADIUS, type.getBiomeRadius());
    }

    /**
     * Converts a network sample into a RoadProbe. A sample that is not a road becomes notFound. A
     * missing road type becomes the name "unknown" with influence 0. Distance is rounded to whole
     * blocks.
     */
    private static RoadProbe nearestRoad(PNWRoadNetwork roadNetwork, int x, int z) {
        PNWRoadNetwork.RoadSample sample = roadNetwork.nearestRoad(x, z);
        if (!sample.isRoad()) {
            return RoadProbe.notFound();
        }

        String type = sample.type() == null ? "unknown" : sample.type().name().toLowerCase(Locale.ROOT);
        return new RoadProbe(
                true,
                type,
                (int) Math.round(sample.distance()),
                sample.type() == null ? 0 : sample.type().influenceRadius(),
                sample.isNearRoad()
        );
    }

    /**
     * Looks for a near-road hit at any of the 24 offsets around the point and stops at the first
     * one. addPoint counts a road break when none is found.
     */
    private static boolean hasRoadNeighbor(PNWRoadNetwork roadNetwork, int x, int z) {
        for (int dx = -ROAD_NEIGHBOR_REACH; dx <= ROAD_NEIGHBOR_REACH; dx += ROAD_NEIGHBOR_STEP) {
            for (int dz = -ROAD_NEIGHBOR_REACH; dz <= ROAD_NEIGHBOR_REACH; dz += ROAD_NEIGHBOR_STEP) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                RoadProbe road = nearestRoad(roadNetwork, x + dx, z + dz);
                if (road.found() && road.nearRoad()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Numeric percent used for thresholds, with a non-positive total giving 0.0. For example, 3
     * breaks out of 150 road points is 2.0, which still passes the 2% check.
     */
    private static double percentValue(int count, int total) {
        if (total <= 0) {
            return 0.0D;
        }
        return 100.0D * count / total;
    }

    /**
     * Feeds the int's four bytes, lowest first, each XORed into the hash and then multiplied by
     * FNV_PRIME. Widening to long sign-extends, but the shifts stop at 24 and each byte is masked,
     * so only the int's own 32 bits count; -1 feeds four 0xFF bytes.
     */
    private static long hashUpdate(long hash, int value) {
        long v = value;
        for (int shift = 0; shift < 32; shift += 8) {
            hash ^= (v >>> shift) & 0xFF;
            hash *= FNV_PRIME;
        }
        return hash;
    }

    /**
     * Booleans hash as the ints 1 and 0.
     */
    private static long hashUpdate(long hash, boolean value) {
        return hashUpdate(hash, value ? 1 : 0);
    }

    /**
     * Hashes the high 32 bits, then the low 32 bits.
     */
    private static long hashUpdate(long hash, long value) {
        hash = hashUpdate(hash, (int) (value >>> 32));
        return hashUpdate(hash, (int) value);
    }

    /**
     * Mixes UTF-16 chars rather than encoded bytes. null hashes exactly like an empty string.
     */
    private static long hashUpdate(long hash, String value) {
        String safe = value == null ? "" : value;
        for (int i = 0; i < safe.length(); i++) {
            hash ^= safe.charAt(i);
            hash *= FNV_PRIME;
        }
        return hash;
    }

    /**
     * Orders entries by descending count into a LinkedHashMap, so JSON and CSV list the most
     * frequent first. The stable sort keeps equal counts in the source HashMap's iteration order.
     * The Integer::sum merge never runs because the keys are already unique.
     */
    private static Map<String, Integer> sortByCount(Map<String, Integer> map) {
        return map.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        Integer::sum,
                        LinkedHashMap::new
                ));
    }

    /**
     * Chat form of the ten largest counts, such as "a=12, b=7". An empty map gives an empty
     * string.
     */
    private static String formatTopBiomes(Map<String, Integer> biomeCounts) {
        return biomeCounts.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(10)
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Returns a two-decimal string, or a bare "0" rather than "0.00" when the total is not
     * positive.
     */
    private static String percent(int count, int total) {
        if (total <= 0) {
            return "0";
        }
        return PERCENT_FORMAT.format(100.0D * count / total);
    }

    private static String formatDecimal(double value) {
        return PERCENT_FORMAT.format(value);
    }

    /**
     * Comma-separated x,y,z; writeCsv quotes this value because of its commas.
     */
    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * An absent key in the holder's m_203543_ optional gives "unknown", which also becomes the key
     * for counting and hashing.
     */
    private static String biomeIdOrUnknown(Holder<Biome> biome) {
        return biome.m_203543_().map(key -> key.m_135782_().toString()).orElse("unknown");
    }

    /**
     * Checks only the namespace of the biome key. A holder without a key is not counted as
     * vanilla.
     */
    private static boolean isVanillaBiome(Holder<Biome> biome) {
        return biome.m_203543_()
                .map(key -> key.m_135782_().m_135827_().equals("minecraft"))
                .orElse(false);
    }

    /**
     * Picks the entry with the largest roads or settlements count. Any other metric string
     * compares total points. Returns null only for an empty map.
     */
    private static Map.Entry<String, ChunkScanSummary> findChunkWithMostMetric(
            Map<String, ChunkScanSummary> chunkSummaries,
            String metric
    ) {
        Stream<Map.Entry<String, ChunkScanSummary>> stream = chunkSummaries.entrySet().stream();
        Comparator<Map.Entry<String, ChunkScanSummary>> comparator = switch (metric) {
            case "roads" -> Comparator.comparingInt(entry -> entry.getValue().roads());
            case "settlements" -> Comparator.comparingInt(entry -> entry.getValue().settlements());
            default -> Comparator.comparingInt(entry -> entry.getValue().points());
        };
        return stream.max(comparator).orElse(null);
    }

    /**
     * Builds lines such as "PASS: no vanilla biomes [vanilla biomes] -> PASS" or "FAIL: vanilla
     * biomes [vanilla biomes] -> FAIL", in green or red.
     */
    private static void printCriterion(CommandSourceStack source, String label, boolean ok, String successMessage) {
        String status = ok ? "PASS" : "FAIL";
        String message = (ok ? successMessage : "FAIL: " + label) + " [" + label + "] -> " + status;
        ChatFormatting color = ok ? ChatFormatting.GREEN : ChatFormatting.RED;
        source.m_288197_(() -> Component.m_237113_(message).m_130940_(color), false);
    }

    /**
     * The flags decide whether addPoint probes roads and settlements and whether toResult keeps
     * those counters; every mode samples height, biome, masks and segments. Declaration order is
     * the order autoscan runs the modes, and id appears in file names and chat.
     */
    private enum ScanMode {
        FULL("full", true, true),
        HEIGHTMAP("heightmap", false, false),
        ROADS("roads", true, false),
        SETTLEMENTS("settlements", false, true);

        private final String id;
        private final boolean collectRoads;
        private final boolean collectSettlements;

        ScanMode(String id, boolean collectRoads, boolean collectSettlements) {
            this.id = id;
            this.collectRoads = collectRoads;
            this.collectSettlements = collectSettlements;
        }
    }

    /**
     * The ordinal is hashed into terrainSignature, so reordering these constants changes every
     * signature.
     */
    private enum PointSegment {
        FLAT,
        HILLS,
        MOUNTAIN,
        LAKE
    }

    /**
     * The three flags are independent, and a point can be forest and mountain at once. The single
     * PointSegment is derived from them.
     */
    private record PointMask(boolean forest, boolean lake, boolean mountain) {
    }

    /**
     * Everything ScanContext.sample resolves for one column; the fields are read by addPoint and
     * executeSample.
     */
    private record PointSample(
            int x,
            int z,
            int y,
            Holder<Biome> biome,
            PointMask mask,
            int slope,
            PointSegment segment
    ) {
    }

    /**
     * Memoises per-column lookups for one scan call, or for a whole autoscan session across all
     * four modes. Keys come from pointKey, and the maps are never cleared, so memory grows with
     * distinct columns touched. Each sample can add up to five height entries because the slope
     * reads four neighbours.
     */
    private static final class ScanContext {
        private final ServerLevel level;
        private final Map<Long, Integer> heightCache = new HashMap<>();
        private final Map<Long, Holder<Biome>> biomeCache = new HashMap<>();
        private final Map<Long, PointMask> maskCache = new HashMap<>();
        private final Map<Long, Integer> slopeCache = new HashMap<>();
        private final Map<Long, PointSegment> segmentCache = new HashMap<>();

        private ScanContext(ServerLevel level, int centerX, int centerZ, int radius, int step) {
            this.level = level;
        }

        /**
         * The order matters: height first, then the biome at that height, then masks that need the
         * biome and height, then slope, then the segment built from mask and slope. Each value is
         * computed at most once per column and reused on later samples.
         */
        private PointSample sample(int x, int z) {
            long key = pointKey(x, z);
            int y = topSurfaceYCached(x, z);
            Holder<Biome> biome = biomeCache.computeIfAbsent(key, ignored -> biomeAt(x, y, z));
            PointMask mask = maskCache.computeIfAbsent(key, ignored -> resolveMasks(x, z, y, biome));
            int slope = slopeCache.computeIfAbsent(key, ignored -> calculateSlope(x, z));
            PointSegment segment = segmentCache.computeIfAbsent(key, ignored -> resolveSegment(mask, x, z, slope));
            return new PointSample(x, z, y, biome, mask, slope, segment);
        }

        private int topSurfaceYCached(int x, int z) {
            return heightCache.computeIfAbsent(pointKey(x, z), ignored -> PNWWorldgenDebugCommands.topSurfaceY(level, x, z));
        }

        /**
         * For a PNWChunkGenerator the biome source is asked directly, with coordinates converted
         * by QuartPos.m_175400_ and a sampler from the chunk source. Other generators use the
         * level's own biome lookup.
         */
        private Holder<Biome> biomeAt(int x, int y, int z) {
            ChunkGenerator generator = level.m_7726_().m_8481_();
            if (generator instanceof PNWChunkGenerator) {
                return generator.m_62218_().m_203407_(
                        QuartPos.m_175400_(x),
                        QuartPos.m_175400_(y),
                        QuartPos.m_175400_(z),
                        level.m_7726_().m_214994_().m_224579_()
                );
            }
            return level.m_204166_(new BlockPos(x, y, z));
        }

        /**
         * Applies the same forest, lake and mountain rules as pointMasks, with cached heights. For
         * example, a column 41 blocks above the level's m_5736_ value is a mountain even on flat
         * ground.
         */
        private PointMask resolveMasks(int x, int z, int y, Holder<Biome> biome) {
            boolean forest = biome.m_203656_(net.minecraft.tags.BiomeTags.f_207611_);
            String biomeId = PNWWorldgenDebugCommands.biomeIdOrUnknown(biome);
            if (!forest) {
                forest = biomeId.contains("forest") || biomeId.contains("jungle") || biomeId.contains("taiga");
            }
            boolean lake = y <= level.m_5736_()
                    || biomeId.contains("lake")
                    || biomeId.contains("shore");
            boolean mountain = calculateSlope(x, z) >= 5
                    || biomeId.contains("mountain")
                    || biomeId.contains("plateau")
                    || y > level.m_5736_() + 40;
            return new PointMask(forest, lake, mountain);
        }

        /**
         * Because any slope of 5 or more already sets the mountain mask, HILLS covers only slopes
         * 2 to 4 that are not lake or mountain. A slope of 0 or 1 gives FLAT.
         */
        private PointSegment resolveSegment(PointMask mask, int x, int z, int slope) {
            if (mask.lake()) {
                return PointSegment.LAKE;
            }
            if (mask.mountain()) {
                return PointSegment.MOUNTAIN;
            }
            if (slope <= 1) {
                return PointSegment.FLAT;
            }
            return PointSegment.HILLS;
        }

        private int calculateSlope(int x, int z) {
            int c = topSurfaceYCached(x, z);
            int n = topSurfaceYCached(x + 1, z);
            int s = topSurfaceYCached(x - 1, z);
            int e = topSurfaceYCached(x, z + 1);
            int w = topSurfaceYCached(x, z - 1);
            return Math.max(
                    Math.max(Math.abs(n - c), Math.abs(s - c)),
                    Math.max(Math.abs(e - c), Math.abs(w - c))
            );
        }

        /**
         * Packs x into the high 32 bits and z into the low 32 bits, masked so a negative z cannot
         * sign-extend over x. For example, x = 1 and z = -1 give 0x00000001FFFFFFFF; every (x, z)
         * pair maps to a distinct key.
         */
        private static long pointKey(int x, int z) {
            return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
        }
    }

    /**
     * A distance of -1 with a null type marks the not-found case; addPoint never counts such a
     * probe as a road.
     */
    private record RoadProbe(boolean found, String type, int distance, int influenceRadius, boolean nearRoad) {
        static RoadProbe notFound() {
            return new RoadProbe(false, null, -1, 0, false);
        }

        String describe() {
            if (!found) {
                return "road not found in network";
            }
            return "type=" + type + " d=" + distance + " near=" + nearRoad;
        }
    }

    /**
     * The matched settlement and its rounded distance from the grid point.
     */
    private record SettlementProbe(PNWSettlementInfo settlement, int distanceFromPoint) {
    }

    /**
     * Immutable report shared by the JSON, CSV, chat and log output. Road fields are 0 unless the
     * mode collects roads, and settlement fields are 0 unless it collects settlements. The map
     * fields keep the insertion order set by sortByCount and freezeChunkSummaries.
     */
    private record WorldgenScanResult(
            String mode,
            String worldgenId,
            String dimension,
            String generatorClass,
            String biomeSource,
            String generatorSegment,
            String timestamp,
            String center,
            int radius,
            int step,
            int totalPoints,
            int minHeight,
            int maxHeight,
            double averageHeight,
            int flat,
            int hills,
            int mountains,
            int forests,
            int lakes,
            int roadPoints,
            int settlementPoints,
            int roadBreaks,
            int roadCliffPoints,
            int settlementInWater,
            int settlementSteep,
            int settlementRoadDistanceMin,
            int settlementRoadDistanceMax,
            double settlementRoadDistanceAverage,
            double flatPercent,
            long terrainSignature,
            Map<String, Integer> roadTypeCounts,
            int vanillaBiomePoints,
            boolean hasVanillaBiome,
            Map<String, Integer> biomeCounts,
            Map<String, ChunkScanSummary> chunkSummaries,
            long seed
    ) {
    }

    /**
     * State of one tick-spread autoscan. Level, centre, inclusive bounds, cache, road network and
     * settlements are fixed for all modes. The cursor, current mode and accumulator change as
     * processAutoscanTick advances.
     */
    private static final class AutoscanSession {
        private final ServerLevel level;
        private final BlockPos center;
        private final int radius;
        private final int step;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final ScanContext context;
        private final List<PNWSettlementInfo> settlements;
        private final PNWRoadNetwork roadNetwork;

        /**
         * Index into ScanMode.values(); it reaches the number of modes only when the session
         * finishes.
         */
        private int modeIndex;
        /**
         * Next grid point to sample. scanZ is saved mid-column so the next tick resumes there.
         */
        private int scanX;
        private int scanZ;
        private ScanMode currentMode;
        /**
         * null between modes; processAutoscanTick creates a fresh one before sampling.
         */
        private WorldgenScanAccumulator accumulator;
        /**
         * Cleared only when the last mode finishes; an exception clears the static field instead.
         */
        private boolean running = true;

        private AutoscanSession(
                ServerLevel level,
                BlockPos center,
                int radius,
                int step,
                long roadSeed,
                List<PNWSettlementInfo> settlements
        ) {
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.step = step;
            this.minX = center.m_123341_() - radius;
            this.maxX = center.m_123341_() + radius;
            this.minZ = center.m_123343_() - radius;
            this.maxZ = center.m_123343_() + radius;
            this.context = new ScanContext(level, center.m_123341_(), center.m_123343_(), radius, step);
            this.settlements = settlements;
            this.roadNetwork = PNWRoadNetwork.forSeed(roadSeed);
            this.currentMode = ScanMode.FULL;
            this.scanX = minX;
            this.scanZ = minZ;
        }
    }

    /**
     * Running totals for one mode's scan. Min and max start at sentinels that toResult turns into
     * 0 for an empty scan, and the signature starts at FNV_OFFSET.
     */
    private static final class WorldgenScanAccumulator {
        private int minHeight = Integer.MAX_VALUE;
        private int maxHeight = Integer.MIN_VALUE;
        private long heightSum;
        private int totalPoints;
        private int flat;
        private int hills;
        private int mountains;
        private int forests;
        private int lakes;
        private int roads;
        private int settlementPoints;
        private int roadBreaks;
        private int cliffRoadPoints;
        private int settlementsInWater;
        private int settlementsSteep;
        /**
         * Starts at 0 and is overwritten by the first settlement point's distance, so the minimum
         * reflects real data.
         */
        private int settlementRoadDistanceMin;
        private int settlementRoadDistanceMax;
        private int settlementRoadDistanceSum;
        private int vanillaBiomePoints;
        private boolean hasVanillaBiome;
        private long terrainSignature = FNV_OFFSET;
        private final Map<String, Integer> roadTypeCounts = new HashMap<>();
        private final Map<String, Integer> biomeCounts = new HashMap<>();
        private final Map<String, ChunkScanAccumulator> chunkSummaries = new HashMap<>();

        /**
         * Samples the column, counts its biome and folds it into terrainSignature. Roads and
         * settlements are probed only when the mode asks, and the chunk summary and totals are
         * updated. A road point needs both found and nearRoad; break and cliff counts are taken
         * only among those road points.
         */
        private void addPoint(
                ScanContext context,
                int x,
                int z,
                ScanMode mode,
                PNWRoadNetwork roadNetwork,
                List<PNWSettlementInfo> settlements
        ) {
            PointSample point = context.sample(x, z);
            int y = point.y();
            Holder<Biome> biome = point.biome();
            String biomeId = PNWWorldgenDebugCommands.biomeIdOrUnknown(biome);
            biomeCounts.merge(biomeId, 1, Integer::sum);
            // Fixed hashing order: x, y, z, biome id, segment ordinal, the three mask flags, then
            // slope. Changing the order or adding a field changes the signature for identical
            // terrain.
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, x);
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, y);
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, z);
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, biomeId);
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, point.segment().ordinal());
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, point.mask().forest());
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, point.mask().lake());
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, point.mask().mountain());
            terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, point.slope());
            if (PNWWorldgenDebugCommands.isVanillaBiome(biome)) {
                hasVanillaBiome = true;
                vanillaBiomePoints++;
            }

            PointMask mask = point.mask();
            PointSegment segment = point.segment();
            // When roads are not collected, notFound makes hasRoad false, so the road counts and
            // the chunk road counts stay 0.
            RoadProbe road = mode.collectRoads
                    ? PNWWorldgenDebugCommands.nearestRoad(roadNetwork, x, z)
                    : RoadProbe.notFound();
            boolean hasRoad = road.found() && road.nearRoad();
            SettlementProbe settlementProbe = mode.collectSettlements
                    ? PNWWorldgenDebugCommands.nearestSettlementProbe(settlements, x, z)
                    : null;
            boolean hasSettlement = settlementProbe != null;
            if (hasRoad) {
                roads++;
                roadTypeCounts.merge(road.type(), 1, Integer::sum);
                // Road type and distance enter the signature only for road points, so ROADS and
                // FULL signatures differ from HEIGHTMAP ones on the same grid.
                terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, road.type());
                terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, road.distance());
                if (!PNWWorldgenDebugCommands.hasRoadNeighbor(roadNetwork, x, z)) {
                    roadBreaks++;
                }
                if (point.slope() >= ROAD_CLIFF_DELTA) {
                    cliffRoadPoints++;
                }
            }
            if (hasSettlement) {
                settlementPoints++;
                terrainSignature = PNWWorldgenDebugCommands.hashUpdate(terrainSignature, "settlement");
                settlementsInWater += mask.lake() ? 1 : 0;
                settlementsSteep += point.slope() >= SETTLEMENT_STEEP_WARN_SLOPE ? 1 : 0;

                // Negative stored road distances count as 0 in the min, max and average.
                int roadDistance = Math.max(0, settlementProbe.settlement().roadDistance());
                settlementRoadDistanceSum += roadDistance;
                // The first settlement point always sets the minimum, replacing the initial 0.
                if (settlementPoints == 1 || roadDistance < settlementRoadDistanceMin) {
                    settlementRoadDistanceMin = roadDistance;
                }
                settlementRoadDistanceMax = Math.max(settlementRoadDistanceMax, roadDistance);
            }

            PNWWorldgenDebugCommands.updateChunkSummary(
                    chunkSummaries,
                    x,
                    z,
                    y,
                    biomeId,
                    segment,
                    mask,
                    hasRoad,
                    hasSettlement,
                    PNWWorldgenDebugCommands.isVanillaBiome(biome)
            );

            switch (segment) {
                case FLAT -> flat++;
                case HILLS -> hills++;
                case MOUNTAIN -> mountains++;
                case LAKE -> lakes++;
            }
            if (mask.forest()) {
                forests++;
            }

            minHeight = Math.min(minHeight, y);
            maxHeight = Math.max(maxHeight, y);
            heightSum += y;
            totalPoints++;
        }

        /**
         * Converts the counters into a WorldgenScanResult. An empty scan reports heights and
         * averages as 0. Counters outside the mode's flags are written as 0. generatorSegment is
         * "pnw_segment" for a PNWChunkGenerator and "vanilla_like" otherwise, and the timestamp is
         * Instant.now() in ISO-8601 UTC.
         */
        private WorldgenScanResult toResult(ServerLevel level, ScanMode mode, BlockPos center, int radius, int step) {
            double flatPercent = PNWWorldgenDebugCommands.percentValue(flat, totalPoints);
            ChunkGenerator generator = level.m_7726_().m_8481_();
            String generatorSegment = generator instanceof PNWChunkGenerator ? "pnw_segment" : "vanilla_like";
            return new WorldgenScanResult(
                    mode.id,
                    "post_nuclear_world",
                    level.m_46472_().m_135782_().toString(),
                    generator.getClass().getSimpleName(),
                    generator.m_62218_().getClass().getSimpleName(),
                    generatorSegment,
                    Instant.now().toString(),
                    PNWWorldgenDebugCommands.formatPos(center),
                    radius,
                    step,
                    totalPoints,
                    minHeight == Integer.MAX_VALUE ? 0 : minHeight,
                    maxHeight == Integer.MIN_VALUE ? 0 : maxHeight,
                    totalPoints == 0 ? 0.0D : (double) heightSum / totalPoints,
                    flat,
                    hills,
                    mountains,
                    forests,
                    lakes,
                    mode.collectRoads ? roads : 0,
                    mode.collectSettlements ? settlementPoints : 0,
                    mode.collectRoads ? roadBreaks : 0,
                    mode.collectRoads ? cliffRoadPoints : 0,
                    mode.collectSettlements ? settlementsInWater : 0,
                    mode.collectSettlements ? settlementsSteep : 0,
                    mode.collectSettlements ? settlementRoadDistanceMin : 0,
                    mode.collectSettlements ? settlementRoadDistanceMax : 0,
                    mode.collectSettlements
                            ? (settlementPoints == 0 ? 0.0D : (double) settlementRoadDistanceSum / settlementPoints)
                            : 0.0D,
                    flatPercent,
                    terrainSignature,
                    PNWWorldgenDebugCommands.sortByCount(roadTypeCounts),
                    vanillaBiomePoints,
                    hasVanillaBiome,
                    PNWWorldgenDebugCommands.sortByCount(biomeCounts),
                    PNWWorldgenDebugCommands.freezeChunkSummaries(chunkSummaries),
                    level.m_7328_()
            );
        }
    }

    /**
     * Frozen per-chunk figures written to the JSON, the CSV chunk table and the max-chunk chat
     * lines.
     */
    private record ChunkScanSummary(
            int chunkX,
            int chunkZ,
            int points,
            int minHeight,
            int maxHeight,
            double averageHeight,
            int flat,
            int hills,
            int mountains,
            int forests,
            int lakes,
            int roads,
            int settlements,
            int vanillaBiomePoints,
            boolean hasVanillaBiome,
            String topBiome
    ) {
    }

    /**
     * Mutable counters for one chunk, keyed by "chunkX,chunkZ" in updateChunkSummary; every
     * instance gets its first point as soon as it is created.
     */
    private static final class ChunkScanAccumulator {
        private final int chunkX;
        private final int chunkZ;
        private int points;
        private int minHeight = Integer.MAX_VALUE;
        private int maxHeight = Integer.MIN_VALUE;
        private long heightSum;
        private int flat;
        private int hills;
        private int mountains;
        private int forests;
        private int lakes;
        private int roads;
        private int settlements;
        private int vanillaBiomePoints;
        private final Map<String, Integer> biomeCounts = new HashMap<>();

        private ChunkScanAccumulator(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        /**
         * topBiome is the biome with the highest count, or "unknown" when no biome was counted.
         * The points == 0 guards keep the sentinel heights out of the output.
         */
        private ChunkScanSummary toImmutable() {
            String topBiome = biomeCounts.entrySet().stream()
                    .max(Comparator.comparingInt(Map.Entry::getValue))
                    .map(Map.Entry::getKey)
                    .orElse("unknown");
            return new ChunkScanSummary(
                    chunkX,
                    chunkZ,
                    points,
                    points == 0 ? 0 : minHeight,
                    points == 0 ? 0 : maxHeight,
                    points == 0 ? 0.0D : (double) heightSum / points,
                    flat,
                    hills,
                    mountains,
                    forests,
                    lakes,
                    roads,
                    settlements,
                    vanillaBiomePoints,
                    vanillaBiomePoints > 0,
                    topBiome
            );
        }
    }
}
