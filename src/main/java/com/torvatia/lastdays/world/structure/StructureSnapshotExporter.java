/*
 * Builds structure pieces into an in-memory placer and writes what they placed as JSON, either
 * from the command line through main or as a data-generation provider that gatherData registers
 * when its system properties are set. Both entry points end up in capture. capture turns a comma
 * list or the word "all" into one file per type, builds each piece through piece, places it on a
 * StructureSnapshotPlacer, and turns the placed blocks into JSON through toJson. It then adds
 * sections that depend on the type: laboratory, metro, civic or city plans. When marker expansion
 * is off, each single-type capture enables StructureSnapshotBlockIds for that one placement and
 * disables it again in a finally block.
 */
package com.torvatia.lastdays.world.structure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.api.worldgen.WorldgenApi;
import com.torvatia.lastdays.gameplay.CampaignStateChecks;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlacer;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlanner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.server.Bootstrap;
import net.minecraft.util.RandomSource;
import net.minecraftforge.data.event.GatherDataEvent;

public final class StructureSnapshotExporter {
    /**
     * One pretty-printing Gson instance, shared by every capture; every added section and the
     * final file text pass through it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The type names that "all" expands to, in the order their files are written. Each entry here
     * also has a case in piece. A name without one would make an "all" run throw at that type
     * after the earlier files were already written.
     */
    private static final List<String> TYPES = List.of("rural_luggage", "rural_hunter", "rural_camp", "brick_ruin", "wood_ruin",
            "abandoned_cottage", "abandoned_shop", "police_outpost", "military_outpost", "village", "village_hunting",
            "village_refuge", "military_base", "airfield", "laboratory", "evacuation_camp", "city", "city_line", "city_u",
            "city_elbow", "fourstorey_house", "fourstorey_house_rotare", "eightstorey_house",
            "eightstorey_house_rotare", "shop", "police_station", "hospital", "bank", "square", "gas_station", "school",
            "warehouse", "fire_station", "supermarket", "shopping_mall", "park_courtyard", "garage_courtyard",
            "pedestrian_underpass",
            "shelter", "metro", "metro_line_network", "metro_u_network", "metro_elbow_network", "metro_entrance",
            "metro_input", "metro_hall", "metro_station", "metro_line", "metro_line_stash");

    private StructureSnapshotExporter() {
    }

    /**
     * Command-line entry point, taking a type, a seed and an output path; arguments beyond the
     * third are ignored. Marker expansion is always off on this path, because the three-argument
     * capture passes false.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("usage: StructureSnapshotExporter <type> <seed> <output>");
        }
        final String type = args[0];
        // A seed that is not a number throws NumberFormatException here, before any game setup
        // runs.
        final long seed = Long.parseLong(args[1]);
        final var output = Path.of(args[2]);
        // The two static setup calls on SharedConstants and Bootstrap run before capture, so they
        // come before any piece builds block states.
        SharedConstants.m_142977_();
        Bootstrap.m_135870_();
        capture(type, seed, output);
    }

    /**
     * Data-generation hook that returns without registering anything unless both the type property
     * and the output property are set, so an ordinary data run is left unchanged.
     */
    public static void gatherData(GatherDataEvent event) {
        final String type = System.getProperty("lastdays.structureSnapshot.type");
        final String output = System.getProperty("lastdays.structureSnapshot.output");
        if (type == null || output == null) {
            return;
        }
        // The seed defaults to 0. A value that is not a number throws while the provider is being
        // registered, not later when it runs.
        final long seed = Long.parseLong(System.getProperty("lastdays.structureSnapshot.seed", "0"));
        // Boolean.parseBoolean treats any value other than "true" (in any letter case) as false.
        final boolean expandMarkers = Boolean.parseBoolean(System.getProperty("lastdays.structureSnapshot.expandMarkers",
                "false"));
        // All the provider's work happens synchronously inside its run method, which hands back a
        // future that is already completed or already failed.
        event.getGenerator().addProvider(true, new DataProvider() {
            @Override
            public CompletableFuture<?> m_213708_(CachedOutput cachedOutput) {
                try {
                    // A seeds property overrides the single seed. If it contains a comma, each
                    // seed is written under its own subdirectory. For example, "1, 7" writes to
                    // output/seed-1 and output/seed-7, because each part is trimmed. Without a
                    // comma, the one seed writes directly to the output path.
                    String seeds = System.getProperty("lastdays.structureSnapshot.seeds", Long.toString(seed));
                    if (seeds.contains(",")) {
                        for (String one : seeds.split(",")) {
                            capture(type, Long.parseLong(one.trim()), Path.of(output).resolve("seed-" + one.trim()),
                                    expandMarkers);
                        }
                    } else {
                        capture(type, Long.parseLong(seeds.trim()), Path.of(output), expandMarkers);
                    }
                    return CompletableFuture.completedFuture(null);
                } catch (Exception exception) {
                    return CompletableFuture.failedFuture(exception);
                }
            }

            @Override
            public String m_6055_() {
                // The provider name contains the raw type string, which may be a comma list or
                // "all".
                return "Last Days structure snapshot: " + type;
            }
        });
    }

