/*
 * Turns the furniture model block into a bed-like tent with storage. A plain click opens the
 * TentBlockEntity menu, a click while player.m_6144_() holds tries to sleep, and the OCCUPIED
 * property mirrors bed occupancy. Both paths check CampAccess on the server and end with CONSUME
 * there, while the client returns SUCCESS before any check. CampRules hears of placement and of
 * replacement by another block, which also drops the stored contents; respawning asks TentExit for
 * a spot only where BedBlock.m_49488_ allows it.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.block.entity.TentBlockEntity;
import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.TentExit;
import com.mojang.datafixers.util.Either;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class LegacyTentBlock extends LegacyModelBlock {
    /**
     * Written by setBedOccupied and cleared by trySleep when stale; the shape cache ignores it.
     */
    public static final BooleanProperty OCCUPIED = BooleanProperty.m_61465_("occupied");

    public LegacyTentBlock(BlockBehaviour.Properties properties, RenderShape renderShape, VoxelShape shape) {
        this(properties, renderShape, shape, null);
    }

    public LegacyTentBlock(BlockBehaviour.Properties properties, RenderShape renderShape, VoxelShape shape, String geometryId) {
        super(properties, renderShape, shape, geometryId);
        // Builds on the parent's default state, so FACING stays NORTH and OCCUPIED starts false.
        m_49959_(m_49966_().m_61124_(OCCUPIED, false));
    }

    /**
     * Selection boxes cached per facing, built from the bounds of the inherited selection shape.
     */
    private static final Map<Direction, VoxelShape> PICK_SHAPES = new EnumMap<>(Direction.class);

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(FACING);
        // The map is static, so the box first computed for a facing is shared by every
        // LegacyTentBlock instance, whatever geometry id each was built with; the lock guards that
        // shared EnumMap.
        synchronized (PICK_SHAPES) {
            return PICK_SHAPES.computeIfAbsent(facing, key -> {
                VoxelShape source = super.m_5940_(state, world, pos, context);
                return source.m_83281_() ? source : Shapes.m_83064_(source.m_83215_());
            });
        }
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Not cached: each call goes to the parent's physicalShape.
        return super.m_5939_(state, world, pos, context);
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        if (player.m_6144_()) {
            return trySleep(level, pos, player);
        }

        // The client returns SUCCESS at once; access checks and the menu run only on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!CampAccess.check(level, pos, player, CampAccess.Right.STORAGE)) {
            // Denied access still returns CONSUME rather than PASS.
            return InteractionResult.CONSUME;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        // The menu opens only for a TentBlockEntity and a ServerPlayer; otherwise the click is
        // consumed with nothing shown.
        if (blockEntity instanceof TentBlockEntity tent && player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, tent, pos);
        }

        return InteractionResult.CONSUME;
    }

    private static InteractionResult trySleep(Level level, BlockPos pos, Player player) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!CampAccess.check(level, pos, player, CampAccess.Right.SLEEP)) {
            return InteractionResult.CONSUME;
        }

        // Scans every player in the level for someone other than this player whose m_5803_() is
        // true and whose m_21257_() holds this pos; any match refuses sleep with a status message.
        boolean occupiedByAnotherPlayer = level.m_6907_().stream()
                .anyMatch(other -> other != player
                        && other.m_5803_()
                        && other.m_21257_().filter(pos::equals).isPresent());

        if (occupiedByAnotherPlayer) {
            player.m_5661_(Component.m_237113_("В палатке уже спят."), true);
            return InteractionResult.CONSUME;
        }

        // With no other sleeper found, a true OCCUPIED flag is taken as stale and cleared, with
        // update flags 3, before m_7720_ runs.
        if (level.m_8055_(pos).m_61143_(OCCUPIED)) {
            level.m_7731_(pos, level.m_8055_(pos).m_61124_(OCCUPIED, false), 3);
        }

        Either<Player.BedSleepingProblem, Unit> result = player.m_7720_(pos);
        // Every failure reason on the left of the Either shows the same translated message;
        // success needs nothing here.
        result.left().ifPresent(problem -> {
            player.m_5661_(Component.m_237115_("block.lastdays.block_tent.sleep_failed"), true);
        });

        return InteractionResult.CONSUME;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(OCCUPIED);
    }

    @Override
    public Optional<Vec3> getRespawnPosition(
            BlockState state,
            EntityType<?> type,
            LevelReader level,
            BlockPos pos,
            float angle,
            @Nullable LivingEntity entity
    ) {
        // Non-server readers and levels where BedBlock.m_49488_ is false get empty, so the tent
        // gives no respawn point there.
        if (level instanceof ServerLevel world && BedBlock.m_49488_(world)) {
            return TentExit.find(world, pos, type);
        }
        return Optional.empty();
    }

    @Override
    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, @Nullable Entity player) {
        // Every state counts as a bed, whatever OCCUPIED holds.
        return true;
    }

    @Override
    public void setBedOccupied(
            BlockState state,
            Level level,
            BlockPos pos,
            LivingEntity sleeper,
            boolean occupied
    ) {
        // The sleeper is unused; only OCCUPIED on the passed state is written back, with flags 3.
        level.m_7731_(pos, state.m_61124_(OCCUPIED, occupied), 3);
    }

    @Override
    public void m_6402_(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable LivingEntity placer,
            ItemStack stack
    ) {
        CampRules.placed(level, pos, state, placer);
        // CampRules is told first on every placement; a named stack then passes its name to the
        // tent's block entity.
        if (stack.m_41788_() && level.m_7702_(pos) instanceof TentBlockEntity tent) {
            tent.setCustomName(stack.m_41786_());
        }
    }

    @Override
    public void m_6810_(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean isMoving
    ) {
        // Both checks ask whether the new state is a different block, so a change of FACING or
        // OCCUPIED alone keeps the camp record and contents.
        if (!state.m_60713_(newState.m_60734_())) {
            CampRules.removed(level, pos);
        }
        // Runs before super.m_6810_, fetching the TentBlockEntity from pos, dropping its contents
        // and then calling m_46717_ for pos with this block.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof TentBlockEntity tent) {
            tent.dropContents(level, pos);
            level.m_46717_(pos, this);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TentBlockEntity(pos, state);
    }
}
