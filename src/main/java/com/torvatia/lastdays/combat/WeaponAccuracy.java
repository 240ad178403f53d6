/*
 * Scales a base spread in degrees by the player's hand use, aiming, m_6144_, m_20096_, horizontal
 * motion and m_20142_, capped at 12 degrees. The spread is then mapped to a crosshair size.
 */
package com.torvatia.lastdays.combat;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class WeaponAccuracy {
    private WeaponAccuracy() {
    }

    public static float adjustedSpread(Player player, float baseSpreadDegrees, boolean aiming) {
        float spread = Math.max(0.05F, baseSpreadDegrees);
        // Akimbo also cancels the aiming reduction.
        if (WeaponHands.akimbo(player)) {
            spread *= 1.65F;
            aiming = false;
        } else if (player.m_21254_()) {
            spread *= 1.3F;
        }
        if (aiming) {
            spread *= 0.45F;
        }
        if (player.m_6144_()) {
            spread *= 0.8F;
        }
        if (!player.m_20096_()) {
            spread *= 2.2F;
        }

        Vec3 movement = player.m_20184_();
        double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        // A horizontal speed of 0.1 gives a factor of 1.75. The factor stops growing at 2.75, from
        // a speed of about 0.233 upward.
        spread *= 1.0F + (float) Math.min(1.75, horizontalSpeed * 7.5);
        if (player.m_20142_()) {
            spread *= 2.5F;
        }
        return Math.min(spread, 12.0F);
    }

    public static int crosshairSize(float spreadDegrees) {
        // The size is 18 plus 9 per degree, clamped to 18–96. For example, 4° gives 54, and the
        // upper limit is reached at about 8.67°.
        return Math.max(18, Math.min(96, Math.round(18.0F + spreadDegrees * 9.0F)));
    }
}
