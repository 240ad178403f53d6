// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty f_51478_ = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_51478_, Direction.NORTH).m_61124_(f_51479_, ChestType.SINGLE));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_51478_, f_51479_); }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return m_49796_(1, 0, 1, 15, 14, 15); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_51478_, rotation.m_55954_(state.m_61143_(f_51478_))); }

    // The chest's inventory, joined with its partner half for a double chest.
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // The real method returns null when a chest half is blocked from above or by a sitting
        // cat, unless ignoreBlocked is set; here ignoreBlocked and the block argument are ignored
        // and nothing is ever blocked.
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity chest)) return null;
        ChestType type = state.m_61143_(f_51479_);
        if (type == ChestType.SINGLE) return chest;
        Direction facing = state.m_61143_(f_51478_);
        BlockPos other = pos.m_121945_(type == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_());
        if (!(level.m_7702_(other) instanceof ChestBlockEntity partner)) return chest;
        return type == ChestType.RIGHT ? new Joined(chest, partner) : new Joined(partner, chest);
    }

    @Override public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return this == Blocks.f_50325_ ? Math.min(15, ChestBlockEntity.m_59086_(level, pos)) : 0;
    }

    // A double chest shows both halves in one six-row menu.
    @Override public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        Container both = m_51511_(this, state, level, pos, false);
        // A double chest is always titled container.chestDouble here, whereas the real one shows a
        // half's custom name when one is set.
        return both instanceof Joined ? new net.minecraft.world.SimpleMenuProvider((id, inventory, player) -> net.minecraft.world.inventory.ChestMenu.m_39246_(id, inventory, both),
            net.minecraft.network.chat.Component.m_237115_("container.chestDouble")) : super.m_7246_(state, level, pos);
    }

    // Opens the block's menu on the server.
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Unlike the real chest, opening awards no statistic and does not anger nearby piglins.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        MenuProvider menu = m_7246_(state, level, pos);
        if (menu != null) player.m_5893_(menu);
        return InteractionResult.CONSUME;
    }

    // Two chest halves seen as one inventory, the first half's slots first.
    private record Joined(Container first, Container second) implements Container {
        private Container of(int slot) { return slot < first.m_6643_() ? first : second; }
        private int at(int slot) { return slot < first.m_6643_() ? slot : slot - first.m_6643_(); }
        @Override public int m_6643_() { return first.m_6643_() + second.m_6643_(); }
        @Override public boolean m_7983_() { return first.m_7983_() && second.m_7983_(); }
        @Override public ItemStack m_8020_(int slot) { return of(slot).m_8020_(at(slot)); }
        @Override public ItemStack m_7407_(int slot, int amount) { return of(slot).m_7407_(at(slot), amount); }
        @Override public ItemStack m_8016_(int slot) { return of(slot).m_8016_(at(slot)); }
        @Override public void m_6836_(int slot, ItemStack stack) { of(slot).m_6836_(at(slot), stack); }
        @Override public void m_6596_() { first.m_6596_(); second.m_6596_(); }
        @Override public boolean m_6542_(Player player) { return first.m_6542_(player) && second.m_6542_(player); }
        @Override public void m_6211_() { first.m_6211_(); second.m_6211_(); }
        @Override public void m_5856_(Player player) { first.m_5856_(player); second.m_5856_(player); }
        @Override public void m_5785_(Player player) { first.m_5785_(player); second.m_5785_(player); }
    }
}
