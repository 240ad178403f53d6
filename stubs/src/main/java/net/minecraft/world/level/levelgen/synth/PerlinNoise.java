// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;
import java.util.TreeSet;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

// Octaves of improved Perlin noise; octave n samples at 2^n times the input frequency.
public class PerlinNoise {
    private static final double ROUND_OFF = 3.3554432E7;
    private final Octave[] levels;
    private final double[] amplitudes;
    private final double lowestFreqInputFactor;
    private final double lowestFreqValueFactor;

    private PerlinNoise(RandomSource random, int firstOctave, double[] amplitudes) {
        this.amplitudes = amplitudes;
        this.levels = new Octave[amplitudes.length];
        // Each octave here is seeded from one long taken from the source, mixed with the hash of
        // the octave's name in a LegacyRandomSource. Minecraft instead draws each octave's
        // randomness from a positional fork of the source, so the same seed gives values unlike
        // vanilla.
        long forkSeed = random.m_188505_();
        for (int i = 0; i < amplitudes.length; i++)
            if (amplitudes[i] != 0) levels[i] = new Octave(new LegacyRandomSource(("octave_" + (firstOctave + i)).hashCode() ^ forkSeed));
        lowestFreqInputFactor = Math.pow(2, firstOctave);
        lowestFreqValueFactor = Math.pow(2, amplitudes.length - 1) / (Math.pow(2, amplitudes.length) - 1);
    }

    public static PerlinNoise m_230529_(RandomSource random, List<Integer> octaves) {
        TreeSet<Integer> set = new TreeSet<>(octaves);
        // An empty octave list fails here with NoSuchElementException from TreeSet.first, where
        // Minecraft throws IllegalArgumentException.
        int low = -set.first(), high = set.last();
        double[] amplitudes = new double[low + high + 1];
        for (int octave : set) amplitudes[octave + low] = 1;
        return new PerlinNoise(random, -low, amplitudes);
    }

    public double m_75408_(double x, double y, double z) {
        double value = 0, in = lowestFreqInputFactor, out = lowestFreqValueFactor;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] != null) value += amplitudes[i] * levels[i].noise(wrap(x * in), wrap(y * in), wrap(z * in)) * out;
            in *= 2;
            out /= 2;
        }
        return value;
    }

    private static double wrap(double d) { return d - Math.floor(d / ROUND_OFF + 0.5) * ROUND_OFF; }

    private static final class Octave {
        private static final int[][] GRADIENT = {{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
                {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};
        private final byte[] p = new byte[256];
        private final double xo, yo, zo;

        Octave(RandomSource random) {
            xo = random.m_188500_() * 256; yo = random.m_188500_() * 256; zo = random.m_188500_() * 256;
            for (int i = 0; i < 256; i++) p[i] = (byte) i;
            for (int i = 0; i < 256; i++) {
                int j = random.m_188503_(256 - i);
                byte b = p[i]; p[i] = p[i + j]; p[i + j] = b;
            }
        }

        private int p(int i) { return p[i & 255] & 255; }

        private static double grad(int hash, double x, double y, double z) {
            int[] g = GRADIENT[hash & 15];
            return g[0] * x + g[1] * y + g[2] * z;
        }

        private static double smooth(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }
        private static double lerp(double t, double a, double b) { return a + t * (b - a); }

        double noise(double x, double y, double z) {
            x += xo; y += yo; z += zo;
            int i = Mth.m_14107_(x), j = Mth.m_14107_(y), k = Mth.m_14107_(z);
            double fx = x - i, fy = y - j, fz = z - k;
            int a = p(i), b = p(i + 1), aa = p(a + j), ab = p(a + j + 1), ba = p(b + j), bb = p(b + j + 1);
            double u = smooth(fx), v = smooth(fy), w = smooth(fz);
            return lerp(w,
                    lerp(v, lerp(u, grad(p(aa + k), fx, fy, fz), grad(p(ba + k), fx - 1, fy, fz)),
                            lerp(u, grad(p(ab + k), fx, fy - 1, fz), grad(p(bb + k), fx - 1, fy - 1, fz))),
                    lerp(v, lerp(u, grad(p(aa + k + 1), fx, fy, fz - 1), grad(p(ba + k + 1), fx - 1, fy, fz - 1)),
                            lerp(u, grad(p(ab + k + 1), fx, fy - 1, fz - 1), grad(p(bb + k + 1), fx - 1, fy - 1, fz - 1))));
        }
    }
}
