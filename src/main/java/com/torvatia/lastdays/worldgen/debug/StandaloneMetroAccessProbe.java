/*
 * Checks that a standalone underground stash can be reached and opened on foot without rolling its
 * loot. A probe player walks from outside through the entrance and down each of three stair lanes
 * to a spot beside the container, using StairWalkingProbe.walk, then checks a clear line of sight
 * and that the container menu opens and stays valid, closes it and walks back. The container's
 * saved tag is compared before and after, showing that the visits did not change the inventory.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Physically reaches and opens the underground supplies without loot rolls.
 */
public final class StandaloneMetroAccessProbe {
    private StandaloneMetroAccessProbe() {
    }

    /**
     * All positions are fixed offsets from base, so a changed layout needs these numbers changed
     * too.
     */
    public static Map<String, Object> check(ServerLevel level, BlockPos base) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "MetroEntryProbe"));
        player.m_274367_(0.6F);
        // Fractional offsets put the player at block centres; y 1.0 is one above base.
        Vec3 outside = at(base, 3.5, 1.0, 0.5);
        Vec3 entrance = at(base, 3.5, 1.0, 2.5);
        BlockPos storagePos = base.m_7918_(1, -11, 18);
        if (!(level.m_7702_(storagePos) instanceof StorageBlockEntity storage)
                || !(level.m_8055_(storagePos).m_60734_() instanceof StorageBlock container)
                || !storage.isWorldContainer()) {
            throw new IllegalStateException("Missing standalone underground supplies: " + storagePos);
        }
        // The table is resolved through the entity, with the block's generated table passed in,
        // and must be the metro stash table; anything else, null included, fails.
        ResourceLocation table = storage.lootTable(container.generatedLootTable());
        if (table == null || !table.toString().equals("lastdays:storage/metro_stash")) {
            throw new IllegalStateException("Underground supplies use furniture fallback: " + table);
        }
        // Saved before any walking, so the final comparison covers all three opens.
        CompoundTag original = storage.m_187482_();
        int walks = 0;
        // Lanes x 2, 3 and 4 each run from z 2.5 at y 1 down to z 15.5 at y -11, a 12 block drop
        // over 13 blocks, and all end at the same access spot.
        for (int lane = 2; lane <= 4; lane++) {
            Vec3 stairTop = at(base, lane + 0.5, 1.0, 2.5);
            Vec3 stairBottom = at(base, lane + 0.5, -11.0, 15.5);
            Vec3 accessSlot = at(base, 2.5, -11.0, 18.5);
            StairWalkingProbe.walk(player, outside, entrance);
            StairWalkingProbe.walk(player, entrance, stairTop);
            StairWalkingProbe.walk(player, stairTop, stairBottom);
            StairWalkingProbe.walk(player, stairBottom, accessSlot);
            // The ray from the player's eyes to the container centre uses collision shapes and
            // ignores fluids; the first block hit must be the container itself.
            BlockHitResult line = level.m_45547_(new ClipContext(player.m_146892_(),
                    Vec3.m_82512_(storagePos), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (!line.m_82425_().equals(storagePos)) {
                throw new IllegalStateException("Underground supplies hidden behind solid blocks");
            }
            // stillValid confirms that the walked position is within reach of the container.
            AbstractContainerMenu menu = storage.m_7208_(1, player.m_150109_(), player);
            if (menu == null || !menu.m_6875_(player)) {
                // The menu is closed before throwing, so the failure leaves no open menu on the
                // player.
                if (menu != null) menu.m_6877_(player);
                throw new IllegalStateException("Underground inventory cannot be opened from walked approach");
            }
            menu.m_6877_(player);
            StairWalkingProbe.walk(player, accessSlot, stairBottom);
            StairWalkingProbe.walk(player, stairBottom, stairTop);
            StairWalkingProbe.walk(player, stairTop, entrance);
            StairWalkingProbe.walk(player, entrance, outside);
            // Four walks down and four back make eight per lane, 24 in all.
            walks += 8;
        }
        if (!original.equals(storage.m_187482_())) {
            throw new IllegalStateException("Access probe changed unopened underground inventory");
        }
        return Map.of("passed", true, "origin", new int[] {base.m_123341_(), base.m_123342_(), base.m_123343_()},
                "stairLanes", 3, "nativeWalkSegments", walks, "jumpInput", false,
                "menuAccessible", true, "inventoriesUnchanged", true,
                "table", table.toString(),
                "method", "Unconnected ServerPlayer; native Entity.move with gravity and 0.6 step height; "
                        + "descent and return on all lanes, visible storage and menu validity; no loot rolls");
    }

    private static Vec3 at(BlockPos base, double x, double y, double z) {
        return new Vec3(base.m_123341_() + x, base.m_123342_() + y, base.m_123343_() + z);
    }
}
