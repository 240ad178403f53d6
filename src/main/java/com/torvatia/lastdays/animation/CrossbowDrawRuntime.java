/*
 * Smooths one owner's draw value from frame to frame. Each sample compares the new action and
 * cocked flag with the previous call's. An action ending, or a cocked bow being shot with no
 * action, starts an eased move from the current value to the desired one over cancelDuration or
 * shotDuration. That move advances by deltaSeconds only while no action runs and the desired value
 * stays equal to the target; any other change snaps straight to the desired value.
 */
package com.torvatia.lastdays.animation;

import java.util.Objects;

/** Persistent draw-phase controller that eases the draw after a shot or an ended action. */
public final class CrossbowDrawRuntime {
    private final double cancelDuration, shotDuration;
    private Object owner, action;
    private boolean initialized, cocked;
    private double value, from, target, elapsed, duration;

    public CrossbowDrawRuntime(double cancelDuration, double shotDuration) {
        if (!(cancelDuration > 0D) || !(shotDuration > 0D))
            throw new IllegalArgumentException("Invalid draw duration");
        this.cancelDuration = cancelDuration;
        this.shotDuration = shotDuration;
    }

    public void reset() { initialized = false; owner = null; action = null; }

    public float sample(Object nextOwner, Object nextAction, boolean nextCocked, float desired, double deltaSeconds) {
        if (!Float.isFinite(desired) || desired < 0F || desired > 1F
            || !Double.isFinite(deltaSeconds) || deltaSeconds < 0D)
            throw new IllegalArgumentException("Invalid draw frame");
        // On the first call, or when the owner changes, the value snaps to the desired one with no
        // easing.
        if (!initialized || !Objects.equals(owner, nextOwner)) {
            initialized = true; owner = nextOwner; action = nextAction; cocked = nextCocked;
            value = target = desired; duration = 0D;
            return desired;
        }

        boolean take = action != null && nextAction == null;
        boolean shoot = cocked && !nextCocked && nextAction == null;
        if (take || shoot) {
            // On the frame that triggers the move, the value is not changed yet, so the ease
            // starts from what was last shown.
            from = value; target = desired; elapsed = 0D;
            duration = shoot ? shotDuration : cancelDuration;
        } else if (nextAction == null && desired == target) {
            if (duration > 0D) {
                elapsed = Math.min(duration, elapsed + deltaSeconds);
                // For example, with a duration of 0.2 and an elapsed time of 0.1, t = 0.5 and the
                // eased factor is 0.5, so the value sits halfway between from and target.
                double t = elapsed / duration, eased = t * t * (3D - 2D * t);
                value = from + (target - from) * eased;
                // Setting the duration to zero marks the ease as finished, so later frames hold
                // the final value.
                if (elapsed >= duration) duration = 0D;
            }
        } else {
            duration = 0D;
            value = target = desired;
        }
        action = nextAction;
        cocked = nextCocked;
        return (float) value;
    }
}
