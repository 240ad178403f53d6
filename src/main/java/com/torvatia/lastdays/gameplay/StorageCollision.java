/*
 * Adds collision shapes of large furniture blocks whose geometry reaches into a queried box from a
 * neighbouring cell to the normal collision shapes. include scans the block entities of loaded
 * chunks within a widened search box, filters them through sourceFurniture, and keeps only shapes
 * that really overlap the box. For vehicles it first swaps the normal shapes for VehicleTerrain's.
 */
package com.torvatia.lastdays.gameplay;

import com.google.common.collect.Iterables;
import com.torvatia.lastdays.block.LegacyModelBlock;
import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.block.entity.TentBlockEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.registry.FurnitureGeometry;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StorageCollision {
    private StorageCollision() {
    }

    /**
     * Grows the box by the horizontal radius on x and z and the vertical radius on y, so blocks
     * rooted outside it can still be found; with radii 2 and 1, x 0..1 becomes -2..3 and y 0..1
     * becomes -1..2.
     */
    static AABB rootSearch(AABB area) {
        int horizontal = FurnitureGeometry.horizontalRootRadius();
        int vertical = FurnitureGeometry.verticalRootRadius();
        return area.m_82377_(horizontal, vertical, horizontal);
    }

    /**
     * Needs both the entity type and its state's block to match, so a storage entity under a
     * non-storage block is rejected.
     */
    static boolean sourceFurniture(BlockEntity tile) {
        Block block = tile.m_58900_().m_60734_();
        return (tile instanceof StorageBlockEntity && block instanceof StorageBlock)
                || ((tile instanceof LegacyModelBlockEntity || tile instanceof TentBlockEntity)
                && block instanceof LegacyModelBlock model && model.hasSourceGeometry());
    }

    public static Iterable<VoxelShape> include(Iterable<VoxelShape> vanilla, CollisionGetter getter,
                                               Entity entity, AABB area) {
        // Getters that are not a Level have no chunk source to scan, so their shapes pass through
        // unchanged.
        if (!(getter instanceof Level world)) {
            return vanilla;
        }
        // For this vehicle the terrain shapes replace the ones passed in, and the furniture shapes
        // are added after them.
        if (entity instanceof UtilityVehicleEntity vehicle) {
            vanilla = VehicleTerrain.collisions(getter, vehicle, area);
        }
        AABB search = rootSearch(area);
        ArrayList<VoxelShape> extra = new ArrayList<>();
        VoxelShape query = null;
        // The 1.0E-7 nudge makes a face lying exactly on a grid line count the cell beyond it:
        // minX 3.0 floors to 2 and maxX 5.0 to 5.
        int minX = Mth.m_14107_(area.f_82288_ - 1.0E-7);
        int minY = Mth.m_14107_(area.f_82289_ - 1.0E-7);
        int minZ = Mth.m_14107_(area.f_82290_ - 1.0E-7);
        int maxX = Mth.m_14107_(area.f_82291_ + 1.0E-7);
        int maxY = Mth.m_14107_(area.f_82292_ + 1.0E-7);
        int maxZ = Mth.m_14107_(area.f_82293_ + 1.0E-7);
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        // Shifting by 4 turns block coordinates into chunk coordinates, so block x -17 falls in
        // chunk -2.
        for (int cx = Mth.m_14107_(search.f_82288_) >> 4; cx <= Mth.m_14107_(search.f_82291_) >> 4; cx++) {
            for (int cz = Mth.m_14107_(search.f_82290_) >> 4; cz <= Mth.m_14107_(search.f_82293_) >> 4; cz++) {
                // The false argument keeps chunks from being loaded here, so blocks in unloaded
                // chunks add nothing.
                ChunkAccess loaded = world.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
                if (!(loaded instanceof LevelChunk chunk)) {
                    continue;
                }
                for (BlockEntity tile : chunk.m_62954_().values()) {
                    if (!sourceFurniture(tile)) {
                        continue;
                    }
                    BlockPos pos = tile.m_58899_();
                    // Blocks whose own cell lies in the queried area are skipped; only shapes reaching in from outside are added
                    if (!search.m_82390_(Vec3.m_82512_(pos))
                            || (pos.m_123341_() >= minX && pos.m_123341_() <= maxX
                                && pos.m_123342_() >= minY && pos.m_123342_() <= maxY
                                && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ)) {
                        continue;
                    }
                    BlockState state = tile.m_58900_();
                    VoxelShape shape = state.m_60742_(world, pos, context);
                    // The bounding-box test is a quick reject before the exact shape check below.
                    if (shape.m_83281_() || !shape.m_83215_().m_82338_(pos).m_82381_(area)) {
                        continue;
                    }
                    VoxelShape absolute = shape.m_83216_(pos.m_123341_(),
                            pos.m_123342_(), pos.m_123343_());
                    // The box shape is built only once, and only when a candidate reaches this
                    // point.
                    if (query == null) {
                        query = Shapes.m_83064_(area);
                    }
                    // An AND join that is not empty means the shape really overlaps the box, not
                    // just its bounds.
                    if (Shapes.m_83157_(absolute, query, BooleanOp.f_82689_)) {
                        extra.add(absolute);
                    }
                }
            }
        }
        // Returns the input iterable itself when nothing was found.
        return extra.isEmpty() ? vanilla : Iterables.concat(vanilla, extra);
    }
}
