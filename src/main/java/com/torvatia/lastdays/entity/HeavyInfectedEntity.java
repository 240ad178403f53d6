/*
 * A heavy infected boss that swaps its melee hit for a three-stage charge: wind-up, charge and
 * recovery. A synced phase value and a tick countdown drive the stages. HeavyCombatGoal walks
 * toward the target and calls m_7327_ once the target is within 18 blocks and in sight. m_7327_
 * locks the victim by UUID and weak reference, fixes a flat charge vector and starts the wind-up.
 * After that m_8119_ moves through the phases each server tick, keeps the boss bar updated and
 * lands at most one hit per charge. While recovering, the boss takes 1.5× damage, and all of its
 * charge state is saved to NBT and clamped when loaded.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.gameplay.BossEncounters;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.registry.LDItems;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class HeavyInfectedEntity extends InfectedEntity {
    // 0 = idle, 1 = wind-up, 2 = charging, 3 = recovering
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(
            HeavyInfectedEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The bar's name and progress are refreshed every server tick, and it is only visible while
     * the boss is enabled and alive.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237113_("Тяжеловес"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Counts down the remaining ticks of the current phase: 18 for wind-up, 24 for charge and 40
     * for recovery.
     */
    private int phaseTicks;
    /**
     * Ticks left before a new charge may start. It is set to 20 when recovery ends.
     */
    private int cooldown;
    /**
     * The victim is saved by UUID so a charge can go on after reload. locked only caches the
     * entity and does not keep it alive.
     */
    private UUID victim;
    private WeakReference<LivingEntity> locked = new WeakReference<>(null);
    /**
     * Horizontal movement applied each charge tick, with length 0.70. Over 24 ticks that is at
     * most 16.8 blocks.
     */
    private Vec3 charge = Vec3.f_82478_;
    /**
     * Makes sure a charge deals no more than one hit.
     */
    private boolean struck;

    public HeavyInfectedEntity(EntityType<? extends HeavyInfectedEntity> type, Level world) {
        super(type, world, Kind.NORMAL);
        m_21051_(Attributes.f_22276_).m_22100_(240.0D);
        // After the first attribute is raised, current health is set to m_21233_(), the same value
        // used as the boss bar's denominator.
        m_21153_(m_21233_());
        m_21051_(Attributes.f_22279_).m_22100_(0.25D);
        m_21051_(Attributes.f_22281_).m_22100_(12.0D);
        m_21051_(Attributes.f_22284_).m_22100_(6.0D);
        m_21051_(Attributes.f_22278_).m_22100_(0.8D);
        m_21530_();
    }

    public int phase() { return f_19804_.m_135370_(PHASE); }
    public int phaseTicks() { return phaseTicks; }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(PHASE, 0);
    }

    @Override protected boolean enabled() {
        return super.enabled() && LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.BOSSES)
                && !BossEncounters.expired(this);
    }

    @Override protected void m_8099_() {
        super.m_8099_();
        // The inherited MeleeAttackGoal is removed so that attacks only start through
        // HeavyCombatGoal.
        f_21345_.m_262460_(goal -> goal instanceof MeleeAttackGoal);
        f_21345_.m_25352_(2, new HeavyCombatGoal());
    }

    /**
     * Returns false for null, which lets callers pass m_5448_() straight in. Players who match
     * m_7500_, m_5833_ or SpawnSafety.protectedPlayer are never valid.
     */
    private boolean valid(LivingEntity target) {
        return target != null && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == m_9236_() && m_6779_(target)
                && (!(target instanceof Player player)
                    || !player.m_7500_() && !player.m_5833_()
                        && !SpawnSafety.protectedPlayer(player));
    }

    // Starts the wind-up of a charge instead of a direct melee hit
    @Override public boolean m_7327_(Entity target) {
        // 324 is 18 squared, because m_20280_ gives a squared distance. A target 10 blocks away
        // gives 100 and qualifies.
        if (enabled() && !m_21525_() && m_6084_() && phase() == 0 && cooldown <= 0
                && target instanceof LivingEntity living && valid(living) && m_20280_(living) <= 324.0D
                && m_142582_(living)) {
            victim = living.m_20148_();
            locked = new WeakReference<>(living);
            m_6710_(living);
            // The offset to the victim has Y zeroed, is normalized and then scaled to 0.70. The
            // charge runs along the direction the victim held at wind-up start and does not home
            // in.
            charge = living.m_20182_().m_82546_(m_20182_()).m_82542_(1D, 0D, 1D)
                    .m_82541_().m_82490_(0.70D);
            struck = false;
            phaseTicks = 18;
            f_19804_.m_135381_(PHASE, 1);
            m_21573_().m_26573_();
            m_5496_(SoundEvents.f_12599_, 1.2F, 0.55F);
            // Returns true even though no damage has been dealt yet. The real hit comes later from
            // m_8119_.
            return true;
        }
        return false;
    }

    /**
     * Tries the cached weak reference first, but only if it is not removed and its UUID still
     * matches. Next it tries the current target, then a server lookup by UUID. It returns null if
     * all three fail.
     */
    private LivingEntity lockedVictim() {
        LivingEntity remembered = locked.get();
        if (remembered != null && !remembered.m_213877_() && remembered.m_20148_().equals(victim)) return remembered;
        LivingEntity target = m_5448_();
        if (target != null && target.m_20148_().equals(victim)) return target;
        return m_9236_() instanceof ServerLevel world && world.m_8791_(victim) instanceof LivingEntity living
                ? living : null;
    }

    /**
     * Recovery lasts 40 ticks. Clearing charge stops any further movement from it.
     */
    private void recover() {
        f_19804_.m_135381_(PHASE, 3);
        phaseTicks = 40;
        charge = Vec3.f_82478_;
        m_21573_().m_26573_();
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // An expired encounter removes the boss even when it is otherwise disabled.
        if (BossEncounters.expired(this)) {
            m_146870_();
            return;
        }
        bar.m_6456_(m_7770_() != null ? m_7770_() : Component.m_237113_("Тяжеловес"));
        bar.m_142711_(m_21223_() / m_21233_());
        bar.m_8321_(enabled() && m_6084_());
        // The bar is updated before this gate so that it hides while the boss is disabled. The
        // cooldown only counts down while the boss is active.
        if (!enabled() || m_21525_() || !m_6084_()) return;
        if (cooldown > 0) --cooldown;
        if (phase() == 1) {
            m_21573_().m_26573_();
            // The boss stands still during wind-up. When phaseTicks runs out it switches to charge
            // with 24 ticks.
            m_20256_(Vec3.f_82478_);
            if (--phaseTicks <= 0) { f_19804_.m_135381_(PHASE, 2); phaseTicks = 24; }
        } else if (phase() == 2) {
            m_21573_().m_26573_();
            m_6478_(MoverType.SELF, charge);
            LivingEntity target = lockedVictim();
            // 6.25 is 2.5 squared, so the victim must be within 2.5 blocks and in sight.
            if (!struck && valid(target) && m_20280_(target) <= 6.25D && m_142582_(target)) {
                struck = true;
                // Calling super.m_7327_ skips this class's override, so this call lands a real hit
                // instead of starting another wind-up.
                super.m_7327_(target);
                m_6674_(InteractionHand.MAIN_HAND);
            }
            // A charge ends early when f_19862_ is set after the move, or otherwise when its 24
            // ticks run out.
            if (f_19862_ || --phaseTicks <= 0) recover();
        } else if (phase() == 3) {
            m_21573_().m_26573_();
            // Back to idle: the victim is cleared, and a cooldown of 20 ticks delays the next
            // charge.
            if (--phaseTicks <= 0) { f_19804_.m_135381_(PHASE, 0); victim = null; cooldown = 20; }
        }
    }

    // Takes extra damage while recovering from a charge
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (!m_9236_().f_46443_ && BossEncounters.expired(this)) {
            m_146870_();
            return false;
        }
        // A hit of 10 during recovery becomes 15, unless the source is in
        // DamageTypeTags.f_268738_.
        return super.m_6469_(source, phase() == 3 && !source.m_269533_(DamageTypeTags.f_268738_)
                ? amount * 1.5F : amount);
    }

    /**
     * Players are added to and removed from the bar in step with these two callbacks.
     */
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); bar.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); bar.m_6539_(player); }
    @Override public void m_142687_(Entity.RemovalReason reason) { super.m_142687_(reason); if (bar != null) bar.m_7706_(); }
    @Override protected void m_7472_(DamageSource source, int looting, boolean hit) {
        super.m_7472_(source, looting, hit);
        // Extra loot only drops for bosses tagged as an encounter or carrying a
        // LastDaysLaboratoryGuard compound tag (type 10).
        if (!getPersistentData().m_128471_("LastDaysHeavyEncounter") && !getPersistentData().m_128425_("LastDaysLaboratoryGuard", 10)) return;
        // Drops 3 med_bandage and 1 med_antiviral. Map.of gives no fixed order, so the two stacks
        // may drop in either order.
        for (Map.Entry<String, Integer> reward : Map.of("med_bandage", 3, "med_antiviral", 1).entrySet()) {
            m_19983_(new ItemStack(LDItems.ITEMS_BY_NAME.get(reward.getKey()).get(), reward.getValue()));
        }
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("HeavyPhase", phase());
        tag.m_128405_("HeavyTicks", phaseTicks);
        tag.m_128405_("HeavyCooldown", cooldown);
        tag.m_128379_("HeavyStruck", struck);
        if (victim != null) tag.m_128362_("HeavyVictim", victim);
        // The Y part of charge is not saved because it is always zero.
        tag.m_128347_("HeavyChargeX", charge.f_82479_);
        tag.m_128347_("HeavyChargeZ", charge.f_82481_);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loaded values are clamped: phase to 0–3, ticks to 0–40 and cooldown to 0–20. For
        // example, a stored HeavyTicks of 100 becomes 40.
        f_19804_.m_135381_(PHASE, Math.max(0, Math.min(3, tag.m_128451_("HeavyPhase"))));
        phaseTicks = Math.max(0, Math.min(40, tag.m_128451_("HeavyTicks")));
        cooldown = Math.max(0, Math.min(20, tag.m_128451_("HeavyCooldown")));
        struck = tag.m_128471_("HeavyStruck");
        victim = tag.m_128403_("HeavyVictim") ? tag.m_128342_("HeavyVictim") : null;
        // The cache is reset, so lockedVictim falls back to the current target or a UUID lookup.
        locked = new WeakReference<>(null);
        charge = new Vec3(tag.m_128459_("HeavyChargeX"), 0D, tag.m_128459_("HeavyChargeZ"));
        // A charge vector that is not finite, or longer than 0.70 (with a 1e-6 margin on its
        // squared length), is replaced by zero.
        if (!Double.isFinite(charge.f_82479_) || !Double.isFinite(charge.f_82481_) || charge.m_82556_() > 0.70D * 0.70D + 1.0E-6D) charge = Vec3.f_82478_;
    }

    private final class HeavyCombatGoal extends Goal {
        /**
         * Claims both the MOVE and LOOK flags, so other goals using them cannot run while this
         * goal is active.
         */
        HeavyCombatGoal() { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean m_8036_() { return enabled() && valid(m_5448_()); }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public void m_8037_() {
            LivingEntity target = m_5448_();
            if (!valid(target)) return;
            m_21563_().m_24960_(target, 30F, 30F);
            // Outside idle, the goal only turns the head and keeps navigation stopped so it does
            // not fight the charge movement.
            if (phase() != 0) { m_21573_().m_26573_(); return; }
            if (m_20280_(target) <= 324.0D && m_142582_(target)) m_7327_(target);
            else if (f_19797_ % 10 == 0) m_21573_().m_5624_(target, 1.0D);
        }
        @Override public void m_8041_() { m_21573_().m_26573_(); }
    }
}
