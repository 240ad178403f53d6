/*
 * Shows a BrewingStandMenu's five container slots at new positions inside an ExtraInventoryMenu
 * and mirrors two values from the wrapped menu. external checks that the source container has
 * exactly five slots mapped in order, then builds replacement slots that forward their checks to
 * the native slots. The brewing and fuel data slots are refilled from the wrapped menu on each
 * m_38946_ call, but only when f_46443_ is unset, and are read through brewingTicks and fuel.
 * Clicks, buttons and quick moves run only while m_6875_ holds.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SurvivalBrewingMenu extends ExtraInventoryMenu {
  private final BrewingStandMenu original;
  /**
   * Captured from the inventory at construction; m_6875_ refuses any other player.
   */
  private final Player owner;
  private final DataSlot brewing = DataSlot.m_39401_();
  private final DataSlot fuel = DataSlot.m_39401_();

  public SurvivalBrewingMenu(int id, Inventory inventory) {
    this(id, inventory, new BrewingStandMenu(id, inventory));
  }

  public SurvivalBrewingMenu(int id, Inventory inventory, BrewingStandMenu original) {
    super(LDMenuTypes.SURVIVAL_BREWING.get(), id, inventory, 0, external(original));
    this.original = original;
    owner = inventory.f_35978_;
    m_38895_(brewing);
    m_38895_(fuel);
    // Fills both values before the first broadcast.
    refreshProgress();
  }

  private static List<Slot> external(BrewingStandMenu original) {
    Container source = original.m_38853_(0).f_40218_;
    // The size must be exactly 5, and each of the wrapped menu's first five slots must sit on that
    // container at index i. Otherwise the positions in at would attach to the wrong slots.
    if (source.m_6643_() != 5) {
      throw new IllegalArgumentException("Invalid brewing source");
    }
    ArrayList<Slot> slots = new ArrayList<>();
    int[][] at = {{228, 60}, {246, 60}, {264, 60}, {246, 22}, {228, 119}};
    for (int i = 0; i < 5; i++) {
      Slot nativeSlot = original.m_38853_(i);
      if (nativeSlot.f_40218_ != source || nativeSlot.m_150661_() != i) {
        throw new IllegalArgumentException("Invalid brewing slot mapping");
      }
      slots.add(new Slot(source, i, at[i][0], at[i][1]) {
        @Override public boolean m_5857_(ItemStack stack) { return nativeSlot.m_5857_(stack); }
        @Override public boolean m_8010_(Player player) { return nativeSlot.m_8010_(player); }
        @Override public int m_6641_() { return nativeSlot.m_6641_(); }
        @Override public int m_5866_(ItemStack stack) { return nativeSlot.m_5866_(stack); }
        @Override public void m_142406_(Player player, ItemStack stack) { nativeSlot.m_142406_(player, stack); }
      });
    }
    return slots;
  }

  public int brewingTicks() { return brewing.m_6501_(); }
  public int fuel() { return fuel.m_6501_(); }

  /**
   * Values are written only when f_46443_ is unset; the other side receives them through data-slot
   * sync.
   */
  private void refreshProgress() {
    if (!owner.m_9236_().f_46443_) {
      brewing.m_6422_(original.m_39103_());
      fuel.m_6422_(original.m_39102_());
    }
  }

  @Override
  public void m_38946_() {
    // Refreshes before super so the broadcast carries current values.
    refreshProgress();
    super.m_38946_();
  }

  @Override
  public boolean m_6875_(Player player) {
    return super.m_6875_(player) && player == owner && player.m_6084_() && original.m_6875_(player);
  }

  @Override
  public void m_150399_(int slot, int button, ClickType type, Player player) {
    if (m_6875_(player)) {
      super.m_150399_(slot, button, type, player);
    }
  }

  @Override
  public boolean m_6366_(Player player, int button) {
    return m_6875_(player) && super.m_6366_(player, button);
  }

  @Override
  public ItemStack m_7648_(Player player, int index) {
    if (isPersonalCraftSlot(index)) {
      return m_6875_(player) ? quickMovePersonalCraft(player, index) : ItemStack.f_41583_;
    }
    if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) {
      return ItemStack.f_41583_;
    }
    Slot slot = m_38853_(index);
    ItemStack stack = slot.m_7993_();
    if (stack.m_41619_() || !slot.m_8010_(player)) {
      return ItemStack.f_41583_;
    }
    ItemStack copy = stack.m_41777_();
    // Indexes 0 to 4 are the container slots, and their stacks go to personal storage. Stacks from
    // other slots try slot 4, then 3, then the range 0 to 2, each only if that slot accepts the
    // stack and only until one merge reports success. If none succeeds, super handles the move.
    if (index < 5) {
      if (!receiveFromContainer(stack)) {
        return ItemStack.f_41583_;
      }
    } else {
      boolean moved = false;
      if (m_38853_(4).m_5857_(stack)) {
        moved = m_38903_(stack, 4, 5, false);
      }
      if (!moved && m_38853_(3).m_5857_(stack)) {
        moved = m_38903_(stack, 3, 4, false);
      }
      if (!moved && m_38853_(0).m_5857_(stack)) {
        moved = m_38903_(stack, 0, 3, false);
      }
      if (!moved) {
        return super.m_7648_(player, index);
      }
    }
    // Counts what actually moved. For example, 16 with 10 left gives 6, passed to m_142406_, while
    // the full pre-move copy is returned.
    int amount = copy.m_41613_() - stack.m_41613_();
    slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
    slot.m_142406_(player, copy.m_255036_(amount));
    return copy;
  }
}
