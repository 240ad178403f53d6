// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;
    protected double f_24941_, f_24942_, f_24943_;
    protected float f_24938_, f_24939_;
    private int lookAtCooldown;

    public LookControl(Mob mob) { this.f_24937_ = mob; }
    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_24950_(entity.m_20185_(), entity instanceof LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0, entity.m_20189_(), yMax, xMax);
    }
    /**
     * Uses fixed limits, whereas Minecraft passes the mob's own head turn speed and maximum pitch.
     */
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10.0F, 40.0F); }
    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x; f_24942_ = y; f_24943_ = z; f_24938_ = yMax; f_24939_ = xMax; lookAtCooldown = 2;
    }
    /**
     * Minecraft's tick also zeroes pitch first and keeps the head near the body while navigating.
     */
    public void m_8128_() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                f_24937_.m_5616_(rot(f_24937_.m_6080_(), (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F, f_24938_));
                f_24937_.m_146926_(rot(f_24937_.m_146909_(), (float) -(Math.atan2(dy, h) * 180.0 / Math.PI), f_24939_));
            }
        } else f_24937_.m_5616_(rot(f_24937_.m_6080_(), f_24937_.f_20883_, 10.0F));
    }
    private static float rot(float from, float to, float max) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, d));
    }
}
