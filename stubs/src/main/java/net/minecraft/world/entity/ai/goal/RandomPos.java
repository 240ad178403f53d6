// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Picks a reachable random spot near a mob (optionally away from a point), for the wandering and fleeing goals. */
final class RandomPos {
    private RandomPos() { }

    static Vec3 pick(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        BlockPos best = null;
        float bestScore = -Float.MAX_VALUE;
        for (int i = 0; i < 10; i++) {
            int dx = mob.m_217043_().m_188503_(2 * horizontal + 1) - horizontal;
            int dy = mob.m_217043_().m_188503_(2 * vertical + 1) - vertical;
            int dz = mob.m_217043_().m_188503_(2 * horizontal + 1) - horizontal;
            if (awayFrom != null) {
                double ax = mob.m_20185_() - awayFrom.f_82479_, az = mob.m_20189_() - awayFrom.f_82481_;
                if (dx * ax + dz * az < 0) { dx = -dx; dz = -dz; }
            }
            BlockPos pos = new BlockPos(mob.m_146903_() + dx, mob.m_146904_() + dy, mob.m_146907_() + dz);
            if (!mob.m_21444_(pos) || !mob.m_9236_().m_46805_(pos)) continue;
            float score = mob.m_21692_(pos);
            if (score > bestScore) { bestScore = score; best = pos; }
        }
        return best == null ? null : Vec3.m_82539_(best);
    }
}
