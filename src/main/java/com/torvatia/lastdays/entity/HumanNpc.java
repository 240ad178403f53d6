/*
 * Defines a human NPC of one of four kinds that trades with players, fights hostile factions with
 * guns or melee weapons, and keeps its gear, anger, quest and restock state across saves. Gear is
 * seeded once on the server by initializeGear, which both the tick and the interaction handler
 * call, and the saved seeded flag guards it. Each server tick handles rule pauses, restocks,
 * reload completion and the holster swap before the goals run. The goals call back into fireAt,
 * m_6779_ and canTrade, so trading, targeting and shooting share the same checks. Extra gear lives
 * in a ten-slot container on the server and reaches clients through a synced tag that
 * syncExtraEquipment rebuilds after each change.
 */
package com.torvatia.lastdays.entity;

import com.torvatia.lastdays.animation.BreakActionState;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.combat.WeaponRaycast;
import com.torvatia.lastdays.gameplay.BanditAllegiance;
import com.torvatia.lastdays.gameplay.BossEncounters;
import com.torvatia.lastdays.gameplay.CorpseAppearance;
import com.torvatia.lastdays.gameplay.FactionRelations;
import com.torvatia.lastdays.gameplay.FactionStanding;
import com.torvatia.lastdays.gameplay.InfectedNoise;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.MedicineActions;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.NpcCityBehaviour;
import com.torvatia.lastdays.gameplay.NpcIdentity;
import com.torvatia.lastdays.gameplay.NpcMerchantMenu;
import com.torvatia.lastdays.gameplay.NpcSupplyTrades;
import com.torvatia.lastdays.gameplay.NpcTasks;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.WorldEvents;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.registry.LDSoundEvents;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each instance is fixed to one Kind at construction, and that kind decides faction, the base of
 * f_22284_, trade rules, starting cash, melee backup and which catalog offers are loaded.
 */
public class HumanNpc extends AbstractVillager implements FactionRelations.Member {
    /**
     * Synced flag for a wounded NPC awaiting rescue; while set, enabled() is false and interaction
     * accepts only a bandage or rag.
     */
    private static final EntityDataAccessor<Boolean> RESCUE_WOUND = SynchedEntityData.m_135353_(HumanNpc.class, EntityDataSerializers.f_135035_);
    /**
     * Synced copy of the extra gear, keyed by slot index as a string, which clients read in
     * extraEquipment instead of the server-side container.
     */
    private static final EntityDataAccessor<CompoundTag> EXTRA_GEAR = SynchedEntityData.m_135353_(HumanNpc.class, EntityDataSerializers.f_135042_);
    /**
     * Holds gear outside the vanilla slots: initializeGear puts the mask in slot 4, the backpack
     * in 5 and the vest in 8, and loading ignores saved slots outside 0 to 9.
     */
    private final SimpleContainer extraGear = new SimpleContainer(10);
    public enum Kind { SURVIVOR, BANDIT, TRADER, MILITARY }
    private final Kind kind;
    /**
     * Set by initializeGear and saved, so gear, cash and home are seeded on the first server tick
     * or interaction only, not again after a reload.
     */
    private boolean seeded;
    /**
     * Records that this class set the m_21557_ flag when the rules disabled the NPC, so the tick
     * clears the flag again only in that case and leaves a flag set elsewhere alone.
     */
    private boolean pausedByRules;
    /**
     * Chosen lazily by ensureIdentity; read it through identity(), which fills it first.
     */
    private NpcIdentity.State identity;
    private BlockPos home;
    /**
     * 24 for a normal home; travelTo narrows it to 4, and loading clamps a saved value to 1
     * through 24.
     */
    private int homeRadius = 24;
    /**
     * Last living entity that damaged this NPC; together with angerUntil it makes that entity a
     * valid target and blocks its trading until the window ends.
     */
    private UUID aggressor;
    /**
     * Game time when the anger runs out, set to the hit time plus 2400 ticks; for example, a hit
     * at time 1000 keeps the attacker targetable until 3400.
     */
    private long angerUntil;
    /**
     * Game time of the next timed refill of all offers and of questStock.
     */
    private long restockAt;
    /**
     * Quests still available before the next restock; it refills to 2 on restock and is clamped to
     * 0 through 2 on load.
     */
    private int questStock = 2;
    /**
     * Countdown for the current quest conversation; touchQuest sets it to 200 and each server tick
     * lowers it by one. While it is above zero, other players are turned away from trading.
     */
    private int questVisitorTicks;
    private UUID questVisitor;
    /**
     * Ticks until a pending reload finishes. fireAt sets it to 30 when the gun is empty and a
     * reserve exists, and refuses to shoot while it is above zero. The tick counts it down only
     * while enabled. At zero, a break-action gun takes up to 2 shells from the reserve slot: one
     * shell arms only the first chamber with hammer mask 1, two arm both with mask 3. A magazine
     * gun swaps the reserve magazine in and puts the old one back into that slot.
     */
    private int reloadTicks;
    /**
     * Last delivery counter seen from WorldEvents for this kind; a larger value on a later tick
     * triggers an early restock for traders and bandits.
     */
    private long supplyDelivery;
    /**
     * Bound to this entity; it supplies the retreat and patrol goals and is ticked on the server
     * after the vanilla tick.
     */
    private final NpcCityBehaviour city = new NpcCityBehaviour(this);
    /**
     * Leftover items the inventory could not take; they are retried every 20 ticks and dropped on
     * death.
     */
    private ItemStack reserveOverflow = ItemStack.f_41583_;
    /**
     * Non-empty only while the gun is stowed for melee. combatHands then uses the wider 25
     * threshold (5 blocks, squared) instead of 12.25, so a target at 4 blocks keeps whatever is
     * already in hand and the weapon does not flip every tick near one distance.
     */
    private ItemStack holsteredGun = ItemStack.f_41583_;
    /**
     * The melee weapon swapped in at close range; it is empty while it is the held item, or when
     * the preset weapon is itself not a gun.
     */
    private ItemStack meleeBackup = ItemStack.f_41583_;

