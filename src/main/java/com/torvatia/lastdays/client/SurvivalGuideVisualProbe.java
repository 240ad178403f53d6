/*
 * Runs a scripted screenshot pass over SurvivalGuideScreen when the JVM property
 * lastdays.guideVisualProbe is set. On each END-phase client tick, tick moves a stage counter
 * forward: it opens the guide, presses keys or clicks tab buttons, and stores a PNG name in
 * capture. The render-post handler writes the next frame under that name and clears it, so tick
 * and rendered take turns through the shared static fields. In fixture-world mode the run first
 * checks the world folder name and that every recipe id in the bundled survival_guide.json
 * resolves. An exception, the 2,400-tick limit or the end of the stages calls finish, which writes
 * result.txt and then calls m_91395_.
 */
package com.torvatia.lastdays.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.client.screen.SurvivalGuideScreen;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SurvivalGuideVisualProbe {
    /**
     * Read once when the class loads, so the property has to be set on the JVM command line; while
     * false, both handlers return at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.guideVisualProbe");
    /**
     * Chooses between the twelve-capture fixture-world script and the four-capture title-screen
     * script.
     */
    private static final boolean WORLD = Boolean.getBoolean("lastdays.guideFixtureWorld");
    private static final Path OUT = Path.of(System.getProperty("lastdays.guideCaptureDir",
            "build/guide-captures"));
    /**
     * Counts END ticks from the first enabled tick and is never reset, so time spent waiting in
     * stage 0 also counts toward the timeout.
     */
    private static int elapsed;
    /**
     * Ticks since the last stage change; reset to 0 whenever stage moves.
     */
    private static int ticks;
    private static int stage;
    private static int captures;
    /**
     * Number of distinct recipe ids checked; stays 0 in no-world mode and is only reported in
     * result.txt.
     */
    private static int recipes;
    /**
     * Non-null while a screenshot is owed; tick does nothing until rendered has written the file
     * and cleared this.
     */
    private static String capture;
    /**
     * Set only by finish, after which both handlers ignore every event.
     */
    private static boolean done;

    private SurvivalGuideVisualProbe() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (++elapsed > 2_400) {
            finish("Timed out waiting for preview");
            return;
        }
        try {
            if (stage == 0) {
                if (mc.m_91265_() != null) return;
                if (WORLD) {
                    // These must all be non-null before the checks below, which dereference each
                    // of them.
                    if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) return;
                    // Only run against the dedicated fixture world
                    if (!mc.m_91092_().m_129843_(LevelResource.f_78182_)
                            .toAbsolutePath().normalize().getFileName().toString()
                            .equals("LastDays Guide Fixture")) {
                        throw new IllegalStateException("Guide fixture refuses a non-test world");
                    }
                    // If the resource is missing, the null stream makes InputStreamReader throw,
                    // and the outer catch reports it as a FAIL.
                    try (InputStream input = SurvivalGuideVisualProbe.class.getResourceAsStream(
                            "/assets/lastdays/content/survival_guide.json")) {
                        JsonObject data = JsonParser.parseReader(new InputStreamReader(input,
                                StandardCharsets.UTF_8)).getAsJsonObject();
                        // A set, so an id listed on two pages counts once; two pages that both
                        // reference one id give recipes=1.
                        HashSet<String> checked = new HashSet<>();
                        for (JsonElement page : data.getAsJsonArray("pages")) {
                            // Each page needs a "recipes" array; getAsJsonArray returns null for a
                            // missing member, and iterating it throws into the FAIL path.
                            for (JsonElement reference : page.getAsJsonObject().getAsJsonArray("recipes")) {
                                String id = reference.getAsString();
                                if (mc.f_91073_.m_7465_().m_44043_(ResourceLocation.parse(id)).isEmpty()) {
                                    throw new IllegalStateException("Guide recipe was not synchronized: " + id);
                                }
                                checked.add(id);
                            }
                        }
                        recipes = checked.size();
                    }
                } else if (!(mc.f_91080_ instanceof TitleScreen)) {
                    return;
                }
                mc.m_91268_().m_166447_(640, 480);
                // The scale passed on is the m_85442_ value divided by 240, and never less than 1;
                // for example 960 gives 4, and 200 gives 0, which is raised to 1.
                mc.f_91066_.m_231928_().m_231514_(Math.max(1, mc.m_91268_().m_85442_() / 240));
                mc.m_5741_();
                // The current f_91080_ is passed to the guide; in no-world mode this is the
                // TitleScreen that stage 0 waited for.
                mc.m_91152_(new SurvivalGuideScreen(mc.f_91080_));
                stage = 1;
                // Starting from zero gives the freshly opened guide ten ticks before the first
                // capture.
                ticks = 0;
                return;
            }
            // Proceeds only while the guide is the current screen, no capture is pending, and ten
            // ticks have passed since the last stage change; if another screen replaces the guide,
            // the run waits until the timeout.
            if (!(mc.f_91080_ instanceof SurvivalGuideScreen guide) || capture != null || ++ticks < 10) return;
            if (WORLD) {
                switch (stage) {
                    case 1 -> capture = "01-start-top";
                    case 2 -> {
                        // In each section pair, the first stage jumps to the bottom with END, and
                        // the next presses PAGE_UP from there to capture the part just above.
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "02-start-bottom";
                    }
                    case 3 -> {
                        // Switches section by clicking the tab whose label matches exactly; an
                        // unknown label throws and fails the run.
                        tab(guide, "Вода");
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "03-water-recipe";
                    }
                    case 4 -> {
                        guide.m_7933_(GLFW.GLFW_KEY_PAGE_UP, 0, 0);
                        capture = "04-water-gathering";
                    }
                    case 5 -> {
                        tab(guide, "Травмы");
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "05-care-recipe";
                    }
                    case 6 -> {
                        guide.m_7933_(GLFW.GLFW_KEY_PAGE_UP, 0, 0);
                        capture = "06-care-previous";
                    }
                    case 7 -> {
                        tab(guide, "Лагерь");
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "07-camp-recipe";
                    }
                    case 8 -> {
                        guide.m_7933_(GLFW.GLFW_KEY_PAGE_UP, 0, 0);
                        capture = "08-camp-previous";
                    }
                    case 9 -> {
                        tab(guide, "Машина");
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "09-vehicle-recipe";
                    }
                    case 10 -> {
                        guide.m_7933_(GLFW.GLFW_KEY_PAGE_UP, 0, 0);
                        capture = "10-vehicle-previous";
                    }
                    case 11 -> {
                        tab(guide, "Убежище");
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "11-shelter-bottom";
                    }
                    case 12 -> {
                        tab(guide, "Спасение");
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "12-rescue-bottom";
                    }
                    // Reached at stage 13 after twelve captures, which ends the run as a PASS.
                    default -> {
                        finish(null);
                        return;
                    }
                }
            } else {
                switch (stage) {
                    case 1 -> capture = "01-start-top";
                    case 2 -> {
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "02-start-bottom";
                    }
                    case 3 -> {
                        // Same button lookup as tab, written inline.
                        var tab = guide.m_6702_().stream()
                                .filter(child -> child instanceof Button button
                                        && button.m_6035_().getString().equals("Машина"))
                                .map(child -> (Button) child).findFirst().orElseThrow();
                        tab.m_5691_();
                        capture = "03-vehicle-top";
                    }
                    case 4 -> {
                        guide.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
                        capture = "04-vehicle-bottom-no-world";
                    }
                    default -> {
                        finish(null);
                        return;
                    }
                }
            }
            // The stage moves on as soon as its capture is named; the next stage's actions still
            // wait for rendered to clear capture and for ten more ticks.
            stage++;
            ticks = 0;
        } catch (Exception error) {
            // Any exception, including a missing tab or recipe, ends the run with its toString as
            // the FAIL reason.
            finish(error.toString());
        }
    }

    /**
     * Finds the first Button child of the guide whose m_6035_ text equals label and calls m_5691_
     * on it; orElseThrow passes a missing label to the caller's catch.
     */
    private static void tab(SurvivalGuideScreen guide, String label) {
        guide.m_6702_().stream()
                .filter(child -> child instanceof Button button && button.m_6035_().getString().equals(label))
                .map(child -> (Button) child).findFirst().orElseThrow().m_5691_();
    }

    @SubscribeEvent
    public static void rendered(ScreenEvent.Render.Post event) {
        // Fires only after a SurvivalGuideScreen has rendered, so the saved frame includes the
        // guide drawn in that frame.
        if (!ENABLED || done || capture == null || !(event.getScreen() instanceof SurvivalGuideScreen)) return;
        try {
            Files.createDirectories(OUT);
            // try-with-resources closes the NativeImage even when writing the PNG throws.
            try (NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
                image.m_85066_(OUT.resolve(capture + ".png"));
            }
            captures++;
            // Clearing capture here lets tick go on to the next stage.
            capture = null;
        } catch (Exception error) {
            finish(error.toString());
        }
    }

    private static void finish(String error) {
        // Set before writing, so no later tick or render does more work; a failure to write
        // result.txt is ignored, and m_91395_ is still called.
        done = true;
        Minecraft mc = Minecraft.m_91087_();
        try {
            Files.createDirectories(OUT);
            // Records the capture count, the scaled size, PASS or FAIL with its reason, the recipe
            // count and a note on the mode.
            Files.writeString(OUT.resolve("result.txt"), "captures=" + captures
                    + "\nscaled=" + mc.m_91268_().m_85445_() + "x"
                    + mc.m_91268_().m_85446_()
                    + "\n" + (error == null ? "PASS" : "FAIL: " + error)
                    + "\nsynchronizedRecipes=" + recipes + "\n"
                    + (WORLD ? "Disposable copied world; no item grants, crafting or route automation.\n"
                            : "No world: recipe synchronization is outside this visual fixture.\n"));
        } catch (Exception ignored) {
        }
        mc.m_91395_();
    }
}
