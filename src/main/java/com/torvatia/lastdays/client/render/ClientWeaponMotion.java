package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.ManualBoltEjectionObserver;
import com.torvatia.lastdays.animation.WeaponCameraRecoil;
import com.torvatia.lastdays.animation.WeaponCasingState;
import com.torvatia.lastdays.animation.WeaponMotionOwner;
import com.torvatia.lastdays.animation.WeaponMotionState;
import com.torvatia.lastdays.animation.WeaponSmokeState;
import com.torvatia.lastdays.client.ClientWeaponVisuals;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.WeaponAttachmentStats;
import com.torvatia.lastdays.item.WeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * First-person motion, smoke and casing effects for the held weapon, plus the camera recoil they drive.
 */
public final class ClientWeaponMotion {
	/**
	 * STATE and SMOKE start out on the ak545 family data so they are never null before a gun is
	 * held. ensureOwner swaps them for the held gun's own states, together with CASING_DATA and
	 * CASINGS.
	 */
	private static WeaponMotionState STATE = new WeaponMotionState(LegacyJsonModel.readJson(WeaponAnimationCatalog.family("ak545").motion()));
	private static WeaponSmokeState SMOKE = new WeaponSmokeState(
		LegacyJsonModel.readJson(WeaponAnimationCatalog.family("ak545").motion()));

	/** Smoke state of the current profiled weapon; null when that weapon has no shot smoke. */
	static WeaponSmokeState smoke() {
		return SMOKE;
	}

	/**
	 * Default ejection data, used until a profiled gun is bound. Effects also falls back to this
	 * file when a profile has no "ejection" entry.
	 */
	private static JsonObject CASING_DATA = LegacyJsonModel.readJson("viewmodels/ak545-ejection.json");
	static JsonObject casingData() {
		return CASING_DATA;
	}

	private static WeaponCasingState CASINGS = new WeaponCasingState(LegacyJsonModel.readJson("viewmodels/ak545-ejection.json"));
	static WeaponCasingState casings() {
		return CASINGS;
	}

	/** Per-gun owners of the motion, smoke and casing states, built once. */
	private record Effects(WeaponMotionState motion, WeaponSmokeState smoke, JsonObject ejection,
		WeaponCasingState casings) {
	}

	/** Per-gun effect states, built once per item. Profiled guns only. */
	private static final Map<String, Effects> EFFECTS = new HashMap<>();

	/**
	 * Builds the states on the first request for an item and reuses them afterwards, so each gun
	 * keeps its state objects between swaps. The item must have a presentation profile, because
	 * its data is read unconditionally. The smoke state is null when the profile has no
	 * "shotSmoke".
	 */
	private static Effects effectsFor(String item) {
		return EFFECTS.computeIfAbsent(item, key -> {
			JsonObject data = WeaponPresentationProfile.forItem(key).data();
			JsonObject ejection = LegacyJsonModel.readJson(data.has("ejection")
				? data.get("ejection").getAsString() : "viewmodels/ak545-ejection.json");
			return new Effects(new WeaponMotionState(data),
				data.has("shotSmoke") ? new WeaponSmokeState(data) : null,
				ejection, new WeaponCasingState(ejection));
		});
	}

	/**
	 * Builds every profiled gun's effect states up front, so the first time a gun is held its data does not
	 * have to be read mid-frame.
	 */
	static void warmUp() {
		for (LegacyWeaponCatalog.Entry entry : LegacyWeaponCatalog.entries()) {
			if (WeaponPresentationProfile.forItem(entry.item()) != null) {
				effectsFor(entry.item());
			}
		}
	}

	/** The item the current {@link #STATE} was built from: profiled guns get their own profile. */
	private static String profileItem = "";
	/**
	 * 0 means no earlier frame, so the next advance runs with dt 0 instead of the time since some
	 * old frame.
	 */
	private static long lastNanos;
	private static final WeaponMotionOwner OWNER = new WeaponMotionOwner();
	private static final WeaponCameraRecoil CAMERA = new WeaponCameraRecoil();
	private static final ManualBoltEjectionObserver MANUAL_EJECTIONS = new ManualBoltEjectionObserver();

	private ClientWeaponMotion() {
	}

	/** Reports whether the given manual bolt ejection serial has not been observed yet. */
	static boolean manualEjection(long serial) {
		return MANUAL_EJECTIONS.observe(serial);
	}

	public static boolean active() {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		// Only a held weapon with a presentation profile animates.
		return minecraft.f_91073_ != null && player != null
			&& player.m_21205_().m_41720_() instanceof WeaponItem weapon
			&& WeaponPresentationProfile.forItem(weapon.itemId()) != null;
	}

