/*
 * Tracks a belt-fed gate as a two-bit mask. apply folds named animation events into the mask, and
 * ready is true only while the cover is closed and the belt is seated, that is, when neither bit
 * is set.
 */
package com.torvatia.lastdays.animation;

/** Feed-gate flags for cover opening and belt insertion. */
public final class BeltFeedState {
    public static final int OPEN = 1;
    public static final int UNSEATED = 2;

    private BeltFeedState() {}

    public static int apply(int flags, String event) {
        return switch (event) {
            case "cover_open" -> flags | OPEN;
            case "cover_close" -> flags & ~OPEN;
            case "insert", "detach" -> flags | UNSEATED;
            case "belt_seated" -> flags & ~UNSEATED;
            // Unknown event names return the flags unchanged.
            default -> flags;
        };
    }

    public static boolean ready(int flags) { return (flags & (OPEN | UNSEATED)) == 0; }
    public static boolean open(int flags) { return (flags & OPEN) != 0; }
    public static boolean unseated(int flags) { return (flags & UNSEATED) != 0; }
}
