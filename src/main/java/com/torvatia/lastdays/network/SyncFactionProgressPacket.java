/*
 * Server-to-client sync of faction progress as one CompoundTag, which handle passes straight to
 * ClientFactionProgress.receive.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientFactionProgress;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncFactionProgressPacket(CompoundTag data) {
    public static void encode(SyncFactionProgressPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.data);
    }

    public static SyncFactionProgressPacket decode(FriendlyByteBuf buffer) {
        CompoundTag data = buffer.m_130260_();
        // When the buffer yields a null tag, an empty CompoundTag takes its place, so receive
        // always gets a tag.
        return new SyncFactionProgressPacket(data == null ? new CompoundTag() : data);
    }

    public static void handle(SyncFactionProgressPacket packet,
                              Supplier<NetworkEvent.Context> context) {
        ClientFactionProgress.receive(packet.data);
    }
}
