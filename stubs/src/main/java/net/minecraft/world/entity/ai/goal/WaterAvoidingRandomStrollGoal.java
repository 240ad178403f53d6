// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { super(mob, speed); }
    /**
     * Here four tries seek a dry spot; the real goal searches land directly.
     */
    @Override protected Vec3 m_7037_() {
        for (int i = 0; i < 4; i++) {
            Vec3 pos = super.m_7037_();
            if (pos != null && f_25725_.m_9236_().m_6425_(net.minecraft.core.BlockPos.m_274446_(pos)).m_76178_()) return pos;
        }
        return null;
    }
}
