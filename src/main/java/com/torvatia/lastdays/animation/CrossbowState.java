package com.torvatia.lastdays.animation;

/** Crossbow string and arrow state. */
public final class CrossbowState {
    private boolean cocked;
    private boolean loaded;

    public CrossbowState() {
        this(false, false);
    }

    public CrossbowState(boolean cocked, boolean loaded) {
        // Invariant: loaded implies cocked; every method keeps it.
        if (loaded && !cocked) throw new IllegalArgumentException("Arrow requires cocked string");
        this.cocked = cocked;
        this.loaded = loaded;
    }

    public boolean cocked() {
        return cocked;
    }

    public boolean loaded() {
        return loaded;
    }

    /** Cocks the string unless an arrow is already loaded. */
    public boolean cock() {
        // Also returns true when already cocked and empty.
        if (loaded) return false;
        cocked = true;
        return true;
    }

    /** Seat an arrow only after cocking. */
    public boolean seat() {
        if (!cocked || loaded) return false;
        loaded = true;
        return true;
    }

    public boolean fire() {
        // Firing needs both flags and clears both, leaving the string uncocked.
        if (!cocked || !loaded) return false;
        loaded = false;
        cocked = false;
        return true;
    }
}
