/*
 * Adds a trade column to the right of the inventory view of a SurvivalMerchantMenu. Its buttons
 * send small integer ids through f_91072_.m_105208_, so the menu, not this screen, changes the
 * selected offer or fills the trade. m_181908_ re-enables the buttons on each call from the menu's
 * current state. m_7286_ draws the column, and m_88315_ hit-tests the same pixel rectangles for
 * tooltips, so any layout offset changed in one must be changed in the other. Both read the
 * current trade through offer(), which may return null.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalMerchantMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/** Compact live merchant/trade interface. */
public final class SurvivalMerchantScreen extends ExtraInventoryScreen<SurvivalMerchantMenu> {
  private Button previous;
  private Button next;
  private Button fill;

  public SurvivalMerchantScreen(SurvivalMerchantMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    // The background fill uses f_97735_ + f_97726_ as its right edge, so 320 gives room for the
    // trade column that spans offsets 220 to 320.
    f_97726_ = 320;
  }

  @Override
  protected void m_7856_() {
    super.m_7856_();
    // Menu button ids: 0 previous offer, 1 next offer, 2 fill.
    fill =
        m_142416_(
            Button.m_253074_(
                    Component.m_237115_("container.lastdays.trade_fill"),
                    button -> action(2))
                .m_252987_(f_97735_ + 228, f_97736_ + 112, 52, 16)
                .m_253136_());
    // The previous and next buttons share the row below fill, 24 pixels wide with a 4-pixel gap,
    // so together they match fill's 52-pixel width.
    previous =
        m_142416_(
            Button.m_253074_(
                    Component.m_237113_("<"),
                    button -> action(0))
                .m_252987_(f_97735_ + 228, f_97736_ + 132, 24, 16)
                .m_253136_());
    next =
        m_142416_(
            Button.m_253074_(
                    Component.m_237113_(">"),
                    button -> action(1))
                .m_252987_(f_97735_ + 256, f_97736_ + 132, 24, 16)
                .m_253136_());
  }

