/*
 * A DoorBlock with an extra LOCKED property. A click first needs the STORAGE right from
 * CampAccess. On a locked door, players without f_35937_ are sent to WorldLocks.interact instead
 * of opening it. The open toggle is overridden so the lock also holds for any other caller of
 * m_153165_. Neighbour updates are ignored while the state is locked or ShelterService.lockedDoor
 * reports the position locked.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.gameplay.ShelterService;
import com.torvatia.lastdays.gameplay.WorldLocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/** Vanilla two-block door with a lock state; locked doors only open for creative players. */
public final class LegacyIronDoorBlock extends DoorBlock {
    public LegacyIronDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, BlockSetType.f_271132_);
        // Doors start unlocked. LOCKED is static, so it is already set when this constructor runs,
        // even though it is declared below.
        m_49959_(m_49966_().m_61124_(LOCKED, false));
    }

    public static final BooleanProperty LOCKED = BooleanProperty.m_61465_("locked");

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The door's own properties come from super, and LOCKED is added to them.
        super.m_7926_(builder);
        builder.m_61104_(LOCKED);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // Unlike the bonfire's check, this one runs on both client and server. A denial returns
        // CONSUME, so the door is never toggled.
        if (!CampAccess.check(level, pos, player, CampAccess.Right.STORAGE)) {
            return InteractionResult.CONSUME;
        }
        // A locked door never opens here unless f_35937_ is set. Only a ServerPlayer reaches
        // WorldLocks.interact, and both sides still count the click as handled.
        if (state.m_61143_(LOCKED) && !player.m_150110_().f_35937_) {
            if (player instanceof ServerPlayer server) {
                WorldLocks.interact(server, pos, hand);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        if (!level.f_46443_) {
            // The overridden m_153165_ below is called with the opposite of the current f_52727_
            // value, so the lock check runs again there.
            m_153165_(player, level, state, pos, !state.m_61143_(f_52727_));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos,
                          boolean open) {
        // Any entity that isn't a player, and any player without f_35937_, leaves a locked door
        // unchanged, however the call was reached.
        if (state.m_61143_(LOCKED) &&
                (!(entity instanceof Player player) ||
                        !player.m_150110_().f_35937_)) return;
        super.m_153165_(entity, level, state, pos, open);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block changed,
                        BlockPos fromPos, boolean moving) {
        // DoorBlock's neighbour handling runs only if both the LOCKED state and
        // ShelterService.lockedDoor say the door is unlocked.
        if (!state.m_61143_(LOCKED) && !ShelterService.lockedDoor(level, pos)) {
            super.m_6861_(state, level, pos, changed, fromPos, moving);
        }
    }
}
