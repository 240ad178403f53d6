// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    public ChunkEvent(ChunkAccess chunk, net.minecraft.world.level.LevelAccessor level) { super(level); this.chunk = chunk; }

    public ChunkAccess getChunk() { return chunk; }
}
