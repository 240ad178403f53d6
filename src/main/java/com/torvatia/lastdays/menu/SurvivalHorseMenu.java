/*
 * Builds an animal inventory screen on an ExtraInventoryMenu, laying out `size` animal slots with
 * x and y ahead of the base class's own slots. The entityId constructor creates a fresh
 * SimpleContainer whose slots look the horse up by id on every check. The other constructor wraps
 * an existing HorseInventoryMenu, checks its slot layout, and mirrors its first `size` slots over
 * the same container, forwarding their rules. Clicks, buttons and quick moves all pass through
 * m_6875_ first. m_6877_ runs once and afterwards makes m_6875_ false.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.registry.LDMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SurvivalHorseMenu extends ExtraInventoryMenu {
  /**
   * Null in the entityId constructor, and m_6875_ uses that to pick the 8.0 distance test over the
   * wrapped menu's own check.
   */
  private final HorseInventoryMenu original;
  /**
   * Null in the entityId constructor, so horse() searches by entityId on each call and may return
   * null.
   */
  private final AbstractHorse serverHorse;
  private final Player owner;
  private final Container source;
  private final int entityId;
  private final int size;
  /**
   * Set once by m_6877_; after that m_6875_ is false and later m_6877_ calls return at once.
   */
  private boolean closed;

  public SurvivalHorseMenu(int id, Inventory inventory, int entityId, int size) {
    // clientSlots runs inside the super call, so an invalid size throws before any field here is
    // assigned.
    super(LDMenuTypes.SURVIVAL_HORSE.get(), id, inventory, 0, clientSlots(inventory, entityId, size));
    this.original = null;
    this.serverHorse = null;
    this.owner = inventory.f_35978_;
    this.entityId = entityId;
    this.size = size;
    // Read back from slot 0 so source is the same SimpleContainer all clientSlots slots share.
    this.source = m_38853_(0).f_40218_;
  }

  public SurvivalHorseMenu(int id, Inventory inventory, HorseInventoryMenu original, AbstractHorse horse) {
    super(LDMenuTypes.SURVIVAL_HORSE.get(), id, inventory, 0, nativeSlots(original));
    this.original = original;
    this.serverHorse = horse;
    this.owner = inventory.f_35978_;
    this.source = original.m_38853_(0).f_40218_;
    this.size = source.m_6643_();
    this.entityId = horse.m_19879_();
    original.m_150443_();
    source.m_5856_(owner);
  }

  private static void validateSize(int size) {
    // Accepts two fixed cells plus zero to five rows of three, that is 2, 5, 8, 11, 14 or 17; for
    // example 8 passes since (8 - 2) % 3 is 0, while 9 fails.
    if (size < 2 || size > 17 || (size - 2) % 3 != 0) {
      throw new IllegalArgumentException("Invalid animal inventory size");
    }
  }

  private static int x(int slot) {
    // Cells 0 and 1 sit side by side at 228 and 256; later cells form columns of three 18 apart,
    // so slot 6 gives (6 - 2) % 3 = 1 and x = 246.
    return slot < 2 ? 228 + slot * 28 : 228 + ((slot - 2) % 3) * 18;
  }

  private static int y(int slot) {
    // Cells 0 and 1 share row 22; slot 6 gives (6 - 2) / 3 = 1 and y = 78.
    return slot < 2 ? 22 : 60 + ((slot - 2) / 3) * 18;
  }

  private static List<Slot> nativeSlots(HorseInventoryMenu original) {
    // The exact class test rejects subclasses, whose slot layout could differ.
    if (original.getClass() != HorseInventoryMenu.class) {
      throw new IllegalArgumentException("Invalid animal source");
    }
    Container source = original.m_38853_(0).f_40218_;
    int size = source.m_6643_();
    validateSize(size);
    // Expects exactly `size` animal slots plus 36 more; any other count throws.
    if (original.f_38839_.size() != size + 36) {
      throw new IllegalArgumentException("Invalid native animal slot count");
    }
    ArrayList<Slot> slots = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      Slot nativeSlot = original.m_38853_(i);
      // Each of the first `size` native slots must use the same container and report i from
      // m_150661_, so the new slot's index i names the same cell.
      if (nativeSlot.f_40218_ != source || nativeSlot.m_150661_() != i) {
        throw new IllegalArgumentException("Invalid native animal mapping");
      }
      // The replacement slot keeps the container cell but takes the x and y layout, and every
      // override forwards to nativeSlot so the wrapped menu's per-slot rules still apply.
      slots.add(new Slot(source, i, x(i), y(i)) {
        @Override
        public boolean m_5857_(ItemStack stack) {
          return nativeSlot.m_5857_(stack);
        }

        @Override
        public boolean m_8010_(Player player) {
          return nativeSlot.m_8010_(player);
        }

        @Override
        public int m_6641_() {
          return nativeSlot.m_6641_();
        }

        @Override
        public int m_5866_(ItemStack stack) {
          return nativeSlot.m_5866_(stack);
        }

        @Override
        public boolean m_6659_() {
          return nativeSlot.m_6659_();
        }

        @Override
        public void m_142406_(Player player, ItemStack stack) {
          nativeSlot.m_142406_(player, stack);
        }
      });
    }
    return slots;
  }

  private static AbstractHorse find(Player player, int entityId) {
    // Yields null when the id is unknown in the player's level or the entity is not an
    // AbstractHorse.
    return player.m_9236_().m_6815_(entityId) instanceof AbstractHorse horse ? horse : null;
  }

  private static List<Slot> clientSlots(Inventory inventory, int entityId, int size) {
    validateSize(size);
    SimpleContainer source = new SimpleContainer(size);
    ArrayList<Slot> slots = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      int cell = i;
      slots.add(new Slot(source, i, x(i), y(i)) {
        @Override
        public boolean m_5857_(ItemStack stack) {
          // Cells 2 and up accept any stack; cells 0 and 1 accept nothing while the horse cannot
          // be found, and cell 0 also needs the Items.f_42450_ item, an empty cell and
          // horse.m_6741_().
          AbstractHorse horse = find(inventory.f_35978_, entityId);
          return cell >= 2
              || horse != null
                  && (cell == 0
                      ? stack.m_150930_(Items.f_42450_) && !m_6657_() && horse.m_6741_()
                      : horse.m_6010_(stack));
        }

        @Override
        public int m_6641_() {
          // Cell 1 holds at most one item; other cells keep the base limit.
          return cell == 1 ? 1 : super.m_6641_();
        }

        @Override
        public boolean m_6659_() {
          AbstractHorse horse = find(inventory.f_35978_, entityId);
          return cell >= 2 || horse != null && (cell == 0 ? horse.m_6741_() : horse.m_7482_());
        }
      });
    }
    return slots;
  }

  public int animalSlotCount() {
    return size;
  }

  public AbstractHorse horse() {
    return serverHorse == null ? find(owner, entityId) : serverHorse;
  }

  @Override
  public boolean m_6875_(Player player) {
    AbstractHorse horse = horse();
    // Checks run in order, so a closed menu, another player or a missing horse fails before the
    // distance or wrapped-menu test.
    return !closed && player == owner && player.m_6084_()
        && super.m_6875_(player)
        && horse != null
        && horse.m_6084_()
        && horse.m_9236_() == player.m_9236_()
        && (original == null ? horse.m_20270_(player) < 8.0F : original.m_6875_(player));
  }

  @Override
  public void m_150399_(int slot, int button, ClickType type, Player player) {
    // Invalid clicks are dropped without any change.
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
    // Personal craft slots go to the base class helper before the general index bounds check.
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
    // An animal slot only empties into the player side; if receiveFromContainer fails, nothing is
    // committed and empty is returned.
    if (index < size) {
      if (!receiveFromContainer(stack)) {
        return ItemStack.f_41583_;
      }
    } else {
      boolean moved = false;
      // Targets are tried in order: cell 1 only when it accepts the stack and is empty, then cell
      // 0, then storage cells 2 to size - 1, and finally the base class handling if none of them
      // took anything.
      if (m_38853_(1).m_5857_(stack) && !m_38853_(1).m_6657_()) {
        moved = m_38903_(stack, 1, 2, false);
      }
      if (!moved && m_38853_(0).m_5857_(stack)) {
        moved = m_38903_(stack, 0, 1, false);
      }
      if (!moved && size > 2) {
        moved = m_38903_(stack, 2, size, false);
      }
      if (!moved) {
        return super.m_7648_(player, index);
      }
    }
    // amount is how many items left the slot; for example a 64 copy with 40 remaining gives 24,
    // which is passed to m_142406_.
    int amount = copy.m_41613_() - stack.m_41613_();
    slot.m_269060_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
    slot.m_142406_(player, copy.m_255036_(amount));
    return copy;
  }

  @Override
  public void m_6877_(Player player) {
    if (closed) {
      return;
    }
    closed = true;
    // The finally block calls source.m_5785_ even if the base close throws, but only when the
    // level's f_46443_ flag is false.
    try {
      super.m_6877_(player);
    } finally {
      if (!player.m_9236_().f_46443_) {
        source.m_5785_(player);
      }
    }
  }
}
