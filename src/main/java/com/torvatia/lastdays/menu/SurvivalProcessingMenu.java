/*
 * Builds one of five native processing menus, chosen by kind 0 to 4, and re-exposes its input
 * slots and result slot as extra slots in the inherited layout. Each mirrored slot delegates
 * placement, pickup and take rules to the native slot it wraps. The wrapped menu keeps the real
 * containers, so clicks on the mirrored slots change its state and its own logic produces results.
 * For kinds 3 and 4, two DataSlots carry the native selection and the page of a nine-per-page
 * choice grid, which button ids 0 to 10 drive. Quick moves route stacks into the right input, and
 * the m_6877_ path returns the inputs to the player and clears the result container.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Wraps a native processing menu (grindstone, smithing, cartography, stonecutter, loom) in the extra inventory layout. */
public final class SurvivalProcessingMenu extends ExtraInventoryMenu {
    /**
     * Native menu that owns the real input and result containers; external builds the mirrored
     * slots from its slots.
     */
    private final AbstractContainerMenu original;
    private final Player owner;
    /**
     * 0 grindstone, 1 smithing, 2 cartography, 3 stonecutter, 4 loom; this fixes the input count
     * and the slot positions.
     */
    private final int kind;
    /**
     * Set by the first m_6877_ call, so the item return runs once and m_6875_ fails from then on.
     */
    private boolean closed;
    /**
     * Raw page index; recipePage() clamps it because the choice count can shrink after it was set.
     */
    private int recipePage;
    /**
     * Holds the value received through the first DataSlot; it stays -1 until one arrives.
     */
    private int syncedSelection = -1;

    public SurvivalProcessingMenu(int id, Inventory inv, int kind) {
        // New sessions build the native menu themselves and start with empty inputs.
        this(id, inv, nativeMenu(id, inv, kind), kind, List.of());
    }

    public SurvivalProcessingMenu(int id, Inventory inv, AbstractContainerMenu original, int kind,
            List<ItemStack> reopenedInputs) {
        // external runs before any field is set and rejects a native menu whose class does not
        // match kind.
        super(LDMenuTypes.SURVIVAL_PROCESSING.get(), id, inv, 0, external(original, kind));
        this.original = original;
        this.owner = inv.f_35978_;
        this.kind = kind;
        original.m_150443_();
        // Registered only for kinds that have a choice list; each getter reports the live value
        // and each setter stores what arrives, so both sides read the same selection and page.
        if (kind == 3 || kind == 4) {
            m_38895_(new DataSlot() {
                @Override public int m_6501_() { return nativeSelection(); }
                @Override public void m_6422_(int value) { syncedSelection = value; }
            });
            m_38895_(new DataSlot() {
                @Override public int m_6501_() { return recipePage(); }
                @Override public void m_6422_(int value) { recipePage = value; }
            });
        }
        // Restores inputs in slot order 0..inputCount()-1; a list of another size is rejected
        // before any slot is written, so a partial restore cannot happen.
        if (!reopenedInputs.isEmpty()) {
            if (reopenedInputs.size() != inputCount()) throw new IllegalArgumentException("Invalid processing inputs");
            for (int i = 0; i < reopenedInputs.size(); i++) {
                original.m_38853_(i).m_269060_(reopenedInputs.get(i));
            }
        }
    }

    private static AbstractContainerMenu nativeMenu(int id, Inventory inventory, int kind) {
        return switch (kind) {
            case 0 -> new GrindstoneMenu(id, inventory);
            case 1 -> new SmithingMenu(id, inventory);
            case 2 -> new CartographyTableMenu(id, inventory);
            case 3 -> new StonecutterMenu(id, inventory);
            case 4 -> new LoomMenu(id, inventory);
            default -> throw new IllegalArgumentException("Invalid processing kind");
        };
    }

