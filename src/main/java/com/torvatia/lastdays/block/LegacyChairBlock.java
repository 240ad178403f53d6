/*
 * A seat block. On a server click that isn't skipped, it spawns a ChairSeatEntity at the chair's
 * position and passes it to player.m_7998_. Clients only report success.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.entity.ChairSeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Right-click seat backed by a ChairSeatEntity the player rides. */
public final class LegacyChairBlock extends LegacyModelBlock {
    public LegacyChairBlock(BlockBehaviour.Properties properties, RenderShape renderShape,
                            VoxelShape shape) {
        this(properties, renderShape, shape, null);
    }

    public LegacyChairBlock(BlockBehaviour.Properties properties, RenderShape renderShape,
                            VoxelShape shape, String geometryId) {
        super(properties, renderShape, shape, geometryId);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // When player.m_6144_ returns true the click passes, so other handling can take it.
        if (player.m_6144_()) return InteractionResult.PASS;
        // The client returns SUCCESS without creating anything, because the seat is spawned only
        // by the server code below.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // If ChairSeatEntity.isOccupied already finds a seat here, no second seat is spawned, and
        // CONSUME keeps the click from falling through.
        if (ChairSeatEntity.isOccupied(level, pos)) return InteractionResult.CONSUME;
        // The seat is added to the server level before it is passed to the player at the next
        // step.
        ChairSeatEntity seat = new ChairSeatEntity(level, pos);
        ((ServerLevel) level).m_7967_(seat);
        player.m_7998_(seat, true);
        return InteractionResult.CONSUME;
    }
}
