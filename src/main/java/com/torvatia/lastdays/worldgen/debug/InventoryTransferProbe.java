/*
 * Proves that one storage slot moves into a player's inventory through the container menu exactly
 * once, with nothing lost or duplicated. take empties the player's inventory and every extra
 * equipment slot, then opens the source menu with the player at the given feet position. It moves
 * the slot with m_7648_, closes the menu, and counts again through a fresh ExtraInventoryMenu.
 * count and withoutEmptyPockets let clothing with an empty ItemInventory list match the same
 * clothing without a tag.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SharedStorageMenu;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Moves a storage slot into a player's inventory through the real menu and verifies the result. */
public final class InventoryTransferProbe {
    private InventoryTransferProbe() {}

    /**
     * slot is used both as the source inventory index and as the menu slot index; every failed
     * check throws IllegalStateException.
     */
    public static void take(StorageBlockEntity source, ServerPlayer player, Vec3 feet, int slot) {
        player.m_150109_().m_6211_();
        // The extra equipment slots are emptied too, so each call starts from the same bare player
        // state.
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Probe player lacks clothing data"));
        for (int i = 0; i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
            data.setExtraStack(i, ItemStack.f_41583_);
        }
        player.m_146884_(feet);
        AbstractContainerMenu menu = source.m_7208_(1, player.m_150109_(), player);
        // Thrown before the try, so no close is attempted on a menu that was never opened.
        if (menu == null) throw new IllegalStateException("Probe source refused menu " + source.m_58899_());
        // Copied before the move, since the slot must be empty afterwards; the copy keeps the
        // expected item and count.
        ItemStack original = source.inventory().m_8020_(slot).m_41777_();
        try {
            if (!menu.m_6875_(player)) {
                throw new IllegalStateException("Probe menu out of reach " + source.m_58899_());
            }
            ItemStack moved = menu.m_7648_(player, slot);
            // A 12-stack that arrives as 12 across the player-side slots passes, while 0 or 24
            // fails.
            if (moved.m_41619_() || !source.inventory().m_8020_(slot).m_41619_()
                    || count(menu, original) != original.m_41613_()) {
                throw new IllegalStateException("Exact shared-inventory transfer failed "
                        + source.m_58899_() + " item=" + original);
            }
        } finally {
            menu.m_6877_(player);
        }
        // Reopen the player's own inventory to check the moved stack survived the close.
        ExtraInventoryMenu reopened = new ExtraInventoryMenu(-1, player.m_150109_());
        try {
            if (count(reopened, original) != original.m_41613_()) {
                throw new IllegalStateException("Probe close lost/duplicated transferred belongings "
                        + source.m_58899_() + " expected=" + original
                        + " tag=" + original.m_41783_() + " actual="
                        + reopened.f_38839_.stream().map(Slot::m_7993_)
                        .filter(stack -> stack.m_150930_(original.m_41720_()))
                        .map(stack -> stack + " tag=" + stack.m_41783_()).toList());
            }
            // Native inventory slots 6 through 35 must stay empty after the transfer.
            for (int i = 6; i < 36; i++) {
                // The inventory was emptied at the start, so any stack found here came from this
                // transfer.
                if (!player.m_150109_().m_8020_(i).m_41619_()) {
                    throw new IllegalStateException("Probe transfer filled hidden native slot " + i);
                }
            }
        } finally {
            reopened.m_6877_(player);
        }
    }

    private static int count(AbstractContainerMenu menu, ItemStack wanted) {
        // For the shared storage menu, the first externalSlotCount slots belong to the container
        // and are skipped; with 27 external slots, counting starts at 27. Other menus are counted
        // from slot 0.
        int first = menu instanceof SharedStorageMenu storage ? storage.externalSlotCount() : 0;
        int total = 0;
        for (int i = first; i < menu.f_38839_.size(); i++) {
            ItemStack stack = menu.m_38853_(i).m_7993_();
            // Compare while ignoring an empty pocket list on clothing items.
            if (ItemStack.m_150942_(withoutEmptyPockets(stack), withoutEmptyPockets(wanted))) {
                // Sizes are summed across all matching slots, so 10 plus 2 counts as 12.
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private static ItemStack withoutEmptyPockets(ItemStack stack) {
        // NBT type 9 is a list and 10 a compound, so this branch matches only an empty
        // ItemInventory list of compounds on a clothing item.
        if (stack.m_41720_() instanceof InventoryClothingItem
                && stack.m_41782_()
                && stack.m_41783_().m_128425_("ItemInventory", 9)
                && stack.m_41783_().m_128437_("ItemInventory", 10).isEmpty()) {
            // Only the copy is edited, so the caller's stack is untouched. If ItemInventory was
            // the only key, the empty tag is dropped too, so the copy matches an untagged stack.
            ItemStack copy = stack.m_41777_();
            copy.m_41783_().m_128473_("ItemInventory");
            if (copy.m_41783_().m_128456_()) copy.m_41751_(null);
            return copy;
        }
        return stack;
    }
}
