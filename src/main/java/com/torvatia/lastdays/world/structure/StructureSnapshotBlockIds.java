/*
 * Keeps a per-thread on/off flag and a shared two-way cache between short ids and Block objects.
 * modBlock creates one Block per id on first request, an iron door type for "block_iron_door", and
 * records its "lastdays:" id; idFor maps a state's block back to that id. Both methods are
 * synchronized because the maps are shared across threads.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.LegacyIronDoorBlock;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

final class StructureSnapshotBlockIds {
    private static final ThreadLocal<Boolean> ENABLED = ThreadLocal.withInitial(() -> false);
    private static final Map<String, Block> BLOCKS_BY_ID = new LinkedHashMap<>();
    /**
     * Keyed by object identity, so only the exact blocks created in modBlock resolve to an id.
     */
    private static final Map<Block, String> IDS_BY_BLOCK = new IdentityHashMap<>();

    private StructureSnapshotBlockIds() {
    }

    static void enable() {
        ENABLED.set(true);
    }

    static void disable() {
        ENABLED.set(false);
    }

    static boolean isEnabled() {
        return ENABLED.get();
    }

    static synchronized BlockState modBlock(String id) {
        Block block = BLOCKS_BY_ID.computeIfAbsent(id, key -> {
            // Reusing the cached block keeps later idFor lookups matching, since a second instance
            // would have no id.
            Block created = key.equals("block_iron_door") ? new LegacyIronDoorBlock(BlockBehaviour.Properties.m_284310_()) : new Block(BlockBehaviour.Properties.m_284310_());
            IDS_BY_BLOCK.put(created, "lastdays:" + key);
            return created;
        });
        return block.m_49966_();
    }

    static synchronized String idFor(BlockState state) {
        return IDS_BY_BLOCK.get(state.m_60734_());
    }
}
