/*
 * Keeps gear condition in the stack's vanilla durability on a 0 to 10,000 scale, where 10,000
 * means undamaged. migrate converts a stack once and records a LastDaysSimpleGear flag in its tag;
 * set, queueShot and wear each call it first. Shot wear comes in two steps: queueShot adds the
 * per-shot amount from the simple rules to a pending tag value, then finishShot applies that value
 * as durability damage and clears it.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ItemStackInventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class SimpleGear {
    public static final int DURABILITY = 1000;
    private static final String VERSION = "LastDaysSimpleGear";
    private SimpleGear() {}

    /**
     * For migrated stacks, 250 damage out of 1,000 gives 10,000 - 2,500 = 7,500. Unmigrated stacks
     * with an old LastDaysCondition compound use its frame (weapons) or fabric value, clamped,
     * capped at the damage-based figure.
     */
    public static int condition(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        if (stack.m_41782_() && stack.m_41783_().m_128471_(VERSION))
            return Math.max(0, 10_000 - (int) Math.ceil(stack.m_41773_()
                    * 10_000.0 / Math.max(1, stack.m_41776_())));
        if (stack.m_41782_() && stack.m_41783_().m_128441_("LastDaysCondition")) {
            CompoundTag old = stack.m_41783_().m_128469_("LastDaysCondition");
            String key = GearCondition.weapon(stack) ? "frame" : "fabric";
            if (old.m_128441_(key))
                return Math.min(Math.max(0, Math.min(
                        10_000, old.m_128451_(key))),
                        Math.max(0, 10_000 - (int) Math.ceil(stack.m_41773_()
                        * 10_000.0 / Math.max(1, stack.m_41776_()))));
        }
        return Math.max(0, 10_000 - (int) Math.ceil(stack.m_41773_()
                * 10_000.0 / Math.max(1, stack.m_41776_())));
    }

    /**
     * Returns early for unsupported, empty or already-flagged stacks, so later calls change
     * nothing. Otherwise it rewrites damage to match the condition: 7,500 on a maximum of 1,000
     * becomes damage 250.
     */
    public static void migrate(ItemStack stack) {
        if (!GearCondition.supports(stack) || stack.m_41619_()
                || stack.m_41782_() && stack.m_41783_().m_128471_(VERSION))
            return;
        int current = condition(stack);
        stack.m_41721_((int) Math.round(stack.m_41776_()
                * (1.0 - current / 10_000.0)));
        stack.m_41784_().m_128379_(VERSION, true);
    }

    /**
     * Clamps to 0..10,000 and stores the result as damage, e.g. 4,000 on a maximum of 200 gives
     * damage 120.
     */
    public static void set(ItemStack stack, int condition) {
        migrate(stack);
        stack.m_41721_((int) Math.round(stack.m_41776_() * (1.0 - Math.max(0, Math.min(
                10_000, condition)) / 10_000.0)));
    }

    public static void queueShot(ItemStack stack) {
        migrate(stack);
        stack.m_41784_().m_128405_("LastDaysPendingWear",
                stack.m_41784_().m_128451_("LastDaysPendingWear")
                + GearCondition.RULES.getAsJsonObject("simple")
                        .get("weaponWearPerShot").getAsInt());
    }

    /**
     * The pending value is removed before damage is applied. The break callback reports the off
     * hand only when this exact stack object is the owner's off-hand item, and the main hand
     * otherwise.
     */
    public static void finishShot(ItemStack stack, LivingEntity owner) {
        if (stack.m_41619_()) return;
        int wear = stack.m_41782_()
                ? stack.m_41783_().m_128451_("LastDaysPendingWear") : 0;
        if (wear <= 0) return;
        stack.m_41783_().m_128473_("LastDaysPendingWear");
        stack.m_41622_(wear, owner, e -> e.m_21190_(
                owner.m_21206_() == stack
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND));
    }

    /**
     * Drops copies of every non-empty slot in a clothing item's storage at the owner's position;
     * other items spill nothing.
     */
    private static void spill(ItemStack copy, LivingEntity owner) {
        if (copy.m_41720_() instanceof
                InventoryClothingItem clothing) {
            ItemStackInventory inventory = new ItemStackInventory(copy,
                    clothing.storageSlots());
            for (int i = 0; i < inventory.m_6643_(); i++)
                if (!inventory.m_8020_(i).m_41619_())
                    owner.m_19983_(inventory.m_8020_(i).m_41777_());
        }
    }

    /**
     * An amount of 0 or less does nothing unless the stack is already at or past max damage. In
     * that case contents spill, one item is removed and a chest break is broadcast. Otherwise
     * damage is applied, with the same spill and break if it breaks; the copy taken beforehand
     * keeps the contents for spilling.
     */
    public static void wear(ItemStack stack, int amount,
            LivingEntity owner) {
        if (!GearCondition.supports(stack) || stack.m_41619_())
            return;
        migrate(stack);
        if (amount <= 0 && stack.m_41773_() < stack.m_41776_())
            return;
        ItemStack before = stack.m_41777_();
        if (stack.m_41773_() >= stack.m_41776_()) {
            spill(before, owner);
            stack.m_41774_(1);
            owner.m_21166_(EquipmentSlot.CHEST);
            return;
        }
        if (amount > 0) stack.m_41622_(amount, owner, e -> {
            spill(before, owner);
            e.m_21166_(EquipmentSlot.CHEST);
        });
    }

    public static double jamProbability(int condition,
            double weaponBase) {
        return SimpleGearMath.jamProbability(condition, weaponBase);
    }

    public static boolean retired(String id) {
        return id.equals("tool_weapon_toolkit")
                || id.equals("tool_gear_disassembly")
                || id.startsWith("tool_part_")
                || id.startsWith("part_weapon_")
                || id.startsWith("part_clothing_");
    }
}
