// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

// A random for one generation step, drawing from the source it wraps.
public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) { super(0L); this.source = source; }

    @Override public void m_188584_(long seed) { if (source == null) super.m_188584_(seed); else source.m_188584_(seed); }
    @Override public int next(int bits) { return source.next(bits); }

    // Seeds from the world seed and a block column; returns the seed used.
    public long m_64690_(long levelSeed, int x, int z) {
        m_188584_(levelSeed);
        long a = m_188505_() | 1L, b = m_188505_() | 1L;
        long seed = (long) x * a + (long) z * b ^ levelSeed;
        m_188584_(seed);
        return seed;
    }
}
