/*
 * Anvil screen 320 px wide that adds a right-hand panel with a name field, framed slot backgrounds
 * and a cost label. Every tick refreshName compares slot 0 with a copy of the last stack it saw.
 * It reloads the field only when the item or count changes, so typing is not overwritten. Each
 * edit goes through rename, which lets the menu accept the name and then sends a rename packet to
 * the server.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.menu.SurvivalAnvilMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SurvivalAnvilScreen extends ExtraInventoryScreen<SurvivalAnvilMenu> {
    private EditBox name;
    /**
     * Copy of slot 0 used only for change detection; reset to empty on each init so the field
     * reloads.
     */
    private ItemStack lastInput = ItemStack.f_41583_;
    public SurvivalAnvilScreen(SurvivalAnvilMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); f_97726_ = 320; }
    @Override protected void m_7856_() { super.m_7856_(); name = new EditBox(f_96547_, f_97735_ + 228, f_97736_ + 94, 88, 18, Component.m_237115_("container.lastdays.anvil_name")); name.m_94199_(50); name.m_94151_(this::rename); m_142416_(name); lastInput = ItemStack.f_41583_; refreshName(); }
    /**
     * Typing the default name of an unnamed item sends an empty string instead, so no custom name
     * is applied; the packet goes out only when the menu accepts the value.
     */
    private void rename(String value) { ItemStack input = f_97732_.m_38853_(0).m_7993_(); if (input.m_41619_()) return; if (!input.m_41788_() && value.equals(input.m_41786_().getString())) value = ""; if (f_97732_.m_39020_(value)) f_96541_.m_91403_().m_104955_(new ServerboundRenameItemPacket(value)); }
    /**
     * The field is disabled while slot 0 is empty.
     */
    private void refreshName() { ItemStack input = f_97732_.m_38853_(0).m_7993_(); if (!ItemStack.m_150942_(input, lastInput) || input.m_41613_() != lastInput.m_41613_()) { lastInput = input.m_41777_(); name.m_94144_(input.m_41619_() ? "" : input.m_41786_().getString()); } name.m_94186_(!input.m_41619_()); }
    @Override public void m_181908_() { super.m_181908_(); refreshName(); }
    /**
     * Key 256 (Escape) bypasses the field so it still closes the screen; other keys go to the
     * field first and are swallowed while it can take input, keeping them from the container's own
     * key handling.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) { if (key == 256) return super.m_7933_(key, scan, modifiers); if (name.m_7933_(key, scan, modifiers) || name.m_94204_()) return true; return super.m_7933_(key, scan, modifiers); }
    @Override protected void m_7286_(GuiGraphics g, float tick, int mouseX, int mouseY) {
        super.m_7286_(g, tick, mouseX, mouseY); int x = f_97735_ + 220, y = f_97736_;
        g.m_280509_(x, y, f_97735_ + f_97726_, y + f_97727_, 0xF0202528); LegacyInventoryStyle.heading(g, f_96547_, x, y, 100, Component.m_237115_("container.lastdays.anvil"));
        for (int i = 0; i < 3; i++) { Slot slot = f_97732_.m_38853_(i); int sx = f_97735_ + slot.f_40220_, sy = f_97736_ + slot.f_40221_; g.m_280509_(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF101214); g.m_280509_(sx, sy, sx + 16, sy + 16, 0xFF4A5053); }
        // Costs of 40 or more show the expensive text, and negative values show as 0; the label
        // turns red when the cost exceeds the player's level field.
        int cost = f_97732_.m_39028_(); MutableComponent label = cost >= 40 ? Component.m_237115_("container.lastdays.anvil_expensive") : Component.m_237110_("container.lastdays.anvil_cost", Math.max(0, cost));
        g.m_280614_(f_96547_, label, x + 4, f_97736_ + 120, cost > f_96541_.f_91074_.f_36078_ ? 0xFFFF8E83 : 0xFFBDD5CB, false); g.m_280262_();
    }
    /**
     * This hover box matches the name field's 88×18 area and shows its name as a tooltip.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float tick) { super.m_88315_(g, mouseX, mouseY, tick); if (mouseX >= f_97735_ + 228 && mouseX < f_97735_ + 316 && mouseY >= f_97736_ + 94 && mouseY < f_97736_ + 112) g.m_280557_(f_96547_, Component.m_237115_("container.lastdays.anvil_name"), mouseX, mouseY); }
}
