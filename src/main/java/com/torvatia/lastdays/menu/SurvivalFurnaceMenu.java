/*
 * Shows a plain furnace, smoker or blast furnace menu (kind 0, 1 or 2) inside an
 * ExtraInventoryMenu. Its three slots are rebuilt over the original menu's container after a check
 * that the first three slots map to indices 0-2 of one 3-slot container. Cooking progress, burn
 * progress and lit state are copied from the original into three data slots on each m_38946_.
 * Shift-click sends stacks to the input or fuel slot by recipe and fuel checks.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.FurnaceFuelSlot;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

public final class SurvivalFurnaceMenu extends ExtraInventoryMenu {
    private final AbstractFurnaceMenu original;
    private final int kind;
    private final Player owner;
    /**
     * Standalone data slots mirroring the original's values; lit holds 1 or 0.
     */
    private final DataSlot cooking = DataSlot.m_39401_();
    private final DataSlot burning = DataSlot.m_39401_();
    private final DataSlot lit = DataSlot.m_39401_();

    public SurvivalFurnaceMenu(int id, Inventory inventory, int kind) {
        this(id, inventory, nativeMenu(id, inventory, kind), kind);
    }

    public SurvivalFurnaceMenu(int id, Inventory inventory, AbstractFurnaceMenu original,
                                int kind) {
        super(LDMenuTypes.SURVIVAL_FURNACE.get(), id, inventory, 0,
                external(inventory, original));
        // Checked after super, which has already built slots from original; through the first
        // constructor, nativeMenu has already thrown for a bad kind.
        if (kind < 0 || kind > 2) throw new IllegalArgumentException("Invalid furnace kind");
        this.original = original;
        this.kind = kind;
        this.owner = inventory.f_35978_;
        m_38895_(cooking);
        m_38895_(burning);
        m_38895_(lit);
        refreshProgress();
    }

    private static AbstractFurnaceMenu nativeMenu(int id, Inventory inventory, int kind) {
        return switch (kind) {
            case 0 -> new FurnaceMenu(id, inventory);
            case 1 -> new SmokerMenu(id, inventory);
            case 2 -> new BlastFurnaceMenu(id, inventory);
            default -> throw new IllegalArgumentException("Invalid furnace kind");
        };
    }

    private static List<Slot> external(Inventory inventory, AbstractFurnaceMenu original) {
        Container source = original.m_38853_(0).f_40218_;
        // The slot mapping check guarantees that indices 0, 1 and 2 of source are input, fuel and
        // output, as the rebuilt slots assume.
        if (source.m_6643_() != 3) throw new IllegalArgumentException("Invalid furnace source");
        for (int i = 0; i < 3; i++) {
            if (original.m_38853_(i).f_40218_ != source || original.m_38853_(i).m_150661_() != i) {
                throw new IllegalArgumentException("Invalid furnace slot mapping");
            }
        }
        return List.of(
                new Slot(source, 0, 238, 28),
                new FurnaceFuelSlot(original, source, 1, 238, 64),
                new FurnaceResultSlot(inventory.f_35978_, source, 2, 286, 46));
    }

    public int kind() { return kind; }
    public int cookingProgress() { return cooking.m_6501_(); }
    public int burningProgress() { return burning.m_6501_(); }
    public boolean isLit() { return lit.m_6501_() != 0; }

    private void refreshProgress() {
        // Copies only where f_46443_ is false; elsewhere the values arrive through data slot sync.
        if (!owner.m_9236_().f_46443_) {
            cooking.m_6422_(original.m_38995_());
            burning.m_6422_(original.m_38996_());
            lit.m_6422_(original.m_38997_() ? 1 : 0);
        }
    }

    @Override
    public void m_38946_() {
        // Refreshes before the inherited m_38946_ runs, so it works with current values.
        refreshProgress();
        super.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        return super.m_6875_(player) && player == owner && player.m_6084_() && original.m_6875_(player);
    }

    private boolean canCook(ItemStack stack) {
        // Wraps the stack in a one-slot container and looks for a recipe of the type chosen by
        // kind in the owner's level.
        SimpleContainer source = new SimpleContainer(stack);
        RecipeManager recipes = owner.m_9236_().m_7465_();
        return switch (kind) {
            case 0 -> recipes.m_44015_(RecipeType.f_44108_, source, owner.m_9236_()).isPresent();
            case 1 -> recipes.m_44015_(RecipeType.f_44110_, source, owner.m_9236_()).isPresent();
            case 2 -> recipes.m_44015_(RecipeType.f_44109_, source, owner.m_9236_()).isPresent();
            default -> false;
        };
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        if (m_6875_(player)) super.m_150399_(slot, button, type, player);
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
        // Furnace slots 0-2 go to personal storage, and taking from output slot 2 also calls
        // m_40234_ with the copy. Cookability is tested before fuel, so an item that is both goes
        // to the input slot.
        if (index < 3) {
            if (!receiveFromContainer(stack)) return ItemStack.f_41583_;
            if (index == 2) slot.m_40234_(stack, copy);
        } else if (canCook(stack)) {
            if (!m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
        } else if (m_38853_(1).m_5857_(stack)) {
            if (!m_38903_(stack, 1, 2, false)) return ItemStack.f_41583_;
        } else {
            // Stacks that neither cook nor burn go to the parent's personal-inventory handling.
            return super.m_7648_(player, index);
        }
        slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        slot.m_142406_(player, stack);
        return copy;
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Buttons pass to the parent only while this menu is valid for the player.
        return m_6875_(player) && super.m_6366_(player, button);
    }
}
