// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Tells a client the new content of one slot of a menu. */
public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack stack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.itemStack = stack.m_41777_();
    }

    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeByte(containerId);
        buffer.m_130130_(stateId);
        buffer.m_130130_(slot);
        buffer.m_130055_(itemStack);
    }
}
