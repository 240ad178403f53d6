/*
 * An item whose use sends the player the simple-repair hint and returns the held stack unchanged,
 * and whose tooltip adds a single retired-tool line.
 */
package com.torvatia.lastdays.maintenance;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Retired weapon toolkit; using it only shows a repair hint. */
public final class WeaponToolkitItem extends Item {
    /**
     * Passes 64 through m_41503_ on the properties before they reach Item.
     */
    public WeaponToolkitItem(Properties properties) {super(properties.m_41503_(64));}

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The f_46443_ guard makes only one side send the message.
        if (!level.f_46443_) player.m_5661_(Component.m_237115_("tooltip.lastdays.simple_repair"), true);
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.lastdays.retired_tool"));
    }
}
