/*
 * Defines nine settlement kinds, each carrying a fixed set of world-generation placement constants
 * and a weighted pool of templates. Each constant is built once through the constructor, and the
 * static block then indexes it by its type name so that byName can resolve names back to
 * constants. The other methods only read those values, except pickTemplate, which draws one
 * template from the pool with a caller-supplied Random. Nothing here changes after class
 * initialisation, so every constant acts as a read-only record of its placement parameters.
 */
package com.torvatia.lastdays.worldgen.settlements;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Settlement types for world generation, each with independent placement
 * constants.
 *
 * To tune an existing type, adjust its constants below.
 */
public enum PNWSettlementType {

    /**
     * Arguments follow the constructor order: type name, biome mask name, spacing group, chunk
     * spacing, slot salt, the placement numbers labelled inline, then the template pool. In every
     * constant here minRoadDistance < maxRoadDistance < roadSearchRange, for example 56 < 420 <
     * 520 for CITY.
     */
    CITY(
        "city", "settlement_city", SpacingGroup.MAJOR,
        64, 725372254L,
        85,                     // spawnChance (%)
        56, 420, 520,           // minRoadDistance, maxRoadDistance, roadSearchRange
        22, 6,                  // candidateJitter, maxGroundSlope
        1600,                   // minDistanceBetweenSettlements
        32,                     // attemptCount
        176,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("city", 10)
        }
    ),
    /**
     * Weights 5, 3 and 2 sum to 10, so pickTemplate returns village 50%, village_hunting 30% and
     * village_refuge 20% of the time. This type shares the settlement_city mask with CITY, so
     * hasCityBiomeMask is true for it too.
     */
    VILLAGE(
        "village", "settlement_city", SpacingGroup.MAJOR,
        32, 439041101L,
        100,                    // spawnChance (%)
        40, 240, 300,           // minRoadDistance, maxRoadDistance, roadSearchRange
        18, 4,                  // candidateJitter, maxGroundSlope
        480,                    // minDistanceBetweenSettlements
        16,                     // attemptCount
        58,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("village", 5),
            new PNWSettlementTemplate("village_hunting", 3),
            new PNWSettlementTemplate("village_refuge", 2)
        }
    ),

    /**
     * The weights sum to 16, so abandoned_house comes up 7 times in 16 and metro_entrance once in
     * 16. The mask name "none" makes both mask checks false.
     */
    ROADSIDE_POI(
        "roadside_poi", "none", SpacingGroup.MINOR_ROADSIDE,
        12, 1870762658L,
        100,                    // spawnChance (%)
        5, 80, 128,             // minRoadDistance, maxRoadDistance, roadSearchRange
        14, 4,                  // candidateJitter, maxGroundSlope
        170,                    // minDistanceBetweenSettlements
        10,                     // attemptCount
        28,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("abandoned_house", 7),
            new PNWSettlementTemplate("abandoned_shop", 6),
            new PNWSettlementTemplate("police_outpost", 2),
            new PNWSettlementTemplate("metro_entrance", 1)
        }
    ),

    /**
     * This is the only constant in MINOR_FOREST. Its weights 8, 3, 2, 1 and 1 sum to 15.
     */
    FOREST_POI(
        "forest_poi", "none", SpacingGroup.MINOR_FOREST,
        24, 2460202180L,
        100,                    // spawnChance (%)
        80, 320, 360,           // minRoadDistance, maxRoadDistance, roadSearchRange
        18, 4,                  // candidateJitter, maxGroundSlope
        350,                    // minDistanceBetweenSettlements
        8,                      // attemptCount
        30,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("abandoned_house", 8),
            new PNWSettlementTemplate("abandoned_shop", 3),
            new PNWSettlementTemplate("military_outpost", 2),
            new PNWSettlementTemplate("metro_entrance", 1),
            new PNWSettlementTemplate("shelter", 1)
        }
    ),

    /**
     * With a single template, pickTemplate always returns airfield whatever the roll. At 180 to
     * 1000, its road distances are the widest of any type.
     */
    AIRFIELD(
        "airfield", "settlement_industrial", SpacingGroup.MAJOR,
        96, 1103867092L,
        85,                       // spawnChance (%)
        180, 1000, 1080,          // minRoadDistance, maxRoadDistance, roadSearchRange
        24, 5,                  // candidateJitter, maxGroundSlope
        1600,                   // minDistanceBetweenSettlements
        32,                     // attemptCount
        160,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("airfield", 10)
        }
    ),
    /**
     * Its single template of weight 8 gives a total of 8, so every roll from 0 to 7 picks
     * gas_station.
     */
    GAS_STATION(
        "gas_station", "none", SpacingGroup.MINOR_ROADSIDE,
        20, 1584365969L,
        80,                    // spawnChance (%)
        4, 74, 112,           // minRoadDistance, maxRoadDistance, roadSearchRange
        12, 4,                  // candidateJitter, maxGroundSlope
        220,                    // minDistanceBetweenSettlements
        7,                      // attemptCount
        26,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("gas_station", 8)
        }
    ),
    /**
     * Weights sum to 11, so police_station and police_outpost each get 4/11. This type sits in
     * MINOR_ROADSIDE but still uses the settlement_city mask.
     */
    CHECKPOINT(
        "checkpoint", "settlement_city", SpacingGroup.MINOR_ROADSIDE,
        28, 2173871027L,
        55,                     // spawnChance (%)
        14, 130, 190,          // minRoadDistance, maxRoadDistance, roadSearchRange
        16, 4,                  // candidateJitter, maxGroundSlope
        380,                    // minDistanceBetweenSettlements
        6,                      // attemptCount
        34,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("police_station", 4),
            new PNWSettlementTemplate("police_outpost", 4),
            new PNWSettlementTemplate("fire_station", 2),
            new PNWSettlementTemplate("shelter", 1)
        }
    ),

    /**
     * At 48, its attemptCount is the highest of any type.
     */
    MILITARY_BASE(
        "military_base", "settlement_industrial", SpacingGroup.MAJOR,
        96, 3026088730L,
        100,                    // spawnChance (%)
        80, 640, 720,           // minRoadDistance, maxRoadDistance, roadSearchRange
        18, 6,                  // candidateJitter, maxGroundSlope
        1200,                    // minDistanceBetweenSettlements
        48,                     // attemptCount
        100,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("military_base", 10)
        }
    ),

    /**
     * The slot salt 7164176129 is above the int range, so its L suffix and long field are needed.
     */
    LABORATORY(
        "laboratory", "none", SpacingGroup.MAJOR,
        64, 7164176129L,
        100,                    // spawnChance (%)
        40, 480, 560,           // minRoadDistance, maxRoadDistance, roadSearchRange
        18, 6,                  // candidateJitter, maxGroundSlope
        900,                    // minDistanceBetweenSettlements
        32,                     // attemptCount
        48,                     // biomeRadius
        true,                   // bootstrapRoad
        new PNWSettlementTemplate[]{
            new PNWSettlementTemplate("laboratory", 10)
        }
    );

    // ---- Identity / naming ----
    private final String typeName;
    /**
     * Holds one of three strings in this enum: settlement_city, settlement_industrial or none.
     * Only the first two are recognised by the mask checks below.
     */
    private final String templateBiome;

    // ---- Spacing classification ----
    private final SpacingGroup spacingGroup;
    /**
     * Spacing, in chunks, of this type's placement grid, as stated on its getter.
     */
    private final int chunkSpacing;
    /**
     * Per-type salt mixed into RNG seeding, as stated on its getter.
     */
    private final long slotSalt;

    // ---- Placement parameters ----
    private final int spawnChance;
    /**
     * A percentage; every constant uses a value from 55 to 100.
     */
    private final int minRoadDistance;
    private final int maxRoadDistance;
    private final int roadSearchRange;
    private final int candidateJitter;
    private final int maxGroundSlope;
    private final int minDistanceBetweenSettlements;
    private final int attemptCount;
    private final int biomeRadius;
    private final boolean bootstrapRoad;

    // ---- Template pool (weighted random selection) ----
    private final PNWSettlementTemplate[] templates;

    /**
     * Stores each argument as given, with no validation. The templates array is kept by reference
     * and is read only by pickTemplate.
     */
    PNWSettlementType(String typeName, String templateBiome,
                      SpacingGroup spacingGroup, int chunkSpacing, long slotSalt,
                      int spawnChance,
                      int minRoadDistance, int maxRoadDistance, int roadSearchRange,
                      int candidateJitter, int maxGroundSlope,
                      int minDistanceBetweenSettlements, int attemptCount,
                      int biomeRadius, boolean bootstrapRoad,
                      PNWSettlementTemplate[] templates) {
        this.typeName = typeName;
        this.templateBiome = templateBiome;
        this.spacingGroup = spacingGroup;
        this.chunkSpacing = chunkSpacing;
        this.slotSalt = slotSalt;
        this.spawnChance = spawnChance;
        this.minRoadDistance = minRoadDistance;
        this.maxRoadDistance = maxRoadDistance;
        this.roadSearchRange = roadSearchRange;
        this.candidateJitter = candidateJitter;
        this.maxGroundSlope = maxGroundSlope;
        this.minDistanceBetweenSettlements = minDistanceBetweenSettlements;
        this.attemptCount = attemptCount;
        this.biomeRadius = biomeRadius;
        this.bootstrapRoad = bootstrapRoad;
        this.templates = templates;
    }

    // ---- Name lookup cache ----
    private static final Map<String, PNWSettlementType> BY_NAME = new HashMap<>();
    static {
        // Runs after all constants exist, because enum constants are initialised before later
        // static fields. Type names are distinct, so the map holds nine entries; a repeated name
        // would keep the later constant.
        for (PNWSettlementType t : values()) BY_NAME.put(t.typeName, t);
    }

    /** Returns the settlement type with the given name, or null. */
    public static PNWSettlementType byName(String typeName) {
        // Matching is exact and case-sensitive: "gas_station" gives GAS_STATION, while
        // "Gas_Station" or any unknown name gives null.
        return BY_NAME.get(typeName);
    }

    // ===================== GETTERS =====================

    /** Short identity name ("city", "village", etc.). */
    public String getTypeName() { return typeName; }

    /** Biome mask name. */
    public String getBiomeMaskName() { return templateBiome; }

    /** Which spacing group this type belongs to. */
    public SpacingGroup getSpacingGroup() { return spacingGroup; }

    /** Chunk spacing used for this type's placement grid. */
    public int getChunkSpacing() { return chunkSpacing; }

    /** Slot salt used for RNG seeding. */
    public long getSlotSalt() { return slotSalt; }

    /**
     * Each getter returns the constructor value unchanged.
     */
    public int getSpawnChance() { return spawnChance; }
    public int getMinRoadDistance() { return minRoadDistance; }
    public int getMaxRoadDistance() { return maxRoadDistance; }
    public int getRoadSearchRange() { return roadSearchRange; }
    public int getCandidateJitter() { return candidateJitter; }
    public int getMaxGroundSlope() { return maxGroundSlope; }
    public int getMinDistanceBetweenSettlements() { return minDistanceBetweenSettlements; }
    public int getAttemptCount() { return attemptCount; }
    public int getBiomeRadius() { return biomeRadius; }
    /**
     * Every constant here passes true.
     */
    public boolean isBootstrapRoadEnabled() { return bootstrapRoad; }

    /**
     * True for CITY, VILLAGE and CHECKPOINT.
     */
    public boolean hasCityBiomeMask() { return "settlement_city".equals(templateBiome); }
    /**
     * True for AIRFIELD and MILITARY_BASE.
     */
    public boolean hasIndustrialBiomeMask() { return "settlement_industrial".equals(templateBiome); }

    /** Weighted random template selection from this type's pool. */
    public PNWSettlementTemplate pickTemplate(Random rand) {
        // The total is recomputed on each call. Random.nextInt needs a positive bound, so the
        // pool's weights must sum above zero.
        int totalWeight = 0;
        for (PNWSettlementTemplate t : templates) totalWeight += t.getWeight();
        // For example, with VILLAGE a roll of 7 passes village, since 7 is not below 5. The roll
        // drops to 2, which is below 3, so village_hunting is returned.
        int roll = rand.nextInt(totalWeight);
        for (PNWSettlementTemplate t : templates) {
            if (roll < t.getWeight()) return t;
            roll -= t.getWeight();
        }
        // Reached only if the loop runs past every entry, which the bound on the roll prevents
        // while all weights are non-negative.
        return templates[0];
    }

    /** Spacing group a settlement type belongs to. */
    public enum SpacingGroup {
        /**
         * Members are CITY, VILLAGE, AIRFIELD, MILITARY_BASE and LABORATORY. MINOR_ROADSIDE holds
         * ROADSIDE_POI, GAS_STATION and CHECKPOINT, and MINOR_FOREST holds FOREST_POI.
         */
        MAJOR,
        MINOR_ROADSIDE,
        MINOR_FOREST
    }
}
