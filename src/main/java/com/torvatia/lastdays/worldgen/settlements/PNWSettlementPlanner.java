/*
 * Plans settlement sites for one world seed lazily, one loaded chunk at a time. Each settlement
 * type has a grid of slot chunks, and each slot gets a seeded spawn roll and a bounded series of
 * placement attempts, checked against road distance, height, slope, land cover and pad rules; the
 * outcome is cached per slot. ensurePlannedForChunk gathers the unplanned slots near the chunk,
 * then walks outward from each found candidate to pull in stronger candidates that conflict with
 * it, and passes the batch to the shared data store in priority order. Priority orders first by
 * type rank and then by a seeded per-slot hash. Each evaluated slot leaves one diagnostic row;
 * drainDiagnostics labels these against the store's accepted sites and holds back rows for slots
 * that were only probed. Planning and draining are synchronized on the planner, which guards the
 * plain caches.
 */
package com.torvatia.lastdays.worldgen.settlements;

import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.worldgen.CityRegionalRoads;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.PNWLandscapeSampler;
import com.torvatia.lastdays.worldgen.PNWRoadNetwork;
import com.torvatia.lastdays.worldgen.PreparedSettlementPads;
import com.torvatia.lastdays.worldgen.VillageRoadLinks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

/**
 * Deterministically discovers settlement candidates and assigns slot priority.
 *
 * Candidate preselection only runs in response to loaded game chunks. It never
 * walks all terrain. Conflict resolution may check candidates near a discovered
 * candidate so a weaker candidate never beats a stronger one just because the
 * stronger candidate lies outside the currently loaded chunk.
 */
public final class PNWSettlementPlanner {
    /**
     * Exclusive bounds on the sampled ground height at an origin: a height of exactly 32 or 220
     * fails the height_range check, and the slope check also rejects any sample in its grid above
     * 220.
     */
    private static final int PLANER_MIN_Y = 32;
    private static final int PLANER_MAX_Y = 220;
    /**
     * Half-width of the square height grid used by the slope check; 2 gives a 5 by 5 block grid
     * centred on the origin.
     */
    private static final int SLOPE_SAMPLE_RADIUS = 2;
    private static final int CHUNK_SIZE = 16;
    /**
     * Base radius in blocks around world x=0, z=0; each type's biome radius is added on top before
     * the exclusion test.
     */
    private static final int SPAWN_SETTLEMENT_EXCLUSION_RADIUS = 320;
    /**
     * A sampled point of a city footprint within this many blocks of a regional road makes the
     * city site fail its road rule.
     */
    private static final int CITY_REGIONAL_ROAD_CLEARANCE = 36;
    /**
     * Extra blocks added to the city footprint when sizing how far around a loaded chunk city
     * slots are gathered.
     */
    private static final int CITY_LOW_PRIORITY_CLEARANCE = 300;

    private final PNWSettlementDataStore dataStore;
    private final PNWRoadNetwork roadNetwork;
    private final PNWLandscapeSampler landscapeSampler;
    private final long seed;
    private final int baseLevel;
    /**
     * Slots whose candidate has been taken into a planning batch. A slot is added at most once
     * over the planner's life, which keeps one candidate from being offered to the store twice and
     * also decides whether its diagnostic row is ready to drain.
     */
    private final java.util.Set<Slot> plannedSlots = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Outcome of every slot evaluated so far, with failures kept as empty Optionals, so terrain
     * and road sampling for a slot runs only once.
     */
    private final java.util.Map<Slot, java.util.Optional<PNWSettlementInfo>> candidateCache = new java.util.HashMap<>();
    /**
     * Slots whose conflict neighbourhood was already searched by an earlier planning call; later
     * calls skip them as resolver nodes.
     */
    private final java.util.Set<Slot> resolvedSlots = new java.util.HashSet<>();
    /**
     * One row per evaluated slot, waiting for drainDiagnostics; rows are created inside candidate
     * and only leave this list when drained.
     */
    private final java.util.List<net.minecraft.nbt.CompoundTag> pendingDiagnostics =
            new java.util.ArrayList<>();

