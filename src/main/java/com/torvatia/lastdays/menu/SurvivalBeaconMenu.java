/*
 * Wraps a plain BeaconMenu so that its payment slot sits inside a personal ExtraInventoryMenu
 * layout, while effect selection still goes through the wrapped menu. The constructor replaces
 * this menu's slots with the personal menu's slots. It then registers three data slots that mirror
 * the wrapped menu's values, followed by the personal menu's own data slots. When f_46443_ is set
 * on the player's level, the three values are read from synced; otherwise they come from the
 * wrapped menu. Clicks, quick moves and buttons are forwarded to the personal menu after an
 * m_6875_ check, and closing hands the payment stack back to the player.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;

public final class SurvivalBeaconMenu extends BeaconMenu implements SharedInventoryMenu {
  private final BeaconMenu original;
  private final BeaconInventory personal;
  private final Inventory inventory;
  /**
   * Written only by the three data slots' m_6422_ and read in place of the wrapped menu's values
   * when f_46443_ is set.
   */
  private final int[] synced = new int[3];
  /**
   * Set once by m_6877_. It makes m_6875_ false from then on, so no later click or selection runs
   * and a second close returns at once.
   */
  private boolean closed;

  public SurvivalBeaconMenu(int id, Inventory inventory) {
    this(id, inventory, new BeaconMenu(id, inventory), ItemStack.f_41583_);
  }

  public SurvivalBeaconMenu(int id, Inventory inventory, BeaconMenu original, ItemStack payment) {
    super(id, inventory);
    // The exact class check rejects every subclass, including another SurvivalBeaconMenu, so
    // delegation always reaches plain BeaconMenu code.
    if (original.getClass() != BeaconMenu.class) {
      throw new IllegalArgumentException("Invalid beacon source");
    }
    this.original = original;
    this.inventory = inventory;
    original.m_150443_();
    personal = new BeaconInventory(id, inventory, external(original));
    // Replace this menu's slots with the personal inventory's, appending any extra ones
    for (int i = 0; i < personal.f_38839_.size(); i++) {
      Slot slot = personal.m_38853_(i);
      // Positions this menu already has are overwritten, and f_40219_ is set so each slot's index
      // matches its list position. Any further slots go through m_38897_.
      if (i < f_38839_.size()) {
        f_38839_.set(i, slot);
        slot.f_40219_ = i;
      } else {
        m_38897_(slot);
      }
    }
    // Index 0 mirrors original.m_39056_(); indexes 1 and 2 mirror the m_39057_ and m_39058_
    // effects as ints. Incoming values land in synced.
    for (int i = 0; i < 3; i++) {
      int index = i;
      m_38895_(new DataSlot() {
        @Override
        public int m_6501_() {
          return nativeValue(index);
        }

        @Override
        public void m_6422_(int value) {
          synced[index] = value;
        }
      });
    }
    // Registered after the three beacon values, so those keep the first three data-slot positions.
    personal.shareDataSlots(this::m_38895_);
    // The payment goes into the wrapped menu's slot 0 only after the shared slot layout exists.
    original.m_38853_(0).m_269060_(payment);
  }

  private int nativeValue(int index) {
    return index == 0 ? original.m_39056_() :
        effectId(index == 1 ? original.m_39057_() : original.m_39058_());
  }

  /**
   * Null becomes -1; any other effect becomes the int from MobEffect.m_19459_, which the getters
   * turn back with MobEffect.m_19453_.
   */
  private static int effectId(MobEffect effect) {
    return effect == null ? -1 : MobEffect.m_19459_(effect);
  }

  /**
   * Builds one slot on the same container and index as the wrapped slot 0, placed at 246,22. Its
   * five overridden checks and callbacks forward to that source slot.
   */
  private static List<Slot> external(BeaconMenu original) {
    Slot source = original.m_38853_(0);
    return List.of(new Slot(source.f_40218_, source.m_150661_(), 246, 22) {
      @Override public boolean m_5857_(ItemStack stack) { return source.m_5857_(stack); }
      @Override public boolean m_8010_(Player player) { return source.m_8010_(player); }
      @Override public int m_6641_() { return source.m_6641_(); }
      @Override public int m_5866_(ItemStack stack) { return source.m_5866_(stack); }
      @Override public void m_142406_(Player player, ItemStack stack) { source.m_142406_(player, stack); }
    });
  }

  @Override public MenuType<?> m_6772_() { return LDMenuTypes.SURVIVAL_BEACON.get(); }
  @Override public ExtraInventoryMenu personalInventory() { return personal; }
  /**
   * original is null only while the superclass constructor runs, so these getters fall back to
   * super during that window.
   */
  @Override public int m_39056_() { return original == null ? super.m_39056_() :
      inventory.f_35978_.m_9236_().f_46443_ ? synced[0] : original.m_39056_(); }
  @Override public MobEffect m_39057_() { return original == null ? super.m_39057_() :
      inventory.f_35978_.m_9236_().f_46443_ ? MobEffect.m_19453_(synced[1]) : original.m_39057_(); }
  @Override public MobEffect m_39058_() { return original == null ? super.m_39058_() :
      inventory.f_35978_.m_9236_().f_46443_ ? MobEffect.m_19453_(synced[2]) : original.m_39058_(); }
  /**
   * Slot 0 here is the shared payment slot taken from the personal menu.
   */
  @Override public boolean m_39059_() { return personal == null ? super.m_39059_() : m_38853_(0).m_6657_(); }

  /**
   * Checks tiers 0 up to min(3, m_39056_()) - 1. For example, a value of 2 checks tiers 0 and 1,
   * and a value of 5 is capped to tiers 0 through 2.
   */
  public boolean allowsPrimary(MobEffect effect) {
    if (effect == null) {
      return false;
    }
    for (int tier = 0; tier < Math.min(3, m_39056_()); tier++) {
      for (MobEffect allowed : BeaconBlockEntity.f_58646_[tier]) {
        if (effect == allowed) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A null secondary passes whenever the primary passes. A non-null secondary needs m_39056_() of
   * at least 4, and must either equal the primary or appear in tier 3. With a value of 3, any
   * secondary is refused.
   */
  public boolean allowsSelection(MobEffect primary, MobEffect secondary) {
    if (!allowsPrimary(primary)) {
      return false;
    }
    if (secondary == null) {
      return true;
    }
    if (m_39056_() < 4) {
      return false;
    }
    if (secondary == primary) {
      return true;
    }
    for (MobEffect effect : BeaconBlockEntity.f_58646_[3]) {
      if (effect == secondary) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void m_219972_(Optional<MobEffect> primary, Optional<MobEffect> secondary) {
    if (original == null) {
      super.m_219972_(primary, secondary);
      return;
    }
    Player player = inventory.f_35978_;
    // The wrapped menu applies the choice only when f_46443_ is unset, this is the player's
    // f_36096_, the menu is still valid, m_142621_ is empty, m_39059_ holds and the pair passes
    // allowsSelection. m_38946_ then pushes the change.
    if (!player.m_9236_().f_46443_ && player.f_36096_ == this && m_6875_(player) &&
        m_142621_().m_41619_() && m_39059_() &&
        allowsSelection(primary.orElse(null), secondary.orElse(null))) {
      original.m_219972_(primary, secondary);
      m_38946_();
    }
  }

  @Override
  public boolean m_6875_(Player player) {
    return !closed && player == inventory.f_35978_ && player.m_6084_() &&
        personal.m_6875_(player) && original.m_6875_(player);
  }

  @Override
  public void m_150399_(int slot, int button, ClickType type, Player player) {
    if (!m_6875_(player)) {
      return;
    }
    // The m_142621_ stack is lent to personal for the click. It is copied back in finally, so this
    // menu keeps personal's result even if the click throws.
    personal.m_142503_(m_142621_());
    try {
      personal.m_150399_(slot, button, type, player);
    } finally {
      m_142503_(personal.m_142621_());
    }
  }

  @Override
  public ItemStack m_7648_(Player player, int index) {
    return m_6875_(player) ? personal.m_7648_(player, index) : ItemStack.f_41583_;
  }

  @Override
  public boolean m_6366_(Player player, int button) {
    // Only button ids at or above SCROLL_BUTTON_BASE, pressed with nothing in m_142621_, reach the
    // personal menu.
    return m_6875_(player) && m_142621_().m_41619_() && button >= ExtraInventoryMenu.SCROLL_BUTTON_BASE &&
        personal.m_6366_(player, button);
  }

  @Override
  public void m_6877_(Player player) {
    if (closed) {
      return;
    }
    closed = true;
    if (!player.m_9236_().f_46443_) {
      // m_6201_ with Integer.MAX_VALUE removes the whole payment stack from the wrapped slot, so
      // none of it stays behind.
      ItemStack payment = original.m_38853_(0).m_6201_(Integer.MAX_VALUE);
      // personal.receiveFromContainer is tried only for a player that passes m_6084_ and is not a
      // ServerPlayer with m_9232_ set. Anything still left is passed to m_36176_.
      if (player.m_6084_() && !(player instanceof ServerPlayer server && server.m_9232_())) {
        personal.receiveFromContainer(payment);
      }
      if (!payment.m_41619_()) {
        player.m_36176_(payment, false);
      }
    }
    // The m_142621_ stack moves to personal and is cleared here, so only personal's close handles
    // it. super.m_6877_ runs in finally even if that close throws.
    personal.m_142503_(m_142621_());
    m_142503_(ItemStack.f_41583_);
    try {
      personal.m_6877_(player);
    } finally {
      super.m_6877_(player);
    }
  }

  /**
   * Personal layout for the beacon; its quick move checks validity through the outer menu.
   */
  private final class BeaconInventory extends ExtraInventoryMenu {
    BeaconInventory(int id, Inventory inventory, List<Slot> external) {
      super(LDMenuTypes.SURVIVAL_BEACON.get(), id, inventory, 0, external);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
      if (isPersonalCraftSlot(index)) {
        return m_6875_(player) ? quickMovePersonalCraft(player, index) : ItemStack.f_41583_;
      }
      if (!SurvivalBeaconMenu.this.m_6875_(player) || index < 0 || index >= f_38839_.size()) {
        return ItemStack.f_41583_;
      }
      Slot slot = m_38853_(index);
      ItemStack stack = slot.m_7993_();
      if (stack.m_41619_() || !slot.m_8010_(player)) {
        return ItemStack.f_41583_;
      }
      ItemStack copy = stack.m_41777_();
      // From slot 0 (payment), the stack goes to personal storage through receiveFromContainer.
      // From any other slot, it merges into slot 0 only if slot 0 accepts it; otherwise super
      // decides.
      if (index == 0) {
        if (!receiveFromContainer(stack)) {
          return ItemStack.f_41583_;
        }
      } else if (!m_38853_(0).m_5857_(stack) || !m_38903_(stack, 0, 1, false)) {
        return super.m_7648_(player, index);
      }
      // Counts what actually moved. For example, copy 3 with 1 left gives 2, which is passed to
      // m_142406_, while the full pre-move copy is returned.
      int amount = copy.m_41613_() - stack.m_41613_();
      slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
      slot.m_142406_(player, copy.m_255036_(amount));
      return copy;
    }
  }
}
