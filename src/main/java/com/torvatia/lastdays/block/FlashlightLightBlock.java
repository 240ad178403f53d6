/*
 * A light block whose lifetime depends on FlashlightLighting. Each time the server calls it, it
 * asks whether its position is still retained. If not, it passes its position to level.m_7471_. If
 * it is, it hands pos, this block and a delay of 20 to level.m_186460_.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.gameplay.FlashlightLighting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class FlashlightLightBlock extends LamppostLightBlock {
    public FlashlightLightBlock(BlockBehaviour.Properties properties) {
        super(properties.m_280170_().m_222994_());
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!FlashlightLighting.retained(level, pos)) level.m_7471_(pos, false);
        else level.m_186460_(pos, this, 20);
    }
}
