/*
 * Collects diagnostic captures of the first-person weapon view, enabled only by a system property.
 * begin decides per frame whether a capture is due and starts a JSON record in the shared static
 * field current, weaponMatrix adds the weapon and projection matrices and the on-screen pixel
 * positions of the sight's rear and front points, and finish grabs the framebuffer and hands the
 * PNG and JSON to a background writer. The three calls are expected in that order within one
 * frame. Each weapon, sight and aim-mode combination is captured at most once, with a debounce and
 * a rate limit between captures.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.ClientWeaponVisuals;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class WeaponViewmodelDiagnostics {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property is set to "true",
     * ignoring case, and every entry point returns at once otherwise.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lastdays.weaponDiagnostics");
    /**
     * One daemon thread, so file writes run in submission order and never keep the JVM alive on
     * exit.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WeaponLab-capture-writer");
        thread.setDaemon(true); return thread;
    });
    /**
     * Keys already captured or failed; begin stops starting captures once it holds 64.
     */
    private static final Set<String> SAVED = new HashSet<>();
    /**
     * current is the record being built between begin and finish; candidate and stableSince track
     * how long the same key has been seen; lastSave is the System.nanoTime of the last capture.
     */
    private static JsonObject current; private static String candidate = ""; private static long stableSince; private static long lastSave;

    private WeaponViewmodelDiagnostics() {}

    public static void begin(ItemStack stack, float partialTick, float swing, float equip, boolean hidden) {
        if (!ENABLED) return;
        // Cleared first so data from an earlier frame that was not finished can never reach
        // weaponMatrix or finish.
        current = null;
        Minecraft mc = Minecraft.m_91087_();
        if (!(stack.m_41720_() instanceof WeaponItem weapon) || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || !mc.f_91066_.m_92176_().m_90612_()) return;
        float aim = ClientWeaponVisuals.aimProgress(partialTick);
        String action = ClientWeaponHandling.state(stack).m_128461_("Action");
        String sight = WeaponAttachmentCatalog.attachments(stack).getOrDefault("Sight1", "IRON");
        // Near-full aim counts as ads and near-zero as idle; for example aim 0.9995 gives "ads"
        // and 0.5 gives "transition".
        String mode = aim >= 0.999F ? "ads" : aim <= 0.001F ? "idle" : "transition";
        // Frames during a weapon action return here, before the stability timer is touched.
        if (!action.isEmpty()) return;
        String key = weapon.itemId() + "-" + sight + "-" + mode;
        long now = System.nanoTime();
        // A new key restarts the stability timer.
        if (!key.equals(candidate)) { candidate = key; stableSince = now; }
        // Skips mid-aim frames, keys already saved, a full set of 64, and any frame within 300 ms
        // of the last capture.
        if (mode.equals("transition") || SAVED.contains(key) || SAVED.size() >= 64 || now - lastSave < 300_000_000L) return;
        // The key must stay unchanged for 500 ms; if it changed at t=0, a call at 0.4 s returns
        // and one at 0.6 s goes on.
        if (action.isEmpty() && now - stableSince < 500_000_000L) return;
        current = new JsonObject();
        current.addProperty("key", key); current.addProperty("weapon", weapon.itemId()); current.addProperty("sight", sight);
        current.addProperty("mode", mode); current.addProperty("aim", aim);
        current.addProperty("vanillaSwing", swing); current.addProperty("vanillaEquip", equip); current.addProperty("hiddenByScopeMask", hidden);
        // Width and height are stored here because weaponMatrix reads them back to turn projected
        // points into pixels.
        current.addProperty("width", mc.m_91385_().f_83915_); current.addProperty("height", mc.m_91385_().f_83916_);
        current.addProperty("worldFovSetting", mc.f_91066_.m_231837_().m_231551_());
        current.addProperty("viewBobbing", mc.f_91066_.m_231830_().m_231551_());
        current.addProperty("skinModel", mc.f_91074_.m_108564_());
        current.addProperty("actionSeconds", action.isEmpty() ? 0F : ClientWeaponHandling.presentationSeconds(stack, partialTick));
        current.addProperty("source", "Live RenderHandEvent + final weapon matrix + actual post-HUD framebuffer");
    }

    static void weaponMatrix(Matrix4f matrix, WeaponPresentationProfile profile) {
        if (!ENABLED || current == null) return;
        // The sight name recorded by begin selects the entry under "sights" in the profile data;
        // an absent entry gives null and ends the call.
        JsonObject sight = profile.data().getAsJsonObject("sights").getAsJsonObject(current.get("sight").getAsString());
        if (sight == null) return;
        Gson gson = new GsonBuilder().create();
        current.add("weaponMatrix", gson.toJsonTree(matrix.get(new float[16])));
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        current.add("handProjection", gson.toJsonTree(projection.get(new float[16])));
        for (String name : new String[] { "rear", "front" }) {
            JsonArray point = sight.getAsJsonArray(name);
            // Sight points are divided by 16 before being transformed, so (8, 0, -16) becomes
            // (0.5, 0, -1); JOML's mul applies the weapon matrix first and the projection second.
            Vector4f clip = new Vector4f(point.get(0).getAsFloat() / 16F, point.get(1).getAsFloat() / 16F, point.get(2).getAsFloat() / 16F, 1F).mul(matrix).mul(projection);
            // A w this close to zero would blow up the perspective divide, so that point is left
            // out.
            if (Math.abs(clip.w) < 1.0e-6F) continue;
            float x = clip.x / clip.w, y = clip.y / clip.w;
            if (Float.isFinite(x) && Float.isFinite(y)) {
                int w = current.get("width").getAsInt(), h = current.get("height").getAsInt();
                JsonObject position = new JsonObject();
                // Maps normalized x from -1..1 to 0..width; with width 1920, x = 0.5 gives 1440. y
                // is flipped because screen rows grow downward.
                position.addProperty("xPixels", (x + 1F) * w / 2F);
                position.addProperty("yPixels", (1F - y) * h / 2F);
                // Uses half the screen size per axis, so x = 0.5, y = 0 at width 1920 is 480
                // pixels from centre.
                position.addProperty("distanceFromCentrePixels", Math.hypot(x * w / 2F, y * h / 2F));
                current.add(name, position);
            }
        }
        // Deep copy keeps the saved record from sharing objects with the profile data.
        if (sight.has("status")) current.add("sightDefinition", sight.get("status").deepCopy());
    }

    /** Saves the framebuffer and the collected frame data of a pending capture in the background. */
    public static void finish(GuiGraphics graphics) {
        if (!ENABLED || current == null) return;
        // Takes ownership and clears the field, so a second finish in the same frame does nothing.
        JsonObject frame = current; current = null;
        Minecraft mc = Minecraft.m_91087_();
        // Dropped here without marking the key, so the same combination can be captured on a later
        // frame.
        if (mc.f_91080_ != null || mc.f_91073_ == null) return;
        String key = frame.get("key").getAsString();
        try {
            graphics.m_280262_();
            NativeImage image = Screenshot.m_92279_(mc.m_91385_());
            Path folder = mc.f_91069_.toPath().resolve("weapon-lab-captures");
            // Marked before the asynchronous write, so a failed write is not retried and the 300
            // ms gap counts from this moment.
            SAVED.add(key); lastSave = System.nanoTime();
            WRITER.execute(() -> {
                // try-with-resources closes the image on the writer thread once both files are
                // written or the write fails.
                try (image) {
                    Files.createDirectories(folder);
                    image.m_85066_(folder.resolve(key + ".png"));
                    Files.writeString(folder.resolve(key + ".json"), new GsonBuilder().setPrettyPrinting().create().toJson(frame));
                    System.out.println("WEAPON_LAB_CAPTURE " + key + " -> " + folder);
                } catch (Exception exception) { System.err.println("WEAPON_LAB_CAPTURE write failed: " + exception); }
            });
        } catch (Exception exception) {
            // A failed grab also marks the key, so it is not attempted again on every frame.
            SAVED.add(key);
            System.err.println("WEAPON_LAB_CAPTURE failed: " + exception);
        }
    }

}
