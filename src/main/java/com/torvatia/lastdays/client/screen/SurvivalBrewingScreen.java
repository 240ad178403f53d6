/*
 * Draws a brewing side panel that starts 220 pixels right of f_97735_ on a 320-wide screen. The
 * panel has a heading, frames for the first five menu slots, a brewing-time bar and a fuel bar. It
 * also shows tooltips over those slots. Both bars read the menu's brewingTicks() and fuel() on
 * every draw, so they show whatever the menu holds at that moment.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalBrewingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class SurvivalBrewingScreen extends ExtraInventoryScreen<SurvivalBrewingMenu> {
    public SurvivalBrewingScreen(SurvivalBrewingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set after the super constructor. The panel fill runs out to f_97735_ + f_97726_, so its
        // right edge depends on this width.
        this.f_97726_ = 320;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        int left = f_97735_ + 220;
        int top = f_97736_;
        graphics.m_280509_(left, top, f_97735_ + f_97726_, top + f_97727_, 0xF0202528);
        LegacyInventoryStyle.heading(graphics, f_96547_, left, top, 100, Component.m_237115_("container.lastdays.brewing"));
        // Frames the first five menu slots: a rectangle from x-1 to x+17 in the first color, then
        // a 16x16 square in the second color, which leaves a one-pixel border. Positions are slot
        // offsets added to f_97735_ and f_97736_.
        for (int i = 0; i < 5; i++) {
            Slot slot = f_97732_.m_38853_(i);
            int x = f_97735_ + slot.f_40220_;
            int y = top + slot.f_40221_;
            graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF101214);
            graphics.m_280509_(x, y, x + 16, y + 16, 0xFF4A5053);
        }
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.brewing_time"), left + 4, top + 85, 0xFFBDD5CB, false);
        // Progress grows as the remaining brewing ticks count down from 400.
        bar(graphics, left + 4, top + 96, 52, f_97732_.brewingTicks() > 0 ? 400 - f_97732_.brewingTicks() : 0, 400, 0xFFBDD5CB);
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.brewing_fuel"), left + 24, top + 116, 0xFFBDD5CB, false);
        // Fuel is scaled against 20 across a 30-wide bar, so bar clamps any value above 20 to a
        // full fill.
        bar(graphics, left + 24, top + 128, 30, f_97732_.fuel(), 20, 0xFFFFBE70);
        graphics.m_280262_();
    }

    private static void bar(GuiGraphics graphics, int x, int y, int width, int value, int max, int color) {
        graphics.m_280509_(x, y, x + width, y + 6, 0xFF101214);
        // The inner width is value*(width-2)/max, clamped to 0..width-2. For example, fuel 10 of
        // 20 in a 30-wide bar gives 10*28/20 = 14 pixels. Integer division truncates, and max must
        // be nonzero.
        int inner = Math.max(0, Math.min(width - 2, value * (width - 2) / max));
        graphics.m_280509_(x + 1, y + 1, x + 1 + inner, y + 5, color);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < 5; i++) {
            Slot slot = f_97732_.m_38853_(i);
            // A tooltip shows only when slot.m_6657_() is false and the cursor is inside that
            // slot's 16x16 box. Indices 0 to 2 use the bottle key, 3 the ingredient key and 4 the
            // fuel key.
            if (!slot.m_6657_() && mouseX >= f_97735_ + slot.f_40220_ && mouseX < f_97735_ + slot.f_40220_ + 16
                    && mouseY >= f_97736_ + slot.f_40221_ && mouseY < f_97736_ + slot.f_40221_ + 16) {
                graphics.m_280557_(f_96547_,
                        Component.m_237115_(i < 3 ? "container.lastdays.brewing_bottle"
                                : i == 3 ? "container.lastdays.brewing_ingredient" : "container.lastdays.brewing_fuel_full"),
                        mouseX, mouseY);
            }
        }
    }
}
