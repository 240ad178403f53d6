// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LadderBlock extends Block {
    public static final DirectionProperty f_54337_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_54338_ = BlockStateProperties.WATERLOGGED;

    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        m_49959_(m_49966_().m_61124_(f_54337_, Direction.NORTH).m_61124_(f_54338_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54337_, f_54338_); }

    // Thin against the wall it hangs on (the side opposite its facing).
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_54337_)) {
            case SOUTH -> m_49796_(0, 0, 0, 16, 16, 3);
            case WEST -> m_49796_(13, 0, 0, 16, 16, 16);
            case EAST -> m_49796_(0, 0, 0, 3, 16, 16);
            default -> m_49796_(0, 0, 13, 16, 16, 16);
        };
    }

    /**
     * Minecraft's ladder also overrides neighbour updates to turn itself to air when this check
     * fails, and has mirror and placement logic; this stub has none of those overrides.
     */
    @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(f_54337_);
        BlockPos wall = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(wall).m_60783_(level, wall, facing);
    }

    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_54337_, rotation.m_55954_(state.m_61143_(f_54337_))); }
}
