// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

/** The single-player world's server. Opened to LAN, it only records the port: no transport exists here. */
public class IntegratedServer extends MinecraftServer {
    private int publishedPort = -1;

    public IntegratedServer(java.nio.file.Path worldDir) { super(worldDir, false); }

    @Override public boolean m_7386_(GameType mode, boolean cheats, int port) {
        if (isPublished()) return false;
        publishedPort = port;
        return true;
    }

    public boolean isPublished() { return publishedPort >= 0; }
}
