/*
 * Drives the first-person crossbow: each sample reads the client handling state and measures
 * wall-clock dt. It then smooths the bow draw through a CrossbowDrawRuntime, poses the bow and the
 * hands against the string contact, and blends the target hand pose with a
 * CrossbowHandlingRuntime. Both runtimes and the frame timer are static and shared, and reset
 * clears them all.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.CrossbowBowPose;
import com.torvatia.lastdays.animation.CrossbowDrawRuntime;
import com.torvatia.lastdays.animation.CrossbowHandPose;
import com.torvatia.lastdays.animation.CrossbowHandlingRuntime;
import com.torvatia.lastdays.animation.WeaponPresentationOwner;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.combat.WeaponMagazineState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** Composes the crossbow hand procedure with the live bow draw motion. */
final class ClientCrossbowHandling {
	static final JsonObject HANDS = LegacyJsonModel.readJson(
			WeaponAnimationCatalog.mechanismPath("weapon_crossbow", "hands"));
	private static final JsonObject BOW = LegacyJsonModel.readJson(
			WeaponAnimationCatalog.mechanismPath("weapon_crossbow", "bow"));
	private static final JsonObject CYCLE = LegacyJsonModel.readJson(
			WeaponAnimationCatalog.mechanismPath("weapon_crossbow", "cycle"));
	/**
	 * Blends hand poses over the transitionDuration read from the hands data.
	 */
	private static final CrossbowHandlingRuntime RUNTIME =
			new CrossbowHandlingRuntime(HANDS.get("transitionDuration").getAsDouble());
	/**
	 * Smooths the bow draw, using the cancel return and shot release times from the cycle
	 * presentation data.
	 */
	private static final CrossbowDrawRuntime DRAW =
			new CrossbowDrawRuntime(CYCLE.getAsJsonObject("presentation")
					.get("cancelReturnSeconds").getAsDouble(), CYCLE.getAsJsonObject("presentation")
							.get("shotReleaseSeconds").getAsDouble());
	private static long previousNanos;
	/**
	 * Last smoothed draw, written by sample and read by callers between samples.
	 */
	private static float displayedDraw;

	static float displayedDraw() {
		return displayedDraw;
	}

	private ClientCrossbowHandling() {}

	/**
	 * Key for the current action; because the start tick is part of it, restarting the same action
	 * still counts as a new one.
	 */
	private record Action(String name, long start) {}

	/** Samples the hand pose from the current action and the smoothed bow draw. */
	static CrossbowHandlingRuntime.Frame sample(ItemStack stack, float partialTick,
			Matrix4f weapon, Matrix4f support, Matrix4f grip) {
		Minecraft mc = Minecraft.m_91087_();
		UUID id = WeaponMagazineState.id(stack);
		CompoundTag state = ClientWeaponHandling.state(stack);
		String action = state.m_128461_("Action");
		// Presentation seconds are turned into ticks, so 0.5 s gives 10 ticks.
		float ticks = ClientWeaponHandling.presentationSeconds(stack, partialTick) * 20f;
		// The stack itself is passed as identity only when the weapon has no id.
		WeaponPresentationOwner owner = new WeaponPresentationOwner(mc.f_91074_, mc.f_91073_,
				id, ClientWeaponHandling.presentationSlot(stack), id == null ? stack : null);
		long now = System.nanoTime();
		// dt is 0 on the first sample after a reset or when mc.m_91104_() is true.
		double dt = previousNanos == 0L || mc.m_91104_() ? 0.0 :
				(now - previousNanos) / 1.0E9;
		previousNanos = now;
		// A null key means no action is running.
		Object actionKey = action.isEmpty() ? null : new Action(action,
				state.m_128454_("StartTick"));
		displayedDraw = DRAW.sample(owner, actionKey, state.m_128471_("CrossbowCocked"),
				CrossbowBowPose.drawForAction(CYCLE, state.m_128471_("CrossbowCocked"),
						action, ticks), dt);
		CrossbowBowPose.Pose bow = CrossbowBowPose.sample(BOW, displayedDraw);
		// The hand target is aimed at where the posed string actually is, not the raw draw value.
		CrossbowHandPose.Pose target = CrossbowHandPose.sample(HANDS, action, ticks,
				CrossbowHandPose.stringContact(HANDS, BOW, bow), weapon, support, grip);
		return RUNTIME.sample(owner, actionKey, target, weapon, support, grip, dt);
	}

	static void reset() {
		RUNTIME.reset();
		DRAW.reset();
		displayedDraw = 0f;
		previousNanos = 0L;
	}
}
