/*
 * Declares the world settings for the survival mode as game rules and reads them back for gameplay
 * code. Each constant is registered when the class initializes, through bool or integer, under the
 * PLAYER category. Integer rules carry a change callback that pulls out-of-range values back
 * inside their declared bounds. Readers go through rules(level), so every level of a running
 * server consults the same GameRules, and enabled, destruction and building add the evacuation
 * haven and the client-side flag on top of the raw values. apply writes one of four presets in a
 * single pass, and describe turns the current values into a status line.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Holds only static state; the private constructor below prevents instances.
 */
public final class LastDaysRules {
    /**
     * Starts false in a new world; the preset writer sets it to true, so a true value means some
     * preset has been applied at least once.
     */
    public static final GameRules.Key<GameRules.BooleanValue> INITIALIZED = bool("ldPresetInitialized", false);
    /**
     * Master switch read by enabled(). It defaults to off, so a world without a preset behaves as
     * if the mode were absent, and destruction() and building() then report no restriction.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ENABLED = bool("ldEnabled", false);
    public static final GameRules.Key<GameRules.BooleanValue> VANILLA_HOSTILES = bool("ldVanillaHostileSpawns", true);
    public static final GameRules.Key<GameRules.BooleanValue> STRAY_DOGS = bool("ldStrayDogs", true);
    public static final GameRules.Key<GameRules.BooleanValue> AGGRESSIVE_BEARS = bool("ldAggressiveBears", true);
    public static final GameRules.Key<GameRules.BooleanValue> AGGRESSIVE_WOLVES = bool("ldAggressiveWolves", true);
    public static final GameRules.Key<GameRules.BooleanValue> DESTRUCTION = bool("ldAllowDestruction", true);
    public static final GameRules.Key<GameRules.BooleanValue> BUILDING = bool("ldAllowBuilding", true);
    public static final GameRules.Key<GameRules.BooleanValue> CAMPS = bool("ldAllowCamps", true);
    public static final GameRules.Key<GameRules.BooleanValue> PRIVATE_CAMPS = bool("ldPrivateCamps", false);
    public static final GameRules.Key<GameRules.BooleanValue> SHELTERS = bool("ldShelters", true);
    public static final GameRules.Key<GameRules.BooleanValue> VEHICLES = bool("ldVehicles", true);
    /**
     * Integer rules take (default, min, max); the change callback in integer() clamps any value
     * written later, so 70 becomes 64 here.
     */
    public static final GameRules.Key<GameRules.IntegerValue> VEHICLE_LIMIT = integer("ldVehicleLimit", 16, 0, 64);
    /**
     * Allows up to 10,080 minutes, which is seven days; the presets use 0, 120 or 240.
     */
    public static final GameRules.Key<GameRules.IntegerValue> VEHICLE_RESPAWN = integer("ldVehicleRespawnMinutes", 120, 0, 10_080);
    public static final GameRules.Key<GameRules.IntegerValue> VEHICLE_SPEED = integer("ldVehicleSpeedPercent", 100, 25, 150);
    /**
     * The default equals the maximum, so shelters can be lowered from 4 but not raised.
     */
    public static final GameRules.Key<GameRules.IntegerValue> SHELTER_LIMIT = integer("ldShelterLimit", 4, 0, 4);
    public static final GameRules.Key<GameRules.IntegerValue> CAMP_LIMIT = integer("ldCampLimit", 8, 0, 64);

