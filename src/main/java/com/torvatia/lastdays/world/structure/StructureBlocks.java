/*
 * Turns block identifiers into default block states for structure code, routing mod ids through
 * StructureSnapshotBlockIds when snapshot mode is enabled and through the LDBlocks name map
 * otherwise. block handles namespaced ids, randomPool and placement resolve through
 * BlockRegistryCatalog entries, and storagePlacement turns an authored map entry into a state
 * oriented by facing. Unknown ids, empty pools and malformed storage entries throw exceptions
 * rather than returning a fallback block.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.registry.BlockRegistryCatalog;
import com.torvatia.lastdays.registry.LDBlocks;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

final class StructureBlocks {
    private StructureBlocks() {}

    /**
     * Only states that carry the horizontal facing property are changed; any other state is
     * returned as is, so callers may pass any block.
     */
    static BlockState facing(BlockState state, Direction facing) { var property = HorizontalDirectionalBlock.f_54117_; return state.m_61138_(property) ? state.m_61124_(property, facing) : state; }

    /**
     * Reads int arrays under "at" and "approach" (indexes 0 and 2 are x and z, and y is ignored)
     * plus the "placement" name. The side follows the larger of the x and z gaps, and on a tie the
     * z axis wins. Example: at (4,0,4) with approach (6,0,2) gives dx 2 and dz -2, so NORTH. A
     * missing approach, or one in the same x/z column, throws IllegalArgumentException.
     */
    static BlockState storagePlacement(Map<String, Object> entry) { int[] at = (int[]) entry.get("at"); int[] approach = (int[]) entry.get("approach"); if (approach == null) throw new IllegalArgumentException("Storage needs an authored approach"); int dx = approach[0] - at[0], dz = approach[2] - at[2]; if (dx == 0 && dz == 0) throw new IllegalArgumentException("Storage approach is inside its own cell"); Direction side = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST) : (dz > 0 ? Direction.SOUTH : Direction.NORTH); return facing(placement((String) entry.get("placement")), side); }
    /**
     * In snapshot mode the whole lookup is delegated; otherwise an unregistered name throws
     * IllegalStateException.
     */
    static BlockState modBlock(String id) { if (StructureSnapshotBlockIds.isEnabled()) return StructureSnapshotBlockIds.modBlock(id); var registered = LDBlocks.BLOCKS_BY_NAME.get(id); if (registered == null) throw new IllegalStateException("Unknown Last Days structure block: " + id); return registered.get().m_49966_(); }

    /**
     * Ids in the lastdays namespace go through modBlock using only their path; any other id must
     * exist in the built-in block registry.
     */
    static BlockState block(String id) { var location = ResourceLocation.parse(id); if ("lastdays".equals(location.m_135827_())) return modBlock(location.m_135815_()); var block = BuiltInRegistries.f_256975_.m_6612_(location); if (block.isEmpty()) throw new IllegalStateException("Unknown vanilla structure block: " + id); return block.get().m_49966_(); }

    /**
     * Picks an entry with an index drawn from random, bounded by the pool size, then resolves it
     * like any mod id. An empty pool throws before random is used.
     */
    static BlockState randomPool(String poolId, RandomSource random) { List<BlockRegistryCatalog.Entry> pool = BlockRegistryCatalog.worldgenPoolEntries(poolId); if (pool.isEmpty()) throw new IllegalStateException("Empty Last Days structure block pool: " + poolId); return modBlock(pool.get(random.m_188503_(pool.size())).id()); }

    /**
     * Maps a placement name to its catalog entry's id and resolves that id through modBlock.
     */
    static BlockState placement(String placement) { return modBlock(BlockRegistryCatalog.worldgenPlacementEntry(placement).id()); }
}
