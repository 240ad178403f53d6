/*
 * Lets wild adult wolves hunt survival players by adding a player-targeting goal to each wolf when
 * it joins a server level. When the goal starts on a player, it stores that player's UUID in the
 * wolf's persistent data. A per-tick check then clears the hunt once the wolf or the player no
 * longer qualifies. The goal's predicate, start check and continue check all go through active and
 * hunts. Damage from a living attacker erases the record, so the wolf's later target is not
 * cleared as part of a hunt.
 */
package com.torvatia.lastdays.gameplay;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets wild adult wolves hunt survival players while the aggressive-wolves rule is on. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class WildWolves {
	/**
	 * Weak keys let unloaded wolves be collected. The set makes a wolf that joins more than once
	 * receive one goal.
	 */
	private static final Set<Wolf> ATTACHED = Collections.newSetFromMap(new WeakHashMap<>());
	private static final String HUNT_TARGET = "LastDaysWolfHuntTarget";

	private WildWolves() {
	}

	/**
	 * Requires the exact wolf entity type, so entities of other types built on Wolf never qualify.
	 */
	public static boolean active(Wolf wolf) {
		return wolf.m_6095_() == EntityType.f_20499_
				&& wolf.m_6084_()
				&& !wolf.m_6162_()
				&& !wolf.m_21824_()
				&& wolf.m_9236_().m_46791_() != Difficulty.PEACEFUL
				&& LastDaysRules.enabled(wolf.m_9236_())
				&& LastDaysRules.rules(wolf.m_9236_()).m_46207_(LastDaysRules.AGGRESSIVE_WOLVES);
	}

	public static boolean hunts(Wolf wolf, Player player) {
		return active(wolf)
				&& player.m_6084_()
				&& !player.m_7500_()
				&& !player.m_5833_()
				&& !player.m_20147_()
				&& !SpawnSafety.protectedPlayer(player)
				&& wolf.m_6779_(player);
	}

	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		if (!event.getLevel().f_46443_ && event.getEntity().m_6095_() == EntityType.f_20499_ && event.getEntity() instanceof Wolf wolf) {
			attach(wolf);
		}
	}

	@SubscribeEvent
	public static void tick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity() instanceof Wolf wolf && !wolf.m_9236_().f_46443_) {
			maintainHunt(wolf);
		}
	}

	/**
	 * For example, after an admin turns the wolves rule off, active is false. The target or anger
	 * tied to the recorded player is cleared and the record is removed, which the game test checks
	 * after 10 ticks.
	 */
	public static void maintainHunt(Wolf wolf) {
		CompoundTag data = wolf.getPersistentData();
		if (!data.m_128403_(HUNT_TARGET)) {
			return;
		}
		UUID targetId = data.m_128342_(HUNT_TARGET);
		Player target = wolf.m_9236_().m_46003_(targetId);
		// A recorded player not found in this level keeps the record, so the hunt may resume
		// later.
		if(active(wolf)&&(target == null||hunts(wolf,target))) {return;}
		LivingEntity anger = wolf.m_5448_();
		// Anger or a target belonging to any other entity is left alone, but the record is still
		// removed.
		if(anger == null||anger.m_20148_().equals(targetId)) {
			if(targetId.equals(wolf.m_6120_())) {wolf.m_21662_();}
			else if(anger != null) {wolf.m_6710_(null);}
		}
		data.m_128473_(HUNT_TARGET);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void hurt(LivingHurtEvent event) {
		// Runs at lowest priority so the amount reflects earlier handlers. Zero damage, or damage
		// with no living source, keeps the hunt.
		if(event.getEntity() instanceof Wolf wolf&&!wolf.m_9236_().f_46443_&&event.getAmount()>0F&&event.getSource().m_7639_() instanceof LivingEntity) {
			wolf.getPersistentData().m_128473_(HUNT_TARGET);
		}
	}

	private static void attach(Wolf wolf) {
		if (!ATTACHED.add(wolf)) {
			return;
		}
		wolf.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(
				wolf,
				Player.class,
				10,
				true,
				false,
				candidate -> candidate instanceof Player player && hunts(wolf, player)) {
			@Override
			public boolean m_8036_() {
				return WildWolves.active(wolf) && !wolf.m_21660_() && super.m_8036_();
			}

			@Override
			public void m_8056_() {
				super.m_8056_();
				// The record is written only when the parent start actually set a player as the
				// target.
				if (wolf.m_5448_() instanceof Player target) {
					wolf.getPersistentData().m_128362_(HUNT_TARGET, target.m_20148_());
				}
			}

			// The hunt checks apply while continuing, not only when the target is first chosen.
			@Override
			public boolean m_8045_() {
				return wolf.m_5448_() instanceof Player target && WildWolves.hunts(wolf, target) && super.m_8045_();
			}
		});
	}
}
