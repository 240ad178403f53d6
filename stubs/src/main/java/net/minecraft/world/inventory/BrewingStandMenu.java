// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Three bottle slots, an ingredient and blaze-powder fuel; data holds brew time and fuel. */
public class BrewingStandMenu extends AbstractContainerMenu {
    private final Container brewingStand;
    private final ContainerData brewingStandData;

    public BrewingStandMenu(int id, Inventory inventory) { this(id, inventory, new SimpleContainer(5), new SimpleContainerData(2)); }
    /**
     * Unlike the game, the constructor does not check that the container has five slots and the
     * data two values.
     */
    public BrewingStandMenu(int id, Inventory inventory, Container container, ContainerData data) {
        super(null, id);
        this.brewingStand = container;
        this.brewingStandData = data;
        m_38897_(bottle(container, 0, 56, 51));
        m_38897_(bottle(container, 1, 79, 58));
        m_38897_(bottle(container, 2, 102, 51));
        m_38897_(new Slot(container, 3, 79, 17) {
            // The game asks Forge's brewing recipe registry whether an item is a valid ingredient;
            // here any item that is not one of the two bottle items fits.
            @Override public boolean m_5857_(ItemStack stack) { return !isBottle(stack); }
        });
        m_38897_(new Slot(container, 4, 17, 17) {
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_150930_(Items.f_42593_); }
        });
        m_38884_(data);
        addPlayerSlots(inventory, 8, 84);
    }

    private static boolean isBottle(ItemStack stack) { return stack.m_150930_(Items.f_42589_) || stack.m_150930_(Items.f_42590_); }
    private static Slot bottle(Container container, int slot, int x, int y) {
        return new Slot(container, slot, x, y) {
            @Override public boolean m_5857_(ItemStack stack) { return isBottle(stack); }
            @Override public int m_6641_() { return 1; }
        };
    }

    public int m_39102_() { return brewingStandData.m_6413_(1); }
    public int m_39103_() { return brewingStandData.m_6413_(0); }

    @Override public boolean m_6875_(Player player) { return brewingStand.m_6542_(player); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 5) return quickMove(player, index, 5, -1, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (f_38839_.get(4).m_5857_(stack)) return quickMove(player, index, 5, -1, 4, 5);
        if (isBottle(stack)) return quickMove(player, index, 5, -1, 0, 3);
        if (f_38839_.get(3).m_5857_(stack)) return quickMove(player, index, 5, -1, 3, 4);
        return quickMove(player, index, 5, -1, 0, 0);
    }
}
