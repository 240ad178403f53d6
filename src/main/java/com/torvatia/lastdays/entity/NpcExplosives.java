/*
 * Drives grenade and mine use for a HumanNpc, keeping all state in a compound under KEY in
 * getPersistentData(). On first use it sets a stock from kind, rank and held item, then counts
 * down a cooldown. It then requires a visible target inside a distance band that stays the same
 * for 30 aim calls. After that it either lays a mine away from the target when hurt, or throws a
 * grenade whose launch velocity is solved for a flight time. clearArc and safe reject paths and
 * spots that are blocked or near entities failing the NPC's m_6779_.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.registry.LDEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class NpcExplosives {
    private static final String KEY = "LastDaysExplosives";

    private NpcExplosives() {
    }

    static void tick(HumanNpc npc) {
        if (npc.m_9236_().f_46443_) return;
        CompoundTag tag = npc.getPersistentData().m_128469_(KEY);
        // Stock is set up only when KEY is absent, so it is granted once per NPC, not refilled.
        if (!npc.getPersistentData().m_128441_(KEY)) {
            String rank = npc.identity().rank();
            // MILITARY or BANDIT NPCs of rank master holding a WeaponItem in m_21205_ get 2
            // grenades and 1 mine. Veterans that meet the same conditions get 1 grenade, and
            // everyone else gets nothing. Every NPC also starts with a cooldown of 200 calls.
            boolean trained = (npc.kind() == HumanNpc.Kind.MILITARY || npc.kind() == HumanNpc.Kind.BANDIT)
                    && (rank.equals("veteran") || rank.equals("master"));
            trained &= npc.m_21205_().m_41720_() instanceof WeaponItem;
            tag.m_128405_("Grenades", trained ? (rank.equals("master") ? 2 : 1) : 0);
            tag.m_128405_("Mines", trained && rank.equals("master") ? 1 : 0);
            tag.m_128405_("Cooldown", 200);
            npc.getPersistentData().m_128365_(KEY, tag);
        }
        // While the cooldown is positive, a call does nothing but count it down by one.
        int cooldown = tag.m_128451_("Cooldown");
        if (cooldown > 0) {
            tag.m_128405_("Cooldown", cooldown - 1);
            return;
        }
        LivingEntity target = npc.m_5448_();
        // Any failed check clears Aim and Target, so aiming restarts from 0. m_20280_ to the
        // target must lie between 196.0 and 576.0 inclusive.
        if (!npc.m_6084_()
                || npc.m_21525_()
                || !npc.enabled()
                || npc.m_35306_()
                || npc.questConversationActive()
                || target == null
                || !npc.m_6779_(target)
                || !npc.m_142582_(target)
                || npc.m_20280_(target) < 196.0
                || npc.m_20280_(target) > 576.0) {
            tag.m_128473_("Aim");
            tag.m_128473_("Target");
            return;
        }
        // A change of target UUID resets Aim to 0, so 30 aim calls must pass against the same
        // target.
        if (!tag.m_128403_("Target") || !tag.m_128342_("Target").equals(target.m_20148_())) {
            tag.m_128362_("Target", target.m_20148_());
            tag.m_128405_("Aim", 0);
        }
        npc.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Aim must already be 30 before acting: 30 calls raise it from 0, and the 31st call
        // proceeds.
        if (tag.m_128451_("Aim") < 30) {
            tag.m_128405_("Aim", tag.m_128451_("Aim") + 1);
            return;
        }
        // Cooldown 80 is set before either attempt, so a failed mine and grenade attempt waits 80
        // calls; a success raises it to 300.
        tag.m_128405_("Cooldown", 80);
        tag.m_128473_("Aim");
        // A mine is tried only while m_21223_ is below 65 percent of m_21233_, for example under
        // 13 of 20. A grenade is tried when the mine is not laid.
        if (tag.m_128451_("Mines") > 0 && npc.m_21223_() < npc.m_21233_() * 0.65F && layMine(npc, target)) {
            tag.m_128405_("Mines", tag.m_128451_("Mines") - 1);
            tag.m_128405_("Cooldown", 300);
            return;
        }
        if (tag.m_128451_("Grenades") <= 0) return;
        Vec3 targetPoint = target.m_20182_().m_82520_(0.0, 0.2, 0.0);
        // No throw if the NPC itself, or any entity failing its m_6779_, is within 12 of the
        // landing point.
        if (!safe(npc, targetPoint, 12.0, false)) return;
        Vec3 start = npc.m_146892_().m_82520_(0.0, -0.1, 0.0);
        // Solve for the launch velocity that reaches the target after the given flight time under gravity and drag.
        for (int ticks = 14; ticks <= 26; ticks += 2) {
            // Replays the motion step from a unit start velocity. reverseDrag sums the drag
            // factors 1, 0.98, 0.98 squared and so on, and gravity sums the heights of a body that
            // only falls. Displacement after ticks steps therefore equals velocity times
            // reverseDrag plus (0, gravity, 0).
            double reverseDrag = 0.0;
            double gravity = 0.0;
            double drag = 1.0;
            double falling = 0.0;
            for (int i = 0; i < ticks; i++) {
                reverseDrag += drag;
                falling -= LegacyExplosiveEntity.GRAVITY;
                gravity += falling;
                falling *= LegacyExplosiveEntity.DRAG;
                drag *= LegacyExplosiveEntity.DRAG;
            }
            // Inverts that relation: velocity = (target - start - (0, gravity, 0)) / reverseDrag.
            // For 14 ticks, reverseDrag is about 12.32.
            Vec3 velocity = targetPoint.m_82546_(start).m_82520_(0.0, -gravity, 0.0).m_82490_(1.0 / reverseDrag);
            // If m_82556_ is above 2.25 or the arc is blocked, the next flight time is tried, from
            // 14 to 26 in steps of 2. If none fits, nothing is thrown.
            if (velocity.m_82556_() > 2.25 || !clearArc(npc, start, velocity, ticks)) continue;
            LegacyGrenadeEntity grenade = new LegacyGrenadeEntity(npc.m_9236_(), npc);
            grenade.m_146884_(start);
            grenade.m_20256_(velocity);
            // Stock and cooldown change only when m_7967_ accepts the grenade. Either way, the
            // call ends at the first flight time that passed.
            if (npc.m_9236_().m_7967_(grenade)) {
                tag.m_128405_("Grenades", tag.m_128451_("Grenades") - 1);
                tag.m_128405_("Cooldown", 300);
                npc.m_6674_(InteractionHand.MAIN_HAND);
            }
            return;
        }
    }

    /**
     * Steps the same gravity-then-DRAG motion as the grenade, sweeping the grenade type's box by
     * each tick's motion. It fails when the swept block range fails m_46832_, the box fails
     * m_45772_, or an entity failing m_6779_ is within 2 of the current position.
     */
    private static boolean clearArc(HumanNpc npc, Vec3 start, Vec3 velocity, int ticks) {
        Vec3 position = start;
        Vec3 motion = velocity;
        for (int i = 0; i < ticks; i++) {
            motion = motion.m_82520_(0.0, -LegacyExplosiveEntity.GRAVITY, 0.0);
            net.minecraft.world.entity.EntityType<LegacyGrenadeEntity> type = LDEntityTypes.GRENADE.get();
            double half = type.m_20678_() * 0.5;
            AABB box = new AABB(
                    position.f_82479_ - half,
                    position.f_82480_,
                    position.f_82481_ - half,
                    position.f_82479_ + half,
                    position.f_82480_ + type.m_20679_(),
                    position.f_82481_ + half
            ).m_82369_(motion);
            if (!npc.m_9236_().m_46832_(
                    BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)
            ) || !npc.m_9236_().m_45772_(box) || !safe(npc, position, 2.0, true)) return false;
            position = position.m_82549_(motion);
            motion = motion.m_82490_(LegacyExplosiveEntity.DRAG);
        }
        return true;
    }

    private static boolean safe(HumanNpc npc, Vec3 pos, double radius, boolean hostileOnly) {
        // When hostileOnly is false, the NPC's own position inside radius also fails; the entity
        // scan below skips the NPC itself in either case.
        if (!hostileOnly && npc.m_20182_().m_82557_(pos) < radius * radius) return false;
        return npc.m_9236_().m_6443_(LivingEntity.class, new AABB(pos, pos).m_82400_(radius), entity ->
                entity != npc && entity.m_6084_() && !entity.m_5833_() && !npc.m_6779_(entity)).isEmpty();
    }

    private static boolean layMine(HumanNpc npc, LivingEntity target) {
        // Direction from the target toward the NPC with its y factor zeroed; test is that
        // direction scaled by 2.0 and added to the NPC position.
        Vec3 away = npc.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        Vec3 test = npc.m_20182_().m_82549_(away.m_82490_(2.0));
        // A block-collider ray from 1 above to 1.5 below the test point finds the surface the mine
        // would sit on; placement is 0.002 above the hit.
        BlockHitResult surface = npc.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                test.m_82520_(0.0, 1.0, 0.0),
                test.m_82520_(0.0, -1.5, 0.0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                npc
        ));
        Vec3 placement = surface.m_82450_().m_82520_(0.0, 0.002, 0.0);
        // The hit must be the UP face of a block. m_82557_ from the NPC must be at least 2.25 and
        // from the target at least 196.0. The spot must also pass canPlace and have no entity
        // failing m_6779_ within 12.
        if (surface.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK
                || surface.m_82434_() != net.minecraft.core.Direction.UP
                || npc.m_20182_().m_82557_(placement) < 2.25
                || target.m_20182_().m_82557_(placement) < 196.0
                || !LegacyMineEntity.canPlace(npc.m_9236_(), placement)
                || !safe(npc, placement, 12.0, true)) return false;
        // The NPC also needs a ray that misses, from m_146892_ to 0.15 above the spot.
        BlockHitResult lineOfFire = npc.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                npc.m_146892_(),
                placement.m_82520_(0.0, 0.15, 0.0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                npc
        ));
        if (lineOfFire.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) return false;
        LegacyMineEntity mine = new LegacyMineEntity(npc.m_9236_(), npc);
        mine.m_146884_(placement);
        mine.m_20256_(Vec3.f_82478_);
        if (!npc.m_9236_().m_7967_(mine)) return false;
        // After spawning, the NPC is sent via m_26519_ to a point 6 further along the away
        // direction from the test point, with factor 1.1.
        npc.m_21573_().m_26519_(test.f_82479_ + away.f_82479_ * 6.0, test.f_82480_, test.f_82481_ + away.f_82481_ * 6.0, 1.1);
        npc.m_6674_(InteractionHand.MAIN_HAND);
        return true;
    }
}
