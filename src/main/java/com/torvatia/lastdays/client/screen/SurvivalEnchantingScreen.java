/*
 * Shows an enchanting side panel with three option buttons, frames for the first two menu slots,
 * the player's f_36078_ value and a tooltip for each option. Button labels and enabled state come
 * from the menu's cost() and canEnchant(). refresh() sets them once right after the buttons are
 * built and again on every m_181908_ call, so options must be filled before refresh runs. Clicking
 * option i sends button id i for the menu's f_38840_.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalEnchantingMenu;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.enchantment.Enchantment;

public final class SurvivalEnchantingScreen extends ExtraInventoryScreen<SurvivalEnchantingMenu> {
    /**
     * Holds the three option buttons, with indices matching the menu's cost, clue and canEnchant
     * options. The entries stay null until m_7856_ builds them.
     */
    private final Button[] options = new Button[3];

    public SurvivalEnchantingScreen(SurvivalEnchantingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 320;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The buttons are 52x20 at x offset 228, stacked 24 pixels apart from y offset 60, so i =
        // 2 lands at 108.
        for (int i = 0; i < 3; i++) {
            // Each click handler captures its own effectively final copy of the index, 0, 1 or 2.
            int index = i;
            options[i] = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
                if (f_96541_.f_91072_ != null) {
                    f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, index);
                }
            }).m_252987_(f_97735_ + 228, f_97736_ + 60 + i * 24, 52, 20).m_253136_());
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < 3; i++) {
            // A positive cost shows the level text with that cost, and zero or less shows a dash.
            // The button is enabled only when canEnchant accepts f_91074_ for that index.
            options[i].m_93666_(f_97732_.cost(i) > 0
                    ? Component.m_237110_("container.lastdays.enchant_level", f_97732_.cost(i))
                    : Component.m_237113_("—"));
            options[i].f_93623_ = f_97732_.canEnchant(f_96541_.f_91074_, i);
        }
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        refresh();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        int left = f_97735_ + 220;
        int top = f_97736_;
        graphics.m_280509_(left, top, f_97735_ + f_97726_, top + f_97727_, 0xF0202528);
        LegacyInventoryStyle.heading(graphics, f_96547_, left, top, 100, Component.m_237115_("container.lastdays.enchant_title"));
        for (int i = 0; i < 2; i++) {
            Slot slot = f_97732_.m_38853_(i);
            int x = f_97735_ + slot.f_40220_;
            int y = top + slot.f_40221_;
            graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF101214);
            graphics.m_280509_(x, y, x + 16, y + 16, 0xFF4A5053);
        }
        graphics.m_280614_(f_96547_, Component.m_237110_("container.lastdays.enchant_xp", f_96541_.f_91074_.f_36078_), left + 4, top + 140, 0xFFBDD5CB, false);
        graphics.m_280262_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < 3; i++) {
            // The hover area spans x offsets 228 to 316, which is wider than the 52-pixel button,
            // and y from 60+24i to 80+24i. Options without a positive cost get no tooltip.
            if (mouseX >= f_97735_ + 228 && mouseX < f_97735_ + 316 && mouseY >= f_97736_ + 60 + i * 24
                    && mouseY < f_97736_ + 80 + i * 24 && f_97732_.cost(i) > 0) {
                ArrayList<Component> lines = new ArrayList<>();
                // The clue is resolved with Enchantment.m_44697_. A null result drops the hint
                // line and leaves only the required and spent lines.
                Enchantment enchantment = Enchantment.m_44697_(f_97732_.clue(i));
                if (enchantment != null) {
                    lines.add(Component.m_237110_("container.lastdays.enchant_hint", enchantment.m_44700_(f_97732_.clueLevel(i))));
                }
                lines.add(Component.m_237110_("container.lastdays.enchant_required", f_97732_.cost(i)));
                // Both arguments are i + 1, so option 0 reports 1 and option 2 reports 3.
                lines.add(Component.m_237110_("container.lastdays.enchant_spent", i + 1, i + 1));
                graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
            }
        }
        for (int i = 0; i < 2; i++) {
            Slot slot = f_97732_.m_38853_(i);
            // Slot tooltip keys are built from the index, giving enchant_input_0 and
            // enchant_input_1.
            if (!slot.m_6657_() && mouseX >= f_97735_ + slot.f_40220_ && mouseX < f_97735_ + slot.f_40220_ + 16
                    && mouseY >= f_97736_ + slot.f_40221_ && mouseY < f_97736_ + slot.f_40221_ + 16) {
                graphics.m_280557_(f_96547_,
                        Component.m_237115_("container.lastdays.enchant_input_" + i), mouseX, mouseY);
            }
        }
    }
}