    /**
     * Registers both synced values after super, so the inherited entries exist first; the flag
     * starts false and the gear tag starts empty.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(RESCUE_WOUND, false); f_19804_.m_135372_(EXTRA_GEAR, new CompoundTag()); }
    /**
     * Out-of-range slots give an empty stack. On the client the stack is rebuilt from the synced
     * tag, so a slot absent from the tag reads back as empty; the server reads the container
     * directly.
     */
    public ItemStack extraEquipment(int slot) { return slot < 0 || slot >= extraGear.m_6643_() ? ItemStack.f_41583_ : (m_9236_().f_46443_ ? ItemStack.m_41712_(f_19804_.m_135370_(EXTRA_GEAR).m_128469_(Integer.toString(slot))) : extraGear.m_8020_(slot)); }
    /**
     * Writes go through here so the client copy is rebuilt; writing the container directly would
     * leave clients showing stale gear.
     */
    public void setExtraEquipment(int slot, ItemStack item) { extraGear.m_6836_(slot, item); syncExtraEquipment(); }
    /**
     * Rebuilds the whole tag from scratch, skipping empty slots and storing
     * CorpseAppearance.visualCopy of each item rather than the item itself.
     */
    private void syncExtraEquipment() { CompoundTag tag = new CompoundTag(); for (int i = 0; i < extraGear.m_6643_(); i++) if (!extraGear.m_8020_(i).m_41619_()) tag.m_128365_(Integer.toString(i), CorpseAppearance.visualCopy(extraGear.m_8020_(i)).m_41739_(new CompoundTag())); f_19804_.m_135381_(EXTRA_GEAR, tag); }
    public boolean rescueWounded() { return f_19804_.m_135370_(RESCUE_WOUND); }
    public void setRescueWounded(boolean rescueWounded) { f_19804_.m_135381_(RESCUE_WOUND, rescueWounded); }
    public int questStock() { return questStock; }
    /**
     * Stops at zero, so extra calls leave the stock at zero.
     */
    public void consumeQuestStock() { questStock = Math.max(0, questStock - 1); }
    /**
     * True only while another player's conversation is still counting down; the current visitor is
     * never blocked by their own conversation.
     */
    public boolean questBusyFor(Player player) { return questVisitorTicks > 0 && questVisitor != null && !questVisitor.equals(player.m_20148_()); }
    /**
     * Restarts the 200-tick window for this player, taking over from any earlier visitor.
     */
    public void touchQuest(ServerPlayer player) { questVisitor = player.m_20148_(); questVisitorTicks = 200; }

    /**
     * Starts at full health and sets the base of attribute f_22284_ by kind: 6 for military, 2 for
     * bandits and 0 for the rest, replacing the 0 from createAttributes.
     */
    public HumanNpc(EntityType<? extends HumanNpc> type, Level world, Kind kind) { super(type, world); this.kind = kind; m_21153_(m_21233_()); if (m_21573_() instanceof GroundPathNavigation ground) ground.m_26477_(true); m_21051_(Attributes.f_22284_).m_22100_(kind == Kind.MILITARY ? 6D : kind == Kind.BANDIT ? 2D : 0D); }
    public NpcCityBehaviour city() { return city; }
    public boolean questConversationActive() { return questVisitorTicks > 0; }
    /**
     * Replaces the default navigation with LoadedNpcNavigation.
     */
    @Override protected PathNavigation m_6037_(Level world) { return new LoadedNpcNavigation(this, world); }
    public Kind kind() { return kind; }

    /**
     * Moves the home point to the destination and narrows the restriction radius to 4, so
     * MoveTowardsRestrictionGoal pulls the NPC there; the radius is saved and survives a reload.
     */
    public void travelTo(BlockPos destination) {
        home = destination.m_7949_();
        homeRadius = 4;
        m_21446_(home, homeRadius);
    }

