/*
 * Places one storage block, drawn from a catalog list, at the feature origin and flags its block
 * entity as a world container. It sometimes scatters up to three debris blocks around it. A roll
 * against ROLL and a site check both gate placement. The random draws happen in a fixed order, so
 * reordering them changes what a given seed produces.
 */
package com.torvatia.lastdays.world.feature;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.registry.BlockRegistryCatalog;
import com.torvatia.lastdays.registry.LDBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class AbandonedCacheFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Both id lists are built once at class load from BlockRegistryCatalog, and every id must be a
     * key of LDBlocks.BLOCKS_BY_NAME.
     */
    private static final List<String> CACHE_BLOCKS = BlockRegistryCatalog.abandonedCacheEntries().stream()
            .map(BlockRegistryCatalog.Entry::id)
            .toList();
    private static final List<String> DEBRIS_BLOCKS = BlockRegistryCatalog.abandonedCacheDebrisEntries().stream()
            .map(BlockRegistryCatalog.Entry::id)
            .toList();
    /**
     * Placement goes ahead only when m_188503_(1000) returns a value below 560.
     */
    private static final int ROLL = 560;

    public AbandonedCacheFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockPos ground = context.m_159777_().m_7495_();
        BlockPos cachePos = context.m_159777_();

        // The roll is drawn before the site check, so it is consumed even when the site turns out
        // unsuitable.
        if (random.m_188503_(1000) >= ROLL || !isSuitable(level, ground, cachePos)) {
            return false;
        }

        BlockState cache = randomCacheBlock(random);
        level.m_7731_(cachePos, cache, 2);
        // Only a StorageBlockEntity is marked; any other block entity, or none, is left untouched.
        if (level.m_7702_(cachePos) instanceof StorageBlockEntity storage) {
            storage.markWorldContainer();
        }

        // Debris does not affect the result: true is returned as soon as the cache is set.
        if (random.m_188499_()) {
            scatterDebris(level, random, ground);
        }

        return true;
    }

    private static boolean isSuitable(WorldGenLevel level, BlockPos ground, BlockPos cachePos) {
        if (!level.m_8055_(cachePos).m_60795_() || !level.m_8055_(cachePos.m_7494_()).m_60795_()) {
            return false;
        }
        BlockState groundState = level.m_8055_(ground);
        return groundState.m_60783_(level, ground, Direction.UP)
                && !groundState.m_60713_(Blocks.f_50752_)
                && !groundState.m_278721_();
    }

    private static BlockState randomCacheBlock(RandomSource random) {
        return randomBlock(CACHE_BLOCKS, random);
    }

    private static void scatterDebris(WorldGenLevel level, RandomSource random, BlockPos center) {
        // One debris state is picked per cache and reused for all three attempts. It falls back to
        // Blocks.f_50652_ when m_188499_ returns false or the list is empty.
        BlockState debris = random.m_188499_() && !DEBRIS_BLOCKS.isEmpty()
                ? randomBlock(DEBRIS_BLOCKS, random)
                : Blocks.f_50652_.m_49966_();
        // Failed attempts are not retried, so between zero and three blocks land, and two attempts
        // may pick the same column.
        for (int i = 0; i < 3; i++) {
            BlockPos pos = center.m_7918_(random.m_188503_(5) - 2, 0, random.m_188503_(5) - 2);
            BlockPos above = pos.m_7494_();
            if (level.m_8055_(above).m_60795_()
                    && level.m_8055_(pos).m_60783_(level, pos, Direction.UP)) {
                level.m_7731_(above, debris, 2);
            }
        }
    }

    private static BlockState randomBlock(List<String> blockIds, RandomSource random) {
        if (blockIds.isEmpty()) {
            return Blocks.f_50652_.m_49966_();
        }
        String name = blockIds.get(random.m_188503_(blockIds.size()));
        return LDBlocks.BLOCKS_BY_NAME.get(name).get().m_49966_();
    }
}
