// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob f_25015_;
    protected T f_25016_;
    private final Class<T> avoidClass;
    private final float maxDist;
    private final double walkSpeed, sprintSpeed;
    private final Predicate<LivingEntity> avoidPredicate;
    private Vec3 flee;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeed, double sprintSpeed, Predicate<LivingEntity> predicate) {
        this.f_25015_ = mob; this.avoidClass = avoidClass; this.maxDist = maxDist; this.walkSpeed = walkSpeed; this.sprintSpeed = sprintSpeed; this.avoidPredicate = predicate;
        m_7021_(EnumSet.of(Flag.MOVE));
    }
    @Override public boolean m_8036_() {
        T nearest = null;
        double best = Double.MAX_VALUE;
        // Minecraft picks the threat through combat targeting rules, which also need line of
        // sight, but here only the predicate and distance count.
        for (T e : f_25015_.m_9236_().m_6443_(avoidClass, f_25015_.m_20191_().m_82377_(maxDist, 3.0, maxDist), e -> e != f_25015_ && e.m_6084_() && avoidPredicate.test(e))) {
            double d = e.m_20280_(f_25015_);
            if (d < best && d <= maxDist * maxDist) { best = d; nearest = e; }
        }
        if (nearest == null) return false;
        f_25016_ = nearest;
        flee = RandomPos.pick(f_25015_, 16, 7, nearest.m_20182_());
        // Minecraft also needs a path to the flee point.
        return flee != null && nearest.m_20238_(flee) > nearest.m_20280_(f_25015_);
    }
    @Override public boolean m_8045_() { return !f_25015_.m_21573_().m_26571_(); }
    @Override public void m_8056_() { f_25015_.m_21573_().m_26519_(flee.f_82479_, flee.f_82480_, flee.f_82481_, walkSpeed); }
    @Override public void m_8041_() { f_25016_ = null; }
    @Override public void m_8037_() { f_25015_.m_21573_().m_26517_(f_25015_.m_20280_(f_25016_) < 49.0 ? sprintSpeed : walkSpeed); }
}
