/*
 * Keeps per-site guard state for sewer dungeons and gates the reward storage on it. Storage ticks
 * call tick, which spawns each guard slot once, with a fixed UUID and its origin and slot written
 * into the mob's persistent data. Join, death and leave events read that data back in guardEvent
 * to set the slot's spawned or cleared bit. Storage access goes through access, canLoot and
 * canLootWithoutLock, which stay closed until every bit is cleared or the reward was opened, and
 * looted records the opening. Each Site lives in one map keyed by the origin's packed long, and is
 * saved and loaded as a list of rows.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.world.structure.SewerDungeonLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks the guard encounters of sewer dungeon sites.
 * Guard metadata is stored on the mobs; the reward opens only after all guards are cleared.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class SewerEncounters extends SavedData {
    private static final String ORIGIN = "LastDaysSewerOrigin";
    private static final String SLOT = "LastDaysSewerSlot";
    /**
     * Bitmask with one bit per guard slot; with five guards it is (1 << 5) - 1 = 31. A site is
     * fully cleared when its cleared mask equals this value.
     */
    private static final int ALL = (1 << SewerDungeonLayout.GUARDS.size()) - 1;

    /**
     * Bit i of spawned or cleared refers to SewerDungeonLayout.GUARDS index i. nextAttempt is
     * never written by m_7176_, so after a load it starts at zero and the first tick may spawn at
     * once.
     */
    private static final class Site {
        final BlockPos origin;
        int spawned;
        int cleared;
        boolean rewardOpened;
        long nextAttempt;

        Site(BlockPos origin) { this.origin = origin.m_7949_(); }
    }

    /**
     * Keyed by origin.m_121878_(), the same long stored on guards and in saved rows, so lookups
     * from any of them hit the same Site.
     */
    private final Map<Long, Site> sites = new HashMap<>();

    private SewerEncounters() {}

    private static SewerEncounters get(ServerLevel world) {
        return world.m_8895_().m_164861_(SewerEncounters::load, SewerEncounters::new,
                "lastdays_sewer_encounters");
    }

    /**
     * Creates and stores a Site for an unknown origin and calls m_77762_, so every caller of
     * site() gets a non-null entry even for a site seen for the first time.
     */
    private Site site(BlockPos origin) {
        long key = origin.m_121878_();
        Site existing = sites.get(key);
        if (existing != null) return existing;
        Site created = new Site(origin);
        sites.put(key, created);
        m_77762_();
        return created;
    }

    /**
     * Every condition must hold; a world or local infected limit of zero disables guard spawning
     * and also lifts the loot gate in canLootWithoutLock.
     */
    private static boolean enabled(ServerLevel world) {
        return LastDaysRules.enabled(world) && LastDaysRules.rules(world).m_46207_(LastDaysRules.INFECTED)
                && world.m_46791_() != Difficulty.PEACEFUL
                && LastDaysRules.bounded(world, LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048) > 0
                && LastDaysRules.bounded(world, LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64) > 0;
    }

    /**
     * Name-based UUID built from the dimension, m_7328_(), the packed origin and the slot, so the
     * same inputs always give the same UUID. tick uses it to find a guard that already exists and
     * guardEvent uses it to reject mobs whose data does not match.
     */
    private static UUID id(ServerLevel world, BlockPos origin, int slot) {
        return UUID.nameUUIDFromBytes(("lastdays:sewer:" + world.m_46472_().m_135782_()
                + ":" + world.m_7328_() + ":" + origin.m_121878_() + ":" + slot)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Spawns missing guards of the storage's sewer site near players below it, at most two per attempt. */
    public static void tick(ServerLevel world, StorageBlockEntity storage) {
        SewerDungeonLayout.Marker marker = storage.sewerSite();
        if (marker == null) return;
        SewerEncounters journal = get(world);
        Site site = journal.site(marker.origin());
        long now = world.m_46467_();
        if (!enabled(world) || site.rewardOpened || site.cleared == ALL || now < site.nextAttempt) return;
        // The 40-tick delay is set before the player check, so a site with nobody below it is
        // still polled at most once every 40 ticks.
        site.nextAttempt = now + 40L;
        List<ServerPlayer> players = world.m_6907_().stream().filter(player -> player.m_6084_()
                && !player.m_7500_() && !player.m_5833_()
                && player.m_20186_() <= site.origin.m_123342_() - 6).toList();
        if (players.isEmpty()) return;
        int made = 0;
        // Slots are tried in index order and the loop stops after two successful spawns, so later
        // slots wait for following attempts.
        for (int slot = 0; slot < SewerDungeonLayout.GUARDS.size() && made < 2; slot++) {
            int bit = 1 << slot;
            if ((site.spawned & bit) != 0 || (site.cleared & bit) != 0) continue;
            BlockPos feet = SewerDungeonLayout.GUARDS.get(slot).feet(site.origin);
            if (!world.m_46805_(feet) || !world.m_143340_(feet)
                    || !SpawnSafety.safeAt(world, feet)
                    || CampData.get(world).shelterAt(world, feet) != null) continue;
            Vec3 point = Vec3.m_82539_(feet);
            // The nearest candidate player within 72 blocks of the spawn point; with none in range
            // the slot is skipped this attempt.
            ServerPlayer anchor = players.stream().filter(player -> player.m_20238_(point) <= 72 * 72d)
                    .min(Comparator.comparingDouble(player -> player.m_20238_(point))).orElse(null);
            if (anchor == null || !InfectedSpawning.dungeonCapacityAt(world, point)) continue;
            UUID uuid = id(world, site.origin, slot);
            // A loaded mob already carrying this slot's UUID means the guard exists, so the slot
            // is only marked spawned and no duplicate is made.
            if (world.m_8791_(uuid) instanceof InfectedEntity) { site.spawned |= bit; journal.m_77762_(); continue; }
            InfectedEntity guard = LDEntityTypes.INFECTED.get().m_20615_(world);
            if (guard == null) continue;
            guard.m_20084_(uuid);
            guard.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, 0, 0);
            // The guard is built and positioned before the player check below, because m_142582_
            // is called with the guard itself; it is only added to the world if that check passes.
            if (!world.m_45786_(guard)) continue;
            // Only spawn where no player is close by or able to see the spawn point.
            if (world.m_6907_().stream().noneMatch(player -> !player.m_5833_() && (player.m_20238_(point) < 100
                    || player.m_20238_(point) < 80 * 80
                        && (!world.m_46832_(player.m_20183_(), feet)
                            || player.m_142582_(guard))))) {
                ForgeEventFactory.onFinalizeSpawn(guard, world, world.m_6436_(feet),
                        MobSpawnType.STRUCTURE, null, null);
                // These two tags are what guardEvent later requires; without them the guard's
                // death would never clear its slot.
                guard.getPersistentData().m_128356_(ORIGIN, site.origin.m_121878_());
                guard.getPersistentData().m_128405_(SLOT, slot);
                guard.getPersistentData().m_128379_("LastDaysRankNatural", true);
                guard.m_21530_();
                guard.m_21446_(feet, 18);
                if (world.m_7967_(guard)) {
                    // The spawned bit is set only when m_7967_ succeeds, so a refused spawn is
                    // retried on a later attempt.
                    site.spawned |= bit;
                    journal.m_77762_();
                    made++;
                }
            }
        }
    }

    /** Number of guards still standing at the site; zero once the reward has been opened. */
    public static int remainingDefenders(ServerLevel world, BlockPos origin) {
        // Uses sites.get rather than site() so the query adds no entry. Example: five guards with
        // cleared = 0b01011 gives 5 - 3 = 2 remaining; an unknown origin reports all five.
        Site site = get(world).sites.get(origin.m_121878_());
        return site == null ? SewerDungeonLayout.GUARDS.size()
                : site.rewardOpened ? 0 : SewerDungeonLayout.GUARDS.size() - Integer.bitCount(site.cleared & ALL);
    }

    public static boolean canLoot(ServerLevel world, StorageBlockEntity storage) {
        // Both gates must pass: the world lock from WorldLocks and the encounter gate below.
        return !WorldLocks.locked(storage) && canLootWithoutLock(world, storage);
    }

    /** Physical lock is checked separately; this is the underlying encounter gate. */
    public static boolean canLootWithoutLock(ServerLevel world, StorageBlockEntity storage) {
        if (!DungeonStores.canLoot(world, storage)) return false;
        SewerDungeonLayout.Marker marker = storage.sewerSite();
        // Storages outside a sewer site, non-reward storages and worlds where encounters are
        // disabled are gated only by DungeonStores.
        if (marker == null || !marker.reward() || !enabled(world)) return true;
        Site site = get(world).site(marker.origin());
        return site.rewardOpened || site.cleared == ALL;
    }

    /** Returns true only when the caller may open the inventory. */
    public static boolean access(StorageBlockEntity storage, Player player, boolean notify) {
        // Any level that is not a ServerLevel is let through here.
        if (!(player.m_9236_() instanceof ServerLevel world) || canLoot(world, storage)) return true;
        // The encounter is done but the lock is still in place, so only the tool message is shown.
        if (canLootWithoutLock(world, storage) && WorldLocks.locked(storage)) {
            if (notify) player.m_5661_(Component.m_237115_("lock.lastdays.need_tool"), true);
            return false;
        }
        if (notify && storage.sewerSite() == null)
            player.m_5661_(Component.m_237113_(
                    "Склад закрыт: устраните охрану служебного помещения."), true);
        else if (notify) {
            Site site = get(world).site(storage.sewerSite().origin());
            List<String> sectors = new ArrayList<>();
            // Zones 0 to 2 index the sector names below; a zone is listed if any guard in it lacks
            // its cleared bit, whether or not it was ever spawned. Guards in other zones never
            // appear in the list.
            for (int zone = 0; zone < 3; zone++) {
                boolean remaining = false;
                for (int i = 0; i < SewerDungeonLayout.GUARDS.size(); i++)
                    if (SewerDungeonLayout.GUARDS.get(i).zone() == zone && (site.cleared & (1 << i)) == 0)
                        remaining = true;
                if (remaining) sectors.add(new String[] {"мастерская", "насосная",
                    "диспетчерская и склад"}[zone]);
            }
            player.m_5661_(Component.m_237113_(
                    "Склад заблокирован. Зачистите: " + String.join(", ", sectors) + "."), true);
        }
        return false;
    }

    /** Marks the site's reward as opened once a reward storage has been looted. */
    public static void looted(ServerLevel world, StorageBlockEntity storage) {
        SewerDungeonLayout.Marker marker = storage.sewerSite();
        // Only reward storages of a sewer site record the opening; once set, rewardOpened stops
        // further spawning and keeps the storage open.
        if (marker == null || !marker.reward()) return;
        SewerEncounters journal = get(world);
        journal.site(marker.origin()).rewardOpened = true;
        journal.m_77762_();
    }

    /** Whether the position belongs to any known sewer site. */
    public static boolean managed(ServerLevel world, BlockPos feet) {
        // Only sites already in the map are checked, so an origin that never reached site() is not
        // managed.
        return get(world).sites.values().stream()
                .anyMatch(site -> SewerDungeonLayout.managed(site.origin, feet));
    }

    private static void guardEvent(InfectedEntity guard, boolean cleared) {
        if (!(guard.m_9236_() instanceof ServerLevel world)
                || !guard.getPersistentData().m_128425_(ORIGIN, Tag.TAG_LONG)
                || !guard.getPersistentData().m_128425_(SLOT, Tag.TAG_INT)) return;
        // When m_18695_ reports false the same call is queued through m_7654_().execute and rerun
        // there, so site state is only changed from that path.
        if (!world.m_7654_().m_18695_()) {
            world.m_7654_().execute(() -> guardEvent(guard, cleared));
            return;
        }
        BlockPos origin = BlockPos.m_122022_(guard.getPersistentData().m_128454_(ORIGIN));
        int slot = guard.getPersistentData().m_128451_(SLOT);
        // A slot outside the guard list or a UUID that differs from id() for this origin and slot
        // leaves the site unchanged.
        if (slot < 0 || slot >= SewerDungeonLayout.GUARDS.size()
                || !guard.m_20148_().equals(id(world, origin, slot))) return;
        SewerEncounters journal = get(world);
        Site site = journal.site(origin);
        // A guard can report more than once, through death and then leave; comparing with the
        // earlier state sends the announcement only on the change to fully cleared.
        boolean wasClear = site.cleared == ALL;
        site.spawned |= 1 << slot;
        if (cleared) site.cleared |= 1 << slot;
        journal.m_77762_();
        if (!wasClear && site.cleared == ALL)
            for (ServerPlayer player : world.m_6907_())
                if (player.m_20186_() <= origin.m_123342_() - 6
                        && player.m_20238_(Vec3.m_82512_(origin.m_7918_(-20, -38, 34))) <= 128 * 128d)
                    player.m_5661_(Component.m_237113_(
                            "Служебные сектора зачищены. Охраняемый склад доступен."), true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // Guards loaded from disk only restore their spawned bit, so tick does not spawn a second
        // guard for that slot.
        if (event.loadedFromDisk() && event.getEntity() instanceof InfectedEntity guard) guardEvent(guard, false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof InfectedEntity guard) guardEvent(guard, true);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Removal as KILLED or DISCARDED counts as a clear; other removal reasons leave the slot
        // as it was.
        if (event.getEntity() instanceof InfectedEntity guard
                && (guard.m_146911_() == Entity.RemovalReason.KILLED
                || guard.m_146911_() == Entity.RemovalReason.DISCARDED))
            guardEvent(guard, true);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        for (Site site : sites.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128356_("Origin", site.origin.m_121878_());
            row.m_128405_("Spawned", site.spawned);
            row.m_128405_("Cleared", site.cleared);
            row.m_128379_("RewardOpened", site.rewardOpened);
            rows.add(row);
        }
        tag.m_128365_("Sites", rows);
        // Version is written but load does not read it.
        tag.m_128405_("Version", 1);
        return tag;
    }

    public static SewerEncounters load(CompoundTag tag) {
        SewerEncounters data = new SewerEncounters();
        for (Tag value : tag.m_128437_("Sites", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag)value;
            Site site = new Site(BlockPos.m_122022_(row.m_128454_("Origin")));
            // Masking with ALL drops bits for slots beyond the current guard count, so cleared can
            // still equal ALL.
            site.spawned = row.m_128451_("Spawned") & ALL;
            site.cleared = row.m_128451_("Cleared") & ALL;
            site.rewardOpened = row.m_128471_("RewardOpened");
            data.sites.put(site.origin.m_121878_(), site);
        }
        return data;
    }
}
