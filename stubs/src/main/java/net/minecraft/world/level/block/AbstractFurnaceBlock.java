// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    /**
     * Only the facing property exists here; vanilla furnaces also carry a LIT property.
     */
    public static final DirectionProperty f_48683_ = HorizontalDirectionalBlock.f_54117_;

    protected AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_48683_, Direction.NORTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_48683_); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    /**
     * Every subclass gets a plain furnace entity here; in vanilla each furnace kind supplies its
     * own.
     */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks any furnace entity without matching the block entity type, unlike vanilla's
        // type-checked ticker.
        return level.f_46443_ ? null : (l, p, s, e) -> { if (e instanceof AbstractFurnaceBlockEntity f) AbstractFurnaceBlockEntity.m_155013_(l, p, s, f); };
    }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_48683_, rotation.m_55954_(state.m_61143_(f_48683_))); }

    // Opens the block's menu on the server.
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        MenuProvider menu = m_7246_(state, level, pos);
        if (menu != null) player.m_5893_(menu);
        return InteractionResult.CONSUME;
    }
}
