/*
 * Finds a Y stretch about the wrist height that puts every cap corner at least margin outside one
 * plane of a perspective frustum built from the JSON data. The pixel frame is premultiplied by the
 * projection, so each corner's signed plane distance is linear in length. Each plane therefore
 * yields an interval of lengths where all corners are outside it. The smallest start over the
 * planes that have such an interval wins, never below 1; when no plane has one, maxLength is used.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4d;

/** Arm extension along Y, limited so the arm caps stay inside the view frustum. */
public final class WeaponArmExtension {
    private WeaponArmExtension() {
    }

    private static double value(JsonObject data, String key) {
        return data.get(key).getAsDouble();
    }

    /**
     * These are signed distances to the six clip-space planes in x, y and z pairs; a non-negative
     * distance means inside that plane.
     */
    private static double distance(Vector4d v, int plane) {
        return switch (plane) {
            case 0 -> v.w + v.x;
            case 1 -> v.w - v.x;
            case 2 -> v.w + v.y;
            case 3 -> v.w - v.y;
            case 4 -> v.w + v.z;
            default -> v.w - v.z;
        };
    }

    public static Matrix4f sample(Matrix4fc pixelFrame, JsonObject data) {
        double palm = value(data, "wristY");
        double maximum = value(data, "maxLength");
        double margin = value(data, "margin");
        double length = maximum;
        // The far plane is fixed at 1000, and the pixel frame is applied before the projection.
        Matrix4d clip = new Matrix4d()
                .perspective(Math.toRadians(value(data, "verticalFov")),
                        value(data, "maxAspect"), value(data, "nearPlane"), 1000.0D)
                .mul(new Matrix4d(pixelFrame));
        for (int plane = 0; plane < 6; plane++) {
            double lower = 1.0D;
            double upper = maximum;
            boolean valid = true;
            for (JsonElement y : data.getAsJsonArray("capY")) {
                for (JsonElement x : data.getAsJsonArray("capX")) {
                    for (JsonElement z : data.getAsJsonArray("capZ")) {
                        // Intercept is the distance of the corner at the wrist height; slope uses
                        // w = 0, so it is the change in distance per unit of length for cap height
                        // y.
                        double intercept = distance(new Vector4d(x.getAsDouble(), palm,
                                z.getAsDouble(), 1.0D).mul(clip), plane);
                        double slope = distance(
                                new Vector4d(0.0D, y.getAsDouble() - palm, 0.0D, 0.0D).mul(clip),
                                plane);
                        // A corner with no slope that is not already past the margin can never be
                        // moved out, so the plane is dropped.
                        if (Math.abs(slope) < 1.0E-12D) {
                            if (intercept >= -margin) valid = false;
                        } else if (slope < 0.0D) {
                            // A receding corner is outside past the margin from (-margin -
                            // intercept) / slope upward. Intercept 0.2, slope -0.1 and margin 0.05
                            // give 2.5. A rising corner is outside only below its bound.
                            lower = Math.max(lower, (-margin - intercept) / slope);
                        } else {
                            upper = Math.min(upper, (-margin - intercept) / slope);
                        }
                    }
                }
            }
            // A plane counts only when [lower, upper] is non-empty, and its lower end is the
            // shortest length that puts all corners out.
            if (valid && lower <= upper) length = Math.min(length, lower);
        }
        // Translating, scaling and translating back scales Y about y = wristY, so the wrist stays
        // fixed.
        return new Matrix4f().translation(0.0F, (float) palm, 0.0F)
                .scale(1.0F, (float) length, 1.0F)
                .translate(0.0F, (float) -palm, 0.0F);
    }
}
