// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Escape in a world. Of the game's menu buttons only Open to LAN (the share screen, while the single-player world is
 * not yet open to LAN) and Save and Quit to Title.
 */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void m_7856_() {
        if (!showPauseMenu) return;
        Button lan = m_142416_(Button.m_253074_(Component.m_237115_("menu.shareToLan"), button -> f_96541_.m_91152_(new ShareToLanScreen(this)))
                .m_252987_(f_96543_ / 2 + 4, f_96544_ / 4 + 80, 98, 20).m_253136_());
        lan.f_93623_ = f_96541_.m_91092_() != null && !f_96541_.m_91092_().isPublished();
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToMenu"), button -> f_96541_.disconnect())
                .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 104, 204, 20).m_253136_());
    }
}
