/*
 * Pins InventoryClothingItem to the BACKPACK slot, taking either a bare slot count, which goes
 * through StorageLayout.compact, or an explicit StorageLayout.
 */
package com.torvatia.lastdays.item;

import net.minecraft.world.item.Item;

public final class BackpackItem extends InventoryClothingItem {
    public BackpackItem(Properties properties, int storageSlots) {
        super(properties, EquipmentSlotType.BACKPACK, storageSlots);
    }

    public BackpackItem(Properties properties, StorageLayout layout) {
        super(properties, EquipmentSlotType.BACKPACK, layout);
    }
}
