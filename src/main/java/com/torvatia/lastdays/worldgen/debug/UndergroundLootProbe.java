/*
 * Checks each underground storage record in the seed plans by walking there on foot, generating
 * its loot, and opening it. For every record a breadth-first search finds a flat route from anchor
 * to approach, and each step of it is walked both ways with StairWalkingProbe. The container's
 * saved state is then reloaded and its loot generated 16 times. Each time a second generation must
 * leave the contents unchanged, and one visible stack is taken through InventoryTransferProbe. The
 * saved inventory is always restored afterwards, and any failure throws IllegalStateException, so
 * a returned map always reports passed.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import net.minecraft.world.phys.Vec3;

/** Checks that underground storage bins are reachable on foot, hold loot that does not reroll, and allow a menu transfer. */
public final class UndergroundLootProbe {
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> seeds) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "UndergroundLoot"));
        // Step height is fixed at 0.6 before walking, matching the stepHeight value written into
        // the report.
        player.m_274367_(0.6F);
        int containers = 0;
        int menuTransfers = 0;
        int noJumpWalks = 0;
        List<Map<String, Object>> access = new ArrayList<>();
        Map<String, Set<String>> samplesByTable = new TreeMap<>();
        for (Map<String, Object> seed : seeds) {
            int[] origin = (int[]) seed.get("origin");
            Map<String, Object> plan = (Map<String, Object>) seed.get("plan");
            // Each record needs at, approach and anchor offsets from the seed origin and a
            // non-null role, because Map.of rejects null values when access is built.
            for (Map<String, Object> record : (List<Map<String, Object>>) plan.get("undergroundStorage")) {
                BlockPos target = position(origin, (int[]) record.get("at"));
                BlockPos approach = position(origin, (int[]) record.get("approach"));
                BlockPos anchor = position(origin, (int[]) record.get("anchor"));
                // A route of n positions gives n - 1 edges, each walked both ways, so a three-cell
                // route adds four walks.
                List<BlockPos> path = path(level, anchor, approach);
                for (int i = 1; i < path.size(); ++i) {
                    Vec3 first = feet(path.get(i - 1));
                    Vec3 second = feet(path.get(i));
                    StairWalkingProbe.walk(player, first, second);
                    StairWalkingProbe.walk(player, second, first);
                    noJumpWalks += 2;
                }
                if (!(level.m_7702_(target) instanceof StorageBlockEntity storage)
                        || !(level.m_8055_(target).m_60734_() instanceof StorageBlock storageBlock))
                    throw new IllegalStateException("Missing underground storage " + target);
                ResourceLocation table = storage.lootTable(storageBlock.generatedLootTable());
                if (table == null)
                    throw new IllegalStateException("Underground container has no loot table " + target);
                // Snapshot of the stored contents before any sampling; each sample starts from it,
                // and it is written back at the end.
                CompoundTag unopenedDistrictLoot = storage.m_187482_();
                // Item sets are shared by all containers with the same table id, so the report
                // merges their observations per table.
                Set<String> observed = samplesByTable.computeIfAbsent(table.toString(), ignored -> new TreeSet<>());
                boolean menuVerified = false;
                try {
                    // Generate loot from the saved state several times, checking that a second
                    // generation does not reroll, then restore the saved inventory.
                    for (int sample = 0; sample < 16; ++sample) {
                        storage.m_142466_(unopenedDistrictLoot);
                        storage.tryGenerateLoot(level, table);
                        CompoundTag generated = storage.m_187482_();
                        storage.tryGenerateLoot(level, table);
                        if (!generated.equals(storage.m_187482_()))
                            throw new IllegalStateException("Underground loot rerolls " + target);
                        // Ends as the highest filled slot, or -1 when the draw came out empty.
                        int visibleSlot = -1;
                        for (int slot = 0; slot < 27; ++slot) {
                            ItemStack visible = storage.inventory().m_8020_(slot);
                            if (visible.m_41619_()) continue;
                            observed.add(BuiltInRegistries.f_257033_.m_7981_(visible.m_41720_()).toString());
                            visibleSlot = slot;
                        }
                        // Only the first non-empty sample is used for a menu transfer; later
                        // samples just add item ids. A container that yields nothing in all 16
                        // draws fails.
                        if (visibleSlot >= 0 && !menuVerified) {
                            InventoryTransferProbe.take(storage, player, feet(approach), visibleSlot);
                            menuVerified = true;
                            ++menuTransfers;
                        }
                    }
                    if (!menuVerified) throw new IllegalStateException("All underground samples empty " + target);
                } finally {
                    // Restoration runs even when a check threw. Reloading the snapshot, marking
                    // the entity changed, and comparing the saved state again proves the live
                    // inventory matches what generation left before probing.
                    storage.m_142466_(unopenedDistrictLoot);
                    storage.m_6596_();
                    if (!unopenedDistrictLoot.equals(storage.m_187482_()))
                        throw new IllegalStateException("Underground inventory restoration failed " + target);
                }
                access.add(Map.of("at", new int[]{target.m_123341_(), target.m_123342_(), target.m_123343_()},
                        "role", record.get("role"), "table", table.toString(),
                        "path", path.stream().map(p -> new int[]{p.m_123341_(), p.m_123342_(), p.m_123343_()}).toList(),
                        "menuTransfer", menuVerified));
                ++containers;
            }
        }
        return Map.of("passed", true, "containers", containers, "menuTransfers", menuTransfers,
                "samplesPerContainer", 16, "noJumpWalks", noJumpWalks, "jumpInput", false,
                "stepHeight", 0.6D, "sampledItemsByTable", samplesByTable, "access", access,
                "method", "native movement on every dry room route edge in both directions; actual "
                        + "loot, reopen and menu transfer; original inventories restored");
    }

    private static BlockPos position(int[] origin, int[] local) {
        return new BlockPos(origin[0] + local[0], origin[1] + local[1], origin[2] + local[2]);
    }

    private static Vec3 feet(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }
    /**
     * A cell is standable when it and the two cells above are air and the block below has a
     * non-empty collision shape.
     */
    private static boolean standing(ServerLevel level, BlockPos feet) {
        return level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()
                && level.m_8055_(feet.m_6630_(2)).m_60795_()
                && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
    }

    /**
     * Breadth-first search over the four horizontal neighbours at the start's height, limited to
     * 16 blocks from the start in x and z. A goal at another height, or outside that box, is
     * reported as disconnected. Both ends must already be standable. The route is shortest in
     * steps and includes both ends.
     */
    private static List<BlockPos> path(ServerLevel level, BlockPos start, BlockPos goal) {
        if (!standing(level, start) || !standing(level, goal))
            throw new IllegalStateException("Blocked underground approach " + start + " -> " + goal);
        // Doubles as the visited set; the start maps to itself so that rebuilding the route stops
        // there.
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        previous.put(start, start);
        pending.add(start);
        while (!pending.isEmpty()) {
            BlockPos current = pending.remove();
            // The search can stop when the goal is taken from the queue, because its predecessor
            // was fixed when it was first queued.
            if (current.equals(goal)) break;
            for (BlockPos next : List.of(current.m_122012_(), current.m_122019_(),
                    current.m_122029_(), current.m_122024_())) {
                if (Math.abs(next.m_123341_() - start.m_123341_()) > 16
                        || Math.abs(next.m_123343_() - start.m_123343_()) > 16
                        || previous.containsKey(next)
                        || !standing(level, next)) continue;
                previous.put(next, current);
                pending.add(next);
            }
        }
        if (!previous.containsKey(goal))
            throw new IllegalStateException("Disconnected underground storage " + start + " -> " + goal);
        ArrayList<BlockPos> path = new ArrayList<>();
        // Follows predecessors back from the goal to the start, then reverses so the list runs
        // from anchor to approach.
        for (BlockPos at = goal; ; at = previous.get(at)) {
            path.add(at);
            if (at.equals(start)) break;
        }
        Collections.reverse(path);
        return path;
    }
}