    /**
     * Returns the waiting diagnostic rows with their planning outcome filled in and removes them
     * from the queue. A CANDIDATE row becomes PLANNED when the store holds an accepted site with
     * the same type:slotX:slotZ key; otherwise it becomes CONFLICT_REJECTED and names the first
     * accepted site it conflicts with. Rows with other statuses pass through unchanged. If nothing
     * is waiting, it returns an empty list without querying the store.
     */
    public synchronized List<net.minecraft.nbt.CompoundTag> drainDiagnostics() {
        if (pendingDiagnostics.isEmpty()) return java.util.List.of();
        // Accepted keys are rebuilt in the same type:slotX:slotZ form that candidate writes into
        // each row's Key, so the two formats must stay in step.
        List<PNWSettlementInfo> accepted = dataStore.getSettlements(seed);
        java.util.HashSet<String> acceptedKeys = new java.util.HashSet<>();
        for (PNWSettlementInfo site : accepted) {
            acceptedKeys.add(site.settlementType() + ":" + site.slotChunkX()
                    + ":" + site.slotChunkZ());
        }
        // Identity-based, so removeAll below drops exactly the held-back row objects and not other
        // rows whose tag contents happen to be equal.
        java.util.Set<net.minecraft.nbt.CompoundTag> deferred =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (net.minecraft.nbt.CompoundTag row : pendingDiagnostics) {
            if (!row.m_128461_("Status").equals("CANDIDATE")) continue;
            // Slots only probed by conflict resolution stay pending until they are planned.
            if (!plannedSlots.contains(new Slot(row.m_128451_("SlotX"), row.m_128451_("SlotZ"),
                    PNWSettlementType.byName(row.m_128461_("Type"))))) {
                deferred.add(row);
                continue;
            }
            boolean selected = acceptedKeys.contains(row.m_128461_("Key"));
            row.m_128359_("Status", selected ? "PLANNED" : "CONFLICT_REJECTED");
            if (selected) continue;
            Optional<PNWSettlementInfo> candidate = candidateCache.get(new Slot(
                    row.m_128451_("SlotX"), row.m_128451_("SlotZ"),
                    PNWSettlementType.byName(row.m_128461_("Type"))));
            // A null lookup means this planner never evaluated the slot, and an empty one means
            // the slot produced no site, so there is nothing to name as a conflict.
            if (candidate == null || candidate.isEmpty()) continue;
            for (PNWSettlementInfo other : accepted) {
                if (PNWSettlementDataStore.conflicts(seed, candidate.get(), other)) {
                    row.m_128359_("ConflictWith", other.templateId() + "@"
                            + other.x() + "," + other.z());
                    break;
                }
            }
        }
        // The returned rows are the non-deferred ones, in their original order; deferred rows are
        // put back so a later drain can label them once their slot is planned.
        pendingDiagnostics.removeAll(deferred);
        java.util.List<net.minecraft.nbt.CompoundTag> result =
                java.util.List.copyOf(pendingDiagnostics);
        pendingDiagnostics.clear();
        pendingDiagnostics.addAll(deferred);
        return result;
    }

    /**
     * Key for one slot grid cell: the chunk coordinates of the slot's origin chunk plus the type,
     * so two types whose grids share a cell stay separate entries.
     */
    private record Slot(int x, int z, PNWSettlementType type) {}

    /**
     * Records a rejection with an empty detail string.
     */
    private static void planningFailure(net.minecraft.nbt.CompoundTag row,
                                        String reason, int x, int y, int z) {
        planningFailure(row, reason, x, y, z, "");
    }

    /**
     * Counts the reason under Reasons, stores the latest rejection with its point and the current
     * attempt's road distance, and keeps at most eight entries in Samples. The ninth and later
     * rejections only raise the counters and replace LastRejection.
     */
    private static void planningFailure(net.minecraft.nbt.CompoundTag row,
                                        String reason, int x, int y, int z,
                                        String detail) {
        net.minecraft.nbt.CompoundTag reasons = row.m_128469_("Reasons");
        reasons.m_128405_(reason, reasons.m_128451_(reason) + 1);
        row.m_128365_("Reasons", reasons);
        net.minecraft.nbt.CompoundTag sample = new net.minecraft.nbt.CompoundTag();
        sample.m_128359_("Reason", reason);
        sample.m_128359_("Detail", detail);
        sample.m_128405_("RoadDistance", row.m_128451_("LastRoadDistance"));
        sample.m_128385_("At", new int[] {x, y, z});
        row.m_128365_("LastRejection", sample.m_6426_());
        net.minecraft.nbt.ListTag samples = row.m_128437_("Samples", 10);
        if (samples.size() < 8) samples.add(sample);
        row.m_128365_("Samples", samples);
    }

    /**
     * A lower priority value sorts first and is the stronger site. Ties fall back to type name,
     * then slot X, then slot Z, so two different slots never compare equal.
     */
    private static final Comparator<PNWSettlementInfo> PRIORITY_ORDER =
            Comparator.comparingLong(PNWSettlementInfo::priority)
                    .thenComparing(PNWSettlementInfo::settlementType)
                    .thenComparingInt(PNWSettlementInfo::slotChunkX)
                    .thenComparingInt(PNWSettlementInfo::slotChunkZ);

