/*
 * Tracks recovery state in the player capability: a heal on a player below full health triggers a
 * healing pulse, and any positive damage clears healing and resets recovery. After each change the
 * stats are synced to that player's client, so the display follows the server value.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Pulses healing feedback when a hurt player heals, and clears it again when the player takes damage. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class RecoveryFeedback {
    private RecoveryFeedback() {}

    /**
     * Lowest priority lets this run after other handlers have cancelled or changed the heal. A
     * heal whose amount is zero, or one reaching a player whose m_21223_ already equals or exceeds
     * m_21233_, does not pulse.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void healed(LivingHealEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player)
                || player.m_21223_() >= player.m_21233_()) return;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            data.healingPulse();
            LastDaysNetwork.syncLocalStats(player);
        });
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent event) {
        // Any positive damage, whatever its source, interrupts recovery; syncing afterwards stops
        // the client from showing a stale pulse.
        if (event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player)) return;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            data.clearHealing();
            data.resetRecovery();
            LastDaysNetwork.syncLocalStats(player);
        });
    }
}
