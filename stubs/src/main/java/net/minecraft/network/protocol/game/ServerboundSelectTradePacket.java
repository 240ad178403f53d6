// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** The merchant offer a player picked. */
public class ServerboundSelectTradePacket implements Packet<ServerGamePacketListener> {
    private final int item;

    public ServerboundSelectTradePacket(int item) { this.item = item; }

    public int item() { return item; }

    public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130130_(item); }
}
