/*
 * Base for wearable items: it records which EquipmentSlotType the piece fills and builds its
 * tooltip from GearCondition lines followed by ClothingProtection lines. Subclasses such as
 * InventoryClothingItem add their own lines after these.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.ClothingProtection;
import com.torvatia.lastdays.maintenance.GearCondition;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ClothingItem extends Item {
    private final EquipmentSlotType slotType;

    public ClothingItem(Properties properties, EquipmentSlotType slotType) {
        // Every clothing piece gets the same 1000 passed to m_41503_ and setNoRepair, whatever its
        // slot.
        super(properties.m_41487_(1).m_41503_(1000).setNoRepair());
        this.slotType = slotType;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        GearCondition.tooltip(stack, tooltip);
        ClothingProtection.tooltip(stack, tooltip);
    }

    public EquipmentSlotType slotType() { return slotType; }
}