    /**
     * Reads the seed and base level configured on the chunk generator.
     */
    public PNWSettlementPlanner(PNWChunkGenerator generator) {
        this(generator.configuredSeed(), generator.configuredBaseLevel());
    }

    /**
     * The store is a shared instance and is passed the seed on each call; the road network and
     * landscape sampler are obtained for this seed.
     */
    public PNWSettlementPlanner(long worldSeed, int surfaceBaseLevel) {
        this.seed = worldSeed;
        this.baseLevel = surfaceBaseLevel;
        this.dataStore = PNWSettlementDataStore.getInstance();
        this.roadNetwork = PNWRoadNetwork.forSeed(worldSeed);
        this.landscapeSampler = PNWLandscapeSampler.forSeed(worldSeed);
    }

    /**
     * Generates candidates around a loaded chunk, then performs ordered conflict
     * resolution in a deterministic neighbourhood around those candidates. The
     * neighbourhood is bounded by the settlement distance rules and can therefore
     * include stronger sites whose origin is outside the loaded chunk footprint.
     */
    public synchronized void ensurePlannedForChunk(int chunkX, int chunkZ) {
        // Phase one gathers not-yet-planned slots of every type around the loaded chunk, marking
        // each one planned as it is gathered.
        List<PNWSettlementInfo> candidates = new ArrayList<>();
        for (PNWSettlementType type : PNWSettlementType.values()) {
            collectCandidatesForType(chunkX, chunkZ, type, candidates);
        }

        // The inner chunk only discovers candidates; it may not decide a global
        // winner. Expand the resolver around the candidate, not around the
        // currently-loading player.
        ArrayDeque<PNWSettlementInfo> pending =
                new ArrayDeque<>(candidates);
        // Slots expanded during this call. Together with resolvedSlots, it stops the walk from
        // revisiting a slot, which bounds the loop even when candidates conflict in a cycle.
        java.util.Set<Slot> visited = new java.util.HashSet<>();
        while (!pending.isEmpty()) {
            PNWSettlementInfo node = pending.removeFirst();
            PNWSettlementType nodeType = PNWSettlementType.byName(node.settlementType());
            Slot slot = new Slot(node.slotChunkX(), node.slotChunkZ(), nodeType);
            if (resolvedSlots.contains(slot) || !visited.add(slot)) continue;
            for (PNWSettlementType parentType : PNWSettlementType.values()) {
                // Only types with an equal or lower rank number, meaning equal or stronger rank,
                // can hold a site that beats this node; weaker types are never pulled in.
                if (candidateRank(parentType) > candidateRank(nodeType)) continue;
                // A pair is skipped only when neither type is one of the listed major types, the
                // types sit in different spacing groups, and the node's template is neither one of
                // the named shop templates nor has prepared pad bounds.
                boolean relevant = parentType.getSpacingGroup() == nodeType.getSpacingGroup()
                        || parentType == PNWSettlementType.CITY
                        || nodeType == PNWSettlementType.CITY
                        || parentType == PNWSettlementType.VILLAGE
                        || nodeType == PNWSettlementType.VILLAGE
                        || parentType == PNWSettlementType.MILITARY_BASE
                        || nodeType == PNWSettlementType.MILITARY_BASE
                        || parentType == PNWSettlementType.AIRFIELD
                        || nodeType == PNWSettlementType.AIRFIELD
                        || parentType == PNWSettlementType.LABORATORY
                        || nodeType == PNWSettlementType.LABORATORY
                        || java.util.Set.of("gas_station", "shop",
                        "abandoned_shop", "supermarket").contains(
                        node.templateId())
                        || PreparedSettlementPads.bounds(node.templateId()) != null;
                if (!relevant) continue;
                // Search reach is the larger of 720 blocks and both types' minimum spacing,
                // rounded up to chunks with one chunk spare. For example, 720 blocks gives
                // (720+15)/16+1 = 46 chunks each way from the node's origin chunk.
                int radius = Math.max(720, Math.max(
                        nodeType.getMinDistanceBetweenSettlements(),
                        parentType.getMinDistanceBetweenSettlements()));
                int scan = (radius + CHUNK_SIZE - 1) / CHUNK_SIZE + 1;
                int spacing = parentType.getChunkSpacing();
                int cx = Math.floorDiv(node.x(), CHUNK_SIZE);
                int cz = Math.floorDiv(node.z(), CHUNK_SIZE);
                // The slot grid is aligned to multiples of the parent type's spacing, so both
                // range ends are floored onto that grid before stepping.
                for (int sx = floorToSlot(cx - scan, spacing);
                        sx <= floorToSlot(cx + scan, spacing); sx += spacing) {
                    for (int sz = floorToSlot(cz - scan, spacing);
                            sz <= floorToSlot(cz + scan, spacing); sz += spacing) {
                        PNWSettlementInfo parent =
                                candidate(sx, sz, parentType);
                        // A parent is kept only if it exists, sorts strictly before the node, and
                        // conflicts with it under PNWSettlementDataStore.conflicts.
                        if (parent == null || PRIORITY_ORDER.compare(parent, node) >= 0
                                || !PNWSettlementDataStore.conflicts(seed, node, parent)) {
                            continue;
                        }
                        // The parent is queued even if it is already planned, so stronger sites
                        // that conflict with it are searched in turn; this is how sites several
                        // conflict hops away join the resolution.
                        pending.add(parent);
                        // Only a parent that no earlier call has planned joins this batch; an
                        // already planned parent was handed to the store before.
                        if (markSlotPlanned(sx, sz, parentType)) {
                            candidates.add(parent);
                        }
                    }
                }
            }
        }
        // Every slot expanded here is recorded, so later calls do not search its neighbourhood
        // again.
        resolvedSlots.addAll(visited);
        // Uses the same ordering as PRIORITY_ORDER, so each candidate reaches the store after
        // every stronger candidate in this batch.
        candidates.sort(Comparator.comparingLong(PNWSettlementInfo::priority)
                .thenComparing(PNWSettlementInfo::settlementType)
                .thenComparingInt(PNWSettlementInfo::slotChunkX)
                .thenComparingInt(PNWSettlementInfo::slotChunkZ));
        for (PNWSettlementInfo candidate : candidates) {
            dataStore.addOrGet(seed, candidate);
        }
    }

