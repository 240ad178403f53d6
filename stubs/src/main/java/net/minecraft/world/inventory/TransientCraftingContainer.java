// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;

/** A crafting grid owned by a menu; every change tells the menu so it can update the result. */
public class TransientCraftingContainer implements CraftingContainer {
    private final ItemStack[] items;
    private final int width;
    private final int height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.menu = menu;
        this.width = width;
        this.height = height;
        this.items = new ItemStack[width * height];
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return items.length; }
    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_; }
    @Override public ItemStack m_8016_(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.f_41583_;
        return stack;
    }
    @Override public ItemStack m_7407_(int slot, int amount) {
        if (items[slot].m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = items[slot].m_41620_(amount);
        if (items[slot].m_41619_()) items[slot] = ItemStack.f_41583_;
        menu.m_6199_(this);
        return taken;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        menu.m_6199_(this);
    }
    @Override public void m_6596_() { }
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { java.util.Arrays.fill(items, ItemStack.f_41583_); }
    @Override public int m_39347_() { return width; }
    @Override public int m_39346_() { return height; }
    /** Feeds the recipe book's ingredient count; there is no recipe book here, so nothing is counted. */
    @Override public void m_5809_(StackedContents contents) { }
}
