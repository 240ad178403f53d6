// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** No network transport exists here, so every connection attempt ends on the disconnected screen. */
public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.m_237115_("connect.connecting"));
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
            boolean quickPlay) {
        minecraft.m_91152_(new DisconnectedScreen(parent, Component.m_237115_("connect.failed"),
                Component.m_237113_("No network transport to " + address)));
    }
}
