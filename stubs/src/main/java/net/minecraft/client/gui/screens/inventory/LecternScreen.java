// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.LecternMenu;

/** The lectern's book view: its page buttons send the menu button clicks 1 (back) and 2 (forward). */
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
    }

    private void click(int id) {
        if (f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(menu.f_38840_, id);
    }

    @Override
    public LecternMenu m_6262_() {
        return menu;
    }
}
