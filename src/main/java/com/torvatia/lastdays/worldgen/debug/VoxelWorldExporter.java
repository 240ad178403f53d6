/*
 * Writes a JSON snapshot of a square area of the generated world, plus settlement layouts and the
 * results of many check probes, once the server has started. The started handler reads the capture
 * bounds from system properties and fetches every chunk over the square. It then walks the blocks
 * in y, z, x order to build a palette, a run-length list and a SHA-256 hash. After that it
 * attaches per-city plans and probe results, with world-space coordinates, and writes the file.
 * The static helpers pack chunk coordinates into map keys and turn block states into palette
 * strings.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.google.gson.Gson;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.api.worldgen.WorldgenApi;
import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.world.structure.CityRoadNetwork;
import com.torvatia.lastdays.world.structure.CityStreetEnds;
import com.torvatia.lastdays.world.structure.MetroPiece;
import com.torvatia.lastdays.worldgen.CityRegionalRoads;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Capture of the generated world to a JSON file; only runs when lastdays.voxel.output is set, then halts the server. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class VoxelWorldExporter {
    /**
     * Runs the whole capture in one pass; every stage below reads lists that earlier stages stored
     * in root, so their order matters.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // This return sits before the try, so without the property the finally block never runs
        // and the server carries on normally.
        String destination = System.getProperty("lastdays.voxel.output");
        if (destination == null) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Any exception from here on, including a missing or non-numeric bound property, is logged
        // as VOXEL_CAPTURE_FAILED and still reaches the finally block.
        try {
            // Each bound comes from a lastdays.voxel.<name> property; an absent one makes
            // Integer.parseInt(null) throw NumberFormatException.
            int x = integer("x");
            int z = integer("z");
            int radius = integer("radius");
            int minY = integer("miny");
            int maxY = integer("maxy");
            ServerLevel level = server.m_129783_();
            // Only a PNWChunkGenerator is accepted, because later stages call its configuredSeed,
            // configuredBaseLevel and cityVariantForSettlement.
            if (!(level.m_7726_().m_8481_() instanceof PNWChunkGenerator generator)) {
                throw new IllegalStateException("Expected PNW generator; refusing vanilla preview");
            }
            // The radius must be from 8 to 160, giving a square side of 2r+1 blocks (17 to 321).
            // minY must not be below level.m_141937_(), maxY must be below level.m_151558_(), and
            // minY must not exceed maxY.
            if (radius < 8 || radius > 160 || minY < level.m_141937_() || maxY >= level.m_151558_() || minY > maxY) {
                throw new IllegalArgumentException("Invalid voxel capture bounds");
            }
            // Start time for captureMs below.
            long started = System.nanoTime();
            // The settlement planning probe runs before any chunk is fetched.
            Map<String, Object> planningProbe = SettlementPlanningProbe.check();
            // Example: x=100 and radius=8 give the inclusive range 92..108 on that axis.
            int minX = x - radius;
            int maxX = x + radius;
            int minZ = z - radius;
            int maxZ = z + radius;
            // Every chunk that overlaps the square is fetched once and stored by packed key, so
            // the block loop reads from this map instead of asking the level for each column.
            Map<Long, LevelChunk> chunks = new HashMap<>();
            // Math.floorDiv is used rather than division so negative coordinates map to the
            // correct chunk. For example, -1 gives chunk -1 and -17 gives chunk -2, while plain
            // -17/16 would give -1. For 92..108 the chunk range is 5..6.
            for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(maxZ, 16); cz++) {
                for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(maxX, 16); cx++) {
                    chunks.put(key(cx, cz), level.m_6325_(cx, cz));
                }
                LastDaysMod.LOGGER.info("Voxel capture: generated chunk row {}", cz);
            }
            // Palette index 0 is reserved for the air entry, so block ids stay stable in meaning
            // across captures.
            List<String> palette = new ArrayList<>();
            palette.add("minecraft:air");
            // Maps each distinct BlockState to its palette index; the first state met gets the
            // next free index, so numbering follows scan order.
            Map<BlockState, Integer> ids = new HashMap<>();
            // Flat list of pairs: palette id, then how many consecutive blocks in scan order have
            // it.
            List<Integer> runs = new ArrayList<>();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // previous starts at -1, which no id can equal, so the first block always opens a new
            // run.
            int previous = -1;
            int length = 0;
            long nonAir = 0L;
            // The scan order is y outermost, then z, then x. Runs cross row and layer ends freely,
            // so a reader must decode in the same order over the bounds array.
            for (int y = minY; y <= maxY; y++) {
                for (int wz = minZ; wz <= maxZ; wz++) {
                    for (int wx = minX; wx <= maxX; wx++) {
                        // The chunk lookup cannot miss, because the map covers every chunk from
                        // floorDiv(min) to floorDiv(max) on both axes.
                        BlockState state = chunks.get(key(Math.floorDiv(wx, 16), Math.floorDiv(wz, 16)))
                            .m_8055_(pos.m_122178_(wx, y, wz));
                        // States for which m_60795_ is true are written as id 0 and are not added
                        // to the palette or counted in nonAir.
                        int id = 0;
                        if (!state.m_60795_()) {
                            nonAir++;
                            Integer found = ids.get(state);
                            if (found == null) {
                                found = palette.size();
                                ids.put(state, found);
                                palette.add(stateId(state));
                            }
                            id = found;
                        }
                        // Each id is hashed as two bytes, low byte first. For example, id 300
                        // (0x12C) feeds 0x2C and then 0x01, so the hash depends on both the ids
                        // and their order.
                        digest.update((byte) id);
                        digest.update((byte) (id >> 8));
                        // Run-length step. For example, ids 0,0,0,5,5 produce the pairs [0,3,5,2];
                        // a pair is emitted only when the id changes.
                        if (id == previous) {
                            length++;
                        } else {
                            if (length > 0) {
                                runs.add(previous);
                                runs.add(length);
                            }
                            previous = id;
                            length = 1;
                        }
                    }
                }
            }
            // Flushes the last run, which the loop leaves open; without this the final blocks
            // would be missing from runs.
            if (length > 0) {
                runs.add(previous);
                runs.add(length);
            }
            // LinkedHashMap keeps insertion order, so the keys in the JSON appear in the order of
            // the put calls.
            Map<String, Object> root = new LinkedHashMap<>();
            // worldgenExtensions is included only when the engine reports active, and in that case
            // it is the first key.
            if (WorldgenApi.engine().active()) {
                root.put("worldgenExtensions", WorldgenApi.engine().describe());
            }
            root.put("format", "lastdays-voxels-1");
            root.put("minecraft", "1.20.1");
            root.put("settlementPlanning", planningProbe);
            root.put("biomeConsistency", BiomeConsistencyProbe.check(level, generator, chunks.values()));
            // Inclusive bounds in the order minX, minY, minZ, maxX, maxY, maxZ.
            root.put("bounds", new int[] {minX, minY, minZ, maxX, maxY, maxZ});
            // Both seeds are stored as strings, which keeps the full long value in the output.
            root.put("seed", Long.toString(level.m_7328_()));
            root.put("generatorSeed", Long.toString(generator.configuredSeed()));
            root.put("stage", "FULL chunks; before normal gameplay ticks");
            root.put("palette", palette);
            root.put("runs", runs);
            root.put("nonAirBlocks", nonAir);
            root.put("blockHash", HexFormat.of().formatHex(digest.digest()));
            root.put("settlements", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()));
            // A metro is kept only if its whole footprint fits in the square. The origin is the
            // settlement position plus 20 on x and z, and it must have 136 blocks of room toward
            // -x, 96 toward +x, 112 toward -z and 99 toward +z. For example, s.x()=0 gives origin
            // 20, which needs minX <= -116 and maxX >= 116.
            root.put("metros", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() + 20 - 136 >= minX && s.x() + 20 + 96 <= maxX
                    && s.z() + 20 - 112 >= minZ && s.z() + 20 + 99 <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x() + 20, s.y(), s.z() + 20},
                    "plan", MetroPiece.describe(generator.cityVariantForSettlement(s)))).toList());
            // These three probes read back the metros list stored just above, so they must stay
            // after it.
            root.put("undergroundNetworkGameplay", UndergroundNetworkProbe.check(level, (List<Map<String, Object>>) root.get("metros")));
            root.put("sewerHatchGameplay", SewerHatchProbe.check(level, (List<Map<String, Object>>) root.get("metros")));
            root.put("undergroundLootGameplay", UndergroundLootProbe.check(level, (List<Map<String, Object>>) root.get("metros")));
            // Uses the same metro footprint filter and origin as the metros entry, but runs the
            // stair walking probe on each plan.
            root.put("stairWalking", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() + 20 - 136 >= minX && s.x() + 20 + 96 <= maxX
                    && s.z() + 20 - 112 >= minZ && s.z() + 20 + 99 <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x() + 20, s.y(), s.z() + 20},
                    "result", StairWalkingProbe.check(level, new int[] {s.x() + 20, s.y(), s.z() + 20},
                        MetroPiece.describe(generator.cityVariantForSettlement(s))))).toList());
            // Residences are filtered by the CityPiece CITY_MIN/MAX constants instead of the fixed
            // margins that the later city entries use.
            root.put("residences", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city") && s.x() + CityPiece.CITY_MIN_X >= minX && s.x() + CityPiece.CITY_MAX_X <= maxX && s.z() + CityPiece.CITY_MIN_Z >= minZ && s.z() + CityPiece.CITY_MAX_Z <= maxZ)
                .flatMap(s -> CityPiece.describeResidences(generator.cityVariantForSettlement(s)).stream().map(home -> {
                    Map<String, Object> result = new LinkedHashMap<>(home);
                    int[] local = (int[]) home.get("origin");
                    // Only x and z of the local origin are offset. The y value is the settlement's
                    // y, and local[1] is not used.
                    result.put("origin", new int[] {s.x() + local[0], s.y(), s.z() + local[2]});
                    return result;
                })).toList());
            // Most city entries below share this filter: the settlement needs 122 blocks of room
            // toward -x, 114 toward +x, 102 toward -z and 126 toward +z inside the square.
            root.put("cityRoads", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city") && s.x() - 122 >= minX && s.x() + 114 <= maxX && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x(), s.y(), s.z()}, "plan",
                    CityRoadNetwork.layout(generator.cityVariantForSettlement(s)).describe())).toList());
            root.put("industrials", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .flatMap(s -> CityPiece.describeIndustrials(generator.cityVariantForSettlement(s)).stream().map(hall -> {
                    Map<String, Object> result = new LinkedHashMap<>(hall);
                    int[] origin = (int[]) hall.get("origin");
                    int[] entrance = (int[]) hall.get("entrance");
                    // Local offsets from the describe call are added to the settlement position on
                    // all three axes to give world coordinates.
                    result.put("origin", new int[] {s.x() + origin[0], s.y() + origin[1], s.z() + origin[2]});
                    result.put("entrance", new int[] {s.x() + entrance[0], s.y() + entrance[1], s.z() + entrance[2]});
                    return result;
                })).toList());
            root.put("busStops", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x(), s.y(), s.z()}, "stops",
                    CityPiece.describeBusStops(generator.cityVariantForSettlement(s)))).toList());
            root.put("sports", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .flatMap(s -> CityPiece.describeSports(generator.cityVariantForSettlement(s)).stream().map(piece -> {
                    Map<String, Object> result = new LinkedHashMap<>(piece);
                    int[] origin = (int[]) piece.get("origin");
                    int[] entrance = (int[]) piece.get("entrance");
                    int[] serviceEntrance = (int[]) piece.get("serviceEntrance");
                    result.put("origin", new int[] {s.x() + origin[0], s.y() + origin[1], s.z() + origin[2]});
                    result.put("entrance", new int[] {s.x() + entrance[0], s.y() + entrance[1], s.z() + entrance[2]});
                    result.put("serviceEntrance", new int[] {s.x() + serviceEntrance[0], s.y() + serviceEntrance[1], s.z() + serviceEntrance[2]});
                    return result;
                })).toList());
            root.put("kindergartens", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .flatMap(s -> CityPiece.describeKindergartens(generator.cityVariantForSettlement(s)).stream().map(piece -> {
                    Map<String, Object> result = new LinkedHashMap<>(piece);
                    int[] origin = (int[]) piece.get("origin");
                    int[] entrance = (int[]) piece.get("entrance");
                    int[] serviceEntrance = (int[]) piece.get("serviceEntrance");
                    result.put("origin", new int[] {s.x() + origin[0], s.y() + origin[1], s.z() + origin[2]});
                    result.put("entrance", new int[] {s.x() + entrance[0], s.y() + entrance[1], s.z() + entrance[2]});
                    result.put("serviceEntrance", new int[] {s.x() + serviceEntrance[0], s.y() + serviceEntrance[1], s.z() + serviceEntrance[2]});
                    return result;
                })).toList());
            root.put("malls", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .flatMap(s -> CityPiece.describeMalls(generator.cityVariantForSettlement(s)).stream().map(mall -> {
                    // The copy keeps the key order of the described map, and put on a key that
                    // already exists replaces its value without moving it. So the order of these
                    // puts does not change the key order in the JSON.
                    Map<String, Object> result = new LinkedHashMap<>(mall);
                    int[] origin = (int[]) mall.get("origin");
                    int[] entrance = (int[]) mall.get("entrance");
                    int[] serviceEntrance = (int[]) mall.get("serviceEntrance");
                    result.put("serviceEntrance", new int[] {s.x() + serviceEntrance[0], s.y() + serviceEntrance[1], s.z() + serviceEntrance[2]});
                    result.put("origin", new int[] {s.x() + origin[0], s.y() + origin[1], s.z() + origin[2]});
                    result.put("entrance", new int[] {s.x() + entrance[0], s.y() + entrance[1], s.z() + entrance[2]});
                    return result;
                })).toList());
            root.put("schools", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .flatMap(s -> CityPiece.describeSchools(generator.cityVariantForSettlement(s)).stream().map(school -> {
                    Map<String, Object> result = new LinkedHashMap<>(school);
                    int[] origin = (int[]) school.get("origin");
                    int[] entrance = (int[]) school.get("entrance");
                    result.put("origin", new int[] {s.x() + origin[0], s.y() + origin[1], s.z() + origin[2]});
                    result.put("entrance", new int[] {s.x() + entrance[0], s.y() + entrance[1], s.z() + entrance[2]});
                    return result;
                })).toList());
            root.put("retail", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .flatMap(s -> CityPiece.describeRetail(generator.cityVariantForSettlement(s)).stream().map(shop -> {
                    Map<String, Object> result = new LinkedHashMap<>(shop);
                    int[] origin = (int[]) shop.get("origin");
                    int[] entrance = (int[]) shop.get("entrance");
                    result.put("origin", new int[] {s.x() + origin[0], s.y() + origin[1], s.z() + origin[2]});
                    result.put("entrance", new int[] {s.x() + entrance[0], s.y() + entrance[1], s.z() + entrance[2]});
                    return result;
                })).toList());
            root.put("surfacePaths", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x(), s.y(), s.z()}, "plan",
                    CityPiece.describeSurfacePaths(generator.cityVariantForSettlement(s)))).toList());
            root.put("courtyards", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() - 122 >= minX && s.x() + 114 <= maxX
                    && s.z() - 102 >= minZ && s.z() + 126 <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x(), s.y(), s.z()},
                    "yards", CityPiece.describeCourtyards(generator.cityVariantForSettlement(s)),
                    "trees", CityPiece.describeGreenTrees(generator.cityVariantForSettlement(s)))).toList());
            // Unlike the other city entries, civics are first converted to world coordinates for
            // every city and only then filtered, one building at a time.
            root.put("civics", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city"))
                .flatMap(s -> CityPiece.describeCivics(generator.cityVariantForSettlement(s)).stream().map(civic -> {
                    Map<String, Object> result = new LinkedHashMap<>(civic);
                    int[] origin = (int[]) civic.get("origin");
                    int[] entrance = (int[]) civic.get("entrance");
                    result.put("origin", new int[] {s.x() + origin[0], s.y() + origin[1], s.z() + origin[2]});
                    result.put("entrance", new int[] {s.x() + entrance[0], s.y() + entrance[1], s.z() + entrance[2]});
                    return result;
                }))
                .filter(civic -> {
                    // A civic is kept when its own footprint plus a margin fits in the square. It
                    // needs 2 blocks on the low x and z sides, width+1 on high x and depth+2 on
                    // high z. For example, origin x 50 with width 10 needs minX <= 48 and maxX >=
                    // 61.
                    int[] origin = (int[]) civic.get("origin");
                    return origin[0] - 2 >= minX && origin[0] + (int) civic.get("width") + 1 <= maxX
                        && origin[2] - 2 >= minZ && origin[2] + (int) civic.get("depth") + 2 <= maxZ;
                })
                .toList());
            // The probes below read lists already stored in root, so each probe must stay after
            // the entry it casts.
            List<Map<String, Object>> civics = (List<Map<String, Object>>) root.get("civics");
            root.put("civicGameplay", CivicGameplayProbe.check(level, civics));
            List<Map<String, Object>> residences = (List<Map<String, Object>>) root.get("residences");
            root.put("residentialGameplay", ResidentialGameplayProbe.check(level, residences));
            root.put("facadeWeatheringGameplay", FacadeWearProbe.check(level, residences));
            // captureMs is measured here, so the probes after this line are not included in the
            // time logged at the end.
            root.put("captureMs", (System.nanoTime() - started) / 1_000_000L);
            List<Map<String, Object>> halls = (List<Map<String, Object>>) root.get("industrials");
            root.put("industrialGameplay", IndustrialGameplayProbe.check(level, halls));
            List<Map<String, Object>> shops = (List<Map<String, Object>>) root.get("retail");
            root.put("retailGameplay", RetailGameplayProbe.check(level, shops));
            List<Map<String, Object>> schools = (List<Map<String, Object>>) root.get("schools");
            root.put("schoolGameplay", SchoolGameplayProbe.check(level, schools));
            List<Map<String, Object>> malls = (List<Map<String, Object>>) root.get("malls");
            root.put("mallGameplay", MallGameplayProbe.check(level, malls));
            List<Map<String, Object>> roadCities = (List<Map<String, Object>>) root.get("cityRoads");
            // Each city gets one regional road plan, kept only if every column lies inside the
            // square horizontally. A plan with no columns passes, because allMatch is true on an
            // empty stream.
            List<CityRegionalRoads.Link> regionalLinks = PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city"))
                .map(s -> CityRegionalRoads.plan(generator.configuredSeed(), s, generator.configuredBaseLevel()))
                .filter(link -> link.columns().stream().allMatch(c -> c.x() >= minX && c.x() <= maxX && c.z() >= minZ && c.z() <= maxZ))
                .toList();
            root.put("regionalLinks", regionalLinks);
            root.put("regionalLinkGameplay", RegionalLinkGameplayProbe.check(level, regionalLinks));
            // Green margins and street lights only require the settlement point itself to be
            // inside the square, with no footprint margin.
            root.put("greenMargins", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() >= minX && s.x() <= maxX && s.z() >= minZ && s.z() <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x(), s.y(), s.z()}, "pockets",
                    CityPiece.describeGreenMargins(generator.cityVariantForSettlement(s)))).toList());
            List<Map<String, Object>> streetLights = PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("city")
                    && s.x() >= minX && s.x() <= maxX && s.z() >= minZ && s.z() <= maxZ)
                .map(s -> Map.of("origin", new int[] {s.x(), s.y(), s.z()}, "lamps",
                    CityPiece.describeStreetLights(generator.cityVariantForSettlement(s)))).toList();
            root.put("streetLights", streetLights);
            root.put("streetLightGameplay", StreetLightGameplayProbe.check(level, streetLights));
            // Street ends are computed from the cityRoads entries, so they cover exactly the
            // cities that passed that filter.
            root.put("streetEnds", roadCities.stream().map(road -> {
                int[] origin = (int[]) road.get("origin");
                return Map.of("origin", origin, "ends", CityStreetEnds.active(generator.configuredSeed(), origin[0], origin[2]));
            }).toList());
            List<Map<String, Object>> greenMargins = (List<Map<String, Object>>) root.get("greenMargins");
            root.put("greenMarginGameplay", GreenMarginGameplayProbe.check(level, greenMargins));
            root.put("streetEndGameplay", StreetEndGameplayProbe.check(level, roadCities, generator.configuredSeed()));
            root.put("roundaboutGameplay", RoundaboutGameplayProbe.check(level, roadCities));
            List<Map<String, Object>> sports = (List<Map<String, Object>>) root.get("sports");
            root.put("sportsGameplay", SportsGameplayProbe.check(level, sports));
            List<Map<String, Object>> kindergartens = (List<Map<String, Object>>) root.get("kindergartens");
            root.put("kindergartenGameplay", KindergartenGameplayProbe.check(level, kindergartens));
            List<Map<String, Object>> stops = (List<Map<String, Object>>) root.get("busStops");
            root.put("busStopGameplay", BusStopGameplayProbe.check(level, stops));
            root.put("survivalSupplies", SurvivalSupplyProbe.check(level, chunks.values(), minX, maxX, minZ, maxZ));
            root.put("offRoadSurvivalSites", OffRoadSurvivalProbe.check(level, generator, minX, maxX, minZ, maxZ));
            // A metro entrance is checked only if its box fits in all three axes. On x that is
            // s.x() to s.x()+6, on z s.z() to s.z()+20, and on y from 12 below to 4 above s.y().
            root.put("standaloneMetroAccess", PNWSettlementDataStore.getInstance().getSettlements(generator.configuredSeed()).stream()
                .filter(s -> s.templateId().equals("metro_entrance")
                    && s.x() >= minX && s.x() + 6 <= maxX && s.z() >= minZ && s.z() + 20 <= maxZ
                    && s.y() - 12 >= minY && s.y() + 4 <= maxY)
                .map(s -> StandaloneMetroAccessProbe.check(level, new BlockPos(s.x(), s.y(), s.z()))).toList());
            Map<String, Object> vehicleAccess = VehicleAccessClearanceProbe.check(level, chunks.values(), minX, maxX, minZ, maxZ);
            root.put("vehicleAccessClearance", vehicleAccess);
            // The two vehicle probes are opt-in. Boolean.getBoolean is true only when the property
            // is set to "true", ignoring case.
            if (Boolean.getBoolean("lastdays.voxel.vehicleAccessDrive")) {
                // This probe takes the clearance result from the line above as input.
                root.put("vehicleAccessDrive", VehicleAccessDriveProbe.check(level, vehicleAccess));
            }
            if (Boolean.getBoolean("lastdays.voxel.vehicleProbe")) {
                root.put("vehicleDriving", VehicleRoadProbe.check(level, minX, maxX, minZ, maxZ));
            }
            // Making the path absolute ensures getParent is not null, even for a bare file name,
            // before the directories are created.
            Path output = Path.of(destination).toAbsolutePath();
            Files.createDirectories(output.getParent());
            Files.writeString(output, new Gson().toJson(root));
            LastDaysMod.LOGGER.info("VOXEL_CAPTURE_SUCCESS {} solid blocks, {} states, {} ms -> {}",
                nonAir, palette.size(), root.get("captureMs"), output);
        } catch (Exception exception) {
            // The error is only logged; the handler returns normally and the finally block still
            // runs.
            LastDaysMod.LOGGER.error("VOXEL_CAPTURE_FAILED", exception);
        } finally {
            // Called after the try whether the capture succeeded or failed.
            server.m_7570_(false);
        }
    }

    /**
     * Reads lastdays.voxel.<key> as an int; a missing or malformed value throws, which the caller
     * turns into a failed capture.
     */
    private static int integer(String key) {
        return Integer.parseInt(System.getProperty("lastdays.voxel." + key));
    }

    /**
     * Packs chunk x into the high 32 bits and z into the low 32 bits. The mask stops a negative z
     * from filling the high bits with ones. For example, key(-1, 2) is 0xFFFFFFFF00000002.
     */
    private static long key(int x, int z) {
        return (long) x << 32 ^ (z & 0xffffffffL);
    }

    /**
     * Builds the palette string as the registry id, followed by [name=value,...] when the state
     * has properties, or the bare id when it has none.
     */
    private static String stateId(BlockState state) {
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        List<String> properties = new ArrayList<>();
        for (var entry : state.m_61148_().entrySet()) {
            properties.add(entry.getKey().m_61708_() + "=" + value(entry.getKey(), entry.getValue()));
        }
        // Sorting makes the string independent of the order in which the map gives its entries, so
        // equal states always produce the same text.
        Collections.sort(properties);
        return properties.isEmpty() ? id : id + "[" + String.join(",", properties) + "]";
    }

    /**
     * Raw types let the wildcard-typed map entries be passed to m_6940_ without a generic capture
     * error.
     */
    private static String value(Property property, Comparable value) {
        return property.m_6940_(value);
    }
}
