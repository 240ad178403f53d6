/*
 * Places a structure piece at a horizontal offset and follows it with the ruin pass. Separately,
 * it scans a small volume of a placer and replaces any block whose type matches one of the given
 * states with the default state of Blocks.f_50016_. Both methods are static and keep no state.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TriggeredLayout {
    private TriggeredLayout() {
    }

    /**
     * Only x and z shift the placer, and y stays 0. A failed placePiece returns false before the
     * ruin pass runs.
     */
    public static boolean place(
            StructurePlacer placer,
            StructurePiece piece,
            int x,
            int z,
            RandomSource random,
            String markerId
    ) {
        StructurePlacer instance = placer.offset(x, 0, z);
        if (!instance.placePiece(piece, random)) return false;
        RuinedStructurePass.applyIfSupported(piece, instance, random);
        return true;
    }

    public static void clearLegacyGenerators(StructurePlacer placer, int height, int width, int length, BlockState... blocks) {
        // Scan height is clamped to 2..6, so height 10 gives 6, height 1 gives 2 and height 4
        // gives 4. The loop also starts at y = -1, one layer below the origin.
        int topY = Math.max(2, Math.min(height, 6));
        try {
            for (int y = -1; y <= topY; y++) {
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < length; z++) {
                        try {
                            BlockState state = placer.get(x, y, z);
                            if (isLegacyTrigger(state, blocks)) {
                                placer.set(x, y, z, Blocks.f_50016_.m_49966_());
                            }
                        } catch (Throwable ignored) {
                            // Positions that cannot be read or written are skipped.
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Marker removal is best effort.
        }
    }

    private static boolean isLegacyTrigger(BlockState state, BlockState... blocks) {
        // An empty blocks array matches nothing, so the scan then changes no block.
        for (BlockState block : blocks) if (state.m_60713_(block.m_60734_())) return true;
        return false;
    }
}
