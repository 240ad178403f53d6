/*
 * Lets a menu answer personal-storage queries by naming one ExtraInventoryMenu; each default
 * forwards to personalInventory() with its arguments unchanged.
 */
package com.torvatia.lastdays.menu;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Delegates personal storage queries to the menu's personal inventory. */
public interface SharedInventoryMenu {
    /**
     * The returned menu holds the state behind every default; SurvivalAnvilMenu returns its inner
     * AnvilInventory.
     */
    ExtraInventoryMenu personalInventory();

    default int storageSlotCount() { return personalInventory().storageSlotCount(); }
    default int storageMaxScrollRows() { return personalInventory().storageMaxScrollRows(); }
    default int storageScrollRowOffset() { return personalInventory().storageScrollRowOffset(); }
    default boolean receiveFromContainer(ItemStack stack) {
        return personalInventory().receiveFromContainer(stack);
    }
    default boolean isStorageSlotActive(int slot) {
        return personalInventory().isStorageSlotActive(slot);
    }
    default int countAvailable(Item item) {
        return personalInventory().countAvailable(item);
    }
}
