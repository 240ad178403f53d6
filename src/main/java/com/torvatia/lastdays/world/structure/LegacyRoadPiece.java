/*
 * Lays one 9x9 road tile at a placer's offsets: it clears nine layers above the surface, paves y
 * -1 with the base asphalt state, then overlays lane, shoulder, crosswalk and border states chosen
 * by Type. CENTER draws a lane cross with an intersection block at the middle and returns early. X
 * and X_CROSSWALK draw the lane along x. Every other type falls through to the z layout.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class LegacyRoadPiece {

    enum Type {
        CENTER,
        X,
        Z,
        X_CROSSWALK,
        Z_CROSSWALK
    }

    private LegacyRoadPiece() {
    }

    /**
     * Always returns true; all block states are looked up on each call.
     */
    static boolean place(StructurePlacer placer, Type type) {
        BlockState asphalt = StructureBlocks.modBlock("block_asphalt0");
        BlockState laneZ = StructureBlocks.modBlock("block_asphalt1");
        BlockState laneX = StructureBlocks.modBlock("block_asphalt2");
        BlockState intersection = StructureBlocks.modBlock("block_asphalt3");
        BlockState crosswalkZ = StructureBlocks.modBlock("block_asphalt6");
        BlockState crosswalkX = StructureBlocks.modBlock("block_asphalt7");
        BlockState shoulderZ = StructureBlocks.modBlock("block_asphalt8");
        BlockState shoulderX = StructureBlocks.modBlock("block_asphalt9");
        BlockState border = StructureBlocks.modBlock("block_border");

        // Clearing runs before paving, and the clearing loop only touches y 0 to 8, so the y -1
        // surface is written afterwards.
        clearColumn(placer);
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                placer.set(dx, -1, dz, asphalt);
            }
        }

        if (type == Type.CENTER) {
            for (int i = -4; i <= 4; i++) {
                // Both lanes cross at (0, 0); the intersection state written next replaces
                // whichever lane block landed there last.
                placer.set(i, -1, 0, laneX);
                placer.set(0, -1, i, laneZ);
            }
            placer.set(0, -1, 0, intersection);
            return true;
        }

        if (type == Type.X || type == Type.X_CROSSWALK) {
            for (int dx = -4; dx <= 4; dx++) {
                placer.set(dx, -1, 0, laneX);
                placer.set(dx, -1, 4, shoulderX);
                placer.set(dx, -1, -4, shoulderX);
                // Border rows at y 0 sit at offsets 5 to 7 on both sides, outside the 9x9 cleared
                // area, so they are the only blocks this piece writes beyond it.
                for (int dz : new int[]{-7, -6, -5, 5, 6, 7}) {
                    placer.set(dx, 0, dz, border);
                }
            }
            if (type == Type.X_CROSSWALK) {
                // Crosswalk covers dx -1 to 1 and dz 1 to 3 on both sides of the lane, leaving the
                // lane row at dz 0 and the shoulders at dz ±4 intact.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -3; dz <= -1; dz++) {
                        placer.set(dx, -1, dz, crosswalkX);
                    }
                    for (int dz = 1; dz <= 3; dz++) {
                        placer.set(dx, -1, dz, crosswalkX);
                    }
                }
            }
            return true;
        }

        // Reached for Z and Z_CROSSWALK; the same lane, shoulder and border layout with dx and dz
        // swapped.
        for (int dz = -4; dz <= 4; dz++) {
            placer.set(0, -1, dz, laneZ);
            placer.set(4, -1, dz, shoulderZ);
            placer.set(-4, -1, dz, shoulderZ);
            for (int dx : new int[]{-7, -6, -5, 5, 6, 7}) {
                placer.set(dx, 0, dz, border);
            }
        }
        if (type == Type.Z_CROSSWALK) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -3; dx <= -1; dx++) {
                    placer.set(dx, -1, dz, crosswalkZ);
                }
                for (int dx = 1; dx <= 3; dx++) {
                    placer.set(dx, -1, dz, crosswalkZ);
                }
            }
        }
        return true;
    }

    /**
     * Fills y 0 to 8 over the 9x9 footprint with the same default state that LegacyMetroPieces
     * calls AIR.
     */
    private static void clearColumn(StructurePlacer placer) {
        for (int y = 0; y < 9; y++) {
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    placer.set(dx, y, dz, Blocks.f_50016_.m_49966_());
                }
            }
        }
    }
}
