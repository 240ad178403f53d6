/*
 * A lamppost that, when placed on the server, sets a LAMPPOST_LIGHT default state at a fixed
 * offset from its own position. When it is removed in favour of a different block, it clears that
 * light. Both steps find the light's position through lightPos, so they always look at the same
 * spot.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.registry.LDBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Lamppost that keeps an invisible light block above its top. */
public final class LegacyLamppostBlock extends LegacyModelBlock {
    public LegacyLamppostBlock(BlockBehaviour.Properties properties, RenderShape renderShape,
                               VoxelShape shape) {
        this(properties, renderShape, shape, null);
    }

    public LegacyLamppostBlock(BlockBehaviour.Properties properties, RenderShape renderShape,
                               VoxelShape shape, String geometryId) {
        super(properties, renderShape, shape, geometryId);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.f_46443_) {
            BlockPos lightPos = lightPos(pos);
            BlockState lightState = LDBlocks.LAMPPOST_LIGHT.get().m_49966_();
            // The light is written only when m_46859_ holds for that position or a lamppost light
            // is already there, so no other block is replaced. If nothing is written, the lamppost
            // simply has no light.
            if (level.m_46859_(lightPos) ||
                    level.m_8055_(lightPos).m_60713_(LDBlocks.LAMPPOST_LIGHT.get())) {
                level.m_7731_(lightPos, lightState, 3);
            }
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState newState, boolean movedByPiston) {
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_) {
            BlockPos lightPos = lightPos(pos);
            // The light is removed only if it is still a LAMPPOST_LIGHT, so a different block put
            // there later is kept. This runs before super.
            if (level.m_8055_(lightPos).m_60713_(LDBlocks.LAMPPOST_LIGHT.get())) {
                level.m_7471_(lightPos, false);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /**
     * Placement and removal share this offset. If it changes, lights placed at the old offset are
     * no longer found when their lamppost is removed.
     */
    private static final int LIGHT_Y_OFFSET = 7;

    private static BlockPos lightPos(BlockPos pos) {
        return pos.m_6630_(LIGHT_Y_OFFSET);
    }
}
