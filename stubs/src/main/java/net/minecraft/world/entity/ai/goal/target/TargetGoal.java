// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected final boolean f_26136_;
    protected LivingEntity f_26137_;

    public TargetGoal(Mob mob, boolean mustSee) { this.f_26135_ = mob; this.f_26136_ = mustSee; }
    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); }
    protected boolean m_26150_(LivingEntity target) {
        return target != null && target != f_26135_ && target.m_6084_() && f_26135_.m_6779_(target) && f_26135_.m_21444_(target.m_20183_())
                && (!f_26136_ || f_26135_.m_142582_(target));
    }
    /**
     * Keeping a target needs no line of sight here, and invulnerable players or teammates are not
     * dropped, unlike the real goal.
     */
    @Override public boolean m_8045_() {
        LivingEntity t = f_26135_.m_5448_();
        if (t == null) t = f_26137_;
        if (t == null || !t.m_6084_() || !f_26135_.m_6779_(t)) return false;
        double r = m_7623_();
        if (f_26135_.m_20280_(t) > r * r) return false;
        f_26135_.m_6710_(t);
        return true;
    }
    @Override public void m_8056_() { }
    @Override public void m_8041_() { f_26135_.m_6710_(null); f_26137_ = null; }
}
