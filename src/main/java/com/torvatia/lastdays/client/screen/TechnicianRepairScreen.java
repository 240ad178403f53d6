/*
 * Shows a paid service column for a TechnicianRepairMenu, starting 260 pixels from the left edge,
 * with the price, the player's money from TechnicianRepair.money and a status line. The single pay
 * button sends id 0 through f_91072_.m_105208_, and m_181908_ enables it only when the player can
 * afford a positive price. status() chooses the translation key both for the text drawn in m_7286_
 * and for the tooltip shown over that text in m_88315_.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.maintenance.TechnicianRepair;
import com.torvatia.lastdays.menu.TechnicianRepairMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Automated paid service screen with visible price and outcome. */
public final class TechnicianRepairScreen extends ExtraInventoryScreen<TechnicianRepairMenu> {
  private Button repair;

  public TechnicianRepairScreen(
      TechnicianRepairMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    f_97726_ = 320;
  }

  @Override
  protected void m_7856_() {
    super.m_7856_();
    repair =
        m_142416_(
            Button.m_253074_(
                    Component.m_237115_("container.lastdays.service_pay"),
                    button -> {
                      if (f_96541_.f_91072_ != null) {
                        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
                      }
                    })
                .m_252987_(f_97735_ + 264, f_97736_ + 103, 52, 20)
                .m_253136_());
    // The tooltip is attached once, when the button is created.
    repair.m_257544_(Tooltip.m_257550_(Component.m_237115_("technician.lastdays.accept")));
  }

  @Override
  public void m_181908_() {
    super.m_181908_();
    // A price of 0 always disables the button. With price 30, money 25 disables it and money 30
    // enables it.
    repair.f_93623_ =
        f_97732_.price() > 0 && TechnicianRepair.money(f_96541_.f_91074_) >= f_97732_.price();
  }

  private Component status() {
    // Status is checked before price: 1 gives done and 2 gives failed whatever the price.
    // Otherwise a price of 0 builds a maintenance key from refusal(), and a positive price shows
    // the result prompt.
    String key =
        f_97732_.status() == 1
            ? "maintenance.lastdays.done"
            : f_97732_.status() == 2
                ? "technician.lastdays.failed"
                : f_97732_.price() == 0
                    ? "maintenance.lastdays." + f_97732_.refusal()
                    : "technician.lastdays.result";
    return Component.m_237115_(key);
  }

  @Override
  protected void m_7286_(GuiGraphics graphics, float tick, int mouseX, int mouseY) {
    super.m_7286_(graphics, tick, mouseX, mouseY);
    int x = f_97735_ + 260;
    int y = f_97736_;
    graphics.m_280509_(x, y, f_97735_ + f_97726_, y + f_97727_, 0xF0202528);
    graphics.m_280262_();
    graphics.m_280614_(
        f_96547_, Component.m_237115_("container.lastdays.service"), x + 3, y + 6, 0xFFE1D5B9,
        false);
    graphics.m_280509_(x + 3, y + 21, x + 21, y + 39, 0xFF4A5053);
    graphics.m_280614_(
            f_96547_, Component.m_237115_("container.lastdays.service_price"), x + 4, y + 49,
            0xFFBDD5CB, false);
    graphics.m_280056_(
        f_96547_,
        f_97732_.price() + "",
            x + 4,
            y + 61,
            0xFFE6C879,
            false);
    graphics.m_280614_(
            f_96547_, Component.m_237115_("container.lastdays.service_wallet"), x + 4, y + 76,
            0xFFBDD5CB, false);
    graphics.m_280056_(
        f_96547_,
        TechnicianRepair.money(f_96541_.f_91074_) + "",
            x + 4,
            y + 88,
            0xFFBDD5CB,
            false);
    // The status text goes through m_92834_ with a limit of 52, the pay button's width. The full
    // text is available as the hover tooltip.
    graphics.m_280056_(
        f_96547_,
        f_96547_.m_92834_(
            status().getString(),
            52),
        x + 4,
            y + 136,
            0xFFCBDDD5,
            false);
    graphics.m_280262_();
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
    super.m_88315_(graphics, mouseX, mouseY, tick);
    // This rectangle, 264 to 316 by 132 to 151, covers the status line drawn at y + 136.
    if (mouseX >= f_97735_ + 264
        && mouseX < f_97735_ + 316
        && mouseY >= f_97736_ + 132
        && mouseY < f_97736_ + 151) {
      graphics.m_280557_(f_96547_, status(), mouseX, mouseY);
    }
  }
}
