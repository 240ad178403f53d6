package com.torvatia.lastdays.animation;

/** Binds to the first serial seen without reporting it; reports only later increases. */
public final class ManualBoltEjectionObserver {
    private boolean bound;
    private long serial;

    public boolean observe(long next) {
        if (next < 0L) throw new IllegalArgumentException("Negative ejection serial");
        // The first serial only binds, so a count already present at binding is never reported.
        if (!bound) {
            bound = true;
            serial = next;
            return false;
        }
        // Equal or lower serials are ignored; a jump of several reports once.
        if (next <= serial) return false;
        serial = next;
        return true;
    }

    public void reset() {
        bound = false;
        serial = 0L;
    }
}
