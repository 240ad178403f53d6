/*
 * Checks generated kindergartens in a loaded level, using one probe ServerPlayer for all of them.
 * For each site it records the door and gate states and rewrites them open. It then runs every
 * fixed route through walk, and restores and rechecks the recorded states before it moves on to
 * storage. Each storage block is rolled sixteen times from its saved contents: item ids are
 * collected per loot table, one menu transfer is checked, and the saved tag is written back. The
 * counters and sorted item sets go into the summary map, which is returned only when no check
 * threw.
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
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Runs in-world checks on generated kindergartens. It walks every path both ways with doors and
 * gates opened, then samples each storage container's loot, and leaves blocks and inventories as
 * they were. Each kindergarten map needs an int[] "origin" and a "storage" list of maps with an int[]
 * "at". A missing key ends in a NullPointerException.
 */
public final class KindergartenGameplayProbe {
    public static Map<String, Object> check(
            ServerLevel level,
            List<Map<String, Object>> kindergartens) {
        // One player serves every walk and every menu transfer across all sites, and its random
        // UUID gives each call a separate profile.
        var player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "KindergartenProbe"));
        player.m_274367_(0.6F);
        // Each walk call adds 2 to walks, because walks counts directions, not routes. With every
        // route run, one kindergarten adds 84.
        int walks = 0;
        int containers = 0;
        int menuTransfers = 0;
        // Keyed by loot table id string. The sorted map and sets keep the report ordered, and a
        // table shared by several containers gathers into one set.
        var tables = new TreeMap<String, Set<String>>();
        for (var kindergarten : kindergartens) {
            var o = (int[]) kindergarten.get("origin");
            // Holds each door half and gate position with its state as found, in insertion order.
            // If a check throws partway, only the positions recorded so far are written back, and
            // none of them have been changed yet.
            var closed = new LinkedHashMap<BlockPos, BlockState>();
            try {
                for (var d : doors()) {
                    for (int half = 0; half < 2; half++) {
                        // Each door is checked as two stacked blocks, half 0 at the listed y and
                        // half 1 one above, so the 12 listed doors give 24 entries.
                        var pos = new BlockPos(o[0] + d[0], o[1] + d[1] + half, o[2] + d[2]);
                        var state = level.m_8055_(pos);
                        if (!(state.m_60734_() instanceof DoorBlock))
                            throw new IllegalStateException("Missing kindergarten door " + pos);
                        closed.put(pos, state);
                    }
                }
                // The gates sit on the origin row z = 0 at floor level, and the yard walks that
                // start at z = -1 pass through them.
                for (int x : new int[] { 5, 6, 24, 25 }) {
                    var pos = new BlockPos(o[0] + x, o[1], o[2]);
                    var state = level.m_8055_(pos);
                    if (!(state.m_60734_() instanceof FenceGateBlock))
                        throw new IllegalStateException("Missing kindergarten gate " + pos);
                    closed.put(pos, state);
                }
                // Opening starts only after every door and gate has been verified and recorded,
                // and the gate states are given the same DoorBlock property.
                closed.forEach((pos, state) -> level.m_7731_(pos,
                        state.m_61124_(DoorBlock.f_52727_, true), 2));
                // Six parallel aisles at x 9 to 14, each running from z 9 to z 24.
                for (int x = 9; x <= 14; x++)
                    walks += walk(player, o, x, 0, 9, x, 0, 24);
                // Crosses each side door from one block before it to one block after it along x;
                // for example, the door at x = 8 is walked from x 7 to x 9 at the door's z.
                for (int x : new int[] { 8, 15 }) {
                    for (int z : new int[] { 13, 14, 21, 22 }) {
                        walks += walk(player, o, x - 1, 0, z, x + 1, 0, z);
                    }
                }
                // Passes the two doors at z 8, from z 7 to z 9.
                for (int x : new int[] { 11, 12 })
                    walks += walk(player, o, x, 0, 7, x, 0, 9);
                // Passes the two doors at x 23, from x 22 to x 24.
                for (int z : new int[] { 21, 22 })
                    walks += walk(player, o, 22, 0, z, 24, 0, z);
                // Yard paths in from outside the fence gates.
                for (int lane = 0; lane < 2; lane++) {
                    // Lane 0 enters at gate x 5 and turns at z 3, and lane 1 enters at gate x 6
                    // and turns at z 4, so the two L-shaped paths run side by side up to z 9.
                    walks += walk(player, o, 5 + lane, 0, -1, 5 + lane, 0, 3 + lane);
                    walks += walk(player, o, 5 + lane, 0, 3 + lane, 11 + lane, 0, 3 + lane);
                    walks += walk(player, o, 11 + lane, 0, 3 + lane, 11 + lane, 0, 9);
                    // Straight service-yard lane from outside gate x 24 or x 25 at z -1 to z 22.
                    walks += walk(player, o, 24 + lane, 0, -1, 24 + lane, 0, 22);
                }
                // Two segments per x, z 10 to 15 and z 17 to 24, so z 16 is never walked along
                // these columns.
                for (int x : new int[] { 6, 7, 16, 17 }) {
                    walks += walk(player, o, x, 0, 10, x, 0, 15);
                    walks += walk(player, o, x, 0, 17, x, 0, 24);
                }
                for (int z : new int[] { 14, 15 }) {
                    walks += walk(player, o, 2, 0, z, 7, 0, z);
                    walks += walk(player, o, 16, 0, z, 21, 0, z);
                }
                for (int z : new int[] { 20, 21 }) {
                    walks += walk(player, o, 2, 0, z, 7, 0, z);
                }
                for (int z : new int[] { 22, 23 }) {
                    walks += walk(player, o, 16, 0, z, 22, 0, z);
                }
            } finally {
                // Writes the recorded states back first and only then re-reads every position. An
                // exception thrown here replaces any exception from the walks.
                closed.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                closed.forEach((pos, state) -> {
                    if (!state.equals(level.m_8055_(pos)))
                        throw new IllegalStateException("Kindergarten door restoration failed " + pos);
                });
            }
            @SuppressWarnings("unchecked")
            var storageEntries = (List<Map<String, Object>>) kindergarten.get("storage");
            for (var entry : storageEntries) {
                var at = (int[]) entry.get("at");
                var pos = new BlockPos(o[0] + at[0], o[1] + at[1], o[2] + at[2]);
                // Both the block entity and the block must be the storage types, and the pattern
                // variables storage and block are used for the sampling below.
                if (!(level.m_7702_(pos) instanceof StorageBlockEntity storage)
                        || !(level.m_8055_(pos).m_60734_() instanceof StorageBlock block)) {
                    throw new IllegalStateException("Missing actual kindergarten storage at " + pos);
                }
                // Snapshot of the container as found. Every trial starts from it, and the finally
                // block writes it back.
                CompoundTag saved = storage.m_187482_();
                try {
                    var table = block.generatedLootTable();
                    if (table == null)
                        throw new IllegalStateException("Kindergarten container lacks a loot table: " + pos);
                    // The set is created even if no item is ever seen, so a table that only rolls
                    // empty still appears in the report.
                    var items = tables.computeIfAbsent(table.toString(), ignored -> new TreeSet<>());
                    boolean transferred = false;
                    // Reloading the saved tag at the start of each trial makes the rolls
                    // independent samples instead of loot stacking on earlier loot. The count 16
                    // matches samplesPerContainer in the report.
                    for (int trial = 0; trial < 16; trial++) {
                        storage.m_142466_(saved);
                        storage.tryGenerateLoot(level, table);
                        var generated = storage.m_187482_();
                        // A second generation call must leave the tag unchanged, which is how a
                        // reopen that rerolls the loot is caught.
                        storage.tryGenerateLoot(level, table);
                        if (!generated.equals(storage.m_187482_())) {
                            throw new IllegalStateException("Reopening rerolled loot at " + pos);
                        }
                        // After the scan, occupied holds the highest non-empty slot, or -1 when
                        // all 27 slots are empty; items in slots 2 and 10 give 10.
                        int occupied = -1;
                        for (int slot = 0; slot < 27; slot++) {
                            var stack = storage.inventory().m_8020_(slot);
                            if (!stack.m_41619_()) {
                                items.add(BuiltInRegistries.f_257033_
                                        .m_7981_(stack.m_41720_()).toString());
                                occupied = slot;
                            }
                        }
                        // Only the first trial that yields loot runs the menu transfer, and later
                        // trials still add their items to the set.
                        if (occupied >= 0 && !transferred) {
                            player.m_150109_().m_6211_();
                            // Places the player at the container's x centre and floor y, one and a
                            // half blocks along z, before the menu's validity check runs against
                            // the player.
                            player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
                            var menu = storage.m_7208_(1, player.m_150109_(), player);
                            try {
                                if (menu == null || !menu.m_6875_(player))
                                    throw new IllegalStateException("Invalid actual kindergarten container menu " + pos);
                                var original = storage.inventory().m_8020_(occupied).m_41777_();
                                // Uses the container slot index directly as the menu slot. The
                                // check then requires a non-empty result, an emptied source slot
                                // and the original stack in the player's inventory.
                                var moved = menu.m_7648_(player, occupied);
                                if (moved.m_41619_() || !storage.inventory().m_8020_(occupied).m_41619_()
                                        || !player.m_150109_().m_36063_(original))
                                    throw new IllegalStateException("Cannot take actual kindergarten loot " + pos);
                            } finally {
                                // Runs even when a check above throws, so a created menu is always
                                // closed.
                                if (menu != null)
                                    menu.m_6877_(player);
                            }
                            transferred = true;
                            menuTransfers++;
                        }
                    }
                    // A container fails here only if none of its sixteen rolls produced an item.
                    if (!transferred)
                        throw new IllegalStateException("Sixteen kindergarten loot samples all empty at " + pos);
                } finally {
                    // Writes the snapshot back after all trials, calls m_6596_ and compares the
                    // result, and a throw here replaces any earlier exception from the trials.
                    storage.m_142466_(saved);
                    storage.m_6596_();
                    if (!saved.equals(storage.m_187482_())) {
                        throw new IllegalStateException(
                                "Kindergarten loot probe failed to restore original inventory at " + pos);
                    }
                }
                containers++;
            }
        }
        // Reached only after every site passed, so passed is always true. Map.of takes these eight
        // pairs and rejects null values.
        return Map.of("passed", true,
                "kindergartens", kindergartens.size(),
                "noJumpWalks", walks,
                "containers", containers,
                "menuTransfers", menuTransfers,
                "samplesPerContainer", 16,
                "sampledItemsByTable", tables,
                "method", "native player movement through yard paths, room aisles and opened public/service doors and fence gates; actual loot generation, reopen and menu transfers; original doors and inventories restored");
    }

    /**
     * Lower-half door offsets from the origin, twelve in all: eight side doors at x 8 and 15, two
     * at z 8, and two at x 23.
     */
    private static List<int[]> doors() {
        var result = new ArrayList<int[]>();
        for (int x : new int[] { 8, 15 })
            for (int z : new int[] { 13, 14, 21, 22 })
                result.add(new int[] { x, 0, z });
        for (int x : new int[] { 11, 12 })
            result.add(new int[] { x, 0, 8 });
        for (int z : new int[] { 21, 22 })
            result.add(new int[] { 23, 0, z });
        return result;
    }

    /**
     * Centres both endpoints on their blocks in x and z, keeps y at the block floor, and walks
     * there and back, returning 2 for the two directions. Example: origin (100, 64, 200) with a =
     * (9, 0, 9) gives (109.5, 64, 209.5).
     */
    private static int walk(ServerPlayer player, int[] origin,
            int ax, int ay, int az, int bx, int by, int bz) {
        var a = new Vec3(origin[0] + ax + 0.5, origin[1] + ay, origin[2] + az + 0.5);
        var b = new Vec3(origin[0] + bx + 0.5, origin[1] + by, origin[2] + bz + 0.5);
        StairWalkingProbe.walk(player, a, b);
        StairWalkingProbe.walk(player, b, a);
        return 2;
    }

}
