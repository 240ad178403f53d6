/*
 * Builds render matrices for the two shells of a break action from a JSON pose profile and the
 * bolt matrix. matrix places one shell at its chamber point, shifted along the bolt's local X by
 * an offset. frames walks both barrels and emits a chambered frame for each occupied chamber;
 * spent or misfired shells slide out ahead of their extract event. It also emits an incoming frame
 * for a barrel being loaded while the reserve lasts, with event times read from the handling clip.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Shell poses in the bolt frame and insertion keys.  Shells are offset along the bolt's local X axis. */
public final class BreakActionShellPose {
    public record Frame(Matrix4f matrix, int status, int barrel, String phase) {}

    private BreakActionShellPose() {}

    /**
     * The unit shell is long along its Y axis. Scaling Y by halfLength and turning it a quarter
     * turn about Z lays it along X, and the minus h term moves its centre back by half a length
     * from the chamber point.
     */
    public static Matrix4f matrix(JsonObject p, Matrix4fc bolt, int barrel, float offset) {
        if (barrel < 0 || barrel > 1 || !Float.isFinite(offset))
            throw new IllegalArgumentException("Invalid shell pose");
        JsonArray c = p.getAsJsonArray("chambers").get(barrel).getAsJsonArray();
        float r = p.get("radius").getAsFloat(), h = p.get("halfLength").getAsFloat();
        return new Matrix4f(bolt)
            .translate(c.get(0).getAsFloat() + offset - h, c.get(1).getAsFloat(), c.get(2).getAsFloat())
            .rotateZ((float) (Math.PI * 0.5)).scale(r, h, r);
    }

    /** Returns the chambered shells plus insertion frames for barrels that were not initially live,
     * while reserve shells remain. */
    public static List<Frame> frames(JsonObject p, JsonObject handling, String action, float time,
            int[] current, int[] extracted, int reserve, Matrix4fc bolt) {
        if (current.length != 2 || extracted.length != 2 || reserve < 0 || reserve > 2
            || !Float.isFinite(time) || time < 0F)
            throw new IllegalArgumentException("Invalid shell state");
        // An empty action means no clip. A non-empty name that is missing from the clips object
        // throws instead.
        JsonObject clip = action.isEmpty() ? null : handling.getAsJsonObject("clips").getAsJsonObject(action);
        if (!action.isEmpty() && clip == null) throw new IllegalArgumentException("Unknown shell action");
        List<Frame> out = new ArrayList<>();
        for (int barrel = 0, remaining = reserve; barrel < 2; ++barrel) {
            if (current[barrel] < BreakActionState.EMPTY || current[barrel] > BreakActionState.MISFIRE || extracted[barrel] < BreakActionState.EMPTY || extracted[barrel] > BreakActionState.MISFIRE)
                throw new IllegalArgumentException("Invalid chamber");
            // With no clip or no matching event, both times are positive infinity. A spent shell
            // then clamps to offset 0, and the incoming window is never entered.
            float extraction = event(clip, "extract" + barrel);
            float load = event(clip, "load" + barrel);
            if (current[barrel] != BreakActionState.EMPTY) {
                float offset = 0F;
                // The offset ramps from 0 at extraction minus extractionDuration up to the full
                // extractionDistance at extraction. For example, with a duration of 0.2, an
                // extraction at 1.0 and a time of 0.9, the input is 0.5, so the shell is halfway
                // out.
                if ((current[barrel] == BreakActionState.SPENT || current[barrel] == BreakActionState.MISFIRE) && time < extraction)
                    offset = p.get("extractionDistance").getAsFloat() * smooth(
                        (time - extraction + p.get("extractionDuration").getAsFloat())
                        / p.get("extractionDuration").getAsFloat());
                out.add(new Frame(matrix(p, bolt, barrel, offset), current[barrel], barrel, "chamber"));
            }
            // A barrel whose extracted shell was live needs no new one. Each other barrel that
            // reaches this test uses one reserve count, whether or not an incoming frame is then
            // drawn. With a reserve of 1, barrel 0 takes it and barrel 1 gets none.
            if (extracted[barrel] == BreakActionState.LIVE || remaining-- <= 0) continue;
            float approach = p.get("approachDuration").getAsFloat();
            // The incoming shell is shown only in the window from load minus approach up to load,
            // with a small tolerance. Its offset falls from insertionDistance to 0. With an
            // approach of 0.25, a load of 1.0 and a time of 0.875, the input is 0.5, so the offset
            // is half the distance.
            if (current[barrel] == BreakActionState.EMPTY && time >= load - approach - 1E-6F && time < load - 1E-6F) {
                float offset = p.get("insertionDistance").getAsFloat()
                    * (1F - smooth((time - load + approach) / approach));
                out.add(new Frame(matrix(p, bolt, barrel, offset), BreakActionState.LIVE, barrel, "incoming"));
            }
        }
        return List.copyOf(out);
    }

    private static float event(JsonObject clip, String type) {
        if (clip != null) for (JsonElement e : clip.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            if (type.equals(o.get("type").getAsString())) return o.get("time").getAsFloat();
        }
        return Float.POSITIVE_INFINITY;
    }
    /**
     * Clamped smoothstep, 3x² − 2x³: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at
     * both ends.
     */
    private static float smooth(float x) { x = Math.max(0F, Math.min(1F, x)); return x * x * (3F - 2F * x); }
}
