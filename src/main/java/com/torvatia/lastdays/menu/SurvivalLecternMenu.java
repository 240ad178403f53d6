/*
 * Wraps an existing LecternMenu after confirming it has the plain one-slot layout, and shares that
 * menu's container and its data index 0. Button presses go to the wrapped menu, except button 3
 * for players with pockets, which removes the book here. Slot clicks and quick moves are ignored
 * entirely. A closed flag plus owner, liveness and the wrapped menu's check gate every action, and
 * closing hands back any carried stack.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.gameplay.SurvivorInventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;

/** Wraps a native lectern menu; with pockets, taking the book moves it into the survivor inventory. */
public final class SurvivalLecternMenu extends LecternMenu {
  private final LecternMenu original;
  private final Container source;
  private final Player owner;
  private boolean closed;

  public SurvivalLecternMenu(int id, Player owner, LecternMenu original) {
    // Data index 0 reads and writes through the wrapped menu, every other index reads 0 and
    // ignores writes, and the count is 1.
    super(id, source(original), new ContainerData() {
      @Override
      public int m_6413_(int index) {
        return index == 0 ? original.m_39836_() : 0;
      }

      @Override
      public void m_8050_(int index, int value) {
        if (index == 0) {
          original.m_7511_(0, value);
        }
      }

      @Override
      public int m_6499_() {
        return 1;
      }
    });
    this.original = original;
    this.owner = owner;
    this.source = original.m_38853_(0).f_40218_;
    original.m_150443_();
  }

  private static Container source(LecternMenu original) {
    // Requires the exact LecternMenu class with a single slot at index 0 over a one-cell
    // container; anything else throws.
    if (original.getClass() != LecternMenu.class
        || original.f_38839_.size() != 1
        || original.m_38853_(0).m_150661_() != 0
        || original.m_38853_(0).f_40218_.m_6643_() != 1) {
      throw new IllegalArgumentException("Invalid native lectern source");
    }
    return original.m_38853_(0).f_40218_;
  }

  @Override
  public boolean m_6875_(Player player) {
    return !closed && player == owner && player.m_6084_() && original.m_6875_(player);
  }

  @Override
  public boolean m_6366_(Player player, int button) {
    if (!m_6875_(player)) {
      return false;
    }
    // With pockets, button 3 never reaches the wrapped menu; it returns false when the lectern is
    // empty, m_36326_ is false or the level's f_46443_ flag is set.
    if (button == 3 && SurvivorInventory.usesPockets(player)) {
      if (!player.m_9236_().f_46443_ && player.m_36326_() && !source.m_8020_(0).m_41619_()) {
        // The book is removed from cell 0 and the container marked changed before it is handed to
        // returnOrDrop.
        ItemStack book = source.m_8016_(0);
        source.m_6596_();
        returnOrDrop(player, book);
        m_38946_();
        return true;
      }
      return false;
    }
    boolean changed = original.m_6366_(player, button);
    m_38946_();
    return changed;
  }

  @Override
  public void m_150399_(int slot, int button, ClickType type, Player player) {}

  @Override
  public ItemStack m_7648_(Player player, int slot) {
    return ItemStack.f_41583_;
  }

  private static void returnOrDrop(Player player, ItemStack stack) {
    // Insertion happens only for a living player who is not a ServerPlayer with m_9232_ set;
    // whatever remains in the stack afterwards is dropped when f_46443_ is false.
    if (player.m_6084_()
        && (!(player instanceof ServerPlayer server) || !server.m_9232_())) {
      SurvivorInventory.insert(player, stack);
    }
    if (!stack.m_41619_() && !player.m_9236_().f_46443_) {
      player.m_36176_(stack, false);
    }
  }

  @Override
  public void m_6877_(Player player) {
    if (closed) {
      return;
    }
    closed = true;
    if (!player.m_9236_().f_46443_) {
      // The carried stack is cleared before returnOrDrop so this menu no longer holds it.
      ItemStack carried = m_142621_();
      m_142503_(ItemStack.f_41583_);
      returnOrDrop(player, carried);
    }
    super.m_6877_(player);
  }
}
