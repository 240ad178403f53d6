// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import com.google.common.base.MoreObjects;

public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int m_123341_() { return x; }

    public int m_123342_() { return y; }

    public int m_123343_() { return z; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Vec3i m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }

    public Vec3i m_121955_(Vec3i o) { return m_7918_(o.x, o.y, o.z); }

    public Vec3i m_121996_(Vec3i o) { return m_7918_(-o.x, -o.y, -o.z); }

    public Vec3i m_7494_() { return m_6630_(1); }

    public Vec3i m_6630_(int n) { return m_5484_(Direction.UP, n); }

    public Vec3i m_7495_() { return m_6625_(1); }

    public Vec3i m_6625_(int n) { return m_5484_(Direction.DOWN, n); }

    public Vec3i m_121945_(Direction d) { return m_5484_(d, 1); }

    public Vec3i m_5484_(Direction d, int n) { return n == 0 ? this : m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }

    public Vec3i m_142393_(int f) { return f == 1 ? this : new Vec3i(x * f, y * f, z * f); }

    public Vec3i m_7724_(Vec3i o) {
        return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double m_123331_(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_123314_(Vec3i o, double dist) { return m_123331_(o) < dist * dist; }

    public String m_123344_() { return x + ", " + y + ", " + z; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    /**
     * Uses Integer.compare, so the result is only -1, 0 or 1 and cannot overflow; Minecraft
     * subtracts the coordinates, so only the sign agrees.
     */
    @Override public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        return z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override public String toString() { return MoreObjects.toStringHelper(this).add("x", x).add("y", y).add("z", z).toString(); }
}
