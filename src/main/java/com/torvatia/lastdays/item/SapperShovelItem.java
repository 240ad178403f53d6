/*
 * A shovel item built on the iron tier whose m_7373_ appends one fixed hint component to the given
 * lines, whatever the stack, world or flag.
 */
package com.torvatia.lastdays.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class SapperShovelItem extends ShovelItem {
    public SapperShovelItem(Item.Properties properties) {
        super(Tiers.IRON, 1.5F, -3.0F, properties);
    }

    public void m_7373_(ItemStack stack, Level world, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("utility.lastdays.shovel_hint"));
    }
}
