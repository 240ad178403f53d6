/*
 * Adds a storage grid to ClothingItem: both constructors end with the slot count, columns and rows
 * copied out of a StorageLayout, a bare count first going through StorageLayout.compact. The
 * tooltip keeps the parent's condition and protection lines and appends one Storage line after
 * them.
 */
package com.torvatia.lastdays.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class InventoryClothingItem extends ClothingItem {
    private final int storageSlots;
    private final int storageColumns;
    private final int storageRows;

    public InventoryClothingItem(Properties properties, EquipmentSlotType slotType, int storageSlots) {
        this(properties, slotType, StorageLayout.compact(storageSlots));
    }

    public InventoryClothingItem(Properties properties, EquipmentSlotType slotType, StorageLayout layout) {
        super(properties, slotType);
        // The three values are read once here, so the accessors return fixed numbers for the life
        // of the item.
        this.storageSlots = layout.slots();
        this.storageColumns = layout.columns();
        this.storageRows = layout.rows();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // A layout of 4 columns, 2 rows and 8 slots prints Storage: 4x2 (8).
        tooltip.add(Component.m_237113_("Storage: " + storageColumns + "x" + storageRows + " (" + storageSlots + ")"));
    }

    public int storageSlots() { return storageSlots; }
    public int storageColumns() { return storageColumns; }
    public int storageRows() { return storageRows; }
}
