// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A container backed by a plain array of stacks. */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }
    public SimpleContainer(ItemStack... stacks) { items = stacks.clone(); }

    @Override public int m_6643_() { return items.length; }
    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_; }
    @Override public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= items.length || items[slot].m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = items[slot].m_41620_(amount);
        if (items[slot].m_41619_()) items[slot] = ItemStack.f_41583_;
        m_6596_();
        return taken;
    }
    @Override public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= items.length) return ItemStack.f_41583_;
        ItemStack stack = items[slot];
        items[slot] = ItemStack.f_41583_;
        return stack;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    /**
     * Does nothing in this stub, unlike Minecraft, where it notifies the container's listeners, so
     * no change made through this class reaches any listener.
     */
    @Override public void m_6596_() { }
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
        m_6596_();
    }

    /** Replaces the contents with the stacks of a saved list, in order. */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) m_19173_(stack);
        }
    }

    /** Merges into matching stacks, then fills empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < items.length && !rest.m_41619_(); i++) {
            ItemStack here = items[i];
            if (ItemStack.m_150942_(here, rest)) {
                int moved = Math.min(rest.m_41613_(), Math.min(m_6893_(), here.m_41741_()) - here.m_41613_());
                if (moved > 0) {
                    here.m_41769_(moved);
                    rest.m_41774_(moved);
                    m_6596_();
                }
            }
        }
        for (int i = 0; i < items.length && !rest.m_41619_(); i++) {
            if (items[i].m_41619_()) {
                m_6836_(i, rest.m_41777_());
                rest.m_41764_(0);
            }
        }
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }
}
