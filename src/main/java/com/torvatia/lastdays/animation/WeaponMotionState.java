/*
 * Simulates procedural weapon motion from a JSON settings object: spring recoil for weapon and
 * camera, idle breathing, sprint sway, a timed inspection, a held customization pose, a bolt cycle
 * and a flash timer. Callers report events through shot, inspect, beginCustomization and the
 * cancel methods, step time with advance, then read pose, cameraPose, boltTravel and the flash
 * getters. Timers use -1 for inactive. Inspection shares three fields across three modes: regular
 * (hold -1), customization hold (hold at least 0), and a return blend after cancelling.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class WeaponMotionState {
    private final JsonObject settings;
    /**
     * Indices 0 to 2 take the translation impulse and 3 to 5 the rotation impulse; all six share
     * one frequency and damping.
     */
    private final WeaponAnimationSpring[] springs = new WeaponAnimationSpring[6];
    private final WeaponAnimationSpring[] cameraSprings = new WeaponAnimationSpring[2];
    private double elapsed;
    private double inspection = -1;
    private double inspectionHold = -1;
    /**
     * Pose captured on entering customization; it is added on top of the inspection keyframes and
     * fades out over the hold time.
     */
    private double[] customizationEntry = new double[6];
    private double inspectionReturn = -1;
    private double layoutEntry;
    private double layoutReturn;
    /**
     * Pose captured when an inspection is cancelled, faded to zero during the return.
     */
    private double[] returnPose = new double[6];
    private double sprintBlend;
    private int shots;
    private double shotCycleTime = -1;
    private double flashAge = -1;
    private boolean flashSuppressed;

    public WeaponMotionState(JsonObject settings) {
        this.settings = settings.deepCopy();
        JsonObject recoil = settings.getAsJsonObject("recoil");
        for (int index = 0; index < springs.length; index++) {
            springs[index] = new WeaponAnimationSpring(
                recoil.get("frequency").getAsDouble(),
                recoil.get("damping").getAsDouble()
            );
        }
        JsonObject cameraRecoil = settings.getAsJsonObject("cameraRecoil");
        for (int index = 0; index < cameraSprings.length; index++) {
            cameraSprings[index] = new WeaponAnimationSpring(
                cameraRecoil.get("frequency").getAsDouble(),
                cameraRecoil.get("damping").getAsDouble()
            );
        }
    }

    public void shot(double aim) {
        shot(aim, false);
    }

    public void shot(double aim, boolean silenced) {
        shot(aim, silenced, 1.0);
    }

    public void shot(double aim, boolean silenced, double recoilMultiplier) {
        flashAge = settings.has("shotFlash") ? 0 : -1;
        flashSuppressed = silenced;
        // Firing ends any inspection or customization by starting its return blend.
        cancelInspection();
        shotCycleTime = settings.getAsJsonObject("recoil").has("boltCycle") ? 0 : -1;
        JsonObject recoil = settings.getAsJsonObject("recoil");
        // Aim blends the scale from 1 toward aimMultiplier: with aimMultiplier 0.6 and aim 0.5 the
        // scale is 0.8 before recoilMultiplier.
        double scale = (1 + (recoil.get("aimMultiplier").getAsDouble() - 1) * aim) * recoilMultiplier;
        for (int index = 0; index < 6; index++) {
            JsonArray impulse = recoil.getAsJsonArray(index < 3 ? "translationImpulse" : "rotationImpulse");
            double value = impulse.get(index % 3).getAsDouble() * scale;
            // The second rotation component and the second camera impulse flip on odd counts, so
            // shots alternate direction; shots is read before the increment, so the first shot is
            // positive.
            if (index == 4 && shots % 2 == 1) value = -value;
            springs[index].impulse(value);
        }

        JsonObject camera = settings.getAsJsonObject("cameraRecoil");
        double cameraScale = (1 + (camera.get("aimMultiplier").getAsDouble() - 1) * aim) * recoilMultiplier;
        cameraSprings[0].impulse(camera.getAsJsonArray("impulse").get(0).getAsDouble() * cameraScale);
        cameraSprings[1].impulse(camera.getAsJsonArray("impulse").get(1).getAsDouble() * cameraScale * (shots % 2 == 1 ? -1 : 1));
        shots++;
    }

    public void beginCustomization() {
        // Both snapshots are taken before inspection and inspectionHold are overwritten, since
        // both are computed from the current mode.
        layoutEntry = customizationLayoutBlend();
        customizationEntry = inspectionPose();
        // The hold time defaults to 0.5 when no customization block exists; setting inspection to
        // 0 restarts the keyframes in hold mode.
        inspectionHold = settings.has("customization")
            ? settings.getAsJsonObject("customization").get("holdTime").getAsDouble()
            : .5;
        inspection = 0;
        inspectionReturn = -1;
    }

    private static double layoutEase(double value) {
        value = Math.max(0, Math.min(1, value));
        // Quintic smootherstep 6t^5 - 15t^4 + 10t^3 on the clamped input: 0.5 maps to 0.5, and
        // 0.25 to about 0.104.
        return Math.max(0, Math.min(1, value * value * value * (value * (value * 6 - 15) + 10)));
    }

    public double customizationLayoutBlend() {
        if (inspectionHold >= 0 && inspection >= 0) {
            // During the hold the blend rises from its entry value to 1: entry 0.4 at the halfway
            // point gives 0.4 + 0.6 * 0.5 = 0.7.
            return layoutEntry + (1 - layoutEntry) * layoutEase(inspection / inspectionHold);
        }
        if (inspectionReturn >= 0) {
            return layoutReturn * (1 - layoutEase(inspectionReturn / returnDuration()));
        }
        return 0;
    }

    public boolean customizationReady() {
        // Stays true while held, because advance clamps inspection at inspectionHold.
        return inspectionHold >= 0 && inspection >= inspectionHold;
    }

    public boolean inspect() {
        // Refused while already inspecting, while returning, or while sprintBlend is above 0.1.
        if (inspection >= 0 || inspectionReturn >= 0 || sprintBlend > .1) return false;
        inspection = 0;
        return true;
    }

    public void advance(double deltaTime, double aim, boolean sprinting) {
        if (!Double.isFinite(deltaTime) || deltaTime < 0) throw new IllegalArgumentException("Invalid motion time step");
        elapsed += deltaTime;
        if (flashAge >= 0) {
            flashAge += deltaTime;
            if (flashAge >= settings.getAsJsonObject("shotFlash").get("duration").getAsDouble()) flashAge = -1;
        }
        if (shotCycleTime >= 0) {
            shotCycleTime += deltaTime;
            if (shotCycleTime >= settings.getAsJsonObject("recoil").getAsJsonObject("boltCycle").get("duration").getAsDouble()) {
                shotCycleTime = -1;
            }
        }
        for (WeaponAnimationSpring spring : springs) spring.update(deltaTime);
        for (WeaponAnimationSpring spring : cameraSprings) spring.update(deltaTime);
        // Sprint blend approaches 0 or 1 exponentially: a 0.05 step closes about 39% of the gap.
        sprintBlend += ((sprinting ? 1 : 0) - sprintBlend) * (1 - Math.exp(-10 * deltaTime));

        if (inspection >= 0) {
            // Only a regular inspection is cancelled by sprinting or by aim above 0.2; the
            // customization hold ignores both.
            if (inspectionHold < 0 && (sprinting || aim > .2)) cancelInspection();
            else {
                inspection += deltaTime;
                if (inspectionHold >= 0) inspection = Math.min(inspection, inspectionHold);
                // A regular inspection that reaches its duration ends at once, without a return
                // blend.
                if (inspectionHold < 0 && inspection >= settings.getAsJsonObject("inspection").get("duration").getAsDouble()) inspection = -1;
            }
        }
        // A return started by a cancellation earlier in this call already advances by deltaTime
        // here.
        if (inspectionReturn >= 0) {
            inspectionReturn += deltaTime;
            // The 1e-12 tolerance ends the return even when summed steps fall just short of
            // returnDuration.
            if (inspectionReturn >= returnDuration() - 1e-12) inspectionReturn = -1;
        }
    }

    public double[] pose(double aim) {
        double[] output = new double[6];
        for (int index = 0; index < 6; index++) output[index] = springs[index].position();
        JsonObject idle = settings.getAsJsonObject("idle");
        // Breathing shrinks with aim: at full aim only 10% of its amplitude remains.
        double breathing = Math.sin(elapsed * idle.get("frequency").getAsDouble() * Math.PI * 2) * (1 - aim * .9);
        output[1] += breathing * idle.get("verticalAmplitude").getAsDouble();
        output[5] += breathing * idle.get("rollAmplitude").getAsDouble();
        JsonObject sprint = settings.getAsJsonObject("sprint");
        JsonArray sprintPose = sprint.getAsJsonArray("pose");
        for (int index = 0; index < 6; index++) output[index] += sprintPose.get(index).getAsDouble() * sprintBlend;
        output[1] += Math.sin(elapsed * sprint.get("frequency").getAsDouble() * Math.PI * 2)
            * sprint.get("amplitude").getAsDouble() * sprintBlend;

        double[] inspection = inspectionPose();
        for (int index = 0; index < 6; index++) output[index] += inspection[index];
        return output;
    }

    public double inspectionTime() {
        return inspection;
    }

    public double[] cameraPose() {
        return new double[] { cameraSprings[0].position(), cameraSprings[1].position() };
    }

    public double boltTravel() {
        if (shotCycleTime < 0) return 0;
        JsonObject cycle = settings.getAsJsonObject("recoil").getAsJsonObject("boltCycle");
        double split = cycle.get("openAt").getAsDouble();
        double duration = cycle.get("duration").getAsDouble();
        // Rises linearly to 1 at openAt, falls to 0 at duration, then eases: with openAt 0.05,
        // duration 0.15 and time 0.1, linear is 0.5, giving half the travel.
        double linear = shotCycleTime <= split ? shotCycleTime / split : (duration - shotCycleTime) / (duration - split);
        linear = Math.max(0, Math.min(1, linear));
        return cycle.get("travel").getAsDouble() * linear * linear * linear * (linear * (linear * 6 - 15) + 10);
    }

    public void cancelBoltCycle() {
        shotCycleTime = -1;
    }

    public void cancelShotCycle() {
        // Unlike cancelBoltCycle, this also ends the flash.
        shotCycleTime = -1;
        flashAge = -1;
    }

    public double flashAge() {
        return flashAge;
    }

    public boolean flashSuppressed() {
        return flashSuppressed;
    }

    public int shotSerial() {
        return shots;
    }

    private double returnDuration() {
        return settings.getAsJsonObject("inspection").get("returnDuration").getAsDouble();
    }

    private double[] inspectionPose() {
        double[] output = new double[6];
        if (inspection >= 0) {
            JsonArray keyframes = settings.getAsJsonObject("inspection").getAsJsonArray("keyframes");
            JsonObject previous = keyframes.get(0).getAsJsonObject();
            JsonObject next = previous;
            // previous ends as the last keyframe not after inspection and next as the first one
            // after it; past the last keyframe both are the last, so its pose is held.
            for (int index = 1; index < keyframes.size(); index++) {
                JsonObject candidate = keyframes.get(index).getAsJsonObject();
                next = candidate;
                if (inspection < candidate.get("time").getAsDouble()) break;
                previous = candidate;
            }
            double start = previous.get("time").getAsDouble();
            double end = next.get("time").getAsDouble();
            double value = start == end ? 0 : (inspection - start) / (end - start);
            // Smoothstep between the pair: a quarter of the way gives 0.15625.
            value = value * value * (3 - 2 * value);
            for (int index = 0; index < 6; index++) {
                double from = previous.getAsJsonArray("pose").get(index).getAsDouble();
                double to = next.getAsJsonArray("pose").get(index).getAsDouble();
                output[index] = from + (to - from) * value;
            }
            if (inspectionHold >= 0) {
                double hold = Math.max(0, Math.min(1, inspection / inspectionHold));
                // The entry pose fades with smoothstep over the hold, so customization starts from
                // where the weapon was.
                double fade = 1 - hold * hold * (3 - 2 * hold);
                for (int index = 0; index < 6; index++) output[index] += customizationEntry[index] * fade;
            }
        } else if (inspectionReturn >= 0) {
            double value = Math.max(0, Math.min(1, inspectionReturn / returnDuration()));
            // The return fades the captured pose to zero with smootherstep over returnDuration.
            double fade = 1 - value * value * value * (value * (value * 6 - 15) + 10);
            for (int index = 0; index < 6; index++) output[index] = returnPose[index] * fade;
        }
        return output;
    }

    public void cancelInspection() {
        if (inspection < 0) return;
        layoutReturn = customizationLayoutBlend();
        returnPose = inspectionPose();
        inspectionHold = -1;
        inspectionReturn = 0;
        inspection = -1;
    }

    /**
     * Returns timers, blends and springs to rest and zeroes the shot count, so the next shot kicks
     * positive again.
     */
    public void reset() {
        elapsed = 0;
        inspection = -1;
        inspectionHold = -1;
        layoutReturn = 0;
        layoutEntry = 0;
        inspectionReturn = -1;
        returnPose = new double[6];
        sprintBlend = 0;
        shots = 0;
        shotCycleTime = -1;
        flashAge = -1;
        flashSuppressed = false;
        for (WeaponAnimationSpring spring : springs) spring.reset();
        for (WeaponAnimationSpring spring : cameraSprings) spring.reset();
    }
}
