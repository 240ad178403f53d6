/*
 * Defines a horizontally facing block with a block entity, shaped either by a fixed VoxelShape or,
 * when a geometry id is given, by FurnitureGeometry looked up per facing. physicalShape resolves
 * the shape for a state; m_5939_ returns that shape directly, while m_5940_ caches one simplified
 * box per facing. Facing comes from the placement context and follows rotation and mirroring, and
 * mobs path around the block as BLOCKED once FurnitureGeometry knows the id.
 */
package com.torvatia.lastdays.block;

import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.registry.FurnitureGeometry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class LegacyModelBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    private final RenderShape renderShape;
    private final VoxelShape shape;
    private final String geometryId;

    public LegacyModelBlock(BlockBehaviour.Properties properties, RenderShape renderShape, VoxelShape shape) {
        this(properties, renderShape, shape, null);
    }

    /**
     * geometryId may be null; physicalShape then falls back to the fixed shape and
     * hasSourceGeometry reports false.
     */
    public LegacyModelBlock(BlockBehaviour.Properties properties, RenderShape renderShape, VoxelShape shape, String geometryId) {
        super(properties.m_60955_());
        this.renderShape = renderShape;
        this.shape = shape;
        this.geometryId = geometryId;
        // FACING can be set here because m_7926_ registers it; the default state faces NORTH.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    /**
     * Filled lazily by m_5940_ and never cleared, so the box stored for a facing is reused for the
     * life of this block instance.
     */
    private final Map<Direction, VoxelShape> selectionShapes = new EnumMap<>(Direction.class);

    /**
     * Two fallbacks lead to the fixed shape: a null id, or an id for which FurnitureGeometry
     * returns null at this facing.
     */
    private VoxelShape physicalShape(BlockState state) {
        if (geometryId == null) return shape;
        VoxelShape source = FurnitureGeometry.shape(geometryId, state.m_61143_(FACING));
        return source == null ? shape : source;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(FACING);
        // The lock serialises computeIfAbsent on the EnumMap, which has no thread safety of its
        // own. Only facing keys the cache, so the state given on the first call for a facing
        // decides the box every later state with that facing gets.
        synchronized (selectionShapes) {
            return selectionShapes.computeIfAbsent(facing, key -> {
                VoxelShape source = physicalShape(state);
                // An empty source is kept as is; any other becomes the single box of its bounds,
                // so the outline is one cuboid even when the physical shape has several parts.
                return source.m_83281_() ? source : Shapes.m_83064_(source.m_83215_());
            });
        }
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return physicalShape(state);
    }

    public boolean hasSourceGeometry() {
        return geometryId != null && FurnitureGeometry.contains(geometryId);
    }

    @Override
    public BlockPathTypes getBlockPathType(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            @Nullable Mob mob
    ) {
        // BLOCKED applies only when FurnitureGeometry holds the id; without an id, or with an
        // unknown one, the default path type is kept.
        return hasSourceGeometry() ? BlockPathTypes.BLOCKED : super.getBlockPathType(state, level, pos, mob);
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
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LegacyModelBlockEntity(pos, state);
    }
}
