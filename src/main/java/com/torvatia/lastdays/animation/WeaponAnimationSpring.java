/*
 * A damped spring that rests at position 0. impulse adds to velocity, and update advances position
 * and velocity by the closed-form underdamped solution for the whole step, so one large step
 * matches several small ones.
 */
package com.torvatia.lastdays.animation;

/** Damped impulse response spring. */
public final class WeaponAnimationSpring {
    private final double frequency;
    private final double damping;
    private double position;
    private double velocity;

    public WeaponAnimationSpring(double frequency, double damping) {
        // Damping must stay below 1 so the square root for the damped frequency stays positive; 0
        // gives an undamped oscillation.
        if (!Double.isFinite(frequency) || frequency <= 0.0D
                || !Double.isFinite(damping) || damping < 0.0D || damping >= 1.0D) {
            throw new IllegalArgumentException("Spring requires positive frequency and damping in [0, 1)");
        }
        this.frequency = frequency;
        this.damping = damping;
    }

    public void impulse(double impulse) {
        if (!Double.isFinite(impulse)) throw new IllegalArgumentException("Non-finite spring impulse");
        velocity += impulse;
    }

    public void update(double dt) {
        if (!Double.isFinite(dt) || dt < 0.0D) {
            throw new IllegalArgumentException("Invalid spring time step");
        }
        // Frequency 2 Hz with damping 0.5 gives omega of about 12.57 rad/s, a decay rate of about
        // 6.28 per second and a damped frequency of about 10.88 rad/s.
        double omega = frequency * Math.PI * 2.0D;
        double dampingRate = damping * omega;
        double dampedOmega = omega * Math.sqrt(1.0D - damping * damping);
        double decay = Math.exp(-dampingRate * dt);
        double cosine = Math.cos(dampedOmega * dt);
        double sine = Math.sin(dampedOmega * dt);
        double x = position;
        double v = velocity;
        // A dt of 0 leaves both values unchanged, since decay and cosine are then 1 and sine is 0.
        position = decay * (x * cosine + (v + dampingRate * x) / dampedOmega * sine);
        velocity = decay * (v * cosine - (dampingRate * v + omega * omega * x) / dampedOmega * sine);
    }

    public double position() {
        return position;
    }

    public void reset() {
        position = 0.0D;
        velocity = 0.0D;
    }
}
