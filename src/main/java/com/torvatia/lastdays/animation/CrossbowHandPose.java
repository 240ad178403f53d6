/*
 * Builds a crossbow pose from a JSON profile by finding the keyframe pair of the named action
 * around a tick and easing between them. It then moves the weapon, support and grip transforms by
 * the blended weapon motion. Last, it pulls the grip palm toward a string or arrow contact point
 * and turns it toward the shoulder, both scaled by the blended bind weight. carriedArrowDelta and
 * stringContact read the same profile shape to give the palm offset from the arrow contact and a
 * point on the string. The private helpers read three-element vectors and blend per-key arrays
 * between two frames.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Timed weapon plus independent hand pose controller. */
public final class CrossbowHandPose {
    private CrossbowHandPose() {
    }

    public record Pose(Matrix4f weapon, Matrix4f support, Matrix4f grip) {
    }

    /** Move the grip by the translation that carries its palm reference onto the animated contact target. */
    public static Pose sample(JsonObject profile, String action, float ticks, Vector3f nock,
                              Matrix4f weapon, Matrix4f support, Matrix4f grip) {
        // Non-finite time is rejected before the frame search, because NaN compares false with
        // every tick and would carry the search to the last frame.
        if (!Float.isFinite(ticks)) throw new IllegalArgumentException("Invalid crossbow hand time");
        JsonObject clips = profile.getAsJsonObject("actions");
        // An unknown action returns copies of the inputs, so callers can change the result without
        // touching their own matrices.
        if (!clips.has(action)) {
            return new Pose(new Matrix4f(weapon), new Matrix4f(support), new Matrix4f(grip));
        }
        JsonArray frames = clips.getAsJsonArray(action);
        JsonObject from = frames.get(0).getAsJsonObject();
        JsonObject to = from;
        // The loop stops at the first frame whose tick exceeds ticks, and from is the last frame
        // at or below it. For frames at 0, 4 and 10 with ticks 5, from is 4 and to is 10. Past the
        // last frame, or with a single frame, from equals to.
        for (int i = 1; i < frames.size(); i++) {
            to = frames.get(i).getAsJsonObject();
            if (ticks < to.get("tick").getAsFloat()) break;
            from = to;
        }
        float start = from.get("tick").getAsFloat();
        float end = to.get("tick").getAsFloat();
        // Equal ticks give 0; otherwise the linear fraction is clamped to [0, 1], so ticks 5
        // between 4 and 10 gives 1/6.
        float fraction = start == end ? 0f : Math.max(0f, Math.min(1f, (ticks - start) / (end - start)));
        // Smoothstep easing turns 1/6 into about 0.074, keeps 0.5 at 0.5, and keeps 0 and 1 fixed.
        fraction = fraction * fraction * (3f - 2f * fraction);

        float[] p = blend(from, to, "weapon", fraction);
        Matrix4f motion = WeaponHandlingRig.poseMatrix(p);
        // The same motion premultiplies all three transforms, so the hands move rigidly with the
        // weapon before the grip is adjusted.
        Matrix4f w = new Matrix4f(motion).mul(weapon);
        Matrix4f s = new Matrix4f(motion).mul(support);
        Matrix4f g = new Matrix4f(motion).mul(grip);
        // Bind scales both the palm translation and its rotation: 0 leaves the grip riding with
        // the weapon, and 1 puts the palm fully on the contact.
        float bind = from.get("bind").getAsFloat()
                + (to.get("bind").getAsFloat() - from.get("bind").getAsFloat()) * fraction;
        Vector3f palm = vector(profile, "gripPalm");
        Vector3f old = new Vector3f(palm).mulPosition(g);
        // Both keyframe targets are resolved in weapon-local space, blended, and then carried
        // through w, so the contact follows the moved weapon.
        Vector3f contact = target(profile, from.get("target").getAsString(), nock)
                .lerp(target(profile, to.get("target").getAsString(), nock), fraction)
                .mulPosition(w);
        // Only the bind share of the gap is closed; the blended offset is then added on top,
        // unscaled.
        Vector3f shift = contact.sub(old).mul(bind);
        float[] offset = blend(from, to, "offset", fraction);
        shift.add(offset[0], offset[1], offset[2]);
        // Premultiplying applies the shift in the outer frame, after the motion and grip
        // transforms.
        g = new Matrix4f().translation(shift).mul(g);

        // Root is a point 2 units below the palm in grip space, so root minus current is the hand
        // axis measured from the palm.
        Vector3f current = new Vector3f(palm).mulPosition(g);
        Vector3f root = new Vector3f(palm.x, palm.y - 2f, palm.z).mulPosition(g);
        // The aim runs from the palm to the shoulder point, and is renormalised after the lerp
        // because lerp shortens the vector.
        Vector3f direction = vector(profile, "shoulder").sub(current).normalize();
        if (profile.has("normalWeight")) {
            direction.lerp(vector(profile, "outwardNormal").mulDirection(w).normalize(),
                    normalWeight(profile, from)
                            + (normalWeight(profile, to) - normalWeight(profile, from)) * fraction)
                    .normalize();
        }
        // rotationTo turns the palm-to-root axis onto the aim direction; slerping toward identity
        // by 1 - bind keeps only the bind share of that turn.
        Quaternionf rotation = new Quaternionf().rotationTo(root.sub(current).normalize(), direction)
                .slerp(new Quaternionf(), 1f - bind);
        // Translate, rotate and translate back pivots the turn on the palm, so the palm stays at
        // current.
        g = new Matrix4f().translation(current).rotate(rotation).translate(new Vector3f(current).negate()).mul(g);
        return new Pose(w, s, g);
    }

