// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class HopperMenu extends AbstractContainerMenu {
    private final Container hopper;

    public HopperMenu(int id, Inventory inventory, Container container) {
        super(null, id);
        // The container's size is not checked against five slots, as it is in Minecraft.
        this.hopper = container;
        container.m_5856_(inventory.f_35978_);
        for (int i = 0; i < 5; i++) m_38897_(new Slot(container, i, 44 + i * 18, 20));
        addPlayerSlots(inventory, 8, 51);
    }

    @Override public boolean m_6875_(Player player) { return hopper.m_6542_(player); }
    @Override public ItemStack m_7648_(Player player, int index) { return quickMove(player, index, 5, -1, 0, 5); }
    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        hopper.m_5785_(player);
    }
}
