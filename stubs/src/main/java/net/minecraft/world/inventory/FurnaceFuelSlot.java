// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Takes fuel, and an empty bucket (one at a time) as lava buckets leave one behind. */
public class FurnaceFuelSlot extends Slot {
    private final AbstractFurnaceMenu menu;

    public FurnaceFuelSlot(AbstractFurnaceMenu menu, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.menu = menu;
    }

    @Override public boolean m_5857_(ItemStack stack) { return menu.m_38988_(stack) || stack.m_150930_(Items.f_42446_); }
    @Override public int m_5866_(ItemStack stack) { return stack.m_150930_(Items.f_42446_) ? 1 : super.m_5866_(stack); }
}
