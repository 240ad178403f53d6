/*
 * Runs a scripted live acceptance of the water cycle as a phase-numbered state machine, advanced
 * by one tick() call per client tick. The run first checks the saved world and a prior camp
 * result, then switches off a hostile-spawn setting through the owner settings screen. It then
 * walks to natural cauldrons, fuels and lights the camp fire, refills, boils, drinks and reuses
 * the bottle, and writes a JSON report. Client-thread phases read local state and press keys,
 * while checks that need the server's view are queued through server() and hand their results back
 * with client.execute. All progress lives in static fields shared by these methods, and next()
 * resets the tick counter that most phases wait on. Two system properties turn the run into a
 * reload check or a resume of a recorded early walk.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.client.screen.WorldSettingsScreen;
import com.torvatia.lastdays.gameplay.CampData;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class SurvivalWaterLiveRegression {
    /**
     * Boolean.getBoolean reads a JVM system property, so nothing runs unless
     * lastdays.survivalWaterLiveRegression is set to true; tick and rendered both return early
     * otherwise.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.survivalWaterLiveRegression");
    /**
     * When set, phase 0 compares the world against the earlier passing result.json and finishes
     * without walking, and finish writes reload-result.json so that earlier report is kept.
     */
    private static final boolean RELOAD = Boolean.getBoolean("lastdays.survivalWaterReloadRegression");
    /**
     * When set, phase 0 resumes from result-before-path-retry.json, and only if that report failed
     * while walking in phase 20 before the first refill was recorded.
     */
    private static final boolean RESUME = Boolean.getBoolean("lastdays.survivalWaterResumeRegression");
    /**
     * Screenshots and reports go here; the default is relative to the process working directory.
     */
    private static final Path OUT = Path.of(System.getProperty("lastdays.survivalWaterCaptureDir", "survival-water-live"));
    /**
     * Insertion-ordered so the written JSON lists fields in the order the steps recorded them;
     * finish serialises the whole map.
     */
    private static final Map<String, Object> PROOF = new LinkedHashMap<>();
    /**
     * Fixed cauldron positions; toSource ends its outbound routes one block away on z, at -77 for
     * this one and -85 for SECOND at -86.
     */
    private static final BlockPos FIRST = new BlockPos(665, 70, -76);
    private static final BlockPos SECOND = new BlockPos(665, 70, -86);
    /**
     * Shared waypoints walked in this order toward the cauldrons; returnToCamp walks the same list
     * reversed.
     */
    private static final List<BlockPos> OUTSIDE = List.of(
            new BlockPos(619, 69, -74), new BlockPos(619, 69, -43), new BlockPos(644, 69, -43),
            new BlockPos(644, 69, -82), new BlockPos(657, 69, -82), new BlockPos(660, 70, -82),
            new BlockPos(660, 70, -81), new BlockPos(662, 70, -81));
    /**
     * Read from the saved camp result in phase 0; fire is used for fuel, ignition and boiling,
     * while tent is only reported.
     */
    private static BlockPos fire;
    private static BlockPos tent;
    /**
     * Item counts at the start, the baseline for every later stick and supply comparison.
     */
    private static Map<String, Integer> initial;
    /**
     * Captured on the client in phase 0; server() looks the player up by this id on the server
     * thread.
     */
    private static UUID playerId;
    private static List<BlockPos> goals;
    private static List<Vec3> path;
    /**
     * Phases 30 to 38 have no branch in advance, so the client idles there while queued server
     * work runs and later sets the real phase.
     */
    private static int phase;
    /**
     * Reset by next() and also each time walk reaches a waypoint, so the 1800-tick timeout applies
     * per phase or per waypoint.
     */
    private static int ticks;
    /**
     * Never reset; used only for the periodic log and the report.
     */
    private static int totalTicks;
    private static int goalIndex;
    private static int pathIndex;
    /**
     * planDelay counts idle ticks before a path request; planRetries counts consecutive failed
     * requests and ends the run above 20.
     */
    private static int planDelay;
    private static int planRetries;
    /**
     * Phase entered once every goal of the current route is reached.
     */
    private static int afterWalk;
    /**
     * Sticks put into the fire; later checks expect the stick count to be initial minus this.
     */
    private static int fuelUnits;
    /**
     * Cauldron levels read before each refill, so the following phase can require exactly one
     * level to be used.
     */
    private static int firstLevel;
    private static int secondLevel;
    private static boolean finished;
    /**
     * True while a server path query is in flight, so walk does not queue a second one.
     */
    private static boolean pathRequested;
    /**
     * Name of a screenshot waiting for rendered(); phases 53 and 18 wait until rendered clears it.
     */
    private static String pendingCapture;

    private SurvivalWaterLiveRegression() {
    }

    /**
     * Called every client tick; any exception from advance, including a failed require on the
     * client thread, ends the run with the exception text as the error.
     */
    public static void tick() {
        if (!ENABLED || finished) {
            return;
        }
        try {
            advance();
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void advance() {
        if (!ENABLED || finished) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // Waits without counting ticks until these client fields and the integrated server exist,
        // since server() and most phases use them.
        if (client.f_91074_ == null || client.f_91073_ == null || client.m_91092_() == null) {
            return;
        }
        Path world = client.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        // Only a world folder with exactly this name is accepted, so the run never alters a
        // different save.
        if (!world.getFileName().toString().equals("LastDays Survival Acceptance")) {
            finish("Refused another world");
            return;
        }
        ticks++;
        // A single phase (or waypoint, while walking) may last up to 1800 ticks, about 90 seconds
        // at the usual 20 ticks per second; the report then names the phase, position and current
        // goal.
        if (ticks > 1800) {
            finish("Water acceptance timed out at phase " + phase + " position=" + client.f_91074_.m_20182_()
                    + " goal=" + (goals != null && goalIndex < goals.size() ? goals.get(goalIndex) : null));
            return;
        }
        ++totalTicks;
        client.f_91066_.f_92126_ = false;
        if (!client.f_91074_.m_6084_()) {
            finish("Player died during water route; functional water acceptance incomplete");
            return;
        }
        // Logs progress every 200 total ticks, so a stuck walk shows where it stopped.
        if (totalTicks % 200 == 0) {
            LastDaysMod.LOGGER.info("Water acceptance phase={} goal={} position={}", phase, goalIndex, client.f_91074_.m_20182_());
        }
        // After a 40-tick settle, the marker file must match exactly, including its trailing
        // newline, and the camp result from the sibling capture directory must have passed; its
        // fire and tent arrays give the positions.
        if (phase == 0 && ticks > 40) {
            try {
                require(Files.readString(world.resolve(".lastdays-acceptance"))
                        .equals("Owned seed-0 copy of build/survival-acceptance/baseline\n"), "Missing ownership marker");
                JsonObject camp = JsonParser.parseString(Files.readString(Path.of("../survival-camp-live-captures/result.json"))).getAsJsonObject();
                require(camp.get("passed").getAsBoolean(), "Saved camp acceptance required");
                fire = position(camp.getAsJsonArray("fire"));
                tent = position(camp.getAsJsonArray("tent"));
            } catch (Exception error) {
                finish(error.toString());
                return;
            }
            playerId = client.f_91074_.m_20148_();
            // Phase 30 has no branch, so the client waits here until the server callback below
            // chooses the next phase.
            next(30);
            server(player -> {
                ServerLevel level = player.m_284548_();
                // Runs on the server thread; every condition must hold or require throws, and
                // server() turns that into a failed finish on the client.
                require(level.m_7328_() == 0L && LastDaysRules.enabled(level) && !LastDaysRules.building(level)
                        && !player.m_7500_() && !player.m_5833_(), "Expected protected saved city");
                require(CampData.get(level).ownedBy(level, fire, playerId, CampRules.id(level.m_8055_(fire))), "Owned saved fire required");
                // The starting inventory must hold exactly one water bottle and at least one stick
                // and one match.
                Map<String, Integer> inventory = SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(player), false);
                require(inventory.getOrDefault("lastdays:drink_bottle_of_water", 0) == 1
                        && inventory.getOrDefault("minecraft:stick", 0) > 0
                        && inventory.getOrDefault("lastdays:item_match", 0) > 0, "Found bottle/fuel/matches required");
                // Reload check: current counts must equal the earlier finalInventory, the first
                // refillable bottle must still be filled, clean and tagged LastDaysStarter, the
                // hostile setting must still be off, both cauldron positions must be loaded by
                // themselves, and their levels must equal the recorded after-levels.
                if (RELOAD) {
                    JsonObject previous = report(OUT.resolve("result.json"));
                    require(previous.get("passed").getAsBoolean(), "Prior full water acceptance required");
                    TreeMap<String, Integer> expected = new TreeMap<>();
                    previous.getAsJsonObject("finalInventory").entrySet()
                            .forEach(entry -> expected.put(entry.getKey(), entry.getValue().getAsInt()));
                    require(inventory.equals(expected), "Saved supplies changed after reload");
                    ItemStack bottle = player.m_150109_().f_35974_.stream()
                            .filter(stack -> stack.m_41720_() instanceof RefillableWaterItem).findFirst().orElseThrow();
                    require(RefillableWaterItem.filled(bottle) && !RefillableWaterItem.dirty(bottle)
                            && bottle.m_41784_().m_128471_("LastDaysStarter"), "Saved original bottle lost clean water or identity");
                    require(!level.m_46469_().m_46207_(LastDaysRules.VANILLA_HOSTILES), "Owner setting lost after reload");
                    require(level.m_46805_(FIRST) && level.m_46805_(SECOND), "Reload sources are not naturally loaded");
                    require(waterLevel(player, FIRST) == previous.get("firstLevelAfter").getAsInt()
                            && waterLevel(player, SECOND) == previous.get("secondLevelAfter").getAsInt(), "Source consumption lost after reload");
                    // Static state is written on the client thread through client.execute, because
                    // tick reads it there.
                    client.execute(() -> {
                        initial = inventory;
                        PROOF.put("reloadPassed", true);
                        PROOF.put("savedCleanBottle", true);
                        PROOF.put("savedSourceLevels", true);
                        PROOF.put("savedOwnerSetting", true);
                        finish(null);
                    });
                    return;
                }
                // Resume: the earlier report's initial counts minus its spent sticks must match
                // now; entries that reach zero are dropped so they compare equal to a count map
                // with no entry. Example: 3 sticks saved and 1 spent expects 2 sticks; 1 saved and
                // 1 spent expects no stick key.
                if (RESUME) {
                    JsonObject previous = report(OUT.resolve("result-before-path-retry.json"));
                    require(!previous.get("passed").getAsBoolean() && previous.get("phase").getAsInt() == 20
                            && previous.get("initialBottleRetained").getAsBoolean()
                            && !previous.has("firstRefillDirty"), "Resume only early recorded source walk");
                    TreeMap<String, Integer> saved = new TreeMap<>();
                    previous.getAsJsonObject("initialInventory").entrySet()
                            .forEach(entry -> saved.put(entry.getKey(), entry.getValue().getAsInt()));
                    int spent = previous.get("fuelUnits").getAsInt();
                    TreeMap<String, Integer> expected = new TreeMap<>(saved);
                    expected.put("minecraft:stick", expected.get("minecraft:stick") - spent);
                    expected.values().removeIf(count -> count == 0);
                    require(inventory.equals(expected), "Saved quantities changed before source refill");
                    client.execute(() -> {
                        // Restores the original baseline and fuel count so later stick checks
                        // still measure against the first run, then phase 40 restarts the walk to
                        // camp.
                        initial = saved;
                        fuelUnits = spent;
                        PROOF.put("initialBottleRetained", true);
                        PROOF.put("resumedInitialSourceWalk", true);
                        PROOF.put("fire", coords(fire));
                        PROOF.put("tent", coords(tent));
                        SurvivalCampLiveRegression.equip("lastdays:drink_bottle_of_water");
                        next(40);
                    });
                    return;
                }
                // Normal run: opens the owner settings screen and moves to phase 50 to work its
                // buttons.
                client.execute(() -> {
                    initial = inventory;
                    PROOF.put("fire", coords(fire));
                    PROOF.put("tent", coords(tent));
                    client.m_91152_(new WorldSettingsScreen(null));
                    next(50);
                });
            });
        } else if (phase == 50 && ticks > 10 && ClientWorldSettings.received()) {
            for (var child : client.f_91080_.m_6702_()) {
                if (child instanceof Button button && button.m_6035_().getString().equals("Враги")) {
                    button.m_5691_();
                    next(51);
                    return;
                }
            }
        } else if (phase == 51 && ticks > 10) {
            for (var child : client.f_91080_.m_6702_()) {
                if (child instanceof Button button && button.m_6035_().getString().startsWith("Обычные монстры Minecraft:")) {
                    if (!button.f_93623_) {
                        finish("Local owner cannot edit regular hostile spawning");
                        return;
                    }
                    if (ClientWorldSettings.bool("vanillaHostiles")) {
                        button.m_5691_();
                    }
                    next(52);
                    return;
                }
            }
        } else if (phase == 52 && ticks > 20 && !ClientWorldSettings.bool("vanillaHostiles")) {
            PROOF.put("vanillaSettingViaOwnerScreen", true);
            pendingCapture = "00-hostile-rule";
            next(53);
        } else if (phase == 53 && pendingCapture == null) {
            client.m_91152_(null);
            SurvivalCampLiveRegression.equip("lastdays:drink_bottle_of_water");
            next(1);
        } else if (phase == 40 && ticks > 10) {
            requireBottle(false, false);
            startWalk(List.of(new BlockPos(619, 69, -74), fire.m_121945_(Direction.NORTH)), 3);
        } else if (phase == 1 && ticks > 10) {
            requireBottle(true, false);
            drink();
            next(2);
        } else if (phase == 2 && !RefillableWaterItem.filled(client.f_91074_.m_21205_())) {
            release();
            PROOF.put("initialBottleRetained", client.f_91074_.m_21205_().m_41613_() == 1);
            startWalk(List.of(new BlockPos(619, 69, -74), fire.m_121945_(Direction.NORTH)), 3);
        } else if (phase == 20) {
            walk();
        } else if (phase == 3 && ticks > 10) {
            next(31);
            server(player -> {
                var block = (LegacyModelBlockEntity) player.m_284548_().m_7702_(fire);
                block.tickFuel(player.m_284548_());
                int before = block.fuelTicks();
                boolean add = before < 4800;
                client.execute(() -> {
                    PROOF.put("fuelBeforeTrip", before);
                    if (add) {
                        // Counted before the stick is used, so phase 5 can compare against initial
                        // minus fuelUnits.
                        fuelUnits++;
                        SurvivalCampLiveRegression.equip("minecraft:stick");
                        next(4);
                    } else {
                        prepareIgnition();
                    }
                });
            });
        } else if (phase == 4 && ticks > 10) {
            if (!SurvivalCampLiveRegression.useCampBlock(fire)) {
                finish("Cannot reach fire for found fuel");
                return;
            }
            next(5);
        } else if (phase == 5 && ticks > 20) {
            int after = SurvivalRouteLiveRegression.inventory(client.f_91074_.m_150109_().f_35974_).getOrDefault("minecraft:stick", 0);
            if (after != initial.get("minecraft:stick") - fuelUnits) {
                finish("Fuel consumption differs");
                return;
            }
            prepareIgnition();
        } else if (phase == 6 && ticks > 10) {
            if (!SurvivalCampLiveRegression.useCampBlock(fire)) {
                finish("Cannot ignite saved fire");
                return;
            }
            next(7);
        } else if (phase == 7 && ticks > 20) {
            if (!client.f_91073_.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT)) {
                finish("Found fuel/matches did not ignite fire");
                return;
            }
            startFirstTrip();
        } else if (phase == 8 && ticks > 10) {
            requireBottle(false, false);
            next(32);
            server(player -> {
                int level = waterLevel(player, FIRST);
                require(level > 0, "Natural first cauldron empty");
                firstLevel = level;
                client.execute(() -> {
                    PROOF.put("firstSource", coords(FIRST));
                    PROOF.put("firstLevelBefore", level);
                    if (!SurvivalCampLiveRegression.useCampBlock(FIRST)) {
                        finish("First cauldron face inaccessible");
                    } else {
                        next(9);
                    }
                });
            });
        } else if (phase == 9 && ticks > 20) {
            requireBottle(true, true);
            next(33);
            server(player -> {
                int level = waterLevel(player, FIRST);
                require(level == firstLevel - 1, "First refill did not consume one natural water level");
                client.execute(() -> {
                    PROOF.put("firstLevelAfter", level);
                    PROOF.put("firstRefillDirty", true);
                    returnToCamp(10, false);
                });
            });
        } else if (phase == 10 && ticks > 10) {
            requireBottle(true, true);
            if (!SurvivalCampLiveRegression.useCampBlock(fire)) {
                finish("Cannot reach saved fire to boil");
                return;
            }
            next(11);
        } else if (phase == 11 && ticks > 20) {
            requireBottle(true, false);
            PROOF.put("firstBoiledClean", true);
            pendingCapture = "01-clean-water";
            next(34);
            // Thirst is seeded to 6000 on the server and synced, so the drink in phase 12 has a
            // known starting value to measure from.
            server(player -> {
                require(RefillableWaterItem.filled(player.m_21205_()) && !RefillableWaterItem.dirty(player.m_21205_()),
                        "Server water did not boil");
                int thirst = 6000;
                LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(() -> new IllegalStateException("Missing player data"));
                data.setThirst(thirst);
                LastDaysNetwork.syncLocalStats(player);
                client.execute(() -> {
                    PROOF.put("thirstBeforeCleanDrink", thirst);
                    next(12);
                });
            });
        } else if (phase == 12 && ticks > 20) {
            drink();
            next(13);
        } else if (phase == 13 && !RefillableWaterItem.filled(client.f_91074_.m_21205_())) {
            release();
            next(35);
            // After the clean drink, thirst must land between 1000 and 1040 and neither of the two
            // checked effects may be present; then the route with left=true leads to SECOND.
            server(player -> {
                LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(() -> new IllegalStateException("Missing player data"));
                int thirst = data.thirst();
                require(thirst >= 1000 && thirst <= 1040, "Clean water hydration differs: " + thirst);
                boolean healthy = !player.m_21023_(MobEffects.f_19612_) && !player.m_21023_(MobEffects.f_19604_);
                require(healthy, "Boiled water caused dirty-water effects");
                client.execute(() -> {
                    PROOF.put("thirstAfterCleanDrink", thirst);
                    PROOF.put("noDirtyWaterEffects", healthy);
                    PROOF.put("cleanDrinkBottleRetained", true);
                    startWalk(toSource(true), 14);
                });
            });
        } else if (phase == 14 && ticks > 10) {
            requireBottle(false, false);
            next(36);
            server(player -> {
                int level = waterLevel(player, SECOND);
                require(level > 0, "Second natural cauldron empty");
                secondLevel = level;
                client.execute(() -> {
                    PROOF.put("secondSource", coords(SECOND));
                    PROOF.put("secondLevelBefore", level);
                    if (!SurvivalCampLiveRegression.useCampBlock(SECOND)) {
                        finish("Second cauldron inaccessible");
                    } else {
                        next(15);
                    }
                });
            });
        } else if (phase == 15 && ticks > 20) {
            requireBottle(true, true);
            next(37);
            server(player -> {
                int level = waterLevel(player, SECOND);
                require(level == secondLevel - 1, "Reuse did not consume exactly one water level");
                client.execute(() -> {
                    PROOF.put("secondLevelAfter", level);
                    PROOF.put("bottleReused", true);
                    returnToCamp(16, true);
                });
            });
        } else if (phase == 16 && ticks > 10) {
            requireBottle(true, true);
            if (!SurvivalCampLiveRegression.useCampBlock(fire)) {
                finish("Cannot boil reused bottle");
                return;
            }
            next(17);
        } else if (phase == 17 && ticks > 20) {
            requireBottle(true, false);
            next(38);
            server(player -> {
                var inventory = SurvivalDeathLiveRegression.count(SurvivalDeathLiveRegression.stacks(player), false);
                TreeMap<String, Integer> expected = new TreeMap<>(initial);
                expected.put("minecraft:stick", expected.get("minecraft:stick") - fuelUnits);
                expected.values().removeIf(count -> count == 0);
                require(inventory.equals(expected), "Water cycle lost or added supplies: " + inventory);
                require(player.m_21205_().m_41784_().m_128471_("LastDaysStarter"), "Original bottle marker lost");
                require(player.m_284548_().m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT),
                        "Saved fire stopped before second boil");
                client.execute(() -> {
                    PROOF.put("finalInventory", inventory);
                    PROOF.put("originalBottleMarker", true);
                    PROOF.put("secondBoiledClean", true);
                    PROOF.put("fuelUnits", fuelUnits);
                    pendingCapture = "02-reused-bottle";
                    next(18);
                });
            });
        } else if (phase == 18 && pendingCapture == null) {
            finish(null);
        }
    }

    /**
     * Skips the match when the fire is already lit, going straight to the first cauldron trip.
     */
    private static void prepareIgnition() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT)) {
            startFirstTrip();
        } else {
            SurvivalCampLiveRegression.equip("lastdays:item_match");
            next(6);
        }
    }

    private static void startFirstTrip() {
        SurvivalCampLiveRegression.equip("lastdays:drink_bottle_of_water");
        startWalk(toSource(false), 8);
    }

    /**
     * Returns a new list (OUTSIDE is immutable) that ends at x 662 then x 665; left=true uses z
     * -85 beside SECOND, otherwise z -77 beside FIRST.
     */
    private static List<BlockPos> toSource(boolean left) {
        var route = new ArrayList<>(OUTSIDE);
        route.add(new BlockPos(662, 70, left ? -85 : -77));
        route.add(new BlockPos(665, 70, left ? -85 : -77));
        return route;
    }

    /**
     * Reversing the outbound route makes it start at the spot beside the cauldron where the player
     * stands and end north of the fire.
     */
    private static void returnToCamp(int next, boolean left) {
        var route = new ArrayList<>(toSource(left));
        Collections.reverse(route);
        route.add(fire.m_121945_(Direction.NORTH));
        startWalk(route, next);
    }

    /**
     * Resets all walk state and enters phase 20, where walk runs each tick until every goal is
     * reached and afterWalk takes over.
     */
    private static void startWalk(List<BlockPos> route, int next) {
        goals = route;
        goalIndex = 0;
        path = null;
        pathIndex = 0;
        planDelay = 0;
        pathRequested = false;
        afterWalk = next;
        next(20);
    }

    /**
     * Follows goals one at a time, asking the server for a node path to each and steering the
     * player along it with held keys.
     */
    private static void walk() {
        Minecraft client = Minecraft.m_91087_();
        if (goalIndex >= goals.size()) {
            stopMoving();
            next(afterWalk);
            return;
        }
        BlockPos goal = goals.get(goalIndex);
        // A goal counts as reached when this distance from the player's position to the goal point
        // is below 0.12; reaching it clears the path and restarts the tick counter.
        if (client.f_91074_.m_20182_().m_82557_(Vec3.m_82539_(goal)) < 0.12) {
            stopMoving();
            goalIndex++;
            path = null;
            pathIndex = 0;
            planDelay = 0;
            planRetries = 0;
            ticks = 0;
            return;
        }
        // Tries a nearby door every 5 ticks, so closed doors on the route do not block walking.
        if (ticks % 5 == 0) {
            SurvivalRouteLiveRegression.openNearbyDoor();
        }
        if (path == null) {
            if (pathRequested) {
                return;
            }
            SurvivalRouteLiveRegression.openNearbyDoor();
            // Waits 6 ticks before each path request, giving opened doors time to settle.
            if (++planDelay < 6) {
                return;
            }
            pathRequested = true;
            server(player -> {
                try {
                    var nodes = SurvivalDeathLiveRegression.pathTo(player, goal);
                    client.execute(() -> {
                        path = nodes;
                        pathIndex = 0;
                        pathRequested = false;
                        planRetries = 0;
                    });
                } catch (IllegalStateException failure) {
                    BlockPos origin = player.m_20183_();
                    var level = player.m_284548_();
                    var detail = Map.of(
                            "origin", coords(origin),
                            "goal", coords(goal),
                            "goalState", level.m_8055_(goal).toString(),
                            "footprint16Loaded", level.m_46832_(origin.m_7918_(-16, -16, -16), origin.m_7918_(16, 16, 16)),
                            "onGround", player.m_20096_(),
                            "entranceStep", level.m_8055_(new BlockPos(658, 69, -82)).toString());
                    client.execute(() -> {
                        PROOF.put("lastPlanFailure", detail);
                        pathRequested = false;
                        path = null;
                        planDelay = 0;
                        if (++planRetries > 20) {
                            finish(failure.toString());
                        }
                    });
                }
            });
            return;
        }
        // The path ran out before the goal was reached, so it is dropped and a new one is planned
        // after the usual delay.
        if (pathIndex >= path.size()) {
            path = null;
            pathIndex = 0;
            planDelay = 0;
            stopMoving();
            return;
        }
        Vec3 delta = path.get(pathIndex).m_82546_(client.f_91074_.m_20182_());
        // A node counts as passed when it is within 0.18 horizontally and 0.65 vertically of the
        // player.
        if (Math.hypot(delta.f_82479_, delta.f_82481_) < 0.18 && Math.abs(delta.f_82480_) < 0.65) {
            pathIndex++;
            return;
        }
        // Heading from atan2(-dx, dz) in degrees: a node straight along +z gives 0, one along +x
        // gives -90.
        client.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
        client.f_91074_.m_146926_(0);
        client.f_91066_.f_92085_.m_7249_(true);
        // The second key is held only on the ground, with the node more than 0.65 higher and
        // within 1.5 horizontally, so it triggers only at a step up.
        client.f_91066_.f_92089_.m_7249_(client.f_91074_.m_20096_()
                && delta.f_82480_ > 0.65 && Math.hypot(delta.f_82479_, delta.f_82481_) < 1.5);
    }

    private static int waterLevel(ServerPlayer player, BlockPos position) {
        var state = player.m_284548_().m_8055_(position);
        // Anything other than the layered water cauldron block reads as 0, so a cauldron emptied
        // into another block state counts as empty.
        return state.m_60713_(Blocks.f_152476_) ? state.m_61143_(LayeredCauldronBlock.f_153514_) : 0;
    }

    /**
     * The held stack must be a RefillableWaterItem of count 1 with exactly the requested filled
     * and dirty flags; otherwise it throws with the phase and the stack's tag data.
     */
    private static void requireBottle(boolean filled, boolean dirty) {
        ItemStack bottle = Minecraft.m_91087_().f_91074_.m_21205_();
        if (!(bottle.m_41720_() instanceof RefillableWaterItem) || bottle.m_41613_() != 1
                || RefillableWaterItem.filled(bottle) != filled || RefillableWaterItem.dirty(bottle) != dirty) {
            throw new IllegalStateException("Bottle state differs at phase " + phase + ": " + bottle.m_41783_());
        }
    }

    /**
     * Holds the use key and issues one main-hand use; release() undoes both once the bottle is
     * empty.
     */
    private static void drink() {
        Minecraft client = Minecraft.m_91087_();
        client.f_91066_.f_92095_.m_7249_(true);
        client.f_91072_.m_233721_(client.f_91074_, InteractionHand.MAIN_HAND);
    }

    private static void release() {
        Minecraft client = Minecraft.m_91087_();
        client.f_91066_.f_92095_.m_7249_(false);
        if (client.f_91074_ != null && client.f_91074_.m_6117_()) {
            client.f_91072_.m_105277_(client.f_91074_);
        }
    }

    private static void stopMoving() {
        Minecraft client = Minecraft.m_91087_();
        client.f_91066_.f_92085_.m_7249_(false);
        client.f_91066_.f_92089_.m_7249_(false);
    }

    /**
     * Resetting ticks here is what makes every "ticks > n" wait count from the phase change.
     */
    private static void next(int next) {
        phase = next;
        ticks = 0;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private static List<Integer> coords(BlockPos position) {
        return List.of(position.m_123341_(), position.m_123342_(), position.m_123343_());
    }

    /**
     * Wraps IOException so a missing report fails through require-style handling in the server
     * work.
     */
    private static JsonObject report(Path path) {
        try {
            return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Expects a JSON array of three integers in x, y, z order.
     */
    private static BlockPos position(JsonArray array) {
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    /**
     * Runs work on the server thread for the player found by playerId; any exception, including a
     * failed require, is sent back to the client thread as a failed finish.
     */
    private static void server(Consumer<ServerPlayer> work) {
        Minecraft client = Minecraft.m_91087_();
        client.m_91092_().execute(() -> {
            try {
                work.accept(client.m_91092_().m_6846_().m_11259_(playerId));
            } catch (Exception error) {
                client.execute(() -> finish(error.toString()));
            }
        });
    }

    /**
     * Takes at most one screenshot per pendingCapture; while a screen is open only the afterScreen
     * call captures, so the settings shot includes the screen. Clearing pendingCapture lets phases
     * 53 and 18 move on.
     */
    public static void rendered(boolean afterScreen) {
        if (!ENABLED || finished || pendingCapture == null || Minecraft.m_91087_().f_91080_ != null && !afterScreen) {
            return;
        }
        try {
            Files.createDirectories(OUT);
            try (NativeImage shot = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                shot.m_85066_(OUT.resolve(pendingCapture + ".png"));
            }
            pendingCapture = null;
        } catch (Exception error) {
            finish("Capture failed: " + error);
        }
    }

    /**
     * Runs once because of the finished flag; it releases keys, records the final state and writes
     * the report, logging a write failure instead of throwing, then always makes the closing
     * client call.
     */
    private static void finish(String error) {
        if (finished) {
            return;
        }
        finished = true;
        release();
        stopMoving();
        Minecraft client = Minecraft.m_91087_();
        try {
            Files.createDirectories(OUT);
            PROOF.put("passed", error == null);
            PROOF.put("error", error);
            PROOF.put("phase", phase);
            PROOF.put("clientTicks", totalTicks);
            PROOF.put("initialInventory", initial);
            PROOF.put("fuelUnits", fuelUnits);
            if (client.f_91074_ != null) {
                PROOF.put("position", client.f_91074_.m_20182_().toString());
                PROOF.put("goalIndex", goalIndex);
                if (goals != null && goalIndex < goals.size()) {
                    PROOF.put("currentGoal", coords(goals.get(goalIndex)));
                    PROOF.put("goalBlock", client.f_91073_.m_8055_(goals.get(goalIndex)).toString());
                }
            }
            PROOF.put("method", "Saved starter bottle, two natural apartment cauldrons and owned camp; native walking/doors/drinking/refill/fuel/ignition/boiling/reuse; regular automatic threats explicitly disabled through the owner setting screen, own late threats already disabled in the saved functional scenario; only thirst seeded to measure hydration; no items added, teleport or terrain clearing");
            // A reload run writes its own file so the result.json it was compared against stays
            // unchanged for later runs.
            Files.writeString(OUT.resolve(RELOAD ? "reload-result.json" : "result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(PROOF));
        } catch (Exception writeError) {
            LastDaysMod.LOGGER.error("Water acceptance report failed", writeError);
        }
        client.m_91395_();
    }
}
