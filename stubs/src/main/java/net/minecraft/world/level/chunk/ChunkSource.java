// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

// The loaded chunks of a level, made on first request.
public abstract class ChunkSource implements AutoCloseable {
    protected final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();

    public abstract Level m_7653_();

    protected LevelChunk load(int x, int z) { return new LevelChunk(m_7653_(), new ChunkPos(x, z)); }

    public LevelChunk m_7131_(int x, int z) { return loaded.get(ChunkPos.m_45589_(x, z)); }
    public LevelChunk getChunkNow(int x, int z) { return m_7131_(x, z); }

    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean create) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk == null && create) {
            chunk = load(x, z);
            loaded.put(key, chunk);
        }
        return chunk;
    }

    public int m_8482_() { return loaded.size(); }

    @Override public void close() {}
}
