/*
 * Hostile infected mob in three kinds whose stats are set per kind in the constructor from
 * CombatSettings and brought up to date on load for older saves. Targeting goals filter players by
 * faction, by two player flags (m_7500_, m_5833_), by a spawn-grace capability and by a range that
 * depends on stance. Two custom movement goals walk toward a heard noise or a rescue signal. The
 * server-side tick pauses the mob while LastDaysRules disable infected, expires rescue signals,
 * toggles m_6858_ for runners and lets screamers scream. A synced corpse-appearance tag and a
 * persistent-data marker stop risen corpses from dropping items or exposing an item handler.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.combat.CombatSettings;
import com.torvatia.lastdays.gameplay.FactionRelations;
import com.torvatia.lastdays.gameplay.InfectedNoise;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

public class InfectedEntity extends Monster implements FactionRelations.Member {
    /**
     * Synced appearance tag taken from a corpse. An empty tag means an ordinary infected, and only
     * setCorpseAppearance writes it, always with a copy.
     */
    private static final EntityDataAccessor<CompoundTag> CORPSE_APPEARANCE = SynchedEntityData
            .m_135353_(InfectedEntity.class, EntityDataSerializers.f_135042_);
    private final Kind kind;
    private Vec3 noise;
    /**
     * Game time after which the stored noise is stale. Each hearNoise sets it to 200 ticks after
     * the current time.
     */
    private long noiseUntil;
    /**
     * Ticks until the next scream is allowed. A scream sets it to 400, and each active server tick
     * lowers it by one.
     */
    private int screamCooldown;
    /**
     * True only when this entity called m_21557_(true) itself because rules disabled infected, so
     * re-enabling never clears a pause that was set elsewhere.
     */
    private boolean pausedByRules;
    /**
     * Block the entity heads toward while this is set. It is cleared when rescueSignalTicks runs
     * out or, when there is no rescueCall, on arrival within 3 blocks.
     */
    private BlockPos rescueSignal;
    private UUID rescueCall;
    /**
     * -1 means there is no rescue call. On load the slot is clamped to 0..23 whenever a call is
     * present.
     */
    private int rescueSlot = -1;
    private int rescueSignalTicks;

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the appearance tag with an empty default, so corpseAppearance() returns a tag
        // even before setCorpseAppearance runs.
        f_19804_.m_135372_(CORPSE_APPEARANCE, new CompoundTag());
    }

    public CompoundTag corpseAppearance() { return f_19804_.m_135370_(CORPSE_APPEARANCE); }
    public void setCorpseAppearance(CompoundTag data) {
        // Stores a copy, so later edits to the caller's tag leave the synced data unchanged. On
        // the server, each NativeEquipment entry (compound list type 10) puts its Item into the
        // slot named by Slot.
        f_19804_.m_135381_(CORPSE_APPEARANCE, data.m_6426_());
        if (!m_9236_().f_46443_) {
            for (Tag value : data.m_128437_("NativeEquipment", 10)) {
                CompoundTag row = (CompoundTag) value;
                m_8061_(EquipmentSlot.m_20747_(row.m_128461_("Slot")),
                        ItemStack.m_41712_(row.m_128469_("Item")));
            }
        }
    }
    // Bodies raised from a looted corpse carry no drops or inventory of their own.
    private boolean risenBody() { return getPersistentData().m_128441_("LastDaysCorpseLoot"); }
    /**
     * Each drop hook below is skipped when the corpse-loot marker is present, so a risen body
     * drops nothing of its own.
     */
    @Override protected void m_7625_(net.minecraft.world.damagesource.DamageSource source, boolean playerHit) {
        if (!risenBody()) super.m_7625_(source, playerHit);
    }
    @Override protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean playerHit) {
        if (!risenBody()) super.m_7472_(source, looting, playerHit);
    }
    @Override protected void m_5907_() { if (!risenBody()) super.m_5907_(); }
    @Override protected void m_21226_() {
        // This hook is also skipped for any body with a non-empty corpse appearance, even when the
        // loot marker is absent.
        if (corpseAppearance().m_128456_() && !risenBody()) super.m_21226_();
    }
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Risen bodies report no item-handler capability, so other code cannot reach an inventory
        // through it.
        if (capability == ForgeCapabilities.ITEM_HANDLER && risenBody()) return LazyOptional.empty();
        return super.getCapability(capability, side);
    }

    /**
     * A pending rescue signal forces true, whatever the inherited result.
     */
    @Override public boolean m_8023_() { return rescueSignal != null || super.m_8023_(); }
    public UUID rescueCall() { return rescueCall; }
    public int rescueSlot() { return rescueSlot; }
    public BlockPos rescueSignal() { return rescueSignal; }

    /**
     * Stores the block form of position (m_7949_) and allows 12000 ticks to reach it. The call and
     * slot are kept as given and read back by the accessors.
     */
    public void followRescueSignal(BlockPos position, UUID call, int slot) {
        rescueSignal = position.m_7949_();
        rescueSignalTicks = 12000;
        rescueCall = call;
        rescueSlot = slot;
    }

    public InfectedEntity(EntityType<? extends InfectedEntity> type, Level world, Kind kind) {
        super(type, world);
        this.kind = kind;
        // Kind sets the base f_22281_ value: runner 2, screamer 3, normal 4. This replaces the 6
        // from createAttributes.
        m_21051_(Attributes.f_22281_).m_22100_(
                kind == Kind.RUNNER ? 2 : kind == Kind.SCREAMER ? 3 : 4);
        if (m_21573_() instanceof GroundPathNavigation ground) ground.m_26477_(false);
        // Runners get 0.28, and the other kinds get 0.23.
        m_21051_(Attributes.f_22279_).m_22100_(kind == Kind.RUNNER ? .28 : .23);
        applySurvivalDurability();
        // Fills health to the maximum that applySurvivalDurability has just set.
        m_21153_(m_21233_());
    }

    /**
     * Health per kind and the shared armor come from CombatSettings, so changes there reach new
     * spawns and any save below balance version 3.
     */
    private void applySurvivalDurability() {
        CombatSettings.Infected balance = CombatSettings.infected();
        m_21051_(Attributes.f_22276_).m_22100_(switch (kind) {
            case NORMAL -> balance.normalHealth();
            case RUNNER -> balance.runnerHealth();
            case SCREAMER -> balance.screamerHealth();
        });
        m_21051_(Attributes.f_22284_).m_22100_(balance.armor());
    }

    public Kind kind() { return kind; }
    @Override public FactionRelations.Faction faction() { return FactionRelations.Faction.INFECTED; }

    public static AttributeSupplier.Builder createAttributes() {
        // Defaults registered for all four infected types. The constructor and load then overwrite
        // several of them per kind.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 30)
                .m_22268_(Attributes.f_22277_, 32).m_22268_(Attributes.f_22279_, .23)
                .m_22268_(Attributes.f_22281_, 6).m_22268_(Attributes.f_22284_, 2);
    }

    @Override
    protected void m_8099_() {
        // A lower number means a higher priority: melee comes before noise investigation, which
        // comes before the rescue signal, with wandering and looking last.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1, false));
        f_21345_.m_25352_(3, new InvestigateNoiseGoal());
        f_21345_.m_25352_(4, new SeekRescueSignalGoal());
        f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, .8));
        f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Target selection tries retaliation first, then players that pass visibleCandidate, then
        // any hostile non-player.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                this::visibleCandidate));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false,
                target -> !(target instanceof Player) && FactionRelations.hostile(this, target)));
    }

    /**
     * Rejects non-hostile targets, and players with either flag set or with spawn grace left. The
     * player range is 8 under m_6144_, 32 under m_20142_ and 20 otherwise, compared squared. A
     * player 25 blocks away passes only under m_20142_, since 625 <= 1024. Non-players pass once
     * they are hostile.
     */
    public boolean visibleCandidate(LivingEntity target) {
        if (!FactionRelations.hostile(this, target)) return false;
        if (target instanceof net.minecraft.world.entity.player.Player player) {
            if (player.m_7500_()
                    || player.m_5833_()
                    || player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.spawnGraceTicks() > 0).orElse(false)) {
                return false;
            }
            double range = player.m_6144_() ? 8 : player.m_20142_() ? 32 : 20;
            return m_20280_(player) <= range * range;
        }
        return true;
    }

    /**
     * Adds the faction check to the inherited test.
     */
    @Override public boolean m_6779_(LivingEntity target) { return super.m_6779_(target) && FactionRelations.hostile(this, target); }
    @Override public boolean m_7327_(Entity target) {
        // Refuses while rules disable infected, while m_21525_ is set, or without m_142582_ to the
        // target, before the inherited handling runs.
        return m_6084_() && enabled() && !m_21525_() && target instanceof LivingEntity living && m_6779_(living)
                && m_142582_(living) && super.m_7327_(target);
    }

    /**
     * Ignored on the client, when not alive, when m_21525_ is set or when disabled. A newer noise
     * replaces the older one and restarts the 200-tick window.
     */
    public void hearNoise(Vec3 position) {
        if (!m_6084_() || m_9236_().f_46443_ || m_21525_() || !enabled()) return;
        noise = position;
        noiseUntil = m_9236_().m_46467_() + 200;
    }

    /**
     * Stays true until game time reaches noiseUntil, whether or not the goal is running.
     */
    public boolean investigating() { return noise != null && m_9236_().m_46467_() < noiseUntil; }
    protected boolean enabled() {
        // Both the LastDaysRules switch and the INFECTED game rule must be on.
        return LastDaysRules.enabled(m_9236_())
                && LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.INFECTED);
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // While disabled, every tick clears the target, stops navigation and forgets the
            // noise. pausedByRules is set only when this code performed the pause.
            if (!enabled()) {
                if (!m_21525_()) { pausedByRules = true; m_21557_(true); }
                m_6710_(null);
                m_21573_().m_26573_();
                m_6858_(false);
                noise = null;
            } else if (pausedByRules) {
                pausedByRules = false;
                m_21557_(false);
            }
        }
        // The inherited tick runs after the pause state is settled. Everything below runs only for
        // a live, active, server-side entity.
        super.m_8119_();
        if (m_9236_().f_46443_ || !enabled() || m_21525_() || !m_6084_()) return;
        // The countdown runs whenever a signal is set. A signal without a call also ends within 3
        // blocks (squared distance 9), while a signal with a call lasts until the countdown ends.
        if (rescueSignal != null && (--rescueSignalTicks <= 0
                || rescueCall == null && m_20238_(Vec3.m_82539_(rescueSignal)) <= 9)) rescueSignal = null;
        if (screamCooldown > 0) screamCooldown--;
        LivingEntity target = m_5448_();
        // Drops a player target that has since become ineligible, using the same checks as
        // visibleCandidate but without the range.
        if (target instanceof net.minecraft.world.entity.player.Player player
                && (player.m_7500_()
                || player.m_5833_()
                || player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .map(data -> data.spawnGraceTicks() > 0)
                .orElse(false))) { m_6710_(null); target = null; }
        // A runner with a target has m_6858_ on for 40 of every 100 ticks.
        m_6858_(kind == Kind.RUNNER && m_5448_() != null && f_19797_ % 100 < 40);
        // A screamer screams at a live, visible target within 24 blocks (576 squared).
        if (kind == Kind.SCREAMER && target != null && target.m_6084_() && m_142582_(target)
                && m_20280_(target) < 576 && screamCooldown == 0) scream();
    }

    public void scream() {
        // Repeats the guards, so outside callers face the same conditions and cooldown.
        if (!m_6084_() || m_9236_().f_46443_ || !enabled() || kind != Kind.SCREAMER
                || screamCooldown > 0 || m_21525_()) return;
        // The cooldown is set before the noise goes out, so no second scream can follow for 400
        // ticks.
        screamCooldown = 400;
        m_5496_(SoundEvents.f_11924_, 1.5f, 1.4f);
        InfectedNoise.emit(m_9236_(), m_20182_(), 40);
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12598_; }
    @Override protected SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource s) { return SoundEvents.f_12608_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12603_; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("CorpseAppearance", corpseAppearance().m_6426_());
        // Version 3 marks the stats as current, so m_7378_ skips the migrations below.
        tag.m_128405_("LastDaysCombatBalance", 3);
        // Call and slot are written together, as are signal and ticks, and each pair only when it
        // is present.
        if (rescueCall != null) {
            tag.m_128362_("RescueCall", rescueCall);
            tag.m_128405_("RescueSlot", rescueSlot);
        }
        if (rescueSignal != null) {
            tag.m_128365_("RescueSignal", NbtUtils.m_129224_(rescueSignal));
            tag.m_128405_("RescueSignalTicks", rescueSignalTicks);
        }
        tag.m_128405_("ScreamCooldown", screamCooldown);
        tag.m_128379_("PausedByRules", pausedByRules);
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Bring entities saved under an older combat balance up to the current stats.
        if (tag.m_128451_("LastDaysCombatBalance") < 2 && !(this instanceof HeavyInfectedEntity))
        {
            // Version 0 saves first get the older per-kind attack value. Runners then get their
            // full stat set, and health is clamped to the new maximum.
            if (tag.m_128451_("LastDaysCombatBalance") < 1) {
                m_21051_(Attributes.f_22281_).m_22100_(kind == Kind.NORMAL ? 4 : 3);
            }
            if (kind == Kind.RUNNER) {
                m_21051_(Attributes.f_22281_).m_22100_(2);
                m_21051_(Attributes.f_22279_).m_22100_(.28);
                m_21051_(Attributes.f_22276_).m_22100_(24);
                m_21051_(Attributes.f_22284_).m_22100_(0);
                m_21153_(Math.min(m_21223_(), m_21233_()));
            }
        }
        // Heavy infected keep their own stats. Every other kind below version 3 takes the current
        // CombatSettings health and armor.
        if (tag.m_128451_("LastDaysCombatBalance") < 3 && !(this instanceof HeavyInfectedEntity)) {
            applySurvivalDurability();
            m_21153_(Math.min(m_21223_(), m_21233_()));
        }
        // Reapplying the appearance also re-equips NativeEquipment from the saved tag.
        setCorpseAppearance(tag.m_128469_("CorpseAppearance"));
        // Clamped to 0..400. The noise is not saved, so it is cleared.
        screamCooldown = Math.max(0, Math.min(400, tag.m_128451_("ScreamCooldown")));
        pausedByRules = tag.m_128471_("PausedByRules");
        noise = null;
        rescueCall = tag.m_128403_("RescueCall") ? tag.m_128342_("RescueCall") : null;
        // The slot is 0..23 when a call exists and -1 otherwise; for example, a saved 30 becomes
        // 23.
        rescueSlot = rescueCall == null ? -1 : Math.max(0, Math.min(23, tag.m_128451_("RescueSlot")));
        rescueSignal = tag.m_128441_("RescueSignal")
                ? NbtUtils.m_129239_(tag.m_128469_("RescueSignal")) : null;
        // A missing tick count restarts at 12000. Saved values are clamped to 1..12000, so a
        // loaded signal always has at least one tick.
        rescueSignalTicks = rescueSignal == null ? 0 : Math.max(1, Math.min(12000,
                tag.m_128441_("RescueSignalTicks") ? tag.m_128451_("RescueSignalTicks") : 12000));
    }

    public enum Kind { NORMAL, RUNNER, SCREAMER }

    private final class SeekRescueSignalGoal extends Goal {
        SeekRescueSignalGoal() { m_7021_(EnumSet.of(Flag.MOVE)); }
        @Override public boolean m_183429_() { return true; }
        /**
         * Starts only with no target and with the signal position passing m_46805_. The entity
         * must also be farther than 3 blocks without a call, or farther than 1.5 blocks (2.25
         * squared) with one.
         */
        @Override public boolean m_8036_() {
            return rescueSignal != null && enabled() && m_5448_() == null
                    && m_9236_().m_46805_(rescueSignal)
                    && m_20238_(Vec3.m_82539_(rescueSignal)) > (rescueCall == null ? 9 : 2.25);
        }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public void m_8056_() { navigate(); }
        /**
         * Paths again every 20 ticks, keyed on the entity's tick counter.
         */
        @Override public void m_8037_() { if (f_19797_ % 20 == 0) navigate(); }
        private void navigate() {
            if (rescueSignal == null) return;
            Path path = m_21573_().m_148218_(rescueSignal, 1, 64);
            // A new path is applied only when it is non-null and m_77403_ holds; otherwise the
            // current movement is kept.
            if (path != null && path.m_77403_()) m_21573_().m_26536_(path, 1);
        }
        @Override public void m_8041_() { m_21573_().m_26573_(); }
    }

    private final class InvestigateNoiseGoal extends Goal {
        InvestigateNoiseGoal() { m_7021_(EnumSet.of(Flag.MOVE)); }
        @Override public boolean m_183429_() { return true; }
        /**
         * Moves toward the noise only while there is no target. It continues until within about
         * 1.4 blocks (squared distance 2).
         */
        @Override public boolean m_8036_() { return m_5448_() == null && investigating(); }
        @Override public boolean m_8045_() { return m_8036_() && m_20238_(noise) > 2; }
        @Override public void m_8056_() { m_21573_().m_26519_(noise.f_82479_, noise.f_82480_, noise.f_82481_, 1); }
        @Override public void m_8037_() { if (f_19797_ % 20 == 0 && noise != null) m_21573_().m_26519_(noise.f_82479_, noise.f_82480_, noise.f_82481_, 1); }
        /**
         * Clearing the noise on stop means an interrupted investigation does not resume.
         */
        @Override public void m_8041_() { m_21573_().m_26573_(); noise = null; }
    }
}
