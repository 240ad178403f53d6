/*
 * Extends the shared inventory screen to 320 px and adds a 100 px animal column at x offset 220.
 * The column shows a heading, framed backgrounds for the animal's slots and hover tooltips. The
 * tooltips give the animal's name for the header strip and the expected item for an empty first or
 * second slot.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalHorseMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class SurvivalHorseScreen extends ExtraInventoryScreen<SurvivalHorseMenu> {
    public SurvivalHorseScreen(SurvivalHorseMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); this.f_97726_ = 320; }
    @Override protected void m_7286_(GuiGraphics g, float delta, int mouseX, int mouseY) {
        super.m_7286_(g, delta, mouseX, mouseY);
        int x = f_97735_ + 220, y = f_97736_;
        g.m_280509_(x, y, f_97735_ + f_97726_, y + f_97727_, 0xF0202528);
        LegacyInventoryStyle.heading(g, f_96547_, x, y, 100, Component.m_237115_("container.lastdays.animal"));
        // Each animal slot gets a 1 px dark frame, filled lighter when the slot is active and
        // darker when it is not.
        for (int i = 0; i < f_97732_.animalSlotCount(); i++) { Slot slot = f_97732_.m_38853_(i); int sx = f_97735_ + slot.f_40220_, sy = f_97736_ + slot.f_40221_; g.m_280509_(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF101214); g.m_280509_(sx, sy, sx + 16, sy + 16, slot.m_6659_() ? 0xFF4A5053 : 0xFF24292B); }
        g.m_280262_();
    }
    /**
     * The header strip is 18 px high and falls back to the screen title when the menu has no
     * horse. Slot hints appear only for active, empty slots: slot 0 expects a saddle, and slot 1 a
     * carpet for llamas or armour for other animals.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) { super.m_88315_(g, mouseX, mouseY, delta); AbstractHorse horse = f_97732_.horse(); if (mouseX >= f_97735_ + 220 && mouseX < f_97735_ + 320 && mouseY >= f_97736_ && mouseY < f_97736_ + 18) g.m_280557_(f_96547_, horse == null ? f_96539_ : horse.m_5446_(), mouseX, mouseY); for (int i = 0; i < 2; i++) { Slot slot = f_97732_.m_38853_(i); if (slot.m_6659_() && !slot.m_6657_() && mouseX >= f_97735_ + slot.f_40220_ && mouseX < f_97735_ + slot.f_40220_ + 16 && mouseY >= f_97736_ + slot.f_40221_ && mouseY < f_97736_ + slot.f_40221_ + 16) { g.m_280557_(f_96547_, Component.m_237115_(i == 0 ? "item.minecraft.saddle" : horse instanceof Llama ? "container.lastdays.animal_carpet" : "container.lastdays.animal_armor"), mouseX, mouseY); } } }
}
