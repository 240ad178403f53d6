/*
 * Carries a nearby-awareness snapshot to the client: a dimension, an aim-names flag, a range, a
 * target, a disposition and up to eight markers, each with an id, block position, kind and phase.
 * encode and decode must handle the fields in the same order. decode clamps each value into the
 * range the client expects, then handle passes the packet to ClientNearbyAwareness on the main
 * thread.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientNearbyAwareness;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record NearbyAwarenessPacket(
        ResourceLocation dimension, boolean aimNames, int range, int target, int disposition,
        List<Marker> events) {
    public record Marker(long id, BlockPos position, int kind, int phase) {
    }

    /**
     * List.copyOf makes an unmodifiable copy and throws on a null list or element; more than eight
     * markers is refused at construction, so an oversized packet cannot be built.
     */
    public NearbyAwarenessPacket {
        events = List.copyOf(events);
        if (events.size() > 8) throw new IllegalArgumentException("Too many markers");
    }

    public static void encode(NearbyAwarenessPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.writeBoolean(packet.aimNames);
        buffer.m_130130_(packet.range);
        buffer.m_130130_(packet.target);
        // writeByte keeps only the low eight bits, so disposition, kind and phase values above 255
        // wrap; decode then clamps them.
        buffer.writeByte(packet.disposition);
        buffer.m_130130_(packet.events.size());
        for (Marker marker : packet.events) {
            buffer.m_130103_(marker.id);
            buffer.m_130064_(marker.position);
            buffer.writeByte(marker.kind);
            buffer.writeByte(marker.phase);
        }
    }

    public static NearbyAwarenessPacket decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        boolean aimNames = buffer.readBoolean();
        // Range is forced into 8..48: a sent 100 arrives as 48 and a sent 3 as 8. Disposition is
        // capped at 4.
        int range = Math.max(8, Math.min(48, buffer.m_130242_()));
        int target = buffer.m_130242_();
        int disposition = Math.max(0, Math.min(4, buffer.readUnsignedByte()));
        int count = buffer.m_130242_();
        // A count outside 0..8 fails the whole decode before any marker is read.
        if (count < 0 || count > 8) throw new IllegalArgumentException("Invalid marker count");
        ArrayList<Marker> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Kind is capped at 6 and phase at 1, so a sent kind of 9 arrives as 6.
            events.add(new Marker(buffer.m_130258_(), buffer.m_130135_(),
                    Math.min(6, buffer.readUnsignedByte()), Math.min(1, buffer.readUnsignedByte())));
        }
        return new NearbyAwarenessPacket(dimension, aimNames, range, target, disposition, events);
    }

    public static void handle(NearbyAwarenessPacket packet,
            Supplier<NetworkEvent.Context> context) {
        ClientNearbyAwareness.receive(packet);
    }
}
