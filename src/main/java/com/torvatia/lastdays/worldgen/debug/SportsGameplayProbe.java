/*
 * Checks generated sports buildings in a live server level by walking a probe player through their
 * lanes and by rolling and taking their container loot. check goes building by building: it
 * records every door and gate, opens them, walks lanes with StairWalkingProbe.walk through the
 * local walk helper, then writes the recorded states back and verifies them. For each listed
 * storage entry it then rolls loot sixteen times from the saved inventory, checks that a second
 * roll changes nothing, moves one item through the real container menu, and restores the saved
 * inventory. Any failure is thrown as IllegalStateException, so a returned map always reports
 * passed as true.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.world.structure.SportsArenaPiece;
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
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Physically walks every sports doorway and checks the real containers inside their generated structures.
 */
public final class SportsGameplayProbe {
    /**
     * Each building map must carry "kind", an int[] "origin" of x, y, z and a "storage" list whose
     * entries hold an int[] "at" offset. Arena, open_arena and hall are checked by name; any other
     * kind takes the non-hall door table and the court walk lanes. The first failure aborts the
     * whole check.
     */
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> sports) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "SportsProbe"));
        // Step height 0.6 lets the player climb half-block rises but not full blocks, since no
        // jump input is ever given.
        player.m_274367_(0.6F);
        int walks = 0;
        int sampled = 0;
        int transferred = 0;
        // Maps each loot table id to the sorted set of item registry ids seen across all of its
        // samples; the TreeMap keeps the report ordered by table.
        Map<String, Set<String>> distribution = new TreeMap<>();
        for (Map<String, Object> building : sports) {
            int[] origin = (int[]) building.get("origin");
            // Holds each door or gate position with its state as found, in insertion order, so the
            // finally block can put back exactly what was there even if a later check throws.
            Map<BlockPos, BlockState> originalDoors = new LinkedHashMap<>();
            try {
                // Arenas take their door offsets from SportsArenaPiece, indoor only for "arena";
                // every other kind uses the local table, with the four entrance doors only for
                // "hall".
                List<int[]> doors = building.get("kind").equals("arena")
                        || building.get("kind").equals("open_arena")
                        ? SportsArenaPiece.doors(building.get("kind").equals("arena"))
                        : doors(building.get("kind").equals("hall"));
                for (int[] door : doors) {
                    // Doors are two blocks tall, so both the lower and upper halves are checked
                    // and recorded; a hall gives 10 offsets times 2, that is 20 door blocks.
                    for (int yy = 0; yy < 2; yy++) {
                        BlockPos pos = new BlockPos(origin[0] + door[0], origin[1] + door[1] + yy,
                                origin[2] + door[2]);
                        BlockState original = level.m_8055_(pos);
                        if (!(original.m_60734_() instanceof DoorBlock)) {
                            throw new IllegalStateException("Missing sports door " + pos);
                        }
                        originalDoors.put(pos, original);
                    }
                }
                // Open courts have fence gates instead of entrance doors on the z 0 line, single
                // blocks at x 4, 5, 21 and 22.
                if (building.get("kind").equals("open_court")) {
                    for (int x : new int[] {4, 5, 21, 22}) {
                        BlockPos pos = new BlockPos(origin[0] + x, origin[1], origin[2]);
                        BlockState original = level.m_8055_(pos);
                        if (!(original.m_60734_() instanceof FenceGateBlock)) {
                            throw new IllegalStateException("Missing sports gate " + pos);
                        }
                        originalDoors.put(pos, original);
                    }
                }
                // The open property set here is the shared one that fence gates also carry; flag 2
                // sends the change to clients without neighbour updates.
                originalDoors.forEach((pos, state) -> level.m_7731_(pos,
                        state.m_61124_(DoorBlock.f_52727_, true), 2));
                // Arena lanes come as six-int rows, start x, y, z then end x, y, z, relative to
                // the origin.
                if (building.get("kind").equals("arena") || building.get("kind").equals("open_arena")) {
                    for (int[] walk : SportsArenaPiece.walks(building.get("kind").equals("arena"))) {
                        walks += walk(player, origin, walk[0], walk[1], walk[2], walk[3],
                                walk[4], walk[5]);
                    }
                } else {
                    // Six parallel lanes, x 19 to 24, run z 1 to 28, so each block column of the
                    // six-wide side corridor is walked.
                    for (int x = 19; x <= 24; x++) {
                        walks += walk(player, origin, x, 0, 1, x, 0, 28);
                    }
                    // These lanes cross the z 0 doorway line from z -1 outside to z 1 inside, one
                    // per door or gate column.
                    for (int x : new int[] {4, 5, 21, 22}) {
                        walks += walk(player, origin, x, 0, -1, x, 0, 1);
                    }
                    // Crossings through the z 22 doors at x 4, 5, 12 and 13, from z 21 to z 23,
                    // matching the door table.
                    for (int x : new int[] {4, 5, 12, 13}) {
                        walks += walk(player, origin, x, 0, 21, x, 0, 23);
                    }
                    // The side doors at x 18, z 25 and 26, are crossed from x 17 to x 19.
                    for (int z : new int[] {25, 26}) {
                        walks += walk(player, origin, 17, 0, z, 19, 0, z);
                    }
                    for (int x : new int[] {2, 3, 16, 17}) {
                        walks += walk(player, origin, x, 0, 3, x, 0, 19);
                    }
                    for (int z : new int[] {10, 11}) {
                        walks += walk(player, origin, 2, 0, z, 17, 0, z);
                    }
                    for (int x : new int[] {4, 5}) {
                        walks += walk(player, origin, x, 0, 23, x, 0, 28);
                    }
                    for (int x : new int[] {15, 16}) {
                        walks += walk(player, origin, x, 0, 25, x, 0, 28);
                    }
                    // The two z 28 walks stop at x 7 and start again at x 11, so x 8 to 10 on that
                    // row is not walked.
                    walks += walk(player, origin, 2, 0, 28, 7, 0, 28);
                    walks += walk(player, origin, 11, 0, 28, 17, 0, 28);
                }
            } finally {
                // Restoration runs even after a failed check: every recorded state is written
                // back, then each is read again and compared, so a failed restore is reported
                // instead of leaving opened doors in the world.
                originalDoors.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                originalDoors.forEach((pos, state) -> {
                    if (!state.equals(level.m_8055_(pos))) {
                        throw new IllegalStateException("Sports door restoration failed " + pos);
                    }
                });
            }
            // Storage offsets are relative to the same origin; both the block entity and the block
            // must be the mod's storage types, or the check fails.
            for (Map<String, Object> entry : (List<Map<String, Object>>) building.get("storage")) {
                int[] rel = (int[]) entry.get("at");
                BlockPos pos = new BlockPos(origin[0] + rel[0], origin[1] + rel[1], origin[2] + rel[2]);
                if (!(level.m_7702_(pos) instanceof StorageBlockEntity storage)
                        || !(level.m_8055_(pos).m_60734_() instanceof StorageBlock container)) {
                    throw new IllegalStateException("Missing actual sports storage at " + pos);
                }
                // The container's full saved tag is the baseline that each roll starts from and
                // that the finally block must reproduce exactly.
                CompoundTag original = storage.m_187482_();
                try {
                    ResourceLocation table = container.generatedLootTable();
                    if (table == null) {
                        throw new IllegalStateException("Sports container lacks a loot table: " + pos);
                    }
                    Set<String> items = distribution.computeIfAbsent(table.toString(),
                            ignored -> new TreeSet<>());
                    boolean menuVerified = false;
                    // Sixteen samples per container, the same count reported as
                    // samplesPerContainer.
                    for (int rollProbe = 0; rollProbe < 16; rollProbe++) {
                        // Reloading the baseline before each roll resets the inventory, so each
                        // sample starts from the unopened state rather than from the previous
                        // roll.
                        storage.m_142466_(original);
                        storage.tryGenerateLoot(level, table);
                        CompoundTag generated = storage.m_187482_();
                        // A second tryGenerateLoot must leave the saved tag identical; a change
                        // would mean reopening the container rolls fresh loot.
                        storage.tryGenerateLoot(level, table);
                        if (!generated.equals(storage.m_187482_())) {
                            throw new IllegalStateException("Reopening rerolled loot at " + pos);
                        }
                        // menuSlot ends as the highest non-empty slot of the 27 scanned, or -1
                        // when the roll came up empty.
                        int menuSlot = -1;
                        for (int slot = 0; slot < 27; slot++) {
                            ItemStack stack = storage.inventory().m_8020_(slot);
                            if (!stack.m_41619_()) {
                                items.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
                                menuSlot = slot;
                            }
                        }
                        // Only the first sample with any item tests the menu, so transferred rises
                        // at most once per container.
                        if (menuSlot >= 0 && !menuVerified) {
                            // Emptying the player's inventory leaves room for the shift-click and
                            // means the contains check can only match the moved item.
                            player.m_150109_().m_6211_();
                            // The player stands centred on the block one step toward +z from the
                            // container, at its height, so the menu's validity check is made from
                            // a realistic reach.
                            player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
                            AbstractContainerMenu menu = storage.m_7208_(1, player.m_150109_(), player);
                            try {
                                if (menu == null || !menu.m_6875_(player)) {
                                    throw new IllegalStateException("Invalid actual sports container menu " + pos);
                                }
                                ItemStack before = storage.inventory().m_8020_(menuSlot).m_41777_();
                                // Shift-clicking the slot through the menu must return a non-empty
                                // stack, leave the slot empty and put a matching stack in the
                                // player's inventory; a slot holding three items must end empty
                                // with those three now carried.
                                ItemStack after = menu.m_7648_(player, menuSlot);
                                if (after.m_41619_() || !storage.inventory().m_8020_(menuSlot).m_41619_()
                                        || !player.m_150109_().m_36063_(before)) {
                                    throw new IllegalStateException("Cannot take actual sports loot " + pos);
                                }
                            } finally {
                                // The menu is closed on every path, even when a check inside
                                // throws.
                                if (menu != null) menu.m_6877_(player);
                            }
                            menuVerified = true;
                            transferred++;
                        }
                    }
                    // Sixteen empty rolls in a row fail the container, since no transfer could be
                    // tried.
                    if (!menuVerified) {
                        throw new IllegalStateException("Sixteen sports loot samples all empty at " + pos);
                    }
                } finally {
                    // The baseline is reloaded and the entity marked changed on every exit path,
                    // then compared, so sampled loot never stays in the world; a mismatch thrown
                    // here replaces any exception already in flight.
                    storage.m_142466_(original);
                    storage.m_6596_();
                    if (!original.equals(storage.m_187482_())) {
                        throw new IllegalStateException("Sports loot probe failed to restore original inventory at " + pos);
                    }
                }
                sampled++;
            }
        }
        // Walks count two per lane; menuTransfers always equals containers, because a container
        // that never reached the menu step throws before being counted.
        return Map.of("passed", true, "sports", sports.size(), "noJumpWalks", walks,
                "containers", sampled, "menuTransfers", transferred,
                "samplesPerContainer", 16, "sampledItemsByTable", distribution,
                "method", "native player movement through court, six-wide side corridor, "
                        + "changing/first-aid rooms and opened doors/gates; actual loot generation, "
                        + "reopen and menu transfers; original doors and inventories restored");
    }

    /**
     * Door offsets for non-arena buildings: the four entrance doors at z 0 only when indoor, then
     * four at z 22 and two at x 18, z 25 and 26, giving 10 or 6 offsets.
     */
    private static List<int[]> doors(boolean indoor) {
        List<int[]> result = new ArrayList<>();
        if (indoor) {
            for (int x : new int[] {4, 5, 21, 22}) {
                result.add(new int[] {x, 0, 0});
            }
        }
        for (int x : new int[] {4, 5, 12, 13}) {
            result.add(new int[] {x, 0, 22});
        }
        for (int z : new int[] {25, 26}) {
            result.add(new int[] {18, 0, z});
        }
        return result;
    }

    /**
     * Offsets are relative to the building origin and placed at block centres, with the y offset
     * used as given; the returned 2 lets callers add both directions to their walk counter.
     */
    private static int walk(ServerPlayer player, int[] origin,
            int ax, int ay, int az, int bx, int by, int bz) {
        // Walks the lane in both directions.
        Vec3 a = new Vec3(origin[0] + ax + 0.5, origin[1] + ay,
                origin[2] + az + 0.5);
        Vec3 b = new Vec3(origin[0] + bx + 0.5, origin[1] + by,
                origin[2] + bz + 0.5);
        StairWalkingProbe.walk(player, a, b);
        StairWalkingProbe.walk(player, b, a);
        return 2;
    }
}
