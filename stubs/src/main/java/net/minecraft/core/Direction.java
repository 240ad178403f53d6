// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_2D = { SOUTH, WEST, NORTH, EAST };
    private final int opposite;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int opposite, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.opposite = opposite; this.data2d = data2d; this.name = name;
        this.axisDirection = axisDirection; this.axis = axis; this.normal = normal;
    }

    public AxisDirection m_122421_() { return axisDirection; }

    public Direction m_122424_() { return values()[opposite]; }

    /** Clockwise seen from above (north, east, south, west); vertical directions have none. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public int m_122429_() { return normal.m_123341_(); }

    public int m_122430_() { return normal.m_123342_(); }

    public int m_122431_() { return normal.m_123343_(); }

    public Axis m_122434_() { return axis; }

    /** Yaw in degrees: south 0, west 90, north 180, east 270. */
    public float m_122435_() { return (float) ((data2d & 3) * 90); }

    private static Direction from2d(int data) { return BY_2D[Math.abs(data % 4)]; }

    public static Direction m_122364_(double yaw) { return from2d(Mth.m_14107_(yaw / 90.0D + 0.5D) & 3); }

    public static Direction m_122378_(int x, int y, int z) {
        for (Direction d : values()) if (d.m_122429_() == x && d.m_122430_() == y && d.m_122431_() == z) return d;
        return null;
    }

    public static Direction m_122372_(double x, double y, double z) {
        Direction best = NORTH;
        // Starting at negative infinity makes a zero vector give DOWN, the first constant, whereas
        // Minecraft starts from Float.MIN_VALUE and so returns NORTH for it; this stub also sums
        // in double rather than float.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    @Override public String m_7912_() { return name; }

    @Override public String toString() { return name; }

    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public boolean m_122478_() { return this == Y; }

        public boolean m_122479_() { return this != Y; }

        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }

        @Override public String m_7912_() { return name; }

        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        public Stream<Direction> m_122557_() { return Arrays.stream(faces); }

        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }

        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
