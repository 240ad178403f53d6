/*
 * Server-to-client snapshot of NPC task data as a CompoundTag plus an open flag, both handed to
 * ClientNpcTasks.receive on arrival; encode writes the tag first and the flag second, and decode
 * reads them in that order.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientNpcTasks;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record NpcTaskSnapshotPacket(CompoundTag data, boolean open) {
    public static void encode(NpcTaskSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.data); buffer.writeBoolean(packet.open);
    }
    public static NpcTaskSnapshotPacket decode(FriendlyByteBuf buffer) {
        CompoundTag data = buffer.m_130260_();
        // A null tag read from the buffer becomes an empty CompoundTag, so the client is never
        // handed null data.
        return new NpcTaskSnapshotPacket(data == null ? new CompoundTag() : data, buffer.readBoolean());
    }
    public static void handle(NpcTaskSnapshotPacket packet, Supplier<NetworkEvent.Context> context) {
        ClientNpcTasks.receive(packet.data, packet.open);
    }
}
