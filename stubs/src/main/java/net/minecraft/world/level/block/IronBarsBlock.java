// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Iron bars and panes with only the four arm properties; unlike vanilla, where these blocks can be
 * waterlogged, this stub has no waterlogged state, so bars here never hold water.
 */
public class IronBarsBlock extends Block {
    public static final BooleanProperty f_52309_ = BlockStateProperties.f_61368_;
    public static final BooleanProperty f_52311_ = BlockStateProperties.f_61370_;
    private static final BooleanProperty EAST = BlockStateProperties.f_61369_, WEST = BlockStateProperties.f_61371_;

    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        m_49959_(m_49966_().m_61124_(f_52309_, false).m_61124_(f_52311_, false).m_61124_(EAST, false).m_61124_(WEST, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52309_, EAST, f_52311_, WEST); }

    private static BooleanProperty arm(Direction side) {
        return switch (side) { case NORTH -> f_52309_; case SOUTH -> f_52311_; case EAST -> EAST; default -> WEST; };
    }

    // An arm reaches a neighbour that is bars or glass pane, or that offers a full face.
    @Override public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (side.m_122434_() == Direction.Axis.Y) return state;
        // Walls are not checked here, whereas vanilla bars also connect to any block in the walls
        // tag.
        return state.m_61124_(arm(side), neighbour.m_60734_() instanceof IronBarsBlock || neighbour.m_60783_(level, neighbourPos, side.m_122424_()));
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = m_49796_(7, 0, 7, 9, 16, 9);
        if (state.m_61143_(f_52309_)) shape = Shapes.m_83148_(shape, m_49796_(7, 0, 0, 9, 16, 7), BooleanOp.f_82695_);
        if (state.m_61143_(f_52311_)) shape = Shapes.m_83148_(shape, m_49796_(7, 0, 9, 9, 16, 16), BooleanOp.f_82695_);
        if (state.m_61143_(EAST)) shape = Shapes.m_83148_(shape, m_49796_(9, 0, 7, 16, 16, 9), BooleanOp.f_82695_);
        if (state.m_61143_(WEST)) shape = Shapes.m_83148_(shape, m_49796_(0, 0, 7, 7, 16, 9), BooleanOp.f_82695_);
        return shape;
    }
}