    /**
     * Mirrors native slots 0 through inputs, where the last index is the result. Example, kind 0:
     * inputs is 2, so slots 0 and 1 sit at x 228 and 250 with y 22, and slot 2, the result, sits
     * at 246, 60. Kind 1 spaces three inputs 18 apart: x 228, 246, 264.
     */
    private static List<Slot> external(AbstractContainerMenu original, int kind) {
        Class<? extends AbstractContainerMenu> expected = switch (kind) {
            case 0 -> GrindstoneMenu.class;
            case 1 -> SmithingMenu.class;
            case 2 -> CartographyTableMenu.class;
            case 3 -> StonecutterMenu.class;
            case 4 -> LoomMenu.class;
            default -> throw new IllegalArgumentException("Invalid processing kind");
        };
        // Exact class match, so a subclass of the expected menu is rejected as well.
        if (original.getClass() != expected) throw new IllegalArgumentException("Invalid processing source");
        List<Slot> result = new ArrayList<>();
        // Must stay equal to inputCount(), which this static method cannot call.
        int inputs = kind == 1 || kind == 4 ? 3 : kind == 3 ? 1 : 2;
        for (int i = 0; i <= inputs; i++) {
            Slot nativeSlot = original.m_38853_(i);
            int x = i == inputs ? 246 : 228 + i * (kind == 1 || kind == 4 ? 18 : 22);
            int y = i == inputs ? 60 : 22;
            // Shares the native slot's container and index, so both slots see the same stack; the
            // overrides forward rules and take callbacks to the native slot.
            result.add(new Slot(nativeSlot.f_40218_, nativeSlot.m_150661_(), x, y) {
                @Override public boolean m_5857_(ItemStack stack) { return nativeSlot.m_5857_(stack); }
                @Override public boolean m_8010_(Player player) { return nativeSlot.m_8010_(player); }
                @Override public int m_6641_() { return nativeSlot.m_6641_(); }
                @Override public int m_5866_(ItemStack stack) { return nativeSlot.m_5866_(stack); }
                @Override public void m_142406_(Player player, ItemStack stack) { nativeSlot.m_142406_(player, stack); }
            });
        }
        return result;
    }

    public int kind() { return kind; }
    public List<StonecutterRecipe> cuttingRecipes() {
        return original instanceof StonecutterMenu cutter ? cutter.m_40339_() : List.of();
    }
    public int selectedCuttingRecipe() {
        // When f_46443_ is set, the answer is syncedSelection, even for a loom; otherwise only a
        // stonecutter yields a real index.
        return owner.m_9236_().f_46443_ ? syncedSelection
                : original instanceof StonecutterMenu cutter ? cutter.m_40338_() : -1;
    }
    private int nativeSelection() {
        return original instanceof StonecutterMenu cutter ? cutter.m_40338_()
                : original instanceof LoomMenu loom ? loom.m_39891_() : -1;
    }
    public int selectedChoice() {
        return owner.m_9236_().f_46443_ ? syncedSelection : nativeSelection();
    }
    public int choiceCount() {
        // Kinds other than loom and stonecutter get an empty cuttingRecipes(), so their count is
        // 0.
        return original instanceof LoomMenu loom ? loom.m_219995_().size() : cuttingRecipes().size();
    }
    public ItemStack choicePreview(int index) {
        // Out-of-range indexes, and every index when choiceCount() is 0, give the empty stack.
        if (index < 0 || index >= choiceCount()) return ItemStack.f_41583_;
        if (original instanceof StonecutterMenu) {
            return cuttingRecipes().get(index).m_8043_(owner.m_9236_().m_9598_());
        }
        // The loom preview copies one banner from slot 0 and appends the chosen pattern in the
        // dye's color to its tag. It writes the tag back onto that copy and leaves the native loom
        // untouched.
        if (original instanceof LoomMenu loom
                && m_38853_(0).m_7993_().m_41720_() instanceof BannerItem
                && m_38853_(1).m_7993_().m_41720_() instanceof DyeItem dye) {
            ItemStack result = m_38853_(0).m_7993_().m_255036_(1);
            CompoundTag tag = BlockItem.m_186336_(result);
            // A missing tag starts empty; an existing one is copied before it is edited.
            tag = tag == null ? new CompoundTag() : tag.m_6426_();
            ListTag patterns = tag.m_128437_("Patterns", 10);
            // A banner already holding 6 or more layers gets no preview.
            if (patterns.size() >= 6) return ItemStack.f_41583_;
            CompoundTag next = new CompoundTag();
            next.m_128359_("Pattern", ((BannerPattern) ((Holder) loom.m_219995_().get(index)).m_203334_()).m_58579_());
            next.m_128405_("Color", dye.m_41089_().m_41060_());
            patterns.add(next);
            tag.m_128365_("Patterns", patterns);
            BlockItem.m_186338_(result, BlockEntityType.f_58935_, tag);
            return result;
        }
        return ItemStack.f_41583_;
    }
    public int recipePage() {
        // Clamps to the range 0 to the last page, with 9 choices per page. Example: with 20
        // choices, (20-1)/9 = 2, so pages run 0 to 2; with 0 choices, max(1,0)-1 = 0, so only page
        // 0.
        return Math.max(0, Math.min(recipePage, (Math.max(1, choiceCount()) - 1) / 9));
    }
    /**
     * Grindstone and cartography take 2 inputs, smithing and loom 3, stonecutter 1; the result
     * slot index comes right after the inputs.
     */
    public int inputCount() { return kind == 1 || kind == 4 ? 3 : kind == 3 ? 1 : 2; }
    public int resultSlot() { return inputCount(); }

