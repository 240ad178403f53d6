// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EnchantmentTableBlock extends Block {
    // Where bookshelves count: two blocks out on the 5x5 ring, at the table's level and one above.
    public static final List<BlockPos> f_207902_ = BlockPos.m_121990_(new BlockPos(-2, 0, -2), new BlockPos(2, 1, 2))
            .filter(p -> Math.abs(p.m_123341_()) == 2 || Math.abs(p.m_123343_()) == 2).map(BlockPos::m_7949_).toList();

    public EnchantmentTableBlock(BlockBehaviour.Properties properties) { super(properties.m_60955_()); }

    @Override public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        // The real table takes its menu title from its block entity's custom name when one is set;
        // with no block entity here, the title is always container.enchant.
        return new SimpleMenuProvider((id, inventory, player) -> new EnchantmentMenu(id, inventory, ContainerLevelAccess.m_39289_(level, pos)), Component.m_237115_("container.enchant"));
    }
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        player.m_5893_(m_7246_(state, level, pos));
        return InteractionResult.CONSUME;
    }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return m_49796_(0, 0, 0, 16, 12, 16); }
}
