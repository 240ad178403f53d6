/*
 * Decides whether a polar bear may spawn. It requires the pnw:pnw_mountains biome, a raw
 * brightness above 8, and a block below that is one of a fixed set of stone, gravel, soil, snow or
 * ice blocks.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Pure, fail-closed Winter Highlands animal policy. */
public final class WinterWildlife {
    private WinterWildlife() {}

    public static boolean ground(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.GRAVEL) || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL) || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE);
    }

    public static boolean coldMountainSpawn(EntityType<PolarBear> type, ServerLevelAccessor world,
                                            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // A biome holder without a key maps to false, so unkeyed biomes never allow a spawn.
        boolean winter = world.getBiome(pos).unwrapKey()
                .map(key -> key.location().equals(ResourceLocation.parse("pnw:pnw_mountains")))
                .orElse(false);
        // With a darkening amount of 0, the larger of sky and block light counts, so open-sky
        // positions pass at any time of day.
        return winter && world.getRawBrightness(pos, 0) > 8
                && ground(world.getBlockState(pos.below()));
    }
}
