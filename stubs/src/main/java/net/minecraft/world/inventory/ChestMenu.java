// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Rows of nine container slots over the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    /**
     * The game checks that the container holds at least rows times nine slots; this stub does not.
     */
    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.containerRows = rows;
        container.m_5856_(inventory.f_35978_);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) m_38897_(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
        }
        addPlayerSlots(inventory, 8, 103 + (rows - 4) * 18);
    }

    public static ChestMenu m_39237_(int id, Inventory inventory, Container container) {
        // The game passes its 9x3 menu type here, and its 9x6 type for six rows, where this stub
        // passes null.
        return new ChestMenu(null, id, inventory, container, 3);
    }
    public static ChestMenu m_39246_(int id, Inventory inventory, Container container) {
        return new ChestMenu(null, id, inventory, container, 6);
    }

    public Container m_39261_() { return container; }
    public int m_39265_() { return containerRows; }

    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }

    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        int own = containerRows * 9;
        if (index < own ? !m_38903_(stack, own, f_38839_.size(), true) : !m_38903_(stack, 0, own, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }
}
