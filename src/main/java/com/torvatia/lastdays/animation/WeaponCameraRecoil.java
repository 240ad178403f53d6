/*
 * Tracks how much recoil pitch and yaw has already been applied to one bound player and level.
 * Each update returns only the difference between the requested recoil and what recordApplied has
 * accumulated. Binding to a new context, or calling clear, resets these totals.
 */
package com.torvatia.lastdays.animation;

public final class WeaponCameraRecoil {
    private final WeaponPresentationContext context = new WeaponPresentationContext();
    private double appliedPitch;
    private double appliedYaw;

    public void bind(Object player, Object level) {
        if (context.bind(player, level)) {
            appliedYaw = 0;
            appliedPitch = 0;
        }
    }

    public boolean belongsTo(Object player, Object level) {
        return context.matches(player, level);
    }

    // Returns the remaining pitch and yaw to apply, keeping the resulting pitch within [-90, 90].
    public double[] update(double pitch, double yaw, double currentPitch) {
        // The clamp acts on the resulting camera pitch. With current 88, requested 5 and nothing
        // applied yet, 93 clamps to 90 and 2 is returned.
        double nextPitch = Math.max(-90, Math.min(90, currentPitch + pitch - appliedPitch)) - currentPitch;
        return new double[]{nextPitch, yaw - appliedYaw};
    }

    public void recordApplied(double pitch, double yaw) {
        appliedPitch += pitch;
        appliedYaw += yaw;
    }

    public void clear() {
        appliedYaw = 0;
        appliedPitch = 0;
        context.clear();
    }
}