    public static final GameRules.Key<GameRules.BooleanValue> THIRST = bool("ldThirst", true);
    public static final GameRules.Key<GameRules.BooleanValue> COOKING = bool("ldCampCooking", true);
    public static final GameRules.Key<GameRules.BooleanValue> CAMPFIRE_FUEL = bool("ldCampfireFuel", true);
    public static final GameRules.Key<GameRules.BooleanValue> TEMPERATURE = bool("ldTemperature", false);
    public static final GameRules.Key<GameRules.IntegerValue> BLEEDING_CHANCE = integer("ldBleedingChance", 18, 0, 100);
    public static final GameRules.Key<GameRules.BooleanValue> TRAUMA = bool("ldTrauma", true);
    public static final GameRules.Key<GameRules.BooleanValue> REPUTATION = bool("ldReputation", true);
    public static final GameRules.Key<GameRules.BooleanValue> AIM_NAMES = bool("ldAimNames", true);
    public static final GameRules.Key<GameRules.BooleanValue> COMPASS_EVENTS = bool("ldCompassEvents", true);
    public static final GameRules.Key<GameRules.IntegerValue> COMPASS_EVENT_RADIUS = integer("ldCompassEventRadius", 512, 64, 1024);
    public static final GameRules.Key<GameRules.IntegerValue> IDENTIFICATION_RANGE = integer("ldIdentificationRange", 24, 8, 48);
    public static final GameRules.Key<GameRules.BooleanValue> NPC_PROGRESSION = bool("ldNpcProgression", true);
    public static final GameRules.Key<GameRules.IntegerValue> GUNSHOT_RADIUS = integer("ldGunshotRadius", 48, 8, 96);
    public static final GameRules.Key<GameRules.IntegerValue> NOISE_RESPONDERS = integer("ldNoiseResponders", 8, 1, 32);
    public static final GameRules.Key<GameRules.BooleanValue> NPC_PATROLS = bool("ldNpcPatrols", true);
    public static final GameRules.Key<GameRules.BooleanValue> NPC_RETREAT = bool("ldNpcRetreat", true);
    public static final GameRules.Key<GameRules.IntegerValue> NPC_PATROL_RADIUS = integer("ldNpcPatrolRadius", 48, 16, 96);
    /**
     * The group size is capped at 4, which is also the default.
     */
    public static final GameRules.Key<GameRules.IntegerValue> NPC_GROUP_SIZE = integer("ldNpcGroupSize", 4, 1, 4);
    public static final GameRules.Key<GameRules.BooleanValue> FACTION_RELATIONS = bool("ldFactionRelations", true);
    public static final GameRules.Key<GameRules.BooleanValue> MILITARY_SECURITY = bool("ldMilitarySecurity", true);
    public static final GameRules.Key<GameRules.IntegerValue> MILITARY_WARNING_SECONDS = integer("ldMilitaryWarningSeconds", 15, 5, 60);
    public static final GameRules.Key<GameRules.IntegerValue> MILITARY_ACCESS_TRUST = integer("ldMilitaryAccessTrust", 40, 0, 100);
    public static final GameRules.Key<GameRules.BooleanValue> NPC_TASKS = bool("ldNpcTasks", true);
    public static final GameRules.Key<GameRules.BooleanValue> KEEP_FACTION_TRUST = bool("ldKeepFactionTrust", false);
    public static final GameRules.Key<GameRules.IntegerValue> TASK_COOLDOWN = integer("ldTaskCooldownMinutes", 30, 1, 1_440);
    public static final GameRules.Key<GameRules.BooleanValue> ZOMBIE_PLAYERS = bool("ldZombiePlayers", true);
    public static final GameRules.Key<GameRules.BooleanValue> COMBAT_HELICOPTERS = bool("ldCombatHelicopters", true);
    public static final GameRules.Key<GameRules.BooleanValue> HELICOPTER_HUNTS = bool("ldHelicopterHunts", true);
    public static final GameRules.Key<GameRules.BooleanValue> HELICOPTER_ROCKETS = bool("ldHelicopterRockets", true);
    public static final GameRules.Key<GameRules.BooleanValue> HELICOPTER_DESTRUCTION = bool(
            "ldHelicopterRocketDestruction",
            false
    );
    /**
     * The bounds are negative: the value may lie between -100 and -25. A write of -10 is clamped
     * to -25, and a write of -150 to -100.
     */
    public static final GameRules.Key<GameRules.IntegerValue> HELICOPTER_KARMA = integer(
            "ldHelicopterHuntKarma",
            -100,
            -100,
            -25
    );
    public static final GameRules.Key<GameRules.IntegerValue> HELICOPTER_DAYS = integer("ldHelicopterHuntDays", 2, 1, 14);
    public static final GameRules.Key<GameRules.IntegerValue> HELICOPTER_TRUST = integer("ldHelicopterSupportTrust", 60, 20, 100);
    public static final GameRules.Key<GameRules.IntegerValue> HELICOPTER_DURATION = integer("ldHelicopterSortieSeconds", 180, 60, 600);
    public static final GameRules.Key<GameRules.IntegerValue> HELICOPTER_SUPPORT = integer("ldHelicopterReinforcements", 2, 0, 4);
    public static final GameRules.Key<GameRules.BooleanValue> COMMANDERS = bool("ldCommanderBosses", true);
    public static final GameRules.Key<GameRules.IntegerValue> COMMANDER_SUPPORT = integer("ldCommanderReinforcements", 2, 0, 4);
    public static final GameRules.Key<GameRules.BooleanValue> BOSSES = bool("ldBosses", true);
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_MINUTES = integer("ldBossIntervalMinutes", 45, 1, 1_440);
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_LIMIT = integer("ldBossLimit", 2, 0, 8);
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_RESPAWN = integer("ldBossRespawnMinutes", 60, 5, 1_440);
    public static final GameRules.Key<GameRules.BooleanValue> CORPSE_REANIMATION = bool("ldCorpseReanimation", true);
    public static final GameRules.Key<GameRules.IntegerValue> CORPSE_RISE_SECONDS = integer("ldCorpseRiseSeconds", 180, 30, 3_600);
    public static final GameRules.Key<GameRules.BooleanValue> INFECTED = bool("ldInfected", true);
    public static final GameRules.Key<GameRules.BooleanValue> VIRUS = bool("ldVirus", true);
    public static final GameRules.Key<GameRules.BooleanValue> NPCS = bool("ldNpcs", true);
    /**
     * The join window uses negative karma values only; each bound is clamped on its own, within
     * -100 to -1.
     */
    public static final GameRules.Key<GameRules.IntegerValue> BANDIT_JOIN_MIN = integer("ldBanditJoinMinKarma", -65, -100, -1);
    public static final GameRules.Key<GameRules.IntegerValue> BANDIT_JOIN_MAX = integer("ldBanditJoinMaxKarma", -25, -100, -1);
    public static final GameRules.Key<GameRules.IntegerValue> STORY_GROUP_SIZE = integer("ldStoryGroupSize", 8, 1, 16);
    public static final GameRules.Key<GameRules.IntegerValue> RESCUE_WAVE_SIZE = integer("ldRescueRaidWaveSize", 6, 0, 8);
    /**
     * The default sits at the maximum, so the boarding time can only be shortened, to a minimum of
     * 3 seconds.
     */
    public static final GameRules.Key<GameRules.IntegerValue> DEPARTURE_SECONDS = integer("ldRescueBoardingSeconds", 60, 3, 60);
    public static final GameRules.Key<GameRules.IntegerValue> RESCUE_WAIT = integer("ldRescueArrivalSeconds", 45, 30, 3_600);
    public static final GameRules.Key<GameRules.BooleanValue> STORY = bool("ldStory", true);
    public static final GameRules.Key<GameRules.BooleanValue> KEEP_STORY = bool("ldKeepStoryOnDeath", true);
    public static final GameRules.Key<GameRules.BooleanValue> RESCUES = bool("ldRescueEvents", true);
    public static final GameRules.Key<GameRules.BooleanValue> CARAVANS = bool("ldCaravans", true);
    public static final GameRules.Key<GameRules.BooleanValue> EVENTS = bool("ldWorldEvents", true);
    public static final GameRules.Key<GameRules.IntegerValue> EVENT_MINUTES = integer("ldEventIntervalMinutes", 3, 1, 1_440);
    public static final GameRules.Key<GameRules.IntegerValue> EVENT_LIMIT = integer("ldEventLimit", 1, 0, 4);
    public static final GameRules.Key<GameRules.IntegerValue> EVENT_FIGHTERS = integer("ldEventFightersPerSide", 2, 1, 4);
    public static final GameRules.Key<GameRules.IntegerValue> EVENT_WARNING = integer("ldEventWarningSeconds", 60, 10, 300);
    public static final GameRules.Key<GameRules.IntegerValue> EVENT_DURATION = integer("ldEventDurationMinutes", 4, 1, 60);
    public static final GameRules.Key<GameRules.BooleanValue> TRADING = bool("ldTrading", true);
    public static final GameRules.Key<GameRules.IntegerValue> NPC_LOCAL_LIMIT = integer("ldNpcLocalLimit", 8, 0, 64);
    public static final GameRules.Key<GameRules.IntegerValue> NPC_WORLD_LIMIT = integer("ldNpcWorldLimit", 64, 0, 2_048);
    public static final GameRules.Key<GameRules.IntegerValue> NPC_SPAWN_SECONDS = integer("ldNpcSpawnSeconds", 40, 10, 600);
    public static final GameRules.Key<GameRules.IntegerValue> NPC_SITE_MINUTES = integer("ldNpcSiteRespawnMinutes", 60, 5, 1_440);
    public static final GameRules.Key<GameRules.IntegerValue> TRADE_MINUTES = integer("ldTradeRestockMinutes", 60, 1, 1_440);
    public static final GameRules.Key<GameRules.IntegerValue> VIRUS_MINUTES = integer("ldVirusMinutes", 60, 10, 1_440);
    public static final GameRules.Key<GameRules.IntegerValue> VIRUS_CHANCE = integer("ldVirusBiteChance", 8, 0, 100);
    public static final GameRules.Key<GameRules.IntegerValue> INFECTED_LOCAL_LIMIT = integer(
            "ldInfectedLocalLimit",
            12,
            0,
            64
    );
    public static final GameRules.Key<GameRules.IntegerValue> INFECTED_WORLD_LIMIT = integer(
            "ldInfectedWorldLimit",
            128,
            0,
            2_048
    );
    public static final GameRules.Key<GameRules.IntegerValue> INFECTED_SPAWN_SECONDS = integer(
            "ldInfectedSpawnSeconds",
            30,
            5,
            300
    );
    public static final GameRules.Key<GameRules.BooleanValue> PVP = bool("ldPvp", false);
    public static final GameRules.Key<GameRules.BooleanValue> RESET_KARMA = bool("ldResetKarmaOnDeath", true);
    public static final GameRules.Key<GameRules.IntegerValue> THIRST_RATE = integer("ldThirstPerSecond", 4, 0, 100);
    public static final GameRules.Key<GameRules.IntegerValue> START_THIRST = integer("ldStartThirst", 0, 0, 10_000);
    /**
     * describe() labels 0 as everything being one-time loot. The default is 0, and the presets use
     * 45 for protected maps and 0 for LOCAL.
     */
    public static final GameRules.Key<GameRules.IntegerValue> LOOT_MINUTES = integer("ldLootRefreshMinutes", 0, 0, 10_080);
    public static final GameRules.Key<GameRules.IntegerValue> MEDICAL_LOOT_MINUTES = integer(
            "ldMedicalLootRefreshMinutes",
            90,
            0,
            10_080
    );
    public static final GameRules.Key<GameRules.IntegerValue> RARE_LOOT_MINUTES = integer(
            "ldRareLootRefreshMinutes",
            180,
            0,
            10_080
    );
    public static final GameRules.Key<GameRules.IntegerValue> DEATH_LOOT_MINUTES = integer("ldDeathLootMinutes", 30, 1, 1_440);
    public static final GameRules.Key<GameRules.IntegerValue> LOOT_RADIUS = integer("ldLootRefreshRadius", 48, 8, 256);
    public static final GameRules.Key<GameRules.BooleanValue> SAFE_SPAWN = bool("ldSafeSpawn", true);
    public static final GameRules.Key<GameRules.IntegerValue> SPAWN_GRACE = integer("ldSpawnProtectionSeconds", 10, 0, 30);
    public static final GameRules.Key<GameRules.BooleanValue> STARTER_KIT = bool("ldStarterKit", true);
    public static final GameRules.Key<GameRules.BooleanValue> FOOD_SPOILAGE = bool("ldFoodSpoilage", true);
    public static final GameRules.Key<GameRules.IntegerValue> FOOD_RATE = integer("ldFoodSpoilagePercent", 100, 0, 400);

