/*
 * Opens a client screen holding three dog entities, each drawn with the inventory entity preview,
 * and a tick-driven stage machine takes three screenshots. The first shows the untouched dogs, the
 * second shows them owned and sitting with red, blue and yellow collars, and the third shows them
 * set to a negative age at half the GUI scale. As in the daytime probe, tick sets `capture` and
 * the screen render handler writes the PNG and clears it. tick returns early until the capture
 * clears and 30 ticks have passed in the stage. Every exit goes through finish, which writes
 * result.txt and calls m_91395_.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.entity.DogEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Disposable screenshot capture of native dog renderer previews. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class NativeDogVisualProbe {
    /**
     * Read once at class load; the probe is active only when the property is "true".
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("lastdays.nativeDogVisualProbe");
    private static final Path OUT = Path.of(System.getProperty(
            "lastdays.nativeDogCaptureDir", "build/dog-captures"));
    private static int ticks;
    private static int elapsed;
    private static int stage;
    private static int captures;
    private static boolean done;
    private static String capture;

    /** Constructs the real dog only inside a real client rendering screen. */
    private static final class Preview extends Screen {
        /**
         * The array index doubles as the expected coat, which render checks before every capture.
         */
        final DogEntity[] dogs = new DogEntity[3];

        Preview() {
            super(Component.m_237113_("Last Days \u00b7 native dog rendering"));
            Minecraft mc = Minecraft.m_91087_();
            for (int i = 0; i < 3; i++) {
                // Each dog is created in the client level with a fixed UUID whose low bits are 0,
                // 1 or 2.
                dogs[i] = LDEntityTypes.DOG.get().m_20615_(mc.f_91073_);
                dogs[i].m_20084_(new UUID(0L, i));
            }
        }

        @Override public boolean m_7043_() { return false; }

        @Override
        public void m_88315_(GuiGraphics g, int mx, int my, float tick) {
            // Columns sit at 1/4, 2/4 and 3/4 of the width. At width 320 this gives x = 80, 160
            // and 240, each over a 68-pixel panel running from y-84 to y+8.
            g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF343D3A);
            g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFE1D5B9);
            for (int i = 0; i < 3; i++) {
                int x = f_96543_ * (i + 1) / 4, y = f_96544_ / 2 + 36;
                g.m_280509_(x - 34, y - 84, x + 34, y + 8, 0xFF222A28);
                InventoryScreen.m_274545_(g, x, y, 42, 18, -2, dogs[i]);
                g.m_280137_(f_96547_, "Coat " + i, x, y + 16, 0xFFBDD5CB);
            }
            g.m_280137_(f_96547_, "Disposable renderer fixture", f_96543_ / 2, f_96544_ - 20,
                    0xFFBDD5CB);
            super.m_88315_(g, mx, my, tick);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // 1,200 ticks is about 60 s at 20 ticks per second.
        if (++elapsed > 1_200) { finish("Timed out"); return; }
        try {
            // Also waits while a capture is still owed, so a stage never changes the dogs before
            // their picture is saved.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null
                    || mc.m_91265_() != null || capture != null) return;
            // Any world folder other than the fixture stops the run as a failure.
            if (!mc.m_91092_().m_129843_(LevelResource.f_78182_).toAbsolutePath()
                    .normalize().getFileName().toString()
                    .equals("LastDays Native Search Fixture"))
                throw new IllegalStateException("Refuses non-test world");
            if (stage == 0) {
                mc.f_91066_.f_92126_ = false;
                // GUI scale is m_85442_() / 240, at least 1; for example 480 gives 2.
                mc.m_91268_().m_166447_(640, 480);
                mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                        mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                mc.m_91152_(new Preview());
                stage = 1; ticks = 0; return;
            }
            // Later stages need the Preview screen open and 30 ticks since the last step. ticks
            // resets after each case except the default, which returns.
            if (!(mc.f_91080_ instanceof Preview preview) || ++ticks < 30) return;
            switch (stage) {
                // Odd stages request a capture and even stages change the dogs, so each picture
                // shows the state set by the stage before it.
                case 1 -> { capture = "01-stray-coats"; stage = 2; }
                case 2 -> {
                    for (int i = 0; i < 3; i++) {
                        preview.dogs[i].m_7105_(true);
                        preview.dogs[i].m_21816_(mc.f_91074_.m_20148_());
                        // Collar color follows the index: dog 0 red, dog 1 blue, dog 2 yellow.
                        preview.dogs[i].m_30397_((new DyeColor[]{
                                DyeColor.RED, DyeColor.BLUE, DyeColor.YELLOW})[i]);
                        preview.dogs[i].m_21839_(true);
                        preview.dogs[i].m_21837_(true);
                    }
                    stage = 3;
                }
                case 3 -> { capture = "02-owned-sitting-collars"; stage = 4; }
                case 4 -> {
                    for (DogEntity dog : preview.dogs) {
                        dog.m_21837_(false);
                        dog.m_21839_(false);
                        // Sets each dog's age to -24,000 for the pup capture. The scale then
                        // halves with a floor of 1, so 2 becomes 1.
                        dog.m_146762_(-24_000);
                    }
                    mc.f_91066_.m_231928_().m_231514_(Math.max(1,
                            mc.f_91066_.m_231928_().m_231551_() / 2));
                    mc.m_5741_();
                    stage = 5;
                }
                case 5 -> { capture = "03-pups-large"; stage = 6; }
                // Stage 6 is reached only after the third capture and ends the run as a pass.
                default -> { finish(null); return; }
            }
            ticks = 0;
        } catch (Exception e) { finish(e.toString()); }
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        if (!ENABLED || done || capture == null
                || !(event.getScreen() instanceof Preview preview)) return;
        try {
            // Fails the run if any dog's coat no longer equals its index.
            for (int i = 0; i < 3; i++)
                if (preview.dogs[i].coat() != i)
                    throw new IllegalStateException("Coat identity changed");
            event.getGuiGraphics().m_280262_();
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.m_92279_(
                    Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++; capture = null;
        } catch (Exception e) { finish(e.toString()); }
    }

    /**
     * Writes the capture count and a PASS or FAIL line, drops write errors, then calls m_91395_.
     */
    private static void finish(String error) {
        done = true;
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("result.txt"),
                    "captures=" + captures + "\n" + (error == null
                            ? "PASS" : "FAIL: " + error)
                            + "\nNative dog model/coat/collar/pup previews in "
                            + "disposable world, not encounter frequency.\n");
        } catch (Exception ignored) {}
        Minecraft.m_91087_().m_91395_();
    }
}
