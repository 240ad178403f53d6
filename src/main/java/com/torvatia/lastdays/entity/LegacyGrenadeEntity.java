/*
 * Bouncing explosive that ignores impacts, because m_6532_ is empty, and detonates with power 3.0
 * once its fuse counter reaches FUSE_TICKS. The counter is saved under "Fuse" and clamped to
 * 0..FUSE_TICKS on load, so a restored grenade continues from the count it had.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public final class LegacyGrenadeEntity extends LegacyExplosiveEntity {
    private static final int FUSE_TICKS = 50;
    private static final float EXPLOSION_POWER = 3.0F;

    /**
     * Counts only on the side where f_46443_ is false; a fresh grenade starts at 0.
     */
    private int fuse;

    public LegacyGrenadeEntity(EntityType<? extends LegacyGrenadeEntity> type, Level level) {
        super(type, level);
    }

    public LegacyGrenadeEntity(Level level, LivingEntity thrower) {
        super(LDEntityTypes.GRENADE.get(), thrower, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On this side the base step returned early, so the only effect is one particle per tick,
        // 0.15 above the position.
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 0.15, this.m_20189_(), 0, 0, 0);
            return;
        }
        this.fuse++;
        // The check comes after the increment, so a fresh grenade explodes on its 50th counted
        // tick.
        if (this.fuse >= FUSE_TICKS) explode();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Fuse", this.fuse);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Clamping keeps a bad or missing value in range: a stored 80 becomes 50 and explodes on
        // the next counted tick, and a missing value reads as 0.
        this.fuse = Math.max(0, Math.min(FUSE_TICKS, tag.m_128451_("Fuse")));
    }

    @Override
    protected Item m_7881_() {
        return LDItems.ITEMS_BY_NAME.get("item_grenade_f1").get();
    }

    @Override
    protected void m_6532_(HitResult result) {
    }

    @Override
    protected boolean bounces() {
        return true;
    }

    private void explode() {
        this.detonate(EXPLOSION_POWER);
    }
}
