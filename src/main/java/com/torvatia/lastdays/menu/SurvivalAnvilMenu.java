/*
 * Runs an anvil through two menus: a separate AnvilMenu (original) does the repair work, and an
 * inner ExtraInventoryMenu (AnvilInventory) owns the slots, three of which are proxies onto
 * original's first three slots. This menu's own slot list is overwritten with the inner menu's
 * slots, and clicks are handed to the inner menu with the m_142621_ stack copied in before and
 * back after. On the server, original's cost is copied into serviceCost after changes, and closing
 * returns or drops both inputs and clears the output.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Anvil menu that keeps a native AnvilMenu for the repair logic and replaces the slots
 * with the personal inventory layout. The native repair cost is mirrored into a DataSlot.
 */
public final class SurvivalAnvilMenu extends AnvilMenu implements SharedInventoryMenu {
    private final AnvilMenu original;
    private final AnvilInventory personal;
    private final Inventory inventory;
    private final DataSlot serviceCost = DataSlot.m_39401_();
    /**
     * Set by the first m_6877_; from then on m_6875_ is false, so every later action is refused.
     */
    private boolean closed;

    public SurvivalAnvilMenu(int id, Inventory inventory) {
        this(id, inventory, new AnvilMenu(id, inventory));
    }

    public SurvivalAnvilMenu(int id, Inventory inventory, AnvilMenu native_,
            ItemStack input, ItemStack combine) {
        this(id, inventory, native_);
        // Filling original's slots 0 and 1 and re-reading the cost right away lets a menu opened
        // with items show their cost at once.
        native_.m_38853_(0).m_269060_(input);
        native_.m_38853_(1).m_269060_(combine);
        refreshCost();
    }

    public SurvivalAnvilMenu(int id, Inventory inventory, AnvilMenu native_) {
        super(id, inventory);
        this.original = native_;
        this.inventory = inventory;
        native_.m_150443_();
        personal = new AnvilInventory(id, inventory, external(native_));
        // Inner slots replace this menu's slots at the same index, with f_40219_ set to that
        // position, and any extra ones are appended, so incoming slot indexes address the inner
        // menu's slots.
        for (int i = 0; i < personal.f_38839_.size(); i++) {
            Slot slot = personal.m_38853_(i);
            if (i < f_38839_.size()) { f_38839_.set(i, slot); slot.f_40219_ = i; }
            else m_38897_(slot);
        }
        m_38895_(serviceCost);
        personal.shareDataSlots(this::m_38895_);
        refreshCost();
    }

    private static List<Slot> external(AnvilMenu native_) {
        ArrayList<Slot> result = new ArrayList<>();
        // Screen positions for the two inputs and the output; entry i pairs with original's slot
        // i.
        int[][] at = {{228, 22}, {250, 22}, {246, 60}};
        for (int i = 0; i < 3; i++) {
            Slot nativeSlot = native_.m_38853_(i);
            // Each proxy uses the native slot's container and index, so it stores items in
            // original, while its overridden checks and take callback defer to the native slot.
            result.add(new Slot(nativeSlot.f_40218_, nativeSlot.m_150661_(), at[i][0], at[i][1]) {
                @Override public boolean m_5857_(ItemStack stack) { return nativeSlot.m_5857_(stack); }
                @Override public boolean m_8010_(Player player) { return nativeSlot.m_8010_(player); }
                @Override public int m_6641_() { return nativeSlot.m_6641_(); }
                @Override public int m_5866_(ItemStack stack) { return nativeSlot.m_5866_(stack); }
                @Override public void m_142406_(Player player, ItemStack stack) {
                    nativeSlot.m_142406_(player, stack);
                }
            });
        }
        return result;
    }

    @Override public MenuType<?> m_6772_() { return LDMenuTypes.SURVIVAL_ANVIL.get(); }
    @Override public ExtraInventoryMenu personalInventory() { return personal; }

    /** Falls back to the superclass while fields are not yet initialized. */
    @Override public int m_39028_() {
        return serviceCost == null ? super.m_39028_() : serviceCost.m_6501_();
    }

    private void refreshCost() {
        // Skipped while original is still null during superclass construction and on the client
        // side, so only the server writes serviceCost.
        if (original != null && !inventory.f_35978_.m_9236_().f_46443_) {
            serviceCost.m_6422_(original.m_39028_());
        }
    }

