// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Input slots combined into one result slot (anvil, smithing table). */
public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ResultContainer f_39768_ = new ResultContainer();
    protected final Container f_39769_;
    protected final ContainerLevelAccess f_39770_;
    protected final Player f_39771_;
    private final int inputs;

    protected ItemCombinerMenu(MenuType<?> type, int id, Inventory inventory, ContainerLevelAccess access, int[][] inputPositions, int resultX, int resultY) {
        super(type, id);
        this.f_39770_ = access;
        this.f_39771_ = inventory.f_35978_;
        this.inputs = inputPositions.length;
        this.f_39769_ = new SimpleContainer(inputs) {
            @Override public void m_6596_() {
                super.m_6596_();
                ItemCombinerMenu.this.m_6199_(this);
            }
        };
        for (int i = 0; i < inputs; i++) {
            int slot = i;
            m_38897_(new Slot(f_39769_, i, inputPositions[i][0], inputPositions[i][1]) {
                @Override public boolean m_5857_(ItemStack stack) { return mayPlaceInput(slot, stack); }
            });
        }
        m_38897_(new Slot(f_39768_, 0, resultX, resultY) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public boolean m_8010_(Player player) { return m_6560_(player, m_6657_()); }
            @Override public void m_142406_(Player player, ItemStack stack) { ItemCombinerMenu.this.m_142365_(player, stack); }
        });
        addPlayerSlots(inventory, 8, 84);
    }

    protected boolean mayPlaceInput(int slot, ItemStack stack) { return true; }
    protected abstract boolean m_6560_(Player player, boolean hasStack);
    protected abstract void m_142365_(Player player, ItemStack stack);
    public abstract void m_6640_();

    @Override public void m_6199_(Container container) {
        super.m_6199_(container);
        if (container == f_39769_) m_6640_();
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        f_39770_.m_6721_((level, pos) -> {
            m_150411_(player, f_39769_);
            return null;
        });
    }

    /**
     * Passes no block to test, where Minecraft's version also asks the subclass's isValidBlock
     * about the block at the position.
     */
    @Override public boolean m_6875_(Player player) { return stillNear(f_39770_, player); }

    public boolean m_5861_(ItemStack stack) {
        for (int i = 0; i < inputs; i++) if (mayPlaceInput(i, stack)) return true;
        return false;
    }
    /** The first empty input slot that takes the stack, or the result slot index when there is none. */
    public int m_266159_(ItemStack stack) {
        for (int i = 0; i < inputs; i++) if (f_39769_.m_8020_(i).m_41619_() && mayPlaceInput(i, stack)) return i;
        return inputs;
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index <= inputs) return quickMove(player, index, inputs + 1, inputs, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (m_5861_(stack)) {
            int target = m_266159_(stack);
            if (target < inputs) return quickMove(player, index, inputs + 1, inputs, target, target + 1);
        }
        return quickMove(player, index, inputs + 1, inputs, 0, 0);
    }
}
