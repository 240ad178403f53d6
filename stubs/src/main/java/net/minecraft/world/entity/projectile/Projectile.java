// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void m_5602_(Entity owner) { if (owner != null) { ownerUUID = owner.m_20148_(); cachedOwner = owner; } }
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof ServerLevel level) { cachedOwner = level.m_8791_(ownerUUID); return cachedOwner; }
        return null;
    }
    /** Sets the velocity along (x, y, z) with the given speed, spread by a small random offset scaled by inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double spread = 0.0075 * inaccuracy;
        Vec3 v = new Vec3(x, y, z).m_82541_()
                .m_82520_(f_19796_.m_188583_() * spread, f_19796_.m_188583_() * spread, f_19796_.m_188583_() * spread).m_82490_(velocity);
        m_20256_(v);
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * 180.0 / Math.PI));
        m_146926_((float) (Math.atan2(v.f_82480_, h) * 180.0 / Math.PI));
    }
    public void m_37251_(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        double r = Math.PI / 180.0;
        double x = -Math.sin(yRot * r) * Math.cos(xRot * r), y = -Math.sin((xRot + zOffset) * r), z = Math.cos(yRot * r) * Math.cos(xRot * r);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 m = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(m.f_82479_, shooter.m_20096_() ? 0.0 : m.f_82480_, m.f_82481_));
    }
    protected boolean m_5603_(Entity target) {
        if (!target.m_6084_() || target.m_5833_() || !target.m_6087_()) return false;
        Entity owner = m_19749_();
        return owner == null || !owner.m_20365_(target) && owner != target;
    }
    protected void m_6532_(HitResult result) {
        // A block hit raises no game event here; Minecraft also emits a projectile-land game event
        // at the hit block.
        if (result instanceof EntityHitResult e) m_5790_(e);
        else if (result instanceof BlockHitResult b && result.m_6662_() == HitResult.Type.BLOCK) m_8060_(b);
    }
    protected void m_5790_(EntityHitResult result) { }
    protected void m_8060_(BlockHitResult result) { }
    @Override protected void m_8097_() { }
    /**
     * Only the owner UUID is saved; Minecraft also stores the LeftOwner and HasBeenShot flags.
     */
    @Override protected void m_7380_(CompoundTag tag) { if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID); }
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128403_("Owner")) { ownerUUID = tag.m_128342_("Owner"); cachedOwner = null; } }
}
