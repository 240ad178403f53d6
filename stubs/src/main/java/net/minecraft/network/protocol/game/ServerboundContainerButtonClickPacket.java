// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** A click on a menu button; both ids travel as signed bytes. */
public class ServerboundContainerButtonClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int buttonId;

    public ServerboundContainerButtonClickPacket(int containerId, int buttonId) {
        this.containerId = containerId;
        this.buttonId = buttonId;
    }
    public ServerboundContainerButtonClickPacket(FriendlyByteBuf buffer) {
        this.containerId = buffer.readByte();
        this.buttonId = buffer.readByte();
    }

    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeByte(containerId);
        buffer.writeByte(buttonId);
    }

    public int m_133935_() { return containerId; }
    public int m_133938_() { return buttonId; }
}