    /**
     * Client-side copy of the mode switch, read by enabled() when the level takes the client
     * branch. It stays false until updateClientMode is called, so a client that never receives a
     * value sees the mode as off.
     */
    private static boolean clientEnabled;

    /**
     * Only stores the flag; enabled() picks it up on its next client-side call.
     */
    public static void updateClientMode(boolean enabled) {
        clientEnabled = enabled;
    }

    private LastDaysRules() {
    }

    public static void register() {
    }

    private static GameRules.Key<GameRules.BooleanValue> bool(String name, boolean value) {
        // Boolean rules need no range check; the stored default is the value given here.
        return GameRules.m_46189_(name, GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(value));
    }

    /**
     * Registers an integer rule whose change callback keeps the value within [min, max], closing
     * over both bounds for that key alone.
     */
    private static GameRules.Key<GameRules.IntegerValue> integer(String name, int value, int min, int max) {
        return GameRules.m_46189_(
                name,
                GameRules.Category.PLAYER,
                GameRules.IntegerValue.m_46294_(
                        value,
                        (server, rule) -> {
                            // Clamps from both sides: for ldShelterLimit (0..4) a value of 9 gives
                            // min(4, 9) = 4 and then max(0, 4) = 4.
                            int bounded = Math.max(min, Math.min(max, rule.m_46288_()));
                            // Writes back only when clamping changed something. The corrective
                            // write stores a value already in range, so if it triggers this
                            // callback again, the check fails and no further write follows.
                            if (bounded != rule.m_46288_()) {
                                rule.m_151489_(bounded, server);
                            }
                        }
                )
        );
    }