    private void collectCandidatesForType(int chunkX, int chunkZ, PNWSettlementType type,
                                          List<PNWSettlementInfo> out) {
        // Types with a spacing of 0 or 1 are not planned on a slot grid here at all.
        int spacing = type.getChunkSpacing();
        if (spacing <= 1) return;
        int scan = scanRadiusChunks(type);
        int minSlotX = floorToSlot(chunkX - scan, spacing);
        int maxSlotX = floorToSlot(chunkX + scan, spacing);
        int minSlotZ = floorToSlot(chunkZ - scan, spacing);
        int maxSlotZ = floorToSlot(chunkZ + scan, spacing);
        for (int slotX = minSlotX; slotX <= maxSlotX; slotX += spacing) {
            for (int slotZ = minSlotZ; slotZ <= maxSlotZ; slotZ += spacing) {
                // A slot is evaluated here only the first time any call marks it; a slot the
                // resolver already probed is read back from the cache.
                if (markSlotPlanned(slotX, slotZ, type)) {
                    PNWSettlementInfo candidate = candidate(slotX, slotZ, type);
                    if (candidate != null) out.add(candidate);
                }
            }
        }
    }

    /**
     * Evaluates a slot once, caches the outcome, and returns null when the spawn roll or every
     * placement attempt failed. The Optional wrapper is needed because computeIfAbsent keeps no
     * mapping for a null result, so failed slots would otherwise be recomputed and logged again.
     */
    private PNWSettlementInfo candidate(int x, int z, PNWSettlementType type) {
        return candidateCache.computeIfAbsent(new Slot(x, z, type), slot -> {
            net.minecraft.nbt.CompoundTag row = new net.minecraft.nbt.CompoundTag();
            // The type:slotX:slotZ key format is what drainDiagnostics matches against accepted
            // sites.
            row.m_128359_("Key", type.getTypeName() + ":" + x + ":" + z);
            row.m_128359_("Type", type.getTypeName());
            row.m_128405_("SlotX", x);
            row.m_128405_("SlotZ", z);
            row.m_128356_("Seed", seed);
            row.m_128405_("BaseLevel", baseLevel);
            row.m_128405_("RoadMin", type.getMinRoadDistance());
            row.m_128405_("RoadMax", type.getMaxRoadDistance());
            row.m_128405_("MaxSlope", type.getMaxGroundSlope());
            row.m_128405_("AttemptLimit", type.getAttemptCount());
            row.m_128405_("SpawnChance", type.getSpawnChance());
            row.m_128405_("SlotSpacingChunks", type.getChunkSpacing());
            // This is only a label; the actual search choice is made in candidateCoordinate from
            // the same spacing group test.
            row.m_128359_("SearchStrategy", type.getSpacingGroup()
                    == PNWSettlementType.SpacingGroup.MAJOR ?
                    "legacy_anchor_then_slot_strata_4x4" : "local_chunk");
            PNWSettlementInfo result = null;
            if (!isSlot(x, z, type)) {
                row.m_128359_("Status", "CHANCE_SKIPPED");
            } else {
                result = generateSettlement(x, z, type, row);
                row.m_128359_("Status", result == null ? "TERRAIN_REJECTED" : "CANDIDATE");
            }
            // Template was already recorded in generateSettlement, even for slots whose attempts
            // all failed; Origin is present only when a site was found.
            if (result != null) {
                row.m_128359_("Template", result.templateId());
                row.m_128385_("Origin", new int[] {
                        result.x(), result.y(), result.z()});
            }
            // The row is queued exactly once per slot because this code runs only inside
            // computeIfAbsent.
            pendingDiagnostics.add(row);
            return java.util.Optional.ofNullable(result);
        }).orElse(null);
    }

