// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Biomes {
    public static final ResourceKey<Biome> f_48202_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains"));
    private static final Holder<Biome> PLAINS;

    static {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.f_256952_);
        if (!registry.m_7804_(f_48202_.m_135782_())) registry.register(f_48202_, new Biome(0.8F, true, MobSpawnSettings.f_48326_, BiomeGenerationSettings.EMPTY));
        PLAINS = registry.m_246971_(f_48202_);
    }

    // The biome of places no generator has filled.
    public static Holder<Biome> plains() { return PLAINS; }
}
