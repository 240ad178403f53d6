/*
 * Poses a two-limb crossbow for a draw fraction taken from a JSON profile. Each limb turns about
 * its pivot on Y by sign × releaseDegrees × (1 − draw), so a draw of 1 keeps the profile's drawn
 * pose. The string is solved as two rigid segments that each keep their drawn tip-to-end length:
 * intersecting two circles gives the new nock, and the string parts and the serving are then moved
 * to follow it. drawForAction chooses the draw value for an animation action.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Double-limb crossbow geometry and render matrices for a given draw. */
public final class CrossbowBowPose {
    private CrossbowBowPose() {}

    public record Pose(Map<String, Matrix4f> matrices, Vector3f nock, Vector3f[] tips) {}

    public static Pose sample(JsonObject profile, float draw) {
        if (!Float.isFinite(draw) || draw < 0F || draw > 1F)
            throw new IllegalArgumentException("Invalid bow draw");
        JsonArray limbs = profile.getAsJsonArray("limbs");
        if (limbs.size() != 2) throw new IllegalArgumentException("A bow requires two limbs");
        Vector3f[] source = new Vector3f[2], offset = new Vector3f[2], tips = new Vector3f[2],
            centres = new Vector3f[2];
        float[] radius = new float[2];
        Map<String, Matrix4f> map = new LinkedHashMap<>();
        for (int i = 0; i < 2; ++i) source[i] = vector(limbs.get(i).getAsJsonObject(), "drawnCentre");
        // The nock is the midpoint of the two limbs' drawnCentre points. Each offset keeps its
        // segment end fixed relative to the nock, so both ends move together.
        Vector3f nock = new Vector3f(source[0]).add(source[1]).mul(0.5F);
        for (int i = 0; i < 2; ++i) {
            JsonObject limb = limbs.get(i).getAsJsonObject();
            offset[i] = new Vector3f(source[i]).sub(nock);
            Vector3f pivot = vector(limb, "pivot"), tip = vector(limb, "limbTip");
            // The segment length is the drawn distance from the limb tip to its string end, and it
            // stays fixed as the limbs turn.
            radius[i] = tip.distance(source[i]);
            float angle = (float) Math.toRadians(
                limb.get("sign").getAsFloat() * profile.get("releaseDegrees").getAsFloat() * (1F - draw));
            Matrix4f matrix = new Matrix4f().translation(pivot).rotateY(angle).translate(new Vector3f(pivot).negate());
            map.put(limb.get("id").getAsString(), matrix);
            tips[i] = matrix.transformPosition(tip);
            // Subtracting each offset from its rotated tip reduces the problem to a single point
            // that lies radius[0] from centres[0] and radius[1] from centres[1].
            centres[i] = new Vector3f(tips[i]).sub(offset[i]);
        }
        Vector3f span = new Vector3f(centres[1]).sub(centres[0]);
        float d = span.length();
        // Two circles meet only if |r0 − r1| ≤ d ≤ r0 + r1. Coincident centres are rejected as
        // well, because they leave no unique direction.
        if (d < 1E-8F || d > radius[0] + radius[1] || d < Math.abs(radius[0] - radius[1]))
            throw new IllegalArgumentException("String endpoints cannot meet");
        Vector3f a = span.div(d);
        // Two-circle intersection: x is the distance along the centre line to the chord and y is
        // the half-chord. For example, r0 = r1 = 5 and d = 6 give x = 3 and y = 4.
        float x = (radius[0] * radius[0] - radius[1] * radius[1] + d * d) / (2F * d);
        float y = (float) Math.sqrt(Math.max(0F, radius[0] * radius[0] - x * x));
        // (a.z, 0, −a.x) is a turned a quarter turn about Y. It selects one of the two
        // intersection points, using only the X and Z of a.
        Vector3f centre = new Vector3f(centres[0]).fma(x, a).fma(y, new Vector3f(a.z, 0F, -a.x));
        for (int i = 0; i < 2; ++i) {
            JsonObject limb = limbs.get(i).getAsJsonObject();
            Vector3f c = new Vector3f(centre).add(offset[i]);
            Vector3f reference = vector(limb, "limbTip").sub(source[i]);
            Vector3f current = new Vector3f(tips[i]).sub(c);
            // The turn is the angle between the drawn direction and the current direction from
            // string end to tip, measured in the XZ plane with atan2(x, z) to match rotateY.
            float angle = (float) (Math.atan2(current.x, current.z) - Math.atan2(reference.x, reference.z));
            map.put(limb.get("stringPart").getAsString(),
                new Matrix4f().translation(c).rotateY(angle).translate(new Vector3f(source[i]).negate()));
        }
        // The serving moves by the nock's displacement only, without any rotation.
        map.put("serving", new Matrix4f().translation(new Vector3f(centre).sub(nock)));
        return new Pose(map, centre, tips);
    }

    /** Returns the bow draw for the current presentation tick.  Empty reloads start at zero and
     * ease up to full draw at the cock event.
     */
    public static float drawForAction(JsonObject clip, boolean cocked, String kind, float ticks) {
        if (!Float.isFinite(ticks)) throw new IllegalArgumentException("Invalid bow presentation ticks");
        // A cocked bow and a load_arrow action hold full draw. Any kind other than reload_empty is
        // undrawn.
        if (cocked || kind.equals("load_arrow")) return 1F;
        if (!kind.equals("reload_empty")) return 0F;
        float start = clip.get("cockStartTick").getAsFloat(), end = 0F;
        // If several cock events exist, the last one wins. Without one, end stays 0, so the check
        // below throws unless cockStartTick is negative.
        for (JsonElement raw : clip.getAsJsonObject("actions").getAsJsonObject(kind).getAsJsonArray("events")) {
            if (raw.getAsJsonObject().get("type").getAsString().equals("cock"))
                end = raw.getAsJsonObject().get("tick").getAsFloat();
        }
        if (end <= start) throw new IllegalArgumentException("Invalid cock interval");
        // For example, with start 10, end 30 and ticks 15, t is 0.25, and the smoothstep gives
        // 0.15625.
        float t = Math.max(0F, Math.min(1F, (ticks - start) / (end - start)));
        return t * t * (3F - 2F * t);
    }

    private static Vector3f vector(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        if (a == null || a.size() != 3) throw new IllegalArgumentException("Invalid bow vector " + key);
        Vector3f v = new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
        if (!v.isFinite()) throw new IllegalArgumentException("Nonfinite bow vector " + key);
        return v;
    }
}
