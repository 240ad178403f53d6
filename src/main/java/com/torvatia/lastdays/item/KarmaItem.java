/*
 * Adds a fixed karma amount to the player's LastDaysCapabilities data on use, pushes the new stats
 * to a ServerPlayer through LastDaysNetwork.syncLocalStats and shrinks the stack. While
 * LastDaysRules.lifeActive holds for the level, only players with the f_35937_ flag get past the
 * first check.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class KarmaItem extends Item {
    private final int amount;

    public KarmaItem(Properties properties, int amount) {
        super(properties.m_41487_(1));
        this.amount = amount;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The check runs before the f_46443_ split, so every call returns early in the same case
        // whatever the value of f_46443_.
        if (LastDaysRules.lifeActive(level) && !player.m_150110_().f_35937_) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!level.f_46443_) {
            player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
                // The amount is added as given and may be negative: karma 5 with amount -3 passes
                // 2 to setKarma.
                data.setKarma(data.karma() + amount);
                // Only a ServerPlayer has its stats pushed, so other Player objects get the karma
                // change without a network sync.
                if (player instanceof ServerPlayer serverPlayer) {
                    LastDaysNetwork.syncLocalStats(serverPlayer);
                }
            });
            // Players with the f_35937_ flag keep the item; all others have the stack shrunk by
            // one.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
