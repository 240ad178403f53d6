/*
 * Models the two chambers of a side-by-side break action as status codes, together with an open
 * flag and the barrel that fires next. Loading and extraction change chambers only while the
 * action is open. Firing works only while it is closed and no chamber holds a misfire, so a
 * misfired shell blocks further shots until it is extracted.
 */
package com.torvatia.lastdays.animation;

/** Side-by-side double-barrel chamber state. */
public final class BreakActionState {
    public static final int EMPTY = 0, LIVE = 1, SPENT = 2, MISFIRE = 3;
    public enum Shot { FIRED, EMPTY, JAMMED, BLOCKED }
    public record Extraction(int live, int spent) {}

    private final int[] chambers;
    private boolean open;
    private int next;

    public BreakActionState() { this(new int[] {EMPTY, EMPTY}, false, 0); }

    public BreakActionState(int[] chambers, boolean open, int next) {
        if (chambers == null || chambers.length != 2 || next < 0 || next > 1)
            throw new IllegalArgumentException("Invalid double-barrel state");
        for (int c : chambers) if (c < EMPTY || c > MISFIRE) throw new IllegalArgumentException("Invalid chamber");
        // The chambers are cloned here and in the chambers() getter, so callers never share the
        // internal array.
        this.chambers = chambers.clone(); this.open = open; this.next = next;
    }

    public int[] chambers() { return chambers.clone(); }
    public boolean open() { return open; }
    public int next() { return next; }
    /**
     * A misfired shell was not spent, so it is counted as a live round.
     */
    public int liveRounds() { int n = 0; for (int c : chambers) if (c == LIVE || c == MISFIRE) ++n; return n; }
    public boolean jammed() { for (int c : chambers) if (c == MISFIRE) return true; return false; }
    public void setOpen(boolean value) { open = value; }

    public boolean load(int barrel) {
        checkBarrel(barrel);
        if (!open || chambers[barrel] != EMPTY) return false;
        chambers[barrel] = LIVE; return true;
    }

    public Extraction extract(int barrel) {
        checkBarrel(barrel);
        if (!open) return new Extraction(0, 0);
        int c = chambers[barrel]; chambers[barrel] = EMPTY;
        // Reports what came out: a live or misfired shell gives (1, 0), a spent one (0, 1), and an
        // empty chamber (0, 0).
        return new Extraction(c == LIVE || c == MISFIRE ? 1 : 0, c == SPENT ? 1 : 0);
    }

    public Shot fire(boolean misfire) {
        if (open || jammed()) return Shot.BLOCKED;
        // The search starts at next and wraps around. With next = 1 and both barrels live, barrel
        // 1 fires and next becomes 0. A misfire leaves next unchanged and reports JAMMED.
        for (int offset = 0; offset < 2; ++offset) {
            int b = (next + offset) % 2;
            if (chambers[b] != LIVE) continue;
            chambers[b] = misfire ? MISFIRE : SPENT;
            if (misfire) return Shot.JAMMED;
            next = 1 - b; return Shot.FIRED;
        }
        return Shot.EMPTY;
    }

    private static void checkBarrel(int barrel) {
        if (barrel < 0 || barrel > 1) throw new IllegalArgumentException("Invalid barrel");
    }
}
