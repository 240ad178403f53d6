/*
 * Container wrapper that forwards every call to the source with the same slot index, except that
 * the placement check (m_7013_) also applies the ShulkerBoxSlot placement rule.
 */
package com.torvatia.lastdays.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ShulkerBoxSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Forwards every call to the source container, additionally applying the shulker box
 * slot placement rules when checking whether an item may be placed.
 */
final class ShulkerStorageView implements Container {
    private final Container source;

    ShulkerStorageView(Container source) { this.source = source; }

    @Override public int m_6643_() { return source.m_6643_(); }
    @Override public int m_6893_() { return source.m_6893_(); }
    @Override public boolean m_7983_() { return source.m_7983_(); }
    @Override public ItemStack m_8020_(int slot) { return source.m_8020_(slot); }
    @Override public ItemStack m_7407_(int slot, int amount) { return source.m_7407_(slot, amount); }
    @Override public ItemStack m_8016_(int slot) { return source.m_8016_(slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { source.m_6836_(slot, stack); }
    @Override public void m_6596_() { source.m_6596_(); }
    @Override public boolean m_6542_(Player player) { return source.m_6542_(player); }
    @Override public void m_6211_() { source.m_6211_(); }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Because && short-circuits, the throwaway ShulkerBoxSlot at 0,0 is built only when the
        // source already accepts the stack; it exists only to reuse that slot's m_5857_ rule.
        return source.m_7013_(slot, stack)
                && new ShulkerBoxSlot(source, slot, 0, 0).m_5857_(stack);
    }
}