    /**
     * True only for the first call per slot and type.
     */
    private boolean markSlotPlanned(int slotChunkX, int slotChunkZ, PNWSettlementType type) {
        return plannedSlots.add(new Slot(slotChunkX, slotChunkZ, type));
    }

    /**
     * Number of chunks around a loaded chunk to gather slots from, never less than the type's own
     * spacing. The city's largest bound, or the type's biome radius, is added to jitter and
     * clearance and rounded up to chunks. For example, a footprint of 64, jitter 8 and the
     * 32-block extra give (64+8+32+15)/16 = 7 chunks, raised to the spacing if that is larger.
     */
    private int scanRadiusChunks(PNWSettlementType type) {
        int footprint = type == PNWSettlementType.CITY
                ? Math.max(Math.max(Math.abs(CityPiece.CITY_MIN_X), Math.abs(CityPiece.CITY_MAX_X)),
                Math.max(Math.abs(CityPiece.CITY_MIN_Z), Math.abs(CityPiece.CITY_MAX_Z)))
                : type.getBiomeRadius();
        int extra = type == PNWSettlementType.CITY
                ? CITY_LOW_PRIORITY_CLEARANCE : CHUNK_SIZE * 2;
        return Math.max(type.getChunkSpacing(),
                (footprint + type.getCandidateJitter() + extra + CHUNK_SIZE - 1)
                        / CHUNK_SIZE);
    }

    /**
     * Deterministic spawn-chance roll for a slot; depends only on
     * seed/type/slot coordinates.
     */
    private boolean isSlot(int chunkX, int chunkZ, PNWSettlementType type) {
        // Uses the same seed mix as generateSettlement, so the roll is repeatable for a given
        // slot.
        Random seeded = seededRandom(chunkX, chunkZ, type);
        // Spawn chance is read as a percent: 0 never passes, and 100 or more always passes.
        return seeded.nextInt(100) < type.getSpawnChance();
    }

