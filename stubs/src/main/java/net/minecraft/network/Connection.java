// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

/** A network connection's end; no transport exists here, so it only knows which way it receives. */
public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

}
