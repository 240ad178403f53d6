/*
 * Adds one tooltip line to stacks that NativeWaterBottles recognises as water, saying whether
 * RefillableWaterItem marks them dirty, in yellow, or clean, in gray.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.gameplay.NativeWaterBottles;
import com.torvatia.lastdays.item.RefillableWaterItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Marks native water bottles as clean or dirty in their tooltip. */
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class WaterBottleTooltips {

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        // Any other item keeps its tooltip unchanged.
        if (!NativeWaterBottles.water(event.getItemStack())) {
            return;
        }
        boolean dirty = RefillableWaterItem.dirty(event.getItemStack());
        event.getToolTip().add(Component.m_237115_(dirty
                ? "tooltip.lastdays.dirty_water"
                : "tooltip.lastdays.clean_water").m_130940_(dirty ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
    }
}
