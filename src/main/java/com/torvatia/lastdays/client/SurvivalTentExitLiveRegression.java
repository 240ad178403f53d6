/*
 * Runs a scripted in-game check, one client tick at a time, through numbered phases kept in static
 * fields. It verifies the world and the saved camp, schedules night, uses the tent, and waits for
 * sleep and then morning. It then checks the wake position, plans and walks a route away, and
 * compares inventory and health. Server-side checks run through server() and hand their results
 * back through client(), so phase changes and report entries happen on the client executor.
 * Screenshots are requested by setting capture, which rendered() clears once the image is written.
 * finish() writes result.json a single time.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.CampData;
import com.torvatia.lastdays.gameplay.CampRules;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SpawnSafety;
import com.torvatia.lastdays.gameplay.TentExit;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sleeps through native night in the saved owned tent, checks that the wake
 * position lies outside the tent, walks away along a planned route with the
 * keyboard, and captures both the clear landing and the walk away. Only night
 * is scheduled for native sleep.
 */
public final class SurvivalTentExitLiveRegression {
    /**
     * Read once at class load; when false, tick() and rendered() return immediately.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("lastdays.survivalTentExitLiveRegression");
    /**
     * Screenshots and result.json are written here; a relative value resolves against the working
     * directory.
     */
    private static final Path OUT = Path.of(
            System.getProperty("lastdays.survivalTentExitCaptureDir", "survival-tent-exit-live"));
    /**
     * Insertion-ordered, so result.json lists keys in the order they were recorded, with finish()
     * adding its entries last.
     */
    private static final Map<String, Object> PROOF = new LinkedHashMap<>();
    /**
     * Waypoints of the chosen route, set only when phase 5 succeeds.
     */
    private static List<Vec3> path;
    /**
     * Item counts before sleeping; phase 7 compares the map with equals, so any changed, added or
     * missing entry fails.
     */
    private static Map<String, Integer> initial;
    private static BlockPos tent;
    private static UUID playerId;
    private static float health;
    private static int phase;
    private static int ticks;
    private static int totalTicks;
    /**
     * Next waypoint to reach; also reported as pathNodesCompleted.
     */
    private static int index;
    private static boolean finished;
    /**
     * Latches the first tick the player is seen sleeping, so phase 3 advances only after a sleep
     * followed by a wake, not before sleep begins.
     */
    private static boolean sleepSeen;
    /**
     * Name of the pending screenshot; while non-null, phases 6 and 9 do not advance.
     */
    private static String capture;

    private SurvivalTentExitLiveRegression() {}

