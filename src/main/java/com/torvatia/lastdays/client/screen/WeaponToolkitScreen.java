/*
 * Shows a side panel for servicing the item held in the toolkit menu: one of the menu's component
 * names is selected, its part quality is shown, and it can be removed or installed. The arrow
 * buttons only move the local selection index. The remove and install buttons send a button id to
 * the server through the game mode's m_105208_ call. Selection clamping, button activity and
 * tooltips are recomputed on every m_181908_ call, so they follow changes to the menu's component
 * list, target and donor.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.maintenance.GearParts;
import com.torvatia.lastdays.menu.WeaponToolkitMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class WeaponToolkitScreen extends ExtraInventoryScreen<WeaponToolkitMenu> {
    private int selected;
    private Button remove;
    private Button install;
    private Button previous;
    private Button next;

    public WeaponToolkitScreen(WeaponToolkitMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 320;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        remove = m_142416_(Button.m_253074_(Component.m_237115_("toolkit.lastdays.remove"),
                        button -> action(0)).m_252987_(f_97735_ + 264, f_97736_ + 84, 52, 16).m_253136_());
        install = m_142416_(Button.m_253074_(Component.m_237115_("toolkit.lastdays.install"),
                        button -> action(1)).m_252987_(f_97735_ + 264, f_97736_ + 103, 52, 16).m_253136_());
        previous = m_142416_(Button.m_253074_(Component.m_237113_("<"),
                        button -> selected = Math.max(0, selected - 1)).m_252987_(f_97735_ + 264, f_97736_ + 132, 24, 16).m_253136_());
        next = m_142416_(Button.m_253074_(Component.m_237113_(">"),
                        button -> selected = Math.min(f_97732_.components().size() - 1, selected + 1))
                .m_252987_(f_97735_ + 292, f_97736_ + 132, 24, 16).m_253136_());
    }

    /**
     * Returns "" for an empty list. Otherwise it clamps a stale index to the list, so with 3
     * components and selected 5 it reads index 2 rather than throwing.
     */
    private String component() {
        return f_97732_.components().isEmpty() ? ""
                : f_97732_.components().get(Math.max(0, Math.min(selected, f_97732_.components().size() - 1)));
    }

    private Component componentName() {
        if (component().isEmpty()) return Component.m_237113_("—");
        // Crossbows get the "crossbow." key prefix, other items that GearCondition.weapon accepts
        // get none, and everything else gets "clothing.".
        String prefix = f_97732_.target().m_41720_() instanceof WeaponItem weapon
                && weapon.itemId().equals("weapon_crossbow") ? "crossbow."
                : GearCondition.weapon(f_97732_.target()) ? "" : "clothing.";
        return Component.m_237115_("toolkit.lastdays.node." + prefix + component());
    }

    private void action(int mode) {
        if (f_96541_.f_91072_ != null && !component().isEmpty()) {
            // Each component owns two button ids: remove (even) and install (odd).
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, selected * 2 + mode);
        }
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // Re-clamps on each call because the component list can shrink after a part change or
        // target swap; an empty list gives 0.
        selected = Math.max(0, Math.min(selected, f_97732_.components().size() - 1));
        // Remove is active only if the part returned by GearParts.part for the selected component
        // fails its m_41619_ check.
        remove.f_93623_ = !component().isEmpty()
                && !GearParts.part(f_97732_.target(), component()).m_41619_();
        install.f_93623_ = !component().isEmpty() && !GearCondition.broken(f_97732_.target())
                && GearParts.compatible(f_97732_.target(), component(), f_97732_.donor());
        previous.f_93623_ = selected > 0;
        next.f_93623_ = selected + 1 < f_97732_.components().size();
        remove.m_257544_(Tooltip.m_257550_(componentName()));
        install.m_257544_(Tooltip.m_257550_(componentName()));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        int x = f_97735_ + 260;
        int y = f_97736_;
        graphics.m_280509_(x, y, f_97735_ + f_97726_, y + f_97727_, 0xf0202528);
        graphics.m_280262_();
        graphics.m_280614_(f_96547_, Component.m_237115_("container.lastdays.service"), x + 3, y + 6, 0xffe1d5b9, false);
        for (int slot = 0; slot < 2; slot++) {
            Slot cell = f_97732_.m_38853_(slot);
            // Draws an 18×18 frame one pixel outside each of the first two menu slots.
            graphics.m_280509_(f_97735_ + cell.f_40220_ - 1, f_97736_ + cell.f_40221_ - 1,
                    f_97735_ + cell.f_40220_ + 17, f_97736_ + cell.f_40221_ + 17, 0xff4a5053);
        }
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(componentName().getString(), 52), x + 4, y + 55, 0xffe0e0e0, false);
        boolean absent = component().isEmpty() || GearParts.part(f_97732_.target(), component()).m_41619_();
        // Uses integer division, so a stored value of 7550 shows as "75%".
        String quality = absent ? "—" : GearCondition.value(f_97732_.target(), component()) / 100 + "%";
        graphics.m_280056_(f_96547_, quality, x + 4, y + 68, absent ? 0xfff18c7d : 0xffbdd5cb, false);
        // The min keeps an empty list reading "0 / 0" rather than "1 / 0".
        graphics.m_280056_(f_96547_, Math.min(selected + 1, f_97732_.components().size()) + " / " + f_97732_.components().size(), x + 10, y + 120,
                0xffbdd5cb, false);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_(
                "toolkit.lastdays.status." + f_97732_.status()).getString(), 52), x + 4, y + 155,
                0xffbdd5cb, false);
        graphics.m_280262_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (mouseX >= f_97735_ + 264 && mouseX < f_97735_ + 316 && mouseY >= f_97736_ + 52 && mouseY < f_97736_ + 79) {
            graphics.m_280557_(f_96547_, componentName(), mouseX, mouseY);
        }
        if (mouseX >= f_97735_ + 264 && mouseX < f_97735_ + 316 && mouseY >= f_97736_ + 152 && mouseY < f_97736_ + 166) {
            graphics.m_280557_(f_96547_, Component.m_237115_(
                    "toolkit.lastdays.status." + f_97732_.status()), mouseX, mouseY);
        }
    }
}
