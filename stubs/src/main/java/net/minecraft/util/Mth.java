// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.util;

import net.minecraft.core.Vec3i;

public class Mth {
    /**
     * Sine and cosine (next) use Math here, but Minecraft reads a precomputed table, so its
     * results can differ slightly.
     */
    public static float m_14031_(float radians) { return (float) Math.sin(radians); }

    public static float m_14089_(float radians) { return (float) Math.cos(radians); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static double m_14185_(double v) { return v - Math.floor(v); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /**
     * This is the exact Math.atan2, unlike Minecraft's table-based approximation, whose results
     * can differ slightly.
     */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** Degrees wrapped into [-180, 180). */
    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** Interpolates angles the short way round. */
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }

    /** Moves value toward target by at most step. */
    public static float m_14121_(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? m_14036_(value + step, value, target) : m_14036_(value - step, target, value);
    }

    /** A well mixed seed for a position. */
    public static long m_14057_(Vec3i pos) {
        long l = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }
}
