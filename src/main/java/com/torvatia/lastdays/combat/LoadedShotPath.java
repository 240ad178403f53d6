package com.torvatia.lastdays.combat;

import java.util.function.BiPredicate;

public final class LoadedShotPath {
    private LoadedShotPath() {
    }

    /**
     * Returns the furthest verified-loaded distance along the horizontal path.
     *
     * Returns 0 when the starting chunk is not loaded. The returned distance is a
     * boundary, never a point inside an unloaded chunk, so later shot results
     * cannot leak through missing terrain.
     */
    public static double distance(
            double x,
            double z,
            double dx,
            double dz,
            double range,
            BiPredicate<Integer, Integer> loaded) {
        if (!Double.isFinite(x) || !Double.isFinite(z)
                || !Double.isFinite(dx) || !Double.isFinite(dz)
                || !Double.isFinite(range) || range <= 0.0) {
            return 0.0;
        }
        // The cap bounds how many chunk crossings the loop can walk.
        range = Math.min(1024.0, range);

        int cx = (int) Math.floor(x / 16.0);
        int cz = (int) Math.floor(z / 16.0);
        if (!loaded.test(cx, cz)) {
            return 0.0;
        }

        // Grid walk over 16-block chunks. t counts multiples of (dx, dz), so range equals blocks
        // only for a unit-length direction. With no horizontal direction, both t values are
        // infinite and range is returned.
        int sx = dx > 0.0 ? 1 : dx < 0.0 ? -1 : 0;
        int sz = dz > 0.0 ? 1 : dz < 0.0 ? -1 : 0;
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : ((cx + (sx > 0 ? 1 : 0)) * 16.0 - x) / dx;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : ((cz + (sz > 0 ? 1 : 0)) * 16.0 - z) / dz;
        double stepX = sx == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dx);
        double stepZ = sz == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dz);

        while (Math.min(tx, tz) <= range) {
            double boundary = Math.min(tx, tz);
            // At an exact corner both axes step together, and only the diagonal chunk is tested.
            if (tx <= boundary) {
                cx += sx;
                tx += stepX;
            }
            if (tz <= boundary) {
                cz += sz;
                tz += stepZ;
            }
            if (!loaded.test(cx, cz)) {
                // Backing off slightly keeps the returned point inside the last loaded chunk.
                return Math.max(0.0, boundary - 0.0001);
            }
        }
        return range;
    }
}