    /**
     * With no server attached, the level's own rules are used; otherwise the rules come from the
     * level the server returns, so every level on one server reads the same values.
     */
    public static GameRules rules(Level level) {
        return level.m_7654_() == null ? level.m_46469_() : level.m_7654_().m_129783_().m_46469_();
    }

    /**
     * Gives the effective mode state rather than the raw rule: always false inside the evacuation
     * haven, the pushed flag on the client side, and the ENABLED rule otherwise.
     */
    public static boolean enabled(Level level) {
        if (EvacuationHaven.isHaven(level)) {
            return false;
        }
        return level.f_46443_ ? clientEnabled : rules(level).m_46207_(ENABLED);
    }

    /**
     * Like {@link #enabled(Level)}, but also true inside the evacuation haven while the mode rule is on.
     */
    public static boolean lifeActive(Level level) {
        // Inside the haven enabled() is false, so the second operand alone decides there: life
        // systems run whenever the ENABLED rule is on, even though the haven turns off the mode's
        // other restrictions.
        return enabled(level) || EvacuationHaven.isHaven(level) && rules(level).m_46207_(ENABLED);
    }

    /**
     * Returns whether breaking blocks is permitted. The haven always forbids it. With the mode off
     * the answer is true, so nothing is restricted. With the mode on, the DESTRUCTION rule
     * decides, for example false after the COOP preset.
     */
    public static boolean destruction(Level level) {
        if (EvacuationHaven.isHaven(level)) {
            return false;
        }
        return !enabled(level) || rules(level).m_46207_(DESTRUCTION);
    }

