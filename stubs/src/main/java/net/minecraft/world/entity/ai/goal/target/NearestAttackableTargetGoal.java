// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    protected LivingEntity f_26050_;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, 10, mustSee, false, null); }
    /**
     * The must-reach flag is ignored here; in the real goal it makes the mob reject targets it
     * cannot path to.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee); this.f_26048_ = targetType; this.f_26049_ = randomInterval / 2; this.selector = selector; m_7021_(EnumSet.of(Flag.TARGET));
    }
    @Override public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        double r = m_7623_();
        f_26050_ = null;
        double best = r * r;
        for (T e : f_26135_.m_9236_().m_45976_(f_26048_, f_26135_.m_20191_().m_82377_(r, 4.0, r))) {
            if (!m_26150_(e) || selector != null && !selector.test(e)) continue;
            double d = e.m_20280_(f_26135_);
            if (d <= best) { best = d; f_26050_ = e; }
        }
        return f_26050_ != null;
    }
    @Override public void m_8056_() { f_26135_.m_6710_(f_26050_); super.m_8056_(); }
}
