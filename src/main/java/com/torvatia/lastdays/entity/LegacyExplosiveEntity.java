/*
 * Base for thrown explosives that replaces the inherited motion step with its own: GRAVITY is
 * applied, the move is made, each axis is tested for being blocked, and the subclass's bounces()
 * decides whether blocked axes rebound or stop. Subclasses call super.m_8119_() first, then run
 * their own fuse or trigger logic. Once they decide to go off, they call detonate with a power,
 * which runs the level explosion and then m_146870_().
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.LastDaysRules;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LegacyExplosiveEntity extends ThrowableItemProjectile {
    public static final double GRAVITY = 0.03;
    public static final double DRAG = 0.98;

    protected LegacyExplosiveEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected LegacyExplosiveEntity(EntityType<? extends ThrowableItemProjectile> type, LivingEntity thrower, Level level) {
        super(type, thrower, level);
    }

    protected abstract boolean bounces();

    @Override
    public void m_8119_() {
        this.m_6075_();
        // Only the m_6075_ call above runs when m_9236_().f_46443_ or m_213877_() holds; all of
        // the custom motion below is skipped in that case.
        if (this.m_9236_().f_46443_ || this.m_213877_()) return;
        Vec3 velocity = this.m_20184_();
        // Gravity is added before the move, so it already shapes this tick's step; it is skipped
        // while m_20068_() holds.
        if (!this.m_20068_()) velocity = velocity.m_82520_(0, -GRAVITY, 0);
        Vec3 start = this.m_20182_();
        this.m_6478_(MoverType.SELF, velocity);
        Vec3 actual = this.m_20182_().m_82546_(start);
        // An axis counts as blocked when the distance m_6478_ actually moved differs from the
        // requested velocity on that axis by more than 1e-7.
        boolean xCollision = Math.abs(actual.f_82479_ - velocity.f_82479_) > 1e-7;
        boolean yCollision = Math.abs(actual.f_82480_ - velocity.f_82480_) > 1e-7;
        boolean zCollision = Math.abs(actual.f_82481_ - velocity.f_82481_) > 1e-7;
        // With restitution -0.35, a blocked horizontal axis reverses and keeps 35 percent: x 0.2
        // becomes -0.07. Non-bouncing subclasses get 0 instead.
        double restitution = this.bounces() ? -0.35 : 0.0;
        double x = xCollision ? velocity.f_82479_ * restitution : velocity.f_82479_;
        // Vertically, a bouncer rebounds only when falling faster than 0.12 per tick: -0.5 becomes
        // 0.175, while -0.1 becomes 0. Non-bouncers always stop on a blocked y axis.
        double y = yCollision ? (this.bounces() && velocity.f_82480_ < -0.12 ? velocity.f_82480_ * restitution : 0.0) : velocity.f_82480_;
        double z = zCollision ? velocity.f_82481_ * restitution : velocity.f_82481_;
        // While m_20096_() holds, horizontal speed is multiplied by 0.65 for bouncers and by 0 for
        // the rest; otherwise it is multiplied by DRAG.
        double groundFriction = this.m_20096_() ? (this.bounces() ? 0.65 : 0.0) : DRAG;
        // Horizontal components below 0.003 snap to exactly zero so sliding ends; the vertical
        // component is always scaled by DRAG.
        this.m_20334_(
                Math.abs(x) < 0.003 ? 0.0 : x * groundFriction,
                y * DRAG,
                Math.abs(z) < 0.003 ? 0.0 : z * groundFriction
        );
        this.f_19812_ = true;
    }

    protected final void detonate(float power) {
        // Uses the same guard as the motion step, so nothing happens when f_46443_ or m_213877_()
        // holds.
        if (this.m_9236_().f_46443_ || this.m_213877_()) return;
        // The owner is passed to the damage source only when m_19749_() is a LivingEntity;
        // otherwise null is passed.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        // The explosion is centred 0.1 above the entity. The interaction is TNT when
        // LastDaysRules.destruction holds for this level, and NONE otherwise.
        this.m_9236_().m_254877_(
                this,
                this.m_269291_().m_269036_(this, owner),
                null,
                this.m_20185_(),
                this.m_20186_() + 0.1,
                this.m_20189_(),
                power,
                false,
                LastDaysRules.destruction(this.m_9236_()) ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE
        );
        this.m_146870_();
    }
}
