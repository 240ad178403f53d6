// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.level;

public class ChunkMap {
    private final DistanceManager distanceManager;

    ChunkMap(ServerChunkCache cache) { distanceManager = new DistanceManager(cache); }

    public DistanceManager m_143145_() { return distanceManager; }
}
