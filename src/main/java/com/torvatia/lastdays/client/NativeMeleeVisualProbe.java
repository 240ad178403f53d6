/*
 * Captures held-melee screenshots on a fixture world named "LastDays Native Search Fixture" when
 * lastdays.nativeMeleeVisualProbe is set. Each stage in ITEMS first sets camera mode and main arm
 * on the client, then has the server place that item in slot 0, with waiting held until it is
 * done. After 35 settle ticks it verifies the held item, and in heavy mode the baked model and
 * texture, then sets capture. A render handler saves the PNG, increments stage and clears ready.
 * After the last stage, finish restores camera and arm and writes result.txt.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.ExtraInventoryScreen;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.OpenExtraInventoryPacket;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Native first/third-person and inventory held-melee captures. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeMeleeVisualProbe {
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.nativeMeleeVisualProbe");
    private static final Path OUT = Path.of(System.getProperty("lastdays.nativeMeleeCaptureDir",
            "build/melee-captures"));
    /**
     * Chooses the five-stage heavy-axe sequence instead of the seven-stage mixed one.
     */
    private static final boolean HEAVY = Boolean.getBoolean("lastdays.nativeHeavyAxeProbe");
    /**
     * Indexed by stage. Repeated items are deliberate: the same item is shot under a different arm
     * or camera chosen from the stage number.
     */
    private static final String[] ITEMS = HEAVY
            ? new String[] {"sword_heaving_ax", "sword_heaving_ax", "sword_heaving_ax",
            "sword_heaving_ax", "sword_heaving_ax"}
            : new String[] {"vanilla_axe", "axe_hatchet", "sword_heaving_ax", "sword_beat_wooden",
            "axe_hatchet", "axe_hatchet", "sword_beat_wooden"};
    private static int elapsed;
    private static int stage;
    private static int ticks;
    private static int captures;
    /**
     * ready means the current stage's view and item are staged and the settle countdown is
     * running.
     */
    private static boolean waiting, ready, done;
    private static String capture;
    /**
     * Saved at stage 0 so finish can put the player's settings back.
     */
    private static CameraType originalCamera;
    private static HumanoidArm originalArm;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_(); elapsed++;
        // Only a 1600-tick limit applies; there is no wall-clock limit.
        if (elapsed > 1600) { finish("Timed out"); return; }
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null || mc.m_91265_() != null
                    || waiting || capture != null) return;
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize().getFileName().toString().equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            // stage reaches ITEMS.length only after the last screenshot is saved.
            if (stage == ITEMS.length) { finish(null); return; }
            mc.f_91066_.f_92126_ = false;
            if (!ready) {
                if (stage == 0) {
                    originalCamera = mc.f_91066_.m_92176_();
                    originalArm = mc.f_91066_.m_232107_().m_231551_();
                    // Fixed 960x640 window so every capture has the same size.
                    mc.m_91268_().m_166447_(960, 640); mc.m_5741_();
                }
                mc.m_91152_(null); mc.f_91066_.m_92157_(thirdPerson() ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
                // Left arm for heavy stages 1 and 3, or standard stage 4; right otherwise.
                HumanoidArm arm = (HEAVY ? stage == 1 || stage == 3 : stage == 4)
                        ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
                mc.f_91066_.m_232107_().m_231514_(arm);
                mc.f_91074_.m_36163_(arm); mc.f_91074_.m_150109_().f_35977_ = 0;
                // Fixed yaw 0 and pitch 8 keep the framing identical across stages.
                mc.f_91074_.m_146922_(0); mc.f_91074_.m_146926_(8);
                waiting = true; UUID id = mc.f_91074_.m_20148_();
                String key = ITEMS[stage];
                mc.m_91092_().execute(() -> { try { ServerPlayer player = mc.m_91092_().m_6846_().m_11259_(id);
                    player.m_6915_(); player.m_20331_(true); player.m_36163_(arm); player.m_150109_().f_35977_ = 0;
                    player.m_150109_().m_6836_(0, new ItemStack(key.equals("vanilla_axe") ? Items.f_42386_ : LDItems.ITEMS_BY_NAME.get(key).get()));
                    player.f_36095_.m_38946_(); mc.execute(() -> { waiting = false; ready = true; ticks = 0;
                        // In heavy mode, stage 4 asks the server to open the extra inventory so
                        // that capture shows it.
                        if (HEAVY && stage == 4) LastDaysNetwork.CHANNEL.sendToServer(new OpenExtraInventoryPacket());
                    }); } catch (Exception e) { mc.execute(() -> finish(e.toString())); } });
                return;
            }
            // Captures only after 35 ticks, giving the held item time to sync and render.
            if (++ticks < 35) return;
            Item expected = ITEMS[stage].equals("vanilla_axe") ? Items.f_42386_
                    : LDItems.ITEMS_BY_NAME.get(ITEMS[stage]).get();
            if (!mc.f_91074_.m_21205_().m_150930_(expected))
                throw new IllegalStateException("Held item was not synchronized: " + ITEMS[stage]);
            if (HEAVY) {
                // The random seed is fixed at 42. Fewer than 500 quads, or the missing model,
                // fails the check.
                BakedModel model = mc.m_91291_().m_174264_(
                        mc.f_91074_.m_21205_(), mc.f_91073_, mc.f_91074_, 0);
                List<BakedQuad> quads =
                        model.m_213637_(null, null, RandomSource.m_216335_(42));
                if (model == mc.m_91304_().m_119409_() || quads.size() < 500)
                    throw new IllegalStateException("Original axe mesh not baked");
                // The particle sprite and every quad's sprite must all use this texture.
                ResourceLocation texture = ResourceLocation.parse("lastdays:models/obj/heaving_ax");
                if (!model.m_6160_().m_245424_().m_246162_().equals(texture)
                        || quads.stream().anyMatch(q -> !q.m_173410_().m_245424_().m_246162_().equals(texture)))
                    throw new IllegalStateException("Axe texture absent from native block atlas");
                if (stage == 4 && !(mc.f_91080_ instanceof ExtraInventoryScreen))
                    throw new IllegalStateException("Personal inventory did not open");
            }
            // For example, stage 0 gives "01-vanilla_axe-first-person" and heavy stage 4 gives
            // "05-sword_heaving_ax-inventory".
            capture = String.format("%02d-%s-%s", stage + 1, ITEMS[stage],
                    HEAVY ? (new String[] {"first-right", "first-left", "third-right", "third-left", "inventory"})[stage]
                    : thirdPerson() ? "third-person" : stage == 4 ? "left-hand" : "first-person");
        } catch (Exception e) { finish(e.toString()); }
    }

    @SubscribeEvent public static void rendered(RenderGuiEvent.Post event) {
        // For any stage exactly one handler saves: this HUD one, except on heavy stage 4, where a
        // screen is open and screenRendered saves instead.
        if (!HEAVY || stage != 4) saveCapture(event.getGuiGraphics());
    }

    @SubscribeEvent public static void screenRendered(ScreenEvent.Render.Post event) {
        if (HEAVY && stage == 4) saveCapture(event.getGuiGraphics());
    }

    /**
     * In standard mode, stages 5 and 6 use the front third-person camera.
     */
    private static boolean thirdPerson() { return HEAVY ? stage == 2 || stage == 3 : stage >= 5; }

    private static void saveCapture(GuiGraphics graphics) {
        if (!ENABLED || done || capture == null) return;
        try { graphics.m_280262_(); Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_()))
            { image.m_85066_(OUT.resolve(capture + ".png")); }
            // Advancing stage and clearing ready makes the next tick stage the next item.
            captures++; stage++; ready = false; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Camera and arm are restored only if stage 0 saved them. result.txt records a capture count,
     * not a pass, because the images still need visual review.
     */
    private static void finish(String error) {
        done = true; Minecraft mc = Minecraft.m_91087_();
        if (originalCamera != null) mc.f_91066_.m_92157_(originalCamera);
        if (originalArm != null) mc.f_91066_.m_232107_().m_231514_(originalArm);
        try { Files.createDirectories(OUT); Files.writeString(OUT.resolve("result.txt"), "captures=" + captures + "\n"
                + (error == null ? "CAPTURED — visual review required"
                : "FAIL: " + error) + "\nActual first/third-person held-item rendering; staged equipment in disposable world.\n");
        } catch (Exception ignored) { } Minecraft.m_91087_().m_91395_();
    }
}
