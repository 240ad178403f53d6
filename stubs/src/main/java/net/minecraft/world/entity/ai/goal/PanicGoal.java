// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    protected final PathfinderMob f_25684_;
    protected final double f_25685_;
    private Vec3 target;

    public PanicGoal(PathfinderMob mob, double speed) { this.f_25684_ = mob; this.f_25685_ = speed; m_7021_(EnumSet.of(Flag.MOVE)); }
    /**
     * Freezing never causes panic here, and burning never sends the mob toward water, unlike the
     * real goal.
     */
    protected boolean m_202729_() { return f_25684_.m_21188_() != null && f_25684_.f_19797_ - f_25684_.m_21213_() < 100 || f_25684_.m_6060_(); }
    @Override public boolean m_8036_() {
        if (!m_202729_()) return false;
        target = RandomPos.pick(f_25684_, 5, 4, f_25684_.m_21188_() == null ? null : f_25684_.m_21188_().m_20182_());
        return target != null;
    }
    @Override public void m_8056_() { f_25684_.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, f_25685_); }
    @Override public boolean m_8045_() { return !f_25684_.m_21573_().m_26571_(); }
}
