package com.torvatia.lastdays.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Emits one flash or smoke frame as a single full-bright textured quad. */
final class WeaponFlashGeometry {
	/** Full block and sky light: the flash lights itself. */
	private static final int FULL_BRIGHT = 0xF000F0;
	/**
	 * Corners of the unit quad in the frame's local XY plane, counter-clockwise seen from +Z, with
	 * the texture's u, v for each corner. The frame matrix already carries the placement, spin and
	 * radius.
	 */
	private static final float[][] CORNERS = {
			{-1F, -1F, 0F, 1F}, {1F, -1F, 1F, 1F}, {1F, 1F, 1F, 0F}, {-1F, 1F, 0F, 0F}};

	private WeaponFlashGeometry() {
	}

	static void emit(final WeaponFlashPresentation.Frame frame, final VertexConsumer out) {
		final Matrix4f m = frame.matrix();
		// The quad faces local +Z. As in the casing and shell meshes, the normal goes through the
		// inverse transpose so a non-uniform radius scale keeps it perpendicular.
		final Vector3f normal = new Matrix3f(m).invert().transpose().transform(new Vector3f(0F, 0F, 1F)).normalize();
		if (!Float.isFinite(normal.x)) normal.set(0F, 0F, 1F);
		for (final float[] c : CORNERS)
			out.m_252986_(m, c[0], c[1], 0F).m_85950_(1F, 1F, 1F, frame.alpha()).m_7421_(c[2], c[3])
					.m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_5601_(normal.x, normal.y, normal.z)
					.m_5752_();
	}
}
