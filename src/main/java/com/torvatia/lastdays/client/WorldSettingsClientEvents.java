/*
 * Registers two client keys and hooks menus so players can reach the world settings screen, the
 * story journal, the community screen and the new-world setup. Registration runs on the mod bus to
 * register the keys. Actions runs on the game bus, reading the keys each tick and changing screens
 * as they open or finish setting up. Opening to LAN in an enabled world goes through a rules
 * screen first.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.screen.CommunityScreen;
import com.torvatia.lastdays.client.screen.LanRulesScreen;
import com.torvatia.lastdays.client.screen.NewWorldLastDaysScreen;
import com.torvatia.lastdays.client.screen.StoryJournalScreen;
import com.torvatia.lastdays.client.screen.WorldSettingsScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ShareToLanScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** Client-only keybinds and in-game access to the world settings screen and journal. */
public final class WorldSettingsClientEvents {

    /**
     * F8 opens world settings and F9 opens the journal, both grouped under the lastdays key
     * category.
     */
    private static final KeyMapping OPEN = new KeyMapping("key.lastdays.world_settings", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8, "key.categories.lastdays");
    private static final KeyMapping JOURNAL = new KeyMapping("key.lastdays.journal", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F9, "key.categories.lastdays");

    @Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) {
            e.register(OPEN);
            e.register(JOURNAL);
        }
    }

    @Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
    public static final class Actions {
        @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
            // Only the end phase of each client tick is handled, so presses are read once per
            // tick.
            if (e.phase != TickEvent.Phase.END) {
                return;
            }
            var client = Minecraft.m_91087_();
            // Each pass of the loop takes one queued press. Presses made with no player or while a
            // screen is already open are thrown away rather than kept waiting.
            while (JOURNAL.m_90859_()) {
                if (client.f_91074_ != null && client.f_91080_ == null) {
                    client.m_91152_(new StoryJournalScreen());
                }
            }
            while (OPEN.m_90859_()) {
                if (client.f_91074_ != null && client.f_91080_ == null) {
                    // A null parent screen is passed here, whereas the pause-menu button passes
                    // the pause screen.
                    client.m_91152_(new WorldSettingsScreen(null));
                }
            }
        }

        /** Shows the LAN rules screen before a Last Days world is opened to LAN. */
        @SubscribeEvent public static void opening(ScreenEvent.Opening event) {
            // The LAN screen is intercepted unless it is being opened from a LanRulesScreen that
            // allows it. That exception lets the rules screen hand over to the LAN screen without
            // showing itself again, while any other route shows the rules.
            if (event.getNewScreen() instanceof ShareToLanScreen && ClientPlayerData.enabled()
                    && (!(event.getCurrentScreen() instanceof LanRulesScreen warning)
                    || !warning.allows(event.getNewScreen()))) {
                // The rules screen keeps both the screen being left and the LAN screen, so it can
                // go on to either one.
                event.setNewScreen(new LanRulesScreen(event.getCurrentScreen(), event.getNewScreen()));
            }
        }

        @SubscribeEvent public static void pause(ScreenEvent.Init.Post event) {
            // The title and pause screens both get the community button, and its x position is
            // worked out from the current screen so the button stays at the right-hand side.
            if (event.getScreen() instanceof TitleScreen || event.getScreen() instanceof PauseScreen) {
                var current = event.getScreen();
                event.addListener(Button.m_253074_(Component.m_237115_("button.lastdays.community"),
                                button -> Minecraft.m_91087_().m_91152_(new CommunityScreen(current)))
                        .m_252987_(current.f_96543_ - 132, 8, 124, 20).m_253136_());
            }
            // New-world screens get only the Last Days setup button, and the return skips the
            // pause-screen checks.
            if (event.getScreen() instanceof CreateWorldScreen create) {
                event.addListener(Button.m_253074_(Component.m_237113_("Last Days"),
                        button -> Minecraft.m_91087_().m_91152_(new NewWorldLastDaysScreen(create)))
                        .m_252987_(8, 8, 90, 20).m_253136_());
                return;
            }
            // A pause screen shown while f_91074_ is null gets no settings or journal buttons.
            if (!(event.getScreen() instanceof PauseScreen) || Minecraft.m_91087_().f_91074_ == null) {
                return;
            }
            event.addListener(Button.m_253074_(Component.m_237113_("Last Days"),
                            button -> Minecraft.m_91087_().m_91152_(new WorldSettingsScreen(event.getScreen())))
                    .m_252987_(8, 8, 90, 20).m_253136_());
            // The journal button sits 24 below the settings button, and both are at the left edge.
            event.addListener(Button.m_253074_(Component.m_237115_("button.lastdays.journal"),
                            button -> Minecraft.m_91087_().m_91152_(new StoryJournalScreen()))
                    .m_252987_(8, 32, 108, 20).m_253136_());
        }
    }
}
