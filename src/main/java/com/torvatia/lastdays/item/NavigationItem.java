/*
 * Acts as one of two items, chosen by the compass flag fixed at construction. With the flag false
 * it works as a map: the interaction handler opens FieldNavigation for a server player with the
 * held stack, and the per-tick handler periodically calls FieldNavigation.survey. With the flag
 * true neither call is made, and only the tooltip key differs.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.navigation.FieldNavigation;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class NavigationItem extends Item {
    /**
     * Fixed per instance; true turns off both FieldNavigation calls and selects the compass hint
     * key.
     */
    private final boolean compass;

    public NavigationItem(boolean compass) {
        super(new Item.Properties().m_41487_(1));
        this.compass = compass;
    }

    public boolean compass() {
        return compass;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a ServerPlayer reaches FieldNavigation, so on the other side this falls straight
        // through to the result below.
        if (!compass && player instanceof ServerPlayer serverPlayer) {
            FieldNavigation.open(serverPlayer, stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Survey every 40 ticks while the map is held in either hand
        if (!compass && entity instanceof ServerPlayer player && (selected || player.m_21206_() == stack)
                && player.f_19797_ % 40 == 0) {
            FieldNavigation.survey(player, stack);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_(compass ? "navigation.lastdays.compass_hint"
                : "navigation.lastdays.map_hint").m_130940_(ChatFormatting.GRAY));
    }
}
