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
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets adult polar bears hunt survival players while the aggressive-bears rule is on. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class WildBears {
	/** Weakly tracked bears that already carry the hunt goal. */
	private static final Set<PolarBear> ATTACHED = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Key in the entity's Forge persistent data, so the recorded hunt target is saved and loaded
	 * with the bear.
	 */
	private static final String HUNT_TARGET = "LastDaysBearHuntTarget";

	private WildBears() {
	}

	/** True for a living adult outside peaceful while the mod and its aggressive-bears rule are enabled. */
	public static boolean active(PolarBear bear) {
		return bear.m_6084_()
				&& !bear.m_6162_()
				&& bear.m_9236_().m_46791_() != Difficulty.PEACEFUL
				&& LastDaysRules.enabled(bear.m_9236_())
				&& LastDaysRules.rules(bear.m_9236_()).m_46207_(LastDaysRules.AGGRESSIVE_BEARS);
	}

	/** Whether this bear may hunt the player: skips creative, spectator, invulnerable and spawn-protected players. */
	public static boolean hunts(PolarBear bear, Player candidate) {
		return active(bear)
				&& candidate.m_6084_()
				&& !candidate.m_7500_()
				&& !candidate.m_5833_()
				&& !candidate.m_20147_()
				&& !SpawnSafety.protectedPlayer(candidate)
				&& bear.m_6779_(candidate);
	}

	/** Gives polar bears joining a server level the hunt goal. */
	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		// Only server levels are handled, and only the exact polar bear entity type gets the goal.
		if (!event.getLevel().f_46443_ && event.getEntity().m_6095_() == EntityType.f_20514_
				&& event.getEntity() instanceof PolarBear bear) {
			attach(bear);
		}
	}

	/** Stops and forgets a hunt that no longer qualifies, every server tick. */
	@SubscribeEvent
	public static void tick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity() instanceof PolarBear bear && !bear.m_9236_().f_46443_) {
			maintainHunt(bear);
		}
	}

	public static void maintainHunt(PolarBear bear) {
		CompoundTag data = bear.getPersistentData();
		if (!data.m_128403_(HUNT_TARGET)) {
			return;
		}
		UUID targetId = data.m_128342_(HUNT_TARGET);
		Player target = bear.m_9236_().m_46003_(targetId);
		// The record is kept while the bear stays active and the target is either absent from this
		// level or still huntable, so a player who leaves and returns is still the same hunt.
		if(active(bear)&&(target == null||hunts(bear,target))) {return;}
		// Only clear anger or a target that belongs to the recorded hunt.
		LivingEntity anger = bear.m_5448_();
		// Anger or a target picked up some other way is left alone; the record itself is still
		// dropped below.
		if(anger == null||anger.m_20148_().equals(targetId)) {
			if(targetId.equals(bear.m_6120_())) {bear.m_21662_();}
			else if(anger != null) {bear.m_6710_(null);}
		}
		// Once the hunt no longer qualifies, the record is always removed, so later ticks return
		// early.
		data.m_128473_(HUNT_TARGET);
	}

	/** Damage from a living attacker drops the recorded hunt. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void hurt(LivingHurtEvent event) {
		// LOWEST priority runs after other handlers, so the final damage amount is seen. Only
		// positive damage from a living source counts. Dropping the record keeps the tick check
		// from clearing the bear's retaliation.
		if(event.getEntity() instanceof PolarBear bear&&!bear.m_9236_().f_46443_&&event.getAmount()>0F&&event.getSource().m_7639_() instanceof LivingEntity) {
			bear.getPersistentData().m_128473_(HUNT_TARGET);
		}
	}

	/** Adds the player-hunting target goal once per bear. */
	private static void attach(PolarBear bear) {
		// The join event can fire more than once for the same object; the set keeps the goal from
		// being added twice. Weak keys stop the set from holding removed bears.
		if (!ATTACHED.add(bear)) {
			return;
		}
		// Target selector at priority 3, with a random check interval of 10, line of sight
		// required and reach not required; each candidate must also pass hunts.
		bear.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
				bear,
				Player.class,
				10,
				true,
				false,
				candidate -> candidate instanceof Player player && hunts(bear, player)) {
			@Override
			public boolean m_8036_() {
				return WildBears.active(bear) && !bear.m_21660_() && super.m_8036_();
			}

			@Override
			public void m_8056_() {
				// The parent start sets the target first, so the UUID can only be recorded after
				// it.
				super.m_8056_();
				if (bear.m_5448_() instanceof Player target) {
					bear.getPersistentData().m_128362_(HUNT_TARGET, target.m_20148_());
				}
			}

			@Override
			public boolean m_8045_() {
				// The hunt rules are checked again on every continue check, so disabling the rule
				// or changing the player's game mode ends the chase.
				return bear.m_5448_() instanceof Player target && WildBears.hunts(bear, target) && super.m_8045_();
			}
		});
	}
}
