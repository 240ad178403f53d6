/*
 * Lets a pump block fill containers or be drunk from, trying the held-item cases in a fixed order
 * where the first match wins. Filling and its sound run only on the server, while both sides
 * return m_19078_ of their own side flag.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.gameplay.NativeWaterBottles;
import com.torvatia.lastdays.gameplay.SurvivalDrinking;
import com.torvatia.lastdays.item.RefillableWaterItem;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LegacyWaterPumpBlock extends LegacyModelBlock {
    public LegacyWaterPumpBlock(BlockBehaviour.Properties properties, RenderShape render, VoxelShape shape, String geometry) {
        super(properties, render, shape, geometry);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // If m_7966_ refuses this player at pos, nothing else runs and PASS is returned.
        if (!level.m_7966_(player, pos)) return InteractionResult.PASS;
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_150930_(Items.f_42590_)) {
            if (!level.f_46443_) {
                NativeWaterBottles.fill(player, hand, false);
                level.m_5594_(null, pos, SoundEvents.f_11770_, SoundSource.PLAYERS, 0.5f, 1f);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Only refillable items not yet filled qualify; they are filled and then cleaned, while a
        // full one falls through to the checks below.
        if (stack.m_41720_() instanceof RefillableWaterItem && !RefillableWaterItem.filled(stack)) {
            if (!level.f_46443_) {
                RefillableWaterItem.fill(stack);
                RefillableWaterItem.clean(stack);
                level.m_5594_(null, pos, SoundEvents.f_11770_, SoundSource.PLAYERS, 0.5f, 1f);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // An empty hand drinks only when SurvivalDrinking.drink returns true; otherwise, and for
        // any other item, PASS is returned.
        if (stack.m_41619_() && SurvivalDrinking.drink(level, pos, player)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }
}
