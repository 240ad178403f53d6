/*
 * Exercises each generated residential building with a probe player. It opens the doors, walks the
 * stair, entrance, apartment, balcony and roof routes in both directions, then restores and
 * verifies the doors. Every apartment container and the roof tool box are then sampled 16 times
 * from a saved snapshot. Each sample checks the loot table, checks that a second generation leaves
 * the contents unchanged and tries to take one item, and the snapshot is restored afterwards. Each
 * building has two sections whose local x coordinates differ by 13. Every failure throws, so the
 * returned map always has passed as true and carries the totals.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ResidentialGameplayProbe {
    /**
     * Maps local layout coordinates of a building into the world. When rotated, local (x, z)
     * becomes offset (16 - z, x), so local (5, 0, 18) lands at origin + (-2, 0, 5) instead of
     * origin + (5, 0, 18).
     */
    private record Home(int[] origin, int floors, boolean rotated) {
        BlockPos pos(int x, int y, int z) {
            return new BlockPos(origin[0] + (rotated ? 16 - z : x), origin[1] + y, origin[2] + (rotated ? x : z));
        }

        /**
         * Returns the centre of the mapped block column at its y, used as a standing point.
         */
        Vec3 feet(int x, int y, int z) {
            BlockPos p = pos(x, y, z);
            return new Vec3(p.m_123341_() + .5D, p.m_123342_(), p.m_123343_() + .5D);
        }
    }

    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> homes) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "HousingProbe"));
        player.m_274367_(0.6F);
        int stair = 0;
        int entrance = 0;
        int apartment = 0;
        int balcony = 0;
        int roof = 0;
        int containers = 0;
        int transfers = 0;
        int balconyCount = 0;
        Map<String, Integer> styles = new TreeMap<>();
        Map<String, Set<String>> samples = new TreeMap<>();
        Map<String, Integer> roleCounts = new TreeMap<>();
        for (Map<String, Object> value : homes) {
            // Each entry must hold an int[] origin, an Integer floors and a Boolean rotated. A
            // missing or differently typed value throws on the cast or on unboxing.
            Home home = new Home((int[]) value.get("origin"), (Integer) value.get("floors"), (Boolean) value.get("rotated"));
            // Floors are 4 blocks apart, so three floors put the roof level at 12 and the roof
            // routes at 13.
            int roofY = home.floors() * 4;
            // The block id at local (0, 2, 2) names the style, and bricks enables the extra
            // service roof route below.
            String style = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(home.pos(0, 2, 2)).m_60734_()).toString();
            styles.merge(style, 1, Integer::sum);
            Map<BlockPos, BlockState> doors = new LinkedHashMap<>();
            try {
                // Temporarily open every door of the building; the original states are restored in finally.
                for (int x = 0; x < 26; x++) for (int z = 0; z <= 18; z++) for (int y = 1; y <= roofY + 4; y++) {
                    BlockPos pos = home.pos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60734_() instanceof DoorBlock) doors.put(pos, state);
                }
                // All doors are collected before any is changed, so the finally block can put back
                // each original state even if a walk throws midway.
                doors.forEach((pos, state) -> level.m_7731_(pos, state.m_61124_(DoorBlock.f_52727_, true), 2));
                for (int p = 0; p < 2; p++) {
                    int s = p * 13;
                    // Native-movement paths through the entrance and the stairways of every floor.
                    for (int x : new int[] { s + 5, s + 6 }) entrance += walk(player, home, x, 0, 18, x, 1, 15);
                    for (int f = 0; f < home.floors(); f++) {
                        int y = f * 4;
                        // Two lanes climb from the floor level to the landing two blocks up. Two
                        // more go from that landing to the next floor level at y + 5, which for
                        // the top floor is the roof level roofY + 1.
                        for (int x : new int[] { s + 4, s + 5 }) stair += walk(player, home, x, y + 1, 12, x, y + 3, 9);
                        for (int x : new int[] { s + 7, s + 8 }) stair += walk(player, home, x, y + 3, 9, x, y + 5, 12);
                        // Apartment route: corridor, arm, bend, back rooms and, above the ground floor, the balcony.
                        for (boolean right : new boolean[] { false, true }) {
                            // Left apartments use arm column s + 3 and end column s + 2; right
                            // ones use s + 9 and s + 10.
                            int arm = right ? s + 9 : s + 3;
                            int end = right ? s + 10 : s + 2;
                            apartment += walk(player, home, s + 6, y + 1, 13, arm, y + 1, 13);
                            apartment += walk(player, home, arm, y + 1, 13, end, y + 1, 13);
                            apartment += walk(player, home, end, y + 1, 13, end, y + 1, 7);
                            apartment += walk(player, home, end, y + 1, 7, end, y + 1, 5);
                            apartment += walk(player, home, end, y + 1, 5, arm, y + 1, 5);
                            apartment += walk(player, home, arm, y + 1, 5, arm, y + 1, 2);
                            apartment += walk(player, home, end, y + 1, 13, end, y + 1, 14);
                            // Ground floors have no balcony, so balconyCount is 2 sections × 2
                            // sides × (floors - 1), for example 8 for three floors.
                            if (f > 0) {
                                balcony += walk(player, home, end, y + 1, 14, end, y + 1, 17);
                                balconyCount++;
                            }
                        }
                    }
                }
                // Shared roof route.
                roof += walk(player, home, 7, roofY + 1, 12, 7, roofY + 1, 13);
                roof += walk(player, home, 7, roofY + 1, 13, 20, roofY + 1, 13);
                roof += walk(player, home, 20, roofY + 1, 13, 20, roofY + 1, 12);
                roof += walk(player, home, 7, roofY + 1, 13, 10, roofY + 1, 13);
                // Brick buildings have an extra service route on the roof of each section.
                if (style.equals("minecraft:bricks")) for (int p = 0; p < 2; p++) {
                    int s = p * 13;
                    roof += walk(player, home, s + 10, roofY + 1, 13, s + 10, roofY + 1, 6);
                    roof += walk(player, home, s + 10, roofY + 1, 6, s + 5, roofY + 1, 6);
                    roof += walk(player, home, s + 5, roofY + 1, 6, s + 5, roofY + 1, 4);
                    roof += walk(player, home, s + 5, roofY + 1, 4, s + 3, roofY + 1, 4);
                }
            } finally {
                doors.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                // A throw here takes the place of any exception already leaving the try block.
                doors.forEach((pos, state) -> { if (!level.m_8055_(pos).equals(state)) throw new IllegalStateException("Housing door restoration failed " + pos); });
            }
            // Sample every apartment container and the roof tool box; reopening must not reroll loot.
            for (int p = 0; p < 2; p++) for (int f = 0; f < home.floors(); f++) {
                for (boolean right : new boolean[] { false, true }) {
                    int s = p * 13;
                    int ax = right ? s + 9 : s + 3;
                    int y = f * 4 + 1;
                    // Each side of each floor holds a bedroom box at z 2, clothing at z 5 and a
                    // kitchen at z 14. With the roof box, a building has 12 × floors + 1
                    // containers, for example 37 with three floors.
                    transfers += inventory(level, player, home.pos(s + (right ? 8 : 4), y, 2), home.feet(ax, y, 2), "bedroom", samples); containers++; roleCounts.merge("bedroom", 1, Integer::sum);
                    transfers += inventory(level, player, home.pos(s + (right ? 8 : 4), y, 5), home.feet(ax, y, 5), "clothing", samples); containers++; roleCounts.merge("clothing", 1, Integer::sum);
                    transfers += inventory(level, player, home.pos(s + (right ? 11 : 1), y, 14), home.feet(right ? s + 10 : s + 2, y, 14), "kitchen", samples); containers++; roleCounts.merge("kitchen", 1, Integer::sum);
                }
            }
            // The roof tool box sits at local (10, roofY + 1, 14) and is reached from the block
            // beside it at z 13.
            transfers += inventory(level, player, home.pos(10, roofY + 1, 14), home.feet(10, roofY + 1, 13), "roof_tools", samples);
            containers++; roleCounts.merge("roof_tools", 1, Integer::sum);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("passed", true); result.put("houses", homes.size()); result.put("styles", styles);
        result.put("balconies", balconyCount); result.put("stairLaneWalks", stair); result.put("entranceWalks", entrance);
        result.put("apartmentWalks", apartment); result.put("balconyWalks", balcony); result.put("roofWalks", roof);
        result.put("containers", containers); result.put("containersByRole", roleCounts); result.put("menuTransfers", transfers);
        // This matches the sample loop count in inventory.
        result.put("samplesPerContainer", 16); result.put("sampledItemsByRoleAndTable", samples); result.put("jumpInput", false);
        result.put("stepHeight", player.m_274421_());
        result.put("method", "native ordinary player movement through every stair lane, opened doors, apartments, balconies and shared/service roof; all bedroom/fridge/roof inventories sampled, reopened and transferred; doors/inventories restored");
        return result;
    }

    /**
     * Returns 2 because the route is walked out and back.
     */
    private static int walk(ServerPlayer player, Home home, int ax, int ay, int az, int bx, int by, int bz) {
        Vec3 a = home.feet(ax, ay, az), b = home.feet(bx, by, bz);
        StairWalkingProbe.walk(player, a, b); StairWalkingProbe.walk(player, b, a); return 2;
    }

    /**
     * Checks one container and returns 1 for the menuTransfers total. The block entity and the
     * block must both be storage types, and the loot table is resolved with the block's generated
     * table. Kitchen, roof_tools and clothing must match fixed tables, while bedroom only needs a
     * non-null one.
     */
    private static int inventory(ServerLevel level, ServerPlayer player, BlockPos pos, Vec3 feet, String role, Map<String, Set<String>> samples) {
        if (!(level.m_7702_(pos) instanceof StorageBlockEntity storage) || !(level.m_8055_(pos).m_60734_() instanceof StorageBlock generated)) {
            throw new IllegalStateException("Missing housing inventory " + pos);
        }
        ResourceLocation table = storage.lootTable(generated.generatedLootTable());
        if (table == null || (role.equals("kitchen") && !table.toString().equals("lastdays:storage/fridge")) || (role.equals("roof_tools") && !table.toString().equals("lastdays:storage/tools_utility")) || (role.equals("clothing") && !table.toString().equals("lastdays:storage/residential_clothing"))) throw new IllegalStateException("Wrong housing role loot table " + pos);
        // Snapshot of the container before sampling; every sample starts from it, and the finally
        // block writes it back.
        CompoundTag persisted = storage.m_187482_();
        boolean transferred = false;
        try {
            Set<String> items = samples.computeIfAbsent(role + "/" + table, ignored -> new TreeSet<>());
            for (int sample = 0; sample < 16; sample++) {
                storage.m_142466_(persisted);
                storage.tryGenerateLoot(level, table);
                CompoundTag first = storage.m_187482_();
                storage.tryGenerateLoot(level, table);
                // Generating a second time must leave the saved tag identical; otherwise reopening
                // would reroll the contents.
                if (!first.equals(storage.m_187482_())) throw new IllegalStateException("Housing reopen rerolled loot " + pos);
                int visible = -1;
                // Items from all 27 slots join the set for this role and table. visible ends as
                // the highest non-empty slot, or -1 when the sample is empty.
                for (int slot = 0; slot < 27; slot++) {
                    ItemStack stack = storage.inventory().m_8020_(slot);
                    if (!stack.m_41619_()) {
                        items.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
                        visible = slot;
                    }
                }
                // Only the first non-empty sample takes an item. Any change this makes to the
                // container is overwritten when the next sample or the finally block reloads the
                // snapshot.
                if (visible >= 0 && !transferred) {
                    InventoryTransferProbe.take(storage, player, feet, visible);
                    transferred = true;
                }
            }
            // At least one of the 16 samples must contain an item.
            if (!transferred) throw new IllegalStateException("All housing loot samples empty " + pos);
        } finally {
            storage.m_142466_(persisted); storage.m_6596_();
            // The restored tag must equal the snapshot, and a throw here takes the place of any
            // earlier exception.
            if (!persisted.equals(storage.m_187482_())) throw new IllegalStateException("Housing inventory restoration failed " + pos);
        }
        return 1;
    }
}
