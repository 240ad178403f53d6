// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.hardcore = hardcore;
    }

    /** Respawning asks the server, which no transport reaches here; the button only closes the screen. */
    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_(hardcore ? "deathScreen.spectate" : "deathScreen.respawn"),
                button -> f_96541_.m_91152_(null)).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.titleScreen"),
                button -> f_96541_.disconnect()).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 96, 200, 20)
                .m_253136_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