    /**
     * Mirrors destruction() for placing blocks: false in the haven, true with the mode off, and
     * otherwise the BUILDING rule.
     */
    public static boolean building(Level level) {
        if (EvacuationHaven.isHaven(level)) {
            return false;
        }
        return !enabled(level) || rules(level).m_46207_(BUILDING);
    }

    /**
     * Clamps the stored value again using the caller's range, which may be narrower than the
     * rule's own. For example, a camp limit of 30 read with the range 0..10 gives 10.
     */
    public static int bounded(Level level, GameRules.Key<GameRules.IntegerValue> key, int min, int max) {
        return Math.max(min, Math.min(max, rules(level).m_46215_(key)));
    }

    public enum Preset {LOCAL, COOP, SERVER, HARDCORE}

    /**
     * Touches FoodClock and CampfireFuel for the server's level before writing the rules, then
     * applies the preset to that level's rules with the server passed in for change notifications.
     */
    public static void apply(MinecraftServer server, Preset preset) {
        FoodClock.get(server.m_129783_());
        CampfireFuel.clock(server.m_129783_());
        apply(server.m_129783_().m_46469_(), server, preset);
    }

    /**
     * Applies a preset to a bare GameRules with a null server. This skips the two clock calls, and
     * each setter receives null in place of the server.
     */
    public static void apply(GameRules rules, Preset preset) {
        apply(rules, null, preset);
    }

