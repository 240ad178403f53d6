// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RailBlock extends Block {
    public static final EnumProperty<RailShape> f_55392_ = BlockStateProperties.RAIL_SHAPE;

    public RailBlock(BlockBehaviour.Properties properties) {
        super(properties.noCollission());
        m_49959_(m_49966_().m_61124_(f_55392_, RailShape.NORTH_SOUTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_55392_); }
    /**
     * This flat box serves every rail shape here; Minecraft uses an 8-high box for ascending rails
     * and adds waterlogged.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return m_49796_(0, 0, 0, 16, 2, 16); }
}
