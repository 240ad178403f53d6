/*
 * A crafting-material item whose m_7373_ appends one gray line built from the key
 * "utility.lastdays.material." plus its id, so every id needs its own key.
 */
package com.torvatia.lastdays.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class UtilityMaterialItem extends Item {
    private final String id;
    public UtilityMaterialItem(String id, Item.Properties properties) { super(properties); this.id = id; }
    public void m_7373_(ItemStack stack, Level world, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("utility.lastdays.material." + id).m_130940_(ChatFormatting.GRAY));
    }
}