    /**
     * Rules not written here, such as the helicopter hunt settings, aim names and compass events,
     * keep their current values. Running the same preset twice gives the same result.
     */
    private static void apply(GameRules r, MinecraftServer server, Preset preset) {
        set(r, server, INITIALIZED, true);
        // Every preset except LOCAL counts as a protected map. On such a map destruction and
        // building are off, camps are private, loot refreshes every 45 minutes and vehicles
        // respawn.
        boolean protectedMap = preset != Preset.LOCAL;
        set(r, server, ENABLED, true);
        set(r, server, VANILLA_HOSTILES, false);
        set(r, server, AGGRESSIVE_WOLVES, true);
        set(r, server, AGGRESSIVE_BEARS, true);
        set(r, server, STRAY_DOGS, true);
        set(r, server, DESTRUCTION, !protectedMap);
        set(r, server, BUILDING, !protectedMap);
        set(r, server, CAMPS, true);
        set(r, server, PRIVATE_CAMPS, protectedMap);
        set(r, server, SHELTERS, true);
        // Integer rules go through the rule object's setter with the server, so the clamping
        // callback from integer() runs on each write.
        r.m_46170_(SHELTER_LIMIT).m_151489_(4, server);
        set(r, server, VEHICLES, true);
        r.m_46170_(VEHICLE_SPEED).m_151489_(100, server);
        r.m_46170_(VEHICLE_LIMIT).m_151489_(16, server);
        // Nested choice: LOCAL gives 0 minutes, HARDCORE gives 240, and COOP or SERVER give 120.
        r.m_46170_(VEHICLE_RESPAWN).m_151489_(protectedMap ? preset == Preset.HARDCORE ? 240 : 120 : 0, server);
        r.m_46170_(CAMP_LIMIT).m_151489_(8, server);
        set(r, server, THIRST, true);
        set(r, server, STARTER_KIT, true);
        set(r, server, SAFE_SPAWN, true);
        r.m_46170_(SPAWN_GRACE).m_151489_(10, server);
        set(r, server, FOOD_SPOILAGE, true);
        r.m_46170_(FOOD_RATE).m_151489_(100, server);
        set(r, server, TRAUMA, true);
        r.m_46170_(BLEEDING_CHANCE).m_151489_(18, server);
        set(r, server, CORPSE_REANIMATION, true);
        r.m_46170_(CORPSE_RISE_SECONDS).m_151489_(180, server);
        set(r, server, REPUTATION, true);
        set(r, server, INFECTED, true);
        set(r, server, BOSSES, true);
        set(r, server, COMMANDERS, true);
        set(r, server, COMBAT_HELICOPTERS, true);
        r.m_46170_(HELICOPTER_SUPPORT).m_151489_(2, server);
        r.m_46170_(COMMANDER_SUPPORT).m_151489_(2, server);
        r.m_46170_(BOSS_MINUTES).m_151489_(45, server);
        r.m_46170_(BOSS_LIMIT).m_151489_(2, server);
        r.m_46170_(BOSS_RESPAWN).m_151489_(60, server);
        set(r, server, VIRUS, true);
        set(r, server, ZOMBIE_PLAYERS, true);
        set(r, server, FACTION_RELATIONS, true);
        set(r, server, NPC_TASKS, true);
        set(r, server, NPC_PATROLS, true);
        set(r, server, NPC_PROGRESSION, true);
        r.m_46170_(GUNSHOT_RADIUS).m_151489_(48, server);
        r.m_46170_(NOISE_RESPONDERS).m_151489_(8, server);
        set(r, server, NPC_RETREAT, true);
        r.m_46170_(NPC_PATROL_RADIUS).m_151489_(48, server);
        r.m_46170_(NPC_GROUP_SIZE).m_151489_(4, server);
        set(r, server, KEEP_FACTION_TRUST, false);
        r.m_46170_(TASK_COOLDOWN).m_151489_(30, server);
        r.m_46170_(STORY_GROUP_SIZE).m_151489_(8, server);
        r.m_46170_(RESCUE_WAIT).m_151489_(45, server);
        r.m_46170_(DEPARTURE_SECONDS).m_151489_(60, server);
        r.m_46170_(RESCUE_WAVE_SIZE).m_151489_(6, server);
        set(r, server, STORY, true);
        set(r, server, KEEP_STORY, true);
        set(r, server, RESCUES, true);
        set(r, server, CARAVANS, true);
        set(r, server, EVENTS, true);
        r.m_46170_(EVENT_MINUTES).m_151489_(3, server);
        r.m_46170_(EVENT_LIMIT).m_151489_(1, server);
        r.m_46170_(EVENT_FIGHTERS).m_151489_(2, server);
        r.m_46170_(EVENT_WARNING).m_151489_(60, server);
        r.m_46170_(EVENT_DURATION).m_151489_(4, server);
        set(r, server, NPCS, true);
        set(r, server, TRADING, true);
        r.m_46170_(TRADE_MINUTES).m_151489_(60, server);
        r.m_46170_(NPC_LOCAL_LIMIT).m_151489_(8, server);
        r.m_46170_(NPC_WORLD_LIMIT).m_151489_(64, server);
        r.m_46170_(NPC_SPAWN_SECONDS).m_151489_(40, server);
        r.m_46170_(NPC_SITE_MINUTES).m_151489_(60, server);
        set(r, server, MILITARY_SECURITY, true);
        r.m_46170_(MILITARY_WARNING_SECONDS).m_151489_(15, server);
        r.m_46170_(MILITARY_ACCESS_TRUST).m_151489_(40, server);
        r.m_46170_(VIRUS_MINUTES).m_151489_(60, server);
        r.m_46170_(VIRUS_CHANCE).m_151489_(8, server);
        r.m_46170_(INFECTED_LOCAL_LIMIT).m_151489_(12, server);
        r.m_46170_(INFECTED_WORLD_LIMIT).m_151489_(128, server);
        r.m_46170_(INFECTED_SPAWN_SECONDS).m_151489_(30, server);
        set(r, server, TEMPERATURE, true);
        set(r, server, CAMPFIRE_FUEL, true);
        set(r, server, COOKING, true);
        set(r, server, PVP, preset == Preset.SERVER || preset == Preset.HARDCORE);
        set(r, server, RESET_KARMA, true);
        // HARDCORE raises thirst to 6 per second; the other presets use the default of 4.
        r.m_46170_(THIRST_RATE).m_151489_(preset == Preset.HARDCORE ? 6 : 4, server);
        r.m_46170_(START_THIRST).m_151489_(0, server);
        // Protected maps refresh ordinary loot every 45 minutes, while LOCAL keeps it at 0.
        r.m_46170_(LOOT_MINUTES).m_151489_(protectedMap ? 45 : 0, server);
        r.m_46170_(MEDICAL_LOOT_MINUTES).m_151489_(90, server);
        r.m_46170_(RARE_LOOT_MINUTES).m_151489_(180, server);
        r.m_46170_(LOOT_RADIUS).m_151489_(48, server);
        r.m_46170_(DEATH_LOOT_MINUTES).m_151489_(30, server);

        set(r, server, GameRules.f_46133_, false);
        set(r, server, GameRules.f_46139_, false);
        set(r, server, GameRules.f_46132_, !protectedMap);
        set(r, server, GameRules.f_46131_, !protectedMap);
        // One vanilla integer rule is set to 100 for every preset.
        r.m_46170_(GameRules.f_151486_).m_151489_(100, server);
    }

    /**
     * Shared setter for boolean rules, passing the server (or null) along to the rule.
     */
    private static void set(GameRules r, MinecraftServer s, GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        r.m_46170_(key).m_46246_(value, s);
    }

    /**
     * Builds a single status line in Russian from the effective values. The camp and loot numbers
     * are read through bounded() with each rule's own registered range, so they match what the
     * clamp callback allows.
     */
    public static String describe(Level level) {
        return "Last Days: " + (enabled(level) ? "включён" : "выключен")
                + " | разрушение: " + destruction(level)
                + " | строительство: " + building(level)
                + " | лагерь: " + rules(level).m_46207_(CAMPS)
                + " (до " + bounded(level, CAMP_LIMIT, 0, 64) + " объектов)"
                + " | жажда: " + rules(level).m_46207_(THIRST)
                + " | PvP: " + rules(level).m_46207_(PVP)
                + " | обычный лут: " + bounded(level, LOOT_MINUTES, 0, 10_080)
                + " мин (0 — всё одноразовое)"
                + " | медицина: " + bounded(level, MEDICAL_LOOT_MINUTES, 0, 10_080) + " мин"
                + " | редкий лут: " + bounded(level, RARE_LOOT_MINUTES, 0, 10_080) + " мин";
    }
}
