// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

// A flat world with no layers (a void): the generator of a server's default levels here.
public class FlatLevelSource extends ChunkGenerator {
    public FlatLevelSource(BiomeSource biomes) { super(biomes); }

    @Override protected Codec<? extends ChunkGenerator> m_6909_() { return Codec.BOOL.xmap(b -> this, g -> true); }
    @Override public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState, StructureManager structures, ChunkAccess chunk) { return CompletableFuture.completedFuture(chunk); }
    @Override public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState randomState, ChunkAccess chunk) { }
    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving carving) { }
    @Override public void m_6929_(WorldGenRegion region) { }
    @Override public int m_6337_() { return -63; }
    @Override public int m_142062_() { return -64; }
    @Override public int m_6331_() { return 384; }
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) { return level.m_141937_(); }
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState) { return new NoiseColumn(level.m_141937_(), new BlockState[0]); }
    @Override public void m_213600_(List<String> info, RandomState randomState, BlockPos pos) { }
}
