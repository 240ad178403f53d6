// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/** The single output of a crafting-like menu (any slot index names it), remembering the recipe that filled it. */
public class ResultContainer implements Container {
    private ItemStack item = ItemStack.f_41583_;
    private Recipe<?> recipeUsed;

    @Override public int m_6643_() { return 1; }
    @Override public boolean m_7983_() { return item.m_41619_(); }
    @Override public ItemStack m_8020_(int slot) { return item; }
    @Override public ItemStack m_7407_(int slot, int amount) { return m_8016_(slot); }
    @Override public ItemStack m_8016_(int slot) {
        ItemStack stack = item;
        item = ItemStack.f_41583_;
        return stack;
    }
    @Override public void m_6836_(int slot, ItemStack stack) { item = stack; }
    @Override public void m_6596_() { }
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { item = ItemStack.f_41583_; }

    public void m_6029_(Recipe<?> recipe) { recipeUsed = recipe; }
    /** Records the recipe as the one used; there is no recipe book to refuse it here. */
    public boolean m_40135_(Level level, ServerPlayer player, Recipe<?> recipe) {
        m_6029_(recipe);
        return true;
    }
}