  /**
   * Sends the id together with the menu's f_38840_, and does nothing while f_91072_ is null.
   */
  private void action(int action) {
    if (f_96541_.f_91072_ != null) {
      f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, action);
    }
  }

  /**
   * Returns null when the selected index is negative or past the end of the list, for example an
   * index of -1 or an empty offer list. Every caller checks for null before using the result.
   */
  private MerchantOffer offer() {
    int selected = f_97732_.selectedOffer();
    return selected >= 0 && selected < f_97732_.m_40075_().size() ? f_97732_.m_40075_().get(selected) : null;
  }

  @Override
  public void m_181908_() {
    super.m_181908_();
    var offer = offer();
    // Each button is enabled only while m_142621_ holds an empty stack. Next needs another offer
    // after the current one: with 3 offers and index 2, 2 + 1 < 3 is false, so next is disabled.
    previous.f_93623_ = f_97732_.selectedOffer() > 0 && f_97732_.m_142621_().m_41619_();
    next.f_93623_ =
        f_97732_.selectedOffer() + 1 < f_97732_.m_40075_().size() && f_97732_.m_142621_().m_41619_();
    // Fill also stays disabled when m_45380_ is true for the offer, the same flag that turns the
    // stock line red.
    fill.f_93623_ = offer != null && !offer.m_45380_() && f_97732_.m_142621_().m_41619_();
  }

  @Override
  protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
    super.m_7286_(g, partial, mouseX, mouseY);
    int x = f_97735_ + 220;
    int y = f_97736_;
    g.m_280509_(x, y, f_97735_ + f_97726_, y + f_97727_, 0xF0202528);
    LegacyInventoryStyle.heading(
        g, f_96547_, x, y, 100, Component.m_237115_("container.lastdays.trade"));
    // Draws an 18-pixel frame, one pixel beyond each edge, behind each of the first three menu
    // slots (0 to 2).
    for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
      Slot slot = f_97732_.m_38853_(slotIndex);
      g.m_280509_(
          f_97735_ + slot.f_40220_ - 1,
          f_97736_ + slot.f_40221_ - 1,
          f_97735_ + slot.f_40220_ + 17,
          f_97736_ + slot.f_40221_ + 17,
          0xFF4A5053);
    }
    g.m_280614_(
        f_96547_,
        Component.m_237115_("container.lastdays.trade_result"),
        x + 4,
        y + 46,
        0xFFBDD5CB,
        false);
    // With no offers and index -1 this reads "0 / 0".
    g.m_280056_(
        f_96547_,
        (f_97732_.selectedOffer() + 1) + " / " + f_97732_.m_40075_().size(),
        x + 4,
        y + 83,
        0xFFBDD5CB,
        false);
    if (f_97732_.m_40076_()) {
      int level = f_97732_.m_40071_();
      int minimum = VillagerData.m_35572_(level);
      int maximum = VillagerData.m_35577_(level);
      // Span is kept at least 1 so that the divisions below never divide by zero when minimum
      // equals maximum.
      int span = Math.max(1, maximum - minimum);
      // The bar is 52 pixels wide. With minimum 10, maximum 70 and m_40065_ 40, start is 30 * 52 /
      // 60 = 26. When m_35582_ is false for the level, the bar is drawn full.
      int start =
          !VillagerData.m_35582_(level)
              ? 52
              : Math.max(0, Math.min(52, (f_97732_.m_40065_() - minimum) * 52 / span));
      // Adding m_40068_ = 15 to the example gives 45 * 52 / 60 = 39. Taking the max with start
      // keeps predicted from falling below it.
      int predicted =
          Math.max(
              start,
              Math.min(
                  52,
                  (f_97732_.m_40065_() + f_97732_.m_40068_() - minimum)
                      * 52
                      / span));
      // Paint order matters: the track, then the lighter predicted length, then the darker start
      // length on top, so only the predicted gain stays light.
      g.m_280509_(x + 4, y + 78, x + 56, y + 82, 0xFF41484A);
      g.m_280509_(x + 4, y + 78, x + 4 + predicted, y + 82, 0xFFB9D89D);
      g.m_280509_(x + 4, y + 78, x + 4 + start, y + 82, 0xFF6C9D58);
    }
    var current = offer();
    if (current != null) {
      // When output slot 2 is empty, shows the offer's m_45368_ stack there with a translucent
      // dark square over it.
      if (f_97732_.m_38853_(2).m_7993_().m_41619_()) {
        int rx = f_97735_ + f_97732_.m_38853_(2).f_40220_;
        int ry = f_97736_ + f_97732_.m_38853_(2).f_40221_;
        drawCost(g, current.m_45368_(), rx, ry);
        g.m_280262_();
        g.m_280509_(rx, ry, rx + 16, ry + 16, 0x66000000);
      }
      // The two cost stacks sit 22 pixels apart, the same spacing that m_88315_ tests at costX and
      // costX + 22.
      drawCost(g, current.m_45358_(), x + 4, y + 94);
      drawCost(g, current.m_45364_(), x + 26, y + 94);
      // The remaining count is clamped at zero, so m_45373_ 12 with m_45371_ 12, or 12 with 14,
      // both show 0.
      g.m_280614_(
          f_96547_,
          Component.m_237110_(
              "container.lastdays.trade_stock",
              Math.max(0, current.m_45373_() - current.m_45371_())),
          x + 4,
          y + 155,
          current.m_45380_() ? 0xFFF18C7D : 0xFFBDD5CB,
          false);
    }
    g.m_280262_();
  }

  /**
   * Empty stacks draw nothing, so an offer with no second cost leaves that spot blank.
   */
  private void drawCost(GuiGraphics graphics, ItemStack stack, int x, int y) {
    if (!stack.m_41619_()) {
      graphics.m_280480_(stack, x, y);
      graphics.m_280370_(f_96547_, stack, x, y);
    }
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
    super.m_88315_(g, mouseX, mouseY, partial);
    // This rectangle, 224 to 276 by 78 to 82, is the progress bar drawn at x + 4 to x + 56 where x
    // is f_97735_ + 220.
    if (f_97732_.m_40076_()
        && mouseX >= f_97735_ + 224
        && mouseX < f_97735_ + 276
        && mouseY >= f_97736_ + 78
        && mouseY < f_97736_ + 82) {
      g.m_280666_(
          f_96547_,
          List.of(
              f_96539_,
              Component.m_237110_(
                  "container.lastdays.trade_progress",
                  f_97732_.m_40071_(),
                  f_97732_.m_40065_())),
          mouseX,
          mouseY);
    }
    var current = offer();
    if (current == null) {
      return;
    }
    var output = f_97732_.m_38853_(2);
    // The output tooltip appears only while the slot is empty, that is, only while the dimmed
    // preview is being drawn.
    if (output.m_7993_().m_41619_()
        && mouseX >= f_97735_ + output.f_40220_
        && mouseX < f_97735_ + output.f_40220_ + 16
        && mouseY >= f_97736_ + output.f_40221_
        && mouseY < f_97736_ + output.f_40221_ + 16) {
      g.m_280153_(f_96547_, current.m_45368_(), mouseX, mouseY);
    }
    int costX = f_97735_ + 224;
    int costY = f_97736_ + 94;
    // The second cost is hovered only when it is non-empty, matching drawCost, which draws nothing
    // for an empty stack.
    if (mouseY >= costY && mouseY < costY + 16) {
      if (mouseX >= costX && mouseX < costX + 16) {
        g.m_280153_(f_96547_, current.m_45358_(), mouseX, mouseY);
      } else if (mouseX >= costX + 22 && mouseX < costX + 38 && !current.m_45364_().m_41619_()) {
        g.m_280153_(f_96547_, current.m_45364_(), mouseX, mouseY);
      }
    }
  }
}
