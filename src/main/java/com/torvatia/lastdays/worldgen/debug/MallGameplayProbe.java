/*
 * Checks generated malls in a loaded level with a single probe ServerPlayer. Each mall map needs
 * an int[] origin and a storage list of maps with an int[] at, and a missing key ends in a
 * NullPointerException. Per mall it records both halves of every door, opens them, walks fixed
 * corridor, stair and doorway routes both ways on floors y 0 and y 5, then restores and rechecks
 * the doors in a finally block. Each storage block is then sampled sixteen times from a saved
 * snapshot, with item ids gathered per loot table and one menu transfer verified, before the
 * snapshot is written back and compared.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class MallGameplayProbe {
    public static Map<String, Object> check(
            ServerLevel level,
            List<Map<String, Object>> shops) {
        // Shared by every walk and menu transfer in all malls.
        var player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "MallProbe"));
        player.m_274367_(0.6F);
        // Each walk call adds 2, and a mall with all routes run adds 144.
        int walks = 0;
        int containers = 0;
        int menuTransfers = 0;
        // Maps each loot table id to the sorted item ids seen from it, merged across all malls.
        var tables = new TreeMap<String, Set<String>>();
        for (var shop : shops) {
            var o = (int[]) shop.get("origin");
            // Door positions with their states as found, in insertion order. Only positions
            // recorded before a failure are restored, and those have not been changed yet.
            var closed = new LinkedHashMap<BlockPos, BlockState>();
            try {
                for (var d : doors()) {
                    for (int half = 0; half < 2; half++) {
                        // Two halves per listed door, so the 24 offsets from doors() give 48
                        // blocks to open and restore.
                        var pos = new BlockPos(o[0] + d[0], o[1] + d[1] + half, o[2] + d[2]);
                        var state = level.m_8055_(pos);
                        if (!(state.m_60734_() instanceof DoorBlock))
                            throw new IllegalStateException("Missing mall door " + pos);
                        closed.put(pos, state);
                    }
                }
                // Doors are opened only after all of them have been confirmed present.
                closed.forEach((pos, state) -> level.m_7731_(pos,
                        state.m_61124_(DoorBlock.f_52727_, true), 2));
                // Six aisles along z from 1 to 24 at x 16 to 21, repeated on floors y 0 and y 5.
                for (int y : new int[] { 0, 5 })
                    for (int x = 16; x <= 21; x++) walks += walk(player, o, x, y, 1, x, y, 24);
                // Steps through each of the 16 doors at x 15 and 22, from one block before to one
                // after along x.
                for (int y : new int[] { 0, 5 })
                    for (int x : new int[] { 15, 22 })
                        for (int z : new int[] { 6, 7, 18, 19 })
                            walks += walk(player, o, x - 1, y, z, x + 1, y, z);
                // Passes the doors at x 7 on both floors, from x 6 to x 8.
                for (int y : new int[] { 0, 5 })
                    for (int z : new int[] { 14, 15 }) walks += walk(player, o, 6, y, z, 8, y, z);
                // Entrance doors at z 0, crossed from outside at z -1 to z 1.
                for (int x : new int[] { 18, 19 }) walks += walk(player, o, x, 0, -1, x, 0, 1);
                // Doors at z 25, crossed from z 24 to z 26.
                for (int x : new int[] { 31, 32 }) walks += walk(player, o, x, 0, 24, x, 0, 26);
                // The only routes that change level, from y 0 at z 21 to y 5 at z 15 and back,
                // along x 8 and 9.
                for (int x : new int[] { 8, 9 }) walks += walk(player, o, x, 0, 21, x, 5, 15);
                // Corridor routes repeated on each floor, 16 walk calls per floor.
                for (int y : new int[] { 0, 5 }) {
                    for (int x : new int[] { 12, 13, 24, 25 })
                        walks += walk(player, o, x, y, 1, x, y, 10);
                    for (int z : new int[] { 6, 7 }) {
                        // Long runs along x at z 6 and 7, from x 2 to 14 and from x 23 to 34, each
                        // stopping one block short of the doors at x 15 and 22.
                        walks += walk(player, o, 2, y, z, 14, y, z);
                        walks += walk(player, o, 23, y, z, 34, y, z);
                    }
                    for (int x : new int[] { 5, 6 }) walks += walk(player, o, x, y, 14, x, y, 23);
                    for (int z : new int[] { 14, 15 }) walks += walk(player, o, 5, y, z, 8, y, z);
                    for (int x : new int[] { 24, 25 })
                        walks += walk(player, o, x, y, 13, x, y, 24);
                    for (int z : new int[] { 19, 20 }) walks += walk(player, o, 23, y, z, 34, y, z);
                }
                // Ground-floor-only run from z 17 to z 24, ending beside the doors at z 25.
                for (int x : new int[] { 31, 32 }) walks += walk(player, o, x, 0, 17, x, 0, 24);
            } finally {
                // Restores and then rechecks, and a throw here takes the place of any exception
                // from the walks.
                closed.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                closed.forEach((pos, state) -> {
                    if (!state.equals(level.m_8055_(pos)))
                        throw new IllegalStateException("Mall door restoration failed " + pos);
                });
            }
            @SuppressWarnings("unchecked")
            var storageEntries = (List<Map<String, Object>>) shop.get("storage");
            for (var entry : storageEntries) {
                var at = (int[]) entry.get("at");
                var pos = new BlockPos(o[0] + at[0], o[1] + at[1], o[2] + at[2]);
                // Both the block entity and its block must be the storage types, which binds
                // storage and block for the sampling below.
                if (!(level.m_7702_(pos) instanceof StorageBlockEntity storage)
                        || !(level.m_8055_(pos).m_60734_() instanceof StorageBlock block)) {
                    throw new IllegalStateException("Missing actual mall storage at " + pos);
                }
                // The container's tag as found. Each roll starts from it, and the finally block
                // puts it back.
                CompoundTag saved = storage.m_187482_();
                try {
                    var table = block.generatedLootTable();
                    if (table == null)
                        throw new IllegalStateException("Mall container lacks a loot table: " + pos);
                    var items = tables.computeIfAbsent(table.toString(), ignored -> new TreeSet<>());
                    boolean transferred = false;
                    // Sixteen independent rolls, each starting from the saved tag, matching
                    // samplesPerContainer.
                    for (int trial = 0; trial < 16; trial++) {
                        storage.m_142466_(saved);
                        storage.tryGenerateLoot(level, table);
                        var generated = storage.m_187482_();
                        // A second generation call must leave the tag as it was, or the reopen
                        // check fails.
                        storage.tryGenerateLoot(level, table);
                        if (!generated.equals(storage.m_187482_()))
                            throw new IllegalStateException("Reopening rerolled loot at " + pos);
                        // Ends as the highest non-empty slot of 0 to 26, or -1 for an empty roll;
                        // filled slots 4 and 20 give 20.
                        int occupied = -1;
                        for (int slot = 0; slot < 27; slot++) {
                            var stack = storage.inventory().m_8020_(slot);
                            if (!stack.m_41619_()) {
                                items.add(BuiltInRegistries.f_257033_
                                        .m_7981_(stack.m_41720_()).toString());
                                occupied = slot;
                            }
                        }
                        // The menu transfer is checked once per container, on the first roll that
                        // has loot.
                        if (occupied >= 0 && !transferred) {
                            player.m_150109_().m_6211_();
                            // Puts the player at the container's x centre and floor y, one and a
                            // half blocks along z, before the menu's validity check.
                            player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
                            var menu = storage.m_7208_(1, player.m_150109_(), player);
                            try {
                                if (menu == null || !menu.m_6875_(player))
                                    throw new IllegalStateException("Invalid actual mall container menu " + pos);
                                var original = storage.inventory().m_8020_(occupied).m_41777_();
                                // Moves from the menu slot with the container's slot index. The
                                // check passes only if something moved, the source slot is now
                                // empty and the player's inventory holds the original stack.
                                var moved = menu.m_7648_(player, occupied);
                                if (moved.m_41619_() || !storage.inventory().m_8020_(occupied).m_41619_()
                                        || !player.m_150109_().m_36063_(original))
                                    throw new IllegalStateException("Cannot take actual mall loot " + pos);
                            } finally {
                                // Closes the menu whether or not the checks passed.
                                if (menu != null) menu.m_6877_(player);
                            }
                            transferred = true;
                            menuTransfers++;
                        }
                    }
                    // Fails only when all sixteen rolls left every slot empty.
                    if (!transferred)
                        throw new IllegalStateException("Sixteen mall loot samples all empty at " + pos);
                } finally {
                    // Puts the snapshot back, calls m_6596_ and compares, and this throw replaces
                    // any earlier failure from the rolls.
                    storage.m_142466_(saved);
                    storage.m_6596_();
                    if (!saved.equals(storage.m_187482_()))
                        throw new IllegalStateException("Mall loot probe failed to restore original inventory at " + pos);
                }
                containers++;
            }
        }
        // Built only after every mall passed, from eight non-null key-value pairs as Map.of
        // requires.
        return Map.of("passed", true, "malls", shops.size(), "noJumpWalks", walks,
                "containers", containers, "menuTransfers", menuTransfers,
                "samplesPerContainer", 16, "sampledItemsByTable", tables,
                "method", "native player movement through corridors, stairs and opened entrance/service/loading door; actual loot generation, reopen and menu transfers; original doors and inventories restored");
    }

    /** Lower-half positions of the entrance, service and loading doors, relative to the origin. */
    private static List<int[]> doors() {
        // Sixteen offsets on the two inner door rows, four at x 7, two entrance doors and two at z
        // 25, making 24 lower halves.
        var result = new ArrayList<int[]>();
        for (int y : new int[] { 0, 5 })
            for (int x : new int[] { 15, 22 })
                for (int z : new int[] { 6, 7, 18, 19 })
                    result.add(new int[] { x, y, z });
        for (int y : new int[] { 0, 5 })
            for (int z : new int[] { 14, 15 })
                result.add(new int[] { 7, y, z });
        for (int x : new int[] { 18, 19 })
            result.add(new int[] { x, 0, 0 });
        for (int x : new int[] { 31, 32 })
            result.add(new int[] { x, 0, 25 });
        return result;
    }

    /**
     * Block-centred endpoints in x and z at floor y, walked both ways for a count of 2; a = (16,
     * 5, 1) with origin (0, 64, 0) gives (16.5, 69, 1.5).
     */
    private static int walk(ServerPlayer player, int[] origin, int ax, int ay, int az, int bx, int by, int bz) {
        var a = new Vec3(origin[0] + ax + 0.5, origin[1] + ay, origin[2] + az + 0.5);
        var b = new Vec3(origin[0] + bx + 0.5, origin[1] + by, origin[2] + bz + 0.5);
        StairWalkingProbe.walk(player, a, b);
        StairWalkingProbe.walk(player, b, a);
        return 2;
    }

}
