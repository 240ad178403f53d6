// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_;
    private final double speed;
    private final boolean followWithoutSight;
    private int ticksUntilNextAttack, ticksUntilNextPath;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followWithoutSight) { this.f_25540_ = mob; this.speed = speed; this.followWithoutSight = followWithoutSight; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    /**
     * Any live, attackable target starts this here; the real goal checks at most every 20 game
     * ticks and also needs a path to the target or the target within reach.
     */
    @Override public boolean m_8036_() { LivingEntity t = f_25540_.m_5448_(); return t != null && t.m_6084_() && f_25540_.m_6779_(t); }
    @Override public boolean m_8045_() {
        LivingEntity t = f_25540_.m_5448_();
        return t != null && t.m_6084_() && f_25540_.m_6779_(t) && (followWithoutSight || !f_25540_.m_21573_().m_26571_() || f_25540_.m_142582_(t));
    }
    @Override public void m_8056_() { f_25540_.m_21573_().m_5624_(f_25540_.m_5448_(), speed); f_25540_.m_21561_(true); ticksUntilNextPath = 0; ticksUntilNextAttack = 0; }
    @Override public void m_8041_() { f_25540_.m_21561_(false); f_25540_.m_21573_().m_26573_(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() {
        LivingEntity t = f_25540_.m_5448_();
        if (t == null) return;
        f_25540_.m_21563_().m_24960_(t, 30.0F, 30.0F);
        if (--ticksUntilNextPath <= 0) { ticksUntilNextPath = 4 + f_25540_.m_217043_().m_188503_(7); f_25540_.m_21573_().m_5624_(t, speed); }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        double reach = f_25540_.m_20205_() * 2.0F * f_25540_.m_20205_() * 2.0F + t.m_20205_();
        if (f_25540_.m_20280_(t) <= reach && ticksUntilNextAttack <= 0) {
            ticksUntilNextAttack = m_183277_(20);
            f_25540_.m_6674_(InteractionHand.MAIN_HAND);
            f_25540_.m_7327_(t);
        }
    }
}
