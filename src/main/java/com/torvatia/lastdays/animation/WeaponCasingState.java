/*
 * Simulates ejected shell casings. shot and eject queue requests, and advance ages both the queued
 * requests and the casings already in flight. capture turns each request whose delay has passed
 * into a casing that snapshots the camera-times-weapon matrix, and frames then places every casing
 * along a ballistic path relative to the current camera. Both lists are capped at maxCases, with
 * the oldest entries dropped first.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class WeaponCasingState {
    /**
     * Final render matrix of one casing, and whether it is a live round rather than a spent case.
     */
    public record Frame(Matrix4f matrix, boolean live) {}

    /**
     * A queued ejection that waits until its age reaches its delay.
     */
    private static final class Request {
        final int serial;
        final boolean live;
        final double delay;
        double age;

        Request(int serial, boolean live, double delay) {
            this.serial = serial;
            this.live = live;
            this.delay = delay;
        }
    }

    /**
     * A casing in flight; source is its world-space launch matrix and age is its time since
     * launch.
     */
    private static final class Case {
        final Matrix4f source;
        final int serial;
        final boolean live;
        double age;

        Case(Matrix4f source, double age, int serial, boolean live) {
            this.source = source;
            this.age = age;
            this.serial = serial;
            this.live = live;
        }
    }

    private final JsonObject data;
    private final List<Request> pending = new ArrayList<>();
    private final List<Case> cases = new ArrayList<>();
    private int serial;
    private boolean stuck;

    public WeaponCasingState(JsonObject data) {
        // A deep copy keeps later edits to the caller's JSON from changing this simulation.
        this.data = data.deepCopy();
    }

    private double value(String name) {
        return data.get(name).getAsDouble();
    }

    public void shot() {
        request(false, value("shotDelay"));
    }

    public void eject(boolean live) {
        request(live, 0);
    }

    private void request(boolean live, double delay) {
        // Serials start at 1 after a reset and keep increasing; they drive the speed variation and
        // the spin direction.
        pending.add(new Request(++serial, live, delay));
        while (pending.size() > value("maxCases")) pending.remove(0);
    }

    // Releasing a stuck casing ejects it as a live round.
    public void setStuck(boolean nextStuck) {
        // Only a change from stuck to free queues the ejection; setting the same state again does
        // nothing.
        if (stuck && !nextStuck) request(true, 0);
        stuck = nextStuck;
    }

    public boolean stuck() {
        return stuck;
    }

    public void advance(double dt) {
        if (!Double.isFinite(dt) || dt < 0) throw new IllegalArgumentException("Invalid casing delta");
        pending.forEach(r -> r.age += dt);
        cases.forEach(c -> c.age += dt);
        // Requests are removed only when their age exceeds duration, while casings are also
        // removed at exactly duration.
        pending.removeIf(r -> r.age > value("duration"));
        cases.removeIf(c -> c.age >= value("duration"));
    }

    public void capture(Matrix4fc weapon, Matrix4fc camera) {
        for (Request r : pending) {
            if (r.age >= r.delay) {
                // The time past the delay carries over into the casing: with delay 0.05 and age
                // 0.08, the casing starts at age 0.03.
                cases.add(new Case(new Matrix4f(camera).mul(weapon), Math.max(0, r.age - r.delay), r.serial, r.live));
            }
        }
        // This uses the same test as the loop above, so exactly the requests just turned into
        // casings are removed.
        pending.removeIf(r -> r.age >= r.delay);
        while (cases.size() > value("maxCases")) cases.remove(0);
    }

    public List<Frame> frames(Matrix4fc camera) {
        List<Frame> result = new ArrayList<>();
        for (Case c : cases) result.add(flight(data, c.source, camera, c.age, c.serial, c.live));
        return result;
    }

    public int size() {
        return cases.size();
    }

    public int pendingCount() {
        return pending.size();
    }

    public void reset() {
        pending.clear();
        cases.clear();
        serial = 0;
        stuck = false;
    }

    public static Frame held(JsonObject data, Matrix4fc weapon) {
        return held(data, weapon, true);
    }

    public static Frame held(JsonObject data, Matrix4fc weapon, boolean live) {
        // With age 0 and serial 0, only the jam rotation applies and no spin is added.
        return new Frame(local(data, new Matrix4f(weapon), 0, 0), live);
    }

    public static Frame flight(JsonObject data, Matrix4fc source, Matrix4fc camera, double elapsed, int serial, boolean live) {
        Vector3f velocity = new Vector3f();
        JsonArray speeds = data.getAsJsonArray("velocity");
        // Build the launch velocity along the source matrix's local axes.
        for (int i = 0; i < 3; i++) {
            Vector3f dir = new Vector3f(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0);
            // Normalizing after the transform removes any scale in the source matrix, so each
            // speed applies along a unit local axis.
            new Matrix4f(source).transformDirection(dir).normalize().mul(speeds.get(i).getAsFloat());
            velocity.add(dir);
        }
        float age = (float) Math.max(0, elapsed);
        // Small per-casing speed variation derived from the serial.
        float variation = 1 + (serial % 5 - 2) * 0.045F;
        // The displacement is premultiplied, so it acts in world space: velocity × age ×
        // variation, with y also reduced by half gravity times age squared.
        Matrix4f world = new Matrix4f().translation(
                velocity.x * age * variation,
                velocity.y * age * variation - 0.5F * data.get("gravity").getAsFloat() * age * age,
                velocity.z * age * variation
        ).mul(source);
        // Multiplying by the inverse of the current camera expresses the world pose relative to
        // the camera.
        return new Frame(new Matrix4f(camera).invert().mul(local(data, world, age, serial)), live);
    }

    private static Matrix4f local(JsonObject data, Matrix4f matrix, float age, int serial) {
        JsonArray anchor = data.getAsJsonArray("anchor");
        matrix.translate(anchor.get(0).getAsFloat(), anchor.get(1).getAsFloat(), anchor.get(2).getAsFloat());
        JsonArray jam = data.getAsJsonArray("jamRotation");
        JsonArray spin = data.getAsJsonArray("spin");
        // Alternate spin direction on the X and Z axes between consecutive casings.
        float sign = serial % 2 == 0 ? 1 : -1;
        matrix.rotateXYZ(
                (float) Math.toRadians(jam.get(0).getAsDouble() + spin.get(0).getAsDouble() * age * sign),
                (float) Math.toRadians(jam.get(1).getAsDouble() + spin.get(1).getAsDouble() * age),
                (float) Math.toRadians(jam.get(2).getAsDouble() + spin.get(2).getAsDouble() * age * sign)
        );
        // The unit part is scaled to the casing size: radius on X and Z, halfLength on Y.
        return matrix.scale(data.get("radius").getAsFloat(), data.get("halfLength").getAsFloat(), data.get("radius").getAsFloat());
    }
}
