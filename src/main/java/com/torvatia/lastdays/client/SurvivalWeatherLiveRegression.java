/*
 * Runs a scripted survival scenario one step per client tick, only when a system property enables
 * it. It checks a specific saved world and an earlier camp result, fuels and lights the camp,
 * schedules a rainy night, and samples wetness and temperature on the server. It then relights the
 * camp with a match, sleeps in the tent, and compares inventory, health and fuel with the starting
 * state. Work passes between the client tick and the integrated server thread through server() and
 * client(), and pendingServer keeps at most one server job in flight. Screenshots are requested
 * through pendingCapture and written by rendered(), and finish() writes result.json and stops the
 * run.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.gameplay.CampData;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.ThermalSurvival;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class SurvivalWeatherLiveRegression {
    /**
     * Boolean.getBoolean reads a JVM system property, so the scenario does nothing unless it is
     * started with -Dlastdays.survivalWeatherLiveRegression=true.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.survivalWeatherLiveRegression");
    /**
     * This path is relative to the working directory unless the capture-dir property supplies
     * another path; both screenshots and result.json are written here.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.survivalWeatherCaptureDir", "survival-weather-live"));
    /**
     * The map keeps insertion order, so result.json lists keys in the order they were recorded,
     * followed by the summary fields that finish adds.
     */
    private static final Map<String, Object> PROOF = new LinkedHashMap<>();
    private static final List<Map<String, Object>> SAMPLES = new ArrayList<>();
    private static BlockPos fire;
    private static BlockPos tent;
    private static UUID playerId;
    private static Map<String, Integer> initial;
    private static long started;
    private static float health;
    /**
     * Phases run in this order: 0, then 10 and 11 looping, 12, 13, 20, 1, 2, 3, 4, 5, 15, 6, 7 and
     * 8; only next() changes the phase.
     */
    private static int phase;
    /**
     * ticks counts from the start of the current phase and is reset by next(); totalTicks never
     * resets and caps the whole run below 7000.
     */
    private static int ticks;
    private static int totalTicks;
    /**
     * Both values start at 0, so minTemperature only records readings below zero and maxWetness
     * only readings above zero.
     */
    private static int minTemperature;
    private static int maxWetness;
    private static int initialFuel;
    /**
     * This counts the sticks fed into the fire in phase 10; phase 7 subtracts it from the stick
     * count it expects in the inventory.
     */
    private static int fuelUnits;
    private static boolean finished;
    /**
     * server() sets this flag, and a queued client task clears it once the server job ends, so
     * branches that test !pendingServer wait for the whole round trip.
     */
    private static boolean pendingServer;
    private static boolean sleepSeen;
    /**
     * This holds the name of the screenshot to write next; rendered() clears it, and phases 5 and
     * 8 wait until it is null.
     */
    private static String pendingCapture;

    private SurvivalWeatherLiveRegression() {
    }

    /**
     * Any exception from a step ends the run as a failure, with the exception text as the recorded
     * error.
     */
    public static void tick() {
        if (!ENABLED || finished) return;
        try { advance(); } catch (Exception error) { finish(error.toString()); }
    }

    /**
     * Each branch waits until ticks passes a settle delay before it acts. Phases 2 and 3 relight
     * the fire with a match, and phase 5 checks that the HUD shows zero and then holds a key.
     * Phases 15 and 6 use the tent and wait for sleep and then daytime, within 240 ticks. Phase 7
     * checks inventory, health, respawn and fuel, and phase 8 finishes once the last screenshot is
     * written.
     */
    private static void advance() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        // Until the player, the level and the integrated server all exist, the method returns
        // without counting a tick.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        Path root = mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        // The run refuses any world folder whose name differs from this exact string.
        require(root.getFileName().toString().equals("LastDays Survival Acceptance"), "Refused another world");
        ++totalTicks; ++ticks;
        mc.f_91066_.f_92126_ = false;
        require(totalTicks < 7000, "Weather scenario timed out at phase " + phase);
        require(mc.f_91074_.m_6084_(), "Player died during weather scenario");
        if (totalTicks % 200 == 0) LastDaysMod.LOGGER.info("Weather acceptance phase={} ticks={} temperature={} wetness={}", phase, totalTicks, ClientPlayerData.temperature(), ClientPlayerData.wetness());

        // Validate the saved camp checkpoint and record the starting state
        if (phase == 0 && ticks > 40 && !pendingServer) {
            // The marker file must match this content exactly, including the trailing newline.
            require(Files.readString(root.resolve(".lastdays-acceptance")).equals("Owned seed-0 copy of build/survival-acceptance/baseline\n"), "Missing ownership marker");
            // This reads the earlier camp scenario's result, relative to the working directory;
            // its "fire" and "tent" arrays give the block coordinates used from here on.
            JsonObject camp = JsonParser.parseString(Files.readString(Path.of("../survival-camp-live-captures/result.json"))).getAsJsonObject();
            require(camp.get("passed").getAsBoolean(), "Prior camp acceptance required");
            fire = position(camp.getAsJsonArray("fire")); tent = position(camp.getAsJsonArray("tent")); playerId = mc.f_91074_.m_20148_();
            server(player -> {
                ServerLevel world = player.m_284548_();
                LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing survival data"));
                require(world.m_7328_() == 0L && LastDaysRules.enabled(world) && !LastDaysRules.building(world) && !player.m_7500_() && !player.m_5833_(), "Expected protected survival checkpoint");
                require(LastDaysRules.rules(world).m_46207_(LastDaysRules.TEMPERATURE) && LastDaysRules.rules(world).m_46207_(LastDaysRules.CAMPFIRE_FUEL), "Temperature and real camp fuel required");
                require(world.m_46469_().m_46207_(GameRules.f_46150_), "Natural weather expiry required");
                require(world.m_46805_(fire) && world.m_46805_(tent) && CampData.get(world).ownedBy(world, fire, playerId, CampRules.id(world.m_8055_(fire))) && CampData.get(world).ownedBy(world, tent, playerId, CampRules.id(world.m_8055_(tent))), "Owned saved camp required");
                require(player.m_20238_(Vec3.m_82512_(fire)) < 9.0D && world.m_45786_(player), "Saved player must safely stand beside camp");
                // These item-id counts become the baseline that phase 7 compares against after
                // stick use is subtracted.
                initial = SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(player), false);
                require(initial.getOrDefault("lastdays:item_match", 0) == 1, "Saved matches required");
                initialFuel = ((LegacyModelBlockEntity) world.m_7702_(fire)).fuelTicks();
                PROOF.put("checkpointWetness", data.wetness()); PROOF.put("checkpointTemperature", data.temperature());
                world.m_8606_(1000, 0, false, false); world.m_46734_(0.0F); world.m_46707_(0.0F);
                health = player.m_21223_();
                // If the fire holds under 2000 fuel ticks, sticks are equipped and feeding starts
                // in phase 10; otherwise a match is equipped and phase 12 lights the fire
                // directly.
                client(() -> { PROOF.put("initialInventory", initial); PROOF.put("initialHealth", health); PROOF.put("fuelBeforePreparation", initialFuel); PROOF.put("fire", coords(fire)); PROOF.put("tent", coords(tent)); if (initialFuel < 2000) { SurvivalCampLiveRegression.equip("minecraft:stick"); next(10); } else { SurvivalCampLiveRegression.equip("lastdays:item_match"); next(12); } });
            });
        // Feed carried sticks into the camp until it holds enough fuel
        } else if (phase == 10 && ticks > 10) {
            // This fails once every stick counted at the start has been used; for example, with 3
            // sticks the fourth pass through this phase fails.
            require(fuelUnits < initial.getOrDefault("minecraft:stick", 0), "No acquired fuel left");
            require(SurvivalCampLiveRegression.useCampBlock(fire), "Cannot add acquired fuel to camp");
            ++fuelUnits; next(11);
        } else if (phase == 11 && ticks > 25 && !pendingServer) {
            // Fuel is read on the server, and the branch is chosen back on the client, looping to
            // phase 10 until fuelTicks reaches 2000.
            server(player -> { int fuel = ((LegacyModelBlockEntity) player.m_284548_().m_7702_(fire)).fuelTicks(); client(() -> { if (fuel < 2000) next(10); else { SurvivalCampLiveRegression.equip("lastdays:item_match"); next(12); } }); });
        } else if (phase == 12 && ticks > 10) {
            // The block is used only when the client does not already see the fire lit.
            if (!mc.f_91073_.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT)) require(SurvivalCampLiveRegression.useCampBlock(fire), "Cannot light prepared camp");
            next(13);
        } else if (phase == 13 && ticks > 30 && !pendingServer) {
            require(mc.f_91073_.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT), "Prepared camp did not ignite"); next(20);
        // Once dry and comfortable by the fire, schedule a rainy night
        } else if (phase == 20 && ticks % 20 == 0 && !pendingServer) {
            // This repeats every 20 ticks and returns early until the temperature is within ±200
            // and wetness is exactly 0. Only then does it record health, start time and fuel, set
            // the time and weather, and require that the player is at night, in rain and
            // unsheltered.
            server(player -> { ServerLevel world = player.m_284548_(); LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing survival data")); require(ThermalSurvival.sample(player).fire(), "Native preparation lacks camp warmth"); if (Math.abs(data.temperature()) > 200 || data.wetness() != 0) return; health = player.m_21223_(); started = world.m_46467_(); initialFuel = ((LegacyModelBlockEntity) world.m_7702_(fire)).fuelTicks(); world.m_8615_(13000L); world.m_46465_(); world.m_8606_(0, 1600, true, false); world.m_46734_(1.0F); world.m_46707_(0.0F); var environment = ThermalSurvival.sample(player); require(environment.night() && environment.raining() && !environment.sheltered(), "Saved camp is not exposed to actual rainy night: " + environment); client(() -> { PROOF.put("initialHealth", health); PROOF.put("preparedDryAndComfortable", true); PROOF.put("initialFuel", initialFuel); next(1); }); });
        // Periodic server samples during rain exposure (phase 1) and recovery by the fire (phase 4)
        } else if ((phase == 1 || phase == 4) && ticks % 20 == 0 && !pendingServer) {
            // The phase is copied into a local because the lambda runs later on the server thread,
            // when phase may already have changed.
            int sampledPhase = phase;
            server(player -> {
                ServerLevel world = player.m_284548_(); LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing survival data"));
                var environment = ThermalSurvival.sample(player); boolean raining = world.m_46471_(); long elapsed = world.m_46467_() - started; int wet = data.wetness(); int temperature = data.temperature(); boolean lit = world.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT);
                // The sample is built on the server thread but added to SAMPLES inside client(),
                // so the list and the min/max fields are only touched on the client thread. In
                // phase 4, reaching wetness 0 and temperature 0 with the fire lit and warming the
                // player records the recovery time, requests a screenshot and moves to phase 5.
                java.util.LinkedHashMap<String, Object> sample = new java.util.LinkedHashMap<>(); sample.put("elapsedServerTicks", elapsed); sample.put("phase", sampledPhase); sample.put("wetness", wet); sample.put("temperature", temperature); sample.put("raining", environment.raining()); sample.put("fire", lit); sample.put("health", player.m_21223_()); client(() -> {
                    SAMPLES.add(sample); maxWetness = Math.max(maxWetness, wet); minTemperature = Math.min(minTemperature, temperature);
                    // The first phase 1 sample with wetness of at least 90 and temperature of -50
                    // or below marks exposure and requests the first screenshot, only once.
                    if (sampledPhase == 1 && wet >= 90 && temperature <= -50 && !PROOF.containsKey("exposureSeen")) { PROOF.put("exposureSeen", true); pendingCapture = "01-rain-exposure"; }
                    // Phase 1 ends only when at least 1600 server ticks have passed since the
                    // start and the rain has stopped; the fire must then be unlit.
                    if (sampledPhase == 1 && elapsed >= 1600 && !raining) { require(Boolean.TRUE.equals(PROOF.get("exposureSeen")) && maxWetness >= 90 && minTemperature <= -50, "Actual exposure insufficient"); require(!lit, "Rain did not extinguish exposed camp"); PROOF.put("rainExtinguishedCamp", true); PROOF.put("naturalRainEndTicks", elapsed); SurvivalCampLiveRegression.equip("lastdays:item_match"); next(2); }
                    else if (sampledPhase == 4 && wet == 0 && temperature == 0) { require(lit && environment.fire(), "Recovery lacks real camp heat"); PROOF.put("recoveredServerTicks", elapsed); pendingCapture = "02-dry-and-warm"; next(5); }
                });
            });
        } else if (phase == 2 && ticks > 10) { require(SurvivalCampLiveRegression.useCampBlock(fire), "Saved camp cannot be reached for ignition"); next(3); }
        else if (phase == 3 && ticks > 25) { require(mc.f_91073_.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT), "Native match use did not relight camp"); next(4); }
        else if (phase == 5 && ticks > 30 && pendingCapture == null) { require(ClientPlayerData.temperature() == 0 && ClientPlayerData.wetness() == 0, "Recovered state did not reach native HUD"); mc.f_91066_.f_92090_.m_7249_(true); next(15); }
        else if (phase == 15 && ticks > 10) { require(SurvivalCampLiveRegression.useCampBlock(tent), "Saved tent cannot be reached for sleep"); next(6); }
        else if (phase == 6) { if (mc.f_91074_.m_5803_()) { sleepSeen = true; PROOF.put("sleepSeen", true); } if (sleepSeen && !mc.f_91074_.m_5803_() && mc.f_91073_.m_46468_() % 24_000L < 12_000L) { mc.f_91066_.f_92090_.m_7249_(false); next(7); } else require(ticks < 240, "Native tent sleep failed"); }
        else if (phase == 7 && ticks > 40 && !pendingServer) { server(player -> { ServerLevel world = player.m_284548_(); Map<String, Integer> inventory = SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(player), false); TreeMap<String, Integer> expected = new TreeMap<>(initial); expected.computeIfPresent("minecraft:stick", (id, count) -> count - fuelUnits); expected.values().removeIf(count -> count == 0); require(inventory.equals(expected), "Weather loop created or lost carried quantities"); require(player.m_21223_() >= health - 0.1, "Weather loop caused unexplained injury"); require(world.m_45786_(player) && tent.equals(player.m_8961_()), "Unsafe wake or lost camp respawn"); int fuel = ((LegacyModelBlockEntity) world.m_7702_(fire)).fuelTicks(); require(fuel > 0 && fuel < initialFuel, "Real fire fuel was not consumed"); client(() -> { PROOF.put("finalInventory", inventory); PROOF.put("finalHealth", player.m_21223_()); PROOF.put("finalFuel", fuel); PROOF.put("morningDayTime", world.m_46468_()); PROOF.put("nativeHudRecovered", true); pendingCapture = "03-morning"; next(8); }); }); }
        else if (phase == 8 && pendingCapture == null) finish(null);
    }

    /**
     * Queued work is skipped if the run has already finished, and errors in it end the run.
     */
    private static void client(Runnable work) { Minecraft.m_91087_().execute(() -> { try { if (!finished) work.run(); } catch (Exception error) { finish(error.toString()); } }); }
    /**
     * The player is looked up by playerId on the server thread. A failing job queues finish(), and
     * the finally block queues the pendingServer reset after that, so the reset runs even when the
     * job throws.
     */
    private static void server(Consumer<ServerPlayer> work) { pendingServer = true; Minecraft mc = Minecraft.m_91087_(); mc.m_91092_().execute(() -> { try { work.accept(mc.m_91092_().m_6846_().m_11259_(playerId)); } catch (Exception error) { client(() -> finish(error.toString())); } finally { client(() -> pendingServer = false); } }); }
    /**
     * Resetting ticks makes each phase's delay count from its own entry.
     */
    private static void next(int value) { phase = value; ticks = 0; }
    /**
     * The thrown exception is caught by tick(), client() or server(), which all route it to
     * finish().
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    private static List<Integer> coords(BlockPos pos) { return List.of(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
    /**
     * The array must hold three integers in x, y, z order.
     */
    private static BlockPos position(JsonArray array) { return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt()); }

    /**
     * While a screen is open, only the afterScreen call captures; without a screen, either call
     * does. Clearing pendingCapture after the write lets the waiting phase move on.
     */
    public static void rendered(boolean afterScreen) {
        if (!ENABLED || finished || pendingCapture == null || (Minecraft.m_91087_().f_91080_ != null && !afterScreen)) return;
        try { Files.createDirectories(OUT); try (NativeImage shot = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { shot.m_85066_(OUT.resolve(pendingCapture + ".png")); } pendingCapture = null; } catch (Exception error) { finish(error.toString()); }
    }

    /**
     * Repeated calls do nothing after the first, and a null error means the run passed.
     */
    private static void finish(String error) {
        if (finished) return; finished = true; Minecraft mc = Minecraft.m_91087_(); mc.f_91066_.f_92090_.m_7249_(false);
        // A failure to write the proof is only logged, so the rest of finish still runs.
        try { Files.createDirectories(OUT); PROOF.put("passed", error == null); PROOF.put("error", error); PROOF.put("phase", phase); PROOF.put("clientTicks", totalTicks); PROOF.put("minTemperature", minTemperature); PROOF.put("maxWetness", maxWetness); PROOF.put("fuelUnits", fuelUnits); PROOF.put("samples", SAMPLES); PROOF.put("method", "Owned saved seed-0 survival city, saved supplies and camp; only clear preparation weather, night and finite rain scheduled; real elapsed server ticks, no items or character states added, no terrain edits or teleport; native match ignition and tent sleep after natural rain expiry; existing late threats disabled in functional checkpoint"); Files.writeString(OUT.resolve("result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(PROOF)); } catch (Exception errorWriting) { LastDaysMod.LOGGER.error("Weather proof write failed", errorWriting); }
        mc.m_91395_();
    }
}
