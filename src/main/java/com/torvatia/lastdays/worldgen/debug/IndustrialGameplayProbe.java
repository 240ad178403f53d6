/*
 * Checks built industrial halls in a live server level by driving a detached server player along
 * fixed routes and by exercising every listed storage container. All coordinates are offsets from
 * each hall's origin array. The walks cross the floor, climb to the raised level, pass through six
 * door columns after opening them, and run along the gallery, each in both directions through
 * StairWalkingProbe.walk. Door states and storage contents are saved first and written back in
 * finally blocks. Every failed check throws, so a returned map always reports passed as true.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class IndustrialGameplayProbe {

    /**
     * Each hall map must carry an "origin" int array of three coordinates and a "storage" list
     * whose entries carry an "at" offset array; other value types fail with ClassCastException.
     * The first exception aborts the whole probe, so halls after a failing one are not checked.
     */
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> halls) {
        // The player is constructed but not added to the level here; it is the mover for every
        // walk and the opener of every container menu.
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "IndustryProbe"));
        player.m_274367_(0.6f);

        // walks counts every one-way walk, including door and gallery walks, which also add to
        // their own counters: per hall 12 + 4 + 12 + 4 = 32 walks, of which 12 are door walks and
        // 4 are gallery walks.
        int walks = 0;
        int doorWalks = 0;
        int galleryWalks = 0;
        int containers = 0;
        int menuTransfers = 0;
        // Maps each loot table id to the item ids seen in any sample; TreeMap and TreeSet keep the
        // report sorted and free of duplicates.
        Map<String, Set<String>> tables = new TreeMap<>();
        for (Map<String, Object> hall : halls) {
            int[] o = (int[]) hall.get("origin");
            // Walk across the hall and back without jumping.
            for (int x = 14; x <= 19; x++) {
                // Six columns, x 14 to 19, each walked from z -0.5 to z 34.5 and back, so 12 walks
                // per hall.
                Vec3 a = new Vec3(o[0] + x + 0.5, o[1], o[2] - 0.5);
                Vec3 b = new Vec3(o[0] + x + 0.5, o[1], o[2] + 34.5);
                StairWalkingProbe.walk(player, a, b);
                StairWalkingProbe.walk(player, b, a);
                walks += 2;
            }
            // Walk between the yard and the raised level five blocks up.
            for (int x = 28; x <= 29; x++) {
                // Two columns from the yard at z 17.5 to the raised level at z 11.5, so 4 walks
                // per hall.
                Vec3 a = new Vec3(o[0] + x + 0.5, o[1], o[2] + 17.5);
                Vec3 b = new Vec3(o[0] + x + 0.5, o[1] + 5, o[2] + 11.5);
                StairWalkingProbe.walk(player, a, b);
                StairWalkingProbe.walk(player, b, a);
                walks += 2;
            }

            // Open the doors, walk through them, then restore their original
            // closed state.
            Map<BlockPos, BlockState> closed = new LinkedHashMap<>();
            try {
                // Six door columns checked at two heights (half 0 and 1) give 12 saved blocks. A
                // non-door block throws before any door is opened, and the finally block then
                // rewrites only the states recorded so far.
                for (int[] d : List.of(new int[]{27, 0, 18}, new int[]{27, 0, 19},
                        new int[]{31, 0, 9}, new int[]{32, 0, 9},
                        new int[]{30, 5, 5}, new int[]{30, 5, 6})) {
                    for (int half = 0; half < 2; half++) {
                        BlockPos pos = new BlockPos(o[0] + d[0], o[1] + d[1] + half, o[2] + d[2]);
                        BlockState state = level.m_8055_(pos);
                        if (!(state.m_60734_() instanceof DoorBlock)) {
                            throw new IllegalStateException("Missing industrial door " + pos);
                        }
                        closed.put(pos, state);
                    }
                }
                // Each door is set to the saved state with its DoorBlock property switched to
                // true, so every other property stays as saved.
                closed.forEach((pos, state) -> level.m_7731_(pos,
                        state.m_61124_(DoorBlock.f_52727_, true), 2));
                // Passes the door pair at x 27, z 18 and 19, walking from x 26.5 to 28.5.
                for (int z = 18; z <= 19; z++) {
                    Vec3 a = new Vec3(o[0] + 26.5, o[1], o[2] + z + 0.5);
                    Vec3 b = new Vec3(o[0] + 28.5, o[1], o[2] + z + 0.5);
                    StairWalkingProbe.walk(player, a, b);
                    StairWalkingProbe.walk(player, b, a);
                    walks += 2;
                    doorWalks += 2;
                }
                // Passes the doors at z 9 in columns 31 and 32, walking from z 10.5 to 8.5.
                for (int x = 31; x <= 32; x++) {
                    Vec3 a = new Vec3(o[0] + x + 0.5, o[1], o[2] + 10.5);
                    Vec3 b = new Vec3(o[0] + x + 0.5, o[1], o[2] + 8.5);
                    StairWalkingProbe.walk(player, a, b);
                    StairWalkingProbe.walk(player, b, a);
                    walks += 2;
                    doorWalks += 2;
                }
                // Passes the upper doors at x 30, five blocks up, walking between x 29.5 and 31.5.
                for (int z = 5; z <= 6; z++) {
                    Vec3 a = new Vec3(o[0] + 29.5, o[1] + 5, o[2] + z + 0.5);
                    Vec3 b = new Vec3(o[0] + 31.5, o[1] + 5, o[2] + z + 0.5);
                    StairWalkingProbe.walk(player, a, b);
                    StairWalkingProbe.walk(player, b, a);
                    walks += 2;
                    doorWalks += 2;
                }
                // Gallery run five blocks up along z 1 and 2, from x 29.5 back to x 2.5, which is
                // 27 blocks each way; these count as gallery walks, not door walks.
                for (int z = 1; z <= 2; z++) {
                    Vec3 a = new Vec3(o[0] + 29.5, o[1] + 5, o[2] + z + 0.5);
                    Vec3 b = new Vec3(o[0] + 2.5, o[1] + 5, o[2] + z + 0.5);
                    StairWalkingProbe.walk(player, a, b);
                    StairWalkingProbe.walk(player, b, a);
                    walks += 2;
                    galleryWalks += 2;
                }
            } finally {
                // Runs whether the walks passed or threw, and writes each saved closed state back.
                closed.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                // Verification starts only after all writes. A mismatch thrown here replaces any
                // exception already leaving the try block.
                closed.forEach((pos, state) -> {
                    if (!state.equals(level.m_8055_(pos))) {
                        throw new IllegalStateException("Industrial probe failed to restore door " + pos);
                    }
                });
            }

            // Each storage must yield real loot through its menu, then be
            // restored to its saved contents.
            for (Map<String, Object> entry : (List<Map<String, Object>>) hall.get("storage")) {
                int[] at = (int[]) entry.get("at");
                BlockPos pos = new BlockPos(o[0] + at[0], o[1] + at[1], o[2] + at[2]);
                // Both checks are needed: the block entity supplies the inventory and the menu,
                // and the block supplies the loot table id.
                if (!(level.m_7702_(pos) instanceof StorageBlockEntity storage)
                        || !(level.m_8055_(pos).m_60734_() instanceof StorageBlock block)) {
                    throw new IllegalStateException("Missing actual industrial storage at " + pos);
                }
                // Snapshot of the container data. It is reloaded before every trial and written
                // back at the end.
                CompoundTag saved = storage.m_187482_();
                try {
                    ResourceLocation table = block.generatedLootTable();
                    if (table == null) throw new IllegalStateException("Industrial container lacks a loot table: " + pos);
                    Set<String> items = tables.computeIfAbsent(table.toString(), k -> new TreeSet<>());
                    boolean transferred = false;
                    // Sixteen independent trials. Each reloads the snapshot so generation starts
                    // from the original contents, and every trial adds its item ids to the table's
                    // set, even after a transfer has succeeded.
                    for (int trial = 0; trial < 16; trial++) {
                        storage.m_142466_(saved);
                        storage.tryGenerateLoot(level, table);
                        CompoundTag generated = storage.m_187482_();
                        storage.tryGenerateLoot(level, table);
                        // Generating a second time must not reroll the loot.
                        if (!generated.equals(storage.m_187482_())) {
                            throw new IllegalStateException("Reopening rerolled loot at " + pos);
                        }
                        // Ends as the highest non-empty slot among the 27 scanned, or -1 when the
                        // roll gave nothing; loot in slots 3 and 20 leaves 20, and that slot is
                        // the one moved through the menu.
                        int occupied = -1;
                        for (int slot = 0; slot < 27; slot++) {
                            ItemStack stack = storage.inventory().m_8020_(slot);
                            if (!stack.m_41619_()) {
                                items.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
                                occupied = slot;
                            }
                        }
                        // Only the first trial that yields loot performs a menu transfer; later
                        // trials only sample items, and empty trials are skipped.
                        if (occupied < 0 || transferred) continue;
                        // The inventory is emptied so that the containment check below can only be
                        // met by the moved stack.
                        player.m_150109_().m_6211_();
                        // The player stands at the block's centre in x and one and a half blocks
                        // along z, which puts it within the menu's validity check.
                        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
                        AbstractContainerMenu menu = storage.m_7208_(1, player.m_150109_(), player);
                        try {
                            if (menu == null || !menu.m_6875_(player)) {
                                throw new IllegalStateException("Invalid actual industrial container menu " + pos);
                            }
                            // Copied before the move because the source slot must be empty
                            // afterwards; the copy supplies the item looked for in the player
                            // inventory.
                            ItemStack original = storage.inventory().m_8020_(occupied).m_41777_();
                            ItemStack moved = menu.m_7648_(player, occupied);
                            if (moved.m_41619_() || !storage.inventory().m_8020_(occupied).m_41619_()
                                    || !player.m_150109_().m_36063_(original)) {
                                throw new IllegalStateException("Cannot take actual industrial loot " + pos);
                            }
                        } finally {
                            // Closed even when a check throws; a null menu was never opened, so it
                            // is not closed.
                            if (menu != null) menu.m_6877_(player);
                        }
                        transferred = true;
                        menuTransfers++;
                    }
                    // Reached only if all 16 rolls left the container empty.
                    if (!transferred) throw new IllegalStateException("Sixteen industrial loot samples all empty at " + pos);
                } finally {
                    // Runs whatever happened in the trials; the saved data is then compared again
                    // to prove the restore took effect.
                    storage.m_142466_(saved);
                    storage.m_6596_();
                    if (!saved.equals(storage.m_187482_())) {
                        throw new IllegalStateException("Industrial loot probe failed to restore original inventory at " + pos);
                    }
                }
                containers++;
            }
        }
        // Map.of accepts at most ten pairs and all ten are used here, so another key needs
        // Map.ofEntries; samplesPerContainer repeats the trial loop bound of 16.
        return Map.of(
                "passed", true, "halls", halls.size(), "noJumpWalks", walks,
                "doorTraversals", doorWalks, "galleryWalks", galleryWalks,
                "containers", containers, "samplesPerContainer", 16,
                "menuTransfers", menuTransfers, "sampledItemsByTable", tables,
                "method", "native Entity.move through halls, yards, stairs, opened doors and galleries; actual storage loot generation, reopen and menu transfer; original doors and inventories restored");
    }
}
