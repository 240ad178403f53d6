/*
 * Runs a one-time live check of a new client joining a dedicated server. Calls to tick advance it
 * step by step, and its static fields carry state between calls. The phase counter goes from 0 to
 * 6: connecting, checking the starter state, walking to the goal that findGoal picks, equipping
 * and using the water bottle, and a final inventory comparison. Evidence goes into proof, which is
 * handed to done on success. Any exception or timeout ends the run through fail.
 */
package com.torvatia.lastdays.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.item.RefillableWaterItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** Starter-area client check. It performs only normal menu, walking and drinking actions. */
public final class StartAreaLiveProbe {
    private static int phase;
    /**
     * Counts ticks since the last phase change. next resets it to 0, so each ticks > N guard is a
     * delay within a phase, and the timeout also restarts for each phase.
     */
    private static int ticks;
    private static boolean finished;
    private static Vec3 start;
    private static Vec3 goal;
    /**
     * Insertion order is kept, so the map given to done lists values in the order they were
     * recorded.
     */
    private static final Map<String, Object> proof = new LinkedHashMap<>();

    private StartAreaLiveProbe() {
    }

    public static void tick(String role, Path out, Consumer<Map<String, Object>> done,
            Consumer<String> fail) {
        // Once the run has succeeded or failed, every later call returns at once.
        if (finished) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ticks++;
        try {
            // Phase 1 covers connecting and joining and allows 2400 ticks. Every other phase fails
            // after 600.
            require(ticks < (phase == 1 ? 2400 : 600), "Short start check timeout phase=" + phase);
            if (mc.f_91080_ instanceof DisconnectedScreen) {
                throw new IllegalStateException(mc.f_91080_.m_142562_().getString());
            }
            // The port comes from start-ready.json under out, so that file must exist once this
            // branch runs, or the read throws and the run fails.
            if (phase == 0 && ticks > 40 && mc.f_91080_ instanceof TitleScreen && mc.m_91265_() == null) {
                JsonObject ready = JsonParser.parseString(Files.readString(out.resolve("start-ready.json")))
                        .getAsJsonObject();
                String address = "127.0.0.1:" + ready.get("port").getAsInt();
                ConnectScreen.m_278792_(mc.f_91080_, mc, ServerAddress.m_171864_(address),
                        new ServerData("Owned start check", address, true), false);
                next(1);
            } else if (phase == 1 && mc.f_91074_ != null && mc.f_91073_ != null
                    && ClientWorldSettings.received() && ticks > 40) {
                // Fails unless m_91092_ is null and the received settings deny editing, have
                // enabled set and have destruction unset.
                require(mc.m_91092_() == null && !ClientWorldSettings.canEdit()
                        && ClientWorldSettings.bool("enabled") && !ClientWorldSettings.bool("destruction"),
                        "Expected remote protected survival without operator rights");
                start = mc.f_91074_.m_20182_();
                require(Math.hypot(start.f_82479_, start.f_82481_) < 128.0, "Player did not appear near ordinary world spawn");
                Map<String, Integer> inventory = SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_);
                // The inventory must equal exactly these three ids, each with count 1. Any extra
                // item or other count fails.
                require(inventory.equals(Map.of(
                        "lastdays:drink_bottle_of_water", 1,
                        "lastdays:food_heinz_beans", 1,
                        "lastdays:item_rag", 1)),
                        "Unexpected ordinary starter supplies: " + inventory);
                proof.put("initialInventory", inventory);
                proof.put("start", point(start));
                proof.put("uuid", mc.f_91074_.m_20148_().toString());
                proof.put("profile", mc.f_91074_.m_36316_().getName());
                proof.put("remoteClient", true);
                proof.put("canEdit", false);
                goal = findGoal();
                proof.put("goal", point(goal));
                next(2);
            } else if (phase == 2) {
                Vec3 delta = goal.m_82546_(mc.f_91074_.m_20182_());
                // 0.16 is 0.4 squared. Once the m_165925_ value of the remaining offset drops
                // below it, the key is released and the distance from start is checked with
                // m_82557_.
                if (delta.m_165925_() < 0.16) {
                    mc.f_91066_.f_92085_.m_7249_(false);
                    require(mc.f_91074_.m_20182_().m_82557_(start) >= 16.0, "Native walk too short");
                    proof.put("walkEnd", point(mc.f_91074_.m_20182_()));
                    proof.put("healthAfterWalk", mc.f_91074_.m_21223_());
                    next(3);
                } else {
                    // Steers each tick with a yaw of atan2(-x, z) of the remaining offset, in
                    // degrees. For example, an offset along +z gives 0 and one along +x gives -90.
                    mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
                    mc.f_91074_.m_146926_(0.0F);
                    mc.f_91066_.f_92085_.m_7249_(true);
                }
            } else if (phase == 3 && ticks > 10) {
                SurvivalCampLiveRegression.equip("lastdays:drink_bottle_of_water");
                next(4);
            } else if (phase == 4 && ticks > 10) {
                mc.f_91066_.f_92095_.m_7249_(true);
                mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
                next(5);
            } else if (phase == 5) {
                // The use key is pressed again every tick until RefillableWaterItem.filled reports
                // the held stack empty. Only then is it released, and m_105277_ is called if
                // m_6117_ is still true.
                mc.f_91066_.f_92095_.m_7249_(true);
                if (!RefillableWaterItem.filled(mc.f_91074_.m_21205_())) {
                    mc.f_91066_.f_92095_.m_7249_(false);
                    if (mc.f_91074_.m_6117_()) {
                        mc.f_91072_.m_105277_(mc.f_91074_);
                    }
                    proof.put("starterBottleRetainedEmpty", true);
                    proof.put("thirstAfterDrink", ClientPlayerData.thirst());
                    MultiplayerSettingsLiveRegression.capture(role + "-ordinary-start");
                    next(6);
                }
            } else if (phase == 6 && ticks > 20) {
                Map<String, Integer> inventory = SurvivalRouteLiveRegression.inventory(mc.f_91074_.m_150109_().f_35974_);
                // Compares the current inventory with the stored initial map using equals, so the
                // drink must leave the same ids and counts.
                require(inventory.equals(proof.get("initialInventory")),
                        "Short walk/drink lost or added supplies");
                proof.put("finalInventory", inventory);
                proof.put("nativeInventoryWithTags", MultiplayerLootProbe.clientInventory());
                proof.put("passed", true);
                proof.put("method", "New profile, ordinary dedicated spawn, at least four metres of native "
                        + "walking and actual use of configured starter bottle; no teleport, give, hunger/trauma/time "
                        + "edits; food availability only, not replenishment or night acceptance");
                finished = true;
                done.accept(proof);
            }
        } catch (Exception error) {
            // Releases both held keys so the player stops moving and using items after any failed
            // require, timeout or other exception.
            finished = true;
            mc.f_91066_.f_92085_.m_7249_(false);
            mc.f_91066_.f_92095_.m_7249_(false);
            fail.accept(error.toString());
        }
    }

    /**
     * Scans block offsets from -7 to 7 on both axes around the player, at the same height, and
     * targets block centres. A candidate is kept when the m_165925_ value of its offset from start
     * is between 25 and 49. Each of 24 evenly spaced samples on the straight line must also pass
     * the three world checks, with the player's box shifted to that sample. The candidate nearest
     * to start by m_82557_ wins, and an empty list throws.
     */
    private static Vec3 findGoal() {
        Minecraft mc = Minecraft.m_91087_();
        ArrayList<Vec3> candidates = new ArrayList<>();
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                BlockPos p = mc.f_91074_.m_20183_().m_7918_(dx, 0, dz);
                Vec3 point = Vec3.m_82539_(p);
                Vec3 delta = point.m_82546_(start);
                if (delta.m_165925_() < 25.0 || delta.m_165925_() > 49.0) {
                    continue;
                }
                boolean clear = true;
                for (int step = 1; step <= 24; step++) {
                    // step / 24.0 runs from about 0.042 up to 1.0, so the last sample is the
                    // candidate itself.
                    Vec3 sample = start.m_82549_(delta.m_82490_(step / 24.0));
                    BlockPos feet = BlockPos.m_274446_(sample);
                    if (!mc.f_91073_.m_46805_(feet) || !mc.f_91073_.m_8055_(feet.m_7495_())
                            .m_60783_(mc.f_91073_, feet.m_7495_(), Direction.UP)
                            || !mc.f_91073_.m_45756_(mc.f_91074_,
                                    mc.f_91074_.m_20191_().m_82383_(sample.m_82546_(start)))) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    candidates.add(point);
                }
            }
        }
        require(!candidates.isEmpty(), "No short safe flat walk near spawn");
        candidates.sort(Comparator.comparingDouble(p -> p.m_82557_(start)));
        return candidates.get(0);
    }

    private static List<Double> point(Vec3 p) {
        return List.of(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    private static void next(int value) {
        phase = value;
        ticks = 0;
    }

    /**
     * Every check fails through this exception, including the one in findGoal. tick catches it and
     * forwards it to fail.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }
}
