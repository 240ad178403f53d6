/*
 * Stops off-hand interactions while a two-handed weapon occupies the hands. All four right-click
 * events go through deny. On the server, an end-of-tick check calls m_5810_ on a player still
 * using an item from the off hand, which covers use already in progress when the hands become
 * occupied.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.WeaponHands;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class TwoHandedUse {
    private TwoHandedUse() {
    }

    /**
     * && binds tighter than ||. So any two-handed m_21205_ stack blocks, while a two-handed
     * m_21206_ stack blocks only when m_21205_ is non-empty. A lone two-handed item in m_21206_
     * with an empty m_21205_ is allowed.
     */
    private static boolean blocked(Player player) {
        return WeaponHands.twoHanded(player.m_21205_())
                || WeaponHands.twoHanded(player.m_21206_()) && !player.m_21205_().m_41619_();
    }

    private static void deny(PlayerInteractEvent event) {
        // Main-hand events pass untouched, so only OFF_HAND events are ever cancelled.
        if (event.getHand() != InteractionHand.OFF_HAND || !blocked(event.getEntity())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        // Cancellation happens wherever the event fires, but the status message is sent only when
        // the level's f_46443_ is false.
        if (!event.getLevel().f_46443_) {
            event.getEntity().m_5661_(
                    Component.m_237115_("hands.lastdays.occupied"), true);
        }
    }

    @SubscribeEvent public static void item(PlayerInteractEvent.RightClickItem event) { deny(event); }
    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock event) { deny(event); }
    @SubscribeEvent public static void entity(PlayerInteractEvent.EntityInteract event) { deny(event); }
    @SubscribeEvent public static void entitySpecific(PlayerInteractEvent.EntityInteractSpecific event) { deny(event); }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        if (player.m_6117_()
                && player.m_7655_() == InteractionHand.OFF_HAND && blocked(player)) {
            player.m_5810_();
        }
    }
}
