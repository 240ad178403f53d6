/*
 * Records infected mobs that the server finalizes with the NATURAL spawn type in the fixture save,
 * and keeps those that then join a level. A staged client tick machine then runs: after login it
 * waits 80 ticks, checks survival mode and the block underfoot, and asks for a screenshot. Next it
 * waits for a joined natural mob in sight, turns the camera toward it, asks for a second
 * screenshot and ends. The tick handler sets `capture` to a file name, and the GUI render handler
 * writes that frame and clears the field, so stage 3 can only end once the second picture is
 * saved. finish runs once, writes result.json and calls m_91395_ on the client.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.entity.InfectedEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Disposable native capture of one ordinary natural daytime infected encounter. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeDaytimeEncounterProbe {
    /**
     * Read once at class load by Boolean.getBoolean, so every handler stays idle unless the
     * property is set to "true", in any letter case.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("lastdays.nativeDaytimeEncounterProbe");
    /**
     * A relative default resolves against the process working directory.
     */
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeDaytimeEncounterCaptureDir", "build/daytime-encounter"));
    /**
     * guard compares this text with the last path element of the server's world folder.
     */
    private static final String FIXTURE = System.getProperty(
            "lastdays.nativeDaytimeEncounterFixture",
            "LastDays Daytime Encounter Fixture");
    /**
     * Keyed by mob UUID and filled by natural. Concurrent maps are used because the spawn and join
     * handlers and the client tick may run on different threads.
     */
    private static final Map<UUID, Map<String, Object>> NATURAL =
            new ConcurrentHashMap<>();
    /**
     * Holds the subset of NATURAL whose mobs also reached the join event. Stage 1 only targets
     * these mobs, and the report prints this map.
     */
    private static final Map<UUID, Map<String, Object>> JOINED =
            new ConcurrentHashMap<>();
    /**
     * Set during screen init and consumed, at most once, by the next tick.
     */
    private static net.minecraft.client.gui.screens.Screen pendingConfirmation;
    /**
     * Taken at class load, so the 150 s wall-clock limit counts from loading, not from login.
     */
    private static final long START = System.nanoTime();
    /**
     * elapsed counts every enabled END tick, including those before a world exists, while ticks
     * restarts at zero in each stage.
     */
    private static int elapsed;
    private static int ticks;
    private static int stage;
    private static int captures;
    private static boolean done;
    /**
     * A non-null value means a screenshot is owed under this file name. rendered saves it and
     * clears the field.
     */
    private static String capture;
    private static UUID observed;
    private static Vec3 initial;
    private static float initialHealth;
    private static String initialSupport;

    @SubscribeEvent
    public static void natural(MobSpawnEvent.FinalizeSpawn event) {
        // The server lookup must be non-null before guard can read its world folder.
        if (!ENABLED || done || event.getSpawnType() != MobSpawnType.NATURAL
                || !(event.getEntity() instanceof InfectedEntity mob)
                || event.getLevel().m_6018_().m_7654_() == null) return;
        var server = event.getLevel().m_6018_().m_7654_();
        if (!guard(server)) return;
        // Map.of gives an immutable record and would throw on a null value.
        NATURAL.put(mob.m_20148_(), Map.of(
                "spawnReason", event.getSpawnType().name(),
                "time", mob.m_9236_().m_46467_(),
                "daytime", mob.m_9236_().m_46461_(),
                "position", new double[]{mob.m_20185_(), mob.m_20186_(), mob.m_20189_()}));
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // A mob that joins without an earlier NATURAL record is ignored, so only naturally spawned
        // infected become targets.
        if (!ENABLED || done || event.getLevel().f_46443_
                || !(event.getEntity() instanceof InfectedEntity mob)) return;
        var birth = NATURAL.get(mob.m_20148_());
        if (birth != null) JOINED.put(mob.m_20148_(), birth);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        elapsed++;
        // 2,200 ticks is about 110 s at 20 ticks per second, and 150_000_000_000 ns is 150 s;
        // whichever limit is reached first ends the run as a failure.
        if (elapsed > 2_200 || System.nanoTime() - START > 150_000_000_000L) {
            finish("Bounded observation timed out at stage" + stage);
            return;
        }
        try {
            // The field is cleared before checking, so each confirmation screen gets one attempt.
            // The child list is copied because pressing a button can replace the screen's
            // children.
            if (pendingConfirmation != null) {
                var pending = pendingConfirmation;
                pendingConfirmation = null;
                if (mc.f_91080_ != pending) return;
                for (var child : java.util.List.copyOf(pending.m_6702_())) {
                    if (child instanceof net.minecraft.client.gui.components.Button button
                            && button.m_6035_().getString().equals(
                            net.minecraft.network.chat.CommonComponents.f_130659_.getString())) {
                        button.m_5691_();
                        return;
                    }
                }
                return;
            }
            // Nothing advances until the player, the level and the integrated server all exist and
            // m_91265_ returns null.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null) return;
            // Checked on every tick; a thrown failure reaches the catch below and becomes the
            // report's error.
            require(guard(mc.m_91092_()), "Refuses non-fixture save");
            mc.f_91066_.f_92126_ = false;
            require(mc.f_91074_.m_6084_(), "Ordinary observer died");
            if (stage == 0) {
                // Stage 0 waits 80 ticks, about 4 s, after login before checking the player.
                if (++ticks < 80) return;
                require(!mc.f_91074_.m_7500_() && !mc.f_91074_.m_5833_(),
                        "Expected ordinary survival login");
                mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
                // Sets a 1024x768 window and GUI scale 2, then calls m_5741_ so both screenshots
                // share one layout.
                mc.m_91268_().m_166447_(1024, 768);
                mc.f_91066_.m_231928_().m_231514_(2);
                mc.m_5741_();
                initial = mc.f_91074_.m_20182_();
                initialHealth = mc.f_91074_.m_21223_();
                // Reads the block one below the player's block position and records its registry
                // name. The run fails if that block carries tag f_13035_.
                var support = mc.f_91073_.m_8055_(
                        mc.f_91074_.m_20183_().m_7495_());
                initialSupport = net.minecraft.core.registries.BuiltInRegistries
                        .f_256975_.m_7981_(support.m_60734_()).toString();
                require(!support.m_204336_(net.minecraft.tags.BlockTags.f_13035_),
                        "Ordinary spawn remained on a leaf crown");
                capture = "01-ordinary-spawn";
                stage = 1;
                ticks = 0;
                return;
            }
            // Any open screen pauses stages 1 to 3.
            if (mc.f_91080_ != null) return;
            if (stage == 1) {
                // This is a squared distance, so 9.0 allows up to 3 blocks of drift from the
                // starting position.
                require(mc.f_91074_.m_20182_().m_82557_(initial) < 9.0,
                        "Observer moved outside the bounded standing check");
                for (var entity : mc.f_91073_.m_104735_()) {
                    if (entity instanceof InfectedEntity mob
                            && JOINED.containsKey(mob.m_20148_())
                            && mc.f_91074_.m_142582_(mob) && mob.m_6084_()) {
                        // Eye-to-eye vector. Yaw is degrees(atan2(-dx, dz)) and pitch is
                        // -degrees(atan2(dy, horizontal)). For a mob 5 blocks along +x at eye
                        // height this gives yaw -90 and pitch 0.
                        var delta = mob.m_146892_()
                                .m_82546_(mc.f_91074_.m_146892_());
                        mc.f_91074_.m_146922_((float) Math.toDegrees(
                                Math.atan2(-delta.f_82479_, delta.f_82481_)));
                        mc.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(
                                delta.f_82480_, Math.hypot(delta.f_82479_, delta.f_82481_))));
                        observed = mob.m_20148_();
                        stage = 2;
                        ticks = 0;
                        return;
                    }
                }
            } else if (stage == 2) {
                // The mob is looked up by UUID on every tick, so a despawn fails the run at once.
                // The 15-tick wait lets the camera turn render before visibility is checked again.
                var mob = observed();
                require(mob != null && mob.m_6084_(),
                        "Naturally spawned infected disappeared before observation");
                if (++ticks < 15) return;
                require(mc.f_91074_.m_142582_(mob), "Infected became occluded before capture");
                capture = "02-daytime-infected-visible";
                stage = 3;
                ticks = 0;
            } else if (stage == 3 && capture == null && ++ticks >= 10) {
                finish(null);
            }
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    @SubscribeEvent
    public static void screenInitialized(
            ScreenEvent.Init.Post event) {
        // Logs the class, title and widget labels of every screen opened while the probe is
        // active.
        if (!ENABLED || done) return;
        com.torvatia.lastdays.LastDaysMod.LOGGER.info(
                "Daytime encounter probe screen: {} title={} controls={}",
                event.getScreen().getClass().getName(),
                event.getScreen().m_96636_().getString(),
                event.getScreen().m_6702_().stream()
                        .filter(child -> child
                                instanceof net.minecraft.client.gui.components.AbstractWidget)
                        .map(child -> ((net.minecraft.client.gui.components.AbstractWidget) child)
                                .m_6035_().getString()).toList());
        // Only a ConfirmScreen whose title matches one of the two translated keys is queued. The
        // comparison uses rendered strings, so it holds in any client language.
        if (event.getScreen() instanceof net.minecraft.client.gui.screens.ConfirmScreen
                && (event.getScreen().m_96636_().getString().equals(
                net.minecraft.network.chat.Component.m_237115_("selectWorld.warning.experimental.title").getString())
                || event.getScreen().m_96636_().getString().equals(
                net.minecraft.network.chat.Component.m_237115_("selectWorld.backupQuestion.experimental").getString())))
            pendingConfirmation = event.getScreen();
    }

    /**
     * Linear scan of the client's entities. It returns null when there is no level, no target yet,
     * or the target is gone.
     */
    private static InfectedEntity observed() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || observed == null) return null;
        for (var e : mc.f_91073_.m_104735_()) {
            if (e instanceof InfectedEntity mob && observed.equals(e.m_20148_())) return mob;
        }
        return null;
    }

    /**
     * The world root is made absolute and normalized before its final folder name must equal
     * FIXTURE exactly.
     */
    private static boolean guard(net.minecraft.server.MinecraftServer server) {
        return server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                .toAbsolutePath().normalize().getFileName().toString().equals(FIXTURE);
    }

    @SubscribeEvent
    public static void rendered(RenderGuiEvent.Post event) {
        // Runs after the GUI is drawn, so the saved frame includes the HUD. try-with-resources
        // closes the NativeImage even if saving throws.
        if (!ENABLED || done || capture == null) return;
        try {
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage img = Screenshot.m_92279_(
                    Minecraft.m_91087_().m_91385_())) {
                img.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            capture = null;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * The done flag makes repeated calls no-ops and stops every handler. LinkedHashMap keeps keys
     * in insertion order in the JSON.
     */
    private static void finish(String error) {
        if (done) return;
        done = true;
        Minecraft mc = Minecraft.m_91087_();
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("passed", error == null);
        if (error != null) report.put("error", error);
        if (mc.f_91080_ != null) {
            report.put("screenClass", mc.f_91080_.getClass().getName());
            report.put("screenTitle", mc.f_91080_.m_96636_().getString());
        }
        report.put("captures", captures);
        // Stores the live JOINED map, so the JSON lists every natural birth seen up to this point.
        report.put("naturalBirths", JOINED);
        report.put("ticks", elapsed);
        report.put("scope", "Real native client, ordinary survival login in a copied "
                + "generated PNW world. No supplied mobs/items, commands, teleportations, "
                + "movement automation, time or rule changes; camera turns only. Existing "
                + "optional starter remains the game default. Not a full route or two-player encounter.");
        if (initial != null) {
            report.put("initialPosition", new double[]{initial.f_82479_, initial.f_82480_, initial.f_82481_});
            report.put("initialSupport", initialSupport);
        }
        if (mc.f_91074_ != null) {
            report.put("healthBefore", initialHealth);
            report.put("healthAfter", mc.f_91074_.m_21223_());
            report.put("playerPosition", new double[]{
                    mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_()});
        }
        InfectedEntity mob = observed();
        if (mob != null) {
            report.put("observed", mob.m_20148_());
            report.put("distance", Math.sqrt(mc.f_91074_.m_20280_(mob)));
            report.put("burning", mob.m_6060_());
            report.put("health", mob.m_21223_());
            report.put("clientLineOfSight", mc.f_91074_.m_142582_(mob));
        }
        // Write failures are dropped, so the client still reaches m_91395_.
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create()
                            .toJson(report));
        } catch (Exception ignored) {
        }
        mc.m_91395_();
    }
}
