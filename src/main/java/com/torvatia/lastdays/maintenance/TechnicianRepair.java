/*
 * Decides whether a villager can service an item, prices the work and takes money before calling
 * GearCondition.service. refusal returns an empty string when service may go ahead, or a reason
 * code otherwise. payAndRepair repeats that check, the price match and the money count before
 * taking payment.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.registry.LDItems;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Validates and charges the player for a technician's maintenance service. */
public final class TechnicianRepair {
    private TechnicianRepair() {}

    /**
     * Only living adult villagers with one of these three professions qualify.
     */
    public static boolean technician(Villager npc) {
        VillagerProfession profession = npc.m_7141_().m_35571_();
        return npc.m_6084_() && !npc.m_6162_()
                && (profession == VillagerProfession.f_35599_
                || profession == VillagerProfession.f_35586_
                || profession == VillagerProfession.f_35593_);
    }

    /**
     * Weapons go only to the f_35599_ profession; other supported gear goes only to the other two.
     */
    public static boolean handles(Villager npc, ItemStack target) {
        VillagerProfession profession = npc.m_7141_().m_35571_();
        return technician(npc) && (GearCondition.weapon(target)
                ? profession == VillagerProfession.f_35599_
                : GearCondition.supports(target)
                && profession != VillagerProfession.f_35599_);
    }

    /**
     * Checks run in order, so the first failing reason is returned. Already requires condition and
     * base at 10,000, and for weapons full oil and zero dirt as well.
     */
    public static String refusal(Villager npc, ItemStack target) {
        if (!handles(npc, target)) return "technician_class";
        if (WeaponMagazineState.busy(target)) return "busy";
        if (GearCondition.broken(target)) return "broken";
        if (GearParts.defective(target)) return "defective";
        if (GearCondition.condition(target) == 10_000
                && GearCondition.base(target) == 10_000
                && (!GearCondition.weapon(target)
                || GearCondition.value(target, "oil") == 10_000
                && GearCondition.value(target, "dirt") == 0))
            return "already";
        return "";
    }

    /**
     * Uses the lower of condition and base and squares the wear. With class cost 100 and
     * multiplier 1.0 at 5,000, the price is the visit cost plus ceil(100 * 0.25), i.e. plus 25.
     * Classes without a cost price at 0.
     */
    public static int price(ItemStack target) {
        JsonObject rules = GearCondition.RULES.getAsJsonObject(
                "technician");
        JsonObject costs = rules.getAsJsonObject("classCosts");
        String kind = RepairKitRules.classOf(target);
        if (!costs.has(kind)) return 0;
        int condition = Math.min(GearCondition.condition(target),
                GearCondition.base(target));
        double wear = 1.0 - condition / 10_000.0;
        return rules.get("visitCost").getAsInt()
                + (int)Math.ceil(costs.get(kind).getAsInt() * wear * wear
                * rules.get("damageMultiplier").getAsDouble());
    }

    public static int money(Player player) {
        return SurvivorInventory.count(player,
                LDItems.ITEMS_BY_NAME.get("misc_money").get());
    }

    public static boolean payAndRepair(Player player, Villager npc,
            ItemStack target, int acceptedPrice) {
        // A price of 0 is refused, so uncosted classes cannot be serviced. The accepted price must
        // also still equal the current price, so a change in wear after the quote voids it.
        if (!refusal(npc, target).isEmpty() || acceptedPrice <= 0
                || price(target) != acceptedPrice
                || money(player) < acceptedPrice)
            return false;
        if (!SurvivorInventory.consume(player,
                LDItems.ITEMS_BY_NAME.get("misc_money").get(),
                acceptedPrice)) return false;
        // Service happens only after payment succeeds, and the inventory is then marked changed.
        GearCondition.service(target);
        player.m_150109_().m_6596_();
        return true;
    }
}
