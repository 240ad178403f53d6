// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Receives what a menu sends to its remote copy. */
public interface ContainerSynchronizer {
    void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data);
    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);
    void m_142529_(AbstractContainerMenu menu, ItemStack carried);
    void m_142145_(AbstractContainerMenu menu, int id, int value);
}
