// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/** Item-handler view of a container: merges into matching stacks up to the slot and item limits. */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    /**
     * Unlike Forge's InvWrapper, this stub has no getSlots or getInv method.
     */
    public InvWrapper(Container inv) { this.inv = inv; }

    @Override public ItemStack getStackInSlot(int slot) { return inv.m_8020_(slot); }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !inv.m_7013_(slot, stack)) return stack;
        ItemStack here = inv.m_8020_(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!here.m_41619_() && !ItemStack.m_150942_(here, stack)) return stack;
        int room = limit - here.m_41613_();
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.m_41613_());
        if (!simulate) {
            if (here.m_41619_()) inv.m_6836_(slot, stack.m_255036_(moved));
            else here.m_41769_(moved);
            inv.m_6596_();
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.f_41583_;
        ItemStack here = inv.m_8020_(slot);
        if (here.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, here.m_41613_());
        if (simulate) return here.m_255036_(taken);
        ItemStack out = inv.m_7407_(slot, taken);
        inv.m_6596_();
        return out;
    }

    @Override public int getSlotLimit(int slot) { return inv.m_6893_(); }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return inv.m_7013_(slot, stack); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { inv.m_6836_(slot, stack); }
}
