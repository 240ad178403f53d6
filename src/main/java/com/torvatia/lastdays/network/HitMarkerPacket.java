/*
 * Single-boolean packet that tells the client a hit landed and whether it was a headshot; the
 * handler passes the flag straight to ClientWeaponVisuals.handleHitMarker.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientWeaponVisuals;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server-to-client hit marker feedback only; it carries no target data. */
public record HitMarkerPacket(boolean headshot) {
    public static void encode(HitMarkerPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.headshot);
    }

    public static HitMarkerPacket decode(FriendlyByteBuf buffer) {
        return new HitMarkerPacket(buffer.readBoolean());
    }

    /**
     * Every received packet triggers the marker; no sender or world state is checked.
     */
    public static void handle(HitMarkerPacket packet, Supplier<NetworkEvent.Context> context) {
        ClientWeaponVisuals.handleHitMarker(packet.headshot);
    }
}
