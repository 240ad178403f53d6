/*
 * Smooths a displayed action time toward an authoritative time. A first or changed action snaps to
 * the authoritative value. Later samples advance by wall-clock time capped at 0.1 s and correct by
 * at most 15% of that step.
 */
package com.torvatia.lastdays.animation;

import java.util.Objects;

public final class WeaponPresentationClock {
    private Object action;
    private boolean bound;
    private long nanos;
    private double seconds;

    public double sample(Object nextAction, double authoritativeSeconds, long now, boolean frozen) {
        if (!Double.isFinite(authoritativeSeconds) || authoritativeSeconds < 0) {
            throw new IllegalArgumentException("Invalid action time");
        }
        if (!bound || !Objects.equals(action, nextAction)) {
            bound = true;
            action = nextAction;
            nanos = now;
            seconds = authoritativeSeconds;
            return seconds;
        }

        // Example: a 0.05 step from 1.0 toward 1.2 gives 1.05 plus a capped 0.0075, so 1.0575;
        // frozen allows no correction.
        double delta = frozen ? 0 : Math.max(0, Math.min(.1, (now - nanos) / 1_000_000_000.0));
        nanos = now;
        double predicted = seconds + delta;
        double correction = authoritativeSeconds - predicted;
        seconds = predicted + Math.max(-delta * .15, Math.min(delta * .15, correction));
        return seconds;
    }
}
