/*
 * Defines a slim beacon block tied to the story flow in StoryService. A server player placing it,
 * or using it while the story marker does not match this position and dimension, records it as the
 * beacon, and use then opens the RescueBeaconBlockEntity screen. The entity's reagents are dropped
 * when the block is replaced by another block.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.block.entity.RescueBeaconBlockEntity;
import com.torvatia.lastdays.gameplay.StoryProgress;
import com.torvatia.lastdays.gameplay.StoryService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class RescueBeaconBlock extends Block implements EntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");
    /**
     * A 10-by-10 column centred in the cell and full height, returned by m_5940_ for every state.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 16, 13);

    public RescueBeaconBlock(BlockBehaviour.Properties properties) {
        // ACTIVE is registered in m_7926_ and starts false; nothing in this class sets it true.
        super(properties); m_49959_(f_49792_.m_61090_().m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(ACTIVE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity entity, ItemStack stack) {
        // Only ServerPlayer placers are recorded, with the placer's m_6350_() value; any other
        // placer leaves the story untouched.
        if (entity instanceof ServerPlayer player) StoryService.placeBeacon(player, pos, entity.m_6350_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RescueBeaconBlockEntity(pos, state);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Reagents drop only when the block changes to another type; super.m_6810_ shares the line
        // but sits outside the if, so it runs on every call.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof RescueBeaconBlockEntity beacon)
            Containers.m_19002_(level, pos, beacon.reagents); super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand and client calls do nothing here but still return m_19078_ for their side.
        if (player instanceof ServerPlayer server && hand == InteractionHand.MAIN_HAND) {
            StoryProgress story = StoryService.progress(server);
            // Re-records the beacon when the story has no marker, the marker is another position,
            // or its landing dimension string differs from this level's dimension id; the screen
            // opens either way.
            if (story.marker() == null || !story.marker().equals(pos) || !story.landingDimension().equals(level.m_46472_().m_135782_().toString()))
                StoryService.placeBeacon(server, pos, player.m_6350_());
            if (level.m_7702_(pos) instanceof RescueBeaconBlockEntity beacon)
                NetworkHooks.openScreen(server, beacon, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