    /**
     * Command-line form of capture, with marker expansion switched off.
     */
    private static void capture(String type, long seed, Path output) throws Exception {
        capture(type, seed, output, false);
    }

    /**
     * Recursive dispatcher. A comma list or "all" treats output as a directory and recurses once
     * per type into <type>.json. Any other value is a single piece type, and its snapshot is
     * written to output itself.
     */
    private static void capture(String type, long seed, Path output, boolean expandMarkers) throws Exception {
        // Names are trimmed. For example, "shop, bank" writes output/shop.json and
        // output/bank.json, each through its own single-type capture.
        if (type.contains(",")) {
            Files.createDirectories(output);
            for (String oneType : type.split(",")) {
                capture(oneType.trim(), seed, output.resolve(oneType.trim() + ".json"), expandMarkers);
            }
            return;
        }
        if ("all".equals(type)) {
            Files.createDirectories(output);
            for (String oneType : TYPES) {
                capture(oneType, seed, output.resolve(oneType + ".json"), expandMarkers);
            }
            return;
        }
        // The StructureSnapshotBlockIds toggle wraps only the single-type branch. The finally
        // block disables it even when placement or writing throws, so a failed type does not leave
        // it on.
        if (!expandMarkers) {
            StructureSnapshotBlockIds.enable();
        }
        try {
            // The placer gets a marker random only when expansion is on. With a null marker
            // random, markers are stored as they are, and metro, industry and retail buildings are
            // replaced by single marker blocks. The piece itself receives a second random built
            // from the same seed.
            var placer = new StructureSnapshotPlacer(expandMarkers ? RandomSource.m_216335_(seed) : null, seed);
            final var placed = placer.placePiece(piece(type), RandomSource.m_216335_(seed));
            // A false return aborts the capture before any directory or file is created for this
            // type.
            if (!placed) {
                throw new IllegalStateException("Structure piece refused placement: " + type);
            }
            // A bare file name has no parent, so the directory step is skipped.
            if (output.getParent() != null) {
                Files.createDirectories(output.getParent());
            }
            // The block listing is built first. Every section added below becomes a further
            // top-level key on this same object.
            var snapshot = toJson(placer);
            if (type.equals("laboratory")) {
                snapshot.add("campaignStateChecks", GSON.toJsonTree(CampaignStateChecks.verify()));
            }
            // Worldgen extension descriptions are added for every type whenever the engine reports
            // itself active.
            if (WorldgenApi.engine().active()) {
                snapshot.add("worldgenExtensions", GSON.toJsonTree(WorldgenApi.engine().describe()));
            }
            // These numbers follow the MetroPiece constructors used in piece. "metro" uses the
            // no-argument constructor and is described as variant 0; the three network types are 1
            // to 3. Any other type gets -1 and no metro plan.
            int metroVariant = switch (type) {
                case "metro" -> 0;
                case "metro_line_network" -> 1;
                case "metro_u_network" -> 2;
                case "metro_elbow_network" -> 3;
                default -> -1;
            };
            if (metroVariant >= 0) {
                snapshot.add("metroPlan", GSON.toJsonTree(MetroPiece.describe(metroVariant)));
            }
            // City types use the same numbering as their CityPiece constructors. Other types get
            // -1 and skip every city section below.
            int cityVariant = switch (type) {
                case "city" -> 0;
                case "city_line" -> 1;
                case "city_u" -> 2;
                case "city_elbow" -> 3;
                default -> -1;
            };
            // A standalone civic building exports one description at offset 0, 0, wrapped as a
            // one-element list under "civics".
            if (type.equals("hospital") || type.equals("police_station") || type.equals("bank")) {
                var kind = type.equals("hospital") ? CivicBuildingPiece.Kind.HOSPITAL
                        : type.equals("bank") ? CivicBuildingPiece.Kind.BANK
                        : CivicBuildingPiece.Kind.POLICE;
                snapshot.add("civics", GSON.toJsonTree(List.of(
                        CivicBuildingPiece.describe(kind, 0, 0))));
            }
            // Guard positions and the version come from LaboratoryLayout. The sample and antidote
            // values are literals in this block.
            if (type.equals("laboratory")) {
                // Guard positions are flattened into x, y, z integer arrays so they serialize as
                // plain JSON arrays.
                snapshot.add("laboratory", GSON.toJsonTree(Map.of(
                        "version", LaboratoryLayout.VERSION,
                        "guards", LaboratoryLayout.GUARDS.stream()
                                .map(p -> new int[]{p.m_123341_(), p.m_123342_(), p.m_123343_()}).toList(),
                        "sample", new int[]{4, -17, 53},
                        "antidote", new int[]{10, -17, 53})));
            }
            // Each wrapped city section is a one-element list holding an origin and its data. The
            // metro network sits at 20, 0, 20, while the other wrapped plans sit at 0, 0, 0.
            if (cityVariant >= 0) {
                snapshot.add("metros", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{20, 0, 20},
                        "plan", MetroPiece.describe(cityVariant)))));
                snapshot.add("courtyards", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{0, 0, 0},
                        "yards", CityPiece.describeCourtyards(cityVariant),
                        "trees", CityPiece.describeGreenTrees(cityVariant)))));
                snapshot.add("cityRoads", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{0, 0, 0},
                        "plan", CityRoadNetwork.layout(cityVariant).describe()))));
                snapshot.add("streetLights", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{0, 0, 0},
                        "lamps", CityPiece.describeStreetLights(cityVariant)))));
                snapshot.add("greenMargins", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{0, 0, 0},
                        "pockets", CityPiece.describeGreenMargins(cityVariant)))));
                snapshot.add("streetEnds", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{0, 0, 0},
                        "ends", CityStreetEnds.all(cityVariant)))));
                snapshot.add("surfacePaths", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{0, 0, 0},
                        "plan", CityPiece.describeSurfacePaths(cityVariant)))));
                // Residences and the sections after them, apart from bus stops, are serialized
                // exactly as their describe calls return them, with no origin wrapper.
                snapshot.add("residences", GSON.toJsonTree(CityPiece.describeResidences(cityVariant)));
                snapshot.add("busStops", GSON.toJsonTree(List.of(Map.of(
                        "origin", new int[]{0, 0, 0},
                        "stops", CityPiece.describeBusStops(cityVariant)))));
                snapshot.add("sports", GSON.toJsonTree(CityPiece.describeSports(cityVariant)));
                snapshot.add("kindergartens", GSON.toJsonTree(CityPiece.describeKindergartens(cityVariant)));
                snapshot.add("malls", GSON.toJsonTree(CityPiece.describeMalls(cityVariant)));
                snapshot.add("schools", GSON.toJsonTree(CityPiece.describeSchools(cityVariant)));
                snapshot.add("retail", GSON.toJsonTree(CityPiece.describeRetail(cityVariant)));
                snapshot.add("industrials", GSON.toJsonTree(CityPiece.describeIndustrials(cityVariant)));
                // For city types, "civics" comes from the city plan. The standalone civic branch
                // above never matches a city type, so only one value is ever written under this
                // key.
                snapshot.add("civics", GSON.toJsonTree(CityPiece.describeCivics(cityVariant)));
            }
            // The JSON is written with a trailing newline and replaces any file already at the
            // output path.
            Files.writeString(output, GSON.toJson(snapshot) + "\n", StandardCharsets.UTF_8);
        } finally {
            if (!expandMarkers) {
                StructureSnapshotBlockIds.disable();
            }
        }
    }

    /**
     * Maps one type name to the piece to place. An unknown name throws IllegalArgumentException,
     * which capture lets propagate.
     */
    private static StructurePiece piece(String type) {
        return switch (type) {
            case "rural_luggage" -> rural(SurvivalSitePlanner.Kind.LOST_LUGGAGE);
            case "rural_hunter" -> rural(SurvivalSitePlanner.Kind.HUNTER_CACHE);
            case "rural_camp" -> rural(SurvivalSitePlanner.Kind.REST_CAMP);
            case "brick_ruin" -> rural(SurvivalSitePlanner.Kind.BRICK_RUIN);
            case "wood_ruin" -> rural(SurvivalSitePlanner.Kind.WOOD_RUIN);
            case "abandoned_cottage" -> new AbandonedHousePiece();
            case "abandoned_shop" -> new AbandonedShopPiece();
            case "police_outpost" -> new PoliceOutpostPiece();
            case "military_outpost" -> new MilitaryOutpostPiece();
            case "village", "village_hunting", "village_refuge" -> new VillagePiece(VillagePiece.variant(type));
            case "military_base" -> new MilitaryBasePiece();
            case "laboratory" -> new LaboratoryPiece();
            case "evacuation_camp" -> new EvacuationCampPiece();
            case "airfield" -> new AirfieldPiece();
            case "city" -> new CityPiece();
            case "city_line" -> new CityPiece(1);
            case "city_u" -> new CityPiece(2);
            case "city_elbow" -> new CityPiece(3);
            case "fourstorey_house" -> new FourstoreyHousePiece();
            case "fourstorey_house_rotare" -> new FourstoreyHouseRotarePiece();
            case "eightstorey_house" -> new EightstoreyHousePiece();
            case "eightstorey_house_rotare" -> new EightstoreyHouseRotarePiece();
            case "shop" -> new ShopPiece();
            case "police_station" -> new PoliceStationPiece();
            case "hospital" -> new HospitalPiece();
            case "bank" -> new BankPiece();
            case "square" -> new SquarePiece();
            case "gas_station" -> new GasStationPiece();
            case "school" -> new SchoolPiece();
            case "warehouse" -> new WarehousePiece();
            case "fire_station" -> new FireStationPiece();
            // The courtyard types have no piece class. A lambda places a single yard of the named
            // kind at 0, 0 and always reports success.
            case "park_courtyard" -> (placer, random) -> {
                CityCourtyards.place(placer, List.of(new CityCourtyards.Yard("park", 0, 0)));
                return true;
            };
            case "garage_courtyard" -> (placer, random) -> {
                CityCourtyards.place(placer, List.of(new CityCourtyards.Yard("garages", 0, 0)));
                return true;
            };
            case "shopping_mall" -> new ShoppingMallPiece();
            case "pedestrian_underpass" -> new PedestrianUnderpassPiece();
            case "supermarket" -> new SupermarketPiece();
            case "shelter" -> new ShelterPiece();
            case "metro" -> new MetroPiece();
            case "metro_line_network" -> new MetroPiece(1);
            case "metro_u_network" -> new MetroPiece(2);
            case "metro_elbow_network" -> new MetroPiece(3);
            case "metro_entrance" -> new MetroEntrancePiece();
            case "metro_input" -> new MetroInputPiece();
            case "metro_hall" -> new MetroHallPiece();
            case "metro_station" -> new MetroStationPiece();
            case "metro_line" -> new MetroLinePiece();
            case "metro_line_stash" -> new MetroLineStashPiece();
            default -> throw new IllegalArgumentException("Unknown structure snapshot type: " + type);
        };
    }

    /**
     * Draws x and z from the piece random, plans the site there, then subtracts x and z from every
     * planned cell so the site is exported around the origin; y is kept as planned. For example, a
     * site at x 4200 with a cell at 4203 puts that cell at x 3.
     */
    private static StructurePiece rural(SurvivalSitePlanner.Kind kind) {
        return (placer, random) -> {
            int x = random.m_188503_(100_000);
            int z = random.m_188503_(100_000);
            var site = new SurvivalSitePlanner.Site(kind, x, 0, z);
            for (var cell : SurvivalSitePlacer.cells(site)) {
                placer.set(cell.pos().m_123341_() - x, cell.pos().m_123342_(), cell.pos().m_123343_() - z, cell.state());
            }
            return true;
        };
    }

    /**
     * Every snapshot reports origin 0, 0, 0. When the countsOnly system property is true, the
     * output holds per-block totals instead of a positioned block list.
     */
    private static JsonObject toJson(StructureSnapshotPlacer placer) {
        final var root = new JsonObject();
        final var origin = new JsonArray();
        origin.add(0);
        origin.add(0);
        origin.add(0);
        root.add("origin", origin);
        if (Boolean.getBoolean("lastdays.structureSnapshot.countsOnly")) {
            var counts = new TreeMap<String, Integer>();
            // Counts are keyed on the id before any "[", so all states of one block share one
            // total; for example, "a[n=1]" and "a[n=2]" give a: 2. The TreeMap keeps the keys
            // sorted.
            for (String id : placer.blocks().values()) {
                counts.merge(id.split("\\[")[0], 1, Integer::sum);
            }
            root.add("blockCounts", GSON.toJsonTree(counts));
            return root;
        }
        final var blocks = new JsonArray();
        // The placer's map iterates by x, then y, then z, so the same placed content always
        // produces the same block order.
        for (var entry : placer.blocks().entrySet()) {
            final var block = new JsonObject();
            block.addProperty("x", entry.getKey().m_123341_());
            block.addProperty("y", entry.getKey().m_123342_());
            block.addProperty("z", entry.getKey().m_123343_());
            block.addProperty("id", entry.getValue());
            blocks.add(block);
        }
        root.add("blocks", blocks);
        return root;
    }
}
