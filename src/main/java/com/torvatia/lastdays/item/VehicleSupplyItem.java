/*
 * Single-stack vehicle supply items told apart by a kind string. Only the "vehicle_fuel_canister"
 * kind carries a fuel amount, stored as an int under "VehicleFuelMl" and clamped to 0..CAPACITY on
 * both read and write.
 */
package com.torvatia.lastdays.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class VehicleSupplyItem extends Item {
    public static final int CAPACITY = 2000;
    private final String kind;
    public VehicleSupplyItem(String kind, Item.Properties properties) { super(properties.m_41487_(1)); this.kind = kind; }
    public String kind() { return kind; }
    public static int fuel(ItemStack stack) {
        // Other kinds, other items and untagged stacks read as 0; stored values are clamped, e.g.
        // 2500 reads as 2000 and -5 as 0.
        return stack.m_41720_() instanceof VehicleSupplyItem item && item.kind.equals("vehicle_fuel_canister") && stack.m_41782_()
                ? Math.max(0, Math.min(CAPACITY, stack.m_41783_().m_128451_("VehicleFuelMl"))) : 0;
    }
    /**
     * Writes through m_41784_ with the same clamp and does not check the kind.
     */
    public static void fuel(ItemStack stack, int value) { stack.m_41784_().m_128405_("VehicleFuelMl", Math.max(0, Math.min(CAPACITY, value))); }
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Only the fuel canister shows its current amount against CAPACITY; every kind shows the
        // usage line.
        if (kind.equals("vehicle_fuel_canister")) tooltip.add(Component.m_237113_("Топливо: " + fuel(stack) + " / " + CAPACITY + " мл"));
        tooltip.add(Component.m_237113_("ПКМ — применить; Shift + ПКМ по машине — меню обслуживания."));
    }
}
