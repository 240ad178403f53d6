// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnore;
    private int timestamp;
    private boolean alertOthers;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnore) { super(mob, true); this.toIgnore = toIgnore; m_7021_(EnumSet.of(Flag.TARGET)); }
    /**
     * The classes given are ignored; the real goal does not alert nearby mobs of exactly those
     * classes.
     */
    public HurtByTargetGoal m_26044_(Class<?>... reinforcements) { alertOthers = true; return this; }
    @Override public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        if (f_26135_.m_21213_() == timestamp || attacker == null) return false;
        for (Class<?> c : toIgnore) if (c.isInstance(attacker)) return false;
        return f_26135_.m_6779_(attacker) && attacker.m_6084_();
    }
    @Override public void m_8056_() {
        f_26135_.m_6710_(f_26135_.m_21188_());
        f_26137_ = f_26135_.m_5448_();
        timestamp = f_26135_.m_21213_();
        if (alertOthers) {
            double r = m_7623_();
            for (Mob other : f_26135_.m_9236_().m_45976_(f_26135_.getClass(), f_26135_.m_20191_().m_82377_(r, 10.0, r)))
                if (other != f_26135_ && other.m_5448_() == null) other.m_6710_(f_26135_.m_21188_());
        }
    }
}
