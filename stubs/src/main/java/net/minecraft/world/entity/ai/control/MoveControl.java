// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_, f_24976_, f_24977_, f_24978_;
    private boolean wanted;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }
    public void m_6849_(double x, double y, double z, double speed) { f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed; wanted = true; }
    // Turns toward the wanted position (at most 90 degrees a tick) and walks forward at speed * movement speed.
    public void m_8126_() {
        if (!wanted) { f_24974_.m_21564_(0.0F); return; }
        wanted = false;
        double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 < 2.5E-7) { f_24974_.m_21564_(0.0F); return; }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        f_24974_.m_146922_(rotlerp(f_24974_.m_146908_(), yaw, 90.0F));
        f_24974_.m_5618_(f_24974_.m_146908_());
        f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_)));
        // Minecraft also jumps when the block at the mob's position has a collision shape above
        // its feet, then waits to land.
        if (dy > f_24974_.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, f_24974_.m_20205_())) f_24974_.m_21569_().m_24901_();
    }
    protected float rotlerp(float from, float to, float max) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, d));
    }
}
