/*
 * Handles one drink from a source position for a player. Rule checks run on both sides, but only
 * the server changes state. The server limits drinks per player with a tick stamp in persistent
 * data, lowers thirst by 2500, awards the clean-water journey step, syncs stats and plays a sound.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class SurvivalDrinking {
    private SurvivalDrinking() {}

    public static boolean drink(Level world, BlockPos source, Player player) {
        // Refuses on either side when life rules are off, the THIRST rule is disabled, the player
        // is a zombie, or the world's m_7966_ check fails for this player and position.
        if (!LastDaysRules.lifeActive(world) || !LastDaysRules.rules(world).m_46207_(LastDaysRules.THIRST)
                || ZombieRole.isZombie(player) || !world.m_7966_(player, source)) return false;
        // The client reports success without changing anything; the server decides the real
        // outcome.
        if (world.f_46443_) return true;
        var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).resolve();
        // A missing capability, or thirst already at 0, leaves nothing to drink.
        if (data.isEmpty() || data.get().thirst() == 0) return false;
        // At most one drink from a source every 20 ticks.
        long now = world.m_7654_().m_129783_().m_46467_();
        var tag = player.getPersistentData();
        // Drinking at tick 100 stores 120, so calls from tick 100 to 119 return false and tick 120
        // succeeds.
        if (now < tag.m_128454_("LastDaysNextSourceDrink")) return false;
        tag.m_128356_("LastDaysNextSourceDrink", now + 20L);
        data.get().subtractThirst(2500);
        JourneyProgress.award(player, JourneyProgress.Step.CLEAN_WATER);
        // Only a ServerPlayer gets the stat sync to its client.
        if (player instanceof ServerPlayer serverPlayer) LastDaysNetwork.syncLocalStats(serverPlayer);
        world.m_5594_(null, source, SoundEvents.f_11911_, SoundSource.PLAYERS, 0.5F, 1F);
        return true;
    }
}
