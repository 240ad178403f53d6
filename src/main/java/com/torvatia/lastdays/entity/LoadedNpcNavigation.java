/*
 * Ground navigation that refuses to plan toward positions failing the level's m_46805_ test,
 * returning null instead of calling the parent. The set-of-targets variant also shrinks its search
 * distance until the whole cube it would cover passes m_46832_. The constructor turns on m_26477_.
 */
package com.torvatia.lastdays.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public final class LoadedNpcNavigation extends GroundPathNavigation {
    public LoadedNpcNavigation(Mob mob, Level world) {
        super(mob, world);
        this.m_26477_(true);
    }

    @Override
    public Path m_7864_(BlockPos pos, int distance) {
        return this.f_26495_.m_46805_(pos) ? super.m_7864_(pos, distance) : null;
    }

    @Override
    public Path m_148218_(BlockPos pos, int distance, int range) {
        return this.f_26495_.m_46805_(pos) ? super.m_148218_(pos, distance, range) : null;
    }

    @Override
    protected Path m_148222_(Set<BlockPos> targets, int reachRange, boolean upward, int distance, float maxDistance) {
        // Returns null before any search when the set is empty or any single target fails
        // m_46805_.
        if (targets.isEmpty() || targets.stream().anyMatch(pos -> !this.f_26495_.m_46805_(pos))) return null;
        // The origin is moved by m_7494_ when upward is set, so the loaded-area cube is centred
        // where the search starts.
        BlockPos origin = upward ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
        // Shrink the search range until the whole search area is loaded.
        for (float search = Math.min(64.0F, maxDistance); search >= 8.0F; search -= 4.0F) {
            // The cube's half-size adds reachRange: with maxDistance 40 and reachRange 1, the
            // radii tried are 41, 37, 33 and so on, down to 9 at search 8. The starting distance
            // is capped at 64.
            int radius = (int) (search + reachRange);
            if (!this.f_26495_.m_46832_(origin.m_7918_(-radius, -radius, -radius), origin.m_7918_(radius, radius, radius)))
                continue;
            // The first loaded radius wins, so the parent receives the largest search distance
            // that is fully loaded. If none passes down to 8, or maxDistance is below 8, the
            // result is null.
            return super.m_148222_(targets, reachRange, upward, distance, search);
        }
        return null;
    }
}
