// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** Seeded random numbers; implementations supply the bit source, the rest follows java.util.Random's rules. */
public interface RandomSource {
    static RandomSource m_216335_(long seed) { return new LegacyRandomSource(seed); }

    static RandomSource create(long seed) { return m_216335_(seed); }

    static RandomSource m_216327_() { return m_216335_(System.nanoTime() ^ Thread.currentThread().getId() * 0x9E3779B97F4A7C15L); }

    void m_188584_(long seed);

    /** The next {@code bits} random bits. */
    int next(int bits);

    default int m_188502_() { return next(32); }

    default int m_188503_(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits, val;
        do {
            bits = next(31);
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

    default long m_188505_() { return ((long) next(32) << 32) + next(32); }

    default boolean m_188499_() { return next(1) != 0; }

    default float m_188501_() { return next(24) * 5.9604645E-8F; }

    default double m_188500_() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

    /**
     * Each call draws a new pair and returns one value, but Minecraft, like java.util.Random,
     * saves the unused second value for the next call.
     */
    default double m_188583_() {
        double v1, v2, s;
        do {
            v1 = 2 * m_188500_() - 1;
            v2 = 2 * m_188500_() - 1;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1 || s == 0);
        return v1 * StrictMath.sqrt(-2 * StrictMath.log(s) / s);
    }
}
