/*
 * Moves an aim progress between 0 and 1 using nanosecond timestamps. It rises at 3.6 per second
 * while aiming and falls at 4.4 per second otherwise, so a full rise takes about 0.28 s and a full
 * fall about 0.23 s.
 */
package com.torvatia.lastdays.animation;

/** Frame-timed ADS blend. */
public final class WeaponAimTransition {
    private final WeaponPresentationContext context = new WeaponPresentationContext();
    private long nanos;
    private float progress;

    public float sample(Object player, Object world, boolean aiming, long now, boolean paused) {
        // When bind returns true, timing restarts at now with progress 0.
        if (context.bind(player, world)) {
            nanos = now;
            progress = 0.0F;
            return progress;
        }
        // The step is clamped to 0..0.1 s, so a stall moves progress by at most 0.36, and pausing
        // freezes it.
        float dt = paused ? 0.0F : (float) Math.max(0.0D, Math.min(0.1D, (now - nanos) / 1.0E9D));
        nanos = now;
        progress = aiming ? Math.min(1.0F, progress + dt * 3.6F) : Math.max(0.0F, progress - dt * 4.4F);
        return progress;
    }

    public void reset() {
        context.clear();
        nanos = 0L;
        progress = 0.0F;
    }
}
