// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);
    BlockState m_8055_(BlockPos pos);

    default BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    default BlockEntity getBlockEntity(BlockPos pos) { return m_7702_(pos); }
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    // Walks the blocks along the ray and returns the nearest hit of their clip shapes, or a miss at the end.
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() > 1.0E-14) {
            int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
            int stepX = (int) Math.signum(delta.f_82479_), stepY = (int) Math.signum(delta.f_82480_), stepZ = (int) Math.signum(delta.f_82481_);
            double tdx = stepX == 0 ? Double.MAX_VALUE : stepX / delta.f_82479_;
            double tdy = stepY == 0 ? Double.MAX_VALUE : stepY / delta.f_82480_;
            double tdz = stepZ == 0 ? Double.MAX_VALUE : stepZ / delta.f_82481_;
            double tx = tdx * (stepX > 0 ? 1 - Mth.m_14185_(from.f_82479_) : Mth.m_14185_(from.f_82479_));
            double ty = tdy * (stepY > 0 ? 1 - Mth.m_14185_(from.f_82480_) : Mth.m_14185_(from.f_82480_));
            double tz = tdz * (stepZ > 0 ? 1 - Mth.m_14185_(from.f_82481_) : Mth.m_14185_(from.f_82481_));
            while (true) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = m_8055_(pos);
                BlockHitResult hit = context.m_45694_(state, this, pos).m_83220_(from, to, pos);
                FluidState fluid = m_6425_(pos);
                // A picked fluid is clipped as a whole block here; Minecraft clips the fluid's own
                // shape, which is lower for a partly filled block.
                BlockHitResult fluidHit = context.canPick(fluid) ? net.minecraft.world.phys.shapes.Shapes.m_83144_().m_83220_(from, to, pos) : null;
                if (fluidHit != null && (hit == null || from.m_82557_(fluidHit.m_82450_()) < from.m_82557_(hit.m_82450_()))) hit = fluidHit;
                if (hit != null) return hit;
                if (tx > 1 && ty > 1 && tz > 1) break;
                if (tx < ty && tx < tz) { x += stepX; tx += tdx; }
                else if (ty < tz) { y += stepY; ty += tdy; }
                else { z += stepZ; tz += tdz; }
            }
        }
        Vec3 back = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122372_(back.f_82479_, back.f_82480_, back.f_82481_), BlockPos.m_274446_(to));
    }
}
