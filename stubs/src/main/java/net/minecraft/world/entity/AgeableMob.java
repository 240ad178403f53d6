// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    public abstract AgeableMob m_142606_(ServerLevel level, AgeableMob partner);
    public int m_146764_() { return age; }
    /**
     * Only stores the age; Minecraft also syncs the baby flag and runs its growth hook when the
     * age crosses zero.
     */
    public void m_146762_(int age) { this.age = age; }
    public void m_146758_(int seconds) { if (age < 0) m_146762_(Math.min(0, age + seconds * 20)); }
    @Override public boolean m_6162_() { return age < 0; }
    @Override public void m_6863_(boolean baby) { m_146762_(baby ? -24000 : 0); }
    @Override public void m_8107_() {
        super.m_8107_();
        if (!m_9236_().f_46443_ && m_6084_()) { if (age < 0) m_146762_(age + 1); else if (age > 0) m_146762_(age - 1); }
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Age", age); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); m_146762_(tag.m_128451_("Age")); }
}
