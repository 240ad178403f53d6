// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_52727_ = BlockStateProperties.OPEN;
    public static final EnumProperty<DoorHingeSide> f_52728_ = BlockStateProperties.DOOR_HINGE;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final BlockSetType type;

    public DoorBlock(BlockBehaviour.Properties properties, BlockSetType type) {
        super(properties.m_60955_());
        this.type = type;
        m_49959_(m_49966_().m_61124_(f_52726_, Direction.NORTH).m_61124_(f_52727_, false).m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    /**
     * Unlike the real door, there is no powered property and no neighbor update here, so redstone
     * never opens it and breaking one half leaves the other.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52730_, f_52726_, f_52727_, f_52728_); }

    public BlockSetType m_278711_() { return type; }

    // Faces the way the placer looks, with room for the upper half; beside a door of this block its hinge takes the far side.
    @Override public BlockState m_5573_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (pos.m_123342_() >= level.m_151558_() - 1 || !level.m_8055_(pos.m_7494_()).m_247087_()) return null;
        Direction facing = context.m_8125_();
        BlockState left = level.m_8055_(pos.m_121945_(facing.m_122428_())), right = level.m_8055_(pos.m_121945_(facing.m_122427_()));
        boolean doorLeft = left.m_60713_(this) && left.m_61143_(f_52730_) == DoubleBlockHalf.LOWER;
        boolean doorRight = right.m_60713_(this) && right.m_61143_(f_52730_) == DoubleBlockHalf.LOWER;
        // The real door also weighs solid neighbors and the click position when choosing the
        // hinge; here only lower door halves beside it count.
        return m_49966_().m_61124_(f_52726_, facing).m_61124_(f_52728_, doorLeft && !doorRight ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT)
            .m_61124_(f_52730_, DoubleBlockHalf.LOWER);
    }

    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        level.m_7731_(pos.m_7494_(), state.m_61124_(f_52730_, DoubleBlockHalf.UPPER), 3);
    }

    // Three pixels thick on the facing's back side when closed; swung to the hinge side when open.
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(f_52726_);
        if (state.m_61143_(f_52727_)) facing = state.m_61143_(f_52728_) == DoorHingeSide.RIGHT ? facing.m_122428_() : facing.m_122427_();
        return switch (facing) {
            case SOUTH -> m_49796_(0, 0, 0, 16, 16, 3);
            case WEST -> m_49796_(13, 0, 0, 16, 16, 16);
            case EAST -> m_49796_(0, 0, 0, 3, 16, 16);
            default -> m_49796_(0, 0, 13, 16, 16, 16);
        };
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!type.f_278463_()) return InteractionResult.PASS;
        m_153165_(player, level, state, pos, !state.m_61143_(f_52727_));
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // Sets both halves open or closed.
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        // The real method sets only this half, with a sound and a game event, and lets the
        // neighbor update change the other; here both halves are set directly and silently.
        if (!state.m_60713_(this) || state.m_61143_(f_52727_) == open) return;
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockPos other = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState half = level.m_8055_(other);
        if (half.m_60713_(this) && half.m_61143_(f_52730_) != state.m_61143_(f_52730_)) level.m_7731_(other, half.m_61124_(f_52727_, open), 10);
    }

    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_52726_, rotation.m_55954_(state.m_61143_(f_52726_))); }
}
