/*
 * Exposes the mod's tunable game rules to players under short names, snapshots their values into
 * NBT, and applies edits a player sends. BOOLEANS and INTEGERS map each name to a GameRules key,
 * and INTEGERS also carries the allowed range. Both maps are LinkedHashMaps, so snapshot tags list
 * entries in the order the static block adds them. snapshot builds the tag for a player and adds
 * whether they may edit. presetSnapshot shows what a preset would set. apply validates a name and
 * value against the maps before writing the live rule.
 */
package com.torvatia.lastdays.gameplay;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public final class WorldSettings {
    /**
     * On/off settings. apply checks this map before INTEGERS, so a name present in both would only
     * ever be applied as a boolean.
     */
    public static final Map<String, GameRules.Key<GameRules.BooleanValue>> BOOLEANS = new LinkedHashMap<>();

    /**
     * Integer settings with inclusive bounds; apply rejects values outside them and snapshot
     * clamps stored values into them.
     */
    public static final Map<String, IntegerSetting> INTEGERS = new LinkedHashMap<>();

    static {
        // Insertion order here becomes the key order of every snapshot tag. Vanilla GameRules keys
        // are mixed in under the mod's own names, so keepInventory, regeneration, fire and
        // sleepPercent are read and written the same way as the mod's rules.
        BOOLEANS.put("safeSpawn", LastDaysRules.SAFE_SPAWN);
        BOOLEANS.put("shelters", LastDaysRules.SHELTERS);
        BOOLEANS.put("vehicles", LastDaysRules.VEHICLES);
        // Bounds are inclusive: vehicleLimit accepts 0 through 64, so apply rejects 65 and -1.
        INTEGERS.put("vehicleLimit", new IntegerSetting(LastDaysRules.VEHICLE_LIMIT, 0, 64));
        INTEGERS.put("vehicleRespawn", new IntegerSetting(LastDaysRules.VEHICLE_RESPAWN, 0, 10080));
        INTEGERS.put("vehicleSpeed", new IntegerSetting(LastDaysRules.VEHICLE_SPEED, 25, 150));
        INTEGERS.put("shelterLimit", new IntegerSetting(LastDaysRules.SHELTER_LIMIT, 0, 4));
        INTEGERS.put("spawnGrace", new IntegerSetting(LastDaysRules.SPAWN_GRACE, 0, 30));
        BOOLEANS.put("starter", LastDaysRules.STARTER_KIT);
        BOOLEANS.put("enabled", LastDaysRules.ENABLED);
        BOOLEANS.put("thirst", LastDaysRules.THIRST);
        BOOLEANS.put("reputation", LastDaysRules.REPUTATION);
        BOOLEANS.put("combatHelicopters", LastDaysRules.COMBAT_HELICOPTERS);
        BOOLEANS.put("helicopterHunts", LastDaysRules.HELICOPTER_HUNTS);
        BOOLEANS.put("helicopterRockets", LastDaysRules.HELICOPTER_ROCKETS);
        BOOLEANS.put("helicopterDestruction", LastDaysRules.HELICOPTER_DESTRUCTION);
        // Both bounds can be negative. helicopterKarma accepts -100 through -25, so 0 is rejected,
        // and a stored 0 is reported as -25 after clamping.
        INTEGERS.put("helicopterKarma", new IntegerSetting(LastDaysRules.HELICOPTER_KARMA, -100, -25));
        INTEGERS.put("helicopterDays", new IntegerSetting(LastDaysRules.HELICOPTER_DAYS, 1, 14));
        INTEGERS.put("helicopterTrust", new IntegerSetting(LastDaysRules.HELICOPTER_TRUST, 20, 100));
        INTEGERS.put("helicopterDuration", new IntegerSetting(LastDaysRules.HELICOPTER_DURATION, 60, 600));
        INTEGERS.put("helicopterSupport", new IntegerSetting(LastDaysRules.HELICOPTER_SUPPORT, 0, 4));
        BOOLEANS.put("commanders", LastDaysRules.COMMANDERS);
        INTEGERS.put("commanderSupport", new IntegerSetting(LastDaysRules.COMMANDER_SUPPORT, 0, 4));
        BOOLEANS.put("bosses", LastDaysRules.BOSSES);
        INTEGERS.put("bossMinutes", new IntegerSetting(LastDaysRules.BOSS_MINUTES, 1, 1440));
        INTEGERS.put("bossLimit", new IntegerSetting(LastDaysRules.BOSS_LIMIT, 0, 8));
        INTEGERS.put("bossRespawn", new IntegerSetting(LastDaysRules.BOSS_RESPAWN, 5, 1440));
        BOOLEANS.put("infected", LastDaysRules.INFECTED);
        BOOLEANS.put("vanillaHostiles", LastDaysRules.VANILLA_HOSTILES);
        BOOLEANS.put("aggressiveWolves", LastDaysRules.AGGRESSIVE_WOLVES);
        BOOLEANS.put("aggressiveBears", LastDaysRules.AGGRESSIVE_BEARS);
        BOOLEANS.put("strayDogs", LastDaysRules.STRAY_DOGS);
        BOOLEANS.put("aimNames", LastDaysRules.AIM_NAMES);
        BOOLEANS.put("compassEvents", LastDaysRules.COMPASS_EVENTS);
        INTEGERS.put("compassEventRadius", new IntegerSetting(LastDaysRules.COMPASS_EVENT_RADIUS, 64, 1024));
        INTEGERS.put("identificationRange", new IntegerSetting(LastDaysRules.IDENTIFICATION_RANGE, 8, 48));
        BOOLEANS.put("npcProgression", LastDaysRules.NPC_PROGRESSION);
        INTEGERS.put("gunshotRadius", new IntegerSetting(LastDaysRules.GUNSHOT_RADIUS, 8, 96));
        INTEGERS.put("noiseResponders", new IntegerSetting(LastDaysRules.NOISE_RESPONDERS, 1, 32));
        BOOLEANS.put("npcPatrols", LastDaysRules.NPC_PATROLS);
        BOOLEANS.put("npcRetreat", LastDaysRules.NPC_RETREAT);
        INTEGERS.put("npcPatrolRadius", new IntegerSetting(LastDaysRules.NPC_PATROL_RADIUS, 16, 96));
        INTEGERS.put("npcGroupSize", new IntegerSetting(LastDaysRules.NPC_GROUP_SIZE, 1, 4));
        BOOLEANS.put("factionRelations", LastDaysRules.FACTION_RELATIONS);
        BOOLEANS.put("npcTasks", LastDaysRules.NPC_TASKS);
        BOOLEANS.put("keepFactionTrust", LastDaysRules.KEEP_FACTION_TRUST);
        INTEGERS.put("taskCooldown", new IntegerSetting(LastDaysRules.TASK_COOLDOWN, 1, 1440));
        BOOLEANS.put("militarySecurity", LastDaysRules.MILITARY_SECURITY);
        INTEGERS.put("militaryWarning", new IntegerSetting(LastDaysRules.MILITARY_WARNING_SECONDS, 5, 60));
        INTEGERS.put("militaryTrust", new IntegerSetting(LastDaysRules.MILITARY_ACCESS_TRUST, 0, 100));
        BOOLEANS.put("zombiePlayers", LastDaysRules.ZOMBIE_PLAYERS);
        BOOLEANS.put("virus", LastDaysRules.VIRUS);
        INTEGERS.put("rescueWaveSize", new IntegerSetting(LastDaysRules.RESCUE_WAVE_SIZE, 0, 8));
        INTEGERS.put("departureSeconds", new IntegerSetting(LastDaysRules.DEPARTURE_SECONDS, 3, 60));
        INTEGERS.put("rescueWait", new IntegerSetting(LastDaysRules.RESCUE_WAIT, 30, 3600));
        INTEGERS.put("storyGroupSize", new IntegerSetting(LastDaysRules.STORY_GROUP_SIZE, 1, 16));
        BOOLEANS.put("story", LastDaysRules.STORY);
        BOOLEANS.put("keepStory", LastDaysRules.KEEP_STORY);
        BOOLEANS.put("rescues", LastDaysRules.RESCUES);
        BOOLEANS.put("caravans", LastDaysRules.CARAVANS);
        BOOLEANS.put("events", LastDaysRules.EVENTS);
        INTEGERS.put("eventMinutes", new IntegerSetting(LastDaysRules.EVENT_MINUTES, 1, 1440));
        INTEGERS.put("eventLimit", new IntegerSetting(LastDaysRules.EVENT_LIMIT, 0, 4));
        INTEGERS.put("eventFighters", new IntegerSetting(LastDaysRules.EVENT_FIGHTERS, 1, 4));
        INTEGERS.put("eventWarning", new IntegerSetting(LastDaysRules.EVENT_WARNING, 10, 300));
        INTEGERS.put("eventDuration", new IntegerSetting(LastDaysRules.EVENT_DURATION, 1, 60));
        BOOLEANS.put("npcs", LastDaysRules.NPCS);
        INTEGERS.put("npcLocalLimit", new IntegerSetting(LastDaysRules.NPC_LOCAL_LIMIT, 0, 64));
        INTEGERS.put("npcWorldLimit", new IntegerSetting(LastDaysRules.NPC_WORLD_LIMIT, 0, 2048));
        INTEGERS.put("npcSpawnSeconds", new IntegerSetting(LastDaysRules.NPC_SPAWN_SECONDS, 10, 600));
        INTEGERS.put("npcSiteMinutes", new IntegerSetting(LastDaysRules.NPC_SITE_MINUTES, 5, 1440));
        BOOLEANS.put("trading", LastDaysRules.TRADING);
        INTEGERS.put("tradeMinutes", new IntegerSetting(LastDaysRules.TRADE_MINUTES, 1, 1440));
        INTEGERS.put("virusMinutes", new IntegerSetting(LastDaysRules.VIRUS_MINUTES, 10, 1440));
        INTEGERS.put("virusChance", new IntegerSetting(LastDaysRules.VIRUS_CHANCE, 0, 100));
        INTEGERS.put("infectedLocalLimit", new IntegerSetting(LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64));
        INTEGERS.put("infectedWorldLimit", new IntegerSetting(LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048));
        INTEGERS.put("infectedSpawnSeconds", new IntegerSetting(LastDaysRules.INFECTED_SPAWN_SECONDS, 5, 300));
        INTEGERS.put("bleedingChance", new IntegerSetting(LastDaysRules.BLEEDING_CHANCE, 0, 100));
        BOOLEANS.put("corpseReanimation", LastDaysRules.CORPSE_REANIMATION);
        INTEGERS.put("corpseRiseSeconds", new IntegerSetting(LastDaysRules.CORPSE_RISE_SECONDS, 30, 3600));
        BOOLEANS.put("trauma", LastDaysRules.TRAUMA);
        BOOLEANS.put("temperature", LastDaysRules.TEMPERATURE);
        BOOLEANS.put("food", LastDaysRules.FOOD_SPOILAGE);
        BOOLEANS.put("pvp", LastDaysRules.PVP);
        BOOLEANS.put("keepInventory", GameRules.f_46133_);
        BOOLEANS.put("destruction", LastDaysRules.DESTRUCTION);
        BOOLEANS.put("building", LastDaysRules.BUILDING);
        BOOLEANS.put("cooking", LastDaysRules.COOKING);
        BOOLEANS.put("fuel", LastDaysRules.CAMPFIRE_FUEL);
        BOOLEANS.put("privateCamps", LastDaysRules.PRIVATE_CAMPS);
        BOOLEANS.put("camps", LastDaysRules.CAMPS);
        BOOLEANS.put("resetKarma", LastDaysRules.RESET_KARMA);
        BOOLEANS.put("regeneration", GameRules.f_46139_);
        BOOLEANS.put("fire", GameRules.f_46131_);
        INTEGERS.put("deathLootMinutes", new IntegerSetting(LastDaysRules.DEATH_LOOT_MINUTES, 1, 1440));
        INTEGERS.put("thirstRate", new IntegerSetting(LastDaysRules.THIRST_RATE, 0, 100));
        INTEGERS.put("startThirst", new IntegerSetting(LastDaysRules.START_THIRST, 0, 10000));
        INTEGERS.put("lootMinutes", new IntegerSetting(LastDaysRules.LOOT_MINUTES, 0, 10080));
        INTEGERS.put("medicalLootMinutes", new IntegerSetting(LastDaysRules.MEDICAL_LOOT_MINUTES, 0, 10080));
        INTEGERS.put("rareLootMinutes", new IntegerSetting(LastDaysRules.RARE_LOOT_MINUTES, 0, 10080));
        INTEGERS.put("lootRadius", new IntegerSetting(LastDaysRules.LOOT_RADIUS, 8, 256));
        INTEGERS.put("campLimit", new IntegerSetting(LastDaysRules.CAMP_LIMIT, 0, 64));
        INTEGERS.put("foodRate", new IntegerSetting(LastDaysRules.FOOD_RATE, 0, 400));
        // sleepPercent is the one integer that snapshot reports unclamped, so a stored 0 or 150
        // shows as is. apply still enforces 1 through 100 on writes.
        INTEGERS.put("sleepPercent", new IntegerSetting(GameRules.f_151486_, 1, 100));
    }

    private WorldSettings() {
    }

    /**
     * Editing needs a server, plus either permission level 2 or a true result from the server's
     * m_7779_ check on the player's profile.
     */
    public static boolean canEdit(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();

        return server != null && (player.m_20310_(2) || server.m_7779_(player.m_36316_()));
    }

    /**
     * Reads the rules of the player's own level and adds CanEdit, carrying the same canEdit result
     * that apply checks.
     */
    public static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag compound = snapshot(LastDaysRules.rules(player.m_9236_()));

        compound.m_128379_("CanEdit", canEdit(player));

        return compound;
    }

    /**
     * Works on a fresh GameRules filled in by LastDaysRules.apply, so the server's live rules are
     * never touched. The result carries no CanEdit entry.
     */
    public static CompoundTag presetSnapshot(LastDaysRules.Preset preset) {
        GameRules rules = new GameRules();

        LastDaysRules.apply(rules, preset);

        return snapshot(rules);
    }

    private static CompoundTag snapshot(GameRules rules) {
        CompoundTag compound = new CompoundTag();

        BOOLEANS.forEach((name, key) -> compound.m_128379_(name, rules.m_46207_(key)));

        INTEGERS.forEach((name, setting) -> {
            int value = rules.m_46215_(setting.key);

            // Stored values outside a setting's range are clamped for display. For example, a
            // vehicleSpeed of 200 is reported as 150 and 10 as 25; the stored rule itself is not
            // changed.
            compound.m_128405_(name, setting.key == GameRules.f_151486_ ? value : Math.max(setting.minimum, Math.min(setting.maximum, value)));
        });

        return compound;
    }

    public static boolean apply(ServerPlayer player, String setting, int value) {
        // False means nothing was written: the player is not allowed, the name is unknown, or the
        // value is out of range.
        if (!canEdit(player)) return false;
        MinecraftServer server = player.m_20194_();
        GameRules rules = LastDaysRules.rules(player.m_9236_());

        // preset is a pseudo-setting whose value indexes Preset.values(); with three presets, only
        // 0, 1 and 2 are accepted.
        if (setting.equals("preset")) {
            if (value < 0 || value >= LastDaysRules.Preset.values().length) return false;

            // The preset goes to the whole server through LastDaysRules.apply, not to the rules
            // fetched above.
            LastDaysRules.apply(server, LastDaysRules.Preset.values()[value]);
            return true;
        }

        if (BOOLEANS.containsKey(setting)) {
            // Booleans arrive as 0 or 1; any other integer is rejected.
            if (value != 0 && value != 1) return false;
            // Turning fire on is refused while destruction is off; the block below also forces
            // fire off whenever the mod is enabled and destruction is off.
            if (setting.equals("fire") && value == 1 && !LastDaysRules.destruction(player.m_9236_())) return false;
            // FoodClock.get and CampfireFuel.clock run on the overworld before the rule changes,
            // so they still see the old value. Their results are discarded here.
            if (setting.equals("enabled") || setting.equals("food")) FoodClock.get(server.m_129783_());
            if (setting.equals("enabled") || setting.equals("fuel")) CampfireFuel.clock(server.m_129783_());

            // Passing the server to the setter lets the rule run its change handling on that
            // server.
            rules.m_46170_(BOOLEANS.get(setting)).m_46246_(value == 1, server);
            // After every boolean edit, if the mod is enabled and destruction is off, fire and
            // f_46132_ are forced false. Turning destruction off or the mod on therefore also
            // disables them.
            if (LastDaysRules.enabled(player.m_9236_()) && !LastDaysRules.destruction(player.m_9236_())) {
                rules.m_46170_(GameRules.f_46131_).m_46246_(false, server);
                rules.m_46170_(GameRules.f_46132_).m_46246_(false, server);
            }
            return true;
        }

        IntegerSetting entry = INTEGERS.get(setting);

        // A null entry means the name is in neither map. For example, vehicleSpeed rejects 24 and
        // 151 but accepts 25 and 150.
        if (entry == null || value < entry.minimum || value > entry.maximum) return false;
        // foodRate touches FoodClock before the write, as the food and enabled booleans do.
        if (setting.equals("foodRate")) FoodClock.get(server.m_129783_());

        rules.m_46170_(entry.key).m_151489_(value, server);

        return true;
    }

    /**
     * One integer rule key with its inclusive minimum and maximum, shared by apply's range check
     * and snapshot's clamp.
     */
    public record IntegerSetting(GameRules.Key<GameRules.IntegerValue> key, int minimum, int maximum) {
    }
}
