// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A biome's climate and spawns; biomes live in the worldgen/biome registry.
public final class Biome {
    // A biome named by its registry id.
    public static final Codec<Holder<Biome>> f_47431_ = Codec.STRING.comapFlatMap(Biome::byId, holder -> holder.m_203543_().map(k -> k.m_135782_().toString()).orElse(""));

    private final float temperature;
    private final boolean hasPrecipitation;
    private final MobSpawnSettings mobSettings;
    private final BiomeGenerationSettings generationSettings;

    public Biome(float temperature, boolean hasPrecipitation, MobSpawnSettings mobSettings, BiomeGenerationSettings generationSettings) {
        this.temperature = temperature; this.hasPrecipitation = hasPrecipitation; this.mobSettings = mobSettings; this.generationSettings = generationSettings;
    }

    private static DataResult<Holder<Biome>> byId(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.f_256952_);
        if (location == null || !registry.m_7804_(location)) return DataResult.error(() -> "Unknown biome: " + id);
        return DataResult.success(registry.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, location)));
    }

    public MobSpawnSettings m_47518_() { return mobSettings; }
    public MobSpawnSettings getMobSettings() { return mobSettings; }
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
    public float m_47554_() { return temperature; }
    public float getBaseTemperature() { return temperature; }

    // Rain, or snow where it is cold enough at that height.
    public Precipitation m_264600_(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        // Cooling above height 80 has no noise term and no temperature modifier here; Minecraft
        // adds position noise to the height term and applies the biome's frozen modifier first.
        float t = temperature - Math.max(0, pos.m_123342_() - 80) * 0.05F / 40.0F;
        return t < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) { return m_264600_(pos); }

    public enum Precipitation { NONE, RAIN, SNOW }
}
