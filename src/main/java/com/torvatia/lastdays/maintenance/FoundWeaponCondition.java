/*
 * Reads content/found_weapon_condition.json once when the class loads. Its "weapons" object maps a
 * WeaponItem's itemId to a tier name, and its "profiles" object maps each tier to named two-number
 * ranges. stamp looks up the weapon's profile, rolls its "frame" range, and passes the result to
 * GearCondition.setAll.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.WeaponItem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class FoundWeaponCondition {
    private static final JsonObject DATA=WeaponAnimationCatalog.readResource(
        "content/found_weapon_condition.json");

    private FoundWeaponCondition(){}

    /**
     * Casting to WeaponItem makes any non-weapon stack throw. An id missing from "weapons" gives
     * null from get, so getAsString throws.
     */
    public static String tier(ItemStack weapon){
        JsonObject weapons=DATA.getAsJsonObject("weapons");
        String id=((WeaponItem)weapon.m_41720_()).itemId();
        return weapons.get(id).getAsString();
    }

    public static JsonObject profile(ItemStack weapon){
        return DATA.getAsJsonObject("profiles").getAsJsonObject(tier(weapon));
    }

    /**
     * The range is a two-element array [low, high]. The bound high-low+1 lets high itself be drawn
     * when m_188503_ returns values below its bound; for example, [6000, 8000] gives 6000 plus a
     * value from 0 to 2000.
     */
    private static int roll(JsonObject profile,String name,RandomSource random){
        JsonArray range=profile.getAsJsonArray(name);
        int low=range.get(0).getAsInt(); int high=range.get(1).getAsInt();
        return low+random.m_188503_(high-low+1);
    }

    /** Rolls the found condition from the weapon's tier profile and applies it. */
    public static void stamp(ItemStack weapon,RandomSource random){
        JsonObject profile=profile(weapon);
        GearCondition.setAll(
            weapon,
            roll(profile,"frame",random));
    }

    /** True when the weapon's condition is at least 9500. */
    public static boolean dependable(ItemStack weapon){ return GearCondition.condition(weapon)>=9500; }
}
