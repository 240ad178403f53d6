// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource implements BiomeResolver {
    private static final Registry<Codec<? extends BiomeSource>> TYPES = BuiltInRegistries.registry(Registries.f_256826_);
    // A biome source is written as its registered codec's id under "type" plus that codec's fields.
    public static final Codec<BiomeSource> f_47888_ = Codec.STRING.<Codec<? extends BiomeSource>>comapFlatMap(id -> {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Codec<? extends BiomeSource> codec = location == null ? null : TYPES.m_7745_(location);
        return codec == null ? DataResult.error(() -> "Unknown biome source type: " + id) : DataResult.success(codec);
    }, codec -> String.valueOf(TYPES.m_7981_(codec))).dispatch("type", BiomeSource::m_5820_, Function.identity());

    protected abstract Codec<? extends BiomeSource> m_5820_();
    protected abstract Stream<Holder<Biome>> m_274359_();
    @Override public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
