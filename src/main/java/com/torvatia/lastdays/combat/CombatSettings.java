/*
 * Loads the combat tuning values once, from a JSON resource on the classpath, into four immutable
 * records that other combat code reads through static accessors. The singleton is built during
 * class initialisation: load reads the file through readJson, takes four named sub-objects and
 * copies each field into Raycast, LagCompensationSettings, Weapon and Infected. A missing
 * resource, a parse failure, or an absent object or key throws at that point, so the class fails
 * to initialise instead of running with partial settings.
 */
package com.torvatia.lastdays.combat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class CombatSettings {
    /**
     * GSON must stay declared above INSTANCE, because static fields initialise in textual order
     * and load() reaches GSON through readJson.
     */
    private static final Gson GSON = new Gson();
    /**
     * Built eagerly. If load throws, the first use of any accessor fails with
     * ExceptionInInitializerError, and every later use fails with NoClassDefFoundError.
     */
    private static final CombatSettings INSTANCE = load();

    private final Raycast raycast;
    private final Infected infected;
    private final LagCompensationSettings lagCompensation;
    private final Weapon weapon;

    /**
     * The parameter order (raycast, lag, weapon, infected) differs from the field order, and load
     * passes its arguments by position, so the two must change together.
     */
    private CombatSettings(
            Raycast raycast,
            LagCompensationSettings lagCompensation,
            Weapon weapon,
            Infected infected
    ) {
        this.raycast = raycast;
        this.infected = infected;
        this.lagCompensation = lagCompensation;
        this.weapon = weapon;
    }

    public static Infected infected() {
        return INSTANCE.infected;
    }

    public static Raycast raycast() {
        return INSTANCE.raycast;
    }

    public static LagCompensationSettings lagCompensation() {
        return INSTANCE.lagCompensation;
    }

    public static Weapon weapon() {
        return INSTANCE.weapon;
    }

    /**
     * Each JSON key has the same name as the record component it fills. getAsFloat narrows the
     * JSON number for the Weapon sound values and bodyBulletMultiplier.
     */
    private static CombatSettings load() {
        JsonObject root = readJson("content/combat_settings.json");
        JsonObject raycast = root.getAsJsonObject("raycast");
        JsonObject lag = root.getAsJsonObject("lagCompensation");
        JsonObject weapon = root.getAsJsonObject("weapon");
        JsonObject infected = root.getAsJsonObject("infected");
        return new CombatSettings(
                new Raycast(raycast.get("entityPickRadius").getAsDouble(), raycast.get("resetTargetInvulnerability").getAsBoolean()),
                new LagCompensationSettings(
                        lag.get("historyTicks").getAsInt(), lag.get("maxRewindTicks").getAsInt(),
                        lag.get("latencyTickMillis").getAsInt(), lag.get("minLatencyMillis").getAsInt(),
                        lag.get("historicalHitboxInflate").getAsDouble()),
                new Weapon(
                        weapon.get("minPellets").getAsInt(), weapon.get("maxPellets").getAsInt(),
                        weapon.get("minCooldownTicks").getAsInt(), weapon.get("minReloadCooldownTicks").getAsInt(),
                        weapon.get("reloadVolume").getAsFloat(), weapon.get("emptyVolume").getAsFloat(),
                        weapon.get("shotVolume").getAsFloat(), weapon.get("soundPitch").getAsFloat()),
                new Infected(
                        infected.get("normalHealth").getAsDouble(), infected.get("runnerHealth").getAsDouble(),
                        infected.get("screamerHealth").getAsDouble(), infected.get("armor").getAsDouble(),
                        infected.get("bodyBulletMultiplier").getAsFloat()));
    }

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root, not from this
     * package. The catch wraps every failure, including the missing-resource exception thrown just
     * above, so that message arrives as the cause. Both the stream and the reader are closed by
     * try-with-resources.
     */
    private static JsonObject readJson(String path) {
        String resourcePath = "/assets/lastdays/" + path;
        try (InputStream stream = CombatSettings.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                throw new IllegalStateException("Missing combat settings: " + resourcePath);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load combat settings: " + resourcePath, exception);
        }
    }

    public record Raycast(double entityPickRadius, boolean resetTargetInvulnerability) {}

    public record LagCompensationSettings(
            int historyTicks, int maxRewindTicks, int latencyTickMillis, int minLatencyMillis,
            double historicalHitboxInflate) {}

    public record Weapon(
            int minPellets, int maxPellets, int minCooldownTicks, int minReloadCooldownTicks,
            float reloadVolume, float emptyVolume, float shotVolume, float soundPitch) {}

    public record Infected(
            double normalHealth, double runnerHealth, double screamerHealth, double armor,
            float bodyBulletMultiplier) {}
}
