/*
 * Server-to-client story journal snapshot as a CompoundTag plus an open flag, both passed to
 * StoryJournalClient.update; the tag is written before the flag, and decode keeps that order.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.StoryJournalClient;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record StorySnapshotPacket(CompoundTag data, boolean open) {
    public static void encode(StorySnapshotPacket p, FriendlyByteBuf b) {
        b.m_130079_(p.data); b.writeBoolean(p.open);
    }

    public static StorySnapshotPacket decode(FriendlyByteBuf b) {
        CompoundTag data = b.m_130260_();
        // A null tag from the buffer is replaced by an empty CompoundTag before the packet is
        // built.
        return new StorySnapshotPacket(data == null ? new CompoundTag() : data, b.readBoolean());
    }

    public static void handle(StorySnapshotPacket p, Supplier<NetworkEvent.Context> context) {
        StoryJournalClient.update(p.data, p.open);
    }
}
