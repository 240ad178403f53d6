/*
 * Exercises generated schools with a real server player. The door columns listed by doors() are
 * checked on both halves, opened, and later restored and compared. walk() sends the player both
 * ways down corridors on two floors, through each side and entrance doorway, and up the stair
 * line. Every listed storage block is then reloaded from a saved snapshot sixteen times and filled
 * from its loot table, and each time a second generation must change nothing. One stack is moved
 * to the player through its menu. The original data is reloaded afterwards, any failure throws
 * IllegalStateException, and a map of counts and sampled item ids is returned.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SchoolGameplayProbe {
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> schools) {
        // One probe player with a 0.6 step height and no jumping does every walk and transfer for
        // all schools.
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "SchoolProbe"));
        player.m_274367_(0.6F);
        int walks = 0, containers = 0, menuTransfers = 0;
        Map<String, Set<String>> tables = new TreeMap<>();
        for (Map<String, Object> school : schools) {
            int[] o = (int[]) school.get("origin");
            // Original door states in discovery order; the finally block writes back exactly the
            // recorded positions, even if a walk throws partway.
            Map<BlockPos, BlockState> closed = new LinkedHashMap<>();
            try {
                // Each doors() entry is an x,y,z offset checked at y and y+1; twenty entries give
                // forty positions, and all must be doors before any is opened.
                for (int[] d : doors()) for (int half = 0; half < 2; half++) {
                    BlockPos pos = new BlockPos(o[0] + d[0], o[1] + d[1] + half, o[2] + d[2]);
                    BlockState state = level.m_8055_(pos);
                    if (!(state.m_60734_() instanceof DoorBlock)) throw new IllegalStateException("Missing school door " + pos);
                    closed.put(pos, state);
                }
                closed.forEach((pos, state) -> level.m_7731_(pos, state.m_61124_(DoorBlock.f_52727_, true), 2));
                // Corridors on the ground floor (y 0) and the upper floor (y 5): six parallel
                // lines at x 14 to 19, from z 1 to z 22.
                for (int y : new int[]{0, 5}) {
                    for (int x = 14; x <= 19; x++) walks += walk(player, o, x, y, 1, x, y, 22);
                }
                for (int y : new int[]{0, 5}) {
                    // Crosses each side doorway at x 13 and 20 from one block before to one block
                    // after; for example, the door at (13,0,4) is walked from x 12 to x 14.
                    for (int x : new int[]{13, 20}) for (int z : new int[]{4, 5, 17, 18}) walks += walk(player, o, x - 1, y, z, x + 1, y, z);
                }
                // Entrance doors at z 0 and 23 are crossed from one block before to one block
                // after along z.
                for (int z : new int[]{0, 23}) for (int x : new int[]{16, 17}) walks += walk(player, o, x, 0, z - 1, x, 0, z + 1);
                // Stair line from the ground at z 16 up to the upper floor at y 5, z 10, for x 8
                // and 9. With the lines above this gives 24+32+8+4 = 68 walks per school.
                for (int x : new int[]{8, 9}) walks += walk(player, o, x, 0, 16, x, 5, 10);
            } finally {
                closed.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                closed.forEach((pos, state) -> { if (!state.equals(level.m_8055_(pos)))
                    throw new IllegalStateException("School door restoration failed " + pos); });
            }
            for (Map<String, Object> entry : (List<Map<String, Object>>) school.get("storage")) {
                int[] at = (int[]) entry.get("at");
                BlockPos pos = new BlockPos(o[0] + at[0], o[1] + at[1], o[2] + at[2]);
                if (!(level.m_7702_(pos) instanceof StorageBlockEntity storage)
                        || !(level.m_8055_(pos).m_60734_() instanceof StorageBlock block))
                    throw new IllegalStateException("Missing actual school storage at " + pos);
                // Snapshot taken before sampling; every trial reloads it so the samples do not
                // build on each other.
                CompoundTag saved = storage.m_187482_();
                try {
                    ResourceLocation table = block.generatedLootTable();
                    if (table == null) throw new IllegalStateException("School container lacks a loot table: " + pos);
                    Set<String> items = tables.computeIfAbsent(table.toString(), k -> new TreeSet<>());
                    boolean transferred = false;
                    for (int trial = 0; trial < 16; trial++) {
                        storage.m_142466_(saved);
                        storage.tryGenerateLoot(level, table);
                        CompoundTag generated = storage.m_187482_();
                        // The second generation stands in for reopening; the data must equal the
                        // first result, or the container has rerolled.
                        storage.tryGenerateLoot(level, table);
                        if (!generated.equals(storage.m_187482_())) throw new IllegalStateException("Reopening rerolled loot at " + pos);
                        int occupied = -1;
                        // Records item ids for this table and leaves occupied at the last
                        // non-empty slot of the 27.
                        for (int slot = 0; slot < 27; slot++) {
                            ItemStack stack = storage.inventory().m_8020_(slot);
                            if (stack.m_41619_()) continue;
                            items.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
                            occupied = slot;
                        }
                        // Only the first trial that produced loot is transferred; the remaining
                        // trials still widen the sampled item set.
                        if (occupied >= 0 && !transferred) {
                            // Emptying the player inventory first means the containment check
                            // proves the stack came from this transfer; the player is then placed
                            // beside the block before the menu is opened and validated.
                            player.m_150109_().m_6211_();
                            player.m_6034_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + 1.5);
                            AbstractContainerMenu menu = storage.m_7208_(1, player.m_150109_(), player);
                            try {
                                if (menu == null || !menu.m_6875_(player)) throw new IllegalStateException("Invalid actual school container menu " + pos);
                                // Copied before the move, which empties the slot; success needs a
                                // non-empty result, an empty source slot and the copy found in the
                                // player inventory.
                                ItemStack original = storage.inventory().m_8020_(occupied).m_41777_();
                                ItemStack moved = menu.m_7648_(player, occupied);
                                if (moved.m_41619_() || !storage.inventory().m_8020_(occupied).m_41619_()
                                        || !player.m_150109_().m_36063_(original)) throw new IllegalStateException("Cannot take actual school loot " + pos);
                            } finally {
                                // Closed even when a check above throws.
                                if (menu != null) menu.m_6877_(player);
                            }
                            transferred = true;
                            menuTransfers++;
                        }
                    }
                    if (!transferred) throw new IllegalStateException("Sixteen school loot samples all empty at " + pos);
                } finally {
                    // Reloads the snapshot, marks the entity changed and compares, so sampled loot
                    // left behind raises an error.
                    storage.m_142466_(saved);
                    storage.m_6596_();
                    if (!saved.equals(storage.m_187482_()))
                        throw new IllegalStateException("School loot probe failed to restore original inventory at " + pos);
                }
                containers++;
            }
        }
        return Map.of("passed", true, "schools", schools.size(), "noJumpWalks", walks, "containers", containers,
                "menuTransfers", menuTransfers, "samplesPerContainer", 16, "sampledItemsByTable", tables,
                "method", "native player movement through corridors, stairs and opened entrance/service/loading door; actual loot generation, reopen and menu transfers; original doors and inventories restored");
    }
    /**
     * Side doorways on both floors at x 13 and 20, z 4, 5, 17 and 18 (16 entries), and
     * ground-floor entrances at z 0 and 23, x 16 and 17 (4 entries).
     */
    private static List<int[]> doors() {
        List<int[]> result = new ArrayList<>();
        for (int y : new int[]{0, 5})
            for (int x : new int[]{13, 20}) for (int z : new int[]{4, 5, 17, 18}) result.add(new int[]{x, y, z});
        for (int z : new int[]{0, 23}) for (int x : new int[]{16, 17}) result.add(new int[]{x, 0, z});
        return result;
    }
    /**
     * Each end has its own height so a walk can climb between floors; returns 2 for the
     * out-and-back pair.
     */
    private static int walk(ServerPlayer player, int[] o, int ax, int ay, int az, int bx, int by, int bz) {
        Vec3 a = new Vec3(o[0] + ax + .5, o[1] + ay, o[2] + az + .5);
        Vec3 b = new Vec3(o[0] + bx + .5, o[1] + by, o[2] + bz + .5);
        StairWalkingProbe.walk(player, a, b); StairWalkingProbe.walk(player, b, a); return 2;
    }
}
