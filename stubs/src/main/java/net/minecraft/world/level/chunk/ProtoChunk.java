// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.blending.BlendingData;

// A chunk while it is being generated: writes store plainly, with no block hooks.
public class ProtoChunk extends ChunkAccess {
    private ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelHeightAccessor height, Registry<Biome> biomes, BlendingData blending) { super(pos, height); }

    @Override public ChunkStatus m_6415_() { return status; }
    public void m_7150_(ChunkStatus status) { this.status = status; }
}
