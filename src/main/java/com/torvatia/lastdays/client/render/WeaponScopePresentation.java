/*
 * Supplies scope overlay values driven by aim progress. These are a field-of-view multiplier taken
 * from a fixed table of sight codes and, for items and sights listed in the scope JSON, an eased
 * opacity and a layout that centres the sight's zero point on screen. opacity calls layout with a
 * 1 by 1 size only to test whether the item and sight pair is supported.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;

/** Field-of-view, opacity and screen layout of authored scope overlays. */
public final class WeaponScopePresentation {
    private static final JsonObject DATA = LegacyJsonModel.readJson("viewmodels/weapon-scopes.json");

    private WeaponScopePresentation() {
    }

    /**
     * Falls linearly from 1 at no aim to the sight's limit at full aim; ACOG at aim 0.5 gives 1 +
     * (0.35 - 1) × 0.5 = 0.675.
     */
    public static float fovMultiplier(String sight, float aim) {
        if (aim <= 0.0F) {
            return 1.0F;
        }
        float limit = switch (sight) {
            case "PSO", "1P70", "USP1" -> 0.18F;
            case "ACOG" -> 0.35F;
            case "KOBRA", "HOLO", "REFLEX" -> 0.55F;
            default -> 0.7F;
        };
        return 1.0F + (limit - 1.0F) * aim;
    }

    /**
     * x and y are the overlay's top-left corner in screen units, and right and bottom add the
     * scaled texture size.
     */
    public record Layout(double x, double y, double scale, int textureWidth, int textureHeight) {
        public double right() {
            return x + textureWidth * scale;
        }

        public double bottom() {
            return y + textureHeight * scale;
        }
    }

    public static float opacity(String item, String sight, float aim) {
        if (layout(item, sight, 1, 1) == null) {
            return 0.0F;
        }
        com.google.gson.JsonObject transition = DATA.getAsJsonObject("transition");
        float start = transition.get("start").getAsFloat();
        float end = transition.get("end").getAsFloat();
        // Maps aim from the start..end window onto 0..1 and eases it with smootherstep; with start
        // 0.5 and end 1, aim 0.75 gives t 0.5 and opacity 0.5.
        float t = Math.max(0.0F, Math.min(1.0F, (aim - start) / (end - start)));
        return t * t * t * (t * (6.0F * t - 15.0F) + 10.0F);
    }

    public static Layout layout(String item, String sight, int width, int height) {
        boolean supported = false;
        // The item must match a listed entry exactly; the scan runs through the whole list.
        for (com.google.gson.JsonElement value : DATA.getAsJsonArray("items")) {
            if (item.equals(value.getAsString())) {
                supported = true;
            }
        }
        com.google.gson.JsonObject optic = DATA.getAsJsonObject("sights").getAsJsonObject(sight);
        if (!supported || optic == null || width <= 0 || height <= 0) {
            return null;
        }
        com.google.gson.JsonArray size = optic.getAsJsonArray("size");
        com.google.gson.JsonArray zero = optic.getAsJsonArray("zero");
        int textureWidth = size.get(0).getAsInt();
        int textureHeight = size.get(1).getAsInt();
        // Makes the texture height equal shortSideScale times the shorter screen side; 1920 by
        // 1080 with factor 0.9 and height 512 gives 972 / 512 = 1.8984375.
        double scale = Math.min(width, height) * DATA.get("shortSideScale").getAsDouble() / textureHeight;
        // Subtracting the scaled zero point from the screen centre puts that texture pixel at the
        // centre of the screen.
        return new Layout(width * 0.5D - zero.get(0).getAsDouble() * scale,
                height * 0.5D - zero.get(1).getAsDouble() * scale,
                scale,
                textureWidth,
                textureHeight);
    }

}
