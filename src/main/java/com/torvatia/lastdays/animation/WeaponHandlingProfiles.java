/*
 * Builds a resolved handling profile without modifying its inputs. Top-level overlay overrides and
 * bolt part bindings are applied to a copy of the base first, so they can supply the charging,
 * clearance and scale settings used next. Those settings then rewrite clip keyframes in a fixed
 * order: weapon pose, grip offset, then bolt travel. The result is finally passed through
 * WeaponLoadOnlyClips.add.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class WeaponHandlingProfiles {
    private WeaponHandlingProfiles() {}

    public static JsonObject resolve(JsonObject base, JsonObject overlay) {
        JsonObject profile = base.deepCopy();
        if (overlay.has("handlingOverrides")) {
            // Each override replaces the whole top-level entry; nested objects are not merged.
            overlay.getAsJsonObject("handlingOverrides").entrySet().forEach(e -> profile.add(e.getKey(), e.getValue().deepCopy()));
        }
        if (overlay.has("geometryBindings")) {
            // The overlay's bolt part list replaces the rig's list rather than extending it.
            profile.getAsJsonObject("rig").add("boltParts", overlay.getAsJsonObject("geometryBindings").getAsJsonArray("boltParts").deepCopy());
        }
        if (profile.has("chargingWeaponPose")) for (var clipEntry : profile.getAsJsonObject("clips").entrySet()) {
            for (JsonElement raw : clipEntry.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                JsonObject frame = raw.getAsJsonObject();
                // Only keyframes where the grip is bound take the charging weapon pose; each one
                // gets its own copy.
                if (frame.has("gripBind") && frame.get("gripBind").getAsFloat() > 0) frame.add("weapon", profile.getAsJsonArray("chargingWeaponPose").deepCopy());
            }
        }
        // Keyframes with any non-zero grip offset get the charging hand clearance instead.
        if (profile.has("chargingHandClearance")) for (var clipEntry : profile.getAsJsonObject("clips").entrySet()) {
            for (JsonElement raw : clipEntry.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                JsonObject frame = raw.getAsJsonObject();
                boolean active = false;
                if (frame.has("gripOffset")) for (JsonElement value : frame.getAsJsonArray("gripOffset")) if (value.getAsFloat() != 0) active = true;
                if (active) frame.add("gripOffset", profile.getAsJsonArray("chargingHandClearance").deepCopy());
            }
        }
        if (profile.has("boltTravelScale")) {
            float scale = profile.get("boltTravelScale").getAsFloat();
            // Zero, negative and non-finite scales are rejected before any keyframe is scaled.
            if (!Float.isFinite(scale) || scale <= 0) throw new IllegalArgumentException("Invalid bolt travel scale");
            for (var clipEntry : profile.getAsJsonObject("clips").entrySet()) {
                for (JsonElement raw : clipEntry.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                    JsonObject frame = raw.getAsJsonObject();
                    // Every keyframe in every clip must have a bolt value; for example, 0.04 with
                    // a scale of 1.5 becomes 0.06.
                    frame.addProperty("bolt", frame.get("bolt").getAsFloat() * scale);
                }
            }
        }
        return WeaponLoadOnlyClips.add(profile);
    }
}
