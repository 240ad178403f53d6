// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class DispenserMenu extends AbstractContainerMenu {
    private final Container dispenser;

    /**
     * The game checks that the container has nine slots and uses its 3x3 menu type; this stub does
     * neither.
     */
    public DispenserMenu(int id, Inventory inventory, Container container) {
        super(null, id);
        this.dispenser = container;
        container.m_5856_(inventory.f_35978_);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) m_38897_(new Slot(container, column + row * 3, 62 + column * 18, 17 + row * 18));
        }
        addPlayerSlots(inventory, 8, 84);
    }

    @Override public boolean m_6875_(Player player) { return dispenser.m_6542_(player); }
    @Override public ItemStack m_7648_(Player player, int index) { return quickMove(player, index, 9, -1, 0, 9); }
    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        dispenser.m_5785_(player);
    }
}
