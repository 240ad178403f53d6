/*
 * Renders a break-action shotgun: the body and animated assemblies, then the barrel swung by the
 * break drive, then shell casings for the chambers. The handling state, its timing and the barrel
 * pose come from the first-person client state or from the item's stored magazine state for other
 * views. In first person only, a persistent BreakActionShellState is also stepped with wall-clock
 * time and camera movement to draw loose shells. That effect lives in static fields shared by
 * every call, so it is reset whenever the weapon identity or the world changes.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.BreakActionShellPose;
import com.torvatia.lastdays.animation.BreakActionShellState;
import com.torvatia.lastdays.animation.WeaponHandlingRig;
import com.torvatia.lastdays.animation.WeaponMechanismPose;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class BreakActionWeaponRenderer {
	/**
	 * Shell layout data: it feeds the shell poses, the persistent shell effect and the lists of
	 * rear caps hidden while the barrel is open.
	 */
	private static final JsonObject DATA = LegacyJsonModel
			.readJson("viewmodels/bm16-shells.json");
	private static final WeaponPresentationProfile PROFILE = WeaponPresentationProfile.authoring(
			"viewmodels/bm16.json", "viewmodels/bm16-handling.json");
	private static final WeaponHandlingRig RIG =
			new WeaponHandlingRig(PROFILE.handlingData());
	private static final ResourceLocation WHITE =
			LegacyJsonModel.texture("textures/models/casing_white.png");
	private static final BreakActionShellState EFFECT = new BreakActionShellState(DATA);
	/**
	 * Identity of the weapon the shell effect is tracking; the weapon id, or the stack itself when
	 * there is no id.
	 */
	private static Object owner;
	private static Object level;
	private static long nanos;
	/**
	 * Camera position captured at the last reset; the eye matrix is built relative to it.
	 */
	private static Vec3 origin;

	static void render(ItemStack stack, ModelPart root, ResourceLocation texture, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay, boolean firstPerson) {
		render(stack, root, texture, pose, buffers, light, overlay, firstPerson, null, null);
	}

	static void render(ItemStack stack, ModelPart root, ResourceLocation texture, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay, boolean firstPerson,
			WeaponHandlingRig.Result resolved, Matrix4f initialFrame) {
		CompoundTag state = firstPerson ? ClientWeaponHandling.state(stack) :
				WeaponMagazineState.read(stack);
		String action = state.m_128461_("Action");
		// Time is 0 without an action; in first person it is presentation seconds, otherwise
		// ElapsedTicks over 20, so 30 ticks gives 1.5 s.
		float time = action.isEmpty() ? 0f : firstPerson ?
				ClientWeaponHandling.presentationSeconds(
						stack, Minecraft.m_91087_().m_91296_()) :
				state.m_128451_("ElapsedTicks") / 20f;
		// With no action the barrel rests at 35 if BreakOpen is set, else 0; during an action the
		// rig's bolt channel gives the drive.
		float drive = action.isEmpty() ? state.m_128471_("BreakOpen") ? 35 : 0 :
				RIG.sample(action, time, state.m_128471_("BreakOpen")).bolt();
		VertexConsumer nativeOut = buffers.m_6299_(RenderType.m_110452_(texture));
		JsonObject assemblyRig = PROFILE.handlingData().getAsJsonObject("rig");
		// The body is drawn with the rig's assembly parts hidden; the finally block restores their
		// visibility even if drawing throws.
		Map<ModelPart, Boolean> hidden = WeaponAssemblyRenderer.hideBody(
				root, assemblyRig);
		try {
			root.m_171324_("body").m_104301_(pose, nativeOut, light, overlay);
		} finally {
			WeaponAssemblyRenderer.restore(hidden);
		}
		WeaponHandlingRig.Pose hammerPose = firstPerson ?
				ClientWeaponHandling.pose(stack, Minecraft.m_91087_().m_91296_()) :
				LegacyWeaponPose.equipmentPose(stack);
		// Without a resolved rig result, assemblies are solved from the hammer pose with identity
		// frames.
		WeaponHandlingRig.Result assemblies = resolved != null ? resolved :
				new WeaponHandlingRig.Result(new Matrix4f(), new Matrix4f(), new Matrix4f(),
						new Matrix4f(),
						RIG.assemblies(hammerPose, new Matrix4f(), new Matrix4f()));
		WeaponAssemblyRenderer.render(root, assemblyRig, assemblies, true,
				pose, nativeOut, light, overlay);
		ModelPart barrel = root.m_171324_("bolt");
		List<ModelPart> caps = new ArrayList<>();
		// Once the barrel has moved at all, every listed rear cap is hidden so the open breech
		// shows; they are shown again after the barrel draws.
		if (drive > .01f) {
			for (JsonElement names : DATA.getAsJsonArray("nativeRearCaps"))
				for (JsonElement name : names.getAsJsonArray()) {
				ModelPart cap = barrel.m_171324_(name.getAsString());
				caps.add(cap);
				cap.f_104207_ = false;
			}
		}
		// The barrel transform is pushed so it only affects the barrel and the captured shell
		// frame, then popped.
		pose.m_85836_();
		LegacyWeaponPose.applyMatrix(pose, barrelDelta(pose.m_85850_().m_252922_(), PROFILE.handlingData()
						.getAsJsonObject("rig"), drive, resolved, initialFrame));
		try {
			barrel.m_104301_(pose, nativeOut, light, overlay);
		} finally {
			caps.forEach(cap -> cap.f_104207_ = true);
		}
		// The barrel frame is captured in block units (1/16) before the pop, so shells follow the
		// barrel.
		Matrix4f bolt = new Matrix4f(pose.m_85850_().m_252922_()).scale(.0625f);
		pose.m_85849_();
		int[] chambers = state.m_128465_("BreakChambers");
		int[] initial = state.m_128465_("BreakVisualChambers");
		// A missing chamber array defaults to two zero entries, and the visual chambers fall back
		// to the live ones.
		if (chambers.length == 0) chambers = new int[2];
		if (initial.length == 0) initial = chambers;
		List<BreakActionShellPose.Frame> frames = BreakActionShellPose.frames(DATA,
				PROFILE.handlingData(), action, Math.max(0f, time), chambers, initial,
				state.m_128451_("BreakVisualReserved"), bolt);
		VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(WHITE));
		for (BreakActionShellPose.Frame frame : frames) {
			// Status 2 selects the second shell look in the geometry emitter.
			ShotgunShellGeometry.emit(frame.matrix(), frame.status() == 2, out, light);
		}
		// Only first person runs the persistent shell effect below.
		if (!firstPerson) return;
		Minecraft mc = Minecraft.m_91087_();
		Object nextOwner = WeaponMagazineState.id(stack);
		if (nextOwner == null) nextOwner = stack;
		// A different weapon or world restarts the effect and its timing, so shells from one gun
		// never carry over.
		if (!Objects.equals(owner, nextOwner) || level != mc.f_91073_) {
			EFFECT.reset();
			owner = nextOwner;
			level = mc.f_91073_;
			origin = mc.f_91063_.m_109153_().m_90583_();
			nanos = 0L;
		}
		long now = System.nanoTime();
		// dt is 0 on the first frame after a reset or when mc.m_91104_() is true, so the effect
		// does not jump.
		double dt = nanos == 0L || mc.m_91104_() ? 0.0 : (now - nanos) / 1.0E9;
		nanos = now;
		EFFECT.advance(dt);
		Camera camera = mc.f_91063_.m_109153_();
		// The eye matrix uses the camera's offset from the stored origin plus its rotation.
		Vec3 p = camera.m_90583_().m_82546_(origin);
		Matrix4f eye = new Matrix4f()
				.translation((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
				.rotate(camera.m_253121_());
		EFFECT.observe(chambers, state.m_128471_("BreakOpen"), bolt, eye);
		for (BreakActionShellPose.Frame frame : EFFECT.frames(eye, 1f)) {
			ShotgunShellGeometry.emit(frame.matrix(), frame.status() == 2, out, light);
		}
	}

	/** Barrel transform relative to the current pose: taken from the resolved
	 * rig when one is given, otherwise from the authored break-action drive. */
	static Matrix4f barrelDelta(Matrix4f current, JsonObject rig, float drive,
			WeaponHandlingRig.Result resolved, Matrix4f initialFrame) {
		// Without both a resolved result and an initial frame, the authored local pose is
		// conjugated between pixel and block scale; otherwise the current pose is inverted so that
		// applying the result yields initialFrame times the resolved bolt, scaled back to pixels.
		return resolved == null || initialFrame == null ?
				new Matrix4f().scaling(.0625f)
				.mul(WeaponMechanismPose.local(rig, drive)).scale(16f) :
				new Matrix4f(current).invert()
				.mul(new Matrix4f(initialFrame).mul(resolved.bolt()).scale(16f));
	}
}
