/*
 * A clothing item bound to the VEST equipment slot; its two constructors pass either a plain slot
 * count or a StorageLayout up to InventoryClothingItem.
 */
package com.torvatia.lastdays.item;

import net.minecraft.world.item.Item;

public final class VestItem extends InventoryClothingItem {
    public VestItem(Item.Properties properties, int storageSlots){super(properties,EquipmentSlotType.VEST,storageSlots);} public VestItem(Item.Properties properties, StorageLayout layout){super(properties,EquipmentSlotType.VEST,layout);}
}
