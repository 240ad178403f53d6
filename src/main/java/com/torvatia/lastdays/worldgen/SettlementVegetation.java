/*
 * Decides deterministically, from a seed and a column position, whether to place vegetation above
 * a ground block, and which kind. A hash of the position and seed picks the outcome. The outcome
 * is either a tree on a sparse 8x8 grid, a single leaves block, one of four ground plants, or
 * nothing. Before anything is written, place checks the column with exposed. Trees and the leaves
 * block also need clearPatch to approve a 5x5 area; tree then writes the trunk and canopy.
 */
package com.torvatia.lastdays.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

final class SettlementVegetation {
    private SettlementVegetation() {}

    static void place(ChunkAccess chunk, long seed, int x, int groundY, int z, boolean woody) {
        BlockPos ground = new BlockPos(x, groundY, z);
        if (!chunk.m_8055_(ground).m_60713_(Blocks.f_50440_)
                || !chunk.m_8055_(ground.m_7494_()).m_60795_()
                || !exposed(chunk, ground)) return;
        // The same seed and position always give the same hash, so regenerating a chunk reproduces
        // the same vegetation.
        long hash = Mth.m_14057_(ground) ^ seed;
        // Folding in the high bits before taking the remainder yields a roll in 0..99.
        int roll = Math.floorMod(hash ^ (hash >>> 29), 100);
        // At most one tree slot per 8x8 block cell.
        boolean treeCell = woody
                && Math.floorMod(x, 8) == 4
                && Math.floorMod(z, 8) == 4
                && Math.floorMod(hash ^ (hash >>> 17), 4) == 0;
        // If the tree cell fails its 6-high patch check, control falls through to the leaves and
        // plant branches rather than placing nothing.
        if (treeCell && clearPatch(chunk, ground, 6)) {
            tree(chunk, ground, (hash & 1L) == 0);
        } else if (woody && roll < 3 && clearPatch(chunk, ground, 1)) {
            chunk.m_6978_(ground.m_7494_(), Blocks.f_50050_.m_49966_()
                            .m_61124_(LeavesBlock.f_54419_, true),
                    false);
        } else if (roll < 38) {
            // Roll bands: 0-4 give f_50111_, 5-6 give f_50112_, 7-14 give f_50035_, and 15-37 give
            // f_50034_. Rolls 38-99 place nothing, and rolls 0-2 reach this branch only when the
            // leaves block was not placed.
            Block plant = roll < 5 ? Blocks.f_50111_
                    : roll < 7 ? Blocks.f_50112_
                    : roll < 15 ? Blocks.f_50035_
                    : Blocks.f_50034_;
            chunk.m_6978_(ground.m_7494_(), plant.m_49966_(), false);
        }
    }

    private static boolean exposed(ChunkAccess chunk, BlockPos ground) {
        // The heightmap is indexed by chunk-local coordinates, hence the mask with 15.
        int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG,
                ground.m_123341_() & 15, ground.m_123343_() & 15);
        // Every block from just above the ground up to the surface height must pass the check.
        // When the surface is at or below ground level the loop is skipped and the column counts
        // as exposed.
        for (int y = ground.m_123342_() + 1; y <= surface; y++) {
            BlockState state = chunk.m_8055_(new BlockPos(ground.m_123341_(), y, ground.m_123343_()));
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_)) return false;
        }
        return true;
    }

    private static boolean clearPatch(ChunkAccess chunk, BlockPos ground, int height) {
        // The checked 5x5 patch must lie entirely inside this chunk.
        int lx = ground.m_123341_() & 15;
        int lz = ground.m_123343_() & 15;
        // Requiring a local coordinate between 2 and 13 keeps the ±2 neighbourhood inside the
        // 0..15 range of this chunk.
        if (lx < 2 || lx > 13 || lz < 2 || lz > 13
                || ground.m_123342_() + height >= chunk.m_151558_()) return false;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos base = ground.m_7918_(dx, 0, dz);
                if (!chunk.m_8055_(base).m_60713_(Blocks.f_50440_)) return false;
                for (int y = 1; y <= height; y++) {
                    BlockState state = chunk.m_8055_(base.m_6630_(y));
                    // The four plant blocks that place itself puts down are tolerated, so plants
                    // placed earlier do not block a later tree or leaves block.
                    if (!state.m_60795_()
                            && !state.m_60713_(Blocks.f_50034_)
                            && !state.m_60713_(Blocks.f_50035_)
                            && !state.m_60713_(Blocks.f_50111_)
                            && !state.m_60713_(Blocks.f_50112_)) return false;
                }
            }
        }
        return true;
    }

    private static void tree(ChunkAccess chunk, BlockPos ground, boolean birch) {
        BlockState log = (birch ? Blocks.f_50001_ : Blocks.f_49999_).m_49966_();
        BlockState leaves = (birch ? Blocks.f_50052_ : Blocks.f_50050_).m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true);
        for (int y = 1; y <= 4; y++) chunk.m_6978_(ground.m_6630_(y), log, false);
        for (int y = 3; y <= 6; y++) {
            // Leaves layers 3-5 use radius 2 and the top layer 6 uses radius 1. At radius 2 the
            // four corners (|dx|+|dz| = 4 > 3) are cut; at radius 1 nothing is cut.
            int radius = y == 6 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The centre is skipped up to y=4 because the trunk occupies it there, while
                    // y=5 and y=6 receive leaves in the centre.
                    if (Math.abs(dx) + Math.abs(dz) > radius + 1 || (dx == 0 && dz == 0 && y <= 4)) continue;
                    chunk.m_6978_(ground.m_7918_(dx, y, dz), leaves, false);
                }
            }
        }
    }
}
