/*
 * Keeps ejected shells alive after extraction and computes their flight. observe compares each
 * call's chamber statuses with the previous call's. While the action is open, a barrel that went
 * from occupied to empty spawns a shell at its fully extracted pose, in world space as eye times
 * the bolt-frame matrix. advance ages the state and drops expired shells, and frames turns each
 * stored shell into an eye-space matrix through flight. Flight depends only on the birth matrix,
 * age and serial, so the same inputs always give the same path.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Extracted-shell persistence and deterministic ejection flight. */
public final class BreakActionShellState {
    /**
     * One ejected shell: its world-space birth matrix, the chamber status at ejection, its barrel,
     * a spawn serial and the state age at spawn.
     */
    private static final class Shell {
        final Matrix4f source; final int status, barrel, serial; final double born;
        Shell(Matrix4f s, int c, int b, int n, double t) { source = s; status = c; barrel = b; serial = n; born = t; }
    }
    private final JsonObject data;
    private final List<Shell> shells = new ArrayList<>();
    private int[] previous;
    private double age;
    private int serial;

    /**
     * Copies the profile, so later edits to the caller's JsonObject do not change this state.
     */
    public BreakActionShellState(JsonObject data) { this.data = data.deepCopy(); }
    /**
     * Clearing previous means the next observe only records statuses and spawns nothing.
     */
    public void reset() { previous = null; shells.clear(); age = 0; serial = 0; }
    public void advance(double dt) {
        if (!Double.isFinite(dt) || dt < 0) throw new IllegalArgumentException("Invalid shell delta");
        // A shell is removed once the accumulated age since its birth reaches the profile's
        // duration.
        age += dt; shells.removeIf(s -> age - s.born >= data.get("duration").getAsDouble());
    }

    public void observe(int[] cur, boolean open, Matrix4fc bolt, Matrix4fc eye) {
        if (cur.length != 2) throw new IllegalArgumentException("Invalid chambers");
        if (previous != null && open) for (int b = 0; b < 2; ++b)
            if (previous[b] != BreakActionState.EMPTY && cur[b] == BreakActionState.EMPTY) {
                Matrix4f start = new Matrix4f(eye).mul(BreakActionShellPose.matrix(
                    data, bolt, b, data.get("extractionDistance").getAsFloat()));
                shells.add(new Shell(start, previous[b], b, ++serial, age));
            }
        // The array is cloned so that later changes to the caller's array do not alter the
        // comparison basis.
        previous = cur.clone();
        while (shells.size() > data.get("maxShells").getAsInt()) shells.remove(0);
    }

    public List<BreakActionShellPose.Frame> frames(Matrix4fc eye, float unitsPerMetre) {
        ArrayList<BreakActionShellPose.Frame> out = new ArrayList<>();
        for (Shell s : shells) out.add(new BreakActionShellPose.Frame(
            flight(data, s.source, eye, age - s.born, s.serial, unitsPerMetre),
            s.status, s.barrel, "extracted"));
        return List.copyOf(out);
    }

    public static Matrix4f flight(JsonObject p, Matrix4fc birth, Matrix4fc eye, double age,
            int serial, float unitsPerMetre) {
        if (!Double.isFinite(age) || age < 0 || !Float.isFinite(unitsPerMetre) || unitsPerMetre <= 0F)
            throw new IllegalArgumentException("Invalid shell flight");
        Vector3f velocity = new Vector3f();
        JsonArray v = p.getAsJsonArray("velocity");
        // Each velocity component is applied along the matching local axis of the birth matrix.
        // The axis is normalised so that any scale in the birth matrix does not change the speed,
        // and the result is converted from metres to render units.
        for (int i = 0; i < 3; ++i) velocity.add(new Matrix4f(birth).transformDirection(new Vector3f(
            i == 0 ? 1F : 0F, i == 1 ? 1F : 0F, i == 2 ? 1F : 0F)).normalize().mul(v.get(i).getAsFloat() * unitsPerMetre));
        // The sign alternates with serial parity, so consecutive shells spin in opposite
        // directions about X and Z; the Y spin keeps one direction.
        float t = (float) age, sign = (serial % 2 == 0) ? 1F : -1F;
        JsonArray spin = p.getAsJsonArray("spin");
        // The displacement is v·t minus ½·g·t² on Y, applied before the birth matrix so that it is
        // in world space. For example, with g = 9.8, unitsPerMetre = 16 and t = 0.5, the drop is
        // 19.6 units.
        Matrix4f world = new Matrix4f().translation(velocity.x * t,
            velocity.y * t - 0.5F * p.get("gravity").getAsFloat() * unitsPerMetre * t * t,
            velocity.z * t).mul(birth);
        // Splitting the matrix into translation, scale and normalised rotation lets the spin be
        // added to the rotation alone, without the scale skewing it.
        Vector3f pos = world.getTranslation(new Vector3f()), scale = world.getScale(new Vector3f());
        Quaternionf q = world.getUnnormalizedRotation(new Quaternionf()).normalize().rotateXYZ(
            (float) Math.toRadians(spin.get(0).getAsDouble() * t * sign),
            (float) Math.toRadians(spin.get(1).getAsDouble() * t),
            (float) Math.toRadians(spin.get(2).getAsDouble() * t * sign));
        // Multiplying by the inverse of the eye matrix turns the world-space result back into eye
        // space for rendering.
        return new Matrix4f(eye).invert().mul(new Matrix4f().translation(pos).rotate(q).scale(scale));
    }
}
