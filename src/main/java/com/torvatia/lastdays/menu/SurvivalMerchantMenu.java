/*
 * Builds a merchant screen whose slots are those of an inner TradeInventory, an ExtraInventoryMenu
 * over the same MerchantContainer with two payment cells and a result slot. Clicks and quick moves
 * are routed to that inner menu, with the carried stack copied in before and back after each
 * click. The chosen offer lives in a DataSlot; switching to a different offer first returns both
 * payment cells to the personal inventory and is refused if either cell stays filled. m_40072_
 * fills the payment cells from the personal inventory, and closing returns the payment, hands the
 * carried stack to the inner menu, then closes both menus.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.NativeMerchantInventory;
import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

public final class SurvivalMerchantMenu extends MerchantMenu implements SharedInventoryMenu {
  private final Merchant merchant;
  private final Inventory inventory;
  private final TradeInventory personal;
  private final MerchantContainer payment;
  private final DataSlot selection = DataSlot.m_39401_();
  private boolean closed;

  public SurvivalMerchantMenu(int id, Inventory inventory) {
    this(id, inventory, new ClientSideMerchant(inventory.f_35978_));
  }

  public SurvivalMerchantMenu(int id, Inventory inventory, Merchant merchant) {
    super(id, inventory, merchant);
    this.merchant = merchant;
    this.inventory = inventory;
    // Assumes slot 0's container is a MerchantContainer; the cast throws otherwise.
    this.payment = (MerchantContainer) m_38853_(0).f_40218_;
    this.personal = new TradeInventory(
        id,
        inventory,
        List.of(
            new Slot(payment, 0, 228, 22),
            new Slot(payment, 1, 250, 22),
            new MerchantResultSlot(inventory.f_35978_, merchant, payment, 2, 246, 60)));
    // Personal slots replace this menu's slots at the same index, with f_40219_ updated to match,
    // and any further slots are appended, so indices mean the same in both menus.
    for (int i = 0; i < personal.f_38839_.size(); i++) {
      Slot slot = personal.m_38853_(i);
      if (i < f_38839_.size()) {
        f_38839_.set(i, slot);
        slot.f_40219_ = i;
      } else {
        m_38897_(slot);
      }
    }
    m_38895_(selection);
    personal.shareDataSlots(data -> m_38895_(data));
  }

  public SurvivalMerchantMenu(
      int id,
      Inventory inventory,
      Merchant merchant,
      List<ItemStack> inputs,
      int selected) {
    this(id, inventory, merchant);
    // Exactly two inputs are required; the check runs after the base construction has finished.
    if (inputs.size() != 2) {
      throw new IllegalArgumentException("Invalid merchant inputs");
    }
    // An out-of-range selected index is ignored and the current selection stays.
    if (selected >= 0 && selected < m_40075_().size()) {
      selection.m_6422_(selected);
      super.m_40063_(selected);
    }
    for (int i = 0; i < 2; i++) {
      payment.m_6836_(i, inputs.get(i));
    }
  }

  @Override
  public MenuType<?> m_6772_() {
    return LDMenuTypes.SURVIVAL_MERCHANT.get();
  }

  @Override
  public ExtraInventoryMenu personalInventory() {
    return personal;
  }

  public int selectedOffer() {
    return selection.m_6501_();
  }

  @Override
  public boolean m_6875_(Player player) {
    return !closed
        && player == inventory.f_35978_
        && player.m_6084_()
        && super.m_6875_(player)
        && (!(merchant instanceof HumanNpc npc) || npc.canTrade(player))
        && (!NativeMerchantInventory.isNative(merchant)
            || merchant instanceof AbstractVillager trader
                && trader.m_6084_()
                && !trader.m_213877_()
                && trader.m_9236_() == player.m_9236_()
                && trader.m_20280_(player) <= 64.0);
  }

  @Override
  public void m_150399_(int slot, int button, ClickType type, Player player) {
    if (!m_6875_(player)) {
      return;
    }
    // The finally block copies the inner menu's carried stack back even if the click throws, so
    // both menus agree on it.
    personal.m_142503_(m_142621_());
    try {
      personal.m_150399_(slot, button, type, player);
    } finally {
      m_142503_(personal.m_142621_());
    }
  }

  @Override
  public ItemStack m_7648_(Player player, int slot) {
    return m_6875_(player) ? personal.m_7648_(player, slot) : ItemStack.f_41583_;
  }

  private boolean returnPayment() {
    for (int i = 0; i < 2; i++) {
      ItemStack stack = payment.m_8020_(i);
      // Whatever remains of the stack afterwards is written back, and the method succeeds only
      // when both cells end up empty.
      personal.receiveFromContainer(stack);
      payment.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
    }
    return payment.m_8020_(0).m_41619_() && payment.m_8020_(1).m_41619_();
  }

  @Override
  public void m_40063_(int index) {
    // Also guards calls made before personal is assigned, and index bounds are checked against the
    // current offer list.
    if (personal == null || !m_6875_(inventory.f_35978_)
        || index < 0 || index >= m_40075_().size()) {
      return;
    }
    // Reselecting the current offer skips the return; a different offer needs both payment cells
    // emptied first.
    if (index != selection.m_6501_() && !returnPayment()) {
      return;
    }
    selection.m_6422_(index);
    super.m_40063_(index);
  }

  @Override
  public void m_40072_(int index) {
    // Runs only with an empty carried stack.
    if (!m_6875_(inventory.f_35978_) || !m_142621_().m_41619_()
        || index < 0 || index >= m_40075_().size()) {
      return;
    }
    m_40063_(index);
    // m_40063_ can refuse the change when payment could not be returned, so no fill is done then.
    if (selection.m_6501_() != index) {
      return;
    }
    MerchantOffer offer = m_40075_().get(index);
    if (offer.m_45380_()) {
      return;
    }
    fill(0, offer.m_45358_());
    fill(1, offer.m_45364_());
    m_38946_();
  }

  /**
   * Tops a payment cell up to the wanted count, leaving it untouched if it holds a different item;
   * for example, wanting 12 with 5 present asks for 7, and if only 3 are extracted the cell ends
   * at 8.
   */
  private void fill(int cell, ItemStack wanted) {
    if (wanted.m_41619_()) {
      return;
    }
    ItemStack current = payment.m_8020_(cell);
    if (!current.m_41619_() && !ItemStack.m_150942_(current, wanted)) {
      return;
    }
    int have = current.m_41613_();
    ItemStack taken = personal.extractMatching(wanted, Math.max(0, wanted.m_41613_() - have));
    if (taken.m_41619_()) {
      return;
    }
    if (current.m_41619_()) {
      payment.m_6836_(cell, taken);
    } else {
      current.m_41769_(taken.m_41613_());
      payment.m_6836_(cell, current);
    }
  }

  @Override
  public boolean m_6366_(Player player, int button) {
    if (!m_6875_(player) || !m_142621_().m_41619_()) {
      return false;
    }
    // Scroll buttons are handled by the inner menu.
    if (button >= ExtraInventoryMenu.SCROLL_BUTTON_BASE) {
      boolean result = personal.m_6366_(player, button);
      m_38946_();
      return result;
    }
    // Button 2 refills the current offer; buttons 0 and 1 step backwards or forwards, and a step
    // out of range, such as 0 - 1 = -1, is rejected by m_40063_.
    if (button == 2) {
      m_40072_(selection.m_6501_());
      return true;
    }
    if (button != 0 && button != 1) {
      return false;
    }
    m_40063_(selection.m_6501_() + (button == 0 ? -1 : 1));
    m_38946_();
    return true;
  }

  @Override
  public void m_6877_(Player player) {
    if (closed) {
      return;
    }
    closed = true;
    if (!player.m_9236_().f_46443_) {
      // Each payment cell is emptied into the personal inventory when allowed, and any leftover is
      // dropped.
      for (int i = 0; i < 2; i++) {
        ItemStack stack = payment.m_8016_(i);
        if (player.m_6084_()
            && (!(player instanceof ServerPlayer server) || !server.m_9232_())) {
          personal.receiveFromContainer(stack);
        }
        if (!stack.m_41619_()) {
          player.m_36176_(stack, false);
        }
      }
    }
    // The carried stack moves to the inner menu before it closes, and the finally block still runs
    // the base close if the inner close throws.
    personal.m_142503_(m_142621_());
    m_142503_(ItemStack.f_41583_);
    try {
      personal.m_6877_(player);
    } finally {
      super.m_6877_(player);
    }
  }

  private final class TradeInventory extends ExtraInventoryMenu {
    TradeInventory(int id, Inventory inventory, List<Slot> external) {
      super(LDMenuTypes.SURVIVAL_MERCHANT.get(), id, inventory, 0, external);
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
      // Returns false for every stack and slot.
      return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
      if (isPersonalCraftSlot(index)) {
        return m_6875_(player) ? quickMovePersonalCraft(player, index) : ItemStack.f_41583_;
      }
      // Validity is checked on the outer menu, which holds the closed flag and the merchant
      // checks.
      if (!SurvivalMerchantMenu.this.m_6875_(player)
          || index < 0 || index >= f_38839_.size()) {
        return ItemStack.f_41583_;
      }
      // Index 3 and up are handled by the base class; 0 to 2 are the payment cells and the result
      // slot.
      if (index >= 3) {
        return super.m_7648_(player, index);
      }
      Slot slot = m_38853_(index);
      ItemStack stack = slot.m_7993_();
      if (stack.m_41619_() || !slot.m_8010_(player)) {
        return ItemStack.f_41583_;
      }
      // The result is taken only if it fits completely, so a trade is never partly collected.
      if (index == 2 && !canReceiveFully(stack)) {
        return ItemStack.f_41583_;
      }
      ItemStack original = stack.m_41777_();
      if (!receiveFromContainer(stack)) {
        return ItemStack.f_41583_;
      }
      if (index == 2) {
        slot.m_40234_(stack, original);
      }
      slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
      slot.m_142406_(player, stack);
      // The merchant's sound plays only when the level's f_46443_ flag is false.
      if (index == 2 && !player.m_9236_().f_46443_) {
        player.m_5496_(SurvivalMerchantMenu.this.merchant.m_7596_(), 1F, 1F);
      }
      return original;
    }
  }
}
