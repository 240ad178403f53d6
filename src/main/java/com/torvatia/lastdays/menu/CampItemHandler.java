package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.gameplay.SewerEncounters;
import com.torvatia.lastdays.gameplay.ShelterService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.wrapper.InvWrapper;

// Blocks automated access to storage that cannot be looted yet or lies in a private camp.
public final class CampItemHandler extends InvWrapper {
    private final BlockEntity tile;

    public CampItemHandler(BlockEntity tile, Container inventory) {super(inventory); this.tile = tile;}

    /**
     * && binds tighter than ||: locked when a server-side storage cannot be looted yet, when
     * the position lies in a privately owned camp, or when it is an unclaimed shelter box.
     */
    private boolean locked() {
        return tile instanceof StorageBlockEntity storage && tile.m_58904_() instanceof ServerLevel level
                && !SewerEncounters.canLoot(level, storage) || tile.m_58904_() != null
                && CampAccess.privateOwned(tile.m_58904_(), tile.m_58899_()) || ShelterService.unclaimedStorage(tile);
    }

    /**
     * While locked, automation sees every slot as empty.
     */
    @Override public ItemStack getStackInSlot(int slot) {return locked() ? ItemStack.f_41583_ : super.getStackInSlot(slot);}
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Returning the whole stack means nothing was accepted.
        return locked() ? stack : super.insertItem(slot, stack, simulate);
    }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return locked() ? ItemStack.f_41583_ : super.extractItem(slot, amount, simulate);
    }
    /**
     * Writes are silently dropped while locked.
     */
    @Override public void setStackInSlot(int slot, ItemStack stack) {if (!locked()) super.setStackInSlot(slot, stack);}
    @Override public boolean isItemValid(int slot, ItemStack stack) {return !locked() && super.isItemValid(slot, stack);}
}
