// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** A tame pet not ordered to sit targets whoever last hurt its owner. */
public class OwnerHurtByTargetGoal extends TargetGoal {
    private final TamableAnimal pet;
    private LivingEntity attacker;
    private int timestamp;

    public OwnerHurtByTargetGoal(TamableAnimal pet) { super(pet, false); this.pet = pet; m_7021_(EnumSet.of(Flag.TARGET)); }

    @Override public boolean m_8036_() {
        LivingEntity owner = pet.m_269323_();
        if (!pet.m_21824_() || pet.m_21827_() || owner == null) return false;
        attacker = owner.m_21188_();
        return owner.m_21213_() != timestamp && attacker != pet && m_26150_(attacker);
    }
    @Override public void m_8056_() {
        f_26135_.m_6710_(attacker);
        f_26137_ = attacker;
        timestamp = pet.m_269323_().m_21213_();
    }
}
