/*
 * Container whose contents are stored in the carrier stack's tag under ItemInventory, as a list of
 * compounds that each hold a Slot byte and the saved stack. The constructor clears the container
 * and loads from the tag. After that, every change rewrites the whole list into the carrier.
 */
package com.torvatia.lastdays.menu;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class ItemStackInventory extends SimpleContainer {
    private static final String TAG_ITEMS = "ItemInventory";

    private final ItemStack carrier;
    /**
     * Stays true while the constructor loads, so the writes load makes do not save straight back
     * into the tag.
     */
    private boolean loading = true;
    public ItemStackInventory(ItemStack carrier, int size) {
        super(size);
        this.carrier = carrier;
        load();
        loading = false;
    }
    @Override public void m_6596_() { super.m_6596_(); if (!loading) save(); }

    private void load() {
        m_6211_();
        if (!carrier.m_41782_()) return;
        // 10 is the compound tag type id.
        ListTag items = carrier.m_41784_().m_128437_(TAG_ITEMS, 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag stackTag = items.m_128728_(i);
            // The mask reads the byte as unsigned (0 to 255). Entries whose slot is beyond the
            // container size are dropped.
            int slot = stackTag.m_128445_("Slot") & 255;
            if (slot >= 0 && slot < m_6643_()) super.m_6836_(slot, ItemStack.m_41712_(stackTag));
        }
    }

    private void save() {
        ListTag items = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            // Empty stacks are left out, so a cleared slot vanishes from the saved list.
            if (stack.m_41619_()) continue;
            CompoundTag stackTag = new CompoundTag();
            // Indices above 127 are stored as negative bytes. The load mask turns them back, so
            // 200 round-trips.
            stackTag.m_128344_("Slot", (byte) i);
            stack.m_41739_(stackTag);
            items.add(stackTag);
        }
        carrier.m_41784_().m_128365_(TAG_ITEMS, items);
    }
}
