/*
 * Reads two optional JSON files from the game's config folder: a viewmodel position override and
 * per-weapon pose overrides. Each has its own throttle, so the file's modification time is checked
 * at most once per second by System.nanoTime. The content is reparsed only when that time changes,
 * and a missing file is stamped −1. Any read or parse error clears the cached object, so callers
 * get null or the defaults.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

final class PlayerViewmodelPreferences {
    /**
     * Stamps start at Long.MIN_VALUE so the first check differs from any real time or −1 and
     * always triggers a read.
     */
    private static long nextRead; private static long stamp = Long.MIN_VALUE;
    private static JsonObject position;
    private static long nextPoseRead; private static long poseStamp = Long.MIN_VALUE;
    private static JsonObject weaponPoses;

    /**
     * Returns the item's entry under "weapons" after validating it on every call. A missing or
     * invalid entry gives null rather than a partly valid pose.
     */
    static JsonObject weaponPose(String item) {
        long now = System.nanoTime();
        if (now >= nextPoseRead) {
            nextPoseRead = now + 1_000_000_000L;
            try {
                Path path = Minecraft.m_91087_().f_91069_.toPath()
                        .resolve("config/lastdays-weapon-poses.json");
                long modified = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1L;
                if (modified != poseStamp) {
                    poseStamp = modified; weaponPoses = null;
                    if (modified != -1L) weaponPoses = JsonParser.parseString(
                            Files.readString(path)).getAsJsonObject().getAsJsonObject("weapons");
                }
            } catch (Exception ignored) { weaponPoses = null; }
        }
        try {
            JsonObject pose = weaponPoses == null ? null : weaponPoses.getAsJsonObject(item);
            if (pose == null) return null;
            // Only the lowercase "translation" key fails the endsWith("Translation") test. That
            // key and the three rotation keys are therefore required, while gripTranslation and
            // supportTranslation are skipped when absent. Each array must have exactly 3 elements.
            for (String key : new String[]{"translation", "rotationDegrees", "gripRotationDegrees",
                    "supportRotationDegrees", "gripTranslation", "supportTranslation"}) {
                if (key.endsWith("Translation") && !pose.has(key)) continue;
                var values = pose.getAsJsonArray(key);
                if (values == null || values.size() != 3) return null;
                // Limits are 0.65 for translation, 0.20 for grip and support translations, and 90
                // for any rotation in degrees. Values are not clamped: a single non-finite or
                // out-of-range element, such as a rotation of 91, rejects the whole pose.
                double limit = key.equals("translation") ? 0.65 : key.endsWith("Translation") ? 0.20 : 90.0;
                for (var value : values) {
                    double v = value.getAsDouble();
                    if (!Double.isFinite(v) || Math.abs(v) > limit) return null;
                }
            }
            // animationEdits is optional, but when present it must be an object.
            if (pose.has("animationEdits") && !pose.get("animationEdits").isJsonObject()) return null;
            return pose;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Between checks it returns the cached position, or defaults when none is cached.
     */
    static JsonObject position(JsonObject defaults) {
        long now = System.nanoTime();
        if (now < nextRead) return position == null ? defaults : position;
        nextRead = now + 1_000_000_000L;
        var path = Minecraft.m_91087_().f_91069_.toPath().resolve("config/lastdays-viewmodel.json");
        try {
            long modified = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1L;
            if (modified != stamp) {
                stamp = modified; position = null;
                if (modified != -1L) {
                    JsonObject candidate = JsonParser.parseString(Files.readString(path))
                            .getAsJsonObject().getAsJsonObject("position");
                    if (candidate != null && candidate.getAsJsonArray("translation").size() == 3) {
                        var values = candidate.getAsJsonArray("translation");
                        // Per-axis clamps are ±0.15 for X and Y and ±0.20 for Z, so an X of 0.3
                        // becomes 0.15. A non-finite value throws, and so does a missing
                        // translation array; both land in the catch and fall back to defaults.
                        double[] limits = {.15, .15, .20};
                        for (int i = 0; i < 3; i++) {
                            double value = values.get(i).getAsDouble();
                            if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite viewmodel position");
                            values.set(i, new JsonPrimitive(Math.max(-limits[i], Math.min(limits[i], value))));
                        }
                        // rotationDegrees is always replaced with a deep copy of the defaults, so
                        // the file can shift the viewmodel but never rotate it. The copy also
                        // keeps the stored object from sharing the defaults' array.
                        candidate.add("rotationDegrees", defaults.getAsJsonArray("rotationDegrees").deepCopy());
                        position = candidate;
                    }
                }
            }
        } catch (Exception ignored) { position = null; }
        return position == null ? defaults : position;
    }
}
