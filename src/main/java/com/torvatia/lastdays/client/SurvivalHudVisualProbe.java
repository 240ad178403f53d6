/*
 * Runs a scripted HUD screenshot pass in a world folder named "LastDays HUD Fixture" when
 * lastdays.survivalHudVisualProbe is set. The client tick walks through numbered stages. Some
 * stages call configure, which queues a task on the integrated server: that task sets game rules,
 * game mode, hotbar items, health, food and LastDaysPlayerData values for one of four states,
 * syncs them, and queues a callback on the client that sets the next stage. Other stages name a
 * capture, and the RenderGuiEvent.Post handler checks that the client shows the expected state
 * before writing the PNG. The flags pending and capture stop the tick from moving on until the
 * server work or the screenshot has finished.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SurvivalHudVisualProbe {
    /**
     * Read once when the class loads; while false, both handlers return at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.survivalHudVisualProbe");
    private static final Path OUT = Path.of(System.getProperty("lastdays.hudCaptureDir",
            "build/hud-captures"));
    /**
     * Stages: 0 sets up the window, then 1, 3, 5, 7 and 9 name captures, 2 checks the scroll wrap,
     * 4 halves the scale, 6 and 8 reconfigure, and 10 finishes.
     */
    private static int stage;
    private static int ticks;
    private static int elapsed;
    private static int captures;
    /**
     * True from configure's start until the server task's callback runs on the client; the tick
     * does nothing while it is set.
     */
    private static boolean pending;
    private static boolean done;
    private static String capture;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Never reset, so the limit covers the whole run, including waits for the world and for
        // the server.
        if (++elapsed > 2_400) {
            finish("Timed out");
            return;
        }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null) {
                return;
            }
            // Only run against the dedicated fixture world
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath()
                    .normalize().getFileName().toString().equals("LastDays HUD Fixture")) {
                throw new IllegalStateException("HUD fixture refuses a non-test world");
            }
            if (pending || capture != null) return;
            if (stage == 0) {
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                mc.f_91066_.f_92062_ = false;
                mc.m_91152_(null);
                // State 0 is the healthy setup; the callback moves on to stage 1.
                configure(0, 1);
                return;
            }
            mc.f_91066_.f_92126_ = false;
            // Any open screen is closed and the 30-tick wait starts over, because rendered rejects
            // captures taken while a screen is up.
            if (mc.f_91080_ != null) {
                mc.m_91152_(null);
                ticks = 0;
                return;
            }
            if (++ticks < 30) return;
            switch (stage) {
                case 1 -> {
                    // Naming the capture and moving the stage happen together; the next tick then
                    // waits on capture until rendered has written the file.
                    capture = "01-healthy-small";
                    stage = 2;
                }
                case 2 -> {
                    int before = mc.f_91074_.m_150109_().f_35977_;
                    // configure set the selected index to 5 for state 0, so anything else means
                    // the slot did not sync.
                    if (before != 5) throw new IllegalStateException("Expected sixth belt selection");
                    // Posts a synthetic wheel event with delta -1 on the Forge bus. Some
                    // subscriber has to cancel it and move the selection from 5 to 0; delta +1
                    // must then move it from 0 back to 5. Together these check wrap-around in both
                    // directions.
                    var forward = new InputEvent.MouseScrollingEvent(-1.0, false,
                            false, false, 0.0, 0.0);
                    MinecraftForge.EVENT_BUS.post(forward);
                    if (!forward.isCanceled() || mc.f_91074_.m_150109_().f_35977_ != 0) {
                        throw new IllegalStateException("Native wheel event did not wrap sixth to first");
                    }
                    var backward = new InputEvent.MouseScrollingEvent(1.0, false,
                            false, false, 0.0, 0.0);
                    MinecraftForge.EVENT_BUS.post(backward);
                    if (!backward.isCanceled() || mc.f_91074_.m_150109_().f_35977_ != 5) {
                        throw new IllegalStateException("Native wheel event did not wrap first to sixth");
                    }
                    // State 1 is the critical setup, captured at stage 3.
                    configure(1, 3);
                    return;
                }
                case 3 -> {
                    capture = "02-critical-small";
                    stage = 4;
                }
                case 4 -> {
                    // Halves the current m_231551_ value, with a floor of 1; for example 4 becomes
                    // 2, and 1 becomes 0, which is raised to 1.
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 5;
                }
                case 5 -> {
                    capture = "03-critical-large";
                    stage = 6;
                }
                case 6 -> {
                    // State 2 sets creative mode and selects index 8.
                    configure(2, 7);
                    return;
                }
                case 7 -> {
                    capture = "04-creative";
                    stage = 8;
                }
                case 8 -> {
                    // State 3 turns the LastDaysRules.ENABLED rule off, which the "05" capture
                    // checks for.
                    configure(3, 9);
                    return;
                }
                case 9 -> {
                    capture = "05-mode-off";
                    stage = 10;
                }
                default -> {
                    finish(null);
                    return;
                }
            }
            // Reached only by the stages that fall through; the configure stages reset ticks in
            // their callback.
            ticks = 0;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    // Applies the staged HUD state on the integrated server, then advances to the next stage on the client
    private static void configure(int state, int next) {
        // Set before the server task is queued, so no tick can act on a stage that is only half
        // set up.
        pending = true;
        var mc = Minecraft.m_91087_();
        // The UUID is read on the client thread, and the server task uses it to look up its own
        // ServerPlayer.
        UUID id = mc.f_91074_.m_20148_();
        mc.m_91092_().execute(() -> {
            try {
                IntegratedServer server = mc.m_91092_();
                ServerPlayer player = server.m_6846_().m_11259_(id);
                // The LOCAL preset is applied again on every call, then NPCS, INFECTED and BOSSES
                // are switched off; ENABLED stays true unless state is 3.
                LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                GameRules rules = LastDaysRules.rules(player.m_9236_());
                rules.m_46170_(LastDaysRules.NPCS).m_46246_(false, server);
                rules.m_46170_(LastDaysRules.INFECTED).m_46246_(false, server);
                rules.m_46170_(LastDaysRules.BOSSES).m_46246_(false, server);
                rules.m_46170_(LastDaysRules.ENABLED).m_46246_(state != 3, server);
                player.m_143403_(state == 2 ? GameType.CREATIVE : GameType.SURVIVAL);
                player.m_20331_(true);
                player.m_150109_().m_6211_();
                Item[] samples = {
                        Items.f_42423_,
                        Items.f_42410_,
                        Items.f_42589_,
                        Items.f_42406_
                };
                // Slots 0 to 4 cycle through samples (slot 4 wraps to samples[0]), slot 1 holds 3
                // items, and slot 5 holds a different item.
                for (int i = 0; i < 6; i++) {
                    player.m_150109_().m_6836_(i, new ItemStack(
                            i == 5 ? Items.f_42386_ : samples[i % samples.length],
                            i == 1 ? 3 : 1));
                }
                // Slots 6, 7 and 8 hold stacks of 6, 7 and 8 items.
                for (int i = 6; i < 9; i++) {
                    player.m_150109_().m_6836_(i, new ItemStack(
                            Items.f_42415_, i));
                }
                player.m_21008_(InteractionHand.OFF_HAND,
                        new ItemStack(
                                Items.f_42740_));
                // Sending ClientboundSetCarriedItemPacket makes the client selection match, and
                // stage 2's check relies on it.
                player.m_150109_().f_35977_ = state == 2 ? 8 : 5;
                player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(
                        player.m_150109_().f_35977_));
                player.f_36095_.m_38946_();
                // Health is 4.0F in every state except 0; rendered requires at most 5.0 for the
                // "02" and "03" captures, which come from state 1.
                player.m_21153_(state == 0 ? player.m_21233_() : 4.0F);
                player.m_36324_().m_38705_(state == 0 ? 20 : 3);
                player.m_7911_(state == 1 ? 4.0F : 0.0F);
                LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(() -> new IllegalStateException("Missing HUD data"));
                // Thirst is 2,000 in state 0 and 9,000 otherwise; the critical captures require at
                // least 8,500 on the client.
                data.setThirst(state == 0 ? 2_000 : 9_000);
                data.setBleeding(state == 1 ? 2 : 0);
                data.setFractured(state == 1);
                data.setTemperature(state == 1 ? -700 : 0);
                data.setWetness(state == 1 ? 80 : 0);
                data.setInfectionTicks(state == 1 ? 2_000 : 0);
                data.setSpawnGraceTicks(0);
                LastDaysNetwork.syncAllLocal(player);
                // The stage change is queued back on the client thread, so the static fields are
                // only ever written there.
                mc.execute(() -> {
                    stage = next;
                    ticks = 0;
                    pending = false;
                });
            } catch (Exception error) {
                // A server-side failure is reported on the client thread; pending stays true, but
                // done stops every later tick.
                mc.execute(() -> finish(error.toString()));
            }
        });
    }

    @SubscribeEvent
    public static void rendered(RenderGuiEvent.Post event) {
        if (!ENABLED || done || capture == null) return;
        try {
            var mc = Minecraft.m_91087_();
            // Only "05" expects ClientPlayerData.enabled() to be false, and only "04" expects
            // m_7500_ to be true; any mismatch, an open screen or m_91104_ being true throws.
            boolean ordinary = capture.startsWith("05");
            boolean creative = capture.startsWith("04");
            if (mc.f_91080_ != null || mc.m_91104_() || ClientPlayerData.enabled() == ordinary
                    || mc.f_91074_.m_7500_() != creative) {
                throw new IllegalStateException("Capture does not show the expected active gameplay state: "
                        + capture + " screen=" + mc.f_91080_ + " enabled="
                        + ClientPlayerData.enabled() + " paused=" + mc.m_91104_());
            }
            // For the critical captures, health of 4.0 and thirst of 9,000 from state 1 must
            // already have reached the client.
            if ((capture.startsWith("02") || capture.startsWith("03"))
                    && (mc.f_91074_.m_21223_() > 5.0F || ClientPlayerData.thirst() < 8_500)) {
                throw new IllegalStateException("Critical HUD state did not reach the client");
            }
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            // Clearing capture lets the tick start the next 30-tick wait.
            capture = null;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void finish(String error) {
        // Set before writing, so neither handler does more work; a failure to write result.txt is
        // ignored, and m_91395_ is still called.
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures
                    + "\n" + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nDisposable copied world, staged HUD states, staged items only in the fixture; no survival route.\n");
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}
