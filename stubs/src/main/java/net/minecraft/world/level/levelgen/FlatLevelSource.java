// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

// A flat world with no layers (a void): the generator of a server's default levels here.
public class FlatLevelSource extends ChunkGenerator {
    // "minecraft:flat" as dimension data names it: {"settings": {"layers": []}}; only the empty layer list is made here.
    public static final Codec<FlatLevelSource> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(FlatLevelSource source, DynamicOps<T> ops, T prefix) {
            // This writes the same empty value whatever the source holds.
            return DataResult.success(ops.createMap(Map.of("settings", ops.createMap(Map.of("layers", ops.createList(Stream.empty()))))));
        }

        @Override public <T> DataResult<FlatLevelSource> parse(DynamicOps<T> ops, T input) {
            // Only the layers are read here, so other flat settings such as the biome are ignored
            // and the biome is always plains, while Minecraft reads them all.
            return ops.get(input, "settings").flatMap(s -> ops.get(s, "layers")).flatMap(ops::getStream).flatMap(layers -> layers.findAny().isEmpty()
                ? DataResult.success(new FlatLevelSource(new FixedBiomeSource(Biomes.plains()))) : DataResult.error(() -> "Only a flat world without layers is made here"));
        }
    };

    static { Registry.m_122961_(BuiltInRegistries.registry(Registries.f_256783_), "flat", CODEC); }

    public FlatLevelSource(BiomeSource biomes) { super(biomes); }

    @Override protected Codec<? extends ChunkGenerator> m_6909_() { return CODEC; }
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
