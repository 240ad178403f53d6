/*
 * Turns a "shotFlash" settings block into a flash placement and fade. It picks the variant keyed
 * by the barrel, or DEFAULT, and pushes that variant's anchor along the forward axis. It moves the
 * anchor by the weapon's change from the initial frame and returns a matrix and alpha for the
 * caller to draw.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/// Pure, JOML-only derivation of the muzzle-flash quad.
public final class WeaponFlashPresentation {
	public record Frame(Matrix4f matrix, float alpha) {
	}

	private WeaponFlashPresentation() {
	}

	public static Frame frame(final JsonObject settings, final Matrix4fc weapon,
							  final Matrix4fc initialFrame, final String barrel, final double age,
							  final boolean suppressed, final int serial) {
		final var data = settings.getAsJsonObject("shotFlash");
		final var variants = data.getAsJsonObject("variants");
		final var variant = variants.has(barrel) ? variants.getAsJsonObject(barrel) :
				variants.getAsJsonObject("DEFAULT");
		final JsonArray point = variant.getAsJsonArray("anchor");
		final Vector3f anchor = new Vector3f(point.get(0).getAsFloat(), point.get(1).getAsFloat(),
				point.get(2).getAsFloat());
		final JsonArray direction = data.getAsJsonArray("forwardAxis");
		// Without forwardAxis, the forward direction is -z. Note that mul below scales forward in
		// place.
		final Vector3f forward = direction == null ? new Vector3f(0F, 0F, -1F) :
				new Vector3f(direction.get(0).getAsFloat(), direction.get(1).getAsFloat(),
						direction.get(2).getAsFloat()).normalize();
		anchor.add(forward.mul(data.get("forwardOffsetPixels").getAsFloat()));
		// Express the anchor relative to the initial weapon frame.
		new Matrix4f(initialFrame).invert().mul(weapon).transformPosition(anchor);
		final double life = data.get("duration").getAsDouble();
		// Alpha is zero when suppressed or when age is outside [0, duration). Otherwise it falls
		// off quadratically, scaled by intensity: duration 0.1, age 0.05 and intensity 0.8 give
		// 0.25 × 0.8 = 0.2.
		final float alpha = suppressed || age < 0.0 || age >= life ? 0F :
				(float) (Math.pow(1.0 - age / life, 2.0) * variant.get("intensity").getAsDouble());
		// floorMod(serial, 3) values of 0, 1 and 2 give radius factors 0.92, 1.00 and 1.08, and
		// floorMod keeps negative serials in that range.
		final float radius = data.get("radius").getAsFloat() * (1F + (Math.floorMod(serial, 3) - 1) * 0.08F);
		// JOML multiplies on the right: model-space placement first, then the initial weapon frame.
		final Matrix4f matrix = new Matrix4f(initialFrame)
				.translate(anchor)
				.rotateZ((float) Math.toRadians(Math.floorMod(serial * 137L, 360)))
				.scale(radius, radius, 1F);
		return new Frame(matrix, alpha);
	}
}
