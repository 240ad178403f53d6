// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID owner;
    private boolean tame, orderedToSit, inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public boolean m_21824_() { return tame; }
    public void m_7105_(boolean tame) { this.tame = tame; }
    public UUID m_21805_() { return owner; }
    public void m_21816_(UUID owner) { this.owner = owner; }
    public void m_21828_(Player player) { m_7105_(true); m_21816_(player.m_20148_()); }
    public LivingEntity m_269323_() {
        if (owner == null || m_9236_() == null) return null;
        Player p = m_9236_().m_46003_(owner);
        return p;
    }
    public boolean m_21830_(LivingEntity entity) { return entity != null && entity.m_20148_().equals(owner); }
    public boolean m_21827_() { return orderedToSit; }
    public void m_21839_(boolean sit) { orderedToSit = sit; }
    public boolean m_21825_() { return inSittingPose; }
    public void m_21837_(boolean sitting) { inSittingPose = sitting; }
    @Override public void m_8119_() {
        super.m_8119_();
        // Minecraft's sit goal sets this pose, but here each server tick copies the sit order into
        // it.
        if (!m_9236_().f_46443_) inSittingPose = orderedToSit;
    }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // With no Owner tag this clears tame, whereas Minecraft leaves it as it was.
        tame = owner != null;
        orderedToSit = inSittingPose = tag.m_128471_("Sitting");
    }
}
