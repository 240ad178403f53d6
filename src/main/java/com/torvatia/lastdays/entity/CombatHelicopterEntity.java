/*
 * An airborne military gunship mob that flies in from a sortie spawn point, hovers near an anchor,
 * locks onto a target, fires bursts, makes strafing passes, circles to reposition and finally
 * retreats and removes itself. The synced PHASE and ROLE values and the counters for ammunition,
 * rockets, age, unseen and blocked are shared by m_8119_, flyToward, retreat and the damage
 * handler. The destination vector is shared the same way. Callers set position and goals through
 * configure or configureSortie. m_7380_ and m_7378_ save and restore this state so that a reloaded
 * gunship picks up its cycle where it stopped.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.combat.WeaponRaycast;
import com.torvatia.lastdays.gameplay.AirSupportDirector;
import com.torvatia.lastdays.gameplay.CinematicDirector;
import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.FactionRelations;
import com.torvatia.lastdays.gameplay.FactionStanding;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDSoundEvents;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * As a MILITARY faction member, it picks non-player targets purely through FactionRelations
 * hostility toward that faction.
 */
public final class CombatHelicopterEntity extends PathfinderMob implements FactionRelations.Member {
    /**
     * Both are synced integers; m_7378_ clamps PHASE to 0..6 and ROLE to 0..2 when loading.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(CombatHelicopterEntity.class, EntityDataSerializers.f_135028_), ROLE = SynchedEntityData.m_135353_(CombatHelicopterEntity.class, EntityDataSerializers.f_135028_);
    /**
     * DEFENCE (0) is also compared against phase(), where it marks the idle phase that waits for
     * beginAttack.
     */
    public static final int DEFENCE = 0, HUNT = 1, ALLIED = 2;
    /**
     * Only these two phases have names; phases 1 to 4 appear as bare literals in the tick logic
     * and in flyToward.
     */
    private static final int APPROACH = 5, RETREAT = 6;
    /**
     * The label, colour and visibility are rewritten on every server call of m_8119_ from the
     * current role and phase, so the constructor values only apply until the first tick.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237113_("Боевой вертолёт"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * sortieExpires is an absolute game time, and 0 disables that limit. rocketWarning is -1 when
     * no rocket is pending. rocketTicks starts at 240, so no rocket can be armed for the first 240
     * calls. station's Y sets the lower bound of several altitudes. friendlyDamage only builds up
     * while the role is ALLIED.
     */
    private BlockPos station; private Vec3 destination = Vec3.f_82478_, rocketAim; private UUID locked, principal; private long sortieExpires; private int phaseTicks, ammunition = 1200, rockets = 8, shotTicks, rocketTicks = 240, rocketWarning = -1, age, unseen, blocked, retreatTicks; private float friendlyDamage;
    /**
     * equals is called on the argument, so callers must not pass null; any other UUID leaves the
     * gunship alone.
     */
    public void principalDied(UUID player) { if (player.equals(principal)) retreat(); }
    /**
     * Grows once for each soldier that spawns successfully and is never decremented; deployAt
     * compares it against the rule cap.
     */
    private int supportCount;
    /**
     * m_20242_(true) is applied here and again at the end of m_7378_.
     */
    public CombatHelicopterEntity(EntityType<? extends CombatHelicopterEntity> type, Level level) { super(type, level); m_20242_(true); m_21530_(); }
    public static AttributeSupplier.Builder attributes() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, 320).m_22268_(Attributes.f_22284_, 4.0).m_22268_(Attributes.f_22277_, 160.0).m_22268_(Attributes.f_22279_, 0.3); }
    /**
     * A fresh gunship starts in APPROACH with the DEFENCE role, so it first flies to its
     * destination before it can engage.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(PHASE, APPROACH); f_19804_.m_135372_(ROLE, DEFENCE); }
    @Override public FactionRelations.Faction faction() { return FactionRelations.Faction.MILITARY; }
    public int role() { return f_19804_.m_135370_(ROLE); }
    public int phase() { return f_19804_.m_135370_(PHASE); }
    public int phaseTicks() { return phaseTicks; }
    public int ammunition() { return ammunition; }
    public int supportCount() { return supportCount; }
    /**
     * The destination is set to the spawn position itself, so the APPROACH check (squared distance
     * below 100) passes on the first call and the phase drops straight to DEFENCE, with the
     * gunship hovering 28 blocks above the station.
     */
    public void configure(BlockPos groundStation) { station = groundStation.m_7949_(); m_6034_(groundStation.m_123341_() + .5, groundStation.m_123342_() + 28, groundStation.m_123343_() + .5); destination = m_20182_(); }
    /**
     * The expiry is the current time plus HELICOPTER_DURATION×20 plus 240 ticks. The hover point
     * lies 48 blocks from the anchor on the spawn side and is raised 26. Its Y is then replaced by
     * max(anchor Y+26, spawn Y); for example, an anchor at 64 and a spawn at 70 give 90. ALLIED
     * sorties keep principal but lock no target.
     */
    public void configureSortie(BlockPos spawn,BlockPos anchor,UUID onlyTarget,int sortieRole){station=anchor.m_7949_();sortieExpires=m_9236_().m_46467_()+LastDaysRules.rules(m_9236_()).m_46215_(LastDaysRules.HELICOPTER_DURATION)*20L+240;principal=onlyTarget;f_19804_.m_135381_(ROLE,sortieRole);if(sortieRole!=ALLIED)locked=onlyTarget;m_6034_(spawn.m_123341_()+.5,spawn.m_123342_(),spawn.m_123343_()+.5);destination=Vec3.m_82539_(anchor).m_82549_(m_20182_().m_82546_(Vec3.m_82512_(anchor)).m_82541_().m_82490_(48)).m_82520_(0,26,0);destination=new Vec3(destination.f_82479_,Math.max(anchor.m_123342_()+26,spawn.m_123342_()),destination.f_82481_);change(APPROACH,0);}
    /**
     * && binds before ||, so on the server AirSupportDirector.enabled alone is enough. The client
     * branch only checks the rule flags.
     */
    public boolean enabled() { return m_9236_() instanceof ServerLevel server ? CinematicDirector.actor(this)&&LastDaysRules.enabled(server)&&LastDaysRules.rules(server).m_46207_(LastDaysRules.COMBAT_HELICOPTERS) || AirSupportDirector.enabled(server) : LastDaysRules.enabled(m_9236_()) && LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.COMBAT_HELICOPTERS); }
    /**
     * Other gunships are never targets. A player qualifies only when the role is not ALLIED and
     * the player is not protected. If there is a principal, only that player qualifies. Otherwise
     * a player qualifies with MILITARY trust of -40 or lower, or karma of -100 or lower, and a
     * missing capability counts as not hostile.
     */
    public boolean canAttackTarget(LivingEntity entity) { if (entity == null || entity == this || !entity.m_6084_() || entity.m_9236_() != m_9236_() || entity instanceof CombatHelicopterEntity) return false; if (entity instanceof Player player) return !player.m_7500_() && !player.m_5833_() && !SpawnSafety.protectedPlayer(player)&&role()!=ALLIED&&(principal!=null?principal.equals(player.m_20148_()):FactionStanding.trust(player,FactionProgress.Group.MILITARY)<=-40||player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data->data.karma()<=-100).orElse(false)); return FactionRelations.hostile(FactionRelations.Faction.MILITARY, FactionRelations.of(entity)); }
    /**
     * Both positions must pass m_46832_ before m_142582_ is asked, so a target in an unloaded area
     * is treated as unseen.
     */
    private boolean canSee(LivingEntity entity) { return m_9236_() instanceof ServerLevel server && server.m_46832_(m_20183_(), entity.m_20183_()) && m_142582_(entity); }
    /**
     * Adds a distance cap to canAttackTarget: m_20280_ may be at most 25,600 (12,800 × 2).
     */
    private boolean valid(LivingEntity entity) { return canAttackTarget(entity) && m_20280_(entity) <= 12_800 * 2.0; }
    /**
     * Resolves the locked UUID in the server level and falls back to m_5448_ when it is unset or
     * not a living entity; the result can be null, which valid rejects.
     */
    private LivingEntity victim() { return locked != null && m_9236_() instanceof ServerLevel server && server.m_8791_(locked) instanceof LivingEntity living ? living : m_5448_(); }
    /**
     * Starts an attack only from the idle phase. It locks the target and enters phase 1 with a
     * 60-tick lock-on countdown.
     */
    public boolean beginAttack(LivingEntity target) { if (!enabled() || m_21525_() || !valid(target) || phase() != DEFENCE || ammunition == 0 || !canSee(target)) return false; locked = target.m_20148_(); m_6710_(target); change(1, 60); m_5496_(SoundEvents.f_12210_.get(), 2f, .65f); return true; }
    /**
     * Works only in phases 2 and 3. The shotTicks cooldown of 8 limits fire to one round every 8
     * calls, each costing one of the 1,200 rounds. The sound comes from the catalogue entry
     * "weapon_ak74m".
     */
    public boolean fireAt(LivingEntity target) { if (!enabled() || m_21525_() || !valid(target) || (phase() != 2 && phase() != 3) || ammunition <= 0 || shotTicks > 0 || !canSee(target)) return false; face(target.m_146892_()); ammunition--; shotTicks = 8; WeaponRaycast.fire((ServerLevel) m_9236_(), this, 4, 128, 3, 1); ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_() + 1.45, m_20189_(), 3, .2, .1, .2, .1); m_5496_(LDSoundEvents.byName(ItemStatCatalog.weapons().get("weapon_ak74m").shotSound()).get(), 1.4f, .65f); return true; }
    /**
     * Yaw is atan2(z, x) in degrees minus 90, so a target straight along +z gives 0. The body
     * moves 0.1 of the way toward that yaw on each call, and pitch is set at once from the
     * vertical angle.
     */
    private void face(Vec3 point) { Vec3 aim = point.m_82546_(m_146892_()); float yaw = (float) (Math.atan2(aim.f_82481_, aim.f_82479_) * 180 / Math.PI - 90); m_146922_(Mth.m_14189_(.1f, m_146908_(), yaw)); m_5616_(m_146908_()); m_146926_((float) (-Math.atan2(aim.f_82480_, Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_)) * 180 / Math.PI)); }
    /**
     * The attack cycle is 0 idle, then beginAttack to phase 1 (60 ticks), then 2 (40), then 3
     * (100), then orbit to 4 (100), then back to 0. A duration of 0 marks a phase that does not
     * count down.
     */
    private void change(int next, int duration) { f_19804_.m_135381_(PHASE, next); phaseTicks = duration; }
    /**
     * The speed per call is 1.0 in RETREAT, 0.85 while strafing and 0.55 otherwise, and shorter
     * offsets are taken whole. For example, an offset of length 10 in phase 3 moves 0.85, while
     * one of 0.4 moves 0.4. The box, grown 7 blocks sideways and swept along the step, must be
     * loaded and collision-free. Otherwise blocked grows, and callers use it to detour.
     */
    public boolean flyToward(Vec3 desired) { if (!(m_9236_() instanceof ServerLevel serverLevel) || m_21525_() || !Double.isFinite(desired.f_82479_) || !Double.isFinite(desired.f_82480_) || !Double.isFinite(desired.f_82481_)) return false; Vec3 offset = desired.m_82546_(m_20182_()); double speed=phase()==RETREAT?1.0:phase()==3?.85:.55; Vec3 step = offset.m_82553_() > speed ? offset.m_82541_().m_82490_(speed) : offset; AABB body = m_20191_().m_82377_(7, 0, 7).m_82369_(step); BlockPos minimum = BlockPos.m_274561_(body.f_82288_, body.f_82289_, body.f_82290_), maximum = BlockPos.m_274561_(body.f_82291_, body.f_82292_, body.f_82293_); if (!serverLevel.m_46832_(minimum, maximum) || !serverLevel.m_143340_(minimum) || !serverLevel.m_143340_(maximum) || !serverLevel.m_45756_(this, body)) { blocked++; return false; } blocked = 0; m_6478_(MoverType.SELF, step); return true; }
    /**
     * Picks a random point on a 40-block circle around the target at height max(station Y+26,
     * target Y+22), then repositions in phase 4 for 100 ticks.
     */
    private void orbit(LivingEntity target) { double angle = f_19796_.m_188500_() * Math.PI * 2; destination = new Vec3(target.m_20185_() + Math.cos(angle) * 40, Math.max(station.m_123342_() + 26, target.m_20186_() + 22), target.m_20189_() + Math.sin(angle) * 40); change(4, 100); }
    public void withdraw() { retreat(); }
    /**
     * Runs only once, because a later call returns while already in RETREAT. It flies horizontally
     * away from the principal, using the (1,0,1) diagonal when there is no principal or they are
     * too close. The destination is 192 blocks out and 24 up. Target, lock and any pending rocket
     * are cleared.
     */
    private void retreat() { if(phase()==RETREAT)return;Vec3 away=principal==null||((ServerLevel)m_9236_()).m_8791_(principal)==null?new Vec3(1,0,1):m_20182_().m_82546_(((ServerLevel)m_9236_()).m_8791_(principal).m_20182_());if(away.m_165925_()<1)away=new Vec3(1,0,1);away=new Vec3(away.f_82479_,0,away.f_82481_).m_82541_();destination=m_20182_().m_82549_(away.m_82490_(192)).m_82520_(0,24,0);locked=null;m_6710_(null);rocketAim=null;rocketWarning=-1;change(RETREAT,0); }
    /**
     * Drops one soldier of the finite infantry (the HELICOPTER_SUPPORT rule, 0..4) at a safe feet
     * position. The count only grows and is saved, so dead soldiers are never replaced. Soldiers
     * carry this helicopter's UUID under "Helicopter" and share a boss encounter's expiry.
     */
    public boolean deployAt(BlockPos feet) { if (!(m_9236_() instanceof ServerLevel sl) || !enabled() || !m_6084_() || supportCount >= LastDaysRules.bounded(sl, LastDaysRules.HELICOPTER_SUPPORT, 0, 4) || !SpawnSafety.safeAt(sl, feet)) return false; HumanNpc npc = LDEntityTypes.NPC_MILITARY.get().m_20615_(sl); if (npc == null) return false; npc.m_7678_(feet.m_123341_() + .5, feet.m_123342_(), feet.m_123343_() + .5, m_146908_(), 0); if (!sl.m_45786_(npc)) return false; npc.initializeGear(); npc.getPersistentData().m_128362_("Helicopter", m_20148_()); npc.getPersistentData().m_128379_("LastDaysRankNatural", true); if (getPersistentData().m_128441_("LastDaysBossExpiry")) { npc.getPersistentData().m_128379_("LastDaysBossEncounter", true); npc.getPersistentData().m_128356_("LastDaysBossExpiry", getPersistentData().m_128454_("LastDaysBossExpiry")); } npc.m_6710_(m_5448_()); if (!sl.m_7967_(npc)) return false; supportCount++; return true; }
    /**
     * Returns 1.45 for every pose, the same height fireAt uses for its muzzle particles.
     */
    @Override protected float m_6431_(Pose pose, EntityDimensions dimensions) { return 1.45f; }
    /**
     * Returns the collision box grown by 8 blocks on every side.
     */
    @Override public AABB m_6921_() { return m_20191_().m_82400_(8); }
    /**
     * Velocity is zeroed before the parent runs on every call. While the cinematic actor is paused
     * by m_21525_, sortieExpires moves forward one tick per call so paused time does not count. A
     * HUNT gunship retreats once the principal's karma rises above min(-25, HELICOPTER_KARMA+25);
     * for example, a rule of -100 gives -75. ALLIED retreats on trust below 40 or karma below -25.
     * A missing or dead principal always triggers retreat, as do expiry, age, empty ammunition or
     * health below 20%.
     */
    @Override public void m_8119_() { m_20256_(Vec3.f_82478_); super.m_8119_(); if (m_9236_().f_46443_ || !m_6084_()) return; ServerLevel sl = (ServerLevel) m_9236_(); if(CinematicDirector.actor(this)&&m_21525_()){if(sortieExpires>0)sortieExpires++;return;} age++;if(principal!=null){if(sl.m_8791_(principal)instanceof ServerPlayer player&&player.m_6084_()){if(role()==HUNT&&player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data->data.karma()>Math.min(-25,LastDaysRules.rules(m_9236_()).m_46215_(LastDaysRules.HELICOPTER_KARMA)+25)).orElse(false))retreat();else if(role()==ALLIED&&(FactionStanding.trust(player,FactionProgress.Group.MILITARY)<40||player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data->data.karma()<-25).orElse(true)))retreat();}else retreat();}bar.m_142711_(m_21223_()/m_21233_());bar.m_6451_(role()==ALLIED?BossEvent.BossBarColor.GREEN:BossEvent.BossBarColor.RED);bar.m_6456_(Component.m_237113_(role()==ALLIED?"Союзное авиаприкрытие":"Боевой вертолёт"));bar.m_8321_(phase()!=RETREAT); if (m_21223_() < m_21233_() * .5f && f_19797_ % 8 == 0) sl.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 3, m_20189_(), 2, .5, .2, .5, .01); if ((!enabled()||(sortieExpires>0&&sl.m_46467_()>=sortieExpires)) || age >= LastDaysRules.rules(sl).m_46215_(LastDaysRules.HELICOPTER_DURATION) * 20 + 240 || ammunition <= 0 || m_21223_() < m_21233_() * .2f) { retreat(); }
        // When it gets within 6 blocks (36 squared), it picks a point 160 blocks farther from the
        // station and 6 up. After more than 40 blocked calls it climbs at most 12 blocks, staying
        // 12 below m_151558_. Removal waits for more than 100 retreat calls and for
        // AirSupportDirector to report it unobserved.
        if(phase()==RETREAT){retreatTicks++;if(m_20238_(destination)<36){Vec3 away=station==null?new Vec3(1,0,1):m_20182_().m_82546_(Vec3.m_82512_(station)).m_82542_(1,0,1);if(away.m_82556_()<1)away=new Vec3(1,0,1);destination=m_20182_().m_82549_(away.m_82541_().m_82490_(160)).m_82520_(0,6,0);}if(!flyToward(destination)&&blocked>40){destination=m_20182_().m_82520_(0,Math.min(12,sl.m_151558_()-12-m_20186_()),0);blocked=0;}if(retreatTicks>100&&!AirSupportDirector.observed(this))m_146870_();return;}
        // The fallback station lies 28 blocks below, matching configure. Cooldowns tick down only
        // after the retreat and pause checks.
        if (m_21525_()) return; if (station == null) station = m_20183_().m_6625_(28); if (shotTicks > 0) shotTicks--; if (rocketTicks > 0) rocketTicks--;
        // APPROACH ends within 10 blocks. Every 30 blocked calls, the destination is raised 10
        // blocks to clear whatever is in the way.
        if(phase()==APPROACH){face(destination);flyToward(destination);if(m_20238_(destination)<100)change(DEFENCE,0);else if(blocked>30){destination=destination.m_82520_(0,10,0);blocked=0;}return;}
        // Without a valid target, it scans a 128-block box every 20 ticks for the nearest valid,
        // visible entity. unseen counts calls with no target (retreat after 3,600 when ALLIED, 600
        // otherwise) and calls where the target is hidden (retreat after 600).
        LivingEntity target = victim(); if (!valid(target)) { locked = null; m_6710_(null); if (f_19797_ % 20 == 0) { target = sl.m_6443_(LivingEntity.class, m_20191_().m_82400_(128), this::valid).stream().filter(this::canSee).min(Comparator.comparingDouble(this::m_20280_)).orElse(null); if (target != null) { locked = target.m_20148_(); m_6710_(target); } } } if (!valid(target)) { if(++unseen>(role()==ALLIED?3600:600))retreat(); return; } if(canSee(target))unseen=0;else if(++unseen>600){retreat();return;}
        // A rocket is armed only in phase 2, when the cooldown is 0, rockets remain, m_20280_
        // exceeds 576, the target is visible and the rule is on. The aim point freezes, a 40-call
        // ground warning starts, and then a rocket flies at speed 1.2. The cooldown resets to 300
        // even if the spawn fails. When phase 2 ends, the strafing point is set 64 blocks past the
        // target on the far side.
        face(target.m_146892_());
        // the rocket leaves once the ground warning has counted down
        if(rocketWarning>=0&&--rocketWarning==0&&rocketAim!=null&&LastDaysRules.rules(sl).m_46207_(LastDaysRules.HELICOPTER_ROCKETS)){HelicopterRocketEntity rocket=LDEntityTypes.HELICOPTER_ROCKET.get().m_20615_(sl);if(rocket!=null){rocket.m_5602_(this);rocket.m_6034_(m_20185_(),m_20186_()+1.2,m_20189_());Vec3 velocity=rocketAim.m_82546_(rocket.m_20182_()).m_82541_().m_82490_(1.2);rocket.m_20256_(velocity);if(sl.m_7967_(rocket)){rockets--;m_5496_(SoundEvents.f_11932_,2,.65f);}}rocketWarning=-1;rocketAim=null;rocketTicks=300;}
        // 1: lock-on delay, 2: firing, 3: strafing run, 4: repositioning. Below half health (the
        // smoking state) each finished lock-on drops one soldier below while the infantry lasts.
        if (phase() == DEFENCE) beginAttack(target); else if (phase() == 1) { if (--phaseTicks <= 0) { change(2, 40); if (m_21223_() < m_21233_() * .5f) deployAt(new BlockPos(m_146903_(), sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m_146903_(), m_146907_()), m_146907_())); } } else if (phase() == 2) { fireAt(target); if(rocketTicks==0&&rockets>0&&rocketWarning<0&&m_20280_(target)>576&&canSee(target)&&LastDaysRules.rules(sl).m_46207_(LastDaysRules.HELICOPTER_ROCKETS)){rocketAim=target.m_20182_();rocketWarning=40;m_5496_(SoundEvents.f_12210_.get(),2,1.2f);sl.m_8767_(ParticleTypes.f_123762_,rocketAim.f_82479_,rocketAim.f_82480_+.15,rocketAim.f_82481_,15,1,.05,1,.01);}if (--phaseTicks <= 0) { Vec3 side = target.m_20182_().m_82546_(m_20182_()); side = new Vec3(side.f_82479_, 0, side.f_82481_).m_82541_().m_82490_(64); destination = new Vec3(target.m_20185_() + side.f_82479_, Math.max(station.m_123342_() + 24, target.m_20186_() + 20), target.m_20189_() + side.f_82481_); change(3, 100); } } else if (phase() == 3) { flyToward(destination); fireAt(target); if(--phaseTicks<=0||blocked>30)orbit(target); } else if (phase() == 4) { flyToward(destination); if (--phaseTicks <= 0)change(DEFENCE,0); } }
    /**
     * Client calls return false. While ALLIED, player hits add up. At 14 the gunship records the
     * attacker, switches to DEFENCE, and costs the player 25 trust and 5 karma. Because the role
     * has already changed, the second branch then makes that same hit's attacker the principal and
     * locked target.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { if (m_9236_().f_46443_) return false; boolean hurt = super.m_6469_(source, amount); if (hurt && source.m_7639_() instanceof ServerPlayer player && role() == ALLIED) { friendlyDamage += amount; if (friendlyDamage >= 14f) { getPersistentData().m_128362_("AirBetrayedBy", player.m_20148_()); f_19804_.m_135381_(ROLE, DEFENCE); FactionStanding.add(player, FactionProgress.Group.MILITARY, -25); player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setKarma(data.karma() - 5)); player.m_213846_(Component.m_237113_("Вы атаковали союзную авиацию. Прикрытие прекращено.")); } } if (hurt && source.m_7639_() instanceof ServerPlayer victim&&role()!=ALLIED) {principal=victim.m_20148_();locked=principal;}
        return hurt; }
    /**
     * The counter grows on both sides, but only the server acts on it. The sink speed is min(0.8,
     * 0.04×count), so it is 0.4 at 10 and capped from 20 on. Removal comes once f_19863_ is set or
     * after 80 calls.
     */
    @Override protected void m_6153_() { if (m_9236_().f_46443_) { f_20919_++; return; } f_20919_++; ServerLevel level = (ServerLevel) m_9236_(); level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 2, m_20189_(), 5, 1, .7, 1, .03); m_6478_(MoverType.SELF, new Vec3(0, -Math.min(.8, .04 * f_20919_), 0)); if (f_19863_ || f_20919_ >= 80) { level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 1, m_20189_(), 1, 0, 0, 0, 0); m_5496_(SoundEvents.f_11913_, 3, .7f); m_142687_(Entity.RemovalReason.KILLED); } }
    /**
     * Four of Items.f_42416_ are dropped on top of whatever the parent drops.
     */
    @Override protected void m_7472_(DamageSource cause, int looting, boolean recentlyHit) { super.m_7472_(cause, looting, recentlyHit); m_19983_(new ItemStack(Items.f_42416_, 4)); }
    /**
     * Players join and leave the boss bar together with the parent tracking calls.
     */
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); bar.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); bar.m_6539_(player); }
    @Override public void m_142687_(Entity.RemovalReason reason) { super.m_142687_(reason); if (bar != null) bar.m_7706_(); }
    /**
     * The destination is always written. station, locked and principal are written only when set.
     * friendlyDamage, rocketAim and rocketWarning are not written, so a pending rocket does not
     * survive a reload.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128356_("SortieExpires",sortieExpires);tag.m_128405_("CombatPhase", phase()); tag.m_128405_("CombatRole", role()); tag.m_128405_("CombatTicks", phaseTicks); tag.m_128405_("CombatAmmo", ammunition); tag.m_128405_("CombatRockets",rockets);tag.m_128405_("SortieAge",age);tag.m_128405_("RetreatTicks",retreatTicks);tag.m_128405_("Unseen",unseen);tag.m_128405_("ShotCooldown",shotTicks);tag.m_128405_("RocketCooldown",rocketTicks);tag.m_128405_("CombatSupport",supportCount); if (station != null) tag.m_128365_("CombatStation", NbtUtils.m_129224_(station)); if (locked != null) tag.m_128362_("CombatTarget", locked); if(principal!=null)tag.m_128362_("Principal",principal); tag.m_128347_("CombatX", destination.f_82479_); tag.m_128347_("CombatY", destination.f_82480_); tag.m_128347_("CombatZ", destination.f_82481_); }
    /**
     * Values are clamped to their field ranges, and ammunition and rockets default to 1,200 and 8
     * when missing. rocketTicks is at least 60, so a reloaded gunship waits before arming a
     * rocket. A non-finite destination falls back to the current position.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); sortieExpires=tag.m_128454_("SortieExpires");f_19804_.m_135381_(PHASE, Math.max(0, Math.min(6, tag.m_128451_("CombatPhase")))); f_19804_.m_135381_(ROLE, Math.max(0, Math.min(2, tag.m_128451_("CombatRole")))); phaseTicks = Math.max(0, tag.m_128451_("CombatTicks")); ammunition = tag.m_128441_("CombatAmmo") ? Math.max(0, Math.min(1200, tag.m_128451_("CombatAmmo"))) : 1200; rockets=tag.m_128441_("CombatRockets")?Math.max(0,Math.min(8,tag.m_128451_("CombatRockets"))):8;age=Math.max(0,tag.m_128451_("SortieAge"));retreatTicks=Math.max(0,tag.m_128451_("RetreatTicks"));unseen=Math.max(0,tag.m_128451_("Unseen"));shotTicks=Math.max(0,tag.m_128451_("ShotCooldown"));rocketTicks=Math.max(60,tag.m_128451_("RocketCooldown"));supportCount=Math.max(0,Math.min(4,tag.m_128451_("CombatSupport"))); station = tag.m_128441_("CombatStation") ? NbtUtils.m_129239_(tag.m_128469_("CombatStation")) : m_20183_().m_6625_(28); locked = tag.m_128403_("CombatTarget") ? tag.m_128342_("CombatTarget") : null;principal=tag.m_128403_("Principal")?tag.m_128342_("Principal"):null; destination = new Vec3(tag.m_128459_("CombatX"), tag.m_128459_("CombatY"), tag.m_128459_("CombatZ")); if (!Double.isFinite(destination.f_82479_) || !Double.isFinite(destination.f_82480_) || !Double.isFinite(destination.f_82481_)) destination = m_20182_(); m_20242_(true); }
}
