/*
 * Storage slot whose three checks each pass the slot's container index to a predicate. The shorter
 * constructors fill in defaults: every check passes at first, then writing reuses the activity
 * predicate, then pickup reuses it too. Placement does not consult the activity predicate, while
 * pickup needs both activity and pickup to pass.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.InventoryClothingItem;

import java.util.function.IntPredicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// Storage slot gated by per-index predicates for activity, writing and pickup.
/// Clothing items are never accepted.
public final class EquipmentStorageSlot extends Slot {
    private final IntPredicate activePredicate;
    private final IntPredicate writablePredicate;
    private final IntPredicate pickupPredicate;
    public EquipmentStorageSlot(Container container, int slot, int x, int y) {
        this(container, slot, x, y, ignored -> true);
    }
    /**
     * Writing defaults to the same predicate as activity.
     */
    public EquipmentStorageSlot(Container container, int slot, int x, int y, IntPredicate activePredicate) {
        this(container, slot, x, y, activePredicate, activePredicate);
    }
    public EquipmentStorageSlot(Container container, int slot, int x, int y, IntPredicate activePredicate, IntPredicate writablePredicate) {
        // Pickup defaults to the activity predicate.
        this(container, slot, x, y, activePredicate, writablePredicate, activePredicate);
    }
    public EquipmentStorageSlot(Container container, int slot, int x, int y, IntPredicate activePredicate, IntPredicate writablePredicate, IntPredicate pickupPredicate) {
        super(container, slot, x, y);
        this.pickupPredicate = pickupPredicate;
        this.activePredicate = activePredicate;
        this.writablePredicate = writablePredicate;
    }

    @Override public boolean m_5857_(ItemStack stack) {
        // Both clothing item kinds are refused even when the writable predicate passes.
        return writablePredicate.test(m_150661_()) && !(stack.m_41720_() instanceof ClothingItem) && !(stack.m_41720_() instanceof InventoryClothingItem);
    }

    /**
     * The parent's pickup check runs only after both predicates pass.
     */
    @Override public boolean m_8010_(Player player) { return activePredicate.test(m_150661_()) && pickupPredicate.test(m_150661_()) && super.m_8010_(player); }

    @Override public boolean m_6659_() { return activePredicate.test(m_150661_()); }
}
