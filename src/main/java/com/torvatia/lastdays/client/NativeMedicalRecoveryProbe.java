/*
 * Runs a scripted medical-recovery check on the client, but only when the system property
 * lastdays.nativeMedicalRecoveryProbe is true. It clicks through the experimental-world prompts
 * and refuses any save whose folder is not the fixture. Then each client tick steps a stage
 * machine that stages rag and bandage wounds on the integrated server, presses Use, waits for
 * bleeding to clear, and finally checks rest healing and thirst. Client and server hand off
 * through the waiting flag and next(). Screenshots are requested through capture, and the GUI
 * render handler writes them; finish records PROOF into result.json.
 */
package com.torvatia.lastdays.client;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Real Use-key rag/bandage and server rest workflow in a guarded copied fixture. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeMedicalRecoveryProbe {
    /**
     * Read once at class load; when false, every handler returns at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeMedicalRecoveryProbe");
    private static final String FIXTURE = "LastDays Medical Recovery Fixture";
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeMedicalRecoveryCaptureDir", "build/native-medical-recovery"));
    /**
     * START anchors the 120-second wall-clock limit. PROOF keeps insertion order, so result.json
     * lists keys in the order they were recorded.
     */
    private static final long START = System.nanoTime(); private static final Map<String, Object> PROOF = new LinkedHashMap<>();
    /**
     * pending holds a prompt to dismiss on the next tick. waiting blocks ticks while a server task
     * is in flight. capture names a screenshot not yet written, which also blocks ticks.
     */
    private static Screen pending; private static int elapsed, ticks, stage, captures; private static boolean waiting, done; private static String capture;

    @SubscribeEvent public static void screen(ScreenEvent.Init.Post event) {
        if (!ENABLED || done || !(event.getScreen() instanceof ConfirmScreen)) return;
        String title = event.getScreen().m_96636_().getString();
        // Only the two experimental-settings confirmation titles are remembered; any other confirm
        // screen is left alone.
        if (title.equals(Component.m_237115_("selectWorld.backupQuestion.experimental").getString()) || title.equals(Component.m_237115_("selectWorld.warning.experimental.title").getString())) pending = event.getScreen();
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_(); elapsed++;
        // Aborts after 1500 end-phase ticks or 120 s of real time (120_000_000_000 ns), whichever
        // comes first.
        if (elapsed > 1500 || System.nanoTime() - START > 120_000_000_000L) { finish("Timed out at stage" + stage); return; }
        try {
            // Clicks the button whose label matches the common component text, and only while that
            // prompt is still the current screen. It iterates a copy because clicking can change
            // the screen's children. Either way the tick ends here.
            if (pending != null) { Screen screen = pending; pending = null; if (mc.f_91080_ == screen) for (var child : List.copyOf(screen.m_6702_())) if (child instanceof Button button && button.m_6035_().getString().equals(CommonComponents.f_130659_.getString())) { button.m_5691_(); return; } return; }
            // Staging needs the world, the player and the integrated server, with no other work
            // outstanding.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null || waiting || capture != null) return;
            // Checked on every active tick: the save folder name must equal FIXTURE exactly,
            // otherwise the exception reaches the catch and finish aborts the run.
            require(mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName().toString().equals(FIXTURE), "Refuses nonfixture save");
            mc.f_91066_.f_92126_ = false;
            // ticks advances only while no screen is open, so every stage timer pauses during any
            // GUI.
            if (mc.f_91080_ != null) return; ticks++;
            switch (stage) {
                // After 80 idle ticks, forces first person and a 1024x768 window, then stages the
                // world on the server.
                case 0 -> { if (ticks < 80) return; mc.f_91066_.m_92157_(CameraType.FIRST_PERSON); mc.m_91268_().m_166447_(1024, 768); mc.f_91066_.m_231928_().m_231514_(2); mc.m_5741_();
                    // Isolates the scenario: coop preset, infected, NPC and temperature rules off,
                    // thirst rate 0, every Mob within 64 blocks removed, survival mode.
                    server(player -> { LastDaysRules.apply(player.m_20194_(), LastDaysRules.Preset.COOP); var rules = LastDaysRules.rules(player.m_9236_()); rules.m_46170_(LastDaysRules.INFECTED).m_46246_(false, player.m_20194_()); rules.m_46170_(LastDaysRules.NPCS).m_46246_(false, player.m_20194_()); rules.m_46170_(LastDaysRules.TEMPERATURE).m_46246_(false, player.m_20194_()); rules.m_46170_(LastDaysRules.THIRST_RATE).m_151489_(0, player.m_20194_()); player.m_284548_().m_45976_(Mob.class, player.m_20191_().m_82400_(64)).forEach(Mob::m_146870_); player.m_143403_(GameType.SURVIVAL); player.m_20331_(false);
                        // Leaves bleeding at 2, health at 16 and two rags in selected slot 0, then
                        // syncs; next(1) unblocks the client.
                        player.m_150109_().m_6211_(); data(player).clearEquipment(); data(player).setSpawnGraceTicks(0); data(player).setTemperature(0); data(player).setThirst(1_000); data(player).setBleeding(2); player.m_21153_(16); player.m_36324_().m_38705_(20); player.m_150109_().m_6836_(0, item("item_rag")); player.m_150109_().f_35977_ = 0; sync(player); next(1); }); }
                // Waits until the server's state has reached the client: bleeding 2 and a rag in
                // hand.
                case 1 -> { if (ticks < 10 || ClientPlayerData.bleeding() != 2 || !held("item_rag")) return;
                    require(mc.f_91074_.m_21205_().m_41780_() == UseAnim.EAT, "Rag animation remains a bow"); use(); stage = 2; ticks = 0; }
                // The item must still be in use after 25 ticks, so the use takes longer than that;
                // this gives a mid-use screenshot.
                case 2 -> { if (ticks < 25) return; require(mc.f_91074_.m_6117_(), "Rag self-use stopped early"); capture = "01-rag-self-application"; stage = 3; ticks = 0; }
                // Client bleeding 0 means the use finished. It then waits for the held count to go
                // from 2 to 1, which shows exactly one item was consumed.
                case 3 -> { if (ClientPlayerData.bleeding() != 0) return; release(); if (mc.f_91074_.m_21205_().m_41613_() != 1) return;
                    capture = "02-rag-bleeding-stopped"; stage = 4; ticks = 0; }
                // Repeats the same checks on the server's own copy of the player.
                case 4 -> { if (ticks < 10) return; server(player -> { require(data(player).bleeding() == 0 && player.m_21205_().m_41613_() == 1, "Rag failed on server");
                    // Restages bleeding 2 with two bandages for the second round.
                    PROOF.put("ragConsumedOnce", true); PROOF.put("ragHealthAfter", player.m_21223_()); data(player).setBleeding(2); player.m_150109_().m_6836_(0, item("med_bandage")); sync(player); next(5); }); }
                case 5 -> { if (ticks < 10 || ClientPlayerData.bleeding() != 2 || !held("med_bandage")) return;
                    require(mc.f_91074_.m_21205_().m_41780_() == UseAnim.EAT, "Bandage animation remains a bow"); use(); stage = 6; ticks = 0; }
                case 6 -> { if (ticks < 25) return; require(mc.f_91074_.m_6117_(), "Bandage self-use stopped early"); capture = "03-bandage-self-application"; stage = 7; ticks = 0; }
                case 7 -> { if (ClientPlayerData.bleeding() != 0) return; release(); if (mc.f_91074_.m_21205_().m_41613_() != 1) return;
                    // Once the bandage succeeds, sets health to 10 with full thirst and food so
                    // only the rest mechanic can raise health.
                    server(player -> { require(data(player).bleeding() == 0 && player.m_21205_().m_41613_() == 1, "Bandage failed on server");
                        PROOF.put("bandageConsumedOnce", true); PROOF.put("bandageHealthAfter", player.m_21223_()); player.m_21153_(10); data(player).resetRecovery(); data(player).setThirst(1_000); player.m_36324_().m_38705_(20); sync(player); next(8); }); }
                // After 30 ticks health must still be 10, proving recovery is not instant.
                case 8 -> { if (ticks < 30) return; require(mc.f_91074_.m_21223_() == 10, "Rest healed immediately"); capture = "04-rest-before-recovery"; stage = 9; ticks = 0; }
                // No tick limit here; only the global timeout bounds the wait for health to reach
                // 11.
                case 9 -> { if (mc.f_91074_.m_21223_() < 11) return; capture = "05-restored-health"; stage = 10; ticks = 0; }
                // Expects exactly one health point and thirst going from 1000 to 1020, recorded as
                // a water cost of 20. Slots 6 to 35 must all be empty.
                case 10 -> { if (ticks < 5) return; server(player -> { require(player.m_21223_() == 11 && data(player).thirst() == 1_020, "Native rest recovery amount or water cost differs"); for (int i = 6; i < 36; i++) require(player.m_150109_().m_8020_(i).m_41619_(), "Medicine returned to hidden inventory");
                    // This runs on the server thread, so finish is posted back to the client
                    // thread.
                    PROOF.put("restHealthBefore", 10); PROOF.put("restHealthAfter", player.m_21223_()); PROOF.put("restWaterCost", 20); mc.execute(() -> finish(null)); }); }
            }
        } catch (Exception error) { finish(error.toString()); }
    }
    /**
     * A count of 2 lets the later count == 1 checks prove a single consumption.
     */
    private static ItemStack item(String id) { return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get(), 2); }
    private static LastDaysPlayerData data(ServerPlayer player) { return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new); }
    private static boolean held(String id) { return Minecraft.m_91087_().f_91074_.m_21205_().m_150930_(LDItems.ITEMS_BY_NAME.get(id).get()); }
    /**
     * Broadcasts both menus' changes before the mod's own sync, so the client sees the new
     * inventory.
     */
    private static void sync(ServerPlayer player) { player.f_36095_.m_38946_(); player.f_36096_.m_38946_(); LastDaysNetwork.syncAllLocal(player); }
    /**
     * Holds the Use key down and issues a main-hand item use, like a real key press.
     */
    private static void use() { Minecraft mc = Minecraft.m_91087_(); mc.f_91066_.f_92095_.m_7249_(true); mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND); }
    /**
     * Releases the key and stops an in-progress use, so the next stage starts idle.
     */
    private static void release() { Minecraft mc = Minecraft.m_91087_(); mc.f_91066_.f_92095_.m_7249_(false); if (mc.f_91074_.m_6117_()) mc.f_91072_.m_105277_(mc.f_91074_); }
    /**
     * waiting is set before scheduling, and only next() clears it on success, so the body must end
     * in next or finish. The timeout check runs before the waiting check, so a stalled task still
     * ends the run.
     */
    private static void server(Consumer<ServerPlayer> body) { Minecraft mc = Minecraft.m_91087_(); UUID uuid = mc.f_91074_.m_20148_(); waiting = true; mc.m_91092_().execute(() -> { try { ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(uuid); require(player != null, "Player left fixture"); body.accept(player); } catch (Exception error) { mc.execute(() -> finish(error.toString())); } }); }
    /**
     * Posted to the client thread so stage and ticks are only written there.
     */
    private static void next(int value) { Minecraft.m_91087_().execute(() -> { waiting = false; stage = value; ticks = 0; }); }
    /**
     * Runs after the HUD is drawn: it flushes graphics, saves the main render target as the PNG
     * named by capture, then clears capture to unblock the tick.
     */
    @SubscribeEvent public static void rendered(RenderGuiEvent.Post event) { if (!ENABLED || done || capture == null) return; try { event.getGuiGraphics().m_280262_(); Files.createDirectories(OUT); try (NativeImage img = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) { img.m_85066_(OUT.resolve(capture + ".png")); } captures++; capture = null; } catch (Exception error) { finish(error.toString()); } }
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    /**
     * done makes repeat calls no-ops. The Use key is released first so it is not left held. A
     * failure to write result.json is ignored.
     */
    private static void finish(String error) { if (done) return; done = true; Minecraft mc = Minecraft.m_91087_(); mc.f_91066_.f_92095_.m_7249_(false); PROOF.put("passed", error == null); if (error != null) PROOF.put("error", error); PROOF.put("captures", captures); PROOF.put("ticks", elapsed); PROOF.put("scope", "Native ordinary Use packets/countdowns and actual server survival recovery. Medicine, wounds and rest-health baseline staged only in guarded copied world; nearby mobs removed and automatic NPC/infected/temperature disabled for isolation. Not natural acquisition or multiplayer."); try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(PROOF)); } catch (Exception ignored) {} mc.m_91395_(); }
}