    /**
     * Survivors and traders share the SURVIVORS faction; only bandits and military have their own.
     */
    @Override public FactionRelations.Faction faction() { return kind == Kind.BANDIT ? FactionRelations.Faction.BANDITS : kind == Kind.MILITARY ? FactionRelations.Faction.MILITARY : FactionRelations.Faction.SURVIVORS; }
    /**
     * Base values shared by all kinds; the constructor then overrides f_22284_ per kind.
     */
    public static AttributeSupplier.Builder createAttributes() { return AbstractVillager.m_21552_().m_22268_(Attributes.f_22276_, 30D).m_22268_(Attributes.f_22281_, 3D).m_22268_(Attributes.f_22284_, 0D).m_22268_(Attributes.f_22279_, 0.27D).m_22268_(Attributes.f_22277_, 24D); }
    /**
     * Combines every switch that can silence the NPC. One marked Helicopter needs both BOSSES and
     * COMBAT_HELICOPTERS, and one marked Commander needs BOSSES and COMMANDERS. Every NPC also
     * needs an unexpired boss encounter, no rescue wound, the global rules, the NPCS rule and
     * WorldEvents approval. Targeting, trading, reloading, restocking and quest dialogue all test
     * this.
     */
    public boolean enabled() { return (!getPersistentData().m_128403_("Helicopter") || LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.BOSSES) && LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.COMBAT_HELICOPTERS)) && (!getPersistentData().m_128403_("Commander") || LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.BOSSES) && LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.COMMANDERS)) && !BossEncounters.expired(this) && !rescueWounded() && LastDaysRules.enabled(m_9236_()) && LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.NPCS) && WorldEvents.actorEnabled(this); }
    /**
     * When goal flags clash, lower numbers win: quest dialogue and city retreat (1) pre-empt
     * shooting (2), shooting pre-empts melee (3), and caravan travel (4) outranks the home pull
     * (5) and patrols (6). The target predicate excludes traders, so they fight only through
     * HurtByTargetGoal.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); f_21345_.m_25352_(1, new TradeWithPlayerGoal(this)); f_21345_.m_25352_(1, new LookAtTradingPlayerGoal(this)); f_21345_.m_25352_(1, new OpenDoorGoal(this, false)); f_21345_.m_25352_(1, new QuestDialogueGoal()); f_21345_.m_25352_(1, new CityRetreatGoal()); f_21345_.m_25352_(6, new CityPatrolGoal()); f_21345_.m_25352_(2, new ShootGoal()); f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, false)); f_21345_.m_25352_(4, new CaravanTravelGoal()); f_21345_.m_25352_(5, new MoveTowardsRestrictionGoal(this, 1.0D)); f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.7D)); f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F)); f_21345_.m_25352_(8, new RandomLookAroundGoal(this)); f_21346_.m_25352_(1, new HurtByTargetGoal(this)); f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 15, true, false, target -> this.kind != Kind.TRADER && m_6779_(target))); }
    /**
     * Rejects every target while the NPC is trading or disabled, and rejects players in m_7500_ or
     * m_5833_ states or still in spawn grace. After super, a target qualifies if its faction is
     * hostile, or if it is the recorded aggressor and angerUntil has not passed.
     */
    @Override public boolean m_6779_(LivingEntity target) { if (target == null || !target.m_6084_() || !WorldEvents.canFight(this, target) || !enabled() || m_35306_()) return false; if (target instanceof Player player && (player.m_7500_() || player.m_5833_() || player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.spawnGraceTicks() > 0).orElse(false))) return false; return super.m_6779_(target) && (FactionRelations.hostile(this, target) || (target.m_20148_().equals(aggressor) && m_9236_().m_46467_() < angerUntil)); }
    /**
     * Melee lands only on living targets that still pass m_6779_ and are in line of sight, and
     * never while m_21525_ holds.
     */
    @Override public boolean m_7327_(Entity target) { return m_6084_() && !m_21525_() && target instanceof LivingEntity living && m_6779_(living) && m_142582_(living) && super.m_7327_(target); }
    public boolean attackedBy(Player player) { return player.m_20148_().equals(aggressor) && m_9236_().m_46467_() < angerUntil; }
    /**
     * Only damage that actually applied and came from a living entity starts or renews the
     * 2400-tick anger window; a later hit by someone else replaces the aggressor.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { boolean hurt = super.m_6469_(source, amount); if (hurt && source.m_7639_() instanceof LivingEntity attacker) { aggressor = attacker.m_20148_(); angerUntil = m_9236_().m_46467_() + 2400L; } return hurt; }
    /**
     * Subclasses may return a rank to pin; null lets NpcIdentity choose one.
     */
    protected String forcedNpcRank() { return null; }

    /**
     * Picks the identity once. Experience stays -1 unless the code runs on the server with
     * NPC_PROGRESSION and REPUTATION on; then it is the reputation experience of the nearest
     * eligible player within 96 blocks (squared distance 9216), or 0 if that player has no data.
     */
    private void ensureIdentity() {
        if (identity == null) {
            int experience = -1;
            if (m_9236_() instanceof ServerLevel world && LastDaysRules.enabled(world) && LastDaysRules.rules(world).m_46207_(LastDaysRules.NPC_PROGRESSION) && LastDaysRules.rules(world).m_46207_(LastDaysRules.REPUTATION)) {
                // Leaves out dead players, players in m_7500_ or m_5833_ states and zombie-role
                // players before taking the closest.
                ServerPlayer anchor = world.m_6907_().stream().filter(player -> player.m_6084_() && !player.m_7500_() && !player.m_5833_() && !ZombieRole.isZombie(player) && player.m_20280_(this) <= 96D * 96D).min(Comparator.comparingDouble(player -> player.m_20280_(this))).orElse(null);
                if (anchor != null) experience = anchor.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.reputation().experience()).orElse(0);
            }
            identity = NpcIdentity.choose(kind, m_20148_(), forcedNpcRank(), experience);
            // Stores the experience used under LastDaysEncounterExperience in persistent data;
            // only the server writes it.
            if (!m_9236_().f_46443_) getPersistentData().m_128405_("LastDaysEncounterExperience", experience);
        }
        // Runs on every call, not only when the identity is first chosen, and applies the identity
        // name only when m_8077_ is false.
        if (!m_8077_()) m_6593_(NpcIdentity.displayName(kind, identity));
    }
    /**
     * The identity-derived values below all go through here, so they work before gear is seeded.
     */
    public NpcIdentity.State identity() { ensureIdentity(); return identity; }
    public double retreatHealthFraction() { return NpcIdentity.retreatHealth(identity()); }
    public int shotDelayTicks() { return NpcIdentity.shotDelay(identity()); }
    protected NpcCatalog.Gear gearPreset() { return NpcIdentity.gear(kind, identity()); }
    /**
     * Traders start with 12 money items, all other kinds with 4.
     */
    protected int startingCash() { return kind == Kind.TRADER ? 12 : 4; }

    /**
     * Runs on the server once. The identity is fixed first because the preset and item wear depend
     * on it; then seeded guards the rest. The current delivery counter is captured so that a
     * delivery made before spawning does not trigger a restock on the next tick. The spawn
     * position becomes home with radius 24.
     */
    public void initializeGear() { if (m_9236_().f_46443_) return; ensureIdentity(); if (seeded) return; seeded = true; supplyDelivery = WorldEvents.get((ServerLevel) m_9236_()).delivery(kind); home = m_20183_(); m_21446_(home, 24); if (m_21573_() instanceof GroundPathNavigation ground) ground.m_26477_(true); NpcCatalog.Gear preset = gearPreset();
        m_8061_(EquipmentSlot.CHEST, item(preset.shirt())); m_8061_(EquipmentSlot.LEGS, item(preset.pants())); m_8061_(EquipmentSlot.FEET, item(preset.boots()));
        // Wear on each worn piece comes from NpcIdentity.condition with the identity and UUID, and
        // every equipment slot is given the value 1 through m_21409_.
        if (!preset.hat().isEmpty()) m_8061_(EquipmentSlot.HEAD, item(preset.hat())); for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD}) if (!m_6844_(slot).m_41619_()) GearCondition.setAll(m_6844_(slot), NpcIdentity.condition(identity, m_20148_())); equipExtra(4, preset.mask()); equipExtra(8, preset.vest()); equipExtra(5, preset.backpack()); for (EquipmentSlot slot : EquipmentSlot.values()) m_21409_(slot, 1F);
        // Military carry a machete as close-range backup; everyone else carries a knife.
        meleeBackup = item(kind == Kind.MILITARY ? "sword_machete" : "sword_knife");
        // Break-action guns start with both chambers live, hammer mask 3 (one bit per barrel),
        // buckshot in each barrel and 4 spare shells. Other guns get the magazine installed with
        // damage value 1 and Chamber set, which is the same step fireAt takes when it chambers a
        // round, plus one spare magazine in the inventory. A preset weapon that is not a gun is
        // wielded directly, and the melee backup is cleared.
        if (!preset.weapon().isEmpty() && item(preset.weapon()).m_41720_() instanceof WeaponItem) { ItemStack gun = item(preset.weapon()); ItemStack mag = item(preset.magazine()); mag.m_41721_(1); GearCondition.setAll(gun, NpcIdentity.condition(identity, m_20148_())); CompoundTag state = WeaponMagazineState.edit(gun); WeaponMagazineState.ensureId(gun); if (BreakActionWeaponMechanics.supports(gun)) { state.m_128385_("BreakChambers", new int[]{BreakActionState.LIVE, BreakActionState.LIVE}); state.m_128405_("BreakHammerMask", 3); state.m_128359_("BreakAmmo0", "bullet_buckshot"); state.m_128359_("BreakAmmo1", "bullet_buckshot"); m_35311_().m_19173_(new ItemStack(NpcCatalog.item("bullet_buckshot"), 4)); } else { WeaponMagazineState.put(state, "Magazine", mag); state.m_128379_("Chamber", true); m_35311_().m_19173_(item(preset.magazine())); } m_8061_(EquipmentSlot.MAINHAND, gun); } else if (!preset.weapon().isEmpty()) { m_8061_(EquipmentSlot.MAINHAND, item(preset.weapon())); meleeBackup = ItemStack.f_41583_; }
        // The first timed restock comes one restock interval after seeding.
        m_35311_().m_19173_(new ItemStack(LDItems.ITEMS_BY_NAME.get("misc_money").get(), startingCash())); m_35311_().m_19173_(item("med_bandage")); restockAt = m_9236_().m_46467_() + restockTicks(); }

    /**
     * Re-applies the preset outfit to NPCs seeded before outfit version 1. Unlike initializeGear,
     * it clears the head when the preset has no hat, and it leaves weapons, inventory and cash
     * unchanged.
     */
    private void migrateOutfit() { NpcCatalog.Gear preset = gearPreset(); m_8061_(EquipmentSlot.HEAD, preset.hat().isEmpty() ? ItemStack.f_41583_ : item(preset.hat())); m_8061_(EquipmentSlot.CHEST, item(preset.shirt())); m_8061_(EquipmentSlot.LEGS, item(preset.pants())); m_8061_(EquipmentSlot.FEET, item(preset.boots())); for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) if (!m_6844_(s).m_41619_()) GearCondition.setAll(m_6844_(s), NpcIdentity.condition(identity, m_20148_())); equipExtra(4, preset.mask()); equipExtra(8, preset.vest()); equipExtra(5, preset.backpack()); }
    /**
     * Each row carries its Slot index so loading can put it back in place.
     */
    private ListTag saveExtraEquipment() { ListTag list = new ListTag(); for (int i = 0; i < extraGear.m_6643_(); i++) if (!extraGear.m_8020_(i).m_41619_()) { CompoundTag row = extraGear.m_8020_(i).m_41739_(new CompoundTag()); row.m_128405_("Slot", i); list.add(row); } return list; }
    /**
     * An empty id leaves the slot unchanged; otherwise the item gets identity-based wear and is
     * stored through setExtraEquipment, which also syncs clients.
     */
    private void equipExtra(int slot, String id) { if (id.isEmpty()) return; ItemStack gear = item(id); GearCondition.setAll(gear, NpcIdentity.condition(identity, m_20148_())); setExtraEquipment(slot, gear); }
    private static ItemStack item(String id) { return new ItemStack(NpcCatalog.item(id)); }
    /**
     * TRADE_MINUTES is bounded to 1 through 1440 minutes and converted at 1200 ticks per minute;
     * for example, 30 minutes gives 36000 ticks.
     */
    private long restockTicks() { return LastDaysRules.bounded(m_9236_(), LastDaysRules.TRADE_MINUTES, 1, 24 * 60) * 20L * 60L; }
    /**
     * Fails for zombie-role players; when the rules or the NPC are off; across dimensions; beyond
     * 8 blocks (squared 64); out of sight; for the still-angry aggressor; and during another
     * player's quest. Then, when standing is on: traders need karma 0 and trust 0, survivors karma
     * 0 and trust 20, and military karma 0 and trust 40. Bandits defer to BanditAllegiance when it
     * is enabled, and otherwise need karma at most -25. For example, karma 10 with trust 25 allows
     * survivors but not military.
     */
    public boolean canTrade(Player player) { if (ZombieRole.isZombie(player)) return false; if (!enabled() || !LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.TRADING) || !m_6084_() || !player.m_6084_() || player.m_5833_() || player.m_9236_() != m_9236_() || m_20280_(player) > 64D || !m_142582_(player) || player.m_20148_().equals(aggressor) && m_9236_().m_46467_() < angerUntil) return false; int karma = player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.karma()).orElse(0); if (questBusyFor(player)) return false; boolean standing = FactionStanding.enabled(player); int trust = FactionStanding.trust(player, FactionStanding.group(this)); return switch (kind) { case TRADER -> karma >= 0 && (!standing || trust >= 0); case BANDIT -> BanditAllegiance.enabled(player) ? BanditAllegiance.canTrade(player) : karma <= -25 && (!standing || trust >= 0); case SURVIVOR -> karma >= 0 && (!standing || trust >= 20); case MILITARY -> karma >= 0 && (!standing || trust >= 40); }; }

    /**
     * Only main-hand clicks are handled; off-hand clicks pass.
     */
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) { if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS; ResourceLocation heldId = ForgeRegistries.ITEMS.getKey(player.m_21120_(hand).m_41720_());
        // A rescue-wounded NPC accepts only this mod's bandage or rag, and hands it to
        // MedicineActions.
        if (rescueWounded() && heldId != null && heldId.m_135827_().equals("lastdays") && (heldId.m_135815_().equals("med_bandage") || heldId.m_135815_().equals("item_rag"))) return MedicineActions.interact(player, this, hand, heldId.m_135815_());
        // While wounded, any other item does nothing else; the server sends a hint asking for a
        // bandage or rag.
        if (rescueWounded()) { if (!m_9236_().f_46443_) player.m_5661_(Component.m_237113_("Нужен бинт или тряпка. Примените их ко мне."), true); return InteractionResult.m_19078_(m_9236_().f_46443_); }
        // With m_6144_ true the task screen opens instead of trading; the server reports FAIL if
        // NpcTasks.open refuses.
        if (player.m_6144_()) return m_9236_().f_46443_ ? InteractionResult.SUCCESS : player instanceof ServerPlayer server && NpcTasks.open(server, this) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        // The server seeds gear and settles the hands before the trade checks. On refusal, bandits
        // are shown BanditAllegiance.status with a hint about the Shift interaction. A different
        // current customer blocks the trade. Otherwise the NPC drops its target and path, and the
        // supply profile title, if there is one, replaces the name.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS; initializeGear(); combatHands(); if (!reserveOverflow.m_41619_() && f_19797_ % 20 == 0) reserveOverflow = m_35311_().m_19173_(reserveOverflow); if (!canTrade(player)) { player.m_5661_(Component.m_237113_(kind == Kind.BANDIT ? BanditAllegiance.status(player) + " Поручения и вступление: Shift + ПКМ." : "Эта группа не готова торговать с вами."), true); return InteractionResult.FAIL; } if (m_7962_() != null && m_7962_() != player) { player.m_5661_(Component.m_237113_("Торговец занят."), true); return InteractionResult.FAIL; } m_6710_(null); m_21573_().m_26573_(); m_7189_(player); NpcSupplyTrades.Profile supply = NpcSupplyTrades.profile(this); m_45301_(player, supply == null ? m_5446_() : Component.m_237113_(supply.title()), 0); return InteractionResult.CONSUME; }

    /**
     * Builds offers from the kind's catalog with zero xp and a zero price multiplier, then lets
     * NpcSupplyTrades add any of its own offers that are missing.
     */
    @Override protected void m_7604_() { for (NpcCatalog.Offer offer : NpcCatalog.offers(kind)) f_35261_.add(new MerchantOffer(new ItemStack(NpcCatalog.item(offer.cost()), offer.count()), new ItemStack(NpcCatalog.item(offer.result()), offer.resultCount()), offer.stock(), 0, 0F)); NpcSupplyTrades.appendMissing(this, f_35261_); }
    /**
     * Checks trade rights again and checks that this player is the customer. Players with pocket
     * inventories get SurvivalMerchantMenu and others get NpcMerchantMenu. If no menu id comes
     * back, the customer is cleared so the NPC is not left bound to the player.
     */
    @Override public void m_45301_(Player player, Component title, int level) { if (!canTrade(player) || m_7962_() != player) return; OptionalInt id = player.m_5893_(new SimpleMenuProvider((syncId, inventory, customer) -> SurvivorInventory.usesPockets(customer) ? new SurvivalMerchantMenu(syncId, inventory, this) : new NpcMerchantMenu(syncId, inventory, this), title)); if (id.isPresent() && player instanceof ServerPlayer server) server.m_7662_(id.getAsInt(), m_6616_(), 0, 0, false, true); else m_7189_(null); }
    /**
     * Left empty, so a completed trade grants nothing beyond the exchange itself.
     */
    @Override protected void m_8058_(MerchantOffer offer) { }
    @Override public boolean m_7826_() { return false; }
    /**
     * Returns null, so no offspring are produced.
     */
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) { return null; }

    /**
     * On the server, NPCs from an expired boss encounter are removed before anything else, and
     * gear is seeded on the first tick. The pause state is applied before the target and customer
     * checks. A player target that no longer passes m_6779_ is dropped, and a customer who can no
     * longer trade has the menu closed. Restock happens early when the kind's delivery counter
     * rose, or when restockAt passes; it refills every offer and sets questStock to 2, and neither
     * path runs while trading.
     */
    @Override public void m_8119_() { if (!m_9236_().f_46443_) { if (BossEncounters.expired(this)) { m_146870_(); return; } initializeGear(); NpcExplosives.tick(this); combatHands(); if (!reserveOverflow.m_41619_() && f_19797_ % 20 == 0) reserveOverflow = m_35311_().m_19173_(reserveOverflow); if (questVisitorTicks > 0) questVisitorTicks--; if (!enabled() || !LastDaysRules.rules(m_9236_()).m_46207_(LastDaysRules.NPC_TASKS)) questVisitorTicks = 0; WorldEvents.get((ServerLevel) m_9236_()).expirePatient(this); WorldEvents.get((ServerLevel) m_9236_()).consumePendingCargo(this); if (!enabled()) { if (!m_21525_()) { pausedByRules = true; m_21557_(true); } m_6710_(null); m_21573_().m_26573_(); } else if (pausedByRules) { pausedByRules = false; m_21557_(false); } if (m_5448_() instanceof Player player && !m_6779_(player)) { m_6710_(null); m_21573_().m_26573_(); } Player customer = m_7962_(); if (customer != null && !canTrade(customer)) { if (customer instanceof ServerPlayer server) server.m_6915_(); m_7189_(null); } long delivered = WorldEvents.get((ServerLevel) m_9236_()).delivery(kind); if (enabled() && !m_35306_() && (kind == Kind.TRADER || kind == Kind.BANDIT) && delivered > supplyDelivery) { if (f_35261_ != null) f_35261_.forEach(MerchantOffer::m_45372_); questStock = 2; supplyDelivery = delivered; restockAt = m_9236_().m_46467_() + restockTicks(); } if (enabled() && !m_35306_() && m_9236_().m_46467_() >= restockAt) { if (f_35261_ != null) f_35261_.forEach(MerchantOffer::m_45372_); questStock = 2; restockAt = m_9236_().m_46467_() + restockTicks(); } if (enabled() && reloadTicks > 0 && --reloadTicks == 0 && m_21205_().m_41720_() instanceof WeaponItem && reserveMagazineSlot() >= 0) { ItemStack gun = m_21205_(); ItemStack previous = WeaponMagazineState.installed(gun); int slot = reserveMagazineSlot(); if (BreakActionWeaponMechanics.supports(gun)) { ItemStack shells = m_35311_().m_7407_(slot, 2); CompoundTag state = WeaponMagazineState.edit(gun); state.m_128385_("BreakChambers", new int[]{1, shells.m_41613_() > 1 ? 1 : 0}); state.m_128405_("BreakHammerMask", shells.m_41613_() > 1 ? 3 : 1); state.m_128379_("BreakOpen", false); String id = ForgeRegistries.ITEMS.getKey(shells.m_41720_()).m_135815_(); state.m_128359_("BreakAmmo0", id); state.m_128359_("BreakAmmo1", id); } else { ItemStack incoming = m_35311_().m_8016_(slot); WeaponMagazineState.put(WeaponMagazineState.edit(gun), "Magazine", incoming); m_35311_().m_6836_(slot, previous); } } }
        // On the client, while m_5912_ holds and a gun is held, m_5618_ receives the current
        // m_146908_ value. On the server the m_21561_ flag follows whether a live target exists,
        // and then city behaviour ticks after the vanilla tick.
        super.m_8119_(); if (m_9236_().f_46443_ && m_5912_() && m_21205_().m_41720_() instanceof WeaponItem) m_5618_(m_146908_()); if (!m_9236_().f_46443_) { m_21561_(m_5448_() != null && m_5448_().m_6084_()); city.tick(); } }

    /**
     * Returns the first inventory slot that can reload the held gun, or -1 if there is none. For
     * break-action guns that is any slug or buckshot stack; otherwise it is an AmmoItem magazine
     * that is compatible with the gun and still has rounds. fireAt and ShootGoal both use it to
     * decide whether an empty gun is still worth using.
     */
    private int reserveMagazineSlot() { if (BreakActionWeaponMechanics.supports(m_21205_())) { for (int i = 0; i < m_35311_().m_6643_(); i++) if (m_35311_().m_8020_(i).m_150930_(NpcCatalog.item("bullet_slug")) || m_35311_().m_8020_(i).m_150930_(NpcCatalog.item("bullet_buckshot"))) return i; return -1; } for (int i = 0; i < m_35311_().m_6643_(); i++) if (m_35311_().m_8020_(i).m_41720_() instanceof AmmoItem && WeaponMagazineState.compatible(m_35311_().m_8020_(i), WeaponHandlingDefinition.forWeapon(m_21205_())) && WeaponMagazineState.rounds(m_35311_().m_8020_(i)) > 0) return i; return -1; }
    // Holsters the gun for the melee backup when the target is close, and draws it again once it is not.
    private void combatHands() { LivingEntity target = m_5448_(); boolean close = target != null && target.m_6084_() && m_20280_(target) < (holsteredGun.m_41619_() ? 12.25D : 25D); if (close && m_21205_().m_41720_() instanceof WeaponItem) { holsteredGun = m_21205_(); m_8061_(EquipmentSlot.MAINHAND, meleeBackup); meleeBackup = ItemStack.f_41583_; } else if (!close && !holsteredGun.m_41619_()) { meleeBackup = m_21205_(); m_8061_(EquipmentSlot.MAINHAND, holsteredGun); holsteredGun = ItemStack.f_41583_; } }
    /**
     * Counts what can be fired without reloading: live chambers for break-action guns, otherwise
     * magazine rounds plus one if a round is chambered. For example, 7 in the magazine with one
     * chambered gives 8.
     */
    public int ammunition() { if (BreakActionWeaponMechanics.supports(m_21205_())) return BreakActionWeaponMechanics.read(m_21205_()).liveRounds(); return WeaponMagazineState.rounds(WeaponMagazineState.installed(m_21205_())) + (WeaponMagazineState.chambered(m_21205_()) ? 1 : 0); }

    /**
     * Refuses off the server, when dead or while m_21525_ holds, for invalid or unseen targets,
     * beyond 48 blocks, during a reload, and without a gun or catalog stats. An empty gun starts a
     * 30-tick reload if a reserve exists. A break-action gun fires the next live barrel, or the
     * other one, and clears that barrel's hammer bit; a magazine gun first chambers a round if
     * needed. Buckshot deals damage/4 (at least 2) over 8 pellets with 5° spread; for example,
     * damage 12 gives 3. Damage is doubled against infected.
     */
    public boolean fireAt(LivingEntity target) { if (!(m_9236_() instanceof ServerLevel world) || !m_6084_() || m_21525_() || !m_6779_(target) || !m_142582_(target) || m_20280_(target) > 48D * 48D || reloadTicks > 0 || !(m_21205_().m_41720_() instanceof WeaponItem)) return false; ItemStack gun = m_21205_(); ResourceLocation gunId = ForgeRegistries.ITEMS.getKey(gun.m_41720_()); ItemStatCatalog.WeaponStats stats = gunId == null ? null : ItemStatCatalog.weapons().get(gunId.m_135815_()); if (stats == null) return false; CompoundTag state = WeaponMagazineState.edit(gun); ItemStack mag = WeaponMagazineState.installed(gun); boolean breakAction = BreakActionWeaponMechanics.supports(gun); boolean buck = false; if (breakAction) { BreakActionState shells = BreakActionWeaponMechanics.read(gun); if (shells.liveRounds() == 0) { if (reserveMagazineSlot() >= 0) reloadTicks = 30; return false; } int barrel = shells.chambers()[shells.next()] == BreakActionState.LIVE ? shells.next() : 1 - shells.next(); buck = state.m_128461_("BreakAmmo" + barrel).equals("bullet_buckshot"); if (shells.fire(false) != BreakActionState.Shot.FIRED) return false; state.m_128385_("BreakChambers", shells.chambers()); state.m_128405_("NextBarrel", shells.next()); state.m_128405_("BreakHammerMask", state.m_128451_("BreakHammerMask") & ~(1 << barrel)); } else if (!WeaponMagazineState.chambered(gun)) { if (WeaponMagazineState.rounds(mag) == 0) { if (reserveMagazineSlot() >= 0) reloadTicks = 30; return false; } mag.m_41721_(mag.m_41773_() + 1); WeaponMagazineState.put(state, "Magazine", mag); state.m_128379_("Chamber", true); } state.m_128379_("Chamber", false); double dx = target.m_20185_() - m_20185_(), dz = target.m_20189_() - m_20189_(), dy = target.m_20186_() + target.m_20206_() * 0.5D - m_20188_(); m_146922_((float) (Math.atan2(dz, dx) * 180D / Math.PI - 90D)); m_5616_(m_146908_()); m_5618_(m_146908_()); m_146926_((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180D / Math.PI)); WeaponRaycast.fire(world, this, (buck ? Math.max(2, stats.damage() / 4) : stats.damage()) * (target instanceof InfectedEntity ? 2 : 1), 48D, buck ? 5F : Math.max(stats.spreadDegrees(), NpcIdentity.spread(identity())), buck ? 8 : stats.pellets()); m_5496_(LDSoundEvents.byName(stats.shotSound()).get(), 0.8F, 1F); InfectedNoise.shot(this, m_21205_(), false); m_6674_(InteractionHand.MAIN_HAND); m_8061_(EquipmentSlot.MAINHAND, gun.m_41777_()); return true; }

    /**
     * Pending cargo is settled before the vanilla drops. Then every private stack is dropped and
     * cleared: the overflow, the holstered gun, the melee backup, the extra gear (resynced so
     * clients see it empty) and the whole inventory.
     */
    @Override protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) { if (m_9236_() instanceof ServerLevel world) WorldEvents.get(world).consumePendingCargo(this); super.m_7472_(source, looting, hitByPlayer); if (!reserveOverflow.m_41619_()) { m_19983_(reserveOverflow); reserveOverflow = ItemStack.f_41583_; } if (!holsteredGun.m_41619_()) { m_19983_(holsteredGun); holsteredGun = ItemStack.f_41583_; } if (!meleeBackup.m_41619_()) { m_19983_(meleeBackup); meleeBackup = ItemStack.f_41583_; } for (int slot = 0; slot < extraGear.m_6643_(); slot++) { ItemStack stack = extraGear.m_8016_(slot); if (!stack.m_41619_()) m_19983_(stack); } syncExtraEquipment(); for (int i = 0; i < m_35311_().m_6643_(); i++) { ItemStack stack = m_35311_().m_8016_(i); if (!stack.m_41619_()) m_19983_(stack); } }
    /**
     * Writes NpcOutfitVersion as 1 so that loading does not run migrateOutfit again; identity,
     * home and aggressor are written only when they are set.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128365_("NpcReserveOverflow", reserveOverflow.m_41739_(new CompoundTag())); tag.m_128365_("NpcHolsteredGun", holsteredGun.m_41739_(new CompoundTag())); tag.m_128365_("NpcMeleeBackup", meleeBackup.m_41739_(new CompoundTag())); tag.m_128405_("NpcOutfitVersion", 1); tag.m_128365_("NpcExtraEquipment", saveExtraEquipment()); tag.m_128365_("NpcCity", city.save()); tag.m_128405_("NpcQuestStock", questStock); tag.m_128379_("NpcSeeded", seeded); tag.m_128379_("PausedByRules", pausedByRules); if (identity != null) tag.m_128365_("NpcIdentity", identity.save()); if (home != null) tag.m_128365_("NpcHome", NbtUtils.m_129224_(home)); if (aggressor != null) tag.m_128362_("NpcAggressor", aggressor); tag.m_128356_("NpcAngerUntil", angerUntil); tag.m_128356_("NpcRestockAt", restockAt); tag.m_128405_("NpcReload", reloadTicks); tag.m_128356_("NpcSupplyDelivery", supplyDelivery); tag.m_128405_("NpcHomeRadius", homeRadius); tag.m_128379_("RescueWounded", rescueWounded()); }
    /**
     * Tolerates older saves. A missing melee backup becomes a knife. Ammo in the off hand moves to
     * the inventory, with any remainder going to overflow or, on the server, dropped. A
     * break-action gun without BreakChambers is converted: 5 magazine rounds plus a chambered one
     * give n = 2, chambers {1,1} and mask 3, while a single chambered round gives {1,0} and mask
     * 1. Quest stock, home radius and reload are clamped, and quest conversations reset. A trader
     * without the item_match offer gets it back.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); reserveOverflow = ItemStack.m_41712_(tag.m_128469_("NpcReserveOverflow")); holsteredGun = ItemStack.m_41712_(tag.m_128469_("NpcHolsteredGun")); meleeBackup = tag.m_128441_("NpcMeleeBackup") ? ItemStack.m_41712_(tag.m_128469_("NpcMeleeBackup")) : item("sword_knife"); if (m_21206_().m_41720_() instanceof AmmoItem) { ItemStack remaining = m_35311_().m_19173_(m_21206_().m_41777_()); if (!remaining.m_41619_()) if (reserveOverflow.m_41619_()) reserveOverflow = remaining; else if (!m_9236_().f_46443_) m_19983_(remaining); m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_); } city.load(tag.m_128469_("NpcCity")); questStock = tag.m_128441_("NpcQuestStock") ? Math.max(0, Math.min(2, tag.m_128451_("NpcQuestStock"))) : 2; questVisitorTicks = 0; questVisitor = null; seeded = tag.m_128471_("NpcSeeded"); pausedByRules = tag.m_128471_("PausedByRules"); ItemStack loadedGun = m_21205_(); if (BreakActionWeaponMechanics.supports(loadedGun) && !WeaponMagazineState.read(loadedGun).m_128441_("BreakChambers")) { CompoundTag state = WeaponMagazineState.edit(loadedGun); int n = Math.min(2, WeaponMagazineState.rounds(WeaponMagazineState.installed(loadedGun)) + (state.m_128471_("Chamber") ? 1 : 0)); state.m_128385_("BreakChambers", new int[]{n > 0 ? 1 : 0, n > 1 ? 1 : 0}); state.m_128405_("BreakHammerMask", n > 1 ? 3 : n); state.m_128473_("Magazine"); state.m_128473_("Chamber"); } identity = NpcIdentity.load(tag.m_128469_("NpcIdentity"), kind, m_20148_(), forcedNpcRank()); ensureIdentity(); extraGear.m_6211_(); for (Tag value : tag.m_128437_("NpcExtraEquipment", 10)) { CompoundTag row = (CompoundTag) value; int slot = row.m_128451_("Slot"); if (slot >= 0 && slot < 10) extraGear.m_6836_(slot, ItemStack.m_41712_(row)); } syncExtraEquipment(); if (seeded && m_21223_() > 0 && tag.m_128451_("NpcOutfitVersion") < 1) migrateOutfit(); if (!m_9236_().f_46443_ && kind == Kind.TRADER && f_35261_ != null && f_35261_.stream().noneMatch(existing -> existing.m_45368_().m_150930_(NpcCatalog.item("item_match")))) for (NpcCatalog.Offer offer : NpcCatalog.offers(kind)) if (offer.result().equals("item_match")) f_35261_.add(new MerchantOffer(new ItemStack(NpcCatalog.item(offer.cost()), offer.count()), new ItemStack(NpcCatalog.item(offer.result()), offer.resultCount()), offer.stock(), 0, 0F)); if (!m_9236_().f_46443_ && f_35261_ != null) NpcSupplyTrades.appendMissing(this, f_35261_); setRescueWounded(tag.m_128471_("RescueWounded")); homeRadius = tag.m_128441_("NpcHomeRadius") ? Math.max(1, Math.min(24, tag.m_128451_("NpcHomeRadius"))) : 24; if (tag.m_128441_("NpcHome")) { home = NbtUtils.m_129239_(tag.m_128469_("NpcHome")); m_21446_(home, homeRadius); } aggressor = tag.m_128403_("NpcAggressor") ? tag.m_128342_("NpcAggressor") : null; supplyDelivery = Math.max(0L, tag.m_128454_("NpcSupplyDelivery")); angerUntil = tag.m_128454_("NpcAngerUntil"); restockAt = tag.m_128454_("NpcRestockAt"); reloadTicks = Math.max(0, Math.min(40, tag.m_128451_("NpcReload"))); }

    /**
     * Forwards every goal call to the retreat goal from city, which is created on first use and
     * then reused; it holds MOVE and LOOK at priority 1.
     */
    private final class CityRetreatGoal extends Goal {
        private Goal delegate;
        CityRetreatGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        private Goal goal() { if (delegate == null) delegate = HumanNpc.this.city.retreatGoal(); return delegate; }
        @Override public boolean m_8036_() { return goal().m_8036_(); }
        @Override public boolean m_8045_() { return goal().m_8045_(); }
        @Override public void m_8056_() { goal().m_8056_(); }
        @Override public void m_8037_() { goal().m_8037_(); }
        @Override public void m_8041_() { goal().m_8041_(); }
    }
    /**
     * Forwards in the same way to the city patrol goal, holding only MOVE at priority 6, so
     * higher-priority goals that need MOVE pre-empt it.
     */
    private final class CityPatrolGoal extends Goal {
        private Goal delegate;
        CityPatrolGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }
        private Goal goal() { if (delegate == null) delegate = HumanNpc.this.city.patrolGoal(); return delegate; }
        @Override public boolean m_8036_() { return goal().m_8036_(); }
        @Override public boolean m_8045_() { return goal().m_8045_(); }
        @Override public void m_8056_() { goal().m_8056_(); }
        @Override public void m_8037_() { goal().m_8037_(); }
        @Override public void m_8041_() { goal().m_8041_(); }
    }
    /**
     * Keeps the NPC standing and facing the quest visitor while all of these hold: the
     * conversation countdown runs, the NPC is enabled, it has no target, and the visitor is in
     * this level. It continues only while it could start, so it ends as soon as any condition
     * fails.
     */
    private final class QuestDialogueGoal extends Goal { QuestDialogueGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); } @Override public boolean m_8036_() { return HumanNpc.this.enabled() && HumanNpc.this.questVisitorTicks > 0 && HumanNpc.this.m_5448_() == null && HumanNpc.this.m_9236_() instanceof ServerLevel world && world.m_46003_(HumanNpc.this.questVisitor) != null; } @Override public boolean m_8045_() { return m_8036_(); } @Override public void m_8037_() { HumanNpc.this.m_21573_().m_26573_(); Player player = ((ServerLevel) HumanNpc.this.m_9236_()).m_46003_(HumanNpc.this.questVisitor); if (player != null) HumanNpc.this.m_21563_().m_24960_(player, 30F, 30F); } }
    /**
     * Walks toward the WorldEvents travel destination until the NPC is within 2 blocks of it
     * (squared 4).
     */
    private final class CaravanTravelGoal extends Goal {
        private int retry;
        CaravanTravelGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }
        @Override public boolean m_8036_() { BlockPos destination = WorldEvents.travelDestination(HumanNpc.this); return destination != null && HumanNpc.this.m_20238_(Vec3.m_82539_(destination)) > 4D; }
        @Override public void m_8056_() { retry = 0; }
        /**
         * Plans a path at most every 21 ticks: the first tick plans at once, then retry counts
         * down from 20 to 0 before the next attempt. Nothing is planned unless world.m_46832_
         * accepts both positions, and only a path for which m_77403_ holds is followed.
         */
        @Override public void m_8037_() { if (retry-- > 0 || !(HumanNpc.this.m_9236_() instanceof ServerLevel world)) return; retry = 20; BlockPos destination = WorldEvents.travelDestination(HumanNpc.this); if (destination == null || !world.m_46832_(HumanNpc.this.m_20183_(), destination)) return; Path path = HumanNpc.this.m_21573_().m_148218_(destination, 1, 64); if (path != null && path.m_77403_()) HumanNpc.this.m_21573_().m_26536_(path, 1.0D); }
        /**
         * Stops navigation when travel ends, so the NPC does not keep walking a caravan path.
         */
        @Override public void m_8041_() { HumanNpc.this.m_21573_().m_26573_(); }
    }
    /**
     * Starts only with an attackable target at least 3.5 blocks away (squared 12.25, the distance
     * at which combatHands draws the gun), a gun in hand, and ammunition or a reserve. It closes
     * in while the target is beyond 12 blocks or out of sight, and stands still otherwise. After
     * each shot that fireAt accepts, it waits shotDelayTicks ticks.
     */
    private final class ShootGoal extends Goal { private int cooldown; ShootGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); } @Override public boolean m_8036_() { return HumanNpc.this.m_5448_() != null && HumanNpc.this.m_6779_(HumanNpc.this.m_5448_()) && HumanNpc.this.m_21205_().m_41720_() instanceof WeaponItem && HumanNpc.this.m_20280_(HumanNpc.this.m_5448_()) >= 12.25D && (HumanNpc.this.ammunition() > 0 || HumanNpc.this.reserveMagazineSlot() >= 0); } @Override public void m_8037_() { LivingEntity target = HumanNpc.this.m_5448_(); if (target == null) return; HumanNpc.this.m_21563_().m_24960_(target, 30F, 30F); if (HumanNpc.this.m_20280_(target) > 12D * 12D || !HumanNpc.this.m_142582_(target)) HumanNpc.this.m_21573_().m_5624_(target, 1.0D); else HumanNpc.this.m_21573_().m_26573_(); if (cooldown > 0) cooldown--; else if (HumanNpc.this.fireAt(target)) cooldown = HumanNpc.this.shotDelayTicks(); } @Override public void m_8041_() { HumanNpc.this.m_21573_().m_26573_(); } }
}
