// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla particle types the mod names; each registers itself under minecraft:<name>. */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("smoke", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false));
    public static final SimpleParticleType f_123797_ = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType f_123812_ = register("explosion", new SimpleParticleType(true));
    /**
     * Package-private here, unlike Minecraft, where the dust type is a public constant; only code
     * in this package, such as DustParticleOptions, can read it.
     */
    static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.m_122965_(BuiltInRegistries.registry(Registries.PARTICLE_TYPE), new ResourceLocation("minecraft", name), type);
    }
}
