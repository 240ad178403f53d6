/*
 * A horizontally facing storage block whose server-side use runs through several gameplay services
 * before a StorageBlockEntity opens as a container. A right-click goes to world locks first, then
 * shelter use, then vehicle fuel filling. The first of these that claims the click ends it. Camp
 * access rights and sewer encounters can then deny the open; if neither does, loot is rolled from
 * the block's table and the screen opens. Placement resets the entity's lock, shelter, bay and
 * fuel-station state and marks its loot as generated. Replacing it with another block notifies
 * shelter and camp rules and drops the contents.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.SewerEncounters;
import com.torvatia.lastdays.gameplay.ShelterService;
import com.torvatia.lastdays.gameplay.StoryService;
import com.torvatia.lastdays.gameplay.VehicleFuelSources;
import com.torvatia.lastdays.gameplay.WorldLocks;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;
import com.torvatia.lastdays.registry.StorageGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class StorageBlock extends BaseEntityBlock {

    /**
     * Rotation, mirroring, placement and the geometry lookup all read this one facing property.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * Fallback shape spanning 1 to 15 on both horizontal axes and 0 to 12 vertically, used
     * whenever StorageGeometry gives no pose.
     */
    private static final VoxelShape SHAPE = m_49796_(1, 0, 1, 15, 12, 15);

    /**
     * Rolled into the entity by tryGenerateLoot on each successful open, and also exposed through
     * generatedLootTable().
     */
    private final ResourceLocation generatedLootTable;

    /**
     * Returned unchanged as the render shape; the two-argument constructor defaults it to
     * ENTITYBLOCK_ANIMATED.
     */
    private final RenderShape renderShape;

    /**
     * Null when either shorter constructor is used; it is handed to StorageGeometry.pose as is.
     */
    private final String geometryId;

    public StorageBlock(BlockBehaviour.Properties properties, ResourceLocation generatedLootTable) {
        this(properties, generatedLootTable, RenderShape.ENTITYBLOCK_ANIMATED);
    }

    public StorageBlock(BlockBehaviour.Properties properties, ResourceLocation generatedLootTable, RenderShape renderShape) {
        this(properties, generatedLootTable, renderShape, null);
    }

    public StorageBlock(BlockBehaviour.Properties properties, ResourceLocation generatedLootTable, RenderShape renderShape, String geometryId) {
        super(properties.m_60955_());
        this.geometryId = geometryId;
        this.generatedLootTable = generatedLootTable;
        this.renderShape = renderShape;
        // Sets north as the default facing, so a state built without a placement context still has
        // a facing value.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public ResourceLocation generatedLootTable() {
        return generatedLootTable;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Selects the shape by geometry id and current facing, so a rotated block gets the
        // matching pose; a null pose gives SHAPE.
        StorageGeometry.Pose pose = StorageGeometry.pose(geometryId, state.m_61143_(FACING));
        return pose == null ? SHAPE : pose.shape();
    }

    @Override
    public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level,
            BlockPos pos, @Nullable Mob mob) {
        // Mobs treat the block as impassable even though its shape may be smaller than a full
        // cube.
        return BlockPathTypes.BLOCKED;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return renderShape;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING changes under rotation and mirroring, so the geometry pose follows the block
        // when it is transformed.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here, or setting it on the default state in the constructor
        // would fail.
        builder.m_61104_(FACING);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Client calls only report success; every decision below is made on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // A locked container is handled by WorldLocks alone, and this branch never opens the
        // screen.
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof StorageBlockEntity storage
                && WorldLocks.locked(storage)) {
            WorldLocks.interact(serverPlayer, pos, hand);
            return InteractionResult.CONSUME;
        }
        // The lock check runs before this one, so a locked container never reaches shelter use or
        // fuel filling.
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof StorageBlockEntity storage
                && ShelterService.use(serverPlayer, storage, hand)) {
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof StorageBlockEntity storage
                && VehicleFuelSources.fill(serverPlayer, storage, hand)) {
            return InteractionResult.CONSUME;
        }
        // Applies to any player type, and a denial still consumes the click so nothing else
        // handles it.
        if (!CampAccess.check(level, pos, player, CampAccess.Right.STORAGE)) {
            return InteractionResult.CONSUME;
        }
        var blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof StorageBlockEntity storage && player instanceof ServerPlayer serverPlayer) {
            // A sewer encounter can veto the open after camp access has already passed.
            if (!SewerEncounters.access(storage, serverPlayer, true)) {
                return InteractionResult.CONSUME;
            }
            // A radio carrier may record a story workshop or signal site; the container opens either way.
            StoryService.inspectSite(serverPlayer, pos);
            // Loot is rolled before openScreen, so the first viewer sees the generated items.
            storage.tryGenerateLoot(serverPlayer.m_284548_(), generatedLootTable);
            NetworkHooks.openScreen(serverPlayer, storage, pos);
        }

        // The server path consumes the click whether or not a screen opened.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // CampRules is told about every placement, on both sides, before any entity state is
        // touched.
        CampRules.placed(level, pos, state, placer);
        // Copies the stack's custom name onto the entity; this runs on both sides.
        if (stack.m_41788_() && level.m_7702_(pos) instanceof StorageBlockEntity storage) storage.setCustomName(stack.m_41786_());
        // Server only: strips lock keys and shelter, bay and fuel-station links, and marks loot as
        // generated so a placed container starts with none of them.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof StorageBlockEntity storage) {
            storage.getPersistentData().m_128473_("WorldLockDifficulty");
            storage.getPersistentData().m_128473_("WorldLockOpened");
            storage.clearShelterPlot();
            storage.clearVehicleBay();
            storage.clearFuelStation();
            storage.setLootGenerated();
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // These three checks all use the same-block test, so a state change that keeps this block,
        // such as a new facing, is not treated as removal.
        if (!state.m_60713_(newState.m_60734_())) ShelterService.anchorRemoved(level, pos);
        if (!state.m_60713_(newState.m_60734_())) CampRules.removed(level, pos);
        if (!state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof StorageBlockEntity storage) {
            storage.dropContents(level, pos);
            level.m_46717_(pos, this);
        }
        // The superclass runs last, so the entity still exists while its contents drop.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server. That is what makes the ServerLevel cast valid.
        return level.f_46443_ ? null : m_152132_(type,
                LDBlockEntityTypes.STORAGE.get(),
                (lvl, blockPos, blockState, blockEntity) -> blockEntity.tickRefresh((ServerLevel) lvl));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every placed block gets a StorageBlockEntity, which the instanceof checks above depend
        // on.
        return new StorageBlockEntity(pos, state);
    }
}
