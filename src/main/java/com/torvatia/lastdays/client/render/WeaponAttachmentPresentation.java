/*
 * Matrix helpers for attachment placement: one builds a correction matrix for a supporting part,
 * the other applies a catalog Transform to a pose stack.
 */
package com.torvatia.lastdays.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Matrix4f;

final class WeaponAttachmentPresentation {
	private WeaponAttachmentPresentation() {
	}

	/**
	 * The result is initial·support·module·inverse(weapon)·inverse(initial), which is the deltas
	 * expressed in the initial frame. When all three deltas are identity, it reduces to identity.
	 */
	static Matrix4f supportCorrection(final Matrix4f initial, final Matrix4f supportDelta, final Matrix4f moduleDelta, final Matrix4f weaponDelta) {
		return new Matrix4f(initial)
				.mul(supportDelta).mul(moduleDelta)
				// Remove the movement shared with the weapon, leaving only the
				// support's extra motion.
				.mul(new Matrix4f(weaponDelta).invert())
				.mul(new Matrix4f(initial).invert());
	}

	static void apply(final PoseStack pose, final LegacyWeaponAttachmentCatalog.Transform transform) {
		final LegacyWeaponCatalog.Vec3f r = transform.rotation();
		// The order is fixed: rotate about x, then y, then z, then translate, then scale.
		// Reordering changes where the attachment lands.
		pose.m_252781_(Axis.f_252529_.m_252977_(r.x()));
		pose.m_252781_(Axis.f_252436_.m_252977_(r.y()));
		pose.m_252781_(Axis.f_252403_.m_252977_(r.z()));
		final LegacyWeaponCatalog.Vec3f t = transform.translation();
		pose.m_252880_(t.x(), t.y(), t.z());
		final LegacyWeaponCatalog.Vec3f s = transform.scale();
		pose.m_85841_(s.x(), s.y(), s.z());
	}
}
