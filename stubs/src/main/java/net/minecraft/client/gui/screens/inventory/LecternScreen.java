// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.LecternMenu;

/**
 * The lectern's book view: its page buttons send the menu button clicks 1 (back) and 2 (forward), Take Book sends 3,
 * Done closes the book (and the menu).
 */
public class LecternScreen extends Screen implements MenuAccess<LecternMenu> {
    private final LecternMenu menu;

    public LecternScreen(LecternMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void m_7856_() {
        int x = (f_96543_ - 192) / 2;
        m_142416_(new PageButton(x + 43, 159, false, button -> click(1), true));
        m_142416_(new PageButton(x + 116, 159, true, button -> click(2), true));
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_()).m_252987_(f_96543_ / 2 - 100, 196, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("lectern.take_book"), button -> click(3)).m_252987_(f_96543_ / 2 + 2, 196, 98, 20).m_253136_());
    }

    private void click(int id) {
        if (f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(menu.f_38840_, id);
    }

    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    @Override
    public LecternMenu m_6262_() {
        return menu;
    }
}
