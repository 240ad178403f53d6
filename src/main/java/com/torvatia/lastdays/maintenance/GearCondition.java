/*
 * Tracks one 0–10000 condition value on weapon and clothing stacks and turns it into repair,
 * breakage, jam chance, spread and tooltip effects, with storage handled by SimpleGear. Tuning
 * numbers come from RULES, which is loaded once from the bundled JSON when the class loads. Stacks
 * of any other item type report a full 10000 and ignore writes. The maintenance events call
 * stampFound to roll a starting condition for gear found on mobs. Per-part keys are collapsed into
 * the single value: "oil" always reads full, "dirt" and "frameWearCarry" always read zero, and
 * every other key reads the shared condition.
 */
package com.torvatia.lastdays.maintenance;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.WeaponItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class GearCondition {
    public static final String KEY = "LastDaysCondition";
    public static final JsonObject RULES = WeaponAnimationCatalog.readResource("content/gear_maintenance.json");

    private GearCondition() {
    }

    /**
     * Only called for weapon stacks, because the item is cast to WeaponItem unchecked; falls back
     * to the raw item id when the animation catalog has no entry.
     */
    public static String family(ItemStack stack) {
        String id = ((WeaponItem) stack.m_41720_()).itemId();
        WeaponAnimationCatalog.Entry entry = WeaponAnimationCatalog.forItem(id);
        return entry == null ? id : entry.family();
    }
    public static boolean supports(ItemStack stack) {
        return stack.m_41720_() instanceof WeaponItem || stack.m_41720_() instanceof ClothingItem;
    }
    public static boolean weapon(ItemStack stack) {
        return stack.m_41720_() instanceof WeaponItem;
    }
    public static CompoundTag read(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128469_(KEY) : new CompoundTag();
    }
    /**
     * The scale is hundredths of a percent, so 7350 shows as 73.5 in the tooltip.
     */
    public static int condition(ItemStack stack) {
        return supports(stack) ? SimpleGear.condition(stack) : 10000;
    }
    public static int value(ItemStack stack, String key) {
        return key.equals("oil") ? 10000 : key.equals("dirt") || key.equals("frameWearCarry") ? 0 : condition(stack);
    }
    /**
     * Writes to the fixed parts are dropped so that their constant readings in value stay true.
     */
    public static void set(ItemStack stack, String key, int value) {
        if (!supports(stack) || key.equals("oil") || key.equals("dirt") || key.equals("frameWearCarry")) return;
        SimpleGear.set(stack, value);
    }
    public static void setAll(ItemStack stack, int value) {
        if (supports(stack)) SimpleGear.set(stack, value);
    }
    public static void service(ItemStack stack) {
        setAll(stack, 10000);
    }
    public static boolean capitalNeeded(ItemStack stack) {
        return supports(stack) && condition(stack) < 10000;
    }
    public static void capitalRestore(ItemStack stack) {
        service(stack);
    }
    /**
     * Adds repairPercent × 100 to the current value; for example, 25 raises 6000 to 8500.
     */
    public static void care(ItemStack stack, JsonObject definition) {
        setAll(stack, condition(stack) + RULES.getAsJsonObject("simple").get("repairPercent").getAsInt() * 100);
    }
    public static int base(ItemStack stack) {
        return condition(stack);
    }
    public static boolean broken(ItemStack stack) {
        return supports(stack) && condition(stack) <= 0;
    }
    public static double jamProbability(ItemStack stack, double chance) {
        return SimpleGear.jamProbability(condition(stack), chance);
    }
    public static void shot(ItemStack stack) {
        SimpleGear.queueShot(stack);
    }
    public static void stampFound(ItemStack stack, RandomSource random) {
        if (!supports(stack) || stack.m_41619_()) return;
        // Stacks that already carry the simple-gear flag, the condition tag, or item damage are
        // converted rather than re-rolled, so an item that passes through this twice keeps its
        // condition.
        if ((stack.m_41782_() && (stack.m_41783_().m_128471_("LastDaysSimpleGear") || stack.m_41783_().m_128441_(KEY))) || stack.m_41773_() > 0) {
            SimpleGear.migrate(stack);
        } else if (weapon(stack)) FoundWeaponCondition.stamp(stack, random);
        else {
            int minimum = RULES.get("foundClothingMinimum").getAsInt();
            int maximum = RULES.get("foundClothingMaximum").getAsInt();
            // The +1 makes both ends reachable; for example, a minimum of 3000 and a maximum of
            // 7000 give a value anywhere from 3000 to 7000.
            setAll(stack, minimum + random.m_188503_(maximum - minimum + 1));
        }
    }
    public static double spreadMultiplier(ItemStack stack) {
        // Scales linearly from 1.0 at full condition to 1.5 at zero; 5000 gives 1.25.
        return 1.0 + 0.5 * (1.0 - condition(stack) / 10000.0);
    }
    public static int cooldown(ItemStack stack, int base) {
        return base;
    }
    public static void tooltip(ItemStack stack, List<Component> lines) {
        if (!supports(stack)) return;
        // Condition below 2500, shown as under 25, is drawn in red.
        lines.add(Component.m_237110_("tooltip.lastdays.condition", condition(stack) / 100.0).m_130940_(condition(stack) < 2500 ? ChatFormatting.RED : ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.lastdays.simple_repair").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