    @Override
    public boolean m_6875_(Player player) {
        // Also requires the owning player and defers to the native menu's own check.
        return !closed && super.m_6875_(player) && player == owner
                && player.m_6084_() && original.m_6875_(player);
    }

    @Override public void m_150399_(int slot, int button, ClickType click, Player player) {
        if (m_6875_(player)) super.m_150399_(slot, button, click, player);
    }

    @Override public boolean m_6366_(Player player, int button) {
        // Refused while the stack from m_142621_ is not empty.
        if (!m_6875_(player) || !m_142621_().m_41619_()) return false;
        // Buttons 0-8 pick a choice on the current page; 9 and 10 turn the page.
        if ((kind == 3 || kind == 4) && button >= 0 && button <= 10) {
            if (button == 9 || button == 10) {
                // Button 9 steps back and 10 steps forward; a step past either end is refused.
                // Example with 20 choices: from page 2, button 10 gives page 3, and 27 >= 20
                // refuses it.
                int page = recipePage() + (button == 9 ? -1 : 1);
                if (page < 0 || page * 9 >= choiceCount()) return false;
                recipePage = page;
                m_38946_();
                return true;
            }
            // Turns a page-relative button into an absolute choice index, e.g. page 1 and button 4
            // give 13, which is passed to the native menu as its button id.
            int index = recipePage() * 9 + button;
            if (index >= choiceCount()) return false;
            boolean changed = original.m_6366_(player, index);
            m_38946_();
            return changed;
        }
        return super.m_6366_(player, button);
    }

    @Override public boolean m_5882_(ItemStack stack, Slot slot) {
        // The native menu and the inherited layout must both allow the pickup.
        return original.m_5882_(stack, slot) && super.m_5882_(stack, slot);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Personal craft slots are handled first and are gated only by m_6875_.
        if (isPersonalCraftSlot(index)) {
            return m_6875_(player) ? quickMovePersonalCraft(player, index)
                    : ItemStack.f_41583_;
        }
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = m_38853_(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        // Indexes 0..resultSlot() are the mirrored native slots; higher indexes belong to the
        // inherited layout.
        if (index <= resultSlot()) {
            if (index == resultSlot()) {
                // The result leaves only if the whole stack fits, so it is never split.
                if (!canReceiveFully(stack)) return ItemStack.f_41583_;
                // For cartography, when f_46443_ is unset, the item's m_7836_ runs on the result
                // before the move. The copy is then retaken and the fit is checked again against
                // the stack as it stands after that call.
                if (kind == 2 && !player.m_9236_().f_46443_) {
                    stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
                    copy = stack.m_41777_();
                }
                if (!canReceiveFully(stack)) return ItemStack.f_41583_;
            }
            if (!receiveFromContainer(stack)) return ItemStack.f_41583_;
        } else {
            boolean moved = false;
            // Smithing targets the input slot the native menu picks for this stack; stonecutter
            // accepts only stacks with at least one cutting recipe and sends them to slot 0; the
            // other kinds try every input.
            if (original instanceof SmithingMenu smithing) {
                int target = smithing.m_266159_(stack);
                moved = smithing.m_5861_(stack) && target >= 0 && target < inputCount()
                        && m_38903_(stack, target, target + 1, false);
            } else if (original instanceof StonecutterMenu) {
                moved = !player.m_9236_().m_7465_().m_44056_(
                        RecipeType.f_44112_,
                        new SimpleContainer(stack), player.m_9236_()).isEmpty()
                        && m_38903_(stack, 0, 1, false);
            } else moved = m_38903_(stack, 0, inputCount(), false);
            // Anything that could not be placed falls back to the inherited quick move.
            if (!moved) return super.m_7648_(player, index);
        }
        // Moved count: a copy of 16 with 4 left over gives 12, and a stack of that size goes to
        // the slot's take callback.
        int amount = copy.m_41613_() - stack.m_41613_();
        slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        slot.m_142406_(player, copy.m_255036_(amount));
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        if (closed) return;
        closed = true;
        if (!player.m_9236_().f_46443_) {
            // Empties each input with m_6201_(Integer.MAX_VALUE). While the player passes m_6084_
            // and fails the m_9232_ check, items first go through receiveFromContainer, and any
            // remainder is handed to m_36176_.
            for (int i = 0; i < inputCount(); i++) {
                ItemStack stack = original.m_38853_(i).m_6201_(Integer.MAX_VALUE);
                if (player.m_6084_() && !(player instanceof ServerPlayer server && server.m_9232_())) receiveFromContainer(stack);
                if (!stack.m_41619_()) player.m_36176_(stack, false);
            }
            // The result container is cleared, not returned, so only the inputs come back to the
            // player.
            original.m_38853_(resultSlot()).f_40218_.m_6211_();
        }
        super.m_6877_(player);
    }
}
