/*
 * Drives hammer assemblies in a weapon handling pose. enabled reports whether the rig declares any
 * hammer mechanism. apply computes a cocked fraction for each hammer as the largest of four
 * values: its mask bit, its existing drive relative to the cocked angle, the current bolt travel,
 * and the bolt travel of clip keyframes already reached. The fraction times the cocked angle is
 * written into a copy of the drive map. The pose is rebuilt only if at least one hammer was found.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WeaponHammerPose {
    private WeaponHammerPose() {}

    public static boolean enabled(JsonObject profile) {
        JsonObject rig = profile.getAsJsonObject("rig");
        if (!rig.has("assemblies")) return false;
        for (JsonElement raw : rig.getAsJsonArray("assemblies")) {
            JsonObject assembly = raw.getAsJsonObject();
            if (assembly.has("mechanism") && assembly.get("mechanism").getAsString().equals("hammer")) return true;
        }
        return false;
    }

    public static int legacyMask(int[] chambers) {
        int mask = 0;
        // Bit i is set when chamber i is live, and only the first two chambers count; for example,
        // chambers [LIVE, empty] give 1.
        for (int i = 0; i < Math.min(2, chambers.length); i++) if (chambers[i] == BreakActionState.LIVE) mask |= 1 << i;
        return mask;
    }

    public static WeaponHandlingRig.Pose apply(JsonObject profile, WeaponHandlingRig.Pose pose, int mask, String clip, float elapsed) {
        JsonObject rig = profile.getAsJsonObject("rig");
        if (!rig.has("assemblies")) return pose;
        boolean found = false;
        LinkedHashMap<String, Float> drives = new LinkedHashMap<>(pose.assemblyDrives());
        for (JsonElement raw : rig.getAsJsonArray("assemblies")) {
            JsonObject assembly = raw.getAsJsonObject();
            if (!assembly.has("mechanism") || !assembly.get("mechanism").getAsString().equals("hammer")) continue;
            found = true;
            String id = assembly.get("id").getAsString();
            // "hammer1" reads mask bit 2, any other hammer reads bit 1.
            float cocked = assembly.get("cockedAngle").getAsFloat(), fraction = (mask & (id.equals("hammer1") ? 2 : 1)) != 0 ? 1 : 0;
            // An existing drive keeps the hammer at least as cocked: a drive of -15 with a cocked
            // angle of 30 gives 0.5.
            fraction = Math.max(fraction, Math.abs(drives.getOrDefault(id, 0F) / cocked));
            if (rig.has("hammerCockTravel") && !clip.isEmpty()) {
                JsonObject definition = profile.getAsJsonObject("clips").getAsJsonObject(clip);
                float travel = rig.get("hammerCockTravel").getAsFloat();
                // Bolt travel cocks the hammer proportionally, reaching 1 at hammerCockTravel.
                fraction = Math.max(fraction, Math.min(1, Math.abs(pose.bolt()) / travel));
                // Taking the maximum over every keyframe reached so far keeps the hammer cocked
                // after the bolt has returned forward.
                for (JsonElement frameRaw : definition.getAsJsonArray("keyframes")) {
                    JsonObject frame = frameRaw.getAsJsonObject();
                    if (frame.get("time").getAsFloat() <= elapsed) fraction = Math.max(fraction, Math.min(1, Math.abs(frame.get("bolt").getAsFloat()) / travel));
                }
            }
            // This overwrites any drive already stored for this id with the cocked angle times the
            // fraction.
            drives.put(id, cocked * fraction);
        }
        return !found ? pose : new WeaponHandlingRig.Pose(
                pose.weapon(), pose.magazine(), pose.handOffset(), pose.handBind(), pose.handOrientation(),
                pose.bolt(), pose.handTarget(), pose.nextTarget(), pose.targetBlend(), pose.owner(), pose.grip(),
                Map.copyOf(drives));
    }
}
