// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long X_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1, Z_MASK = X_MASK;
    private static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }

    public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }

    public static long m_121882_(int x, int y, int z) {
        return ((x & X_MASK) << X_SHIFT) | ((z & Z_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    private static int unpackX(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    private static int unpackY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }

    private static int unpackZ(long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos m_122022_(long packed) { return new BlockPos(unpackX(packed), unpackY(packed), unpackZ(packed)); }

    public long m_121878_() { return m_121882_(x, y, z); }

    /** Every position of the box between two corners (inclusive); the same mutable position is handed out each step. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return box(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    private static Iterable<BlockPos> box(int x0, int y0, int z0, int x1, int y1, int z1) {
        int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1;
        long total = (long) w * h * d;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override public boolean hasNext() { return index < total; }

            @Override public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                int dx = (int) (i % w), dy = (int) (i / w % h), dz = (int) (i / w / h);
                return cursor.m_122178_(x0 + dx, y0 + dy, z0 + dz);
            }
        };
    }

    public static java.util.stream.Stream<BlockPos> m_121990_(BlockPos a, BlockPos b) {
        return java.util.stream.StreamSupport.stream(m_121940_(a, b).spliterator(), false);
    }

    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz); }

    @Override public BlockPos m_121955_(Vec3i o) { return m_7918_(o.x, o.y, o.z); }

    @Override public BlockPos m_121996_(Vec3i o) { return m_7918_(-o.x, -o.y, -o.z); }

    /**
     * On a mutable position a factor of 1 returns that mutable position itself, whereas the game's
     * mutable class always returns a fresh immutable copy.
     */
    @Override public BlockPos m_142393_(int f) { return f == 1 ? this : new BlockPos(x * f, y * f, z * f); }

    @Override public BlockPos m_7494_() { return m_5484_(Direction.UP, 1); }

    public BlockPos above() { return m_7494_(); }

    public BlockPos below() { return m_7495_(); }

    public BlockPos offset(int dx, int dy, int dz) { return m_7918_(dx, dy, dz); }

    @Override public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }

    @Override public BlockPos m_7495_() { return m_5484_(Direction.DOWN, 1); }

    @Override public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }

    public BlockPos m_122012_() { return m_5484_(Direction.NORTH, 1); }

    public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }

    public BlockPos m_122019_() { return m_5484_(Direction.SOUTH, 1); }

    public BlockPos m_122020_(int n) { return m_5484_(Direction.SOUTH, n); }

    public BlockPos m_122024_() { return m_5484_(Direction.WEST, 1); }

    public BlockPos m_122025_(int n) { return m_5484_(Direction.WEST, n); }

    public BlockPos m_122029_() { return m_5484_(Direction.EAST, 1); }

    public BlockPos m_122030_(int n) { return m_5484_(Direction.EAST, n); }

    @Override public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }

    @Override public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }

    @Override public BlockPos m_7724_(Vec3i o) { return new BlockPos(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }

    public BlockPos m_175288_(int y) { return new BlockPos(x, y, z); }

    public BlockPos m_7949_() { return this; }

    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }

        public MutableBlockPos m_142448_(int y) { this.y = y; return this; }

        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }

        // A mutable position's offsets are fresh immutable positions, so the cursor itself never moves.
        @Override public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    }
}
