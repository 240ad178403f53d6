/*
 * Adds a launch button and status text to the rescue beacon's inventory screen. The button sends
 * container button id 1 to the server through the game mode, and the menu's status() value chooses
 * the text and whether the button is enabled.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.RescueBeaconMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class RescueBeaconScreen extends ExtraInventoryScreen<RescueBeaconMenu> {
    private Button activate;
    public RescueBeaconScreen(RescueBeaconMenu menu, Inventory inv, Component title) { super(menu, inv, title); }
    @Override protected void m_7856_() {
        super.m_7856_();
        activate = m_142416_(Button.m_253074_(Component.m_237113_("Запустить"), b -> {
            if (f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 1);
        }).m_252987_(f_97735_ + 222, f_97736_ + 110, 94, 20).m_253136_());
    }
    /**
     * Enabled for any status above 0, so both 1 and 2 allow a press; rechecked on every container
     * tick.
     */
    @Override public void m_181908_() { super.m_181908_(); activate.f_93623_ = f_97732_.status() > 0; }
    @Override protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        super.m_280003_(g, mouseX, mouseY);
        g.m_280056_(f_96547_, "Две колбы", 222, 52, 0xB9D5CD, false);
        g.m_280056_(f_96547_, f_97732_.status() == 2 ? "Активирован" : f_97732_.status() == 1 ? "Готов к запуску" : "Нужны две колбы", 222, 70, 0xE1C88D, false);
        g.m_280554_(f_96547_, Component.m_237113_("Запуск расходует обе колбы"), 222, 86, 94, 0xB9D5CD);
    }
}
