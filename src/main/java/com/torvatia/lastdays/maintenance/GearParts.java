/*
 * Picks ModularWeaponParts or ModularClothingParts for each call, based on GearCondition.weapon.
 * Only slots and compatible first check GearCondition.supports, so the other methods are given
 * supported gear. Identity comes from WeaponMagazineState for weapons and from a GearId UUID in
 * the condition tag for clothing.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.combat.WeaponMagazineState;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Dispatches part operations to weapon or clothing handling. */
public final class GearParts {
    private GearParts() {}

    public static List<String> slots(ItemStack gear) {
        // An unsupported stack has no slots, which also makes defective return false for it.
        if (!GearCondition.supports(gear)) return List.of();
        return GearCondition.weapon(gear)
                ? ModularWeaponParts.slots(gear)
                : ModularClothingParts.slots(gear);
    }

    public static ItemStack part(ItemStack gear, String slot) {
        return GearCondition.weapon(gear)
                ? ModularWeaponParts.part(gear, slot)
                : ModularClothingParts.part(gear, slot);
    }

    public static void materialize(ItemStack gear) {
        if (GearCondition.weapon(gear)) ModularWeaponParts.materialize(gear);
        else ModularClothingParts.materialize(gear);
    }

    public static ItemStack remove(ItemStack gear, String slot) {
        return GearCondition.weapon(gear)
                ? ModularWeaponParts.remove(gear, slot)
                : ModularClothingParts.remove(gear, slot);
    }

    public static boolean compatible(ItemStack gear, String slot, ItemStack incoming) {
        return GearCondition.supports(gear) && (GearCondition.weapon(gear)
                ? ModularWeaponParts.compatible(gear, slot, incoming)
                : ModularClothingParts.compatible(gear, slot, incoming));
    }

    public static ItemStack replace(ItemStack gear, String slot, ItemStack incoming) {
        return GearCondition.weapon(gear)
                ? ModularWeaponParts.replace(gear, slot, incoming)
                : ModularClothingParts.replace(gear, slot, incoming);
    }

    /**
     * True when any slot's part has quality 0. Quality is read through ModularWeaponParts.quality
     * for clothing parts as well.
     */
    public static boolean defective(ItemStack gear) {
        for (String slot : slots(gear)) {
            if (ModularWeaponParts.quality(part(gear, slot)) == 0) return true;
        }
        return false;
    }

    public static UUID id(ItemStack gear) {
        if (GearCondition.weapon(gear)) return WeaponMagazineState.id(gear);
        CompoundTag state = GearCondition.read(gear);
        // Clothing without a GearId returns null, and ensureId uses that null to decide whether to
        // create one.
        return state.m_128403_("GearId") ? state.m_128342_("GearId") : null;
    }

    public static void ensureId(ItemStack gear) {
        if (GearCondition.weapon(gear)) WeaponMagazineState.ensureId(gear);
        else {
            // Clothing parts are materialized before the id check. A new random GearId is then
            // written into the tag returned by GearCondition.read, and only when no id exists yet.
            materialize(gear);
            if (id(gear) == null) {
                GearCondition.read(gear).m_128362_("GearId", UUID.randomUUID());
            }
        }
    }
}
