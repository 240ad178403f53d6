// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** The client end of a connection: its tab list and advancements. Sending goes nowhere here (no transport). */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final ClientAdvancements advancements = new ClientAdvancements();

    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }

    public void m_104955_(Packet<?> packet) {
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }
}