    /**
     * Tries up to the type's attempt count of origins for one slot and returns the first that
     * passes every check, in this order: spawn exclusion, road rule, height range, slope, land
     * cover, prepared pad, then approach road for templates that need one. Returns null when all
     * attempts fail, and each rejection is written into the diagnostics row.
     */
    private PNWSettlementInfo generateSettlement(int slotChunkX, int slotChunkZ,
                                                  PNWSettlementType type,
                                                  net.minecraft.nbt.CompoundTag diagnostics) {
        // Centre of the slot's origin chunk; slot chunk 5 gives 5*16+8 = 88.
        int centerX = slotChunkX * CHUNK_SIZE + CHUNK_SIZE / 2;
        int centerZ = slotChunkZ * CHUNK_SIZE + CHUNK_SIZE / 2;
        Random chunkRandom = seededRandom(slotChunkX, slotChunkZ, type);
        // The template is picked once per slot, so every attempt tries the same template.
        PNWSettlementTemplate template = type.pickTemplate(chunkRandom);
        diagnostics.m_128359_("Template", template.getTemplateId());
        for (int attempt = 0; attempt < type.getAttemptCount(); attempt++) {
            // The x and z calls share one Random and x is drawn first, so swapping them would
            // change every origin.
            int x = candidateCoordinate(slotChunkX, centerX, type, attempt,
                    true, chunkRandom);
            int z = candidateCoordinate(slotChunkZ, centerZ, type, attempt,
                    false, chunkRandom);
            diagnostics.m_128405_("Attempts", attempt + 1);
            // Reset on each attempt so that a spawn-exclusion rejection, which happens before the
            // road lookup, records -1 instead of the previous attempt's distance.
            diagnostics.m_128405_("LastRoadDistance", -1);
            if (isInsideSpawnExclusion(x, z, type)) {
                planningFailure(diagnostics, "spawn_exclusion", x, 0, z);
                continue;
            }

            PNWRoadNetwork.RoadPoint nearestRoad = roadNetwork.nearestRoadPoint(x, z);
            // A missing road counts as Integer.MAX_VALUE away, which fails any applied upper bound
            // below that value.
            int roadDistance = nearestRoad.found() ? nearestRoad.distance() : Integer.MAX_VALUE;
            diagnostics.m_128405_("LastRoadDistance", roadDistance);
            if (!isRoadRuleSatisfied(type, x, z, roadDistance, nearestRoad)) {
                planningFailure(diagnostics, "road_rule", x, 0, z);
                continue;
            }

            int y = terrainHeight(x, z);
            if (y <= PLANER_MIN_Y || y >= PLANER_MAX_Y) {
                planningFailure(diagnostics, "height_range", x, y, z);
                continue;
            }
            if (!isPlacementAreaSuitable(x, z, type.getMaxGroundSlope())) {
                planningFailure(diagnostics, "ground_slope", x, y, z);
                continue;
            }
            if (!isTerrainStable(x, z)) {
                planningFailure(diagnostics, "terrain_unstable", x, y, z);
                continue;
            }
            // Partial info without slot or priority, used only for the pad and approach checks.
            PNWSettlementInfo site = new PNWSettlementInfo(
                    type.getTypeName(),
                    template.getTemplateId(),
                    x, y, z, roadDistance);
            PreparedSettlementPads.Rejection padRejection =
                    PreparedSettlementPads.rejection(seed, baseLevel, site);
            if (padRejection != null) {
                planningFailure(diagnostics, padRejection.reason(),
                        padRejection.x(), padRejection.y(), padRejection.z(),
                        padRejection.detail());
                continue;
            }
            // Only templates flagged for an approach road get the extra road link test.
            if (PreparedSettlementPads.approach(template.getTemplateId())) {
                PreparedSettlementPads.Rejection approachRejection =
                        VillageRoadLinks.rejection(seed, site, baseLevel);
                if (approachRejection != null) {
                    planningFailure(diagnostics, approachRejection.reason(),
                            approachRejection.x(), approachRejection.y(),
                            approachRejection.z(), approachRejection.detail());
                    continue;
                }
            }

            // Priority depends on the final origin, so a different accepted attempt yields a
            // different priority.
            long priority = candidatePriority(type, slotChunkX, slotChunkZ, x, z);
            return new PNWSettlementInfo(
                    type.getTypeName(),
                    template.getTemplateId(),
                    x, y, z, roadDistance,
                    slotChunkX, slotChunkZ, priority);
        }
        return null;
    }

    private boolean isRoadRuleSatisfied(PNWSettlementType type, int x, int z,
                                        int roadDistance, PNWRoadNetwork.RoadPoint nearestRoad) {
        // Roadside types additionally require that a road was found at all.
        if (type == PNWSettlementType.ROADSIDE_POI || type == PNWSettlementType.GAS_STATION
                || type == PNWSettlementType.CHECKPOINT) {
            return isRoadsideCandidate(type, roadDistance, nearestRoad);
        }

        if (type == PNWSettlementType.FOREST_POI) {
            return isForestCandidate(type, x, z, roadDistance);
        }

        // Cities need both the nearest road and the nearest regional road within range, a regional
        // connection, and clearance from regional roads over the whole footprint.
        if (type == PNWSettlementType.CITY) {
            return roadDistance >= type.getMinRoadDistance()
                    && roadDistance <= type.getMaxRoadDistance()
                    && roadNetwork.nearestRegionalRoadPoint(x, z).found()
                    && roadNetwork.nearestRegionalRoadPoint(x, z).distance()
                    <= type.getMaxRoadDistance()
                    && CityRegionalRoads.canConnect(seed, x, z)
                    && !isCityTooCloseToRegionalRoad(x, z);
        }

        // Default rule: the distance must lie within [min, max] inclusive.
        return roadDistance >= type.getMinRoadDistance() && roadDistance <= type.getMaxRoadDistance();
    }

    private boolean isRoadsideCandidate(PNWSettlementType type, int roadDistance,
                                         PNWRoadNetwork.RoadPoint nearestRoad) {
        if (!nearestRoad.found()) return false;
        return roadDistance >= type.getMinRoadDistance() && roadDistance <= type.getMaxRoadDistance();
    }

    private boolean isForestCandidate(PNWSettlementType type, int x, int z, int roadDistance) {
        if (roadDistance < type.getMinRoadDistance()) return false;
        // A maximum of zero or less turns off the upper bound for forest sites, so they can pass
        // even when no road was found.
        if (roadDistance > type.getMaxRoadDistance() && type.getMaxRoadDistance() > 0) return false;
        // Forest POIs accept forest, dense forest, meadow and field cover.
        PNWLandscapeSampler.Landcover landcover = landscapeSampler.sample(x, z).landcover();
        return landcover == PNWLandscapeSampler.Landcover.FOREST
                || landcover == PNWLandscapeSampler.Landcover.DENSE_FOREST
                || landcover == PNWLandscapeSampler.Landcover.MEADOW
                || landcover == PNWLandscapeSampler.Landcover.FIELD;
    }

