// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

// Generates chunks: biomes, terrain, surface, carvers, decoration, first mobs (the server runs these in order).
public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;

    protected ChunkGenerator(BiomeSource biomeSource) { this.f_62137_ = biomeSource; }

    public BiomeSource m_62218_() { return f_62137_; }
    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    public CompletableFuture<ChunkAccess> m_213908_(Executor executor, RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        // This runs at once on the caller's thread and ignores the executor and blender; Minecraft
        // fills biomes asynchronously.
        chunk.m_183442_(f_62137_, randomState.m_224579_());
        return CompletableFuture.completedFuture(chunk);
    }
    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);
    public abstract void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);
    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving carving);
    // Decoration: step by step, each placed feature listed by a biome of the chunk runs once at the chunk's corner.
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        java.util.Set<net.minecraft.world.level.biome.Biome> biomes = new java.util.LinkedHashSet<>();
        int qx = chunk.m_7697_().m_45604_() >> 2, qz = chunk.m_7697_().m_45605_() >> 2;
        // Only this chunk's biomes count here; Minecraft also takes those of the surrounding
        // chunks.
        for (int y = level.m_141937_() >> 2; y < level.m_151558_() >> 2; y++) for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++)
            biomes.add(chunk.m_203495_(qx + x, y, qz + z).m_203334_());
        net.minecraft.core.BlockPos origin = new net.minecraft.core.BlockPos(chunk.m_7697_().m_45604_(), level.m_141937_(), chunk.m_7697_().m_45605_());
        // Minecraft decorates with a Xoroshiro source, so its features draw other numbers.
        net.minecraft.world.level.levelgen.WorldgenRandom random = new net.minecraft.world.level.levelgen.WorldgenRandom(new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
        long seed = random.m_64690_(level.m_7328_(), origin.m_123341_(), origin.m_123343_());
        for (int step = 0; step < 11; step++) {
            java.util.Set<net.minecraft.world.level.levelgen.placement.PlacedFeature> run = new java.util.LinkedHashSet<>();
            for (net.minecraft.world.level.biome.Biome biome : biomes) {
                var steps = biome.getGenerationSettings().features();
                if (step < steps.size()) steps.get(step).forEach(h -> run.add(h.m_203334_()));
            }
            int index = 0;
            for (var feature : run) {
                random.m_188584_(seed + index++ + 10000L * step);
                // There is no biome check and no structure step here; Minecraft places with its
                // biome check and takes the index from the generator's sorted feature list.
                feature.m_226357_(level, this, random, origin);
            }
        }
    }
    public abstract void m_6929_(WorldGenRegion region);
    public abstract int m_6337_();
    public abstract int m_142062_();
    public abstract int m_6331_();
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState);
    public abstract void m_213600_(List<String> info, RandomState randomState, BlockPos pos);
}
