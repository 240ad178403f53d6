// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.level;

// Which chunks are held loaded by tickets or forcing.
public class DistanceManager {
    private final ServerChunkCache cache;

    DistanceManager(ServerChunkCache cache) { this.cache = cache; }

    public boolean m_183913_(long chunk) { return cache.ticking(chunk); }
}
