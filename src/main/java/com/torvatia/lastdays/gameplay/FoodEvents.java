/*
 * Connects server events to food ageing and creation stamps. At the end of each server tick the
 * FoodClock is fetched, which advances it. Crafted, smelted and dropped item stacks go to
 * FoodSpoilage.stamp along with the relevant level. When a container opens, each RottenFoodItem
 * stack without a LastDaysFoodCreated tag is stamped and its slot is updated.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.RottenFoodItem;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class FoodEvents {
	@SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
		// Fetching is what advances the clock, so calling it every tick keeps the saved age in
		// step with world time even when no food is handled.
		if (e.phase == TickEvent.Phase.END && e.getServer().m_129783_() != null) FoodClock.get(e.getServer().m_129783_());
	}
	@SubscribeEvent public static void created(PlayerEvent.ItemCraftedEvent e) { FoodSpoilage.stamp(e.getCrafting(), e.getEntity().m_9236_()); }
	@SubscribeEvent public static void smelted(PlayerEvent.ItemSmeltedEvent e) { FoodSpoilage.stamp(e.getSmelting(), e.getEntity().m_9236_()); }
	@SubscribeEvent public static void opened(PlayerContainerEvent.Open e) {
		if (e.getEntity().m_9236_().f_46443_) return;
		for (Slot slot : e.getContainer().f_38839_) {
			ItemStack stack = slot.m_7993_();
			// Food that reached the container without a creation stamp is stamped when first seen.
			if (stack.m_41720_() instanceof RottenFoodItem && (stack.m_41783_() == null || !stack.m_41783_().m_128441_("LastDaysFoodCreated"))) {
				FoodSpoilage.stamp(stack, e.getEntity().m_9236_());
				slot.m_6654_();
			}
		}
	}
	@SubscribeEvent public static void dropped(EntityJoinLevelEvent e) {
		// Food entering the world as an item entity gets stamped.
		if (e.getEntity() instanceof ItemEntity item) FoodSpoilage.stamp(item.m_32055_(), e.getLevel());
	}
}
