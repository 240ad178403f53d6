/*
 * Runs a one-shot spawn audit on a test server when the lastdays.infectedPulseAudit system
 * property names a report file. The first end-of-tick validates the fixture and game rules, then
 * places a fake player on the surface above world spawn. From then on the join handler logs each
 * infected entity entering a server level, with its distance and bearing from that player. After
 * 640 to 1240 further ticks the tick handler writes births, living infected and rule values as
 * pretty-printed JSON, discards the anchor and calls server.m_7570_(false). Both handlers share
 * the static state, and the done flag stops both afterwards.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.LastDaysMod;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class InfectedPulseAudit {
    /** Report path; the audit only runs when this property is set. */
    private static final String OUTPUT = System.getProperty("lastdays.infectedPulseAudit");

    /**
     * Null until the setup tick. Once set, births start being recorded and later ticks skip the
     * setup branch.
     */
    private static FakePlayer anchor;
    /**
     * Game time at which the anchor was placed, reported as start.
     */
    private static long started;
    /**
     * Counts end-of-tick events after setup only; the setup tick itself is not counted.
     */
    private static int ticks;
    /**
     * Set once a report is attempted, so neither handler does anything afterwards, even when the
     * audit failed.
     */
    private static boolean done;
    private static final List<Map<String, Object>> births = new ArrayList<>();

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Ignores client-side levels, non-infected entities, and joins that happen before the
        // anchor exists or after the report.
        if (OUTPUT == null || done || anchor == null
                || event.getLevel().f_46443_
                || !(event.getEntity() instanceof InfectedEntity mob)) {
            return;
        }
        // Unit direction from anchor to mob. Compared with the view vector, lookDot is 1 dead
        // ahead, 0 to the side and -1 directly behind.
        Vec3 delta = mob.m_20182_().m_82546_(anchor.m_20182_()).m_82541_();
        Vec3 look = anchor.m_20154_();
        // Record where each infected appeared relative to the anchor and its view.
        births.add(Map.of(
                "type", BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString(),
                "pos", new double[]{mob.m_20185_(), mob.m_20186_(), mob.m_20189_()},
                "distance", Math.sqrt(anchor.m_20280_(mob)),
                "lookDot", look.m_82526_(delta),
                "unobstructedLine", anchor.m_142582_(mob),
                "time", event.getLevel().m_46467_(),
                "daytime", event.getLevel().m_46461_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work happens once per server tick, in the END phase.
        if (OUTPUT == null || done || event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel world = server.m_129783_();
        // Only runs inside a disposable fixture directory carrying the marker file.
        Path root = Path.of("").toAbsolutePath().normalize();
        // Checked outside the try, so a wrong directory throws out of the handler, writes no
        // report and leaves done false.
        if (!root.getFileName().toString().startsWith("infected-pulse-audit-")
                || !Files.exists(root.resolve(".owned-infected-pulse"))) {
            throw new IllegalStateException("Refuses non-fixture infected pulse");
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        try {
            // The marker text must match exactly, trailing newline included.
            require(Files.readString(root.resolve(".owned-infected-pulse")).equals("Disposable native infected pulse audit\n"),
                    "Wrong marker");
            require(server.m_7416_() == 0, "No real players allowed in fixture");

            // Setup branch: it runs on the first audited tick, requires the spawn interval rule to
            // equal 20, and returns without counting a tick.
            if (anchor == null) {
                require(LastDaysRules.enabled(world), "Expected ordinary configured server preset");
                require(LastDaysRules.rules(world).m_46215_(LastDaysRules.INFECTED_SPAWN_SECONDS) == 20,
                        "Default spawn interval changed");
                // The anchor stands in the spawn column at the MOTION_BLOCKING_NO_LEAVES height,
                // that is, on top of the highest motion-blocking non-leaf block.
                BlockPos spawn = world.m_220360_();
                BlockPos at = new BlockPos(spawn.m_123341_(),
                        world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                spawn.m_123341_(), spawn.m_123343_()),
                        spawn.m_123343_());
                anchor = new FakePlayer(world, new GameProfile(new UUID(0L, 0L), "PulseAnchor"));
                anchor.m_143403_(GameType.SURVIVAL);
                anchor.m_146884_(Vec3.m_82539_(at));
                anchor.m_146922_(0.0f);
                anchor.m_146926_(0.0f);
                world.m_8834_(anchor);
                started = world.m_46467_();
                return;
            }
            // Waits at least 640 ticks (32 seconds at 20 ticks per second, so at least one
            // 20-second interval) and, while nothing has been logged, up to 1240 ticks. A first
            // birth at tick 300 ends the audit at tick 640; no birth at all ends it at 1240 with
            // passed false.
            if (++ticks < 640 || (births.isEmpty() && ticks < 1240)) {
                return;
            }
            result.put("ticks", ticks);
            result.put("playerPos", new double[]{anchor.m_20185_(), anchor.m_20186_(), anchor.m_20189_()});
            result.put("start", started);
            result.put("end", world.m_46467_());
            result.put("daytime", world.m_46461_());
            result.put("intervalSeconds", LastDaysRules.rules(world).m_46215_(LastDaysRules.INFECTED_SPAWN_SECONDS));
            result.put("localLimit", LastDaysRules.rules(world).m_46215_(LastDaysRules.INFECTED_LOCAL_LIMIT));
            result.put("worldLimit", LastDaysRules.rules(world).m_46215_(LastDaysRules.INFECTED_WORLD_LIMIT));
            result.put("births", births);
            // Living state of the infected entities still in this level at report time, listed
            // beside the birth log.
            ArrayList<Map<String, Object>> present = new ArrayList<>();
            for (Entity mob : world.m_8583_()) {
                if (mob instanceof InfectedEntity infected) {
                    present.add(Map.of(
                            "type", BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString(),
                            "alive", mob.m_6084_(), "burning", mob.m_6060_(),
                            "health", infected.m_21223_()));
                }
            }
            result.put("present", present);
            // One recorded birth is enough to pass; the limit values are reported but not checked.
            result.put("passed", !births.isEmpty());
            result.put("scope", "Bounded640..1240 real server ticks at default20-second interval in untouched generated flat daytime field. One staged FakePlayer anchor; no mob commands, manual spawn calls, item grants, terrain edits or time jumps. Not a real-client encounter or PNW survival route.");
        } catch (Exception error) {
            result.put("passed", false);
            result.put("error", error.toString());
            LastDaysMod.LOGGER.error("Infected pulse audit failed", error);
        }
        // Marked done before cleanup and writing, so a failing write cannot start the audit again
        // on the next tick.
        done = true;
        if (anchor != null) {
            world.m_143261_(anchor, Entity.RemovalReason.DISCARDED);
        }
        try {
            Path p = Path.of(OUTPUT);
            Files.createDirectories(p.toAbsolutePath().getParent());
            Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (Exception error) {
            throw new RuntimeException(error);
        } finally {
            // Runs even when the write throws; the wrapped RuntimeException still propagates
            // afterwards.
            server.m_7570_(false);
        }
    }

    /**
     * The thrown exception is caught by tick's catch block and recorded in the report.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }
}
