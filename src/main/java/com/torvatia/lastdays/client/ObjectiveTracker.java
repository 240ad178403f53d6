/*
 * Draws a HUD block of campaign and faction-contract lines after the GUI renders, with a
 * visibility flag saved in the config directory. load runs once when the class initializes, and
 * toggle flips the flag and rewrites the file. draw reads StoryJournalClient.snapshot() and
 * ClientFactionProgress, then stacks the lines downward from a top position.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.NpcTaskCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Client-only persistent campaign goal. It keys off synchronized journal data and never affects gameplay. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class ObjectiveTracker {
    /**
     * Properties file holding a single "visible" key.
     */
    private static final Path CONFIG =
            FMLPaths.CONFIGDIR.get().resolve("lastdays-objectives.properties");
    /**
     * Filled from load during class initialization, so the file is read only once.
     */
    private static boolean visible = load();

    private ObjectiveTracker() {
    }

    private static boolean load() {
        Properties properties = new Properties();
        // A missing or malformed file gives the default true; an IOException keeps whatever keys
        // were read before it.
        if (Files.exists(CONFIG)) {
            try (InputStream in = Files.newInputStream(CONFIG)) {
                properties.load(in);
            } catch (IOException ignored) {
            } catch (IllegalArgumentException malformed) {
                properties.clear();
            }
        }
        // Any value other than "true" (ignoring case) gives false.
        return Boolean.parseBoolean(properties.getProperty("visible", "true"));
    }

    public static boolean visible() {
        return visible;
    }

    public static void toggle() {
        // Flipped in memory before writing, so a failed write still changes the flag for this
        // session but not on disk.
        visible = !visible;
        Properties properties = new Properties();
        properties.setProperty("visible", Boolean.toString(visible));
        try {
            Files.createDirectories(CONFIG.getParent());
            try (OutputStream out = Files.newOutputStream(CONFIG)) {
                properties.store(out, "Last Days objective tracker");
            }
        } catch (IOException ignored) {
        }
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden when there is no player, any screen is open, the option flag is set, the player
        // data is disabled, the player has the zombie role, or either of the two player checks is
        // true.
        if (!visible || mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_
                || !ClientPlayerData.enabled() || mc.f_91074_.m_7500_()
                || mc.f_91074_.m_5833_() || ClientPlayerData.zombieRole()) {
            return;
        }

        CompoundTag snapshot = StoryJournalClient.snapshot();
        NpcTaskCatalog.Task faction = NpcTaskCatalog.find(ClientFactionProgress.data().contract());
        int stage = snapshot.m_128451_("Stage");
        // Story stages 5 to 8 hide the story line; for example, stage 6 hides it and stage 9 shows
        // it.
        boolean storyActive = snapshot.m_128471_("StoryEnabled") && !snapshot.m_128471_("Escaped")
                && (stage < 5 || stage > 8);
        // Nothing is drawn, not even the journal hint, when there is neither a story line nor a
        // contract.
        if (!storyActive && faction == null) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        // Width is 210 or half of m_85445_() minus 14, whichever is smaller; for example, 320
        // gives 146. Screens narrower than 640 start lower, at y 64.
        int width = Math.min(210, mc.m_91268_().m_85445_() / 2 - 14);
        int y = mc.m_91268_().m_85445_() < 640 ? 64 : 10;
        if (storyActive) {
            String storyTitle = CampaignObjective.from(snapshot).title();
            g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(storyTitle, width), 8, y, -1851009, true);
            y += 12;
        }
        if (faction != null) {
            FactionProgress data = ClientFactionProgress.data();
            // Ready needs the last stage and progress at or above the required amount; for
            // example, 3/3 switches the prefix to "Сдать: ".
            boolean ready = data.lastStage()
                    && ClientFactionProgress.progress() >= data.required(data.objective(faction).amount());
            String contractLine = (ready ? "Сдать: " : "Поручение: ") + faction.title() + " "
                    + ClientFactionProgress.progress() + "/"
                    + data.required(data.objective(faction).amount());
            // Each wrapped text is capped at two lines, because the counter is checked before
            // drawing; every line moves y down by 11.
            int lines = 0;
            for (FormattedCharSequence line : mc.f_91062_.m_92923_(Component.m_237113_(contractLine), width)) {
                if (lines++ >= 2) {
                    break;
                }
                g.m_280649_(mc.f_91062_, line, 8, y, -5712705, true);
                y += 11;
            }
            lines = 0;
            for (FormattedCharSequence line : mc.f_91062_.m_92923_(TaskGuidance.next(), width)) {
                if (lines++ >= 2) {
                    break;
                }
                g.m_280649_(mc.f_91062_, line, 8, y, -1976903, true);
                y += 11;
            }
            // Shown only when ready, when a return dimension is recorded and when the current
            // dimension's id string differs from it.
            if (!data.returnDimension().isEmpty() && ready
                    && !data.returnDimension().equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
                g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(Component.m_237110_(
                        "quest.lastdays.dimension", new Object[]{data.returnDimension()}).getString(), width),
                        8, y, -1851009, true);
                y += 11;
            }
        }
        // Always drawn last, at the y left by the lines above.
        g.m_280614_(mc.f_91062_, Component.m_237117_("key.lastdays.journal")
                        .m_130946_(" — журнал и поручения"), 8, y, -4931907, true);
    }
}
