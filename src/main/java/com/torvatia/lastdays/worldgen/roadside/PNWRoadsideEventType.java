/*
 * Roadside event kinds with a selection weight, a footprint size and an extra distance from the
 * road. The planner sums the weights (currently 100) for its random pick and uses footprintRadius
 * for both its overlap and its settlement-clearance checks.
 */
package com.torvatia.lastdays.worldgen.roadside;

public enum PNWRoadsideEventType {
    BROKEN_CAR(22, 5, 3, 2),
    WRECK(16, 7, 5, 3),
    CAMP(12, 7, 7, 5),
    CHECKPOINT(12, 9, 5, 4),
    BILLBOARD(10, 7, 3, 6),
    CLUTTER(28, 3, 3, 1);

    private final int weight;
    private final int width;
    private final int depth;
    private final int roadOffsetBonus;

    PNWRoadsideEventType(int weight, int width, int depth, int roadOffsetBonus) {
        this.weight = weight;
        this.width = width;
        this.depth = depth;
        this.roadOffsetBonus = roadOffsetBonus;
    }

    public int weight() {
        return weight;
    }

    public int width() {
        return width;
    }

    public int depth() {
        return depth;
    }

    public int roadOffsetBonus() {
        return roadOffsetBonus;
    }

    public int footprintRadius() {
        // Example: CHECKPOINT gives 9 / 2 + 2 = 6.
        return Math.max(width, depth) / 2 + 2;
    }
}
