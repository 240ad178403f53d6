// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty f_153514_ = BlockStateProperties.LEVEL_CAULDRON;

    public LayeredCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        m_49959_(m_49966_().m_61124_(f_153514_, 1));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_153514_); }

    // Using an item on the water cauldron runs the water table's entry for that item.
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.m_21120_(hand);
        // One table serves every instance here; Minecraft's constructor takes each cauldron's own
        // table and a precipitation predicate.
        CauldronInteraction interaction = CauldronInteraction.f_175607_.get(stack.m_41720_());
        return interaction == null ? InteractionResult.PASS : interaction.m_175710_(state, level, pos, player, hand, stack);
    }

    // One level less; the last level leaves an empty cauldron.
    public static void m_153559_(BlockState state, Level level, BlockPos pos) {
        int next = state.m_61143_(f_153514_) - 1;
        // Minecraft also emits a block-change game event here.
        level.m_46597_(pos, next == 0 ? Blocks.f_50256_.m_49966_() : state.m_61124_(f_153514_, next));
    }
}
