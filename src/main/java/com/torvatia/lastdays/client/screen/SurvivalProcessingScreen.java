/*
 * Adds a side column to a SurvivalProcessingMenu that frames the menu's storage slots and labels
 * them with keys built from kind(). For kinds 3 and 4 it also shows a 3-by-3 grid of choice
 * previews, nine per page. Clicking a cell sends the cell's index on the current page (0 to 8),
 * and the page buttons send 9 and 10, through f_91072_.m_105208_. The menu keeps recipePage,
 * selectedChoice and choiceCount. Each cell is placed at f_97735_ + 228 + column * 18 and f_97736_
 * + 84 + row * 18, and m_6375_, m_7286_ and m_88315_ each repeat that formula.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalProcessingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Processing station screen; kinds 3 and 4 add a paged grid of recipe choices. */
public final class SurvivalProcessingScreen extends ExtraInventoryScreen<SurvivalProcessingMenu> {
  /**
   * These buttons stay null for kinds other than 3 and 4, so every use first checks the kind.
   */
  private Button previous;
  private Button next;

  @Override
  protected void m_7856_() {
    super.m_7856_();
    if (f_97732_.kind() != 3 && f_97732_.kind() != 4) {
      return;
    }
    // Menu button ids: 0-8 pick a choice on the current page, 9 and 10 turn the page.
    previous =
        m_142416_(
            Button.m_253074_(
                    Component.m_237113_("<"),
                    button -> action(9))
                .m_252987_(f_97735_ + 228, f_97736_ + 150, 24, 16)
                .m_253136_());
    next =
        m_142416_(
            Button.m_253074_(
                    Component.m_237113_(">"),
                    button -> action(10))
                .m_252987_(f_97735_ + 284, f_97736_ + 150, 24, 16)
                .m_253136_());
  }

