// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EnchantmentTableBlock extends Block {
    // Where bookshelves count: two blocks out on the 5x5 ring, at the table's level and one above.
    public static final List<BlockPos> f_207902_ = BlockPos.m_121990_(new BlockPos(-2, 0, -2), new BlockPos(2, 1, 2))
            .filter(p -> Math.abs(p.m_123341_()) == 2 || Math.abs(p.m_123343_()) == 2).map(BlockPos::m_7949_).toList();

    public EnchantmentTableBlock(BlockBehaviour.Properties properties) { super(properties.m_60955_()); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return m_49796_(0, 0, 0, 16, 12, 16); }
}
