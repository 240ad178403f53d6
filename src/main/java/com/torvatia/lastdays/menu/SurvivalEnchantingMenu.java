/*
 * Wraps a plain EnchantmentMenu inside an ExtraInventoryMenu so that enchanting sits beside the
 * extended personal inventory. The two input slots are proxies over the wrapped menu's container
 * and pass every rule check to the original slots. Nine values (three costs, clues and clue
 * levels) are read from the original through data slots and mirrored into synced. Option buttons
 * 0-2 are passed to the original, and closing empties both inputs to the player once.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SurvivalEnchantingMenu extends ExtraInventoryMenu {
    private final EnchantmentMenu original;
    private final Player owner;
    /**
     * Rows are cost, clue and clue level; columns are the three options. Only the data slots'
     * setters write it.
     */
    private final int[][] synced = new int[3][3];
    private boolean closed;

    public SurvivalEnchantingMenu(int id, Inventory inventory) {
        this(id, inventory, new EnchantmentMenu(id, inventory), List.of());
    }

    public SurvivalEnchantingMenu(int id, Inventory inventory, EnchantmentMenu original,
                                  List<ItemStack> inputs) {
        super(LDMenuTypes.SURVIVAL_ENCHANTING.get(), id, inventory, 0, external(original));
        // Exactly EnchantmentMenu is required, so subclasses with other slots or fields are
        // rejected.
        if (original.getClass() != EnchantmentMenu.class) {
            throw new IllegalArgumentException("Invalid enchanting source");
        }
        this.original = original;
        this.owner = inventory.f_35978_;
        original.m_150443_();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int dataRow = row;
                int dataColumn = column;
                // Nine data slots in row-major order, at index row*3+column; the clue for option 2
                // is data slot 5.
                m_38895_(new DataSlot() {
                    @Override
                    public int m_6501_() {
                        return nativeValue(dataRow, dataColumn);
                    }

                    @Override
                    public void m_6422_(int value) {
                        synced[dataRow][dataColumn] = value;
                    }
                });
            }
        }
        // An empty list leaves the inputs untouched; otherwise exactly two stacks fill slots 0 and
        // 1 of the original.
        if (!inputs.isEmpty()) {
            if (inputs.size() != 2) throw new IllegalArgumentException("Invalid enchanting inputs");
            for (int i = 0; i < 2; i++) original.m_38853_(i).m_269060_(inputs.get(i));
        }
    }

    private int nativeValue(int row, int column) {
        int[] values = row == 0 ? original.f_39446_ : row == 1 ? original.f_39447_ : original.f_39448_;
        return values[column];
    }

    public int cost(int index) {
        // When f_46443_ is set, values come from the synced mirror; otherwise they are read
        // directly from the original's arrays.
        return owner.m_9236_().f_46443_ ? synced[0][index] : original.f_39446_[index];
    }

    public int clue(int index) {
        return owner.m_9236_().f_46443_ ? synced[1][index] : original.f_39447_[index];
    }

    public int clueLevel(int index) {
        return owner.m_9236_().f_46443_ ? synced[2][index] : original.f_39448_[index];
    }

    public boolean canEnchant(Player player, int index) {
        // Option 2 at cost 30 needs f_36078_ of 30 or more and at least 3 items in slot 1; at cost
        // 1 it still needs max(3, 1) = 3.
        return index >= 0 && index < 3 && m_6875_(player) && m_142621_().m_41619_()
                && cost(index) > 0 && m_38853_(0).m_6657_()
                && player.f_36078_ >= Math.max(index + 1, cost(index))
                && m_38853_(1).m_7993_().m_41613_() >= index + 1;
    }

    private static List<Slot> external(EnchantmentMenu original) {
        List<Slot> result = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Slot source = original.m_38853_(i);
            // The proxy shares the original's container and index, so items moved here change the
            // original menu's inputs directly.
            result.add(new Slot(source.f_40218_, source.m_150661_(), 228 + i * 28, 22) {
                @Override
                public boolean m_5857_(ItemStack stack) { return source.m_5857_(stack); }
                @Override
                public boolean m_8010_(Player player) { return source.m_8010_(player); }
                @Override
                public int m_6641_() { return source.m_6641_(); }
                @Override
                public int m_5866_(ItemStack stack) { return source.m_5866_(stack); }
                @Override
                public void m_142406_(Player player, ItemStack stack) { source.m_142406_(player, stack); }
            });
        }
        return result;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Both this menu's own check and the wrapped menu's check must pass.
        return !closed && player == owner && player.m_6084_() && super.m_6875_(player)
                && original.m_6875_(player);
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        if (m_6875_(player)) super.m_150399_(slot, button, type, player);
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        if (!m_6875_(player) || !m_142621_().m_41619_()) return false;
        // The original handles the enchanting; m_38946_ follows so the changed inputs and values
        // go out.
        if (button >= 0 && button < 3) {
            boolean changed = original.m_6366_(player, button);
            m_38946_();
            return changed;
        }
        return button >= SCROLL_BUTTON_BASE && super.m_6366_(player, button);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (isPersonalCraftSlot(index)) {
            return m_6875_(player) ? quickMovePersonalCraft(player, index) : ItemStack.f_41583_;
        }
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = m_38853_(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        // Inputs go to the personal inventory. Other stacks go to slot 1 if it accepts them, else
        // into slot 0 only while it is empty, else to the parent fallback.
        if (index < 2) {
            if (!receiveFromContainer(stack)) return ItemStack.f_41583_;
        } else {
            boolean moved = m_38853_(1).m_5857_(stack)
                    ? m_38903_(stack, 1, 2, false)
                    : !m_38853_(0).m_6657_() && m_38903_(stack, 0, 1, false);
            if (!moved) return super.m_7648_(player, index);
        }
        // The number that left the slot; the take callback gets a copy with just that count.
        int amount = copy.m_41613_() - stack.m_41613_();
        slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        slot.m_142406_(player, copy.m_255036_(amount));
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        if (closed) return;
        closed = true;
        if (!player.m_9236_().f_46443_) for (int i = 0; i < 2; i++) {
            // Each input is removed whole and offered to personal storage under the same living
            // and m_9232_ conditions as crafting; anything left is dropped.
            ItemStack stack = original.m_38853_(i).m_6201_(Integer.MAX_VALUE);
            if (player.m_6084_() && (!(player instanceof ServerPlayer server) || !server.m_9232_())) {
                receiveFromContainer(stack);
            }
            if (!stack.m_41619_()) player.m_36176_(stack, false);
        }
        super.m_6877_(player);
    }
}