  /**
   * Sends the id with the menu's f_38840_, and does nothing while f_91072_ is null.
   */
  private void action(int action) {
    if (f_96541_.f_91072_ != null) {
      f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, action);
    }
  }

  @Override
  public void m_181908_() {
    super.m_181908_();
    if (f_97732_.kind() == 3 || f_97732_.kind() == 4) {
      previous.f_93623_ = f_97732_.recipePage() > 0 && f_97732_.m_142621_().m_41619_();
      // With choiceCount 18, page 1 gives 2 * 9 < 18, which is false, so next is disabled. A 19th
      // choice enables it.
      next.f_93623_ =
          (f_97732_.recipePage() + 1) * 9 < f_97732_.choiceCount()
              && f_97732_.m_142621_().m_41619_();
    }
  }

  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    // Grid clicks count only for button 0 and only while m_142621_ is empty, the same condition
    // that gates the page buttons.
    if ((f_97732_.kind() == 3 || f_97732_.kind() == 4)
        && button == 0
        && f_97732_.m_142621_().m_41619_()) {
      // Choice 5 lands in column 2, row 1, at offset 264, 102. Each hit box is 16 pixels on an
      // 18-pixel pitch, which leaves 2-pixel gaps where clicks fall through. A cell counts only if
      // its absolute index, recipePage * 9 + choice, is below choiceCount, but the id sent is the
      // index on the page.
      for (int choice = 0; choice < 9; choice++) {
        int x = f_97735_ + 228 + choice % 3 * 18;
        int y = f_97736_ + 84 + choice / 3 * 18;
        if (mouseX >= x
            && mouseX < x + 16
            && mouseY >= y
            && mouseY < y + 16
            && f_97732_.recipePage() * 9 + choice < f_97732_.choiceCount()) {
          action(choice);
          return true;
        }
      }
    }
    // Clicks outside the grid go to the inherited handler.
    return super.m_6375_(mouseX, mouseY, button);
  }

  public SurvivalProcessingScreen(
      SurvivalProcessingMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    f_97726_ = 320;
  }

  @Override
  protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
    super.m_7286_(g, partial, mouseX, mouseY);
    int x = f_97735_ + 220;
    int y = f_97736_;
    g.m_280509_(x, y, f_97735_ + f_97726_, y + f_97727_, 0xF0202528);
    g.m_280614_(
        f_96547_,
        Component.m_237115_("container.lastdays.processing_" + f_97732_.kind()),
        x + 3,
        y + 6,
        0xFFE1D5B9,
        false);
    // Frames every slot from index 0 through resultSlot() inclusive, which relies on the inputs
    // coming before the result in the menu's slot order.
    for (int storage = 0; storage <= f_97732_.resultSlot(); storage++) {
      var slot = f_97732_.m_38853_(storage);
      int slotX = f_97735_ + slot.f_40220_;
      int slotY = f_97736_ + slot.f_40221_;
      g.m_280509_(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF101214);
      g.m_280509_(slotX, slotY, slotX + 16, slotY + 16, 0xFF4A5053);
    }
    if (f_97732_.kind() == 3 || f_97732_.kind() == 4) {
      int total = f_97732_.choiceCount();
      int start = f_97732_.recipePage() * 9;
      for (int choice = 0; choice < 9 && start + choice < total; choice++) {
        int slotX = f_97735_ + 228 + choice % 3 * 18;
        int slotY = f_97736_ + 84 + choice / 3 * 18;
        // The gold frame marks the cell whose absolute index equals selectedChoice, so it appears
        // only on the page that holds it.
        g.m_280509_(slotX - 1, slotY - 1, slotX + 17, slotY + 17,
                start + choice == f_97732_.selectedChoice() ? 0xFFB7A275 : 0xFF4A5053);
        var preview = f_97732_.choicePreview(start + choice);
        g.m_280480_(preview, slotX, slotY);
        g.m_280370_(f_96547_, preview, slotX, slotY);
      }
      // The page total is total / 9 rounded up, with a minimum of 1: 0 choices show "1/1", and 10
      // choices give (10 + 8) / 9 = 2.
      g.m_280056_(
          f_96547_,
          (f_97732_.recipePage() + 1) + "/" + Math.max(1, (total + 8) / 9),
          f_97735_ + 228,
          f_97736_ + 140,
          0xFFBDD5CB,
          false);
    }
    g.m_280262_();
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
    super.m_88315_(g, mouseX, mouseY, partial);
    if (f_97732_.kind() == 3 || f_97732_.kind() == 4) {
      int total = f_97732_.choiceCount();
      for (int choice = 0; choice < 9
          && f_97732_.recipePage() * 9 + choice < total;
          choice++) {
        int x = f_97735_ + 228 + choice % 3 * 18;
        int y = f_97736_ + 84 + choice / 3 * 18;
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
          g.m_280153_(
              f_96547_,
              f_97732_.choicePreview(f_97732_.recipePage() * 9 + choice),
              mouseX,
              mouseY);
        }
      }
    }
    // A label tooltip appears only over a slot whose m_6657_ is false. For example, kind 3 slot 1
    // uses "container.lastdays.processing_3_input_1", and the result slot uses the shared result
    // key.
    for (int storage = 0; storage <= f_97732_.resultSlot(); storage++) {
      var slot = f_97732_.m_38853_(storage);
      if (!slot.m_6657_()
          && mouseX >= f_97735_ + slot.f_40220_
          && mouseX < f_97735_ + slot.f_40220_ + 16
          && mouseY >= f_97736_ + slot.f_40221_
          && mouseY < f_97736_ + slot.f_40221_ + 16) {
        g.m_280557_(
            f_96547_,
            Component.m_237115_(
                storage == f_97732_.resultSlot()
                    ? "container.lastdays.processing_result"
                    : "container.lastdays.processing_" + f_97732_.kind() + "_input_" + storage),
            mouseX,
            mouseY);
      }
    }
  }
}
