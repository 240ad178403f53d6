/*
 * Draws cartridge cases for a held weapon as ten-sided coloured meshes on one white texture, and
 * skips weapons that BreakActionWeaponMechanics supports. render builds an eye matrix from the
 * camera's offset to a stored origin and a source matrix from the current weapon pose. It decides
 * whether a case sits in the chamber, passes both frames to the shared WeaponCasingState, then
 * emits the held case and every frame that state returns. emit assembles each case from quads, and
 * face writes one quad with a shared normal. The origin persists across calls until resetOrigin
 * clears it.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.WeaponCasingState;
import com.torvatia.lastdays.animation.WeaponHandlingRig;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class WeaponCasingRenderer {
	private static final ResourceLocation WHITE = new ResourceLocation("lastdays", "textures/models/casing_white.png");
	private static Vec3 origin;

	private WeaponCasingRenderer() {
	}

	static void resetOrigin() {
		origin = null;
	}

	static void render(final ItemStack stack, final PoseStack pose, final MultiBufferSource buffers, final int light) {
		if (BreakActionWeaponMechanics.supports(stack)) return;
		final JsonObject DATA = ClientWeaponMotion.casingData();
		final WeaponCasingState effect = ClientWeaponMotion.casings();
		final Minecraft mc = Minecraft.m_91087_();
		final Camera camera = mc.f_91063_.m_109153_();
		// Because && binds tighter than ||, the origin re-anchors when unset or when no case is
		// live or pending. The eye offset therefore starts at zero for each burst, and while cases
		// remain, camera movement shows up as the translation in eye.
		if (origin == null || effect.size() == 0 && effect.pendingCount() == 0) origin = camera.m_90583_();
		final Vec3 p = camera.m_90583_().m_82546_(origin);
		final Matrix4f eye = new Matrix4f().translation((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
				.rotate(camera.m_253121_());
		// Animation matrices are in model pixels; the weapon pose stack uses blocks.
		final Matrix4f weapon = new Matrix4f(pose.m_85850_().m_252922_()).scale(1F / 16F);
		final CompoundTag state = ClientWeaponHandling.state(stack);
		final String action = state.m_128461_("Action");
		final boolean clearing = action.equals("clear_jam") || action.equals("chamber");
		// Outside manual mode, a case is held while the weapon is jammed and chambered, unless a
		// clear_jam or chamber action has reached clearAt seconds. With clearAt 0.4, the case is
		// still held at 0.3 s and released at 0.4 s.
		boolean held = state.m_128471_("Jammed") && state.m_128471_("Chamber")
				&& (!clearing || !(ClientWeaponHandling.presentationSeconds(stack,
				mc.m_91296_()) >= DATA.get("clearAt").getAsDouble()));
		final boolean manual = WeaponAnimationCatalog.manualBoltEnabled(((WeaponItem) stack.m_41720_()).itemId());
		final boolean live = state.m_128471_("Chamber");
		Matrix4f casingSource = weapon;
		if (manual) {
			//Manual extraction owns the case only while the bolt is held rearward.
			held = state.m_128451_("BoltPhase") == 1 && (state.m_128471_("SpentCase") || live);
			// A new ejection is sent to the state only when manualEjection reports this serial,
			// and BoltEjectionLive decides whether the case flies out live.
			if (ClientWeaponMotion.manualEjection(state.m_128454_("BoltEjectionSerial")))
				effect.eject(state.m_128471_("BoltEjectionLive"));
			// Travel defaults to the data value and follows the current bolt pose only while held
			// and a pose exists. The source is shifted along z by travel, so the case moves with
			// the bolt.
			float travel = DATA.get("manualExtractionTravel").getAsFloat();
			if (held) {
				final WeaponHandlingRig.Pose poseFrame = ClientWeaponHandling.pose(stack, mc.m_91296_());
				if (poseFrame != null) travel = poseFrame.bolt();
			}
			casingSource = new Matrix4f(weapon).translate(0F, 0F, travel);
		} else {
			// Only non-manual weapons mark the state as stuck, because manual extraction controls
			// the held case itself.
			effect.setStuck(held);
		}
		// Capture the source and eye frames before any case is drawn.
		effect.capture(casingSource, eye);
		final VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(WHITE));
		// In manual mode the held case shows live only if Chamber is set; otherwise it is always
		// drawn live.
		if (held) emit(WeaponCasingState.held(DATA, casingSource, manual ? live : true), out, light);
		for (final WeaponCasingState.Frame frame : effect.frames(eye)) emit(frame, out, light);
	}

	private static void emit(final WeaponCasingState.Frame frame, final VertexConsumer out,
	                         final int light) {
		final Matrix4f m = frame.matrix();
		// Ten segments of π/5 (36 degrees) each go round the unit circle. Each segment gets a side
		// wall from y -1 to 1, a top ring from radius 0.72 to 1, and a rim of radius 1.12 between
		// y -1.04 and -0.88. It is then closed by either a cone to y 1.65 (live) or a flat cap
		// (spent).
		for (int i = 0; i < 10; i++) {
			final double a = Math.PI * i / 5.0, b = Math.PI * (i + 1) / 5.0;
			final float x0 = (float) Math.cos(a), z0 = (float) Math.sin(a);
			final float x1 = (float) Math.cos(b), z1 = (float) Math.sin(b);
			face(out, m, new float[][]{{x0, -1F, z0}, {x1, -1F, z1}, {x1, 1F, z1}, {x0, 1F, z0}},
				0.72F, 0.48F, 0.16F, light);
			face(out, m, new float[][]{
					{x0 * 0.72F, 1F, z0 * 0.72F}, {x1 * 0.72F, 1F, z1 * 0.72F},
					{x1, 1F, z1}, {x0, 1F, z0}}, 0.9F, 0.66F, 0.25F, light);
			final float brimScale = 1.12F;
			face(out, m, new float[][]{
					{x0 * brimScale, -1.04F, z0 * brimScale}, {x1 * brimScale, -1.04F, z1 * brimScale},
					{x1 * brimScale, -0.88F, z1 * brimScale}, {x0 * brimScale, -0.88F, z0 * brimScale}},
				0.65F, 0.43F, 0.13F, light);
			if (frame.live()) {
				// Both closing quads repeat one vertex, so they render as triangles. The spent cap
				// sits at y 1.001, just above the ring plane at y 1, so the two surfaces do not
				// coincide.
				face(out, m, new float[][]{
					{x0 * 0.72F, 1F, z0 * 0.72F}, {x1 * 0.72F, 1F, z1 * 0.72F},
					{0F, 1.65F, 0F}, {0F, 1.65F, 0F}}, 0.48F, 0.30F, 0.18F, light);
			} else face(out, m, new float[][]{
					{0F, 1.001F, 0F}, {x1 * 0.72F, 1.001F, z1 * 0.72F},
					{x0 * 0.72F, 1.001F, z0 * 0.72F}, {0F, 1.001F, 0F}}, 0.12F, 0.09F, 0.05F, light);
		}
	}

	private static void face(final VertexConsumer out, final Matrix4f m, final float[][] p,
							 final float r, final float g, final float b, final int light) {
		final Vector3f a = new Vector3f(p[1]).sub(new Vector3f(p[0]));
		final Vector3f c = new Vector3f(p[2]).sub(new Vector3f(p[0]));
		// The normal is the cross product of the two edges leaving p[0]. If those edges are
		// parallel or zero-length, normalize yields non-finite values and the normal falls back to
		// +y.
		final Vector3f normal = a.cross(c).normalize();
		if (!Float.isFinite(normal.x)) normal.set(0F, 1F, 0F);
		// The inverse transpose of m's 3x3 part keeps the normal perpendicular to the face under
		// non-uniform scaling.
		new Matrix3f(m).invert().transpose().transform(normal).normalize();
		for (final float[] v : p)
			out.m_252986_(m, v[0], v[1], v[2]).m_85950_(r, g, b, 1F).m_7421_(0.5F, 0.5F)
					.m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_5601_(normal.x, normal.y, normal.z)
					.m_5752_();
	}
}
