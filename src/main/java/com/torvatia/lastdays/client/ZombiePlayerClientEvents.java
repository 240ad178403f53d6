/*
 * Handles input and drawing for players in the zombie role. Pounce and roar key presses become
 * ZombieAbilityPackets sent to the server. Players flagged as zombie visuals are drawn, in the
 * world and in first person, by a ZombiePlayerRenderer that setRenderer must supply first. The
 * food bar is hidden for zombie players, and cached per-connection client data is wiped on logout.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.render.ZombiePlayerRenderer;
import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.ZombieAbilityPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** Client input and visual replacement hooks for player-zombies. */
public final class ZombiePlayerClientEvents {
    /**
     * G pounces and V roars, and both keys share the lastdays key category.
     */
    public static final KeyMapping POUNCE = new KeyMapping("key.lastdays.zombie_pounce",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.lastdays");
    public static final KeyMapping ROAR = new KeyMapping("key.lastdays.zombie_roar",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.lastdays");
    /**
     * Stays null until setRenderer is called, and while it is null both render handlers let every
     * event through.
     */
    private static ZombiePlayerRenderer renderer;

    public static void setRenderer(ZombiePlayerRenderer value) {
        renderer = value;
    }

    @Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(POUNCE);
            event.register(ROAR);
        }
    }

    @Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
    public static final class Events {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            var minecraft = Minecraft.m_91087_();
            // Each pass takes one queued press. A press is sent only with a player, no open screen
            // and the zombie role, and is otherwise dropped.
            while (POUNCE.m_90859_()) {
                if (minecraft.f_91074_ != null && minecraft.f_91080_ == null
                        && ClientPlayerData.zombieRole()) {
                    // Ability id 0 is sent for pounce and 1 for roar.
                    LastDaysNetwork.CHANNEL.sendToServer(new ZombieAbilityPacket(0));
                }
            }
            while (ROAR.m_90859_()) {
                if (minecraft.f_91074_ != null && minecraft.f_91080_ == null
                        && ClientPlayerData.zombieRole()) {
                    LastDaysNetwork.CHANNEL.sendToServer(new ZombieAbilityPacket(1));
                }
            }
        }

        /**
         * HIGHEST priority lets the zombie replacement cancel the event before other handlers act
         * on it, such as the LOW survivor-skin one.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void player(RenderPlayerEvent.Pre event) {
            if (renderer == null || !ClientPlayerData.zombieVisual(event.getEntity().m_20148_())) {
                return;
            }
            // The stock player render is cancelled, and the zombie renderer draws in its place
            // using the event's pose stack, buffers and light.
            event.setCanceled(true);
            renderer.m_7392_(event.getEntity(), event.getEntity().m_146908_(),
                    event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(),
                    event.getPackedLight());
        }

        /** Zombie players render their first-person arm through the zombie renderer. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void arm(RenderArmEvent event) {
            if (renderer == null || !ClientPlayerData.zombieVisual(event.getPlayer().m_20148_())) {
                return;
            }
            event.setCanceled(true);
            // After the stock arm is cancelled, the zombie renderer draws the hand from the
            // event's data.
            renderer.hand(event);
        }

        /** Hides the food bar for zombie players. */
        @SubscribeEvent
        public static void overlay(RenderGuiOverlayEvent.Pre event) {
            // The food bar is hidden only when the mod is enabled, this client is in the zombie
            // role and the zombiePlayers world setting is on; other overlays are never touched.
            if (ClientPlayerData.enabled() && ClientPlayerData.zombieRole()
                    && ClientWorldSettings.bool("zombiePlayers") && event.getOverlay().id()
                    .equals(VanillaGuiOverlay.FOOD_LEVEL.id())) {
                event.setCanceled(true);
            }
        }

        /** Cached client data belongs only to the current connection. */
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing zombie visuals, NPC tasks and faction progress keeps one server's data from
            // showing on the next connection.
            ClientPlayerData.clearZombieVisuals();
            ClientNpcTasks.clear();
            ClientFactionProgress.clear();
        }
    }
}
