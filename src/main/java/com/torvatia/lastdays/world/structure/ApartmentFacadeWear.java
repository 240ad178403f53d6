/*
 * Computes a fixed pattern of worn facade cells for the 26 x 17 apartment footprint from only the
 * floor count and the wall block. No random draws are involved, so the same inputs always give the
 * same cells. apply writes them over cells that still hold the wall block.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// Deterministic exterior wear for apartment blocks. Only cells that still hold the wall block
/// are replaced.
public final class ApartmentFacadeWear {

    public static List<Cell> cells(int floors, BlockState wall) {
        int style = wall.m_60713_(Blocks.f_50076_) ? 0 : wall.m_60713_(Blocks.f_50498_) ? 1 : 2;
        List<Cell> result = new ArrayList<>();
        for (int side = 0; side < 4; ++side) {
            // Sides 0 and 1 are the x=0 and x=25 walls, with i running over z 1..15. Sides 2 and 3
            // are the z=0 and z=16 walls, with i running over x 0..25.
            int start = side < 2 ? 1 : 0, end = side < 2 ? 15 : 25;
            for (int i = start; i <= end; ++i) for (int y = 1; y < floors * 4; ++y) {
                if (y % 4 == 0) continue;
                int x = side < 2 ? (side == 0 ? 0 : 25) : i;
                int z = side < 2 ? i : (side == 2 ? 0 : 16);
                if ((x == 0 && y == 2 && z == 2)) continue;
                // i/3 groups three neighbouring cells, so wear comes in runs. For example, side 0,
                // i=1, y=1, style 0 and four floors give v=0, which is selected. i=3 gives 37 mod
                // 23 = 14, which is skipped.
                int v = Math.floorMod(i / 3 * 37 + y / 4 * 17 + side * 19 + style * 13 + (floors == 8 ? 13 : 0), 23);
                if (v < 5) {
                    // On the first floor, even v picks one fixed block. Otherwise the replacement
                    // depends on the wall style.
                    Block replacement = y <= 3 && v % 2 == 0 ? Blocks.f_50223_ :
                            style == 0 ? Blocks.f_50122_ : style == 1 ? Blocks.f_50224_ : Blocks.f_50076_;
                    result.add(new Cell(x, y, z, replacement.m_49966_()));
                }
            }
        }
        // The result is an immutable copy, so callers cannot change the list.
        return List.copyOf(result);
    }

    public static void apply(StructurePlacer field, int floors, BlockState wall) {
        // The current cell is compared by block, and only a match is replaced.
        for (Cell cell : cells(floors, wall)) if (field.get(cell.x(), cell.y(), cell.z()).m_60713_(wall.m_60734_()))
            field.set(cell.x(), cell.y(), cell.z(), cell.replacement());
    }

    public record Cell(int x, int y, int z, BlockState replacement) { }
}
