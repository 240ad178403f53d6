/*
 * Keeps, per dungeon store site, a record of which of its two guard slots have been spawned and
 * which have been killed, and uses the kill record to decide whether the store's container may be
 * looted. mark tags a storage block entity during structure placement with the site root and two
 * guard foot positions. tick later spawns guards that are missing near a player, death records
 * kills, and canLoot and remainingDefenders read the kill bits. Guard UUIDs are derived from the
 * world, dimension, root and slot, so a guard can be recognised again and is not spawned twice.
 * The map is written to and read from level data through m_7176_ and load.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.world.structure.StructurePlacer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class DungeonStores extends SavedData {
    /**
     * Persistent-data keys shared by the marked storage and its guards; death matches a guard to
     * its site through ROOT and SLOT.
     */
    private static final String ROOT = "DungeonStoreRoot";
    private static final String GUARDS = "DungeonStoreGuards";
    private static final String SLOT = "DungeonStoreSlot";
    // Per site root: [0] = guard slots already spawned, [1] = guard slots killed (bit per slot)
    private final Map<Long, int[]> state = new HashMap<>();

    /**
     * The single journal for the level, created empty or rebuilt by load under the given data
     * name.
     */
    private static DungeonStores get(ServerLevel world) {
        return world.m_8895_().m_164861_(DungeonStores::load, DungeonStores::new, "lastdays_dungeon_stores");
    }

    private static boolean enabled(ServerLevel world) {
        return LastDaysRules.enabled(world)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.INFECTED)
                && world.m_46791_() != Difficulty.PEACEFUL
                && LastDaysRules.bounded(world, LastDaysRules.INFECTED_WORLD_LIMIT, 0, 2048) > 0
                && LastDaysRules.bounded(world, LastDaysRules.INFECTED_LOCAL_LIMIT, 0, 64) > 0;
    }

    /**
     * A store counts as guarded only if the root is stored as tag type 4 and exactly two guard
     * positions are present; every other store is treated as ordinary by the methods below.
     */
    public static boolean marked(StorageBlockEntity storage) {
        return storage.isWorldContainer()
                && storage.getPersistentData().m_128425_(ROOT, 4)
                && storage.getPersistentData().m_128467_(GUARDS).length == 2;
    }

    public static void mark(StructurePlacer placer, BlockPos root, BlockPos cache, BlockPos guardA, BlockPos guardB) {
        WorldGenLevel world = placer.world();
        // The cache position is turned into an offset from placer.at(0, 0, 0) before asking the
        // placer, so a store is tagged only where this placement actually writes.
        if (world == null || !world.m_46805_(cache) || !placer.acceptsWrite(cache.m_123341_() - placer.at(0, 0, 0).m_123341_(), cache.m_123342_() - placer.at(0, 0, 0).m_123342_(), cache.m_123343_() - placer.at(0, 0, 0).m_123343_())) return;
        if (world.m_7702_(cache) instanceof StorageBlockEntity storage && storage.isWorldContainer()) {
            storage.getPersistentData().m_128356_(ROOT, root.m_121878_());
            storage.getPersistentData().m_128388_(GUARDS, new long[]{guardA.m_121878_(), guardB.m_121878_()});
            storage.m_6596_();
        }
    }

    /**
     * A name-based UUID of a string built from a world value, the dimension key, root and slot, so
     * the same site and slot always give the same UUID.
     */
    private static UUID id(ServerLevel world, long root, int slot) {
        return UUID.nameUUIDFromBytes(("lastdays:store:" + world.m_7328_() + ":" + world.m_46472_().m_135782_() + ":"
                + root + ":" + slot).getBytes(StandardCharsets.UTF_8));
    }

    public static int remainingDefenders(ServerLevel world, StorageBlockEntity storage) {
        if (!marked(storage)) return -1;
        int[] bits = get(world).state.get(storage.getPersistentData().m_128454_(ROOT));
        // Counts only the two low killed bits: bits[1] = 2 (slot 1 dead) gives 2 - 1 = 1; a site
        // with no record gives 2, and an unmarked store gives -1.
        return bits == null ? 2 : 2 - Integer.bitCount(bits[1] & 3);
    }

    /**
     * Open when unmarked, when the stealth flag is set, when guards are disabled, or when both
     * kill bits are set (value 3); a guarded site with no record defaults to 0 and stays locked.
     */
    public static boolean canLoot(ServerLevel world, StorageBlockEntity storage) {
        return !marked(storage) || storage.getPersistentData().m_128471_("DungeonStoreStealthAccess")
                || !enabled(world)
                || get(world).state.getOrDefault(storage.getPersistentData().m_128454_(ROOT), new int[2])[1] == 3;
    }

    public static List<InfectedEntity> seedForFilming(ServerLevel world, StorageBlockEntity storage) {
        if (!CinematicDirector.filmingWorld(world) || !marked(storage)) return List.of();
        long root = storage.getPersistentData().m_128454_(ROOT);
        DungeonStores journal = get(world);
        int[] bits = new int[2];
        // Replaces any earlier record with zeroes, so past kills are forgotten and the store locks
        // again until both new guards die.
        journal.state.put(root, bits);
        journal.m_77762_();
        ArrayList<InfectedEntity> made = new ArrayList<>();
        long[] points = storage.getPersistentData().m_128467_(GUARDS);
        for (int slot = 0; slot < 2; slot++) {
            BlockPos feet = BlockPos.m_122022_(points[slot]);
            // A skipped slot keeps its spawned bit clear, so tick may still spawn that guard
            // later.
            if (!world.m_46805_(feet) || !SpawnSafety.safeAt(world, feet)) continue;
            InfectedEntity mob = LDEntityTypes.INFECTED.get().m_20615_(world);
            if (mob == null) continue;
            // Same UUID as tick would use, so death accepts these guards and tick sees them as
            // already present.
            mob.m_20084_(id(world, root, slot));
            mob.m_7678_(feet.m_123341_() + .5, feet.m_123342_(), feet.m_123343_() + .5, 0, 0);
            if (!world.m_45786_(mob)) continue;
            mob.getPersistentData().m_128356_(ROOT, root);
            mob.getPersistentData().m_128405_(SLOT, slot);
            mob.m_21530_();
            mob.m_21557_(true);
            mob.m_21446_(feet, 16);
            if (world.m_7967_(mob)) {
                bits[0] |= 1 << slot;
                made.add(mob);
            }
        }
        return List.copyOf(made);
    }

    /**
     * Spawns at most one guard per slot and never again for a slot whose spawned bit is set,
     * whether the guard was placed here, found alive, or reported dead. floorMod keeps the phase
     * in 0 to 39 for negative packed positions, e.g. -5 gives 35.
     */
    public static void tick(ServerLevel world, StorageBlockEntity storage) {
        // Each store only checks once every 40 ticks, phase-shifted by its position
        if (!marked(storage) || !enabled(world)
                || world.m_46467_() % 40 != Math.floorMod(storage.m_58899_().m_121878_(), 40)) return;
        long root = storage.getPersistentData().m_128454_(ROOT);
        DungeonStores journal = get(world);
        // A missing record is created with zero bits; nothing changes in the journal until a slot
        // is spawned or found.
        int[] bits = journal.state.computeIfAbsent(root, key -> new int[2]);
        long[] points = storage.getPersistentData().m_128467_(GUARDS);
        for (int i = 0; i < 2; i++) {
            if ((bits[0] & (1 << i)) != 0) continue;
            BlockPos feet = BlockPos.m_122022_(points[i]);
            if (!world.m_46805_(feet) || !world.m_143340_(feet) || !SpawnSafety.safeAt(world, feet)) continue;
            // Takes the first qualifying player within 72 blocks of the guard's feet, compared as
            // squared distance 5184.
            ServerPlayer player = world.m_6907_().stream().filter(p -> p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                    && p.m_20183_().m_123331_(feet) < 72 * 72).findFirst().orElse(null);
            if (player == null || !InfectedSpawning.dungeonCapacityAt(world, Vec3.m_82539_(feet))) continue;
            UUID uuid = id(world, root, i);
            // A live entity already holding this slot's UUID means the guard exists, so the slot
            // is only flagged and no duplicate is spawned.
            if (world.m_8791_(uuid) != null) {
                bits[0] |= 1 << i;
                journal.m_77762_();
                continue;
            }
            InfectedEntity mob = LDEntityTypes.INFECTED.get().m_20615_(world);
            if (mob == null) continue;
            mob.m_20084_(uuid);
            mob.m_7678_(feet.m_123341_() + .5, feet.m_123342_(), feet.m_123343_() + .5, 0, 0);
            // Abandons this attempt if any matching player is within 10 blocks (squared 100), or
            // within 80 blocks (squared 6400) when either of the two further checks holds; the
            // slot is retried on a later tick.
            if (!world.m_45786_(mob) || world.m_6907_().stream().anyMatch(p -> !p.m_5833_()
                    && (p.m_20280_(mob) < 100 || p.m_20280_(mob) < 6400
                    && (!world.m_46832_(p.m_20183_(), feet) || p.m_142582_(mob))))) continue;
            mob.m_6518_(world, world.m_6436_(feet), MobSpawnType.STRUCTURE, null, null);
            mob.m_21530_();
            mob.m_21446_(feet, 16);
            mob.getPersistentData().m_128356_(ROOT, root);
            mob.getPersistentData().m_128405_(SLOT, i);
            mob.getPersistentData().m_128379_("LastDaysRankNatural", true);
            if (world.m_7967_(mob)) {
                bits[0] |= 1 << i;
                journal.m_77762_();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Only infected mobs on a server level that carry a long root tag are considered.
        if (!(event.getEntity() instanceof InfectedEntity mob) || !(mob.m_9236_() instanceof ServerLevel world)
                || !mob.getPersistentData().m_128425_(ROOT, 4)) return;
        long root = mob.getPersistentData().m_128454_(ROOT);
        int slot = mob.getPersistentData().m_128451_(SLOT);
        // The slot must be 0 or 1 and the mob's UUID must equal the derived one, so a copied tag
        // on some other mob records no kill.
        if (slot < 0 || slot > 1 || !mob.m_20148_().equals(id(world, root, slot))) return;
        DungeonStores data = get(world);
        int[] b = data.state.computeIfAbsent(root, key -> new int[2]);
        // The spawned bit is set along with the killed bit, so tick never respawns a dead guard.
        b[0] |= 1 << slot;
        b[1] |= 1 << slot;
        data.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        state.forEach((root, bits) -> {
            CompoundTag row = new CompoundTag();
            row.m_128356_("Root", root);
            row.m_128405_("Spawned", bits[0]);
            row.m_128405_("Dead", bits[1]);
            rows.add(row);
        });
        tag.m_128365_("Sites", rows);
        return tag;
    }

    public static DungeonStores load(CompoundTag tag) {
        DungeonStores result = new DungeonStores();
        for (Tag entry : tag.m_128437_("Sites", 10)) {
            CompoundTag row = (CompoundTag) entry;
            // Both masks are cut to their low two bits, so stored values outside the two slots are
            // dropped.
            result.state.put(row.m_128454_("Root"), new int[]{row.m_128451_("Spawned") & 3, row.m_128451_("Dead") & 3});
        }
        return result;
    }
}
