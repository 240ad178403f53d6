/*
 * Resets client-side caches when the local player logs out, so no values carry over from one world
 * to the next. Settings, journal and awareness stores are cleared, stats are zeroed, and the rule
 * flags go back to a fixed set of defaults.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.FoodSpoilage;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SurvivalClientEvents {
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientWorldSettings.clear();
        StoryJournalClient.clear();
        ClientNearbyAwareness.clear();
        ClientPlayerData.updateRules(false,false,true,true,false);
        ClientPlayerData.updateLocalStats(0,0,0);ClientPlayerData.updateTrauma(0,false,0);
        ClientPlayerData.updateSpawnGrace(0);ClientPlayerData.updateWetness(0);ClientPlayerData.updateReputation(0);
        ClientPlayerData.updateInfection(0);FoodSpoilage.clientSnapshot(0L,0L,0,false);
    }
}