    /** Translation from the arrow contact to the grip palm, in weapon space. */
    public static Matrix4f carriedArrowDelta(JsonObject profile, Matrix4f weapon, Matrix4f grip) {
        // The palm goes to world space through grip, back to weapon space through the inverse
        // weapon matrix, and is measured from arrowContact.
        Vector3f local = vector(profile, "gripPalm").mulPosition(grip)
                .mulPosition(new Matrix4f(weapon).invert())
                .sub(vector(profile, "arrowContact"));
        return new Matrix4f().translation(local);
    }

    /** String contact point between the offset nock and the right limb tip. */
    public static Vector3f stringContact(JsonObject hands, JsonObject bow, CrossbowBowPose.Pose pose) {
        JsonArray limbs = bow.getAsJsonArray("limbs");
        Vector3f left = vector(limbs.get(0).getAsJsonObject(), "drawnCentre");
        Vector3f right = vector(limbs.get(1).getAsJsonObject(), "drawnCentre");
        // Right minus centre offsets the nock sideways by the second limb's distance from the limb
        // midpoint; stringFraction then moves the point toward the second tip, where 0 keeps it
        // and 1 lands on the tip.
        Vector3f centre = new Vector3f(left).add(right).mul(0.5f);
        return new Vector3f(pose.nock()).add(right.sub(centre))
                .lerp(pose.tips()[1], hands.get("stringFraction").getAsFloat());
    }

    private static Vector3f target(JsonObject p, String name, Vector3f nock) {
        // Only the name "string" resolves relative to the nock; every other name falls back to
        // arrowContact.
        return name.equals("string") ? new Vector3f(nock).add(vector(p, "stringOffset")) : vector(p, "arrowContact");
    }

    private static float normalWeight(JsonObject p, JsonObject frame) {
        // Arrow frames use arrowNormalWeight when the profile has it; all other frames use
        // normalWeight.
        return p.get(frame.get("target").getAsString().equals("arrow") && p.has("arrowNormalWeight")
                ? "arrowNormalWeight" : "normalWeight").getAsFloat();
    }

    private static Vector3f vector(JsonObject o, String k) {
        JsonArray v = o.getAsJsonArray(k);
        return new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat());
    }

    /**
     * Blends element by element over the length of the from array, so the to array must be at
     * least as long.
     */
    private static float[] blend(JsonObject from, JsonObject to, String k, float t) {
        JsonArray x = from.getAsJsonArray(k), y = to.getAsJsonArray(k);
        float[] out = new float[x.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = x.get(i).getAsFloat() + (y.get(i).getAsFloat() - x.get(i).getAsFloat()) * t;
        }
        return out;
    }
}
