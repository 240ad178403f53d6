/*
 * Spawns up to two horses at a pasture position stored in a world container's persistent data. A
 * bitmask in the same data records which of the two slots is done, so each slot is spawned at most
 * once. A slot is skipped, and tried again on a later call, while its spot is unloaded, fails
 * SpawnSafety, or has a living non-spectator player nearby. Each horse gets a UUID derived from
 * world values, the dimension, the pasture and the slot, so an existing entity with that id counts
 * as already spawned.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.Horse;

public final class PastureHorses {
    private PastureHorses() {
    }

    public static void tick(ServerLevel world, StorageBlockEntity storage) {
        CompoundTag data = storage.getPersistentData();
        // Tag type 4 is a long.
        if (!storage.isWorldContainer()
                || !data.m_128425_("VillagePasture", 4)
                || !LastDaysRules.enabled(world)) {
            return;
        }
        // The pasture position is stored packed into a single long.
        BlockPos pasture = BlockPos.m_122022_(data.m_128454_("VillagePasture"));
        // Bit i set means slot i is finished; with no mask stored the value reads as 0, so both
        // slots are pending.
        int mask = data.m_128451_("VillageHorses");
        for (int i = 0; i < 2; i++) {
            if ((mask & (1 << i)) != 0) {
                continue;
            }
            // Slot 0 is at the pasture and slot 1 three blocks along +x.
            BlockPos pos = pasture.m_7918_(i * 3, 0, 0);
            if (!world.m_46805_(pos) || !world.m_143340_(pos) || !SpawnSafety.safeAt(world, pos)) {
                continue;
            }
            // Any living, non-spectator player within the distance limit of the spot postpones
            // this slot.
            boolean nearby = world.m_6907_().stream().anyMatch(player ->
                    player.m_6084_() && !player.m_5833_() && player.m_20183_().m_123331_(pos) < 144.0D);
            if (nearby) {
                continue;
            }
            // The id is the same for the same world, dimension, pasture and slot on every call, so
            // repeated calls find the horse instead of making a second one.
            UUID id = UUID.nameUUIDFromBytes(("lastdays:pasture:" + world.m_7328_() + ":"
                    + world.m_46472_().m_135782_() + ":" + pasture.m_121878_() + ":" + i)
                    .getBytes(StandardCharsets.UTF_8));
            // A horse already present under this id skips creation and goes straight to marking
            // the slot done.
            if (world.m_8791_(id) == null) {
                Horse horse = EntityType.f_20457_.m_20615_(world);
                if (horse == null) {
                    continue;
                }
                horse.m_20084_(id);
                horse.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 90.0F, 0.0F);
                horse.m_6518_(world, world.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
                horse.m_21530_();
                // If the horse cannot be placed or added, the bit stays clear and a later call
                // tries again.
                if (!world.m_45786_(horse) || !world.m_7967_(horse)) {
                    continue;
                }
            }
            // The mask is saved back and the storage is marked changed so the done slot persists.
            mask |= 1 << i;
            data.m_128405_("VillageHorses", mask);
            storage.m_6596_();
        }
    }
}
