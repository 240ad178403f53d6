// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) { this.f_45578_ = this.x = x; this.f_45579_ = this.z = z; }
    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public long m_45588_() { return m_45589_(x, z); }
    public int m_45604_() { return x << 4; }
    public int m_45605_() { return z << 4; }
    public int getMinBlockX() { return m_45604_(); }
    public int getMinBlockZ() { return m_45605_(); }
    public BlockPos m_45615_() { return new BlockPos(m_45604_(), 0, m_45605_()); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    /**
     * Hashes the packed long; Minecraft mixes x and z differently, so hash values and set order
     * can differ.
     */
    @Override public int hashCode() { return Long.hashCode(m_45588_()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
