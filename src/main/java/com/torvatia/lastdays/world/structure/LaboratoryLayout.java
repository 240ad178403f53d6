/*
 * Fixed block positions for an underground laboratory, given relative to an origin, with a range
 * test for whether a point lies in its volume. ENTRANCE and ANCHOR sit 19 above FLOOR, while
 * SAMPLE, ANTIDOTE and every guard sit at FLOOR + 1.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class LaboratoryLayout {
    public static final int FLOOR = -18;
    public static final BlockPos ENTRANCE = new BlockPos(8, FLOOR + 19, 2);
    public static final BlockPos ANCHOR = new BlockPos(3, FLOOR + 19, 8);
    public static final BlockPos SAMPLE = new BlockPos(4, FLOOR + 1, 53);
    public static final BlockPos ANTIDOTE = new BlockPos(10, FLOOR + 1, 53);
    public static final int VERSION = 2;
    /**
     * Equals the count of hand-placed points that open the guard list.
     */
    public static final int LEGACY_GUARDS = 8;
    // The eight legacy guards, two per cell of a 3x3 grid, and two more on the east side.
    public static final List<BlockPos> GUARDS = guards();

    /**
     * The 3x3 grid steps by 28 from row 24 and column 46. For example, row 24 and column 46 give
     * (52, FLOOR+1, 30) and (58, FLOOR+1, 36). With the 8 fixed points and 2 east points, that
     * makes 28 guards in an unmodifiable list.
     */
    private static List<BlockPos> guards() {
        List<BlockPos> points = new ArrayList<>(List.of(new BlockPos(4, FLOOR + 1, 28), new BlockPos(12, FLOOR + 1, 33),
            new BlockPos(26, FLOOR + 1, 27), new BlockPos(36, FLOOR + 1, 34),
            new BlockPos(35, FLOOR + 1, 44), new BlockPos(27, FLOOR + 1, 52),
            new BlockPos(12, FLOOR + 1, 44), new BlockPos(3, FLOOR + 1, 48)));
        // Two points inside each grid cell, offset from the cell corner.
        for (int row : new int[] {24, 52, 80}) {
            for (int column : new int[] {46, 74, 102}) {
                points.add(new BlockPos(column + 6, FLOOR + 1, row + 6));
                points.add(new BlockPos(column + 12, FLOOR + 1, row + 12));
            }
        }
        points.add(new BlockPos(110, FLOOR + 1, 28));
        points.add(new BlockPos(110, FLOOR + 1, 84));
        return List.copyOf(points);
    }

    private LaboratoryLayout() {}

    public static boolean inside(BlockPos origin, BlockPos point) {
        // Each axis is checked against the origin. m_123342_ must lie from origin-20 inclusive to
        // origin-8 exclusive, m_123341_ from -1 to +122, and m_123343_ from +20 to +112, all
        // inclusive except that one upper bound.
        return point.m_123342_() < origin.m_123342_() - 8 && point.m_123342_() >= origin.m_123342_() - 20 && point.m_123341_() >= origin.m_123341_() - 1 && point.m_123341_() <= origin.m_123341_() + 122 && point.m_123343_() >= origin.m_123343_() + 20 && point.m_123343_() <= origin.m_123343_() + 112;
    }
}