	/**
	 * ensureOwner runs before advance so a gun swap is applied first, and the new gun's states are
	 * the ones advanced. advance runs before STATE.shot so the time that passed is applied before
	 * the new shot starts.
	 */
	public static void shot(float aim, boolean silenced) {
		if (ClientWeaponCustomization.active()) {
			return;
		}
		if (!active()) {
			return;
		}
		ensureOwner();
		advance(aim);
		STATE.shot(aim, silenced, WeaponAttachmentStats.forStack(Minecraft.m_91087_().f_91074_.m_21205_()).recoil());
		if (!BreakActionWeaponMechanics.supports(Minecraft.m_91087_().f_91074_.m_21205_())
			&& !CrossbowWeaponMechanics.supports(Minecraft.m_91087_().f_91074_.m_21205_())
			// An extracted spent casing follows the moving bolt. Automatic weapons eject in the same shot
			// cycle; manual bolts eject after cycling, so their casing must not cross the closed face now.
			&& !WeaponAnimationCatalog.manualBoltEnabled(profileItem)) {
			CASINGS.shot();
		}
		// Muzzle smoke starts on the shot itself, only in first person and while the weapon is visible.
		Minecraft minecraft = Minecraft.m_91087_();
		ItemStack stack = minecraft.f_91074_.m_21205_();
		if (SMOKE != null && minecraft.f_91066_.m_92176_().m_90612_()
			&& !ClientWeaponHandling.busy(stack)
			&& !ClientWeaponVisuals.shouldHideWeaponInScope(stack, minecraft.m_91296_())) {
			SMOKE.shot(silenced);
		}
	}

	/** Age of the current muzzle flash. */
	static double flashAge() {
		return STATE.flashAge();
	}

	/** Whether the current muzzle flash is suppressed. */
	static boolean flashSuppressed() {
		return STATE.flashSuppressed();
	}

	/** Counter of local shots. */
	static int shotSerial() {
		return STATE.shotSerial();
	}

	/** 0 = bolt fully forward, 1 = bolt fully rearward; 0 when not supported. */
	public static float boltTravel() {
		return (float) STATE.boltTravel();
	}

	/** Cancels the running shot animation immediately. */
	public static void cancelShotCycle() {
		STATE.cancelShotCycle();
	}

	/** Cancels the running bolt cycle immediately. */
	public static void cancelBoltCycle() {
		STATE.cancelBoltCycle();
	}

	public static void inspect() {
		// No inspection while sprinting, while the weapon is busy or while aiming.
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (active() && player != null && !player.m_20142_()
			&& !ClientWeaponHandling.busy(player.m_21205_()) && !ClientWeaponVisuals.isAiming()) {
			ensureOwner();
			STATE.inspect();
		}
	}

	/** Starts the customization pose; returns false when the held weapon cannot be customized now. */
	public static boolean beginCustomization() {
		if (!active() || ClientWeaponHandling.busy(Minecraft.m_91087_().f_91074_.m_21205_())) {
			return false;
		}
		ensureOwner();
		STATE.beginCustomization();
		return true;
	}

	public static boolean customizationReady() {
		return STATE.customizationReady();
	}

	/** Cancels a running inspection. */
	public static void cancelInspection() {
		STATE.cancelInspection();
	}

	/** Advances the motion in frames where the hand is not being drawn. */
	public static void tick(float aim) {
		if (active()) {
			ensureOwner();
			advance(aim);
		}
	}

