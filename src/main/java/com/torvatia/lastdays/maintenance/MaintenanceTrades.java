/*
 * Adds maintenance kit and toolkit offers to villager trade lists, and provides helpers that build
 * money-priced offers and pick a merchant's specialty class from the gear rules. On each trades
 * event, one profession is handled as the weapon trader and two others as clothing traders; every
 * other profession is left untouched. The listeners build their offers lazily through offer(),
 * which validates price, stock and item id.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.registry.LDItems;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class MaintenanceTrades {
    private MaintenanceTrades() {}

    /**
     * Collects the class names the rules map to, sorted and without duplicates, so every caller
     * sees the same order.
     */
    public static List<String> classes(boolean weapon) {
        TreeSet<String> result = new TreeSet<>();
        for (Map.Entry<String, JsonElement> value :
                GearCondition.RULES.getAsJsonObject(weapon ? "weaponClasses" : "clothingClasses").entrySet())
            result.add(value.getValue().getAsString());
        return List.copyOf(result);
    }

    public static String specialistClass(Entity merchant, boolean weapon) {
        List<String> values = classes(weapon);
        // The merchant's UUID hash picks a class from the sorted list, so a given merchant keeps
        // the same specialty; with 3 classes a hash of -7 gives floorMod 2. At least one class is
        // required, since floorMod by zero throws.
        return values.get(Math.floorMod(merchant.m_20148_().hashCode(), values.size()));
    }

    public static MerchantOffer offer(String id, int price, int stock) {
        // The price cap of 128 equals two full cost stacks; unknown item ids are rejected here
        // rather than failing later.
        if (price < 1 || price > 128 || stock < 1 || !LDItems.ITEMS_BY_NAME.containsKey(id))
            throw new IllegalArgumentException("Invalid maintenance trade");
        // A price of 100 becomes 64 money in the first cost and 36 in the second; a price of 50
        // leaves the second cost empty. Each offer gives 10 experience and has no price
        // multiplier.
        Item money = LDItems.ITEMS_BY_NAME.get("misc_money").get();
        // Prices above one stack are split across the two cost slots.
        return new MerchantOffer(new ItemStack(money, Math.min(price, 64)),
                price > 64 ? new ItemStack(money, price - 64) : ItemStack.f_41583_,
                new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get()), stock, 10, 0.0F);
    }

    @SubscribeEvent
    public static void trades(VillagerTradesEvent event) {
        boolean weapon = event.getType() == VillagerProfession.f_35599_;
        if (!weapon && event.getType() != VillagerProfession.f_35586_
                && event.getType() != VillagerProfession.f_35593_) return;
        JsonObject prices = GearCondition.RULES.getAsJsonObject("tradePrices");
        // Level 1 gets a repair kit with a fixed price, 32 for weapons and 24 for clothing, and 2
        // uses.
        event.getTrades().get(1).add((merchant, random) -> offer(weapon ? "kit_weapon_repair"
                : "kit_clothing_repair", weapon ? 32 : 24, 2));
        if (weapon) {
            // The toolkit price is read from the rules' "tradePrices" object when the offer is
            // built; it is offered only at level 2 and only once.
            event.getTrades().get(2).add((merchant, random) -> offer("tool_weapon_toolkit",
                    prices.get("toolkit").getAsInt(), 1));
        }
    }
}