    @Override public void m_38946_() { refreshCost(); super.m_38946_(); }
    @Override public boolean m_39020_(String name) {
        // original is null while the superclass constructor runs, so the inherited rename handles
        // calls made then.
        if (original == null) return super.m_39020_(name);
        if (!m_6875_(inventory.f_35978_)) return false;
        boolean changed = original.m_39020_(name); refreshCost(); m_38946_(); return changed;
    }

    @Override public boolean m_6875_(Player player) {
        // Only this inventory's own living player passes, and both the inner menu's and original's
        // checks must also hold.
        return !closed && player == inventory.f_35978_ && player.m_6084_()
                && personal.m_6875_(player) && original.m_6875_(player);
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        if (!m_6875_(player)) return;
        personal.m_142503_(m_142621_());
        // The finally copies the stack back even if the click throws, so both menus keep the same
        // m_142621_ stack.
        try { personal.m_150399_(slot, button, type, player); }
        finally { m_142503_(personal.m_142621_()); }
    }

    @Override public ItemStack m_7648_(Player player, int slot) {
        return m_6875_(player) ? personal.m_7648_(player, slot) : ItemStack.f_41583_;
    }

    @Override public boolean m_6366_(Player player, int button) {
        // Buttons act only while m_142621_() is empty.
        return m_6875_(player) && m_142621_().m_41619_() && personal.m_6366_(player, button);
    }

    private final class AnvilInventory extends ExtraInventoryMenu {
        AnvilInventory(int id, Inventory inventory, List<Slot> external) {
            super(LDMenuTypes.SURVIVAL_ANVIL.get(), id, inventory, 0, external);
        }

        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            // A slot accepts a stack only if both original and the inherited rule allow it.
            return SurvivalAnvilMenu.this.original.m_5882_(stack, slot) && super.m_5882_(stack, slot);
        }

        @Override public ItemStack m_7648_(Player player, int index) {
            if (isPersonalCraftSlot(index)) return m_6875_(player) ? quickMovePersonalCraft(player, index)
                    : ItemStack.f_41583_;
            if (!SurvivalAnvilMenu.this.m_6875_(player) || index < 0 || index >= f_38839_.size()) {
                return ItemStack.f_41583_;
            }
            Slot slot = m_38853_(index);
            ItemStack stack = slot.m_7993_();
            if (stack.m_41619_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
            ItemStack copy = stack.m_41777_();
            // Slots 0 to 2 are the anvil proxies and move into personal storage; the output (2)
            // moves only when canReceiveFully accepts the whole stack.
            if (index < 3) {
                if (index == 2 && !canReceiveFully(stack)
                        || !receiveFromContainer(stack)) return ItemStack.f_41583_;
            } else if (!m_38903_(stack, 0, 2, false)) {
                return super.m_7648_(player, index);
            }
            // If 5 of 12 moved, 7 stay in the slot and the take callback gets copy.m_255036_(5).
            int moved = copy.m_41613_() - stack.m_41613_();
            slot.m_269060_(stack.m_41619_()
                    ? ItemStack.f_41583_ : stack);
            slot.m_142406_(player, copy.m_255036_(moved));
            return copy;
        }
    }

    private void returnOrDrop(Player player, ItemStack stack) {
        // A living player not flagged by m_9232_ first receives the stack into personal storage;
        // whatever remains is dropped on the server.
        if (player.m_6084_() && !(player instanceof ServerPlayer server && server.m_9232_())) {
            personal.receiveFromContainer(stack);
        }
        if (!stack.m_41619_() && !player.m_9236_().f_46443_) player.m_36176_(stack, false);
    }

    @Override
    public void m_6877_(Player player) {
        if (closed) return;
        closed = true;
        if (!player.m_9236_().f_46443_) {
            for (int i = 0; i < 2; i++) {
                // Takes the whole of each input out of original so it can be returned or dropped.
                returnOrDrop(player, original.m_38853_(i).m_6201_(Integer.MAX_VALUE));
            }
            // The output is cleared rather than returned, so any pending result is discarded.
            original.m_38853_(2).f_40218_.m_6211_();
        }
        // The m_142621_ stack moves into the inner menu and is cleared here, so only the inner
        // close handles it; the finally still runs the superclass close if that throws.
        personal.m_142503_(m_142621_());
        m_142503_(ItemStack.f_41583_);
        try { personal.m_6877_(player); }
        finally { super.m_6877_(player); }
    }
}