    /**
     * Returns true when any sampled footprint point lies within 36 blocks of a regional road. The
     * grid steps 32 blocks from the minimum bound and can stop short of the maximum bounds, which
     * is why the corners and centre are checked again separately.
     */
    private boolean isCityTooCloseToRegionalRoad(int centerX, int centerZ) {
        // Keep a small clearance between the city footprint and regional network
        // roads, sampled on a grid plus the footprint corners and centre.
        for (int x = CityPiece.CITY_MIN_X; x <= CityPiece.CITY_MAX_X; x += 32) {
            for (int z = CityPiece.CITY_MIN_Z; z <= CityPiece.CITY_MAX_Z; z += 32) {
                PNWRoadNetwork.RoadSample sample = roadNetwork.nearestRoad(centerX + x, centerZ + z);
                if (isRegionalRoad(sample) && sample.distance() <= CITY_REGIONAL_ROAD_CLEARANCE) {
                    return true;
                }
            }
        }
        int[][] anchors = {
                {CityPiece.CITY_MIN_X, CityPiece.CITY_MIN_Z}, {CityPiece.CITY_MIN_X, CityPiece.CITY_MAX_Z},
                {CityPiece.CITY_MAX_X, CityPiece.CITY_MIN_Z}, {CityPiece.CITY_MAX_X, CityPiece.CITY_MAX_Z}, {0, 0}
        };
        for (int[] anchor : anchors) {
            PNWRoadNetwork.RoadSample sample = roadNetwork.nearestRoad(centerX + anchor[0], centerZ + anchor[1]);
            if (isRegionalRoad(sample) && sample.distance() <= CITY_REGIONAL_ROAD_CLEARANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any road type except alleys and dead ends counts as regional.
     */
    private static boolean isRegionalRoad(PNWRoadNetwork.RoadSample sample) {
        return sample.isRoad()
                && sample.type() != PNWRoadNetwork.RoadType.ALLEY
                && sample.type() != PNWRoadNetwork.RoadType.DEAD_END;
    }

    private boolean isInsideSpawnExclusion(int x, int z, PNWSettlementType type) {
        // Keep the area around the world origin free of settlements.
        int radius = SPAWN_SETTLEMENT_EXCLUSION_RADIUS + type.getBiomeRadius();
        // Long arithmetic keeps the squares of large coordinates from overflowing int.
        long distanceSq = (long) x * x + (long) z * z;
        return distanceSq < (long) radius * radius;
    }

    /**
     * Samples heights on a 5 by 5 grid around the origin. It passes when the highest minus the
     * lowest is at most maxSlope and no sample is above 220; heights 64 to 67 pass with a maximum
     * slope of 3 but fail with 2.
     */
    private boolean isPlacementAreaSuitable(int x, int z, int maxSlope) {
        int h0 = terrainHeight(x, z);
        int min = h0;
        int max = h0;
        for (int dx = -SLOPE_SAMPLE_RADIUS; dx <= SLOPE_SAMPLE_RADIUS; dx++) {
            for (int dz = -SLOPE_SAMPLE_RADIUS; dz <= SLOPE_SAMPLE_RADIUS; dz++) {
                int h = terrainHeight(x + dx, z + dz);
                if (h < min) min = h;
                if (h > max) max = h;
            }
        }
        return max - min <= maxSlope && max <= PLANER_MAX_Y;
    }

    private boolean isTerrainStable(int x, int z) {
        // Wetland and contaminated surfaces are blocked for placement.
        PNWLandscapeSampler.Sample sample = landscapeSampler.sample(x, z);
        return sample.landcover() != PNWLandscapeSampler.Landcover.WETLAND
                && sample.landcover() != PNWLandscapeSampler.Landcover.CONTAMINATED;
    }

    /**
     * All height queries use the planner's base level.
     */
    private int terrainHeight(int x, int z) {
        return landscapeSampler.terrainHeight(x, z, baseLevel);
    }

    /**
     * For major types after the first attempt, picks a point inside one cell of a 4 by 4 grid laid
     * over the slot's whole area. That area is shrunk on each side so the pad bounds, the edge
     * blend and two more blocks fit. Attempt 0, and every non-major type, stays near the slot
     * chunk centre.
     */
    private int candidateCoordinate(int slotChunk, int center, PNWSettlementType type,
                                    int attempt, boolean xAxis, Random random) {
        if (type.getSpacingGroup() == PNWSettlementType.SpacingGroup.MAJOR && attempt != 0) {
            int[] bounds = type == PNWSettlementType.CITY
                    ? new int[] {-176, -156, 119, 138}
                    : PreparedSettlementPads.bounds(type.getTypeName());
            int edge = PreparedSettlementPads.edgeBlend(type.getTypeName());
            // The inset is the farthest pad bound on that axis plus the blend; on the city's x
            // axis that is max(176, 119) + edge + 2.
            int insetX = Math.max(Math.abs(bounds[0]), Math.abs(bounds[2])) + edge + 2;
            int insetZ = Math.max(Math.abs(bounds[1]), Math.abs(bounds[3])) + edge + 2;
            int inset = xAxis ? insetX : insetZ;
            int lo = slotChunk * CHUNK_SIZE + inset;
            int hi = (slotChunk + type.getChunkSpacing()) * CHUNK_SIZE
                    - 1 - inset;
            // Because 5 and 16 share no factor, attempts 1 to 16 visit all 16 cells once: 5, 10,
            // 15, 4, 9 and so on. Cell 5 means column 1, row 1, and cell 4 means column 0, row 1.
            int cell = attempt * 5 % 16;
            int axisCell = xAxis ? cell % 4 : cell / 4;
            int span = hi - lo + 1;
            // Splits the span into quarters; for example, lo 100, span 400 and column 1 give the
            // range 200..299.
            int from = lo + span * axisCell / 4;
            int to = lo + span * (axisCell + 1) / 4 - 1;
            return from + random.nextInt(to - from + 1);
        }
        return safeLocalCandidate(slotChunk, center, type.getCandidateJitter(), random);
    }

    /**
     * Returns a point within jitter of the centre, clamped to the slot chunk two blocks in from
     * each edge. Chunk 3, centre 56 and jitter 4 give 52..60 inside 50..61; a zero jitter leaves
     * low equal to high and returns the centre without drawing.
     */
    private int safeLocalCandidate(int chunkCoord, int center, int jitter, Random random) {
        // Keep generated origins two blocks inside the slot chunk's edges.
        int min = chunkCoord * CHUNK_SIZE + 2;
        int max = chunkCoord * CHUNK_SIZE + CHUNK_SIZE - 1 - 2;
        int low = Math.max(min, center - jitter);
        int high = Math.min(max, center + jitter);
        if (high <= low) return center;
        return low + random.nextInt(high - low + 1);
    }

    private long candidatePriority(PNWSettlementType type, int slotChunkX,
                                   int slotChunkZ, int x, int z) {
        // Type rank dominates; the hash supplies deterministic fairness inside that
        // rank and is unrelated to chunk-generation order.
        long rank = candidateRank(type);
        // Multiplication binds before xor, so this is the same slot mix as seededRandom, plus the
        // origin with x shifted left by 17 bits.
        long mixed = mix64(seed ^ type.getSlotSalt() * 31L
                ^ slotChunkX * 341_873_128_712L
                ^ slotChunkZ * 132_897_987_541L
                ^ ((long) x << 17) ^ z);
        // Rank takes the top byte and the hash the low 56 bits. Rank is at most 8, so the value
        // stays positive and any lower rank sorts first; every CITY value is below 3<<56, the
        // smallest possible VILLAGE value.
        return (rank << 56) | (mixed & 0x00FF_FFFF_FFFF_FFFFL);
    }

    /**
     * A lower number means a stronger type. The switch has no default, so a new enum constant will
     * not compile until it is given a rank.
     */
    private static long candidateRank(PNWSettlementType type) {
        return switch (type) {
            case AIRFIELD -> 0;
            case MILITARY_BASE -> 1;
            case CITY -> 2;
            case VILLAGE -> 3;
            case CHECKPOINT -> 4;
            case GAS_STATION -> 5;
            case ROADSIDE_POI -> 6;
            case FOREST_POI -> 7;
            case LABORATORY -> 8;
        };
    }

    /**
     * A fresh generator on each call, so every caller starts from the same sequence for the slot.
     */
    private Random seededRandom(int chunkX, int chunkZ, PNWSettlementType type) {
        return new Random(seed ^ (type.getSlotSalt() * 31L)
                ^ (chunkX * 341_873_128_712L)
                ^ (chunkZ * 132_897_987_541L));
    }

    /**
     * Floors to the slot grid, rounding negatives down: chunk -3 with spacing 8 gives -8, where
     * plain division would give 0.
     */
    private static int floorToSlot(int chunk, int spacing) {
        return Math.floorDiv(chunk, spacing) * spacing;
    }

    /**
     * Scrambles the bits with two xor-shift-multiply rounds and a final xor-shift, so nearby slot
     * inputs give unrelated priority bits.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
