/*
 * Blends a weapon matrix and a support matrix toward changing targets. When the action changes,
 * the output starts where it last was and settles onto the new target over duration. It keeps the
 * last output and the remaining offset from the previous action, and restarts for a new owner.
 */
package com.torvatia.lastdays.animation;

import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WeaponHandlingTransition {
    /**
     * bound is false until the first sample after construction or reset. age runs from 0 up to
     * duration after an action change.
     */
    private final double duration; private Object owner, action; private boolean bound; private double age;
    public record Result(Matrix4f weapon, Matrix4f support) {}
    private Matrix4f residualWeapon = new Matrix4f(), residualSupport = new Matrix4f();
    private Matrix4f currentWeapon = new Matrix4f(), currentSupport = new Matrix4f();

    public WeaponHandlingTransition(double duration) {
        if (!Double.isFinite(duration) || duration <= 0) throw new IllegalArgumentException("Invalid transition duration");
        this.duration = duration;
    }

    public Result sample(Object nextOwner, Object nextAction, Matrix4fc targetWeapon, Matrix4fc targetSupport, double dt) {
        if (!Double.isFinite(dt) || dt < 0) throw new IllegalArgumentException("Invalid transition step");
        // On first use or for a new owner, all blend state is dropped.
        if (!bound || !Objects.equals(owner, nextOwner)) { reset(); owner = nextOwner; bound = true; }
        if (!Objects.equals(action, nextAction)) {
            // The residual is current*target^-1. At age 0 the weight is 1, so residual*target
            // gives back the last output and nothing jumps.
            residualWeapon.set(currentWeapon).mul(new Matrix4f(targetWeapon).invert());
            residualSupport.set(currentSupport).mul(new Matrix4f(targetSupport).invert());
            age = 0; action = nextAction;
        } else {
            // For the same action, age advances by dt up to duration, so weight reaches 0 and the
            // output equals the target.
            age = Math.min(duration, age + dt);
        }
        // Smootherstep fade of the residual from the previous action toward the new target.
        double t = Math.min(1, age / duration);
        // For example, t=0.5 gives a weight of 0.5, and t=0.25 gives about 0.896.
        double weight = 1 - t * t * t * (t * (6 * t - 15) + 10);
        currentWeapon = settle(residualWeapon, weight).mul(targetWeapon);
        currentSupport = settle(residualSupport, weight).mul(targetSupport);
        return new Result(new Matrix4f(currentWeapon), new Matrix4f(currentSupport));
    }

    /**
     * Scales a transform toward identity. Translation is scaled, rotation is slerped from identity
     * and scale is lerped from 1, then they are composed as translation*rotation*scale. A weight
     * of 0 gives identity.
     */
    private static Matrix4f settle(Matrix4fc matrix, double weight) {
        Vector3f translation = matrix.getTranslation(new Vector3f()).mul((float) weight);
        Quaternionf rotation = new Quaternionf().slerp(
                matrix.getUnnormalizedRotation(new Quaternionf()).normalize(), (float) weight);
        Vector3f scale = new Vector3f(1).lerp(matrix.getScale(new Vector3f()), (float) weight);
        return new Matrix4f().translation(translation).rotate(rotation).scale(scale);
    }

    /**
     * age starts at duration, so a following sample with a null action outputs the target at once.
     * A non-null action instead starts a blend from identity.
     */
    public void reset() {
        bound = false; owner = null; action = null; age = duration;
        residualWeapon.identity(); residualSupport.identity(); currentWeapon.identity(); currentSupport.identity();
    }
}
