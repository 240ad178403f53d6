/*
 * Runs each frame's target pose through two WeaponHandlingTransition instances of one duration, as
 * deltas relative to the base transforms. The left instance gets the weapon and support deltas,
 * and the right instance gets the weapon and grip deltas. Only the left weapon result is used, so
 * weapon and support come from left and grip comes from right.
 */
package com.torvatia.lastdays.animation;

import org.joml.Matrix4f;

/** Per-hand transition state for crossbow handling. */
public final class CrossbowHandlingRuntime {
    private final WeaponHandlingTransition left;
    private final WeaponHandlingTransition right;

    public record Frame(Matrix4f weapon, Matrix4f support, Matrix4f grip,
                        Matrix4f weaponDelta, Matrix4f supportDelta, Matrix4f gripDelta) {
    }

    public CrossbowHandlingRuntime(double duration) {
        this.left = new WeaponHandlingTransition(duration);
        this.right = new WeaponHandlingTransition(duration);
    }

    public void reset() {
        left.reset();
        right.reset();
    }

    /** Samples each hand's transition from the target deltas and applies the results to the base transforms. */
    public Frame sample(Object owner, Object action, CrossbowHandPose.Pose target,
                        Matrix4f weapon, Matrix4f support, Matrix4f grip, double dt) {
        // Each delta is target times inverse base, so premultiplying it onto the base gives back
        // the target, and target equal to base gives identity.
        Matrix4f wd = new Matrix4f(target.weapon()).mul(new Matrix4f(weapon).invert());
        Matrix4f sd = new Matrix4f(target.support()).mul(new Matrix4f(support).invert());
        Matrix4f gd = new Matrix4f(target.grip()).mul(new Matrix4f(grip).invert());
        WeaponHandlingTransition.Result leftResult = left.sample(owner, action, wd, sd, dt);
        WeaponHandlingTransition.Result rightResult = right.sample(owner, action, wd, gd, dt);
        // Results are reapplied to the bases and also returned raw as deltas.
        return new Frame(new Matrix4f(leftResult.weapon()).mul(weapon),
                new Matrix4f(leftResult.support()).mul(support),
                new Matrix4f(rightResult.support()).mul(grip),
                leftResult.weapon(), leftResult.support(), rightResult.support());
    }
}
