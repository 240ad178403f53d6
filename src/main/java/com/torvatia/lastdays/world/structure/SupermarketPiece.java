/*
 * Builds the supermarket in local coordinates from 0 to 37 on x and 0 to 25 on z, with a layer at
 * y -1 and a parking apron at negative z in front of the wall at z 0. place checks the volume,
 * lays the floor, shell and roof, and then runs placeStorefront and placeInterior. Both helpers
 * run after the shell exists, because they cut openings into its walls.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

/** Large supermarket: parking strip, broad storefront, aisle racks and a back storeroom. */
public final class SupermarketPiece implements StructurePiece {
    private static final int WIDTH = 38;
    private static final int HEIGHT = 8;
    private static final int DEPTH = 26;

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        if (!placer.hasClearVolume(WIDTH, HEIGHT + 1, DEPTH)) {
            return false;
        }

        placer.box(0, -1, 0, WIDTH - 1, -1, DEPTH - 1, StructureBlocks.modBlock("block_asphalt0"));

        placer.box(0, 0, 0, WIDTH - 1, 0, DEPTH - 1, Blocks.f_50470_.m_49966_());
        placer.hollowBox(0, 1, 0, WIDTH - 1, 5, DEPTH - 1,
                Blocks.f_50076_.m_49966_(), Blocks.f_50016_.m_49966_());
        // Empties the inside from y 1 to 4 once the shell is placed.
        placer.clear(1, 1, 1, WIDTH - 2, 4, DEPTH - 2);
    placer.box(0, 6, 0, WIDTH - 1, 6, DEPTH - 1, Blocks.f_50222_.m_49966_());
    placeStorefront(placer);
    placeInterior(placer, random);
        return true;
    }

    private static void placeStorefront(StructurePlacer placer) {
        placer.box(4, 2, 0, 14, 4, 0, Blocks.f_50058_.m_49966_());
        placer.box(23, 2, 0, 33, 4, 0, Blocks.f_50058_.m_49966_());
        // The entrance is a 4-wide, 2-high gap at x 17 to 20, between the two storefront bands.
        placer.clear(17, 1, 0, 20, 2, 0);
        // The parking strip covers z -7 to -1 and x 3 to 34.
        placer.box(3, -1, -7, 34, -1, -1, StructureBlocks.modBlock("block_asphalt0"));
        // Places a mark every 6 blocks along z -4: x 5, 11, 17, 23 and 29. The next step, 35,
        // fails the x < 35 bound.
        for (int x = 5; x < WIDTH - 3; x += 6) {
            placer.set(x, -1, -4, StructureBlocks.modBlock("block_asphalt4"));
        }
    }

    private static void placeInterior(StructurePlacer placer, RandomSource random) {
        // Four aisles at z 6, 10, 14 and 18. Each is two blocks high from x 5 to 30, with shelving
        // one block further along z at x 6, 12, 18 and 24.
        for (int z = 6; z <= 18; z += 4) {
            placer.box(5, 1, z, WIDTH - 8, 2, z, Blocks.f_50705_.m_49966_());
            for (int x = 6; x <= WIDTH - 9; x += 6) {
                placer.set(x, 1, z + 1, StructureBlocks.modBlock("block_shelving"));
            }
        }
        // The storeroom shell spans x 27 to 35 and z 20 to 24. The clear at x 27 opens a 2-high
        // doorway in its low-x wall at z 22 to 23.
        placer.hollowBox(WIDTH - 11, 1, 20, WIDTH - 3, 4, DEPTH - 2,
                Blocks.f_50222_.m_49966_(), Blocks.f_50016_.m_49966_());
        placer.clear(WIDTH - 10, 1, 21, WIDTH - 4, 3, DEPTH - 3);
        placer.clear(WIDTH - 11, 1, 22, WIDTH - 11, 2, DEPTH - 3);
        placer.set(WIDTH - 7, 1, 22, StructureBlocks.placement("food_market_crate"));
        placer.set(WIDTH - 5, 1, 22, StructureBlocks.modBlock("block_fridge"));
        placer.set(WIDTH - 3, 1, 22, StructureBlocks.modBlock("block_rack"));
        // A one-high row across z 2 to 3 and x 10 to 26, just inside the storefront.
        placer.box(10, 1, 2, WIDTH - 12, 1, 3, Blocks.f_50705_.m_49966_());
    }
}