	/**
	 * Uses the main-hand stack. apply passes the stack that is actually being rendered instead.
	 */
	private static void ensureOwner() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player != null) {
			ensureOwner(player.m_21205_());
		}
	}

	private static void ensureOwner(ItemStack stack) {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null) {
			return;
		}
		java.util.UUID magazine = WeaponMagazineState.id(stack);
		boolean changedOwner = OWNER.bind(player, minecraft.f_91073_, magazine,
			ClientWeaponHandling.presentationSlot(stack), stack);
		// A new owner clears the motion, smoke, casings and camera offset left over from the
		// previous binding.
		if (changedOwner) {
			resetState();
		}
		// Swapping to a different profiled gun must swap the effect states too, or the newly held model
		// would be driven by the previous gun's data.
		if (stack.m_41720_() instanceof WeaponItem weapon && !profileItem.equals(weapon.itemId())) {
			WeaponPresentationProfile profile = WeaponPresentationProfile.forItem(weapon.itemId());
			if (profile != null) {
				// The first reset clears the outgoing gun's states and returns its camera offset.
				// The second reset clears the incoming cached states, which may still hold
				// leftovers from the last time that gun was held.
				resetState();
				Effects effects = effectsFor(weapon.itemId());
				STATE = effects.motion();
				SMOKE = effects.smoke();
				CASING_DATA = effects.ejection();
				CASINGS = effects.casings();
				profileItem = weapon.itemId();
				resetState();
				// Counts as an owner change, so the manual bolt serial below is re-seeded for the
				// new gun.
				changedOwner = true;
			}
		}
		if (changedOwner && WeaponAnimationCatalog.manualBoltEnabled(profileItem)) {
			// resetState cleared the observer, so the stack's current ejection serial is marked as
			// seen. Otherwise an ejection that happened before the bind would throw a casing now.
			MANUAL_EJECTIONS.observe(ClientWeaponHandling.state(stack).m_128454_("BoltEjectionSerial"));
		}
	}

	private static void advance(float aim) {
		long now = System.nanoTime();
		// Seconds since the last call, capped at 0.1. A 16 ms frame gives 0.016, while a 2 s stall
		// still gives only 0.1, so effects do not jump.
		double dt = lastNanos == 0L ? 0.0 : Math.min(0.1, (now - lastNanos) / 1_000_000_000.0);
		lastNanos = now;
		// No time passes while the game is paused.
		Minecraft minecraft = Minecraft.m_91087_();
		// lastNanos is still updated while paused, so unpausing does not release the paused time.
		if (minecraft.m_91104_()) {
			dt = 0;
		}
		if (SMOKE != null) {
			SMOKE.advance(dt);
		}
		CASINGS.advance(dt);
		STATE.advance(dt, aim, minecraft.f_91074_ != null && minecraft.f_91074_.m_20142_());
	}

	public static void frame(float aim) {
		// Resetting when no profiled weapon is held also returns any camera recoil offset to the
		// view.
		if (!active()) {
			reset();
			return;
		}
		ensureOwner();
		advance(aim);
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		CAMERA.bind(player, Minecraft.m_91087_().f_91073_);
		double[] target = STATE.cameraPose();
		applyCamera(player, target[0], target[1]);
	}

	/** Applies the complete target and reports applied camera motion, not the impulses Minecraft later clamped. */
	private static void applyCamera(LocalPlayer player, double targetDelta, double yawDelta) {
		float beforePitch = player.m_146909_();
		float beforeYaw = player.m_146908_();
		double[] applied = CAMERA.update(targetDelta, yawDelta, beforePitch);
		// Skips the call when neither float angle would change, so tiny deltas record no applied
		// motion.
		if ((float) (beforePitch + applied[0]) == beforePitch && (float) (beforeYaw + applied[1]) == beforeYaw) {
			return;
		}
		// Passes yaw first and pitch second, each divided by 0.15; 0.3 degrees of pitch becomes
		// 2.0. The change is then measured from the player's angles, because the game may clamp
		// pitch.
		player.m_19884_(applied[1] / 0.15, applied[0] / 0.15);
		CAMERA.recordApplied(player.m_146909_() - beforePitch, player.m_146908_() - beforeYaw);
	}

	/** Blend between the normal and the customization layout. */
	static float customizationLayoutBlend() {
		return (float) STATE.customizationLayoutBlend();
	}

	/** The item's ejection data, cached per item. */
	static JsonObject casingDataFor(String item) {
		return effectsFor(item).ejection();
	}

	public static void apply(PoseStack poseStack, float aim, ItemStack renderedStack) {
		ensureOwner(renderedStack);
		// pose holds a translation in [0..2] and three rotation angles in [3..5]. The rotations
		// are applied in this fixed order, and reordering them changes the final orientation.
		double[] pose = STATE.pose(aim);
		poseStack.m_85837_(pose[0], pose[1], pose[2]);
		poseStack.m_252781_(Axis.f_252529_.m_252977_((float) pose[3]));
		poseStack.m_252781_(Axis.f_252436_.m_252977_((float) pose[4]));
		poseStack.m_252781_(Axis.f_252403_.m_252977_((float) pose[5]));
	}

	public static void reset() {
		resetState();
		OWNER.clear();
	}

	private static void resetState() {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		// The camera offset is undone only for the player and level it was applied to, and before
		// CAMERA.clear forgets it.
		if (CAMERA.belongsTo(player, minecraft.f_91073_)) {
			applyCamera(player, 0.0, 0.0);
		}
		CAMERA.clear();
		STATE.reset();
		// Smoke, casings and the casing origin are cleared together with the motion.
		if (SMOKE != null) {
			SMOKE.reset();
		}
		CASINGS.reset();
		MANUAL_EJECTIONS.reset();
		WeaponCasingRenderer.resetOrigin();
		lastNanos = 0L;
	}
}
