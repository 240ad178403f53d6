/*
 * Registers the world's chunk generator and biome source codecs with Forge under the pnw
 * namespace. It also exposes resource keys for the world preset, chunk generator, biome source and
 * dimension type, all sharing the location pnw:post_nuclear_world. The two DeferredRegisters
 * create their entries only after register(bus) attaches them to an event bus; until then the
 * RegistryObjects hold no value.
 */
package com.torvatia.lastdays.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class PNWWorldgenRegistries {
    public static final String WORLDGEN_NAMESPACE = "pnw";
    public static final String WORLD_ID = "post_nuclear_world";
    /**
     * Every key and registry entry below uses this location, so the four keys differ only in the
     * registry they point into.
     */
    public static final ResourceLocation WORLD_ID_LOCATION =
            ResourceLocation.fromNamespaceAndPath(WORLDGEN_NAMESPACE, WORLD_ID);

    public static final ResourceKey<WorldPreset> WORLD_PRESET_KEY = ResourceKey.m_135785_(Registries.f_256729_,
            WORLD_ID_LOCATION);
    public static final ResourceKey<Codec<? extends ChunkGenerator>> CHUNK_GENERATOR_KEY = ResourceKey.m_135785_(
            Registries.f_256783_,
            WORLD_ID_LOCATION);
    public static final ResourceKey<Codec<? extends BiomeSource>> BIOME_SOURCE_KEY = ResourceKey.m_135785_(
            Registries.f_256826_,
            WORLD_ID_LOCATION);
    public static final ResourceKey<DimensionType> DIMENSION_TYPE_KEY = ResourceKey.m_135785_(Registries.f_256787_,
            WORLD_ID_LOCATION);

    public static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATOR_TYPES = DeferredRegister
            .create(Registries.f_256783_, WORLDGEN_NAMESPACE);
    public static final DeferredRegister<Codec<? extends BiomeSource>> BIOME_SOURCE_TYPES = DeferredRegister
            .create(Registries.f_256826_, WORLDGEN_NAMESPACE);

    /**
     * The suppliers defer reading the CODEC fields until Forge creates the entry.
     */
    public static final RegistryObject<Codec<? extends ChunkGenerator>> CHUNK_GENERATOR_TYPE = CHUNK_GENERATOR_TYPES
            .register(WORLD_ID, () -> PNWChunkGenerator.CODEC);
    public static final RegistryObject<Codec<? extends BiomeSource>> BIOME_SOURCE_TYPE = BIOME_SOURCE_TYPES
            .register(WORLD_ID, () -> PNWBiomeSource.CODEC);

    private PNWWorldgenRegistries() {
    }

    /**
     * Attaches both deferred registers to the given bus; their entries are created when that bus
     * fires its registry events.
     */
    public static void register(IEventBus bus) {
        CHUNK_GENERATOR_TYPES.register(bus);
        BIOME_SOURCE_TYPES.register(bus);
    }
}
