// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** A pet not ordered to sit walks to its owner once it is start blocks away, until it is within stop. */
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal pet;
    private final double speed;
    private final float start, stop;
    private LivingEntity owner;
    private int recalc;

    public FollowOwnerGoal(TamableAnimal pet, double speed, float start, float stop) {
        this.pet = pet; this.speed = speed; this.start = start; this.stop = stop;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean m_8036_() {
        LivingEntity candidate = pet.m_269323_();
        if (candidate == null || candidate.m_5833_() || pet.m_21827_() || pet.m_20280_(candidate) < start * start) return false;
        owner = candidate;
        return true;
    }
    @Override public boolean m_8045_() { return owner.m_6084_() && !pet.m_21827_() && pet.m_20280_(owner) > stop * stop; }
    @Override public void m_8041_() { owner = null; pet.m_21573_().m_26573_(); }
    @Override public void m_8056_() { recalc = 0; }
    // The path to the owner is renewed every 10 ticks.
    @Override public void m_8037_() {
        pet.m_21563_().m_24960_(owner, 10.0F, pet.m_8132_());
        if (--recalc <= 0) { recalc = 10; pet.m_21573_().m_5624_(owner, speed); }
    }
}
