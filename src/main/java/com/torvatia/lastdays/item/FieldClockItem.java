/*
 * Reports the in-game time as HH:MM. Using the item sends the time to the player through m_5661_
 * when f_46443_ is false, and the tooltip shows a translated hint followed by the same time
 * string.
 */
package com.torvatia.lastdays.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class FieldClockItem extends Item {
    public FieldClockItem(Properties properties) { super(properties.m_41487_(1)); }

    public static String time(Level world) {
        // When m_6042_().f_63858_() is false there is no time to read, so --:-- is shown instead.
        if (!world.m_6042_().f_63858_()) return "--:--";
        // Day time 0 corresponds to 06:00; 1000 ticks make one hour.
        long minutes = Math.floorMod(world.m_46468_() + 6000L, 24000) * 60 / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        if (!world.f_46443_) {
            player.m_5661_(Component.m_237110_("utility.lastdays.time", time(world)), true);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), world.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level world, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("utility.lastdays.clock_hint"));
        // Tooltips can be built without a level, so the time line is skipped when it is null.
        if (world != null) lines.add(Component.m_237113_(time(world)));
    }
}
