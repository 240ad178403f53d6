/*
 * Client request with a UUID and x/z coordinates, passed to FieldNavigation.mark for the sending
 * player.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.navigation.FieldNavigation;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FieldMapMarkPacket(UUID id, int x, int z) {
    public static void encode(FieldMapMarkPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.id);
        b.writeInt(p.x);
        b.writeInt(p.z);
    }

    public static FieldMapMarkPacket decode(FriendlyByteBuf b) {
        return new FieldMapMarkPacket(b.m_130259_(), b.readInt(), b.readInt());
    }

    public static void handle(FieldMapMarkPacket p, Supplier<NetworkEvent.Context> context) {
        // Without a sender nothing is marked; the id and coordinates reach FieldNavigation.mark
        // exactly as received.
        ServerPlayer player = context.get().getSender();
        if (player != null) FieldNavigation.mark(player, p.id, p.x, p.z);
    }
}
