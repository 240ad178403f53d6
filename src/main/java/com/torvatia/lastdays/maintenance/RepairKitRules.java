/*
 * Reads kit definitions from the kits section of GearCondition.RULES to decide which targets a kit
 * fits and how many charges it holds. classOf maps a weapon, detached part or clothing item to a
 * class string, which accepts compares against the kit's classes list. remaining and consume share
 * a KitUses counter stored in the kit stack's tag.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.item.WeaponItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Compatibility and usage rules for repair kits. */
public final class RepairKitRules {
    private RepairKitRules() {}

    /**
     * True only when the kit has a definition with a capital flag set to true; a missing kit or
     * flag gives false.
     */
    public static boolean capital(String kit) {
        JsonObject definition = GearCondition.RULES.getAsJsonObject(
                "kits").getAsJsonObject(kit);
        return definition != null && definition.has("capital")
                && definition.get("capital").getAsBoolean();
    }

    /**
     * Weapons are looked up by item id. Detached parts prefer a stored DonorClass, then
     * DonorWeapon's class, then DonorFamily via familyClasses. Anything else is matched by
     * registry path in clothingClasses, and failed lookups return unknown.
     */
    public static String classOf(ItemStack target) {
        JsonObject rules = GearCondition.RULES;
        if (GearCondition.weapon(target))
            return rules.getAsJsonObject("weaponClasses")
                    .get(((WeaponItem)target.m_41720_()).itemId()).getAsString();
        if (DetachedPartRepair.supports(target)) {
            CompoundTag tag = target.m_41783_();
            if (tag.m_128441_("DonorClass")) return tag.m_128461_("DonorClass");
            JsonObject weapons = rules.getAsJsonObject("weaponClasses");
            if (tag.m_128441_("DonorWeapon")
                    && weapons.has(tag.m_128461_("DonorWeapon")))
                return weapons.get(tag.m_128461_("DonorWeapon")).getAsString();
            JsonObject families = rules.getAsJsonObject("familyClasses");
            return families.has(tag.m_128461_("DonorFamily"))
                    ? families.get(tag.m_128461_("DonorFamily")).getAsString()
                    : "unknown";
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(target.m_41720_());
        JsonObject clothes = rules.getAsJsonObject("clothingClasses");
        return id != null && clothes.has(id.m_135815_())
                ? clothes.get(id.m_135815_()).getAsString() : "unknown";
    }

    /**
     * A kit with no classes list accepts any target; otherwise the target's class must equal one
     * entry, so unknown passes only if it is listed.
     */
    public static boolean accepts(String kit, ItemStack target) {
        JsonObject definition = GearCondition.RULES.getAsJsonObject(
                "kits").getAsJsonObject(kit);
        if (!definition.has("classes")) return true;
        String kind = classOf(target);
        for (JsonElement element : definition.getAsJsonArray("classes"))
            if (element.getAsString().equals(kind)) return true;
        return false;
    }

    /**
     * Kits without a uses entry count as single-use.
     */
    public static int uses(String kit) {
        JsonObject definition = GearCondition.RULES.getAsJsonObject(
                "kits").getAsJsonObject(kit);
        return definition != null && definition.has("uses")
                ? definition.get("uses").getAsInt() : 1;
    }

    /**
     * Subtracts KitUses (negatives read as 0) from the kit's uses. For legacy kits the count is
     * capped at uses minus 1, so uses 3 with KitUses 5 gives 1 instead of 0.
     */
    public static int remaining(String kit, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        return Math.max(0, uses(kit) - (GearMaintenanceItem.legacyKit(kit)
                ? Math.min(uses(kit) - 1, Math.max(0, stack.m_41782_()
                ? stack.m_41783_().m_128451_("KitUses") : 0))
                : Math.max(0, stack.m_41782_()
                ? stack.m_41783_().m_128451_("KitUses") : 0)));
    }

    /**
     * Shrinks the stack by one on the last charge; otherwise it only raises KitUses. A three-use
     * kit therefore goes to 1, then 2, and is removed on the third call.
     */
    public static void consume(String kit, ItemStack stack) {
        if (remaining(kit, stack) <= 1) stack.m_41774_(1);
        else stack.m_41784_().m_128405_("KitUses",
                stack.m_41784_().m_128451_("KitUses") + 1);
    }
}
