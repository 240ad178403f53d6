// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Refuses items that may not go inside container items (shulker boxes). */
public class ShulkerBoxSlot extends Slot {
    public ShulkerBoxSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }

    @Override public boolean m_5857_(ItemStack stack) { return stack.m_41720_().m_142095_(); }
}
