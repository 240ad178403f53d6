// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); m_6034_(x, y, z); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
    }
    protected float m_7139_() { return 0.03F; }
    /** Checks what the move hits, moves, then applies drag (0.99, or 0.8 in water) and gravity. */
    @Override public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft, this stub fires no Forge impact event before the hit, checks no
        // portals or touched blocks, and never updates rotation.
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) m_6532_(hit);
        if (m_213877_()) return;
        Vec3 v = m_20184_();
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        float drag = m_20069_() ? 0.8F : 0.99F;
        m_20256_(v.m_82490_(drag));
        if (!m_20068_()) { Vec3 m = m_20184_(); m_20334_(m.f_82479_, m.f_82480_ - m_7139_(), m.f_82481_); }
    }
}