    /**
     * Any exception from a phase becomes a failed report carrying the exception text; once
     * finished, nothing runs again.
     */
    public static void tick() {
        if (!ENABLED || finished) return;
        try {
            advance();
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void advance() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before counting ticks, so the timeout only runs while player, level and server
        // all exist.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        Path root = mc.m_91092_().m_129843_(LevelResource.f_78182_)
                .toAbsolutePath().normalize();
        // Checked on every tick, before any world state is read or changed.
        require(root.getFileName().toString().equals("LastDays Survival Acceptance"),
                "Refused another world");
        mc.f_91066_.f_92126_ = false;
        totalTicks++;
        ticks++;
        // The 1,200-tick budget spans all phases, because totalTicks is never reset.
        if (totalTicks >= 1_200 || !mc.f_91074_.m_6084_()) {
            throw new IllegalStateException("Tent exit timeout or death at phase " + phase);
        }

        // After 40 settling ticks, the marker must match exactly, including its trailing newline,
        // and the camp result is read from a sibling directory of the working directory.
        if (phase == 0 && ticks > 40) {
            require(Files.readString(root.resolve(".lastdays-acceptance"))
                            .equals("Owned seed-0 copy of build/survival-acceptance/baseline\n"),
                    "Missing ownership marker");
            JsonObject camp = JsonParser.parseString(Files.readString(Path.of(
                    "../survival-camp-live-captures/result.json"))).getAsJsonObject();
            require(camp.get("passed").getAsBoolean(), "Accepted saved camp required");
            JsonArray tentCoords = camp.getAsJsonArray("tent");
            tent = new BlockPos(tentCoords.get(0).getAsInt(),
                    tentCoords.get(1).getAsInt(), tentCoords.get(2).getAsInt());
            playerId = mc.f_91074_.m_20148_();
            // Moving to phase 1 before queuing server work stops this branch from re-running while
            // the task is pending; phase 1 has no branch, so it just waits for the callback.
            next(1);
            server(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(playerId);
                ServerLevel world = player.m_284548_();
                require(world.m_7328_() == 0L && !player.m_7500_() && !player.m_5833_()
                                && LastDaysRules.enabled(world) && !LastDaysRules.building(world),
                        "Expected saved protected survival city");
                require(world.m_46805_(tent) && CampData.get(world).ownedBy(
                                world, tent, playerId, CampRules.id(world.m_8055_(tent))),
                        "Saved own tent required");
                initial = SurvivalDeathLiveRegression.count(
                        SurvivalDeathLiveRegression.stacks(player), false);
                health = player.m_21223_();
                // 13,000 modulo 24,000 is at least 12,000, so the morning test in phase 3 is false
                // until the day time wraps.
                world.m_8615_(13_000L);
                world.m_46465_();
                client(() -> {
                    mc.f_91066_.f_92090_.m_7249_(true);
                    next(2);
                });
            });
        } else if (phase == 2 && ticks > 10) {
            // Returns false, rather than throwing, when the tent cannot be used; that fails the
            // run.
            require(SurvivalCampLiveRegression.useCampBlock(tent),
                    "Native tent interaction cannot reach camp");
            next(3);
        } else if (phase == 3) {
            if (mc.f_91074_.m_5803_()) sleepSeen = true;
            // Morning means day time modulo 24,000 below 12,000; for example 25,000 gives 1,000
            // and passes. Otherwise the phase gets 240 ticks.
            if (sleepSeen && !mc.f_91074_.m_5803_()
                    && mc.f_91073_.m_46468_() % 24_000L < 12_000L) {
                mc.f_91066_.f_92090_.m_7249_(false);
                next(4);
            } else require(ticks < 240, "Native sleep failed");
        } else if (phase == 4 && ticks > 40) {
            // Set before queuing, for the same reason as phase 1; phase 5 has no branch.
            next(5);
            server(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(playerId);
                ServerLevel world = player.m_284548_();
                // Only the wake box against the tent footprint is checked here; the world
                // predicate covers the body's surroundings.
                AABB bounds = TentExit.footprint(world.m_8055_(tent), tent);
                require(outside(player.m_20191_(), bounds) && world.m_45786_(player),
                        "Wake body intersects visible tent or terrain");
                require(tent.equals(player.m_8961_()), "Camp respawn lost");
                Vec3 wake = player.m_20182_();
                // A temporary NPC placed at the wake point serves only to compute routes; the
                // finally block discards it whether or not a route is found.
                HumanNpc planner = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world);
                planner.m_146884_(wake);
                planner.m_6853_(true);
                try {
                    // Searches square rings of radius 2 to 4 at the player's height, keeping only
                    // cells whose larger offset equals the radius, giving 16, 24 and 32 cells (72
                    // candidates). The first candidate, ordered by dx then dz, that passes every
                    // check wins.
                    for (int radius = 2; radius <= 4; radius++) {
                        for (int dx = -radius; dx <= radius; dx++) {
                            for (int dz = -radius; dz <= radius; dz++) {
                                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                                BlockPos goal = player.m_20183_().m_7918_(dx, 0, dz);
                                if (!SpawnSafety.safeAt(world, goal)
                                        || !world.m_46832_(player.m_20183_(), goal)) continue;
                                net.minecraft.world.level.pathfinder.Path route =
                                        planner.m_21573_().m_7864_(goal, 0);
                                // The route must exist and pass its own flag check before its
                                // nodes are examined.
                                if (route == null || !route.m_77403_()) continue;
                                ArrayList<Vec3> nodes = new ArrayList<>();
                                boolean clear = true;
                                for (int n = 0; n < route.m_77398_(); n++) {
                                    Node node = route.m_77375_(n);
                                    // Each waypoint sits at the node's block centre horizontally,
                                    // at the floor height the walk evaluator reports for that
                                    // block.
                                    Vec3 point = new Vec3(node.f_77271_ + 0.5,
                                            WalkNodeEvaluator.m_77611_(world, new BlockPos(
                                                    node.f_77271_, node.f_77272_, node.f_77273_)),
                                            node.f_77273_ + 0.5);
                                    // Places the player's bounding dimensions at each waypoint; a
                                    // single overlap with the tent footprint discards the whole
                                    // route.
                                    if (!outside(player.m_6095_().m_20680_().m_20393_(point),
                                            bounds)) {
                                        clear = false;
                                        break;
                                    }
                                    nodes.add(point);
                                }
                                // At least two waypoints are required; shorter routes move on to
                                // the next candidate.
                                if (clear && nodes.size() >= 2) {
                                    client(() -> {
                                        PROOF.put("wakeOutsideTent", true);
                                        PROOF.put("wakePosition", List.of(wake.f_82479_, wake.f_82480_, wake.f_82481_));
                                        PROOF.put("tent", List.of(tent.m_123341_(), tent.m_123342_(), tent.m_123343_()));PROOF.put("morningDayTime", world.m_46468_());
                                        capture = "00-wake-clear";
                                        path = nodes;
                                        next(6);
                                    });
                                    // Leaves the server task without reaching the throw below; the
                                    // finally block still removes the planner.
                                    return;
                                }
                            }
                        }
                    }
                    // Reached only when all 72 candidates fail.
                    throw new IllegalStateException("No loaded safe walking route away from tent");
                } finally {
                    planner.m_146870_();
                }
            });
        } else if (phase == 6 && capture == null) {
            // After the last waypoint, both held bindings are released before the settle phase.
            if (index >= path.size()) {
                mc.f_91066_.f_92085_.m_7249_(false);
                mc.f_91066_.f_92089_.m_7249_(false);
                next(7);
                return;
            }
            Vec3 delta = path.get(index).m_82546_(mc.f_91074_.m_20182_());
            // A waypoint counts as reached within 0.30 horizontally and 0.65 vertically; for delta
            // (0.2, 0.5, 0.1), hypot is about 0.224, so the index advances and the player is not
            // steered that tick.
            if (Math.hypot(delta.f_82479_, delta.f_82481_) < 0.30
                    && Math.abs(delta.f_82480_) < 0.65) {
                index++;
                return;
            }
            // Yaw from atan2(-dx, dz) in degrees: delta (0, 0, 1) gives 0, and delta (1, 0, 0)
            // gives -90.
            mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
            mc.f_91074_.m_146926_(0.0F);
            mc.f_91066_.f_92085_.m_7249_(true);
            // The second binding is held only when the player flag passes and the waypoint is more
            // than 0.65 higher and less than 1.5 away horizontally.
            mc.f_91066_.f_92089_.m_7249_(mc.f_91074_.m_20096_() && delta.f_82480_ > 0.65
                    && Math.hypot(delta.f_82479_, delta.f_82481_) < 1.5);
        } else if (phase == 7 && ticks > 30) {
            next(8);
            server(() -> {
                ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(playerId);
                Map<String, Integer> inventory = SurvivalDeathLiveRegression.count(
                        SurvivalDeathLiveRegression.stacks(player), false);
                // The wake point is rebuilt from the list stored in phase 5, read back through
                // Number.
                List<?> wakeValues = (List<?>) PROOF.get("wakePosition");
                Vec3 wake = new Vec3(((Number) wakeValues.get(0)).doubleValue(),
                        ((Number) wakeValues.get(1)).doubleValue(),
                        ((Number) wakeValues.get(2)).doubleValue());
                // The distance measure from the wake point must exceed 1.0, and the body must
                // again clear the footprint.
                require(player.m_20182_().m_82557_(wake) > 1.0
                                && outside(player.m_20191_(),
                                TentExit.footprint(player.m_284548_().m_8055_(tent), tent))
                                && player.m_284548_().m_45786_(player),
                        "Native walking did not leave camp safely");
                // The 0.1 tolerance means an initial 20.0 passes with 19.95 and fails with 19.85.
                require(inventory.equals(initial) && player.m_21223_() >= health - 0.1,
                        "Exit lost supplies or caused injury");
                client(() -> {
                    PROOF.put("initialInventory", initial);
                    PROOF.put("finalInventory", inventory);
                    PROOF.put("initialHealth", health);
                    PROOF.put("finalHealth", player.m_21223_());
                    PROOF.put("finalPosition", List.of(player.m_20185_(), player.m_20186_(), player.m_20189_()));PROOF.put("walkingPassed", true);
                    capture = "01-walked-away";
                    next(9);
                });
            });
        } else if (phase == 9 && capture == null) finish(null);
    }

    private static boolean outside(AABB body, AABB bounds) {
        // Compares only x and z, so boxes separated only vertically still count as overlapping.
        // Touching faces count as outside, because the comparisons use <= and >=.
        return body.f_82291_ <= bounds.f_82288_ || body.f_82288_ >= bounds.f_82291_
                || body.f_82293_ <= bounds.f_82290_ || body.f_82290_ >= bounds.f_82293_;
    }
    private static void client(Runnable work) {
        // Queued on the client executor and skipped if the run has already finished; exceptions
        // end the run.
        Minecraft.m_91087_().execute(() -> { try { if (!finished) work.run(); }
            catch (Exception error) { finish(error.toString()); } });
    }
    private static void server(Runnable work) {
        // Errors on the server are routed back through client(), so finish() runs on the client
        // side.
        Minecraft.m_91087_().m_91092_().execute(() -> { try { work.run(); }
            catch (Exception error) { client(() -> finish(error.toString())); } });
    }
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
    private static void next(int value) {
        phase = value;
        ticks = 0;
    }

    public static void rendered(boolean afterScreen) {
        // When that client field is non-null, capture happens only on the call with afterScreen
        // set.
        if (!ENABLED || finished || capture == null
                || (Minecraft.m_91087_().f_91080_ != null && !afterScreen)) return;
        try {
            Files.createDirectories(OUT);
            try (NativeImage shot = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                shot.m_85066_(OUT.resolve(capture + ".png"));
            }
            // Cleared only after a successful write, so waiting phases never advance past a failed
            // capture, which ends the run instead.
            capture = null;
        } catch (Exception error) { finish(error.toString()); }
    }

    private static void finish(String error) {
        // The guard makes repeated calls harmless, including a server error arriving after
        // completion.
        if (finished) return;
        finished = true;
        Minecraft mc = Minecraft.m_91087_();
        // The three bindings the script may hold are released on every outcome.
        mc.f_91066_.f_92090_.m_7249_(false);
        mc.f_91066_.f_92085_.m_7249_(false);
        mc.f_91066_.f_92089_.m_7249_(false);
        try {
            Files.createDirectories(OUT);
            PROOF.put("passed", error == null);
            PROOF.put("error", error);
            PROOF.put("phase", phase);
            PROOF.put("clientTicks", totalTicks);
            PROOF.put("sleepSeen", sleepSeen);
            PROOF.put("pathNodesCompleted", index);
            PROOF.put("method", "Saved own city tent and supplies; only night scheduled; native sneak/interaction/sleep and keyboard walking; wake relocation belongs to production tent logic, no fixture teleport or terrain edits");
            Files.writeString(OUT.resolve("result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(PROOF));
        } catch (Exception writeError) {
            // A failed write is only logged; the final client call below still runs.
            LastDaysMod.LOGGER.error("Tent exit report failed", writeError);
        }
        mc.m_91395_();
    }
}
