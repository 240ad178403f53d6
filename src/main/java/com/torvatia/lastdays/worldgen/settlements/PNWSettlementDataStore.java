/*
 * Collects settlement candidates per world seed, deduplicates them by type and slot chunk, and
 * lazily derives a conflict-free accepted subset. Candidates arrive through addOrGet, which drops
 * the cached accepted list for that seed, so the next getSettlements call rebuilds it. The rebuild
 * is greedy: candidates are sorted, and each one is kept only if conflicts finds no clash with any
 * candidate already kept. conflicts combines parcel overlap, the city's reserved areas and street
 * ends, spacing rules, and the road checks of CityRegionalRoads and VillageRoadLinks. The
 * nearest-candidate and biome lookups scan every recorded candidate for a seed, not only the
 * accepted ones.
 */
package com.torvatia.lastdays.worldgen.settlements;

import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.world.structure.CityStreetEnds;
import com.torvatia.lastdays.worldgen.CityRegionalRoads;
import com.torvatia.lastdays.worldgen.PreparedSettlementPads;
import com.torvatia.lastdays.worldgen.VillageRoadLinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PNWSettlementDataStore {
    private static final PNWSettlementDataStore INSTANCE = new PNWSettlementDataStore();
    /**
     * Minimum distance in blocks from a standalone gas station to the edge of a city footprint, as
     * measured by distanceToCityFootprintEdge.
     */
    private static final int CITY_GAS_BUFFER = 96;
    /**
     * Minimum distance between the positions of two standalone gas stations.
     */
    private static final int GAS_TO_GAS_DISTANCE = 256;
    /**
     * Minimum distance between a standalone gas station and a shop, abandoned shop or supermarket.
     */
    private static final int GAS_TO_SHOP_DISTANCE = 128;
    /**
     * Every recorded candidate per seed, in insertion order; the copy-on-write list lets scans
     * iterate while other threads add.
     */
    private final ConcurrentHashMap<Long, CopyOnWriteArrayList<PNWSettlementInfo>> settlementBySeed = new ConcurrentHashMap<>();
    /**
     * Keyed by settlementKey; putIfAbsent on this map decides whether a candidate is new, so of
     * two candidates with the same type and slot chunk only the first is kept.
     */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<String, PNWSettlementInfo>> settlementKeysBySeed = new ConcurrentHashMap<>();
    /**
     * Per-seed cache of the accepted subset; an entry is removed whenever a new candidate is added
     * or the seed is cleared.
     */
    private final ConcurrentHashMap<Long, List<PNWSettlementInfo>> acceptedSettlementsBySeed = new ConcurrentHashMap<>();
    private final PNWSettlementBiomeMasker biomeMasker = new PNWSettlementBiomeMasker();

    private PNWSettlementDataStore() {
    }

    public static PNWSettlementDataStore getInstance() {
        return INSTANCE;
    }

    private List<PNWSettlementInfo> listForSeed(long seed) {
        return this.settlementBySeed.computeIfAbsent(seed, ignored -> new CopyOnWriteArrayList<>());
    }

    private ConcurrentHashMap<String, PNWSettlementInfo> keyMapForSeed(long seed) {
        return this.settlementKeysBySeed.computeIfAbsent(seed, ignored -> new ConcurrentHashMap<>());
    }

    public List<PNWSettlementInfo> getSettlements(long seed) {
        // Builds the accepted list once per seed and reuses it until addOrGet or clear removes the
        // cached entry.
        return this.acceptedSettlementsBySeed.computeIfAbsent(seed, this::computeAcceptedSettlements);
    }

    private List<PNWSettlementInfo> computeAcceptedSettlements(long seed) {
        // Sorts a copy so the shared candidate list keeps its insertion order.
        List<PNWSettlementInfo> settlements = new ArrayList<>(listForSeed(seed));
        // Lower priority values come first and so win conflicts. Ties are broken by type name,
        // then slot X, then slot Z. Because the key map allows only one candidate per type and
        // slot, the order never depends on insertion order.
        settlements.sort(Comparator
                .comparingLong(PNWSettlementInfo::priority)
                .thenComparing(PNWSettlementInfo::settlementType)
                .thenComparingInt(PNWSettlementInfo::slotChunkX)
                .thenComparingInt(PNWSettlementInfo::slotChunkZ));
        List<PNWSettlementInfo> accepted = new ArrayList<>();
        // Each candidate is checked only against those already accepted, so an earlier candidate
        // can block a later one even if the later one would have blocked fewer others.
        for (PNWSettlementInfo settlement : settlements) {
            PNWSettlementType type = PNWSettlementType.byName(settlement.settlementType());
            if (areSettlementsCompatible(seed, accepted, settlement, type)) {
                accepted.add(settlement);
            }
        }
        return Collections.unmodifiableList(accepted);
    }

    public void addSettlement(long seed, PNWSettlementInfo info) {
        addOrGet(seed, info);
    }

    /**
     * Returns the instance already stored under the same type and slot chunk and leaves the caches
     * untouched. Otherwise it records info and returns it. Null input returns null and stores
     * nothing.
     */
    public PNWSettlementInfo addOrGet(long seed, PNWSettlementInfo info) {
        if (info == null) {
            return null;
        }
        String key = settlementKey(info);
        PNWSettlementInfo existing = this.keyMapForSeed(seed).putIfAbsent(key, info);
        if (existing != null) {
            return existing;
        }
        // The candidate is appended only after putIfAbsent succeeds, so the list never holds two
        // entries with the same key.
        this.listForSeed(seed).add(info);
        // Invalidates the cached accepted list so the next getSettlements call considers this
        // candidate.
        this.acceptedSettlementsBySeed.remove(seed);
        return info;
    }

    /**
     * Removes the candidates, keys and cached accepted list for this seed, so later lookups start
     * from empty collections.
     */
    public void clear(long seed) {
        this.settlementBySeed.remove(seed);
        this.settlementKeysBySeed.remove(seed);
        this.acceptedSettlementsBySeed.remove(seed);
    }

    private static String settlementKey(PNWSettlementInfo info) {
        // For example, a candidate of type T at slot chunk (3, -2) gets the key "T:3:-2".
        return info.settlementType() + ":" + info.slotChunkX() + ":" + info.slotChunkZ();
    }

    /**
     * Returns the truncated Euclidean distance to the closest recorded candidate, or
     * Integer.MAX_VALUE when the seed has none.
     */
    public int nearestDistance(long seed, int x, int z) {
        int result = Integer.MAX_VALUE;
        for (PNWSettlementInfo info : this.listForSeed(seed)) {
            int dist = distanceTo(info.x(), info.z(), x, z);
            if (dist < result) {
                result = dist;
            }
        }
        return result;
    }

    /**
     * Does the same scan as nearestDistance but returns the candidate itself. Only a strictly
     * smaller distance replaces the current best, so the first candidate found wins ties. Returns
     * null when the seed has no candidates.
     */
    public PNWSettlementInfo nearestSettlement(long seed, int x, int z) {
        double bestDistance = Double.POSITIVE_INFINITY;
        PNWSettlementInfo best = null;
        for (PNWSettlementInfo info : this.listForSeed(seed)) {
            int dist = distanceTo(info.x(), info.z(), x, z);
            if (dist < bestDistance) {
                bestDistance = dist;
                best = info;
            }
        }
        return best;
    }

    /**
     * Returns the closest candidate whose type has a biome mask covering (x, z) relative to that
     * candidate's position. Candidates with an unknown type or no mask are skipped. Comparing
     * squared distances avoids the truncation that distanceTo applies.
     */
    public PNWSettlementInfo findSettlementForBiome(long seed, int x, int z) {
        PNWSettlementInfo best = null;
        long bestDistanceSq = Long.MAX_VALUE;
        for (PNWSettlementInfo info : this.listForSeed(seed)) {
            PNWSettlementType type = PNWSettlementType.byName(info.settlementType());
            if (type == null || !this.biomeMasker.hasAnyMask(type) || !this.biomeMasker.inBiomeMask(type, info.x(), info.z(), x, z)) {
                continue;
            }
            long distanceSq = distanceSq(info.x(), info.z(), x, z);
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = info;
            }
        }
        return best;
    }

    private static int distanceTo(int x1, int z1, int x2, int z2) {
        // The result truncates toward zero: an offset of (3, 4) gives 5, and (1, 1) gives 1.
        return (int)Math.sqrt(distanceSq(x1, z1, x2, z2));
    }

    private static int nearestDistance(List<PNWSettlementInfo> settlements, PNWSettlementType type, int x, int z) {
        int result = Integer.MAX_VALUE;
        for (PNWSettlementInfo info : settlements) {
            PNWSettlementType otherType = PNWSettlementType.byName(info.settlementType());
            if (!sameSpacingGroup(type, otherType)) {
                continue;
            }
            int dist = distanceTo(info.x(), info.z(), x, z);
            if (dist < result) {
                result = dist;
            }
        }
        return result;
    }

    /**
     * Each check that treats one argument as the city is run in both argument orders, so the
     * result does not depend on which site is passed first. Evaluation stops at the first check
     * that reports a conflict.
     */
    public static boolean conflicts(long seed, PNWSettlementInfo first, PNWSettlementInfo second) {
        return parcelConflict(seed, first, second) || civicCampusConflicts(seed, first, second)
                || civicCampusConflicts(seed, second, first)
                || streetEndConflicts(seed, first, second) || streetEndConflicts(seed, second, first)
                || arenaConflicts(seed, first, second) || arenaConflicts(seed, second, first)
                || conflicts(first, second)
                || CityRegionalRoads.conflicts(seed, first, second)
                || CityRegionalRoads.conflicts(seed, second, first)
                || VillageRoadLinks.conflicts(seed, first, second) || VillageRoadLinks.conflicts(seed, second, first);
    }

    /** Rejects overlapping parcels (plus a gap) when at least one side is a major settlement. */
    private static boolean parcelConflict(long seed, PNWSettlementInfo a, PNWSettlementInfo b) {
        // Bounds arrays hold {minX, minZ, maxX, maxZ} relative to the site origin, as the index
        // use below shows.
        int[] first = parcel(seed, a), second = parcel(seed, b);
        // A site without bounds never conflicts through this check.
        if (first == null || second == null) return false;
        PNWSettlementType ta = PNWSettlementType.byName(a.settlementType()), tb = PNWSettlementType.byName(b.settlementType());
        boolean majorA = ta != null && ta.getSpacingGroup() == PNWSettlementType.SpacingGroup.MAJOR;
        boolean majorB = tb != null && tb.getSpacingGroup() == PNWSettlementType.SpacingGroup.MAJOR;
        // Two non-major sites never conflict here, even when their parcels overlap.
        if (!majorA && !majorB) return false;
        // For example, a major site at x=0 with maxX 50 and a non-major site at x=80 with minX 0
        // give 0+50+24=74, which is below 80, so there is no overlap on x and no conflict.
        int gap = majorA && majorB ? 80 : 24;
        // Sums are computed in long so large coordinates plus bounds cannot overflow. Boxes that
        // only touch after adding the gap also count as a conflict.
        return (long) a.x() + first[2] + gap >= (long) b.x() + second[0]
                && (long) a.x() + first[0] - gap <= (long) b.x() + second[2]
                && (long) a.z() + first[3] + gap >= (long) b.z() + second[1]
                && (long) a.z() + first[1] - gap <= (long) b.z() + second[3];
    }

    /** Placement bounds relative to the site origin: city structure bounds or the prepared pad bounds. */
    private static int[] parcel(long seed, PNWSettlementInfo site) {
        return site.templateId().equals("city")
                ? CityPiece.structureBounds(CityPiece.variantFor(seed, site.x(), site.z()))
                : PreparedSettlementPads.placementBounds(site.templateId());
    }

    /** Reserve each city street end against the other settlement's footprint. */
    private static boolean streetEndConflicts(long seed, PNWSettlementInfo city, PNWSettlementInfo other) {
        // Applies only when the first argument is a city; conflicts calls this in both orders.
        if (!city.templateId().equals("city")) return false;
        PNWSettlementType type = PNWSettlementType.byName(other.settlementType());
        // A type unknown to byName falls back to a square of radius 32.
        int radius = type == null ? 32 : type.getBiomeRadius();
        // Known templates use fixed footprints in the same {minX, minZ, maxX, maxZ} form, relative
        // to the other site's origin. Any other template uses a square of its biome radius.
        int[] footprint = switch (other.templateId()) {
            case "supermarket" -> new int[]{0, 0, 37, 25};
            case "warehouse" -> new int[]{0, 0, 35, 33};
            case "gas_station" -> new int[]{0, 0, 27, 21};
            case "school" -> new int[]{0, 0, 33, 23};
            case "metro_entrance" -> new int[]{0, 0, 6, 20};
            case "shelter" -> new int[]{-6, -5, 13, 12};
            case "police_station" -> PreparedSettlementPads.placementBounds("police_station");
            case "fire_station" -> new int[]{0, 0, 29, 17};
            case "abandoned_house" -> new int[]{0, 0, 6, 5};
            case "abandoned_shop" -> new int[]{0, 0, 8, 6};
            case "police_outpost" -> new int[]{0, 0, 7, 7};
            case "military_outpost" -> new int[]{0, 0, 9, 7};
            default -> new int[]{-radius, -radius, radius, radius};
        };
        // These offsets move the other site into the city's local frame, where street ends are
        // defined.
        int x = other.x() - city.x(), z = other.z() - city.z();
        return CityStreetEnds.all(
                CityPiece.variantFor(seed, city.x(), city.z())).stream().anyMatch(e -> {
            // Each street end covers step 1 to its length, across its full half width on both
            // sides. Taking the min and max of these corners makes the test independent of which
            // corner is larger.
            int x1 = e.px(1, -e.halfWidth()), x2 = e.px(e.length(), e.halfWidth());
            int z1 = e.pz(1, -e.halfWidth()), z2 = e.pz(e.length(), e.halfWidth());
            // Tests the footprint for overlap with the street rectangle grown by one block on
            // every side.
            return x + footprint[2] >= Math.min(x1, x2) - 1 && x + footprint[0] <= Math.max(x1, x2) + 1
                    && z + footprint[3] >= Math.min(z1, z2) - 1 && z + footprint[1] <= Math.max(z1, z2) + 1;
        });
    }

    /** City variants 0 and 3 reserve a fixed civic campus area relative to the city origin. */
    private static boolean civicCampusConflicts(long seed, PNWSettlementInfo city, PNWSettlementInfo other) {
        if (!city.templateId().equals("city")) return false;
        int variant = CityPiece.variantFor(seed, city.x(), city.z());
        // City variants other than 0 and 3 have no campus reserve.
        if (variant != 0 && variant != 3) return false;
        PNWSettlementType type = PNWSettlementType.byName(other.settlementType());
        int radius = type == null ? 32 : type.getBiomeRadius();
        int x = other.x() - city.x(), z = other.z() - city.z();
        // The campus spans x -60..-22 and z -127..-100 from the city origin, and the other site is
        // treated as a square of its biome radius. For example, radius 32 at offset (0, -110)
        // gives 0-32=-32 <= -22, so this is a conflict.
        return x + radius >= -60 && x - radius <= -22 && z + radius >= -127 && z - radius <= -100;
    }

    /** City variants 1 and 2 reserve a fixed arena area relative to the city origin. */
    private static boolean arenaConflicts(long seed, PNWSettlementInfo city, PNWSettlementInfo other) {
        if (!city.templateId().equals("city")) return false;
        int variant = CityPiece.variantFor(seed, city.x(), city.z());
        if (variant != 1 && variant != 2) return false;
        PNWSettlementType type = PNWSettlementType.byName(other.settlementType());
        int radius = type == null ? 32 : type.getBiomeRadius();
        int x = other.x() - city.x(), z = other.z() - city.z();
        // The variant 1 arena spans x -178..-117 and z 89..140; the variant 2 arena spans x
        // -120..-59 and z -158..-99.
        return variant == 1
                ? x + radius >= -178 && x - radius <= -117 && z + radius >= 89 && z - radius <= 140
                : x + radius >= -120 && x - radius <= -59 && z + radius >= -158 && z - radius <= -99;
    }

    /**
     * Reports a conflict only when the distance rules in areSettlementsCompatible reject the pair;
     * this check uses no seed-dependent geometry.
     */
    public static boolean conflicts(PNWSettlementInfo first, PNWSettlementInfo second) {
        return !areSettlementsCompatible(
                first,
                PNWSettlementType.byName(first.settlementType()),
                second,
                PNWSettlementType.byName(second.settlementType()));
    }

    /**
     * The candidate is compatible only if it conflicts with none of the accepted sites; the loop
     * stops at the first conflict.
     */
    private static boolean areSettlementsCompatible(long seed, List<PNWSettlementInfo> accepted, PNWSettlementInfo candidate, PNWSettlementType candidateType) {
        for (PNWSettlementInfo existing : accepted) {
            if (conflicts(seed, candidate, existing)) {
                return false;
            }
        }
        return true;
    }

    private static boolean areSettlementsCompatible(
            PNWSettlementInfo first,
            PNWSettlementType firstType,
            PNWSettlementInfo second,
            PNWSettlementType secondType) {
        // The distance is computed once and shared by every rule below.
        int distance = distanceTo(first.x(), first.z(), second.x(), second.z());
        // Minimum spacing applies only within one spacing group, and two different major types
        // skip it here. Two null types pass the group test, but their minimum is 0, so they never
        // fail it.
        if (sameSpacingGroup(firstType, secondType)
                && (firstType == null || firstType.getSpacingGroup() != PNWSettlementType.SpacingGroup.MAJOR || firstType == secondType)) {
            // The larger of the two minimums applies, and a null type contributes 0.
            int minDistance = Math.max(firstType == null ? 0 : firstType.getMinDistanceBetweenSettlements(),
                    secondType == null ? 0 : secondType.getMinDistanceBetweenSettlements());
            if (distance < minDistance) {
                return false;
            }
        }
        // Each gas station rule returns directly, so a pair that matches one never reaches the
        // later rules.
        if (isStandaloneGasStation(first) && isStandaloneGasStation(second)) {
            return distance >= GAS_TO_GAS_DISTANCE;
        }
        // For example, a gas station 100 blocks from a supermarket fails because 100 < 128.
        if (isStandaloneGasStation(first) && isShopLikeRoadsidePoi(second)
                || isStandaloneGasStation(second) && isShopLikeRoadsidePoi(first)) {
            return distance >= GAS_TO_SHOP_DISTANCE;
        }
        // A gas station is measured against a city's footprint edge rather than the city's origin.
        if (isStandaloneGasStation(first) && secondType == PNWSettlementType.CITY) {
            return distanceToCityFootprintEdge(second, first.x(), first.z()) >= CITY_GAS_BUFFER;
        }
        if (isStandaloneGasStation(second) && firstType == PNWSettlementType.CITY) {
            return distanceToCityFootprintEdge(first, second.x(), second.z()) >= CITY_GAS_BUFFER;
        }
        return true;
    }

    private static boolean isStandaloneGasStation(PNWSettlementInfo info) {
        // A site typed CITY that uses the gas_station template does not count as standalone.
        return PNWSettlementType.byName(info.settlementType()) != PNWSettlementType.CITY
                && "gas_station".equals(info.templateId());
    }

    private static boolean isShopLikeRoadsidePoi(PNWSettlementInfo info) {
        return switch (info.templateId()) {
            case "shop", "abandoned_shop", "supermarket" -> true;
            default -> false;
        };
    }

    /**
     * XZ distance from a point to the city's fixed rectangular footprint.
     *
     * <p>Points inside the footprint yield a negative distance to the nearest edge.
     */
    private static int distanceToCityFootprintEdge(PNWSettlementInfo city, int x, int z) {
        // The footprint reaches 120 blocks below and 112 above the city x, and 100 below and 124
        // above the city z.
        int minX = city.x() - 16 - 104, maxX = city.x() + 16 + 96;
        int minZ = city.z() - 16 - 84, maxZ = city.z() + 16 + 108;
        if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
            // For example, a point 10 blocks inside the nearest edge yields -10, which always
            // fails the 96-block buffer.
            return -Math.min(Math.min(x - minX, maxX - x), Math.min(z - minZ, maxZ - z));
        }
        // The max(0, ...) keeps dx at 0 when x lies within the x range.
        int dx = x < minX ? minX - x : Math.max(0, x - maxX);
        int dz = z < minZ ? minZ - z : Math.max(0, z - maxZ);
        // For example, dx 60 and dz 80 give 100, which meets CITY_GAS_BUFFER.
        return (int)Math.sqrt((long) dx * dx + (long) dz * dz);
    }

    private static boolean sameSpacingGroup(PNWSettlementType first, PNWSettlementType second) {
        if (first == null || second == null) {
            // Two unknown types count as the same group; an unknown type and a known type do not.
            return first == second;
        }
        return first.getSpacingGroup() == second.getSpacingGroup();
    }

    private static long distanceSq(int x1, int z1, int x2, int z2) {
        // Squaring in long keeps the products from overflowing int.
        long dx = x1 - x2;
        long dz = z1 - z2;
        return dx * dx + dz * dz;
    }
}
