// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

// The noise state of a level's generation, fixed by its seed.
public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(long seed) { this.seed = seed; }

    public Climate.Sampler m_224579_() { return sampler; }
    public Climate.Sampler sampler() { return m_224579_(); }
    public long seed() { return seed; }
}
