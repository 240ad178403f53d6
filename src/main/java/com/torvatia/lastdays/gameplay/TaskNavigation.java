/*
 * Chooses where task navigation points. There is no destination without a contract. Once a stage
 * is done, only the last stage's return point counts, and it is marked returning. Otherwise the
 * current target counts, and each case applies only in the matching dimension.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.BlockPos;

public final class TaskNavigation {
    private TaskNavigation() {}

    public record Destination(BlockPos position, boolean returning) {}

    public static Destination destination(FactionProgress state, boolean stageDone, String dimension) {
        if (state.contract().isEmpty()) return null;
        if (stageDone)
            return state.lastStage() && state.returnAt() != null
                    && state.returnDimension().equals(dimension)
                    ? new Destination(state.returnAt(), true)
                    : null;
        return state.target() != null && state.dimension().equals(dimension)
                ? new Destination(state.target(), false)
                : null;
    }
}
