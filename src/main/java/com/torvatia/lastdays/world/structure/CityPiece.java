/*
 * Plans and builds a mixed-use city district in one of four layout variants, and answers questions
 * about where everything in it lies. variantFor picks the variant from the world seed and origin.
 * cityLayout runs CityLayoutPlanner to fill sixteen fixed lots with building markers and green
 * spaces, then surfacePlan routes footpaths and places courtyards, bus stops and the mall,
 * kindergarten and sports parcels around them. Both results are cached per variant, next to
 * separate caches for green margins and street lights, so place and the describe methods all read
 * one shared layout. place writes roads first, then markers, greenery, trees, surface features and
 * child pieces in a fixed order. The static footprint methods let other code test overlap without
 * building a layout.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mixed-use city district. Each variant lays out roads, planned buildings,
 * green spaces and surface facilities such as paths, bus stops and sports sites.
 */
public final class CityPiece implements StructurePiece {

    /**
     * Number of layout variants. normalizeVariant folds any int into 0..VARIANTS-1, and
     * variantFor, MIN_BUILDINGS_BY_VARIANT and VARIANT_ROSTERS each hold or produce exactly this
     * many entries.
     */
    public static final int VARIANTS = 4;

    // Inclusive X/Z bounds {minX, minZ, maxX, maxZ} occupied by one structure instance.
    public static int[] structureBounds(int variant) {
        // The base box is the city rectangle widened to X -120..119. Variant 1 reaches further
        // west and south for its arena parcel, variant 2 further north for its stadium, and the
        // hospital variants north to the campus. For example, variant 1 yields {-176, -102, 119,
        // 138} and variant 0 yields {-120, -127, 119, 124}. This array order differs from Bounds
        // and Rect, which hold minX, maxX, minZ, maxZ.
        return new int[]{
                normalizeVariant(variant) == 1 ? -176 : -120,
                normalizeVariant(variant) == 2 ? -156 : hasHospitalCampus(variant) ? -127 : -102,
                119,
                normalizeVariant(variant) == 1 ? 138 : 124};
    }

    /**
     * Whether the given rectangle touches the city area, one of its street ends
     * (with one block of clearance) or a variant-specific extra parcel.
     */
    public static boolean intersectsFootprint(int variant, int minX, int minZ, int maxX, int maxZ) {
        // Tests, in order, every street end, the city rectangle, the campus parcel for variants 0
        // and 3, the variant 1 arena parcel and its promenade strip, and the variant 2 stadium
        // parcel with its two promenade columns at X -110 and -68. These extra rectangles cover
        // the sites and promenades that surfacePlan lays out for those variants, so moving a site
        // there means changing them here too.
        return CityStreetEnds.all(variant).stream().anyMatch(end -> {
            // A street end runs from step 1 to step length along its direction and halfWidth to
            // either side. px and pz turn those local offsets into world X and Z, and min/max
            // gives a valid box whichever way they run before the box is grown by
            // CITY_BUILDING_CLEARANCE.
            int x1 = end.px(1, -end.halfWidth());
            int x2 = end.px(end.length(), end.halfWidth());
            int z1 = end.pz(1, -end.halfWidth());
            int z2 = end.pz(end.length(), end.halfWidth());
            return overlaps(minX, minZ, maxX, maxZ,
                    Math.min(x1, x2) - CITY_BUILDING_CLEARANCE, Math.min(z1, z2) - CITY_BUILDING_CLEARANCE,
                    Math.max(x1, x2) + CITY_BUILDING_CLEARANCE, Math.max(z1, z2) + CITY_BUILDING_CLEARANCE);
        }) || overlaps(minX, minZ, maxX, maxZ,
                CITY_MIN_X, CITY_MIN_Z, CITY_MAX_X, CITY_MAX_Z)
                || hasHospitalCampus(variant) && overlaps(minX, minZ, maxX, maxZ,
                -60, -127, -22, -100)
                || normalizeVariant(variant) == 1 && (overlaps(minX, minZ, maxX, maxZ,
                -176, 93, -119, 138)
                || overlaps(minX, minZ, maxX, maxZ, -168, 91, -110, 96))
                || normalizeVariant(variant) == 2 && (overlaps(minX, minZ, maxX, maxZ,
                -118, -156, -61, -111)
                || overlaps(minX, minZ, maxX, maxZ, -110, -111, -109, -101)
                || overlaps(minX, minZ, maxX, maxZ, -68, -111, -67, -101));
    }

    /**
     * Variants 0 and 3 carry the hospital campus north of the lots. The extra footprint parcel,
     * the foundation pads, the campus path entrance, the civic description and the placed
     * CivicBuildingPiece all depend on this test.
     */
    private static boolean hasHospitalCampus(int variant) {
        return normalizeVariant(variant) == 0 || normalizeVariant(variant) == 3;
    }

    /**
     * Extra foundation pads {minX, minZ, maxX, maxZ} needed by the hospital campus variants.
     */
    public static List<int[]> additionalFoundationPads(int variant) {
        // Only campus variants get the two pads; every other variant gets an immutable empty list.
        // The pads use the {minX, minZ, maxX, maxZ} order of structureBounds.
        return hasHospitalCampus(variant) ? List.of(
                new int[]{-60, -127, -22, -103},
                new int[]{-45, -104, -38, -99}) : List.of();
    }

    /**
     * Both rectangles are inclusive on both axes: X ranges 0..5 and 5..9 overlap, while 0..5 and
     * 6..9 do not.
     */
    private static boolean overlaps(int minX, int minZ, int maxX, int maxZ, int otherMinX, int otherMinZ,
                                    int otherMaxX, int otherMaxZ) {
        return maxX >= otherMinX && minX <= otherMaxX
                && maxZ >= otherMinZ && minZ <= otherMaxZ;
    }

    public static int variantFor(long seed, int originX, int originZ) {
        // Mixes the seed with each origin coordinate, which is widened to long before it is
        // multiplied, then folds the high 32 bits into the low ones. floorMod keeps the result in
        // 0..3 even when the folded int is negative, so a given seed and origin always give the
        // same variant.
        long h = seed ^ originX * 341873128712L ^ originZ * 132897987541L ^ 0x4c17d157L;
        return Math.floorMod((int) (h ^ (h >>> 32)), VARIANTS);
    }

    /**
     * The city rectangle spans X -120..112 and Z -100..124 inclusive. Bounds.insideCity tests
     * against it, and createLots tiles it with sixteen lots, leaving three bands on each axis that
     * belong to no lot.
     */
    public static final int CITY_MIN_X = -120;
    public static final int CITY_MAX_X = 112;
    public static final int CITY_MIN_Z = -100;
    public static final int CITY_MAX_Z = 124;
    /**
     * Empty margin around every reservation. The stored reservation and the new one are both grown
     * by it, so neighbouring footprints end up with at least two free columns between them.
     */
    private static final int CITY_BUILDING_CLEARANCE = 1;
    /**
     * These distances are compared with Bounds.centerDistance, the truncated straight-line
     * distance between footprint centres, not with the gap between edges.
     */
    private static final int MIN_GAS_TO_SHOP_DISTANCE = 80;
    private static final int MIN_GAS_TO_CIVIC_DISTANCE = 64;
    private static final int MIN_SHOP_CLUSTER_DISTANCE = 48;
    private static final int MIN_WAREHOUSE_DISTANCE = 48;
    /**
     * Smallest width and depth a green space may have; also the lower clamp for courtyard and
     * corner-garden sizes.
     */
    private static final int GREEN_MIN_SIZE = 7;

    /** Minimum building count per variant; compact houses top the plan up to it. */
    private static final int[] MIN_BUILDINGS_BY_VARIANT = {18, 20, 10, 15};

    /**
     * Marker ids are switch keys in markerFootprint and names handed to StructureBlocks.modBlock.
     * They are also read as text: a "rotare" suffix marks the rotated template in surfaceInputs
     * and describeResidences, and "eightstorey" selects eight floors, so renaming an id breaks
     * those checks.
     */
    private static final String FOUR = "block_house_creator_fourstorey_house";
    private static final String FOUR_ROT = "block_house_creator_fourstorey_house_rotare";
    private static final String EIGHT = "block_house_creator_eightstorey_house";
    private static final String EIGHT_ROT = "block_house_creator_eightstorey_house_rotare";
    private static final String SHOP = "block_house_creator_shop";
    private static final String POLICE = "block_house_creator_police_station";
    private static final String BANK = "block_house_creator_bank";
    private static final String HOSPITAL = "block_house_creator_hospital";
    private static final String SQUARE = "block_house_creator_square";
    private static final String GAS = "block_house_creator_gas_station";
    private static final String SCHOOL = "block_house_creator_school";
    private static final String WAREHOUSE = "block_house_creator_warehouse";
    private static final String FIRE = "block_house_creator_fire_station";
    private static final String SUPERMARKET = "block_house_creator_supermarket";
    private static final String SHELTER = "block_house_creator_shelter";
    private static final String METRO = "block_house_creator_metro";

    /**
     * Each spec ties a marker id to its use and its footprint relative to the marker. The _ROW
     * specs reuse the same templates with RESIDENTIAL_ROW, which row and compact-house placement
     * use. The plain residential specs are listed only in VARIANT_ROSTERS, where tryPlaceServiceAt
     * skips them.
     */
    private static final BuildingSpec FOUR_SPEC = spec(FOUR, CityUse.RESIDENTIAL);
    private static final BuildingSpec FOUR_ROT_SPEC = spec(FOUR_ROT, CityUse.RESIDENTIAL);
    private static final BuildingSpec EIGHT_SPEC = spec(EIGHT, CityUse.RESIDENTIAL);
    private static final BuildingSpec EIGHT_ROT_SPEC = spec(EIGHT_ROT, CityUse.RESIDENTIAL);
    private static final BuildingSpec FOUR_ROW_SPEC = spec(FOUR, CityUse.RESIDENTIAL_ROW);
    private static final BuildingSpec FOUR_ROT_ROW_SPEC = spec(FOUR_ROT, CityUse.RESIDENTIAL_ROW);
    private static final BuildingSpec EIGHT_ROW_SPEC = spec(EIGHT, CityUse.RESIDENTIAL_ROW);
    private static final BuildingSpec EIGHT_ROT_ROW_SPEC = spec(EIGHT_ROT, CityUse.RESIDENTIAL_ROW);
    private static final BuildingSpec SHOP_SPEC = spec(SHOP, CityUse.SHOP);
    private static final BuildingSpec POLICE_SPEC = spec(POLICE, CityUse.POLICE);
    private static final BuildingSpec BANK_SPEC = spec(BANK, CityUse.BANK);
    private static final BuildingSpec HOSPITAL_SPEC = spec(HOSPITAL, CityUse.HOSPITAL);
    private static final BuildingSpec SQUARE_SPEC = spec(SQUARE, CityUse.CIVIC_GREEN);
    private static final BuildingSpec GAS_SPEC = spec(GAS, CityUse.GAS);
    private static final BuildingSpec SCHOOL_SPEC = spec(SCHOOL, CityUse.SCHOOL);
    private static final BuildingSpec WAREHOUSE_SPEC = spec(WAREHOUSE, CityUse.WAREHOUSE);
    private static final BuildingSpec FIRE_SPEC = spec(FIRE, CityUse.FIRE);
    private static final BuildingSpec SUPERMARKET_SPEC = spec(SUPERMARKET, CityUse.SUPERMARKET);
    private static final BuildingSpec SHELTER_SPEC = spec(SHELTER, CityUse.SHELTER);
    private static final BuildingSpec METRO_SPEC = spec(METRO, CityUse.METRO);

