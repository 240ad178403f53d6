/*
 * Exercises generated retail shops with a real server player. For each shop it checks that twelve
 * door halves at fixed offsets from the shop origin are doors, opens them, walks the player both
 * ways along set aisle and doorway lines through StairWalkingProbe, then writes every door back
 * and compares the block states. Each listed storage block is then filled from its loot table
 * sixteen times, starting from the same saved snapshot each time. It is checked that a second
 * generation changes nothing, and one stack is moved into the player through the container menu
 * before the snapshot is reloaded. Any failure throws IllegalStateException; otherwise a map of
 * counts and the sampled item ids per loot table is returned.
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

public final class RetailGameplayProbe {
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> shops) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "RetailProbe"));
        // One probe player with a random profile id does every walk and menu transfer for all
        // shops; the 0.6 step height lets it climb half-block rises without jump input.
        player.m_274367_(0.6F);
        int walks = 0;
        int containers = 0;
        int menuTransfers = 0;
        // Maps each loot table id to the item registry ids seen in its samples; TreeMap and
        // TreeSet keep the reported result sorted.
        Map<String, Set<String>> tables = new TreeMap<>();
        for (Map<String, Object> shop : shops) {
            // Each shop map must hold an int[] origin and a storage list; every door, walk and
            // storage offset below is added to this origin.
            int[] o = (int[]) shop.get("origin");
            // Keeps the original state of each door half in discovery order, so the finally block
            // writes back exactly these positions even when a later walk throws.
            Map<BlockPos, BlockState> closed = new LinkedHashMap<>();
            try {
                // Six door columns given as x,z offsets; each is checked at origin height and one
                // block above, so twelve positions per shop must all be doors before anything is
                // changed.
                for (int[] d : List.of(new int[]{10,13},new int[]{11,13},new int[]{16,8},new int[]{16,9},new int[]{18,-1},new int[]{19,-1}))
                    for (int half = 0; half < 2; half++) {
                        BlockPos pos = new BlockPos(o[0]+d[0], o[1]+half, o[2]+d[1]);
                        BlockState state = level.m_8055_(pos);
                        if (!(state.m_60734_() instanceof DoorBlock)) throw new IllegalStateException("Missing retail door " + pos);
                        closed.put(pos, state);
                    }
                // Opens every recorded half, using flag 2, so the walks below can pass through the
                // doorways.
                closed.forEach((pos,state) -> level.m_7731_(pos, state.m_61124_(DoorBlock.f_52727_, true), 2));
                // Per shop: six aisles along z from 1 to 12, two paths from z 14 back to 1 at x 10
                // and 11, two along x from 15 to 17 at z 8 and 9, and two from z -2 to 1 at x 18
                // and 19; each line counts 2, giving 24 walks.
                for (int x=7; x<=12; x++) walks += walk(level, player,o,x,1,x,12);
                for (int x=10; x<=11; x++) walks += walk(level, player,o,x,14,x,1);
                for (int z=8; z<=9; z++) walks += walk(level, player,o,15,z,17,z);
                for (int x=18; x<=19; x++) walks += walk(level, player,o,x,-2,x,1);
            } finally {
                // All saved states are written back before any comparison, so a mismatch is
                // reported only after every door has been restored.
                closed.forEach((pos,state) -> level.m_7731_(pos,state,2));
                closed.forEach((pos,state) -> { if (!state.equals(level.m_8055_(pos))) throw new IllegalStateException("Retail door restoration failed " + pos); });
            }
            for (Map<String, Object> entry : (List<Map<String, Object>>) shop.get("storage")) {
                int[] at = (int[])entry.get("at");
                BlockPos pos = new BlockPos(o[0]+at[0], o[1]+at[1], o[2]+at[2]);
                // Both the block entity and the block must be the mod's storage types; the block
                // supplies the loot table and the entity holds the 27 slots.
                if (!(level.m_7702_(pos) instanceof StorageBlockEntity storage) || !(level.m_8055_(pos).m_60734_() instanceof StorageBlock block))
                    throw new IllegalStateException("Missing actual retail storage at " + pos);
                // Snapshot of the container data taken before sampling; each trial starts from it,
                // and the finally block reloads it.
                CompoundTag saved = storage.m_187482_();
                try {
                    ResourceLocation table = block.generatedLootTable();
                    if (table == null) throw new IllegalStateException("Retail container lacks a loot table: " + pos);
                    Set<String> items = tables.computeIfAbsent(table.toString(), k -> new TreeSet<>());
                    boolean transferred = false;
                    // Sixteen independent samples. For each, the snapshot is reloaded and loot is
                    // generated, and a second generation call must leave the data equal to the
                    // first result, which is how reopening is checked not to reroll.
                    for (int trial=0; trial<16; trial++) {
                        storage.m_142466_(saved);
                        storage.tryGenerateLoot(level, table);
                        CompoundTag generated = storage.m_187482_();
                        storage.tryGenerateLoot(level, table);
                        if (!generated.equals(storage.m_187482_())) throw new IllegalStateException("Reopening rerolled loot at " + pos);
                        int occupied = -1;
                        // Records each item id and leaves occupied at the highest non-empty slot;
                        // for example, items in slots 2 and 5 leave occupied at 5.
                        for (int slot=0; slot<27; slot++) {
                            ItemStack stack = storage.inventory().m_8020_(slot);
                            if (stack.m_41619_()) continue;
                            items.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
                            occupied = slot;
                        }
                        // Only the first trial that produced loot does a menu transfer; later
                        // trials still add to the sampled item set.
                        if (occupied >= 0 && !transferred) {
                            // The player inventory is emptied first so the containment check can
                            // only pass from this transfer, and the player is placed next to the
                            // block before the menu is opened and validated.
                            player.m_150109_().m_6211_();
                            player.m_6034_(pos.m_123341_()+0.5, pos.m_123342_(), pos.m_123343_()+1.5);
                            AbstractContainerMenu menu = storage.m_7208_(1, player.m_150109_(), player);
                            try {
                                if (menu == null || !menu.m_6875_(player)) throw new IllegalStateException("Invalid actual retail container menu " + pos);
                                // A copy is needed because the move empties the slot; the transfer
                                // passes only if something moved, the source slot is empty and the
                                // player holds a match for the copy.
                                ItemStack original = storage.inventory().m_8020_(occupied).m_41777_();
                                ItemStack moved = menu.m_7648_(player, occupied);
                                if (moved.m_41619_() || !storage.inventory().m_8020_(occupied).m_41619_() || !player.m_150109_().m_36063_(original))
                                    throw new IllegalStateException("Cannot take actual retail loot " + pos);
                            } finally {
                                // The menu is closed even when a check throws.
                                if (menu != null) menu.m_6877_(player);
                            }
                            transferred = true;
                            menuTransfers++;
                        }
                    }
                    if (!transferred) throw new IllegalStateException("Sixteen retail loot samples all empty at " + pos);
                } finally {
                    // Reloads the original snapshot, marks the entity changed, then compares again
                    // so a container left holding sampled loot raises an error.
                    storage.m_142466_(saved);
                    storage.m_6596_();
                    if (!saved.equals(storage.m_187482_())) throw new IllegalStateException("Retail loot probe failed to restore original inventory at " + pos);
                }
                containers++;
            }
        }
        return Map.of("passed", true, "shops", shops.size(), "noJumpWalks", walks, "containers", containers,
                "menuTransfers", menuTransfers, "samplesPerContainer", 16, "sampledItemsByTable", tables,
                "method", "native player movement through every aisle and opened entrance/service/loading door; actual loot generation, reopen and menu transfers; original doors and inventories restored");
    }
    /**
     * Builds block-centre points at origin height and walks from a to b and back, returning 2 so
     * callers can sum the walks directly.
     */
    private static int walk(ServerLevel level, ServerPlayer player, int[] o,int ax,int az,int bx,int bz){
        Vec3 a=new Vec3(o[0]+ax+.5,o[1],o[2]+az+.5), b=new Vec3(o[0]+bx+.5,o[1],o[2]+bz+.5);
        StairWalkingProbe.walk(player,a,b); StairWalkingProbe.walk(player,b,a); return 2;}
}
