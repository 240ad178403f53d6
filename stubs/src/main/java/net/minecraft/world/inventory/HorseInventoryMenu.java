// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Saddle and armor slots, then the chest rows (three rows of (size - 2) / 3), then the player's slots. */
public class HorseInventoryMenu extends AbstractContainerMenu {
    private final Container horseContainer;
    private final AbstractHorse horse;

    public HorseInventoryMenu(int id, Inventory inventory, Container container, AbstractHorse horse) {
        super(null, id);
        this.horseContainer = container;
        this.horse = horse;
        container.m_5856_(inventory.f_35978_);
        m_38897_(new Slot(container, 0, 8, 18) {
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_150930_(Items.f_42450_) && !m_6657_() && horse.m_6741_(); }
            @Override public boolean m_6659_() { return horse.m_6741_(); }
        });
        m_38897_(new Slot(container, 1, 8, 36) {
            @Override public boolean m_5857_(ItemStack stack) { return horse.m_6010_(stack); }
            @Override public boolean m_6659_() { return horse.m_7482_(); }
            @Override public int m_6641_() { return 1; }
        });
        // Chest slots come from the container size for any horse, where Minecraft adds them only
        // for a chested horse that has a chest, using that horse's own column count.
        int columns = (container.m_6643_() - 2) / 3;
        for (int row = 0; row < 3 && columns > 0; row++) {
            for (int column = 0; column < columns; column++) {
                m_38897_(new Slot(container, 2 + column + row * columns, 80 + column * 18, 18 + row * 18));
            }
        }
        addPlayerSlots(inventory, 8, 84);
    }

    @Override public boolean m_6875_(Player player) {
        return !horse.m_149511_(horseContainer) && horseContainer.m_6542_(player) && horse.m_6084_() && horse.m_20270_(player) < 8.0F;
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        int own = horseContainer.m_6643_();
        if (index < own) return quickMove(player, index, own, -1, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        for (int i = 0; i < 2; i++) {
            Slot slot = f_38839_.get(i);
            if (slot.m_5857_(stack) && !slot.m_6657_()) return quickMove(player, index, own, -1, i, i + 1);
        }
        if (own > 2) return quickMove(player, index, own, -1, 2, own);
        return quickMove(player, index, own, -1, 0, 0);
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        horseContainer.m_5785_(player);
    }
}
