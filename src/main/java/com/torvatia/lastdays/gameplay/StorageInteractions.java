/*
 * Server-side checks that let a player use storage furniture when the surface they hit is visible
 * and reachable, even if the block position fails the normal reach test. visibleSurface is the
 * shared core. canReach falls back to it after the position-based check, and checkedDelta consults
 * it only for movement with a component of magnitude 1.0000001 or more.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class StorageInteractions {
    private StorageInteractions() {
    }

    /**
     * Accepts only a finite hit point that the player can reach with zero padding, on a loaded
     * root holding source furniture. A trace from the eye must then land on that same root within
     * 0.01 blocks (squared 1.0E-4) of the claimed point.
     */
    public static boolean visibleSurface(final ServerPlayer player, final BlockHitResult result) {
        final ServerLevel level = player.m_284548_();
        final Vec3 point = result.m_82450_();
        final BlockPos root = result.m_82425_();
        if (!Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_) || !Double.isFinite(point.f_82481_)
                || !level.m_46805_(root) || !player.canReach(point, 0.0D)) {
            return false;
        }
        final BlockEntity entity = level.m_7702_(root);
        if (entity == null || !StorageCollision.sourceFurniture(entity)) {
            return false;
        }
        final Vec3 eye = player.m_146892_();
        final Vec3 delta = point.m_82546_(eye);
        // When the eye and the hit point coincide there is no direction to extend the trace along,
        // so the claim is refused.
        if (delta.m_82556_() < 1.0E-12D) {
            return false;
        }
        // Trace slightly past the claimed point to confirm nothing else blocks the view
        final BlockHitResult actual = level.m_45547_(new ClipContext(eye, point.m_82549_(delta.m_82541_().m_82490_(0.01D)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return actual.m_6662_() == HitResult.Type.BLOCK && actual.m_82425_().equals(root)
                && actual.m_82450_().m_82557_(point) < 1.0E-4D;
    }

    public static boolean canReach(final ServerPlayer player, final BlockPos pos, final double padding,
                                   final BlockHitResult interaction) {
        // The position test runs first, so the trace in visibleSurface is spent only on
        // interactions that fail it.
        return player.canReach(pos, padding) || visibleSurface(player, interaction);
    }

    public static Vec3 checkedDelta(final Vec3 movement, final ServerPlayer player, final BlockHitResult interaction) {
        // Example: (0.5, 2.0, 0) has y at or above 1.0000001, so it is dangerous. It is returned
        // unchanged if visibleSurface fails, and replaced by Vec3.f_82478_ if it passes. Movement
        // under the bound on every axis always comes back unchanged.
        final boolean dangerous = !(Math.abs(movement.f_82479_) < 1.0000001D && Math.abs(movement.f_82480_) < 1.0000001D
                && Math.abs(movement.f_82481_) < 1.0000001D);
        return !dangerous || !visibleSurface(player, interaction) ? movement : Vec3.f_82478_;
    }
}
