/*
 * Places simple hollow buildings through a StructurePlacer after checking that the footprint plus
 * one extra layer is clear; if the check fails nothing is placed and false is returned. placeBox
 * builds a closed box, and placeTower builds a 9x9 tower with window bands and interior floors
 * every four levels, optionally turned a quarter.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class LegacyStructureBoxes {

    private LegacyStructureBoxes() {
    }

    /**
     * Floor at y 0 everywhere, wall on the perimeter for y 1 to height-2, and a full roof at y
     * height-1. Example: width 5, height 4, depth 5 gives a 25-block floor, perimeter walls at y 1
     * and 2, and a 5x5 roof at y 3. With height 1 only the floor is placed.
     */
    static boolean placeBox(StructurePlacer placer, int width, int height, int depth, BlockState wall) {
        if (!placer.hasClearVolume(width, height + 1, depth)) {
            return false;
        }
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                placer.set(x, 0, z, Blocks.f_50222_.m_49966_());
                for (int y = 1; y < height; y++) {
                    boolean edge = x == 0 || z == 0 || x == width - 1 || z == depth - 1 || y == height - 1;
                    if (edge) {
                        placer.set(x, y, z, wall);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walls rise on the perimeter from y 1 to height-1, with no roof layer.
     */
    static boolean placeTower(StructurePlacer placer, int height, boolean rotated) {
        if (!placer.hasClearVolume(9, height + 1, 9)) {
            return false;
        }
        BlockState wall = Blocks.f_50076_.m_49966_();
        BlockState floor = Blocks.f_50652_.m_49966_();
        BlockState window = Blocks.f_50058_.m_49966_();
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                setTower(placer, x, 0, z, floor, rotated);
                for (int y = 1; y < height; y++) {
                    boolean edge = x == 0 || z == 0 || x == 8 || z == 8;
                    if (edge) {
                        // Glass where y mod 4 is 2 or 3, at positions 1, 2, 6 and 7 along each
                        // face; corners and middle positions 3 to 5 stay solid.
                        boolean glass = (y % 4 == 2 || y % 4 == 3)
                                && (((x == 1 || x == 2 || x == 6 || x == 7) && (z == 0 || z == 8))
                                || ((z == 1 || z == 2 || z == 6 || z == 7) && (x == 0 || x == 8)));
                        setTower(placer, x, y, z, glass ? window : wall, rotated);
                    }
                }
            }
        }
        // Interior floors at y 4, 8, and so on, covering x and z 1 to 7 inside the walls; height
        // 10 gives floors at y 4 and 8 with windows at y 2, 3, 6 and 7.
        for (int y = 4; y < height; y += 4) {
            for (int x = 1; x < 8; x++) {
                for (int z = 1; z < 8; z++) {
                    setTower(placer, x, y, z, floor, rotated);
                }
            }
        }
        return true;
    }

    /**
     * Rotation maps (x, z) to (z, 8 - x), a quarter turn that keeps every position inside the same
     * 0 to 8 square, so the clear-volume check still holds.
     */
    private static void setTower(StructurePlacer placer, int x, int y, int z, BlockState state, boolean rotated) {
        if (rotated) {
            placer.set(z, y, 8 - x, state);
        } else {
            placer.set(x, y, z, state);
        }
    }
}