    // Per-variant service roster sampled when filling the lots; residential
    // entries are skipped there.
    private static final BuildingSpec[][] VARIANT_ROSTERS = {
            {EIGHT_SPEC, EIGHT_ROT_SPEC, FOUR_SPEC, FOUR_ROT_SPEC, BANK_SPEC, SHOP_SPEC},
            {FOUR_SPEC, FOUR_ROT_SPEC, FOUR_SPEC, FOUR_ROT_SPEC, EIGHT_SPEC, SHOP_SPEC},
            {WAREHOUSE_SPEC, FOUR_SPEC, WAREHOUSE_SPEC, GAS_SPEC, SHOP_SPEC, FOUR_ROT_SPEC},
            {FOUR_SPEC, FOUR_ROT_SPEC, EIGHT_SPEC, POLICE_SPEC, SHOP_SPEC, FOUR_SPEC}
    };

    /**
     * Always in 0..3 after normalizeVariant, so it can index the per-variant arrays and key the
     * caches directly.
     */
    private final int variant;

    /**
     * The no-argument piece uses variant 0.
     */
    public CityPiece() {
        this(0);
    }

    public CityPiece(int variant) {
        this.variant = normalizeVariant(variant);
    }

    @Override
    public Map<String, String> generationParameters() {
        // Stores only the normalized variant, which is the sole input cityLayout needs to rebuild
        // the plan and surface.
        return Map.of("variant", Integer.toString(variant));
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource random) {
        // When the launch-site check fails, nothing is written and false is returned. Past this
        // point the method returns true, unless building the cached layout throws
        // IllegalStateException on a conflicting parcel.
        if (!StructureLaunchConditions.hasValidCityLaunchSite(p)) return false;

        // Roads are written before anything else. The planner keeps footprints and green spaces
        // off the reservations returned by CityRoadNetwork.reservations.
        CityRoadNetwork.layout(variant).place(p);

        // The first call for a variant does the full planning, including the nested established
        // plan, and later calls reuse the cached result.
        CityPlan plan = cityLayout(variant).plan();
        placePlannedCityMarkers(p, plan, variant, random);
        placeUrbanGreenery(p, plan);

        // Road-side trees come from the road layout. surfaceInputs and describeGreenTrees read the
        // same list, so paths avoid these trees and the descriptions list them.
        for (int[] tree : CityRoadNetwork.layout(variant).trees()) placeUrbanTree(p, tree[0], tree[1]);
        // Courtyards and paths are laid after the trees.
        SurfacePlan surface = cityLayout(variant).surface();
        CityCourtyards.place(p, surface.yards());
        CitySurfacePaths.place(p, surface.paths());
        // Clear logs and non-persistent leaves above the arena entrance routes.
        for (SportsSite sports : surface.sports()) if (sports.arena()) {
            // An arena entrance route is recognised by its entrance cell. Indoor arenas have
            // entrances two blocks north of the site at X offsets 26 and 6; outdoor ones, the
            // stadium, at Z offset 42 and X offsets 48 or 6. These are the same offsets
            // surfacePlan uses for their promenades.
            for (CitySurfacePaths.Route entrance : surface.paths()) if (entrance.entrance().z()
                    == sports.z() + (sports.indoor() ? -2 : 42)
                    && (entrance.entrance().x() == sports.x() + (sports.indoor() ? 26 : 48)
                    || entrance.entrance().x() == sports.x() + 6)) {
                // Each path cell is the corner of a two-by-two square, so clearing covers dx and
                // dz 0..1 from Y 4 to 32. Since && binds tighter than ||, the test reads: trunk
                // block, or canopy block whose LeavesBlock flag is false.
                for (CitySurfacePaths.Cell cell : entrance.cells()) for (int dx = 0; dx < 2; dx++)
                    for (int dz = 0; dz < 2; dz++) for (int y = 4; y <= 32; y++) {
                        BlockState state = p.get(cell.x() + dx, y, cell.z() + dz);
                        if (state.m_60713_(Blocks.f_50000_) || state.m_60713_(Blocks.f_50051_)
                                && !state.m_61143_(LeavesBlock.f_54419_))
                            p.set(cell.x() + dx, y, cell.z() + dz, Blocks.f_50016_.m_49966_());
                    }
            }
        }
        // Bus stops, then child pieces, street ends, margins and lights follow in this order. Each
        // child piece goes through an offset placer whose origin is the site's minimum corner, the
        // x and z its bounds start from.
        CityBusStops.place(p, surface.stops());
        for (MallSite mall : surface.malls()) p.offset(mall.x(), 0, mall.z())
                .placePiece(new ShoppingMallPiece(), random);
        for (SportsSite sports : surface.sports()) p.offset(sports.x(), 0, sports.z())
                .placePiece(sports.arena() ? new SportsArenaPiece(sports.indoor())
                : new SportsFacilityPiece(sports.indoor()), random);
        for (KindergartenSite kindergarten : surface.kindergartens())
            p.offset(kindergarten.x(), 0, kindergarten.z()).placePiece(new KindergartenPiece(), random);
        CityStreetEnds.place(p, variant);
        // Green margins and street lights come from their own per-variant caches, which are
        // derived from the same cached layout and surface.
        CityGreenMargins.place(p, describeGreenMargins(variant));
        CityStreetLights.place(p, describeStreetLights(variant));

        // The hospital campus lies north of the regular lots.
        if (hasHospitalCampus(variant)) p.offset(-58, 0, -125).placePiece(
                new CivicBuildingPiece(CivicBuildingPiece.Kind.HOSPITAL), random);
        return true;
    }

    private static void placePlannedCityMarkers(StructurePlacer p, CityPlan plan, int variant,
                                                RandomSource random) {
        // Retail and industry kinds come from running counters over the plan order. describeRetail
        // and describeIndustrials walk the same list in the same order and count the same way, so
        // the kinds they report match those placed here.
        int industries = 0;
        int retailIndex = 0;
        for (Placement placement : plan.placements()) {
            if (placement.use() == CityUse.METRO) {
                p.placeMetro(placement.x(), 0, placement.z(), variant, random);
                continue;
            }
            if (placement.use() == CityUse.SHOP) {
                p.placeRetail(placement.x(), 0, placement.z(), retailKind(variant, retailIndex++), random);
                continue;
            }
            if (placement.use() == CityUse.WAREHOUSE) {
                p.placeIndustry(placement.x(), 0, placement.z(), industrialKind(industries++), random);
                continue;
            }
            // Every other use, including residences, the bank, police and hospital markers, the
            // square, the school and the shelter, is written as one marker block at Y 0 chosen by
            // its marker id.
            p.set(placement.x(), 0, placement.z(), StructureBlocks.modBlock(placement.markerId()));
        }
    }

    private static void placeUrbanGreenery(StructurePlacer p, CityPlan plan) {
        for (GreenSpace greenSpace : plan.greenSpaces()) placeGreenSpace(p, greenSpace);
    }

