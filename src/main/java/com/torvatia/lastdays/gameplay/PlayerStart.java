/*
 * Gives a new survivor's first life its setup exactly once. After the guards it starts spawn
 * safety, marks the life initialized, applies the configured start thirst and syncs stats. Real
 * players also get an orientation message. The starter kit follows only when the STARTER_KIT rule
 * is on: clothing first, then spoilage-stamped consumables, with a full sync at the end.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;

public final class PlayerStart {
    private PlayerStart() {
    }

    public static void initialize(ServerPlayer player, LastDaysPlayerData data) {
        // Returns early when the life is already initialized, the rules are off for this level, or
        // the player's m_7500_ or m_5833_ check is true. The lifeInitialized flag is what stops
        // repeat calls from handing out another kit.
        if (data.lifeInitialized() || !LastDaysRules.enabled(player.m_9236_())
                || player.m_7500_() || player.m_5833_()) {
            return;
        }
        SpawnSafety.start(player);
        // Initialization is recorded before the kit rule is read. With the kit disabled, the life
        // still counts as initialized and thirst is still set.
        data.initializeLife();
        // The START_THIRST rule is clamped to 0..10000, so a rule value of 2000 gives thirst 2000.
        data.setThirst(LastDaysRules.bounded(player.m_9236_(),
                LastDaysRules.START_THIRST, 0, 10_000));
        LastDaysNetwork.syncLocalStats(player);
        if (!(player instanceof FakePlayer)) {
            player.m_5661_(Component.m_237113_("Найдите воду, еду и ночлег. Главная цель — эвакуация через лабораторию и маяк. ")
                    .m_7220_(Component.m_237117_("key.lastdays.journal"))
                    .m_130946_(" — журнал, достижения и памятка выжившего; ")
                    .m_7220_(Component.m_237117_("key.lastdays.world_settings"))
                    .m_130946_(" — правила мира."), false);
        }
        if (!LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.STARTER_KIT)) {
            return;
        }
        for (String id : new String[] {
                "cap_blue", "t_shirt_gray", "jeans_blue"
        }) {
            ItemStack stack = starter(id, 1);
            // Whatever insert cannot place stays in the stack and is passed to player.m_36176_.
            SurvivorInventory.insert(player, stack);
            if (!stack.m_41619_()) {
                player.m_36176_(stack, false);
            }
        }
        for (String id : new String[] {
                "drink_bottle_of_water", "food_heinz_beans",
                "med_bandage", "med_bandage"
        }) {
            ItemStack stack = starter(id, 1);
            // Only the consumables are stamped by FoodSpoilage; the clothing above is not.
            FoodSpoilage.stamp(stack, player.m_9236_());
            SurvivorInventory.insert(player, stack);
            if (!stack.m_41619_()) {
                player.m_36176_(stack, false);
            }
        }
        LastDaysNetwork.syncAllLocal(player);
    }

    private static ItemStack starter(String id, int count) {
        // An id missing from ITEMS_BY_NAME makes the lookup return null and the chained get throw.
        // The LastDaysStarter flag lets tests tell kit stacks apart.
        ItemStack stack = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get(), count);
        stack.m_41784_().m_128379_("LastDaysStarter", true);
        return stack;
    }
}
