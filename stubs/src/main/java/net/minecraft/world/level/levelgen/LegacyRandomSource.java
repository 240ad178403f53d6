// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

// The 48-bit linear congruential generator of java.util.Random.
public class LegacyRandomSource implements RandomSource {
    private static final long MASK = (1L << 48) - 1;
    private long seed;

    public LegacyRandomSource(long seed) { m_188584_(seed); }

    @Override public void m_188584_(long seed) { this.seed = (seed ^ 0x5DEECE66DL) & MASK; }
    @Override public int next(int bits) {
        seed = seed * 0x5DEECE66DL + 0xBL & MASK;
        return (int) (seed >> (48 - bits));
    }
}
