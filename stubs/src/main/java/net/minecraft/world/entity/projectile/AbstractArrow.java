// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup f_36705_ = Pickup.DISALLOWED;
    protected boolean f_36703_;
    private double baseDamage = 2.0;
    private boolean shotFromCrossbow;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) { this(type, level); m_6034_(x, y, z); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof Player) f_36705_ = Pickup.ALLOWED;
    }
    public void m_36781_(double damage) { baseDamage = damage; }
    public void m_36793_(boolean shotFromCrossbow) { this.shotFromCrossbow = shotFromCrossbow; }

    /** Flies by its velocity (position first, then drag 0.99 and gravity 0.05); sticks where it hits a block, damages what it hits. */
    @Override public void m_8119_() {
        super.m_8119_();
        // Once stuck, the arrow stays put until it despawns at 1200 ticks; Minecraft also lets it
        // fall again when the block it sits in is removed.
        if (f_36703_) { if (++life >= 1200) m_146870_(); return; }
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) m_6532_(hit);
        if (m_213877_() || f_36703_) return;
        Vec3 v = m_20184_();
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        float drag = m_20069_() ? 0.6F : 0.99F;
        m_20256_(v.m_82490_(drag));
        if (!m_20068_()) { Vec3 m = m_20184_(); m_20334_(m.f_82479_, m.f_82480_ - (double) 0.05F, m.f_82481_); }
    }
    @Override protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        double speed = m_20184_().m_82553_();
        // Damage is speed times base damage rounded up, so speed 1.5 and base 2 give 3; Minecraft
        // also adds a random critical bonus, knockback, fire and piercing.
        int damage = (int) Math.ceil(Math.max(0.0, speed * baseDamage));
        Entity owner = m_19749_();
        if (target.m_6469_(m_269291_().m_269418_(this, owner == null ? this : owner), damage)) m_146870_();
        else m_20256_(m_20184_().m_82490_(-0.1));
    }
    @Override protected void m_8060_(BlockHitResult result) {
        Vec3 at = result.m_82450_();
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_20256_(Vec3.f_82478_);
        f_36703_ = true;
    }
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128347_("damage", baseDamage); tag.m_128405_("pickup", f_36705_.ordinal()); tag.m_128379_("inGround", f_36703_); tag.m_128379_("ShotFromCrossbow", shotFromCrossbow); }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("damage")) baseDamage = tag.m_128459_("damage");
        f_36705_ = Pickup.values()[Math.floorMod(tag.m_128451_("pickup"), 3)];
        f_36703_ = tag.m_128471_("inGround"); shotFromCrossbow = tag.m_128471_("ShotFromCrossbow");
    }
}
