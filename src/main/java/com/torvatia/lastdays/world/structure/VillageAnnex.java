/*
 * Builds a small annex room at placer x 6 to 9, z 0 to 5. It lays foundation and floor layers,
 * then walls, a roof layer at y 4, openings and an east-facing door. Furniture is chosen by the
 * parity of style, and a suitcase cache goes in last.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class VillageAnnex {
    private VillageAnnex() {
    }

    static void place(StructurePlacer placer, int style) {
        BlockState wall = (style % 2 == 0 ? Blocks.f_50076_ : Blocks.f_50741_).m_49966_();
        placer.box(7, -1, 0, 9, -1, 5, Blocks.f_50652_.m_49966_());
        placer.box(7, 0, 0, 9, 0, 5, Blocks.f_50741_.m_49966_());
        placer.hollowBox(6, 1, 0, 9, 3, 5, wall, Blocks.f_50016_.m_49966_());
        // Runs after hollowBox so the interior is emptied; the sets and clears that follow then
        // cut into the finished walls.
        placer.clear(7, 1, 1, 8, 3, 4);
        placer.box(6, 4, 0, 9, 4, 5, Blocks.f_50745_.m_49966_());
        placer.set(9, 2, 2, Blocks.f_50185_.m_49966_());
        placer.set(8, 2, 0, Blocks.f_50185_.m_49966_());
        placer.clear(5, 1, 2, 5, 2, 4);
        placer.clear(6, 1, 3, 6, 2, 3);
        RuralFixtures.door(placer, 6, 1, 3, Direction.EAST);
        // Agrees with the wall choice above even for negative style, since style % 2 is zero
        // exactly when floorMod(style, 2) is.
        if (Math.floorMod(style, 2) == 0) {
            MilitaryInteriors.bed(placer, 7, 1, 1);
        } else {
            placer.set(7, 1, 1, Blocks.f_50091_.m_49966_());
            RuralFixtures.table(placer, 8, 1, 1);
            RuralFixtures.lamp(placer, 8, 2, 1);
        }
        RuralFixtures.cache(placer, 8, 1, 4, "block_suitcase",
                "residential_clothing", Direction.NORTH);
    }
}
