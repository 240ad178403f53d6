// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

// One biome everywhere.
public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }

    @Override protected Codec<? extends BiomeSource> m_5820_() { return Codec.BOOL.xmap(b -> this, s -> true); }
    @Override protected Stream<Holder<Biome>> m_274359_() { return Stream.of(biome); }
    @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
