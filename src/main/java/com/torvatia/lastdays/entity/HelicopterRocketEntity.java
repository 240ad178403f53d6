/*
 * A rocket that a CombatHelicopterEntity fires, which deals its own falloff damage on impact and
 * then may explode. It is discarded after 160 ticks or as soon as its next position is in an
 * unloaded area. On impact it hurts living entities the owner may attack, within 5 blocks with a
 * clear line, and then explodes only if the area around it is loaded. The static Detonate handler
 * empties the entity list of this rocket's explosions, so m_6532_ is the only place entities take
 * damage from it.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.LastDaysRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class HelicopterRocketEntity extends ThrowableItemProjectile {
    public HelicopterRocketEntity(EntityType<? extends HelicopterRocketEntity> type, Level world) { super(type, world); }

    @Override protected Item m_7881_() { return Items.f_42613_; }
    @Override protected float m_7139_() { return 0F; }

    @Override public void m_8119_() {
        Vec3 next = m_20182_().m_82549_(m_20184_());
        // This check runs before super.m_8119_() so the rocket never moves into an unloaded block
        // position.
        if (!m_9236_().f_46443_ && (!m_9236_().m_46805_(BlockPos.m_274446_(next)) || f_19797_ > 160)) {
            m_146870_();
            return;
        }
        super.m_8119_();
        // Trail particles are only spawned on the client.
        if (m_9236_().f_46443_) {
            m_9236_().m_7106_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
            m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 0, .01D, 0);
        }
    }

    @Override protected void m_6532_(HitResult result) {
        // The m_213877_ check stops a second impact on a rocket that has already been removed.
        if (!(m_9236_() instanceof ServerLevel world) || m_213877_()) return;
        // A rocket with any other owner does no damage and makes no explosion, and is simply
        // discarded.
        if (m_19749_() instanceof CombatHelicopterEntity owner) {
            // Blast damage is applied here with a wall check; the explosion itself only breaks blocks
            for (LivingEntity target : world.m_6443_(LivingEntity.class, m_20191_().m_82400_(5D),
                    owner::canAttackTarget)) {
                double distance = target.m_20182_().m_82554_(m_20182_());
                // The query box is a cube, so this distance test cuts it down to a 5-block sphere.
                if (distance > 5D || !world.m_46832_(m_20183_(), target.m_20183_())) continue;
                // The ray starts 0.15 above the rocket and goes to the target's eyes. Any block
                // collider hit along it cancels the damage.
                BlockHitResult clip = world.m_45547_(new ClipContext(m_20182_().m_82520_(0, .15D, 0), target.m_146892_(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (clip.m_6662_() != HitResult.Type.MISS) continue;
                // Damage is 8·(1−d/6): 8 at d=0, 4 at d=3 and about 1.33 at d=5. The floor of 1 is
                // never reached within the 5-block radius.
                target.m_6469_(m_269291_().m_269036_(this, owner), (float) Math.max(1D, 8D * (1D - distance / 6D)));
            }
            // Blocks break only when all four rule and griefing checks pass.
            boolean destroy = LastDaysRules.rules(world).m_46207_(LastDaysRules.HELICOPTER_DESTRUCTION)
                    && LastDaysRules.destruction(world)
                    && world.m_46469_().m_46207_(GameRules.f_46132_)
                    && ForgeEventFactory.getMobGriefingEvent(world, owner);
            // The explosion happens only if the 13-block cube around the impact is loaded.
            // Otherwise only a particle and a sound are played.
            if (world.m_46832_(m_20183_().m_7918_(-6,-6,-6), m_20183_().m_7918_(6,6,6))) {
                world.m_254877_(this, m_269291_().m_269036_(this, owner), null,
                        m_20185_(), m_20186_(), m_20189_(), 2.2F, false,
                        destroy ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
            } else {
                world.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_(), m_20189_(), 1, 0, 0, 0, 0);
                world.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 2F, 1F);
            }
        }
        // The rocket is discarded after every impact on the server.
        m_146870_();
    }

    // Rocket explosions never hurt entities directly; damage is dealt in m_6532_
    @SubscribeEvent public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getExplosion().m_253049_() instanceof HelicopterRocketEntity) {
            event.getAffectedEntities().clear();
        }
    }
}
