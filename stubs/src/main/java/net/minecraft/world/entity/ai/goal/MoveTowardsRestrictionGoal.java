// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speed) { this.mob = mob; this.speed = speed; m_7021_(EnumSet.of(Flag.MOVE)); }
    @Override public boolean m_8036_() { return !mob.m_21444_(mob.m_20183_()); }
    @Override public boolean m_8045_() { return !mob.m_21573_().m_26571_(); }
    /**
     * Paths to the centre itself, unlike the real goal's random spot toward it.
     */
    @Override public void m_8056_() { BlockPos c = mob.m_21534_(); mob.m_21573_().m_26519_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5, speed); }
}
