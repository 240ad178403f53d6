/*
 * Sends a field-map tag with compass and open flags to the client, where FieldMapScreen.receive
 * takes them.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.screen.FieldMapScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record FieldMapSnapshotPacket(CompoundTag data, boolean compass, boolean open) {
    public static void encode(FieldMapSnapshotPacket p, FriendlyByteBuf b) {
        b.m_130079_(p.data);
        b.writeBoolean(p.compass);
        b.writeBoolean(p.open);
    }

    public static FieldMapSnapshotPacket decode(FriendlyByteBuf b) {
        // A null tag from the buffer becomes an empty CompoundTag, so a decoded packet always
        // carries a tag.
        CompoundTag data = b.m_130260_();
        return new FieldMapSnapshotPacket(data == null ? new CompoundTag() : data,
                b.readBoolean(), b.readBoolean());
    }

    public static void handle(FieldMapSnapshotPacket p, Supplier<NetworkEvent.Context> context) {
        // The handler does not check which screen is open before passing the data on.
        FieldMapScreen.receive(p.data, p.compass, p.open);
    }
}
