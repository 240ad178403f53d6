/*
 * Runs a scripted client test in the same fixture world. It stages a map and a compass on the
 * server player, then steps through GUI and camera actions at 30-tick intervals and saves
 * screenshots. tick drives a stage counter. Stages 0 and 15 hop to the server thread and set
 * waiting until a task posted back to the client clears it or finish runs. Setting capture stalls
 * tick until one of two render handlers calls capture(), which checks the held map's navigation
 * data before writing the PNG. finish writes result.txt and calls m_91395_.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.FieldMapScreen;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.navigation.FieldNavigation;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client probe: stages the region map and compass in the fixture save and captures the map, waypoint and compass views. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeFieldNavigationProbe {
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeFieldNavigationProbe");
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeFieldNavigationCaptureDir", "build/navigation-captures"));
    /**
     * Static run state shared by the tick and render handlers. mapId is written on the server
     * thread in stage 0 and read in stage 15.
     */
    private static int elapsed, ticks, stage, captures;
    private static boolean waiting, done;
    private static String capture;
    private static UUID mapId;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        // A budget of 1800 END ticks for the whole script.
        Minecraft mc = Minecraft.m_91087_(); if (++elapsed > 1800) { finish("Timed out at stage " + stage); return; }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || waiting || capture != null) return;
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                    .getFileName().toString().equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            mc.f_91066_.f_92126_ = false;
            if (stage == 0) {
                // The GUI scale is the m_85442_ value divided by 240, and at least 1. For example,
                // 480 gives 2 and 200 gives 1.
                mc.m_91268_().m_166447_(640, 480); mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240)); mc.m_5741_();
                waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.m_91092_().execute(() -> {
                    try { ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(uuid);
                        // Applies the LOCAL rules preset on the server before the items are
                        // created.
                        LastDaysRules.apply(player.f_8924_, LastDaysRules.Preset.LOCAL);
                        player.m_143403_(GameType.SURVIVAL); player.m_20331_(true); player.m_21153_(player.m_21233_()); player.m_150109_().m_6211_();
                        // Slot 0 holds the map and slot 1 the compass. Later steps switch between
                        // them by selected slot and always read slot 0 as the map.
                        player.m_150109_().f_35977_ = 0;
                        ItemStack map = new ItemStack(LDItems.ITEMS_BY_NAME.get("region_map").get());
                        player.m_21008_(InteractionHand.MAIN_HAND, map);
                        player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("survival_compass").get()));
                        // Uses the map once on the server so its data tag gets an Id. The saved Id
                        // lets stage 15 check that the same map lasts the whole run.
                        map.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
                        mapId = FieldNavigation.data(map).m_128342_("Id");
                        // Back on the client, slot 0 is selected locally and by packet so both
                        // sides agree on the held map. Stage 1 then waits for a FieldMapScreen.
                        mc.execute(() -> { mc.f_91074_.m_150109_().f_35977_ = 0; mc.f_91074_.f_108617_.m_104955_(new ServerboundSetCarriedItemPacket(0));
                            mc.f_91074_.m_146922_(180.0F); stage = 1; ticks = 0; waiting = false; });
                    } catch (Exception error) { mc.execute(() -> finish(error.toString())); } }); return;
            }
            // Every later step waits 30 ticks. A return inside the switch skips the reset, so that
            // step polls every tick afterwards.
            if (++ticks < 30) return;
            if (stage == 15) {
                waiting = true; UUID uuid = mc.f_91074_.m_20148_(); mc.m_91092_().execute(() -> {
                    try { ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(uuid);
                        var data = FieldNavigation.data(player.m_150109_().m_8020_(0));
                        // MarkX -1 is the cleared state stage 8 should leave. A different Id means
                        // the map was replaced.
                        if (!mapId.equals(data.m_128342_("Id")) || data.m_128451_("MarkX") != -1)
                            throw new IllegalStateException("Server map identity/clear did not persist");
                        // Slots 6 to 35 must stay empty, since staging only filled slots 0 and 1.
                        for (int i = 6; i < 36; i++) if (!player.m_150109_().m_8020_(i).m_41619_())
                            throw new IllegalStateException("Navigation wrote hidden inventory");
                        mc.execute(() -> finish(null));
                    } catch (Exception error) { mc.execute(() -> finish(error.toString())); } }); return;
            }
            switch (stage) {
                case 1 -> { if (!(mc.f_91080_ instanceof FieldMapScreen)) return; capture = "01-survey-local"; stage = 2; }
                // Calls m_6375_ on the screen at x = half of m_85445_ + 24, y = 78, button 0.
                // Capture 02 then requires MarkX ≥ 0.
                case 2 -> { mc.f_91080_.m_6375_(mc.m_91268_().m_85445_() / 2 + 24, 78.0, 0); stage = 3; }
                case 3 -> { capture = "02-waypoint-course"; stage = 4; }
                // Calls m_6050_ twice with a delta of -1 before the overview capture.
                case 4 -> { mc.f_91080_.m_6050_(0, 0, -1); mc.f_91080_.m_6050_(0, 0, -1); stage = 5; }
                case 5 -> { capture = "03-regional-overview"; stage = 6; }
                // Halves the current GUI scale without going below 1; for example, 2 becomes 1 and
                // 1 stays 1.
                case 6 -> { mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.f_91066_.m_231928_().m_231551_() / 2)); mc.m_5741_(); stage = 7; }
                case 7 -> { capture = "04-map-large"; stage = 8; }
                // Finds the widget by its translated label and presses only the first Button that
                // matches.
                case 8 -> { String label = Component.m_237115_("navigation.lastdays.clear").getString(); boolean pressed = false;
                    for (GuiEventListener listener : mc.f_91080_.m_6702_()) if (listener instanceof Button b && b.m_6035_().getString().equals(label)) {
                        b.m_5691_(); pressed = true; break; } if (!pressed) throw new IllegalStateException("No clear widget"); stage = 9; }
                case 9 -> { capture = "05-cleared-waypoint"; stage = 10; }
                // Closing the screen hands the next captures to the HUD handler. Slot 1 is
                // selected both locally and by packet.
                case 10 -> { mc.f_91080_.m_7379_(); mc.f_91074_.m_150109_().f_35977_ = 1;
                    // Yaw 180 must give bearing 0 at capture 06, and the -90 set in stage 12 must
                    // give 90 at capture 07.
                    mc.f_91074_.f_108617_.m_104955_(new ServerboundSetCarriedItemPacket(1)); mc.f_91074_.m_146922_(180.0F); stage = 11; }
                case 11 -> { capture = "06-compass-north"; stage = 12; }
                case 12 -> { mc.f_91074_.m_146922_(-90.0F); stage = 13; }
                case 13 -> { capture = "07-compass-east"; stage = 14; }
                // One extra 30-tick wait before the server check.
                case 14 -> { stage = 15; }
                default -> throw new IllegalStateException("Unknown navigation stage");
            }
            ticks = 0;
        } catch (Exception error) { finish(error.toString()); }
    }

    /**
     * Captures here only while a FieldMapScreen is open. The HUD handler captures only when no
     * screen is open, so each capture comes from a single path.
     */
    @SubscribeEvent public static void screen(ScreenEvent.Render.Post event) { if (Minecraft.m_91087_().f_91080_ instanceof FieldMapScreen) capture(); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void hud(RenderGuiEvent.Post event) {
        if (Minecraft.m_91087_().f_91080_ == null) capture();
    }

    private static void capture() {
        if (!ENABLED || done || capture == null) return;
        try {
            // Slot 0 is read even for compass captures, so every picture also checks that the
            // map's survey is still valid.
            Minecraft mc = Minecraft.m_91087_(); var data = FieldNavigation.data(mc.f_91074_.m_150109_().m_8020_(0));
            if (!FieldNavigation.valid(data)) throw new IllegalStateException("Client physical map missing survey");
            // Each prefix ties a picture to its expected state: 02 needs a mark, 05 needs MarkX
            // -1, and 06 and 07 need bearings 0 and 90 from the current yaw.
            if (capture.startsWith("02") && data.m_128451_("MarkX") < 0)
                throw new IllegalStateException("Waypoint client/server item synchronization failed");
            if (capture.startsWith("05") && data.m_128451_("MarkX") != -1) throw new IllegalStateException("Clear client/server synchronization failed");
            if (capture.startsWith("06") && FieldNavigation.bearing(mc.f_91074_.m_146908_()) != 0
                    || capture.startsWith("07") && FieldNavigation.bearing(mc.f_91074_.m_146908_()) != 90)
                throw new IllegalStateException("Compass yaw axes incorrect");
            Files.createDirectories(OUT); try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png")); } captures++; capture = null;
        } catch (Exception error) { finish(error.toString()); }
    }
    private static void finish(String error) {
        // done is set before writing so the handlers stop even when the write fails and the error
        // is ignored.
        done = true; try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"),
            "captures=" + captures + "\n" + (error == null ? "PASS" : "FAIL: " + error) + "\nStaged navigation UI in disposable world; not survival route.\n"); }
        catch (Exception ignored) {} Minecraft.m_91087_().m_91395_();
    }
}
