// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** Opening the single-player world to LAN; of its buttons only Start LAN World: the world is published on a free port and the chat says so. */
public class ShareToLanScreen extends Screen {
    private final Screen lastScreen;

    public ShareToLanScreen(Screen lastScreen) {
        super(Component.m_237115_("lanServer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("lanServer.start"), button -> {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            boolean published = f_96541_.m_91092_().m_7386_(GameType.SURVIVAL, false, port);
            f_96541_.m_91152_(null);
            f_96541_.f_91065_.m_93076_().m_93785_(Component.m_237110_(published ? "commands.publish.started" : "commands.publish.failed", port));
        }).m_252987_(f_96543_ / 2 - 155, f_96544_ - 28, 150, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
