/*
 * Post-processes a block ray trace so that storage furniture closer than the vanilla hit wins.
 * refine scans block entities in the chunks around the ray and asks each furniture shape for its
 * own hit. It keeps the nearest hit that is strictly closer than the vanilla result, and otherwise
 * returns the vanilla result as given.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StorageRaycast {
    private StorageRaycast() {
    }

    public static BlockHitResult refine(final BlockHitResult vanilla, final BlockGetter blockGetter,
                                        final ClipContext context) {
        // Scanning chunks needs a Level, so other block getters keep the vanilla result.
        if (!(blockGetter instanceof Level level)) {
            return vanilla;
        }
        final Vec3 start = context.m_45702_();
        final Vec3 end = context.m_45693_();
        // Squared length of the ray
        final double distance = start.m_82557_(end);
        // The bounds are on the squared length: 1048576 allows rays up to 1024 blocks, and 1.0E-12
        // rejects a zero-length ray.
        if (!Double.isFinite(distance) || distance < 1.0E-12D || distance > 1048576.0D) {
            return vanilla;
        }
        // Furniture only matters if it lies before the vanilla hit, so the search ends there, or
        // at the ray end on a miss.
        final Vec3 ceiling = vanilla.m_6662_() == HitResult.Type.MISS ? end : vanilla.m_82450_();
        final AABB search = StorageCollision.rootSearch(new AABB(start, ceiling));
        double best = start.m_82557_(ceiling);
        BlockHitResult result = vanilla;
        // Floor then shift by 4 turns block coordinates into chunk coordinates, so every chunk
        // overlapping the search box is visited.
        for (int chunkX = Mth.m_14107_(search.f_82288_) >> 4; chunkX <= Mth.m_14107_(search.f_82291_) >> 4; chunkX++) {
            for (int chunkZ = Mth.m_14107_(search.f_82290_) >> 4; chunkZ <= Mth.m_14107_(search.f_82293_) >> 4; chunkZ++) {
                // Passing false means chunks are not loaded by the scan; anything that is not a
                // LevelChunk is skipped.
                final ChunkAccess access = level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, false);
                if (!(access instanceof LevelChunk chunk)) {
                    continue;
                }
                for (final BlockEntity entity : chunk.m_62954_().values()) {
                    if (!StorageCollision.sourceFurniture(entity) || !search.m_82390_(Vec3.m_82512_(entity.m_58899_()))) {
                        continue;
                    }
                    final BlockPos pos = entity.m_58899_();
                    final BlockState state = entity.m_58900_();
                    final VoxelShape shape = context.m_45694_(state, blockGetter, pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    final AABB local = shape.m_83215_().m_82338_(pos);
                    // This is a cheap box test before the exact shape clip: a ray that neither
                    // starts inside nor crosses the bounds cannot hit the shape.
                    if (!local.m_82390_(start) && local.m_82371_(start, ceiling).isEmpty()) {
                        continue;
                    }
                    // The clip runs to the full end, but the comparison with best discards any hit
                    // beyond the vanilla one.
                    final BlockHitResult candidate = shape.m_83220_(start, end, pos);
                    if (candidate != null) {
                        final double distanceToCandidate = start.m_82557_(candidate.m_82450_());
                        // The 1.0E-9 margin makes a tie go to the current result. Example: a
                        // vanilla hit at squared distance 25 and furniture at 16 gives the
                        // furniture, and best becomes 16 for later candidates.
                        if (distanceToCandidate < best - 1.0E-9D) {
                            best = distanceToCandidate;
                            result = candidate;
                        }
                    }
                }
            }
        }
        return result;
    }
}
