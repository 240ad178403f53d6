/*
 * Builds the local transform of a weapon's moving mechanism from rig data. A rig with boltHinge
 * rotates about the hinge pivot by travelBlocks taken as degrees and ignores boltTurnDegrees.
 * Otherwise the part slides along boltTravelAxis scaled by travelBlocks and, when boltTurn is
 * present, also turns about that pivot by boltTurnDegrees. Non-finite inputs, malformed vectors
 * and near-zero axes throw IllegalArgumentException.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WeaponMechanismPose {
    private WeaponMechanismPose() {
    }

    /**
     * Same pose with a bolt turn of zero.
     */
    public static Matrix4f local(JsonObject rig, float travelBlocks) {
        return local(rig, travelBlocks, 0f);
    }

    public static Matrix4f local(JsonObject rig, float travelBlocks, float boltTurnDegrees) {
        if (!Float.isFinite(boltTurnDegrees)) {
            throw new IllegalArgumentException("Invalid mechanism turn");
        }
        if (!Float.isFinite(travelBlocks)) {
            throw new IllegalArgumentException("Invalid mechanism drive");
        }
        if (rig.has("boltHinge")) {
            JsonObject hinge = rig.getAsJsonObject("boltHinge");
            Vector3f pivot = vector(hinge, "pivot");
            Vector3f axis = vector(hinge, "axis");
            if (axis.lengthSquared() < 1e-12f) {
                throw new IllegalArgumentException("Empty hinge axis");
            }
            axis.normalize();
            return new Matrix4f()
                .translation(pivot)
                .rotate((float) Math.toRadians(travelBlocks), axis)
                .translate(new Vector3f(pivot).negate());
        }
        // boltTravelAxis is not normalized, so its length scales the travel: an axis of (0, 0,
        // 0.5) with travelBlocks 2 moves one unit along z.
        Matrix4f pose = new Matrix4f().translation(vector(rig, "boltTravelAxis").mul(travelBlocks));
        if (rig.has("boltTurn")) {
            JsonObject turn = rig.getAsJsonObject("boltTurn");
            Vector3f pivot = vector(turn, "pivot");
            Vector3f axis = vector(turn, "axis");
            if (axis.lengthSquared() < 1e-12f) {
                throw new IllegalArgumentException("Empty bolt turn axis");
            }
            // JOML post-multiplies, so points are turned about the pivot first and then moved by
            // the travel; the travel direction doesn't depend on the turn.
            pose.translate(pivot)
                .rotate((float) Math.toRadians(boltTurnDegrees), axis.normalize())
                .translate(new Vector3f(pivot).negate());
        }
        return pose;
    }

    private static Vector3f vector(JsonObject object, String name) {
        JsonArray values = object.getAsJsonArray(name);
        if (values == null || values.size() != 3) {
            throw new IllegalArgumentException("Invalid mechanism vector: " + name);
        }
        Vector3f vector = new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
        if (!vector.isFinite()) {
            throw new IllegalArgumentException("Non-finite mechanism vector: " + name);
        }
        return vector;
    }
}
