/*
 * Keeps per-world saved records of laboratory sites, keyed by packed origin, and spawns each
 * site's guards only when needed. Every guard slot is a bit in a site's spawned and dead masks.
 * tick is driven by marked containers: on a 40-tick cooldown it spawns at most two missing guards
 * near a qualifying player. Each guard gets a UUID derived from the level, origin and slot, plus a
 * persistent tag naming its site and slot. The join, death and leave handlers read that tag to set
 * or clear bits, so a killed slot stays dead while a discarded living guard can be spawned again.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.world.structure.LaboratoryLayout;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Compact authoritative map and lazy spawner for laboratory guard waves. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class LaboratoryEncounters extends SavedData {
    public static final String MARKER = "LastDaysLaboratory";
    private static final String GUARD = "LastDaysLaboratoryGuard";
    /**
     * One bit per guard position in the layout; load uses it to drop stored bits beyond the
     * layout.
     */
    private static final int ALL = (1 << LaboratoryLayout.GUARDS.size()) - 1;
    /**
     * spawned and dead are bitsets indexed by slot. nextAttempt is never saved, so after a reload
     * a site's spawn attempts can start at once.
     */
    private static final class Site {
        final BlockPos origin;
        int spawned;
        int dead;
        int version = 1;
        boolean observed;
        long nextAttempt;
        Site(BlockPos origin) { this.origin = origin.m_7949_(); }
    }
    /**
     * Version 1 sites use only the first 8 slots and version 2 sites use the whole layout, so mask
     * gives 255 for a version 1 site.
     */
    private static int count(Site site) { return site.version >= 2 ? LaboratoryLayout.GUARDS.size() : 8; }
    private static int mask(Site site) { return (1 << count(site)) - 1; }
    private final Map<Long, Site> sites = new LinkedHashMap<>();

    public static LaboratoryEncounters get(ServerLevel world) {
        return world.m_8895_().m_164861_(LaboratoryEncounters::load, LaboratoryEncounters::new, "lastdays_laboratory_encounters");
    }
    public static boolean marked(StorageBlockEntity storage) {
        return storage.isWorldContainer() && storage.getPersistentData().m_128425_(MARKER, 10);
    }
    public static BlockPos origin(StorageBlockEntity storage) {
        return BlockPos.m_122022_(storage.getPersistentData().m_128469_(MARKER).m_128454_("Origin"));
    }
    public static String role(StorageBlockEntity storage) { return storage.getPersistentData().m_128469_(MARKER).m_128461_("Role"); }
    public static void mark(StorageBlockEntity storage, BlockPos origin, String role) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Origin", origin.m_121878_());
        tag.m_128359_("Role", role);
        tag.m_128405_("LayoutVersion", 2);
        storage.getPersistentData().m_128365_(MARKER, tag);
        storage.setCustomName(Component.m_237115_("container.lastdays.lab_" + role));
        storage.m_6596_();
    }
    /**
     * Looks a site up by its packed origin, creating and storing it on first use and flagging the
     * data as changed.
     */
    private Site site(BlockPos origin) { Site existing = sites.get(origin.m_121878_()); if (existing != null) return existing; Site site = new Site(origin); sites.put(origin.m_121878_(), site); m_77762_(); return site; }
    public static boolean managed(ServerLevel world, BlockPos point) {
        return get(world).sites.values().stream().anyMatch(site -> site.observed && LaboratoryLayout.inside(site.origin, point));
    }
    public List<BlockPos> known() { return sites.values().stream().filter(site -> site.observed).map(site -> site.origin).toList(); }
    /**
     * Guards are spawned or counted only when every one of these holds; both limits are clamped
     * into 0..64 and 0..2048 and must be above zero.
     */
    private static boolean combat(ServerLevel world) { return LastDaysRules.enabled(world) && LastDaysRules.rules(world).m_46207_(LastDaysRules.INFECTED) && world.m_46791_() != Difficulty.PEACEFUL && LastDaysRules.bounded(world, LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64) > 0 && LastDaysRules.bounded(world, LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048) > 0; }
    public static int remaining(ServerLevel world, BlockPos origin) {
        if (!combat(world)) return 0;
        Site site = get(world).sites.get(origin.m_121878_());
        // An unknown site counts the full layout; otherwise dead bits inside the mask are
        // subtracted, e.g. a version 1 site with dead = 0b101 gives 8 - 2 = 6.
        return site == null ? LaboratoryLayout.GUARDS.size() : count(site) - Integer.bitCount(site.dead & mask(site));
    }
    private Site observedSite(BlockPos origin) { Site site = site(origin); if (!site.observed) { site.observed = true; m_77762_(); } return site; }
    /**
     * The same level, origin and slot always give the same UUID, so tick can find an already
     * present guard and the event handlers can reject mobs whose tag does not match their UUID.
     */
    private static UUID id(ServerLevel world, BlockPos origin, int slot) {
        return UUID.nameUUIDFromBytes(("lastdays:lab:" + world.m_46472_().m_135782_() + ":" + world.m_7328_() + ":" + origin.m_121878_() + ":" + slot).getBytes(StandardCharsets.UTF_8));
    }

    public static void tick(ServerLevel world, StorageBlockEntity storage) {
        if (!marked(storage)) return;
        // Any tick from a marked container makes its site observed, which known and managed rely
        // on.
        LaboratoryEncounters data = get(world); Site site = data.observedSite(origin(storage));
        int version = storage.getPersistentData().m_128469_(MARKER).m_128451_("LayoutVersion");
        // The version is only ever raised, from 1 to 2, never lowered.
        if (version >= 2 && site.version < 2) { site.version = 2; data.m_77762_(); }
        long now = world.m_46467_(); if (now < site.nextAttempt || site.dead == mask(site) || !combat(world)) return;
        // The cooldown is set before the search, so an attempt that finds no player or spawns
        // nothing still waits 40 ticks.
        site.nextAttempt = now + 40L;
        // Uses the first player that passes the state and zombie checks and is within 160 blocks
        // (squared 25600) of the point offset 60, -17, 60 from the origin.
        ServerPlayer anchor = world.m_6907_().stream().filter(p -> p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !ZombieRole.isZombie(p) && p.m_20238_(Vec3.m_82512_(site.origin.m_7918_(60, -17, 60))) < 160.0 * 160.0).findFirst().orElse(null);
        if (anchor == null) return; int made = 0;
        // Slots are tried from lowest to highest, and the loop stops after two successful spawns.
        for (int slot = 0; slot < count(site) && made < 2; slot++) {
            int bit = 1 << slot; if ((site.spawned & bit) != 0 || (site.dead & bit) != 0) continue;
            BlockPos feet = site.origin.m_121955_(LaboratoryLayout.GUARDS.get(slot));
            // A slot failing any position or capacity check is skipped now and retried on a later
            // attempt.
            if (!world.m_46805_(feet) || !world.m_143340_(feet) || !SpawnSafety.safeAt(world, feet) || !InfectedSpawning.dungeonCapacityAt(world, Vec3.m_82539_(feet))) continue;
            // If an entity with this slot's UUID is already a Mob, the slot is recorded as spawned
            // instead of being spawned twice.
            UUID uuid = id(world, site.origin, slot); if (world.m_8791_(uuid) instanceof Mob) { site.spawned |= bit; data.m_77762_(); continue; }
            // Bosses take version 2 slots from 26 up when the boss rule is on. Otherwise slot 7 or
            // any slot with slot % 7 == 6 (6, 13, 20, 27) is a screamer. Slot 4 or any slot with
            // slot % 5 == 4 (9, 14, 19, 24, 29) is a runner, and the rest are plain infected.
            boolean boss = site.version >= 2 && slot >= 26 && LastDaysRules.rules(world).m_46207_(LastDaysRules.BOSSES); Mob mob = (boss ? LDEntityTypes.HEAVY_INFECTED.get() : slot == 7 || slot % 7 == 6 ? LDEntityTypes.INFECTED_SCREAMER.get() : slot == 4 || slot % 5 == 4 ? LDEntityTypes.INFECTED_RUNNER.get() : LDEntityTypes.INFECTED.get()).m_20615_(world);
            if (mob == null) continue; mob.m_20084_(uuid);
            mob.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0.0F, 0.0F);
            // The spawn is abandoned if the mob does not fit, or if any non-spectator player is
            // within 7 blocks, or within 80 blocks when the second per-player test on the mob
            // passes.
            if (!world.m_45786_(mob) || world.m_6907_().stream().anyMatch(p -> !p.m_5833_() && (p.m_20280_(mob) < 7.0 * 7.0 || p.m_20280_(mob) < 80.0 * 80.0 && p.m_142582_(mob)))) continue;
            ForgeEventFactory.onFinalizeSpawn(mob, world, world.m_6436_(feet), MobSpawnType.STRUCTURE, null, null);
            // Slot 26 gets 180 and 8 on the two attributes and later boss slots get 280 and 10.
            // The final call reapplies the value from the updated first attribute.
            if (boss) { mob.m_6593_(Component.m_237113_(slot == 26 ? "Носитель · карантин А" : "Нулевой пациент · карантин Б")); mob.m_21051_(Attributes.f_22276_).m_22100_(slot == 26 ? 180.0 : 280.0); mob.m_21051_(Attributes.f_22281_).m_22100_(slot == 26 ? 8.0 : 10.0); mob.m_21153_(mob.m_21233_()); }
            // The guard tag lets the event handlers map the mob back to its site and slot; the
            // spawned bit is set only if the level accepts the entity.
            CompoundTag tag = new CompoundTag(); tag.m_128356_("Origin", site.origin.m_121878_()); tag.m_128405_("Slot", slot); mob.getPersistentData().m_128365_(GUARD, tag); mob.getPersistentData().m_128379_("LastDaysRankNatural", true); mob.m_21530_(); mob.m_21446_(feet, 20); if (world.m_7967_(mob)) { site.spawned |= bit; data.m_77762_(); made++; }
        }
    }

    /**
     * Sets the slot's spawned bit, and also its dead bit when killed, after checking the slot
     * range and that the mob's UUID is the one derived for that origin and slot; it also marks the
     * site observed.
     */
    private static void guard(Mob mob, boolean killed) {
        if (!(mob.m_9236_() instanceof ServerLevel world) || !mob.getPersistentData().m_128425_(GUARD, 10)) return;
        CompoundTag tag = mob.getPersistentData().m_128469_(GUARD); BlockPos origin = BlockPos.m_122022_(tag.m_128454_("Origin")); int slot = tag.m_128451_("Slot");
        // A mob carrying a copied or edited guard tag fails the UUID check and changes nothing.
        if (slot < 0 || slot >= LaboratoryLayout.GUARDS.size() || !id(world, origin, slot).equals(mob.m_20148_())) return;
        LaboratoryEncounters data = get(world); Site site = data.observedSite(origin); site.spawned |= 1 << slot; if (killed) site.dead |= 1 << slot; data.m_77762_();
    }
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        // Only removals with the discarded reason are handled here; deaths go through death and
        // guard instead.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_146911_() != Entity.RemovalReason.DISCARDED || !(mob.m_9236_() instanceof ServerLevel world) || !mob.getPersistentData().m_128425_(GUARD, 10)) return;
        // A discarded guard that did not die may be spawned again.
        CompoundTag marker = mob.getPersistentData().m_128469_(GUARD); int slot = marker.m_128451_("Slot"); BlockPos origin = BlockPos.m_122022_(marker.m_128454_("Origin")); if (slot < 0 || slot >= LaboratoryLayout.GUARDS.size() || !id(world, origin, slot).equals(mob.m_20148_())) return;
        // A dead slot keeps its spawned bit, so it is never respawned; only a living discarded
        // guard frees its slot.
        LaboratoryEncounters data = get(world); Site site = data.site(origin); if ((site.dead & (1 << slot)) == 0) { site.spawned &= ~(1 << slot); data.m_77762_(); }
    }
    /**
     * Guards loaded from disk reassert their spawned bit, which covers data that was saved without
     * it.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) { if (event.loadedFromDisk() && event.getEntity() instanceof Mob mob) guard(mob, false); }
    /**
     * Registered at the lowest priority, so it runs after handlers at all other priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof Mob mob) guard(mob, true); }
    /**
     * Writes origin, version, both masks and observed for each site; nextAttempt is left out.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) { ListTag rows = new ListTag(); for (Site site : sites.values()) { CompoundTag row = new CompoundTag(); row.m_128356_("Origin", site.origin.m_121878_()); row.m_128405_("Version", site.version); row.m_128405_("Spawned", site.spawned); row.m_128405_("Dead", site.dead); row.m_128379_("Observed", site.observed); rows.add(row); } tag.m_128365_("Sites", rows); return tag; }
    /**
     * Version defaults to 1 and is clamped to 1..2. Dead bits are masked to the layout and folded
     * into spawned, and a site with any spawned bit loads as observed.
     */
    public static LaboratoryEncounters load(CompoundTag tag) { LaboratoryEncounters data = new LaboratoryEncounters(); for (Tag value : tag.m_128437_("Sites", 10)) { CompoundTag row = (CompoundTag) value; Site site = new Site(BlockPos.m_122022_(row.m_128454_("Origin"))); site.version = row.m_128441_("Version") ? Math.max(1, Math.min(2, row.m_128451_("Version"))) : 1; site.dead = row.m_128451_("Dead") & ALL; site.spawned = (row.m_128451_("Spawned") | site.dead) & ALL; site.observed = row.m_128471_("Observed") || site.spawned != 0; data.sites.put(site.origin.m_121878_(), site); } return data; }
}
