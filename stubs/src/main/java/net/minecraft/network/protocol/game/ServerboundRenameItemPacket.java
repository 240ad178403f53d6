// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** The name typed into an anvil. */
public class ServerboundRenameItemPacket implements Packet<ServerGamePacketListener> {
    private final String name;

    public ServerboundRenameItemPacket(String name) { this.name = name; }

    public String name() { return name; }

    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130072_(name, 32767);
    }
}
