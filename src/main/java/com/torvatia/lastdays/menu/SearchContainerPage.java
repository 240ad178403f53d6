/*
 * Shows at most 27 slots of a source container at a time and returns ItemStack.f_41583_ for view
 * slots past the source's end. On the server view slot s reads source slot page * 27 + s; on the
 * client it reads slot s. page is a plain field set from outside, and every call recomputes the
 * mapping from it.
 */
package com.torvatia.lastdays.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** 27-slot page view onto a larger container. On the server, slot indexes are offset by the
 *  current page; on the client, they are passed through to the source unchanged. */
final class SearchContainerPage implements Container {
    static final int PAGE_SIZE = 27;
    final Container source;
    int page;
    private final boolean client;

    SearchContainerPage(Container source, boolean client) { this.source = source; this.client = client; }

    /**
     * Rounds up and is at least 1: 60 source slots give (60 + 26) / 27 = 3 pages, and 0 slots
     * still give 1.
     */
    int pages() { return Math.max(1, (source.m_6643_() + PAGE_SIZE - 1) / PAGE_SIZE); }
    private int actual(int slot) { return client ? slot : page * PAGE_SIZE + slot; }
    private boolean valid(int slot) {
        // On page 2 of a 60-slot server source, view slot 6 maps to 60 and fails, so reads give
        // ItemStack.f_41583_ and writes are dropped.
        return slot >= 0 && slot < m_6643_() && actual(slot) < source.m_6643_();
    }

    @Override public int m_6643_() { return Math.min(PAGE_SIZE, source.m_6643_()); }
    @Override public boolean m_7983_() { for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false; return true; }
    @Override public ItemStack m_8020_(int slot) { return valid(slot) ? source.m_8020_(actual(slot)) : ItemStack.f_41583_; }
    @Override public ItemStack m_7407_(int slot, int count) {
        return valid(slot) ? source.m_7407_(actual(slot), count) : ItemStack.f_41583_;
    }
    @Override public ItemStack m_8016_(int slot) { return valid(slot) ? source.m_8016_(actual(slot)) : ItemStack.f_41583_; }
    @Override public void m_6836_(int slot, ItemStack stack) { if (valid(slot)) source.m_6836_(actual(slot), stack); }
    @Override public boolean m_7013_(int slot, ItemStack stack) { return valid(slot) && source.m_7013_(actual(slot), stack); }
    @Override public void m_6596_() { source.m_6596_(); }
    @Override public boolean m_6542_(Player player) { return source.m_6542_(player); }
    /**
     * Clears only the slots the current page maps to, not the whole source.
     */
    @Override public void m_6211_() { for (int i = 0; i < m_6643_(); i++) if (valid(i)) source.m_6836_(actual(i), ItemStack.f_41583_); }
}
