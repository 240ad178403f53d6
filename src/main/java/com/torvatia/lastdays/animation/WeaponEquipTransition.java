package com.torvatia.lastdays.animation;

public final class WeaponEquipTransition {
    private final WeaponPresentationContext context = new WeaponPresentationContext();
    private long nanos;
    private float progress;

    public float sample(Object player, Object level, float target, long now, boolean frozen) {
        if (!Float.isFinite(target)) throw new IllegalArgumentException("Invalid equip progress");
        target = Math.max(0, Math.min(1, target));
        // The first sample after binding a new context snaps to the target without animating.
        if (context.bind(player, level)) {
            nanos = now;
            progress = target;
            return progress;
        }
        // Move toward the target at a rate of 8 per second, with the frame time capped at 0.1 s.
        float step = frozen ? 0 : (float) Math.max(0, Math.min(1 / 10.0, (now - nanos) / 1.0e9)) * 8;
        nanos = now;
        progress += Math.max(-step, Math.min(step, target - progress));
        return progress;
    }
}
