/*
 * Draws a furnace side panel with a heading, frames for the first three menu slots, and cooking
 * and fuel bars. The heading key is chosen by the menu's kind(). Hovering the heading shows the
 * title as a tooltip. Both bars read the menu's progress values on each draw, and the fuel label
 * and bar change color with isLit().
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalFurnaceMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class SurvivalFurnaceScreen extends ExtraInventoryScreen<SurvivalFurnaceMenu> {
    public SurvivalFurnaceScreen(SurvivalFurnaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel starts at offset 220 and the heading hover area reaches offset 319, both
        // within this 320 width.
        this.f_97726_ = 320;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        int left = f_97735_ + 220;
        int top = f_97736_;
        LegacyInventoryStyle.heading(graphics, f_96547_, left, top, 100,
                Component.m_237115_("container.lastdays.furnace_" + f_97732_.kind()));
        for (int i = 0; i < 3; i++) {
            Slot slot = f_97732_.m_38853_(i);
            int x = f_97735_ + slot.f_40220_;
            int y = top + slot.f_40221_;
            LegacyInventoryStyle.slot(graphics, x, y);
        }
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.furnace_cooking"), left + 4, top + 78, 0xFFBDD5CB, false);
        // Cooking progress is scaled against 24 and fuel against 13. For example, a
        // cookingProgress of 12 fills 12*50/24 = 25 of the 50 inner pixels.
        bar(graphics, left + 4, top + 90, f_97732_.cookingProgress(), 24, 0xFFBDD5CB);
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.furnace_fuel"), left + 4, top + 107, f_97732_.isLit() ? 0xFFFFBE70 : 0xFFBDD5CB, false);
        bar(graphics, left + 4, top + 119, f_97732_.burningProgress(), 13, f_97732_.isLit() ? 0xFFFFBE70 : 0xFF4A5053);
        graphics.m_280262_();
    }

    private static void bar(GuiGraphics graphics, int x, int y, int value, int max, int color) {
        graphics.m_280509_(x, y, x + 52, y + 6, 0xFF101214);
        // The frame is always 52 wide, and the fill is clamped to 0..50 so a value past max never
        // overruns it. max must be nonzero.
        graphics.m_280509_(x + 1, y + 1, x + 1 + Math.max(0, Math.min(50, value * 50 / max)), y + 5, color);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Hovering the side panel heading shows the full container title.
        if (mouseX >= f_97735_ + 223 && mouseX < f_97735_ + 319 && mouseY >= f_97736_ + 4 && mouseY < f_97736_ + 17) {
            graphics.m_280557_(f_96547_, f_96539_, mouseX, mouseY);
        }
    }
}
