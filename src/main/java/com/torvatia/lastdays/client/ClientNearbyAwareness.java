/*
 * Keeps the last nearby-awareness packet and when it arrived; receive stores both, current filters
 * them, and events reads through current, returning an empty list when nothing is valid.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.network.NearbyAwarenessPacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientNearbyAwareness {
    private static NearbyAwarenessPacket state;
    private static long receivedAt;
    private ClientNearbyAwareness() {}
    public static void receive(NearbyAwarenessPacket packet) { state = packet; receivedAt = Util.m_137550_(); }
    // Only valid for the current dimension and for 1.5 seconds after it arrived.
    public static NearbyAwarenessPacket current() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Yields null when no world is loaded, when the packet's dimension id differs from the
        // current level's, or when the clock has advanced 1500 or more since receive.
        return state != null && level != null && level.m_46472_().m_135782_().equals(state.dimension())
            && Util.m_137550_() - receivedAt < 1500L ? state : null;
    }
    public static List<NearbyAwarenessPacket.Marker> events() { NearbyAwarenessPacket s = current(); return s == null ? List.of() : s.events(); }
    public static void clear() { state = null; }
}
