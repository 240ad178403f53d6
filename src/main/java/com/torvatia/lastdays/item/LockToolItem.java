/*
 * Tooltip-only item shared by two lock tools. The pick flag set at construction chooses between
 * the pick and crowbar hint keys, shown in gray. It defines no use behaviour of its own.
 */
package com.torvatia.lastdays.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class LockToolItem extends Item {
    private final boolean pick;

    public LockToolItem(Properties properties, boolean pick) {
        super(properties);
        this.pick = pick;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_(pick ? "lock.lastdays.pick_tool_hint" : "lock.lastdays.crowbar_tool_hint")
                .m_130940_(ChatFormatting.GRAY));
    }
}
