/*
 * Builds the local transform of one weapon assembly part from its JSON definition and a drive
 * value. If the definition has a translation axis, the part slides along that axis by the drive;
 * otherwise it turns by the drive in degrees about an axis through a pivot point.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WeaponAssemblyPose {
    private WeaponAssemblyPose() {}

    public static Matrix4f local(JsonObject definition, float drive) {
        if (!Float.isFinite(drive)) throw new IllegalArgumentException("Invalid assembly drive");
        if (definition.has("translationAxis")) {
            // The axis is not normalized here, so its length scales the travel: an axis [0, 0, 2]
            // with drive 0.5 moves the part 1 along Z.
            return new Matrix4f().translation(vector(definition.getAsJsonArray("translationAxis")).mul(drive));
        }
        Vector3f pivot = vector(definition.getAsJsonArray("pivot"));
        Vector3f axis = vector(definition.getAsJsonArray("axis"));
        // A zero-length axis would make normalize produce NaN components, so near-zero axes are
        // rejected first.
        if (axis.lengthSquared() < 1.0e-12F) throw new IllegalArgumentException("Invalid assembly axis");
        // Rotate around the pivot by the drive angle in degrees.
        return new Matrix4f()
                .translation(pivot)
                .rotate((float) Math.toRadians(drive), axis.normalize())
                .translate(new Vector3f(pivot).negate());
    }

    private static Vector3f vector(JsonArray array) {
        // Only the first three elements are read; extra elements are ignored, and fewer than three
        // throw.
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
}
