/*
 * Combines recoil, spread and range multipliers for a set of selected attachment parts. Each
 * part's global effect is multiplied in first. Weapon-scoped effects for the given weapon are then
 * applied on top, unless a handgrip and bipod are both fitted and a combined entry exists for that
 * weapon. Each final product is clamped, so stacked parts cannot push a value out of range.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashSet;

public record WeaponAttachmentEffects(double recoil, double spread, double range) {
    public static WeaponAttachmentEffects resolve(JsonObject data, Collection<String> selected) {
        return resolve(data, selected, "");
    }

    public static WeaponAttachmentEffects resolve(JsonObject data, Collection<String> selected, String weapon) {
        // Copying into a set makes a part listed twice count only once.
        HashSet<String> parts = new HashSet<>(selected);
        double recoil = 1, spread = 1, range = 1;
        JsonObject effects = data.getAsJsonObject("effects");
        for (String part : parts) {
            // Parts with no global entry contribute nothing rather than failing.
            if (!effects.has(part)) continue;
            JsonObject effect = effects.getAsJsonObject(part);
            recoil *= effect.get("recoil").getAsDouble();
            spread *= effect.get("spread").getAsDouble();
            range *= effect.get("range").getAsDouble();
        }
        if (data.has("weaponEffects") && data.getAsJsonObject("weaponEffects").has(weapon)) {
            JsonObject scoped = data.getAsJsonObject("weaponEffects").getAsJsonObject(weapon);
            JsonObject combined = data.has("weaponCombinedEffects")
                    ? data.getAsJsonObject("weaponCombinedEffects")
                    : null;
            // A handgrip and bipod together use the weapon's combined recoil instead of per-part effects.
            if (combined != null
                    && combined.has(weapon)
                    && parts.contains("HANDGRIP")
                    && parts.contains("BIPOD")) {
                // In this branch only recoil changes, so any scoped spread and range effects for
                // the fitted parts are not applied.
                JsonObject effect = combined.getAsJsonObject(weapon);
                recoil *= effect.get("recoil").getAsDouble();
            } else {
                for (String part : parts) {
                    if (!scoped.has(part)) continue;
                    JsonObject effect = scoped.getAsJsonObject(part);
                    recoil *= effect.get("recoil").getAsDouble();
                    spread *= effect.get("spread").getAsDouble();
                    range *= effect.get("range").getAsDouble();
                }
            }
        }
        return new WeaponAttachmentEffects(
                clampRecoil(recoil), clamp(spread),
                clamp(range)
        );
    }

    private static double clampRecoil(double value) {
        // Recoil may go as low as 0.01: 0.5 × 0.01 = 0.005 becomes 0.01, 3 becomes 2, and NaN or
        // infinity falls back to 1.
        return Double.isFinite(value) ? Math.max(0.01D, Math.min(2, value)) : 1;
    }

    private static double clamp(double value) {
        // Spread and range keep a higher floor of 0.25, so 0.1 becomes 0.25 and 2.4 becomes 2.
        return Double.isFinite(value) ? Math.max(0.25D, Math.min(2, value)) : 1;
    }
}
