// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    protected final Animal f_25113_;
    protected Animal f_25115_;
    private final double speed;
    private int loveTime;

    public BreedGoal(Animal animal, double speed) { this.f_25113_ = animal; this.speed = speed; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean m_8036_() {
        if (!f_25113_.m_27593_()) return false;
        Animal best = null;
        double d = Double.MAX_VALUE;
        // Minecraft searches only the breeding animal's own class within 8 blocks, but this takes
        // any Animal in the box.
        for (Animal a : f_25113_.m_9236_().m_45976_(Animal.class, f_25113_.m_20191_().m_82400_(8.0)))
            if (f_25113_.m_7848_(a) && f_25113_.m_20280_(a) < d) { d = f_25113_.m_20280_(a); best = a; }
        f_25115_ = best;
        return best != null;
    }
    @Override public boolean m_8045_() { return f_25115_.m_6084_() && f_25115_.m_27593_() && loveTime < 60; }
    @Override public void m_8041_() { f_25115_ = null; loveTime = 0; }
    @Override public void m_8037_() {
        f_25113_.m_21563_().m_24960_(f_25115_, 10.0F, f_25113_.m_8132_());
        f_25113_.m_21573_().m_5624_(f_25115_, speed);
        if (++loveTime >= m_183277_(60) && f_25113_.m_20280_(f_25115_) < 9.0 && f_25113_.m_9236_() instanceof ServerLevel level) f_25113_.m_27563_(level, f_25115_);
    }
}