    private static void placeGreenSpace(StructurePlacer p, GreenSpace greenSpace) {
        // Each cell's hash sets its surface. Path cells get one of two blocks at Y -1, chosen by
        // hash parity. Other cells get a base block at Y -1 and, when the hash divides by 7, one
        // decoration at Y 0, otherwise when it divides by 19, another. greenHash depends only on
        // position and salt, so the same space always gets the same pattern.
        Bounds b = greenSpace.bounds();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                int v = greenHash(x, z, greenSpace.salt());
                boolean path = isGreenPath(b, x, z, v);
                if (path) {
                    BlockState service = (v & 1) == 0
                            ? Blocks.f_49994_.m_49966_()
                            : Blocks.f_50546_.m_49966_();
                    p.set(x, -1, z, service);
                    continue;
                }
                p.set(x, -1, z, Blocks.f_50440_.m_49966_());
                if (v % 7 == 0) p.set(x, 0, z, Blocks.f_50034_.m_49966_());
                else if (v % 19 == 0) p.set(x, 0, z, Blocks.f_50035_.m_49966_());
            }
        }
        // These tree rules must stay in step with surfaceInputs and describeGreenTrees, which
        // repeat the size thresholds and positions to keep paths clear and to list trees. A 9 by 9
        // space at X 0..8, Z 0..8 gets one tree at (4, 4); a space at least 14 by 12 also gets one
        // at (minX+3, maxZ-3).
        int centerX = (b.minX() + b.maxX()) / 2;
        int centerZ = (b.minZ() + b.maxZ()) / 2;
        if (b.width() >= 9 && b.depth() >= 9) placeUrbanTree(p, centerX, centerZ);
        if (b.width() >= 14 && b.depth() >= 12) {
            placeUrbanTree(p, b.minX() + 3, b.maxZ() - 3);
        }
    }

    /**
     * Draws a cross through the centre column and row, plus scattered cells whose hash divides by
     * 31. The centre uses integer division that truncates toward zero: for X -5..4, (-5+4)/2 is 0,
     * so the path column is X 0.
     */
    private static boolean isGreenPath(Bounds b, int x, int z, int hash) {
        int centerX = (b.minX() + b.maxX()) / 2;
        int centerZ = (b.minZ() + b.maxZ()) / 2;
        return x == centerX || z == centerZ || hash % 31 == 0;
    }

    /**
     * Spreads position and salt with large multipliers and two xor-shift rounds; the
     * multiplications wrap on int overflow. floorMod then returns 0..9999 even when the mixed
     * value is negative, so callers can run % tests on a non-negative number.
     */
    private static int greenHash(int x, int z, int salt) {
        int value = x * 734287 + z * 912931 + salt * 37719;
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        return Math.floorMod(value, 10_000);
    }

    private static void placeUrbanTree(StructurePlacer p, int x, int z) {
        // The trunk fills Y 0..4. Canopy layers are Y 3 and 4 with radius 2, and Y 5 with radius
        // 1. The |dx|+|dz| > radius+1 test trims only the four outer corners at radius 2 (sum 4 >
        // 3); at radius 1 the largest sum is 2, so the top layer is a full 3 by 3. The centre is
        // skipped at Y 3 and 4, where the trunk stands.
        for (int y = 0; y <= 4; y++) p.set(x, y, z, Blocks.f_50000_.m_49966_());
        for (int y = 3; y <= 5; y++) {
            int radius = y == 5 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) > radius + 1) continue;
                    if (dx == 0 && dz == 0 && y <= 4) continue;
                    p.set(x + dx, y, z + dz, Blocks.f_50051_.m_49966_()
                            .m_61124_(LeavesBlock.f_54419_, true));
                }
            }
        }
    }

    /**
     * Role of a placement. It selects the placer call in placePlannedCityMarkers, the caps in
     * maxPerCity, the spacing and lot rules, the entrances added in surfacePlan and what each
     * describe method lists.
     */
    private enum CityUse {
        RESIDENTIAL,
        RESIDENTIAL_ROW,
        SHOP,
        SUPERMARKET,
        GAS,
        FIRE,
        POLICE,
        HOSPITAL,
        SCHOOL,
        BANK,
        WAREHOUSE,
        SHELTER,
        METRO,
        CIVIC_GREEN
    }

    /**
     * footprint is relative to the marker position, as given by markerFootprint.
     */
    private record BuildingSpec(String markerId, CityUse use, Bounds footprint) {
    }

    /**
     * x and z are the marker origin. footprint is the template footprint already moved to world
     * coordinates, and it is what the overlap, distance and lot checks use.
     */
    private record Placement(int x, int z, String markerId, CityUse use, Bounds footprint) {
    }

    /**
     * fixedYards is empty for an established plan. For the varied-housing plan it holds the
     * established courtyards, which surfacePlan then reuses instead of planning new ones.
     */
    private record CityPlan(List<Placement> placements, List<GreenSpace> greenSpaces,
                            List<CityCourtyards.Yard> fixedYards) {
    }

    /**
     * salt feeds greenHash, so two spaces of the same size get different path and decoration
     * patterns.
     */
    private record GreenSpace(Bounds bounds, int salt) {
    }

    /**
     * fixed is the Z of a horizontal row or the X of a vertical one. start..end is the inclusive
     * range of minimum coordinates tried along the row, every step blocks. A step of 29 leaves
     * three free blocks after a 26-block footprint, more than the two that the clearance check
     * demands.
     */
    private record ResidentialRow(boolean horizontal, int fixed, int start, int end, int step,
                                  boolean primaryRoadSide) {
        static ResidentialRow horizontal(int startX, int endX, int z, boolean primaryRoadSide) {
            return new ResidentialRow(true, z, startX, endX, 29, primaryRoadSide);
        }

        static ResidentialRow vertical(int x, int startZ, int endZ, boolean primaryRoadSide) {
            return new ResidentialRow(false, x, startZ, endZ, 29, primaryRoadSide);
        }
    }

    /**
     * Arena sites cover 54 by 42 blocks and other sports sites 28 by 30, inclusive from x, z.
     * indoor is passed on to the placed piece and also decides which entrance offsets place
     * matches when clearing.
     */
    private record SportsSite(int x, int z, boolean indoor, boolean arena) {
        CitySurfacePaths.Rect bounds() {
            return new CitySurfacePaths.Rect(x, x + (arena ? 53 : 27), z,
                    z + (arena ? 41 : 29));
        }
    }

    /**
     * 30 by 26 blocks from its corner. surfacePlan puts both of its door cells two blocks north of
     * it.
     */
    private record KindergartenSite(int x, int z) {
        CitySurfacePaths.Rect bounds() {
            return new CitySurfacePaths.Rect(x, x + 29, z, z + 25);
        }
    }

    /**
     * 38 by 26 blocks. surfacePlan joins one door cell two blocks north of it and one just past
     * its south edge.
     */
    private record MallSite(int x, int z) {
        CitySurfacePaths.Rect bounds() {
            return new CitySurfacePaths.Rect(x, x + 37, z, z + 25);
        }
    }

    /**
     * Everything laid on the ground around the buildings. paths holds the routes from yards,
     * building entrances, civic entrances and the parcels added in surfacePlan.
     */
    private record SurfacePlan(List<CitySurfacePaths.Route> paths, List<CityCourtyards.Yard> yards,
                               List<CityBusStops.Stop> stops, List<MallSite> malls,
                               List<KindergartenSite> kindergartens, List<SportsSite> sports) {
    }

    /**
     * surfaceInputs builds both lists as ArrayLists, and surfacePlan keeps appending to them, so
     * later stages see the yards, entrances and stops added by earlier ones.
     */
    private record SurfaceInputs(List<CitySurfacePaths.Cell> entrances,
                                 List<CitySurfacePaths.Rect> obstacles) {
    }

    private record CityLayout(CityPlan plan, SurfacePlan surface) {
    }

    // Layouts are deterministic per variant, so each one is planned once and cached.
    private static final ConcurrentMap<Integer, CityLayout> LAYOUTS =
            new ConcurrentHashMap<>();

    /**
     * Keyed by normalized variant, so -1 and 3 share one entry. The planner itself first plans an
     * established layout and its surface, so a first call runs surfacePlan twice.
     */
    private static CityLayout cityLayout(int variant) {
        return LAYOUTS.computeIfAbsent(normalizeVariant(variant), v -> {
            CityPlan plan = new CityLayoutPlanner(v).plan();
            return new CityLayout(plan, surfacePlan(plan, v));
        });
    }

    /**
     * Collects building obstacles and residential entrances for path planning.
     */
    private static SurfaceInputs surfaceInputs(CityPlan plan, int variant) {
        // Metro footprints are left out of the obstacles here; its surface reservations are added
        // further down instead.
        List<CitySurfacePaths.Rect> obstacles = new ArrayList<>();
        List<CitySurfacePaths.Cell> entrances = new ArrayList<>();
        for (Placement placement : plan.placements()) {
            Bounds area = placement.footprint();
            if (placement.use() != CityUse.METRO) obstacles.add(new CitySurfacePaths.Rect(
                    area.minX(), area.maxX(), area.minZ(), area.maxZ()));
            if (placement.use() == CityUse.WAREHOUSE) obstacles.add(
                    IndustrialBuildingPiece.forecourtBounds(placement.x(), placement.z()));
            if (placement.use() != CityUse.RESIDENTIAL && placement.use() != CityUse.RESIDENTIAL_ROW)
                continue;
            boolean rotated = placement.markerId().endsWith("rotare");
            // Two entrances per residence, at offsets 5 and 18. An unrotated building at (0, 0)
            // gets (5, 18) and (18, 18), on the last row of its 0..18 footprint. A rotated one
            // gets (-3, 5) and (-3, 18), one block west of its -2 minimum X.
            for (int section = 0; section < 2; section++) {
                int face = section * 13 + 5;
                entrances.add(rotated
                        ? new CitySurfacePaths.Cell(placement.x() - 3, placement.z() + face)
                        : new CitySurfacePaths.Cell(placement.x() + face, placement.z() + 18));
            }
        }
        // Metro surface reservations, shifted to the metro marker at (20, 20).
        for (MetroPiece.SurfaceReserve area
                : MetroPiece.surfaceReservations(variant))
            obstacles.add(new CitySurfacePaths.Rect(area.minX() + 20, area.maxX() + 20,
                    area.minZ() + 20, area.maxZ() + 20));
        // Green-space trees use the same size thresholds as placeGreenSpace, so every tree that
        // will be planted is kept out of the paths.
        for (GreenSpace green : plan.greenSpaces()) {
            Bounds area = green.bounds();
            if (area.width() >= 9 && area.depth() >= 9) addTreeObstacle(obstacles, area.centerX(), area.centerZ());
            if (area.width() >= 14 && area.depth() >= 12) addTreeObstacle(obstacles, area.minX() + 3, area.maxZ() - 3);
        }
        for (int[] tree : CityRoadNetwork.layout(variant).trees()) addTreeObstacle(obstacles, tree[0], tree[1]);
        return new SurfaceInputs(entrances, obstacles);
    }

    private static SurfacePlan surfacePlan(CityPlan plan, int variant) {
        // Planning runs in stages, each adding obstacles for the next: yards, building entrances,
        // bus stops, main paths, civic routes, then the mall or kindergarten, the main sports site
        // and, for variant 2, the stadium. A conflicting parcel throws IllegalStateException,
        // which propagates out of cityLayout.
        SurfaceInputs inputs = surfaceInputs(plan, variant);
        // A copy taken at this point, so the yards and stops added to the inputs later do not
        // appear in it.
        List<CitySurfacePaths.Rect> routeObstacles = new ArrayList<>(inputs.obstacles());
        for (int[] tree : CityRoadNetwork.layout(2).trees()) addTreeObstacle(routeObstacles, tree[0], tree[1]);
        // These first routes only feed CityCourtyards.plan and are not part of the returned paths.
        List<CitySurfacePaths.Route> originalPaths = CitySurfacePaths.plan(
                inputs.entrances(), routeObstacles, CityRoadNetwork.layout(2));
        List<Lot> lots = CityLayoutPlanner.createLots();
        List<CitySurfacePaths.Rect> lotBounds = lots.stream().map(lot -> new CitySurfacePaths.Rect(
                lot.minX(), lot.maxX(), lot.minZ(), lot.maxZ())).toList();
        // A varied-housing plan brings fixed yards from its established plan, keeping the
        // courtyards where its residences were placed around them.
        List<CityCourtyards.Yard> yards = plan.fixedYards().isEmpty()
                ? CityCourtyards.plan(lotBounds, routeObstacles, originalPaths, variant,
                CityRoadNetwork.layout(2)) : plan.fixedYards();
        // Each yard becomes an obstacle and its gate cell a path start, so the final routing
        // starts a route at every yard gate.
        for (CityCourtyards.Yard yard : yards) {
            inputs.obstacles().add(yard.bounds());
            inputs.entrances().add(yard.entrance());
        }
        // Warehouse, shop and school entrances.
        for (Placement placement : plan.placements()) if (placement.use() == CityUse.WAREHOUSE)
            inputs.entrances().add(new CitySurfacePaths.Cell(
                    placement.x() + 16,
                    placement.z() + IndustrialBuildingPiece.FORECOURT_MAX_Z + 1));
        // A shop marker at (x, z) has footprint Z -1..13, so its entrance at Z+14 is the first
        // cell past its south edge. The school entrance at Z+24 likewise sits just past its 0..23
        // footprint.
        for (Placement placement : plan.placements()) if (placement.use() == CityUse.SHOP)
            inputs.entrances().add(new CitySurfacePaths.Cell(placement.x() + 10, placement.z() + 14));
        for (Placement placement : plan.placements()) if (placement.use() == CityUse.SCHOOL)
            inputs.entrances().add(new CitySurfacePaths.Cell(placement.x() + 16, placement.z() + 24));
        // Stop planning sees the yards as obstacles and uses provisional routes from all
        // entrances. Warehouse footprints are passed separately to CityBusStops.plan.
        List<CitySurfacePaths.Rect> stopObstacles = new ArrayList<>(routeObstacles);
        for (CityCourtyards.Yard yard : yards) stopObstacles.add(yard.bounds());
        List<CitySurfacePaths.Route> stopRoads = CitySurfacePaths.plan(
                inputs.entrances(), stopObstacles, CityRoadNetwork.layout(2));
        List<CityBusStops.Stop> stops = CityBusStops.plan(stopObstacles, stopRoads,
                plan.placements().stream().filter(placement -> placement.use() == CityUse.WAREHOUSE)
                        .map(placement -> {
                            Bounds area = placement.footprint();
                            return new CitySurfacePaths.Rect(
                                    area.minX(), area.maxX(), area.minZ(), area.maxZ());
                        }).toList(), CityRoadNetwork.layout(2));
        // The final paths keep clear of the bus stops.
        for (CityBusStops.Stop stop : stops) inputs.obstacles().add(stop.bounds());
        // routeObstacles also adds the main sports parcel, so these routes are planned around a
        // site that is only checked further down.
        List<CitySurfacePaths.Route> paths = CitySurfacePaths.plan(
                inputs.entrances(), routeObstacles(inputs.obstacles(), variant),
                CityRoadNetwork.layout(variant));
        // Connect the civic entrances, and the hospital campus entrance, to the network.
        ArrayList<CitySurfacePaths.Cell> civicEntrances = new ArrayList<>(plan.placements()
                .stream()
                .filter(placement -> civicKind(placement.use()) != null)
                .map(placement -> new CitySurfacePaths.Cell(
                        placement.x() + CivicBuildingPiece.entranceX(civicKind(placement.use())),
                        placement.z() + CivicBuildingPiece.depth(civicKind(placement.use())))).toList());
        // The campus entrance is fixed at (-42, -106), one block south of the campus rectangle X
        // -58..-24, Z -125..-107 added to the obstacles below.
        if (hasHospitalCampus(variant)) civicEntrances.add(new CitySurfacePaths.Cell(-42, -106));
        if (!civicEntrances.isEmpty()) {
            // Passing the current paths lets routeObstacles drop any obstacle square that exactly
            // equals an existing path cell.
            ArrayList<CitySurfacePaths.Rect> civicObstacles =
                    new ArrayList<>(routeObstacles(inputs.obstacles(), variant, paths));
            // Keep civic routes off the later mall or kindergarten parcel.
            civicObstacles.add(variant == 0 || variant == 3
                    ? new MallSite(40, 96).bounds() : new KindergartenSite(57, 96).bounds());
            ArrayList<CitySurfacePaths.Route> nextPaths = new ArrayList<>(paths);
            if (hasHospitalCampus(variant)) civicObstacles.add(
                    new CitySurfacePaths.Rect(-58, -24, -125, -107));
            // The last argument is the same minimum Z that structureBounds reports for the
            // variant: -127 with the campus, -102 otherwise.
            nextPaths.addAll(CitySurfacePaths.plan(civicEntrances, civicObstacles,
                    CityRoadNetwork.layout(variant), hasHospitalCampus(variant) ? -127 : -102));
            // After each stage paths is an immutable copy; the next stage copies it into a fresh
            // list before extending it.
            paths = List.copyOf(nextPaths);
        }
        List<MallSite> malls = new ArrayList<>();
        // Only variants 0 and 3 build the mall, at (40, 96) with bounds X 40..77, Z 96..121. It
        // must not touch any obstacle, stop or existing path cell, and none of its cells may carry
        // a road surface; otherwise planning throws instead of moving the mall.
        if (variant == 0 || variant == 3) {
            MallSite site = new MallSite(40, 96);
            CitySurfacePaths.Rect bounds = site.bounds();
            List<CitySurfacePaths.Rect> placementObstacles =
                    new ArrayList<>(inputs.obstacles());
            for (CityBusStops.Stop stop : stops) placementObstacles.add(stop.bounds());
            // Each path cell is entered as a two-by-two square, matching the two-block path width.
            for (CitySurfacePaths.Route route : paths) for (CitySurfacePaths.Cell cell : route.cells())
                placementObstacles.add(new CitySurfacePaths.Rect(cell.x(), cell.x() + 1, cell.z(), cell.z() + 1));
            if (placementObstacles.stream().anyMatch(area -> area.intersects(bounds)))
                throw new IllegalStateException("Mall parcel conflicts with existing city facilities");
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) for (int z = bounds.minZ(); z <= bounds.maxZ(); z++)
                if (CityRoadNetwork.layout(variant).surface(x, z) != CityRoadNetwork.Surface.NONE)
                    throw new IllegalStateException("Mall parcel crosses a street");
            // The mall itself is added before routing, so its door routes keep off the building.
            placementObstacles.add(bounds);
            malls.add(site);
            // Connect the mall's front and rear doors.
            ArrayList<CitySurfacePaths.Route> nextPaths = new ArrayList<>(paths);
            // Door cells are (58, 94) north of the mall and (71, 122) south of it. routeObstacles
            // drops the path squares again, since this runs only outside variant 2, so these
            // routes may join existing paths.
            nextPaths.addAll(CitySurfacePaths.plan(
                    List.of(new CitySurfacePaths.Cell(site.x() + 18, site.z() - 2),
                            new CitySurfacePaths.Cell(site.x() + 31, site.z() + 26)),
                    routeObstacles(placementObstacles, variant, paths),
                    CityRoadNetwork.layout(variant)));
            paths = List.copyOf(nextPaths);
        }
        List<KindergartenSite> kindergartens = new ArrayList<>();
        // Variants 1 and 2 get the kindergarten at (57, 96), bounds X 57..86, Z 96..121, with both
        // door cells two blocks north, at (62, 94) and (81, 94). In variant 2, routeObstacles
        // leaves the path squares in the obstacle list for these routes.
        if (variant == 1 || variant == 2) {
            KindergartenSite site = new KindergartenSite(57, 96);
            CitySurfacePaths.Rect bounds = site.bounds();
            List<CitySurfacePaths.Rect> placementObstacles =
                    new ArrayList<>(inputs.obstacles());
            for (CityBusStops.Stop stop : stops) placementObstacles.add(stop.bounds());
            for (CitySurfacePaths.Route route : paths) for (CitySurfacePaths.Cell cell : route.cells())
                placementObstacles.add(new CitySurfacePaths.Rect(cell.x(), cell.x() + 1, cell.z(), cell.z() + 1));
            if (placementObstacles.stream().anyMatch(area -> area.intersects(bounds)))
                throw new IllegalStateException("Kindergarten parcel conflicts with city facilities");
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) for (int z = bounds.minZ(); z <= bounds.maxZ(); z++)
                if (CityRoadNetwork.layout(variant).surface(x, z) != CityRoadNetwork.Surface.NONE)
                    throw new IllegalStateException("Kindergarten crosses a street");
            placementObstacles.add(bounds);
            kindergartens.add(site);
            ArrayList<CitySurfacePaths.Route> nextPaths = new ArrayList<>(paths);
            nextPaths.addAll(CitySurfacePaths.plan(
                    List.of(new CitySurfacePaths.Cell(site.x() + 5, site.z() - 2),
                            new CitySurfacePaths.Cell(site.x() + 24, site.z() - 2)),
                    routeObstacles(placementObstacles, variant, paths),
                    CityRoadNetwork.layout(variant)));
            paths = List.copyOf(nextPaths);
        }
        List<SportsSite> sports = new ArrayList<>();
        // Variant 1 uses an indoor arena at (-174, 95), bounds X -174..-121, Z 95..136. The others
        // use a sports facility at (-90, 95), bounds X -90..-63, Z 95..124, indoor except in
        // variant 2. routeObstacles rebuilds the same choice, so both places must change together.
        SportsSite playground = variant == 1 ? new SportsSite(-174, 95, true, true)
                : new SportsSite(-90, 95, variant != 2, false);
        CitySurfacePaths.Rect playgroundBounds = playground.bounds();
        List<CitySurfacePaths.Rect> playgroundObstacles = new ArrayList<>(inputs.obstacles());
        for (CityBusStops.Stop stop : stops) playgroundObstacles.add(stop.bounds());
        for (MallSite mall : malls) playgroundObstacles.add(mall.bounds());
        for (KindergartenSite kindergarten : kindergartens)
            playgroundObstacles.add(kindergarten.bounds());
        for (CitySurfacePaths.Route route : paths) for (CitySurfacePaths.Cell cell : route.cells())
            playgroundObstacles.add(new CitySurfacePaths.Rect(
                    cell.x(), cell.x() + 1, cell.z(), cell.z() + 1));
        // Same two checks as for the mall: no overlap with obstacles, stops, the mall, the
        // kindergarten or path squares, and no road surface inside.
        if (playgroundObstacles.stream().anyMatch(area -> area.intersects(playgroundBounds)))
            throw new IllegalStateException("Sports parcel conflicts with existing facilities");
        for (int x = playgroundBounds.minX(); x <= playgroundBounds.maxX(); x++)
            for (int z = playgroundBounds.minZ(); z <= playgroundBounds.maxZ(); z++)
                if (CityRoadNetwork.layout(variant).surface(x, z) != CityRoadNetwork.Surface.NONE)
                    throw new IllegalStateException("Sports parcel crosses street");
        playgroundObstacles.add(playgroundBounds);
        sports.add(playground);
        ArrayList<CitySurfacePaths.Route> sportsPaths = new ArrayList<>(paths);
        // An arena gets hand-built straight promenades. Any other site gets two planned routes
        // from (x+21, z-2) and (x+4, z-2), for example (-69, 93) and (-86, 93) for the site at
        // (-90, 95).
        if (playground.arena()) {
            // Both arena entrances run east in a straight line to a shared join
            // cell, then continue along one planned route.
            CitySurfacePaths.Cell join = new CitySurfacePaths.Cell(-112, playground.z() - 2);
            List<CitySurfacePaths.Rect> arenaObstacles = new ArrayList<>(inputs.obstacles());
            for (CityBusStops.Stop stop : stops) arenaObstacles.add(stop.bounds());
            for (MallSite mall : malls) arenaObstacles.add(mall.bounds());
            for (KindergartenSite kindergarten : kindergartens)
                arenaObstacles.add(kindergarten.bounds());
            arenaObstacles.add(playgroundBounds);
            // The trunk is planned once from the join cell and shared by both entrances; get(0)
            // takes the route for that single start cell.
            List<CitySurfacePaths.Cell> trunk = CitySurfacePaths.plan(
                    List.of(join), routeObstacles(arenaObstacles, variant, paths),
                    CityRoadNetwork.layout(variant)).get(0).cells();
            // For the arena at (-174, 95) the entrances are (-148, 93) and (-168, 93). Each walks
            // east one cell at a time up to X -113, then continues with the trunk from (-112, 93).
            // A cell touching any input obstacle throws. This strip lies inside the X -168..-110,
            // Z 91..96 rectangle that intersectsFootprint reports for variant 1.
            for (int dx : new int[]{26, 6}) {
                CitySurfacePaths.Cell entrance =
                        new CitySurfacePaths.Cell(playground.x() + dx, playground.z() - 2);
                List<CitySurfacePaths.Cell> tunnel = new ArrayList<>();
                for (int x = entrance.x(); x < join.x(); x++) {
                    CitySurfacePaths.Cell cell = new CitySurfacePaths.Cell(x, entrance.z());
                    if (inputs.obstacles().stream().anyMatch(area -> area.intersects(cell)))
                        throw new IllegalStateException("Arena promenade conflicts with city facility");
                    tunnel.add(cell);
                }
                tunnel.addAll(trunk);
                sportsPaths.add(new CitySurfacePaths.Route(entrance, List.copyOf(tunnel)));
            }
        } else sportsPaths.addAll(CitySurfacePaths.plan(
                List.of(new CitySurfacePaths.Cell(playground.x() + 21, playground.z() - 2),
                        new CitySurfacePaths.Cell(playground.x() + 4, playground.z() - 2)),
                routeObstacles(playgroundObstacles, variant, paths), CityRoadNetwork.layout(variant)));
        paths = List.copyOf(sportsPaths);
        if (variant == 2) {
            // Variant 2 adds an outdoor arena at (-116, -154), bounds X -116..-63, Z -154..-113.
            // Unlike the other parcels, it throws when an existing path cell lies inside it, and
            // it tests the cell itself rather than a two-by-two square.
            SportsSite stadium = new SportsSite(-116, -154, false, true);
            CitySurfacePaths.Rect stadiumBounds = stadium.bounds();
            List<CitySurfacePaths.Rect> stadiumObstacles = new ArrayList<>(inputs.obstacles());
            for (CityBusStops.Stop stop : stops) stadiumObstacles.add(stop.bounds());
            for (MallSite mall : malls) stadiumObstacles.add(mall.bounds());
            for (KindergartenSite kindergarten : kindergartens)
                stadiumObstacles.add(kindergarten.bounds());
            for (SportsSite old : sports) stadiumObstacles.add(old.bounds());
            for (CitySurfacePaths.Route route : paths) for (CitySurfacePaths.Cell cell : route.cells())
                if (stadiumBounds.intersects(cell))
                    throw new IllegalStateException("Stadium crosses existing path");
            if (stadiumObstacles.stream().anyMatch(area -> area.intersects(stadiumBounds)))
                throw new IllegalStateException("Stadium conflicts with existing facility");
            stadiumObstacles.add(stadiumBounds);
            sports.add(stadium);
            ArrayList<CitySurfacePaths.Route> stadiumPaths = new ArrayList<>(paths);
            // Entrances sit at (-68, -112) and (-110, -112), one block south of the stadium. Each
            // runs straight south to Z -103, then follows a route planned from (x, -102). Here the
            // trunk is planned separately for each entrance.
            for (int dx : new int[]{48, 6}) {
                CitySurfacePaths.Cell entrance =
                        new CitySurfacePaths.Cell(stadium.x() + dx, stadium.z() + 42);
                CitySurfacePaths.Cell join = new CitySurfacePaths.Cell(entrance.x(), -102);
                List<CitySurfacePaths.Cell> tunnel = new ArrayList<>();
                for (int z = entrance.z(); z < join.z(); z++) {
                    CitySurfacePaths.Cell cell = new CitySurfacePaths.Cell(entrance.x(), z);
                    if (stadiumObstacles.stream().anyMatch(area -> area.intersects(cell)))
                        throw new IllegalStateException("Stadium promenade conflicts with old facility");
                    tunnel.add(cell);
                }
                List<CitySurfacePaths.Route> trunk = CitySurfacePaths.plan(List.of(join),
                        routeObstacles(stadiumObstacles, variant, paths),
                        CityRoadNetwork.layout(variant));
                tunnel.addAll(trunk.get(0).cells());
                stadiumPaths.add(new CitySurfacePaths.Route(entrance, List.copyOf(tunnel)));
            }
            paths = List.copyOf(stadiumPaths);
        }
        // The mall, kindergarten and sports lists are copied into immutable lists here; paths
        // already is one.
        return new SurfacePlan(paths, yards, stops, List.copyOf(malls),
                List.copyOf(kindergartens), List.copyOf(sports));
    }

    /**
     * Calls the three-argument form with no committed paths, so nothing is removed and only the
     * main sports parcel is added.
     */
    private static List<CitySurfacePaths.Rect> routeObstacles(
            List<CitySurfacePaths.Rect> obstacles, int variant) {
        return routeObstacles(obstacles, variant, List.of());
    }

    private static List<CitySurfacePaths.Rect> routeObstacles(
            List<CitySurfacePaths.Rect> obstacles, int variant, List<CitySurfacePaths.Route> paths) {
        ArrayList<CitySurfacePaths.Rect> result = new ArrayList<>(obstacles);
        // Outside variant 2, cells already paved by earlier routes stay walkable.
        if (variant != 2) {
            // Removal uses record equality, so only obstacles exactly equal to a two-by-two
            // path-cell square are dropped. Those squares are the ones the mall, kindergarten and
            // playground stages add. Variant 2 keeps them.
            HashSet<CitySurfacePaths.Rect> committed = new HashSet<>();
            for (CitySurfacePaths.Route route : paths) for (CitySurfacePaths.Cell cell : route.cells())
                committed.add(new CitySurfacePaths.Rect(cell.x(), cell.x() + 1, cell.z(), cell.z() + 1));
            result.removeIf(committed::contains);
        }
        // Always route around the main sports parcel.
        result.add((variant == 1 ? new SportsSite(-174, 95, true, true)
                : new SportsSite(-90, 95, variant != 2, false)).bounds());
        // The returned list is a new ArrayList; the caller's list is not changed.
        return result;
    }

    /**
     * Collects everything green margins and street lights must avoid: fresh surface obstacles,
     * green spaces and street-end strips grown by one block, plus yards, stops and every parcel.
     * surfaceInputs is called again here, so the yards and stops surfacePlan appended to its own
     * lists are added explicitly.
     */
    private static List<CitySurfacePaths.Rect> greenObstacles(CityPlan plan, SurfacePlan surface, int variant) {
        List<CitySurfacePaths.Rect> obstacles = new ArrayList<>(surfaceInputs(plan, variant).obstacles());
        for (GreenSpace green : plan.greenSpaces()) {
            Bounds area = green.bounds();
            obstacles.add(new CitySurfacePaths.Rect(area.minX() - 1, area.maxX() + 1,
                    area.minZ() - 1, area.maxZ() + 1));
        }
        for (CityCourtyards.Yard yard : surface.yards()) obstacles.add(yard.bounds());
        for (CityBusStops.Stop stop : surface.stops()) obstacles.add(stop.bounds());
        for (MallSite mall : surface.malls()) obstacles.add(mall.bounds());
        for (KindergartenSite kindergarten : surface.kindergartens()) obstacles.add(kindergarten.bounds());
        for (SportsSite sports : surface.sports()) obstacles.add(sports.bounds());
        // Street-end strips use the same corner arithmetic as intersectsFootprint, grown by one
        // block on each side.
        for (CityStreetEnds.End end : CityStreetEnds.all(variant)) {
            int startX = end.px(1, -end.halfWidth());
            int startZ = end.pz(1, -end.halfWidth());
            int endX = end.px(end.length(), end.halfWidth());
            int endZ = end.pz(end.length(), end.halfWidth());
            obstacles.add(new CitySurfacePaths.Rect(Math.min(startX, endX) - 1, Math.max(startX, endX) + 1,
                    Math.min(startZ, endZ) - 1, Math.max(startZ, endZ) + 1));
        }
        return obstacles;
    }

    private static List<CityGreenMargins.Pocket> greenMargins(CityPlan plan, SurfacePlan surface, int variant) {
        return CityGreenMargins.plan(greenObstacles(plan, surface, variant), surface.paths(), variant,
                CityRoadNetwork.layout(variant));
    }

    /**
     * Cached per normalized variant, like LAYOUTS. describeStreetLights reads this cache while it
     * fills its own.
     */
    private static final ConcurrentMap<Integer, List<CityGreenMargins.Pocket>> GREEN_MARGINS =
            new ConcurrentHashMap<>();

    public static List<CityGreenMargins.Pocket> describeGreenMargins(int variant) {
        return GREEN_MARGINS.computeIfAbsent(normalizeVariant(variant), v -> {
            CityPlan plan = cityLayout(v).plan();
            return greenMargins(plan, cityLayout(v).surface(), v);
        });
    }

    private static final ConcurrentMap<Integer, List<CityStreetLights.Lamp>> STREET_LIGHTS =
            new ConcurrentHashMap<>();

    public static List<CityStreetLights.Lamp> describeStreetLights(int variant) {
        // Lamps avoid the green obstacles plus two more kinds of area. For each bus stop, a box
        // from X-1 to X+9 spans from the line at Z minus three times side to the stop's atZ(3)
        // line. Each green-margin pocket is grown by one block. Margins are therefore always
        // computed before lights.
        return STREET_LIGHTS.computeIfAbsent(normalizeVariant(variant), v -> {
            CityPlan plan = cityLayout(v).plan();
            SurfacePlan surface = cityLayout(v).surface();
            List<CitySurfacePaths.Rect> obstacles = greenObstacles(plan, surface, v);
            for (CityBusStops.Stop stop : surface.stops()) {
                int front = stop.z() - stop.side() * 3;
                int back = stop.atZ(3);
                obstacles.add(new CitySurfacePaths.Rect(stop.x() - 1, stop.x() + 9,
                        Math.min(front, back), Math.max(front, back)));
            }
            for (CityGreenMargins.Pocket pocket : describeGreenMargins(v)) {
                CitySurfacePaths.Rect area = pocket.bounds();
                obstacles.add(new CitySurfacePaths.Rect(area.minX() - 1, area.maxX() + 1,
                        area.minZ() - 1, area.maxZ() + 1));
            }
            return CityStreetLights.plan(obstacles, surface.paths(), CityRoadNetwork.layout(v));
        });
    }

    /**
     * Cycles through the first three retail kinds by shop order: variant 2's second shop (index 1)
     * gives (2+1)%3 = 0, the first kind.
     */
    private static RetailBuildingPiece.Kind retailKind(int variant, int index) {
        return RetailBuildingPiece.Kind.values()[(variant + index) % 3];
    }

    /**
     * Sites are listed in the order surfacePlan added them: the main sports site first, then the
     * variant 2 stadium.
     */
    public static List<Map<String, Object>> describeSports(int variant) {
        return cityLayout(variant).surface().sports().stream()
                .map(sports -> sports.arena()
                        ? SportsArenaPiece.describe(sports.x(), sports.z(), sports.indoor())
                        : SportsFacilityPiece.describe(sports.x(), sports.z(), sports.indoor())).toList();
    }

    public static List<Map<String, Object>> describeKindergartens(int variant) {
        return cityLayout(variant).surface().kindergartens().stream()
                .map(kindergarten -> KindergartenPiece.describe(kindergarten.x(), kindergarten.z())).toList();
    }

    public static List<Map<String, Object>> describeMalls(int variant) {
        return cityLayout(variant).surface().malls().stream()
                .map(mall -> ShoppingMallPiece.describe(mall.x(), mall.z())).toList();
    }

    public static List<Map<String, Object>> describeBusStops(int variant) {
        return cityLayout(variant).surface().stops().stream().map(CityBusStops.Stop::describe).toList();
    }

    /**
     * Only placements with the SCHOOL use are listed, each described from its marker origin.
     */
    public static List<Map<String, Object>> describeSchools(int variant) {
        return cityLayout(variant).plan().placements().stream()
                .filter(placement -> placement.use() == CityUse.SCHOOL)
                .map(placement -> SchoolPiece.describe(placement.x(), placement.z())).toList();
    }

    /**
     * Only hospital, police and bank placements count as civic here. null marks every other use,
     * and surfacePlan and describeCivics filter on it.
     */
    private static CivicBuildingPiece.Kind civicKind(CityUse use) {
        return switch (use) {
            case HOSPITAL -> CivicBuildingPiece.Kind.HOSPITAL;
            case POLICE -> CivicBuildingPiece.Kind.POLICE;
            case BANK -> CivicBuildingPiece.Kind.BANK;
            default -> null;
        };
    }

    /**
     * For variants 0 and 3, the campus hospital is appended after the planned civic buildings, at
     * the same corner place uses.
     */
    public static List<Map<String, Object>> describeCivics(int variant) {
        ArrayList<Map<String, Object>> result = new ArrayList<>(cityLayout(variant).plan().placements()
                .stream()
                .filter(placement -> civicKind(placement.use()) != null)
                .map(placement -> CivicBuildingPiece.describe(civicKind(placement.use()),
                        placement.x(), placement.z())).toList());
        if (hasHospitalCampus(variant))
            result.add(CivicBuildingPiece.describe(CivicBuildingPiece.Kind.HOSPITAL, -58, -125));
        return List.copyOf(result);
    }

    /**
     * result.size() acts as the shop counter, so the n-th shop gets retailKind(variant, n) here
     * and in placePlannedCityMarkers.
     */
    public static List<Map<String, Object>> describeRetail(int variant) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Placement placement : cityLayout(variant).plan().placements()) if (placement.use() == CityUse.SHOP)
            result.add(RetailBuildingPiece.describe(retailKind(variant, result.size()),
                    placement.x(), placement.z()));
        return List.copyOf(result);
    }

    /**
     * Cycles through three kinds in warehouse order: the first warehouse is CHP, the second
     * FACTORY, the third DEPOT.
     */
    private static IndustrialBuildingPiece.Kind industrialKind(int index) {
        return switch (index % 3) {
            case 0 -> IndustrialBuildingPiece.Kind.CHP;
            case 1 -> IndustrialBuildingPiece.Kind.FACTORY;
            default -> IndustrialBuildingPiece.Kind.DEPOT;
        };
    }

    public static List<Map<String, Object>> describeIndustrials(int variant) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Placement placement : cityLayout(variant).plan().placements()) if (placement.use() == CityUse.WAREHOUSE)
            result.add(IndustrialBuildingPiece.describe(industrialKind(result.size()),
                    placement.x(), 0, placement.z()));
        return List.copyOf(result);
    }

    /**
     * Road trees come first, then one or two per green space under the size rules placeGreenSpace
     * applies.
     */
    public static List<int[]> describeGreenTrees(int variant) {
        List<int[]> trees = new ArrayList<>(CityRoadNetwork.layout(variant).trees());
        for (GreenSpace green : cityLayout(variant).plan().greenSpaces()) {
            Bounds area = green.bounds();
            if (area.width() >= 9 && area.depth() >= 9) trees.add(new int[]{area.centerX(), area.centerZ()});
            if (area.width() >= 14 && area.depth() >= 12) trees.add(new int[]{area.minX() + 3, area.maxZ() - 3});
        }
        return List.copyOf(trees);
    }

    public static List<Map<String, Object>> describeCourtyards(int variant) {
        int v = normalizeVariant(variant);
        return CityCourtyards.describe(cityLayout(v).surface().yards());
    }

    /**
     * The reserved square is 5 by 5, centred on the tree base, the same ±2 reach as the canopy in
     * placeUrbanTree.
     */
    private static void addTreeObstacle(List<CitySurfacePaths.Rect> obstacles, int treeBaseX, int treeBaseZ) {
        // Keep paths clear of the tree's trunk and canopy.
        obstacles.add(new CitySurfacePaths.Rect(treeBaseX - 2, treeBaseX + 2, treeBaseZ - 2, treeBaseZ + 2));
    }

    /** Describes the planned surface paths, which are two blocks wide. */
    public static Map<String, Object> describeSurfacePaths(int variant) {
        // Each route lists its entrance and its cells as {x, z} arrays; a cell is the corner of a
        // two-by-two square.
        int v = normalizeVariant(variant);
        return Map.of("width", 2, "routes", cityLayout(v).surface().paths().stream()
                .map(route -> Map.of(
                        "entrance", new int[]{route.entrance().x(), route.entrance().z()},
                        "cells", route.cells().stream()
                                .map(cell -> new int[]{cell.x(), cell.z()}).toList())).toList());
    }

    /**
     * Floors and rotation are read back from the marker id text. bounds uses the {minX, maxX,
     * minZ, maxZ} order.
     */
    public static List<Map<String, Object>> describeResidences(int variant) {
        return cityLayout(variant).plan().placements().stream()
                .filter(placement -> placement.use() == CityUse.RESIDENTIAL
                        || placement.use() == CityUse.RESIDENTIAL_ROW)
                .map(placement -> Map.<String, Object>of(
                        "origin", new int[]{placement.x(), 0, placement.z()},
                        "floors", placement.markerId().contains("eightstorey") ? 8 : 4,
                        "rotated", placement.markerId().endsWith("rotare"),
                        "sections", ApartmentBlockPiece.SECTIONS, "width", ApartmentBlockPiece.WIDTH, "depth", ApartmentBlockPiece.DEPTH,
                        "bounds", new int[]{placement.footprint().minX(), placement.footprint().maxX(),
                                placement.footprint().minZ(), placement.footprint().maxZ()})).toList();
    }

    /**
     * Road reservations from CityRoadNetwork, converted to Bounds. tryPlaceAtMin and
     * tryAddGreenSpace reject anything touching them.
     */
    private static List<Bounds> plannedRoadBounds() {
        return CityRoadNetwork.reservations().stream().map(r ->
                new Bounds(r.minX(), r.maxX(), r.minZ(), r.maxZ())).toList();
    }

    /**
     * Example: the square's footprint X -35..2, Z -1..36 reaches west of its marker, so a minimum
     * corner of (12, 66) puts the marker at (47, 67).
     */
    private static Bounds markerFootprint(String markerId) {
        // Footprint of each building template relative to its marker.
        return switch (markerId) {
            case FOUR, EIGHT -> new Bounds(0, 25, 0, 18);
            case FOUR_ROT, EIGHT_ROT -> new Bounds(-2, 16, 0, 25);
            case SHOP -> new Bounds(0, 21, -1, 13);
            case POLICE -> new Bounds(0, 11, 0, 9);
            case BANK -> new Bounds(0, 10, 0, 10);
            case HOSPITAL -> new Bounds(0, 34, 0, 18);
            case SQUARE -> new Bounds(-35, 2, -1, 36);
            case GAS -> new Bounds(0, 27, 0, 21);
            case SCHOOL -> new Bounds(0, 33, 0, 23);
            case WAREHOUSE -> new Bounds(0, 35, 0, 21);
            case FIRE -> new Bounds(0, 29, 0, 17);
            case SUPERMARKET -> new Bounds(0, 37, 0, 25);
            case SHELTER -> new Bounds(-6, 13, -5, 12);
            case METRO -> new Bounds(-4, 4, -4, 4);
            // Unknown ids get a one-cell footprint at the marker.
            default -> new Bounds(0, 0, 0, 0);
        };
    }

    private static boolean intersectsAny(Bounds target, List<Bounds> bounds) {
        for (Bounds bound : bounds) {
            if (target.intersects(bound)) return true;
        }
        return false;
    }

    /**
     * Footprints are looked up once, when the static specs are initialised.
     */
    private static BuildingSpec spec(String markerId, CityUse use) {
        return new BuildingSpec(markerId, use, markerFootprint(markerId));
    }

    /**
     * Java's % keeps the sign of the dividend, so -1 % 4 is -1 and is shifted to 3; 5 becomes 1.
     */
    private static int normalizeVariant(int variant) {
        int normalized = variant % VARIANTS;
        return normalized < 0 ? normalized + VARIANTS : normalized;
    }

    /**
     * Greedy planner: each placement attempt checks bounds, roads, reservations and spacing
     * against what is already placed, and commits only when all checks pass, so call order decides
     * which uses win contested ground. Its lists are never reset, so each plan() call adds to
     * them.
     */
    private static final class CityLayoutPlanner {

        private final int variant;
        /**
         * True when built through the package-visible constructor. The false mode produces the
         * established layout that the true mode builds on.
         */
        private final boolean variedHousing;
        private final List<Bounds> blockedRoads = plannedRoadBounds();
        /**
         * Reservations already grown by CITY_BUILDING_CLEARANCE, except yard gates. New footprints
         * are grown too before they are tested against these.
         */
        private final List<Bounds> occupied = new ArrayList<>();
        private final List<Placement> placements = new ArrayList<>();
        private final List<GreenSpace> greenSpaces = new ArrayList<>();
        /**
         * Sixteen lots in row-major order, addressed by lot(gridX, gridZ).
         */
        private final List<Lot> lots = createLots();

        CityLayoutPlanner(int variant) {
            this(variant, true);
        }

        private CityLayoutPlanner(int variant, boolean variedHousing) {
            this.variant = variant;
            this.variedHousing = variedHousing;
        }

        CityPlan plan() {
            if (variedHousing) {
                // Plan the established layout first and keep its non-residential
                // buildings and surface facilities; residences then fill the
                // remaining ground around them.
                CityPlan established = new CityLayoutPlanner(variant, false).plan();
                // Only non-residential placements carry over. The established green spaces are
                // dropped, and this plan adds its own courtyards and gardens.
                for (Placement placement : established.placements()) {
                    if (placement.use() == CityUse.RESIDENTIAL
                            || placement.use() == CityUse.RESIDENTIAL_ROW) continue;
                    placements.add(placement);
                    occupied.add(placement.footprint().inflate(CITY_BUILDING_CLEARANCE));
                    if (placement.use() == CityUse.METRO) for (MetroPiece.SurfaceReserve area
                            : MetroPiece.surfaceReservations(variant))
                        occupied.add(new Bounds(area.minX() + placement.x(), area.maxX() + placement.x(),
                                area.minZ() + placement.z(), area.maxZ() + placement.z())
                                .inflate(CITY_BUILDING_CLEARANCE));
                    if (placement.use() == CityUse.WAREHOUSE) {
                        CitySurfacePaths.Rect court = IndustrialBuildingPiece.forecourtBounds(
                                placement.x(), placement.z());
                        occupied.add(new Bounds(court.minX(), court.maxX(),
                                court.minZ(), court.maxZ()).inflate(CITY_BUILDING_CLEARANCE));
                    }
                }
                // The established surface is built only to reserve its mall, kindergarten, sports
                // sites and yards; its paths and stops are not kept.
                SurfacePlan establishedSurface = surfacePlan(established, variant);
                for (MallSite mall : establishedSurface.malls()) {
                    CitySurfacePaths.Rect area = mall.bounds();
                    occupied.add(new Bounds(area.minX(), area.maxX(), area.minZ(), area.maxZ())
                            .inflate(CITY_BUILDING_CLEARANCE));
                }
                for (KindergartenSite site : establishedSurface.kindergartens()) {
                    CitySurfacePaths.Rect area = site.bounds();
                    occupied.add(new Bounds(area.minX(), area.maxX(), area.minZ(), area.maxZ())
                            .inflate(CITY_BUILDING_CLEARANCE));
                }
                for (SportsSite site : establishedSurface.sports()) {
                    CitySurfacePaths.Rect area = site.bounds();
                    occupied.add(new Bounds(area.minX(), area.maxX(), area.minZ(), area.maxZ())
                            .inflate(CITY_BUILDING_CLEARANCE));
                }
                // Residences keep clear of the established yards and their gates.
                List<CityCourtyards.Yard> establishedYards = establishedSurface.yards();
                for (CityCourtyards.Yard yard : establishedYards) {
                    CitySurfacePaths.Rect area = yard.bounds();
                    occupied.add(new Bounds(area.minX(), area.maxX(), area.minZ(), area.maxZ())
                            .inflate(CITY_BUILDING_CLEARANCE));
                    CitySurfacePaths.Cell entrance = yard.entrance();
                    // The gate square X-1..X+2, Z..Z+2 is reserved without extra clearance.
                    occupied.add(new Bounds(entrance.x() - 1, entrance.x() + 2,
                            entrance.z(), entrance.z() + 2));
                }
                placeResidentialRows();
                // Varied mode skips placeVariantAnchors and fillLots: the carried-over placements
                // already hold the anchors and services.
                if (countBuildings() < MIN_BUILDINGS_BY_VARIANT[variant]) fillCompactHouses();
                ensureLotCoverage();
                // Returning the established yards as fixedYards makes surfacePlan reuse the
                // courtyards whose ground was reserved above.
                return new CityPlan(List.copyOf(placements), List.copyOf(greenSpaces),
                        establishedYards);
            }
            // Anchors claim their lots before rows, services and fillers; the order of these calls
            // sets precedence.
            placeVariantAnchors();
            placeResidentialRows();
            fillLots();

            // Top up with compact houses until the variant's minimum building count is met.
            if (countBuildings() < MIN_BUILDINGS_BY_VARIANT[variant]) fillCompactHouses();
            ensureLotCoverage();
            return new CityPlan(List.copyOf(placements), List.copyOf(greenSpaces), List.of());
        }

        /**
         * Each anchor is tried at one fixed minimum corner, and a failure is skipped silently, so
         * an anchor can be missing. The metro at lot(2,2) with minimum corner (16, 16) gets marker
         * (20, 20), because its footprint starts at -4; surfaceInputs applies that same (20, 20)
         * shift to metro reservations.
         */
        private void placeVariantAnchors() {
            tryPlaceAtMin(lot(2, 2), METRO_SPEC, 16, 16);
            switch (variant) {
                case 0 -> {
                    // The square at minimum corner (12, 66) covers X 12..49, Z 66..103, inside
                    // lot(2,3), which spans X 11..61, Z 65..124.
                    tryPlaceAtMin(lot(2, 3), SQUARE_SPEC, 12, 66);
                    tryPlaceAtMin(lot(0, 0), HOSPITAL_SPEC, -118, -98);
                    tryPlaceAtMin(lot(0, 1), POLICE_SPEC, -118, -42);
                    tryPlaceAtMin(lot(3, 1), SHOP_SPEC, 84, -42);
                    tryPlaceAtMin(lot(1, 3), SUPERMARKET_SPEC, -60, 66);
                }
                case 1 -> {
                    tryPlaceAtMin(lot(2, 3), SQUARE_SPEC, 12, 66);
                    tryPlaceAtMin(lot(0, 3), SCHOOL_SPEC, -118, 66);
                    placeShelter();
                    tryPlaceAtMin(lot(1, 2), SHOP_SPEC, -60, 12);
                }
                case 2 -> {
                    tryPlaceAtMin(lot(0, 0), WAREHOUSE_SPEC, -118, -98);
                    tryPlaceAtMin(lot(1, 0), WAREHOUSE_SPEC, -60, -98);
                    tryPlaceAtMin(lot(2, 0), WAREHOUSE_SPEC, 12, -98);
                    tryPlaceAtMin(lot(3, 0), GAS_SPEC, 84, -98);
                    tryPlaceAtMin(lot(1, 3), SUPERMARKET_SPEC, -60, 66);
                    tryPlaceAtMin(lot(2, 3), SQUARE_SPEC, 12, 66);
                }
                default -> {
                    tryPlaceAtMin(lot(0, 0), HOSPITAL_SPEC, -118, -98);
                    tryPlaceAtMin(lot(1, 1), POLICE_SPEC, -60, -42);
                    tryPlaceAtMin(lot(3, 0), FIRE_SPEC, 83, -98);
                    placeShelter();
                    tryPlaceAtMin(lot(2, 1), SHOP_SPEC, 12, -42);
                    tryPlaceAtMin(lot(2, 3), SQUARE_SPEC, 12, 66);
                }
            }
        }

        /**
         * Tries the preferred corner (84, 68) in lot(3,3), then scans every lot on a two-block
         * grid and stops at the first fit. The SHELTER cap of one would refuse any second shelter.
         */
        private void placeShelter() {
            if (tryPlaceAtMin(lot(3, 3), SHELTER_SPEC, 84, 68)) return;
            for (Lot lot : lots) for (int z = lot.minZ(); z <= lot.maxZ(); z += 2)
                for (int x = lot.minX(); x <= lot.maxX(); x += 2) if (tryPlaceAtMin(
                        lot, SHELTER_SPEC, x, z)) return;
        }

        /**
         * Only the southern lot row (Z 65..124, depth 60) reaches depth 46 and steps rows by 15;
         * the others, 33 or 36 deep, step by 13. Columns always step by 13.
         */
        private void fillLots() {
            for (Lot lot : lots) {
                int rowStep = lot.depth() >= 46 ? 15 : 13;
                for (int minZ = lot.minZ(); minZ <= lot.maxZ(); minZ += rowStep) {
                    for (int minX = lot.minX(); minX <= lot.maxX(); minX += 13) tryPlaceServiceAt(lot, minX, minZ);
                }
            }
        }

        /**
         * A lot's courtyard is added after its rows, so it gets the ground the rows leave free.
         */
        private void placeResidentialRows() {
            for (Lot lot : lots) {
                for (ResidentialRow row : roadFacingRows(lot)) placeResidentialRow(lot, row);
                placeCourtyard(lot);
            }
        }

        /**
         * For lot(1,0), X -61..-11, Z -100..-65, the north row tries only minimum X -59 at Z -99,
         * because the next step, -30, passes the end -36. A depth of 36 is too shallow for the
         * south row.
         */
        private List<ResidentialRow> roadFacingRows(Lot lot) {
            if (variedHousing) return neighborhoodRows(lot);
            List<ResidentialRow> rows = new ArrayList<>();
            if (lot.width() >= 28) {
                rows.add(ResidentialRow.horizontal(lot.minX() + 2,
                        lot.maxX() - 26 + 1, lot.minZ() + 1, true));
                if (lot.depth() >= 44) {
                    rows.add(ResidentialRow.horizontal(lot.minX() + 2,
                            lot.maxX() - 26 + 1, lot.maxZ() - 17 - 1, false));
                }
            }
            if (lot.depth() >= 29 && lot.width() >= 22) {
                rows.add(ResidentialRow.vertical(lot.minX() + 1,
                        lot.minZ() + 2, lot.maxZ() - 26 + 1, true));
            }
            return rows;
        }

        /**
         * The north row sits setback blocks inside the lot and the south row ends one block short
         * of it. A lot 42 or more wide also gets an east row starting at maxX-19, where the
         * rotated footprint's 19-block width ends it at maxX-1.
         */
        private List<ResidentialRow> neighborhoodRows(Lot lot) {
            List<ResidentialRow> horizontal = new ArrayList<>();
            List<ResidentialRow> vertical = new ArrayList<>();
            int setback = variant == 1 ? 3 : 2;
            if (lot.width() >= 28) {
                ResidentialRow north = ResidentialRow.horizontal(
                        lot.minX() + 2, lot.maxX() - 26 + 1, lot.minZ() + setback, true);
                ResidentialRow south = ResidentialRow.horizontal(
                        lot.minX() + 2, lot.maxX() - 26 + 1, lot.maxZ() - 17 - 2, false);
                // Variant 1 fills the southern row first on alternating lots.
                if (variant == 1 && (lot.gridX() + lot.gridZ()) % 2 == 0) {
                    horizontal.add(south);
                    horizontal.add(north);
                } else {
                    horizontal.add(north);
                    horizontal.add(south);
                }
            }
            if (lot.depth() >= 29 && lot.width() >= 22) {
                vertical.add(ResidentialRow.vertical(lot.minX() + 2,
                        lot.minZ() + 2, lot.maxZ() - 26 + 1, true));
                if (lot.width() >= 42) vertical.add(ResidentialRow.vertical(lot.maxX() - 17 - 2,
                        lot.minZ() + 2, lot.maxZ() - 26 + 1, false));
            }
            // Per variant and lot, choose which row direction is tried first.
            boolean preferVertical = switch (variant) {
                case 0 -> lot.gridX() == 1 || lot.gridX() == 2;
                case 1 -> false;
                case 2 -> lot.gridZ() == 1 || lot.gridZ() == 2;
                default -> (lot.gridX() + lot.gridZ()) % 2 == 0;
            };
            List<ResidentialRow> rows = new ArrayList<>();
            rows.addAll(preferVertical ? vertical : horizontal);
            rows.addAll(preferVertical ? horizontal : vertical);
            return rows;
        }

        /**
         * index advances only on a successful placement, so residentialRowSpec sees the count of
         * buildings actually placed in the row.
         */
        private void placeResidentialRow(Lot lot, ResidentialRow row) {
            int index = 0;
            for (int offset = row.start(); offset <= row.end(); offset += row.step()) {
                BuildingSpec spec = residentialRowSpec(lot, index, row);
                int minX = row.horizontal() ? offset : row.fixed();
                int minZ = row.horizontal() ? row.fixed() : offset;
                if (tryPlaceAtMin(lot, spec, minX, minZ)) index++;
            }
        }

        /**
         * One pick in four gives the eight-storey template. Example: variant 0, lot(1,0), index 1
         * gives 0+3+0+1 = 4, and floorMod 4 is 0, so tall; index 0 gives 3, so four storeys.
         */
        private BuildingSpec residentialRowSpec(Lot lot, int index, ResidentialRow row) {
            int pick = Math.floorMod(variant + lot.gridX() * 3 + lot.gridZ() * 5 + index, 4);
            boolean tall = pick == 0;
            if (row.horizontal()) return tall ? EIGHT_ROW_SPEC : FOUR_ROW_SPEC;
            return tall ? EIGHT_ROT_ROW_SPEC : FOUR_ROT_ROW_SPEC;
        }

        /**
         * For lot(1,0), which is 51 by 36, the sizes are min(22, 33) = 22 and min(18, 16) = 16.
         * centerBounds spans half of each to either side of the centre (-36, -82), giving X
         * -47..-25, Z -90..-74, so 23 by 17 cells.
         */
        private void placeCourtyard(Lot lot) {
            int greenWidth = Math.min(22, Math.max(7, lot.width() - 18));
            int greenDepth = Math.min(18, Math.max(7, lot.depth() - 20));
            tryAddGreenSpace(lot, lot.centerBounds(greenWidth, greenDepth));
        }

        /**
         * The roster start is a hash of variant, lot and corner. Example: variant 0, lot(0,0),
         * corner (-120, -100) gives 53-360-100 = -407, and floorMod 6 is 1. Slots 1 to 3 are
         * residential and skipped, so BANK is tried first, then SHOP.
         */
        private void tryPlaceServiceAt(Lot lot, int minX, int minZ) {
            BuildingSpec[] roster = VARIANT_ROSTERS[variant];
            int start = Math.floorMod((variant + 1) * 53 + lot.gridX() * 17
                    + lot.gridZ() * 31 + minX * 3 + minZ, roster.length);
            for (int step = 0; step < roster.length; step++) {
                BuildingSpec spec = roster[(start + step) % roster.length];
                if (spec.use() == CityUse.RESIDENTIAL) continue;
                if (tryPlaceAtMin(lot, spec, minX, minZ)) return;
            }
        }

        /**
         * Only column 3 lots, 30 wide, are under 36 and use the rotated template; the others (38
         * or 51 wide) use the unrotated one. The count is rechecked before every attempt, so
         * filling stops as soon as the minimum is reached.
         */
        private void fillCompactHouses() {
            for (Lot lot : lots) {
                for (int minZ = lot.minZ(); minZ <= lot.maxZ(); minZ += 12) {
                    for (int minX = lot.minX(); minX <= lot.maxX(); minX += 12) {
                        if (countBuildings() >= MIN_BUILDINGS_BY_VARIANT[variant]) return;
                        BuildingSpec fallback = lot.width() < 36 ? FOUR_ROT_ROW_SPEC : FOUR_ROW_SPEC;
                        tryPlaceAtMin(lot, fallback, minX, minZ);
                    }
                }
            }
        }

        /**
         * Empty lots get a corner garden, or failing that a central 18 by 14 one; lots with
         * content get a corner garden only.
         */
        private void ensureLotCoverage() {
            for (Lot lot : lots) {
                if (!hasLotContent(lot)) {
                    tryAddPreferredGreenSpace(lot, true);
                    continue;
                }
                // Lots with content still get one corner garden where it fits.
                tryAddPreferredGreenSpace(lot, false);
            }
        }

        /**
         * Corners are tried starting at floorMod(salt, 4) and cycling through all four. For
         * variant 1, lot(2,3), salt 6 tries corners 2, 3, 0, 1: south-west, south-east,
         * north-west, north-east.
         */
        private boolean tryAddPreferredGreenSpace(Lot lot, boolean includeCenter) {
            int salt = variant + lot.gridX() + lot.gridZ();
            for (int offset = 0; offset < 4; offset++) {
                if (tryAddGreenSpace(lot, lot.cornerBounds(salt + offset))) return true;
            }
            return includeCenter && tryAddGreenSpace(lot, lot.centerBounds(18, 14));
        }

        /**
         * Checks run in order (lot rules and caps, city and lot bounds, roads, reservations, the
         * warehouse forecourt, the shelter's sewer reservations, spacing), and state changes only
         * after all of them pass. If an existing footprint ends at X 10, its reservation reaches
         * 11. A new footprint starting at X 13 reserves from 12 and fits; one starting at 12
         * reserves from 11 and is refused.
         */
        private boolean tryPlaceAtMin(Lot lot, BuildingSpec spec, int minX, int minZ) {
            int maxCount = maxPerCity(spec.use());
            if (!canUseLot(spec, lot) || maxCount > 0 && countUse(spec.use()) >= maxCount) return false;

            // The minimum corner is turned into the marker origin by subtracting the template's
            // relative minimum.
            int originX = minX - spec.footprint().minX();
            int originZ = minZ - spec.footprint().minZ();
            Bounds footprint = spec.footprint().offset(originX, originZ);
            Bounds reserved = footprint.inflate(CITY_BUILDING_CLEARANCE);
            if (!footprint.insideCity() || !lot.contains(footprint)) return false;
            if (intersectsAny(footprint, blockedRoads)) return false;
            if (intersectsAny(reserved, occupied)) return false;
            Bounds industrialCourt = null;
            if (spec.use() == CityUse.WAREHOUSE) {
                CitySurfacePaths.Rect sourceCourt = IndustrialBuildingPiece
                        .forecourtBounds(originX, originZ);
                industrialCourt = new Bounds(sourceCourt.minX(), sourceCourt.maxX(),
                        sourceCourt.minZ(), sourceCourt.maxZ());
                if (!industrialCourt.insideCity() || !lot.contains(industrialCourt)
                        || intersectsAny(industrialCourt, blockedRoads)
                        || intersectsAny(industrialCourt.inflate(CITY_BUILDING_CLEARANCE), occupied)) {
                    return false;
                }
            }
            // Shelter footprints may not touch CitySewerPiece underground reservations, which are
            // shifted by 20 like the metro reservations. The shifted box is compared with the
            // footprint itself, not with the clearance-grown one.
            if (spec.use() == CityUse.SHELTER) for (MetroPiece.SurfaceReserve area
                    : CitySewerPiece.undergroundReservations()) {
                Bounds utility = new Bounds(area.minX() + 20, area.maxX() + 20,
                        area.minZ() + 20, area.maxZ() + 20);
                if (footprint.intersects(utility))
                    return false;
            }
            if (!isCompatibleWith(spec, footprint)) return false;
            // For the metro, its surface reservations are shifted to this origin and reserved too,
            // so later buildings and greens keep off them.
            if (spec.use() == CityUse.METRO) for (MetroPiece.SurfaceReserve area
                    : MetroPiece.surfaceReservations(variant))
                occupied.add(new Bounds(area.minX() + originX, area.maxX() + originX,
                        area.minZ() + originZ, area.maxZ() + originZ)
                        .inflate(CITY_BUILDING_CLEARANCE));
            occupied.add(reserved);
            if (industrialCourt != null) {
                occupied.add(industrialCourt.inflate(CITY_BUILDING_CLEARANCE));
            }
            placements.add(new Placement(originX, originZ, spec.markerId(), spec.use(), footprint));
            return true;
        }

        /**
         * A candidate partly outside the lot is clamped first and then must still be at least
         * GREEN_MIN_SIZE on each side.
         */
        private boolean tryAddGreenSpace(Lot lot, Bounds candidate) {
            Bounds clamped = lot.clamp(candidate);
            if (clamped.width() < GREEN_MIN_SIZE || clamped.depth() < GREEN_MIN_SIZE) return false;
            if (!clamped.insideCity() || intersectsAny(clamped, blockedRoads)) return false;
            if (intersectsAny(clamped.inflate(CITY_BUILDING_CLEARANCE), occupied)) return false;

            occupied.add(clamped.inflate(CITY_BUILDING_CLEARANCE));
            // salt = variant*97 + gridX*13 + gridZ*23; variant 2, lot(1,3) gives 194+13+69 = 276.
            // Every green space in one lot shares this salt.
            greenSpaces.add(new GreenSpace(clamped, variant * 97 + lot.gridX() * 13 + lot.gridZ() * 23));
            return true;
        }

        private boolean isCompatibleWith(BuildingSpec spec, Bounds footprint) {
            for (Placement existing : placements) if (!isCompatibleWith(spec, footprint, existing)) return false;
            return true;
        }

        /**
         * A shop and a supermarket whose centres are 40 apart fail, because both minimum distances
         * are 48. A warehouse pair also needs 48, while a shop next to a warehouse has no spacing
         * rule here.
         */
        private boolean isCompatibleWith(BuildingSpec spec, Bounds footprint, Placement existing) {
            int distance = footprint.centerDistance(existing.footprint());
            if (isGasStationConflict(spec.use(), existing.use(), distance)) return false;

            int requiredDistance = Math.max(minimumDistance(spec.use()), minimumDistance(existing.use()));
            if (isShopLike(spec.use()) && isShopLike(existing.use()) && distance < requiredDistance) return false;
            return spec.use() != CityUse.WAREHOUSE
                    || existing.use() != CityUse.WAREHOUSE
                    || distance >= requiredDistance;
        }

        /**
         * Gas against a shop or supermarket is refused under 80, against a hospital, police, bank,
         * fire station, school or shelter under 64, and against another gas station at any
         * distance. Any other pairing passes.
         */
        private boolean isGasStationConflict(CityUse a, CityUse b, int distance) {
            if (a != CityUse.GAS && b != CityUse.GAS) return false;
            CityUse opposite = a == CityUse.GAS ? b : a;
            if (isShopLike(opposite)) return distance < MIN_GAS_TO_SHOP_DISTANCE;
            if (isCivic(opposite)) return distance < MIN_GAS_TO_CIVIC_DISTANCE;
            return opposite == CityUse.GAS;
        }

        /**
         * Gas needs a lot that is both on the grid edge and industrial; warehouses need only an
         * industrial lot.
         */
        private boolean canUseLot(BuildingSpec spec, Lot lot) {
            return switch (spec.use()) {
                case GAS -> lot.edge() && isIndustrialLot(lot);
                case WAREHOUSE -> isIndustrialLot(lot);
                default -> true;
            };
        }

        /**
         * Variant 2 treats every lot as industrial; the others only the northern row (gridZ 0) and
         * the eastern column (gridX 3).
         */
        private boolean isIndustrialLot(Lot lot) {
            return variant == 2 || lot.gridZ() == 0 || lot.gridX() == 3;
        }

        /**
         * The metro and the square are not counted toward MIN_BUILDINGS_BY_VARIANT.
         */
        private int countBuildings() {
            int count = 0;
            for (Placement placement : placements) {
                if (placement.use() != CityUse.METRO
                        && placement.use() != CityUse.CIVIC_GREEN) count++;
            }
            return count;
        }

        /**
         * Returns 0 for uncapped uses without scanning the placements.
         */
        private int countUse(CityUse use) {
            int maxCount = maxPerCity(use);
            if (maxCount <= 0) return 0;
            int count = 0;
            for (Placement placement : placements) if (placement.use() == use) count++;
            return count;
        }

        /**
         * Only content lying wholly inside the lot counts.
         */
        private boolean hasLotContent(Lot lot) {
            for (Placement placement : placements) {
                if (lot.contains(placement.footprint())) return true;
            }
            for (GreenSpace greenSpace : greenSpaces) {
                if (lot.contains(greenSpace.bounds())) return true;
            }
            return false;
        }

        /**
         * Row-major index, matching the loop order in createLots: lot(2,3) is entry 14.
         */
        private Lot lot(int gridX, int gridZ) {
            return lots.get(gridZ * 4 + gridX);
        }

        /**
         * Gas is capped at one, the listed civic and service uses at one each, warehouses at three
         * and shops at two.
         */
        private static int maxPerCity(CityUse use) {
            // Per-city caps; zero means unlimited.
            return switch (use) {
                case GAS -> 1;
                case SCHOOL, BANK, HOSPITAL, POLICE, FIRE, SUPERMARKET, SHELTER -> 1;
                case WAREHOUSE -> 3;
                case SHOP -> 2;
                default -> 0;
            };
        }

        /**
         * Only consulted for shop-like pairs and for warehouse pairs in isCompatibleWith; gas
         * spacing is handled by isGasStationConflict.
         */
        private static int minimumDistance(CityUse use) {
            return switch (use) {
                case GAS -> MIN_GAS_TO_CIVIC_DISTANCE;
                case WAREHOUSE -> MIN_WAREHOUSE_DISTANCE;
                case SUPERMARKET, SHOP -> MIN_SHOP_CLUSTER_DISTANCE;
                default -> 0;
            };
        }

        private static boolean isShopLike(CityUse use) {
            return use == CityUse.SHOP || use == CityUse.SUPERMARKET;
        }

        private static boolean isCivic(CityUse use) {
            // Uses that must keep their distance from a gas station.
            return switch (use) {
                case HOSPITAL, POLICE, BANK, FIRE, SCHOOL, SHELTER -> true;
                default -> false;
            };
        }

        /**
         * Zones are {minX, maxX, minZ, maxZ}. Columns are X -120..-83, -61..-11, 11..61 and
         * 83..112, and rows Z -100..-65, -43..-11, 11..43 and 65..124, so X -82..-62, -10..10,
         * 62..82 and Z -64..-44, -10..10, 44..64 belong to no lot.
         */
        private static List<Lot> createLots() {
            int[][] zones = {{-120, -83, -100, -65}, {-61, -11, -100, -65}, {11, 61, -100, -65}, {83, 112, -100, -65},
                    {-120, -83, -43, -11}, {-61, -11, -43, -11}, {11, 61, -43, -11}, {83, 112, -43, -11},
                    {-120, -83, 11, 43}, {-61, -11, 11, 43}, {11, 61, 11, 43}, {83, 112, 11, 43},
                    {-120, -83, 65, 124}, {-61, -11, 65, 124}, {11, 61, 65, 124}, {83, 112, 65, 124}};
            List<Lot> result = new ArrayList<>();
            int index = 0;
            for (int gridZ = 0; gridZ < 4; gridZ++) {
                for (int gridX = 0; gridX < 4; gridX++, index++) {
                    result.add(new Lot(gridX, gridZ, zones[index][0], zones[index][1], zones[index][2], zones[index][3]));
                }
            }
            return result;
        }
    }

    /**
     * Bounds are inclusive, and width and depth count cells, so X 83..112 is 30 wide.
     */
    private record Lot(int gridX, int gridZ, int minX, int maxX, int minZ, int maxZ) {
        boolean contains(Bounds bounds) {
            return bounds.minX() >= minX && bounds.maxX() <= maxX && bounds.minZ() >= minZ && bounds.maxZ() <= maxZ;
        }

        int width() {
            return maxX - minX + 1;
        }

        int depth() {
            return maxZ - minZ + 1;
        }

        /**
         * True for the twelve outer lots of the 4 by 4 grid.
         */
        boolean edge() {
            return gridX == 0 || gridX == 3 || gridZ == 0 || gridZ == 3;
        }

        /**
         * Spans half the requested size to each side of the centre cell, so an even size yields
         * one extra cell: a width of 22 gives 23.
         */
        Bounds centerBounds(int width, int depth) {
            int centerX = (minX + maxX) / 2;
            int centerZ = (minZ + maxZ) / 2;
            return new Bounds(centerX - width / 2, centerX + width / 2,
                    centerZ - depth / 2, centerZ + depth / 2);
        }

        /**
         * For lot(1,0), 51 by 36, the sizes are min(14, max(7, 17)) = 14 and min(12, max(7, 12)) =
         * 12. The box runs from minX to minX+14, so it covers 15 by 13 cells.
         */
        Bounds cornerBounds(int salt) {
            int width = Math.min(14, Math.max(GREEN_MIN_SIZE, width() / 3));
            int depth = Math.min(12, Math.max(GREEN_MIN_SIZE, depth() / 3));
            return switch (Math.floorMod(salt, 4)) {
                case 0 -> new Bounds(minX, minX + width, minZ, minZ + depth);
                case 1 -> new Bounds(maxX - width, maxX, minZ, minZ + depth);
                case 2 -> new Bounds(minX, minX + width, maxZ - depth, maxZ);
                default -> new Bounds(maxX - width, maxX, maxZ - depth, maxZ);
            };
        }

        /**
         * A candidate lying wholly outside the lot clamps to an inverted box whose width or depth
         * is at most zero, which tryAddGreenSpace rejects by size.
         */
        Bounds clamp(Bounds candidate) {
            return new Bounds(Math.max(minX, candidate.minX()), Math.min(maxX, candidate.maxX()),
                    Math.max(minZ, candidate.minZ()), Math.min(maxZ, candidate.maxZ()));
        }
    }

    /**
     * Inclusive box in minX, maxX, minZ, maxZ order, the same order the Rect conversions in this
     * class pass, but not the order of the structureBounds arrays.
     */
    private record Bounds(int minX, int maxX, int minZ, int maxZ) {
        Bounds offset(int dx, int dz) {
            return new Bounds(minX + dx, maxX + dx, minZ + dz, maxZ + dz);
        }

        Bounds inflate(int size) {
            return new Bounds(minX - size, maxX + size, minZ - size, maxZ + size);
        }

        /**
         * Inclusive on both axes, so boxes that share only an edge cell intersect.
         */
        boolean intersects(Bounds other) {
            return !(maxX < other.minX || minX > other.maxX || maxZ < other.minZ || minZ > other.maxZ);
        }

        boolean insideCity() {
            return minX >= CITY_MIN_X && maxX <= CITY_MAX_X && minZ >= CITY_MIN_Z && maxZ <= CITY_MAX_Z;
        }

        int width() {
            return maxX - minX + 1;
        }

        int depth() {
            return maxZ - minZ + 1;
        }

        int centerX() {
            return (minX + maxX) / 2;
        }

        int centerZ() {
            return (minZ + maxZ) / 2;
        }

        /**
         * The square root is truncated by the int cast: centres 3 and 4 apart give 5, and centres
         * (1, 1) apart give 1.
         */
        int centerDistance(Bounds other) {
            int dx = centerX() - other.centerX();
            int dz = centerZ() - other.centerZ();
            return (int) Math.sqrt(dx * dx + dz * dz);
        }
    }
}
