/*
 * Shows the crafting menu with a label, frames for the menu's external slots and a clear button.
 * The button's position and height depend on handCraft(). Pressing it sends button id 0 for the
 * menu's f_38840_ through f_96541_.f_91072_, and nothing is sent when that is null.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalCraftingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class SurvivalCraftingScreen extends ExtraInventoryScreen<SurvivalCraftingMenu> {
    public SurvivalCraftingScreen(SurvivalCraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 320;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // When handCraft() is true the button sits 188 down and is 16 tall; otherwise it sits 193
        // down and is 10 tall. handCraft() is read only when this layout runs.
        m_142416_(Button.m_253074_(Component.m_237115_("container.lastdays.craft_clear"), button -> {
            if (f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            }
        }).m_252987_(f_97735_ + 8, f_97736_ + (f_97732_.handCraft() ? 188 : 193), 96, f_97732_.handCraft() ? 16 : 10).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        int left = f_97735_;
        int top = f_97736_;
        // The label's y follows the same handCraft() switch: 138 when true, 125 when false.
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.craft"), left + 8,
                top + (f_97732_.handCraft() ? 138 : 125), 0xFFE1D5B9, false);
        // Frames menu slots 0 up to externalSlots() - 1, each placed at its slot offset from
        // f_97735_ and f_97736_.
        for (int i = 0; i < f_97732_.externalSlots(); i++) {
            Slot slot = f_97732_.m_38853_(i);
            int sx = f_97735_ + slot.f_40220_;
            int sy = top + slot.f_40221_;
            LegacyInventoryStyle.slot(graphics, sx, sy);
        }
        graphics.m_280262_();
    }
}
