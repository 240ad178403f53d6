/*
 * Furnishes two storeys, the lower one at y 0 and the upper one at y 5, by writing states through
 * a StructurePlacer at fixed structure-relative positions. place is the only entry point and works
 * through the positions in order. It calls three helpers: shelf writes a base run and a second row
 * two blocks higher, chair writes a stair state with a facing, and bed writes both halves of a
 * bed. Two tables are written with setLoot, which ties each one to a storage loot table id.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** Furnishes the mall interior. */
final class MallInteriors {
    private MallInteriors() {}

    static void place(StructurePlacer placer) {
        /* Lower level. */
        for (int z : new int[] {2, 9}) {
            // The loop builds the same pair of runs at z 2 and z 9; the run at x 10 spans z and z
            // + 1.
            shelf(placer, 3, 0, z, 5, z, Blocks.f_50741_);
            shelf(placer, 10, 0, z, 10, z + 1, Blocks.f_50741_);
        }
        placer.set(4, 1, 3, Blocks.f_50165_.m_49966_());
        placer.set(1, 0, 9, StructureBlocks.facing(StructureBlocks.modBlock("block_fridge"), Direction.NORTH));
        placer.box(2, 1, 9, 2, 1, 10, Blocks.f_50186_.m_49966_());
        shelf(placer, 1, 0, 17, 1, 19, Blocks.f_50705_);
        placer.set(3, 1, 15, Blocks.f_50165_.m_49966_());
        placer.set(2, 0, 23, Blocks.f_50256_.m_49966_());

        shelf(placer, 28, 0, 9, 33, 9, Blocks.f_50542_);
        shelf(placer, 36, 0, 8, 36, 10, Blocks.f_50542_);
        placer.set(30, 1, 3, Blocks.f_50624_.m_49966_());
        bed(placer, 26, 0, 9, Blocks.f_50066_);
        placer.box(36, 1, 2, 36, 3, 2, Blocks.f_50542_.m_49966_());
        placer.box(36, 2, 1, 36, 2, 3, Blocks.f_50542_.m_49966_());
        placer.box(27, 0, 14, 28, 0, 16, Blocks.f_50399_.m_49966_());
        placer.box(27, 1, 14, 28, 1, 15, Blocks.f_50741_.m_49966_());
        shelf(placer, 35, 0, 21, 35, 23, Blocks.f_50705_);
        placer.box(27, 0, 22, 28, 1, 23, Blocks.f_50335_.m_49966_());

        /* Upper level. */
        for (int z : new int[] {2, 9}) {
            placer.box(3, 5, z, 5, 6, z, Blocks.f_50078_.m_49966_());
            placer.box(10, 5, z, 10, 6, z + 1, Blocks.f_50078_.m_49966_());
        }
        placer.box(1, 5, 8, 1, 6, 10, Blocks.f_50078_.m_49966_());
        placer.set(5, 6, 3, Blocks.f_50624_.m_49966_());
        placer.set(2, 6, 15, Blocks.f_50619_.m_49966_());
        placer.set(1, 5, 23, StructureBlocks.facing(StructureBlocks.modBlock("block_fridge"), Direction.EAST));
        // The table carries the house storage loot table, and the chairs at z 19 and z 21 face it
        // from both sides.
        placer.setLoot(2, 5, 20, StructureBlocks.facing(StructureBlocks.modBlock("block_table"), Direction.NORTH), "lastdays:storage/house");
        placer.set(2, 5, 19, StructureBlocks.facing(StructureBlocks.modBlock("block_chair"), Direction.SOUTH));
        placer.set(2, 5, 21, StructureBlocks.facing(StructureBlocks.modBlock("block_chair"), Direction.NORTH));
        placer.set(1, 5, 17, Blocks.f_50256_.m_49966_());
        placer.setLoot(5, 5, 23, StructureBlocks.facing(StructureBlocks.modBlock("block_kitchen_table"), Direction.NORTH), "lastdays:storage/food_market");
        shelf(placer, 28, 5, 9, 32, 9, Blocks.f_50705_);
        placer.box(29, 6, 9, 30, 6, 9, Blocks.f_50107_.m_49966_());
        placer.box(31, 6, 9, 32, 6, 9, Blocks.f_50105_.m_49966_());
        bed(placer, 35, 5, 8, Blocks.f_50027_);
        placer.set(35, 5, 2, Blocks.f_50091_.m_49966_());
        placer.set(31, 5, 23, StructureBlocks.facing(StructureBlocks.modBlock("block_sofa"), Direction.NORTH));
        // Two desk spots at x 30 and x 34, each with a block at y 6, z 15 and a chair facing north
        // one block south at y 5.
        for (int x : new int[] {30, 34}) {
            placer.set(x, 6, 15, Blocks.f_50624_.m_49966_());
            chair(placer, x, 5, 16, Direction.NORTH);
        }
        placer.box(35, 5, 21, 35, 6, 23, Blocks.f_50078_.m_49966_());
        placer.set(28, 5, 22, Blocks.f_50479_.m_49966_());
        placer.set(28, 6, 22, Blocks.f_50168_.m_49966_());
        chair(placer, 27, 5, 22, Direction.EAST);
        chair(placer, 29, 5, 22, Direction.WEST);

        // Places the same block at four x, z spots on both y 3 and y 8, eight placements in all.
        for (int y : new int[] {3, 8})
            for (int[] at : new int[][] {{8, 5}, {4, 19}, {29, 6}, {29, 19}})
                placer.set(at[0], y, at[1], Blocks.f_50386_.m_49966_());
    }

    /**
     * Writes material along y and a second row at y + 2 over the same x–z span, leaving y + 1
     * between them unwritten.
     */
    private static void shelf(StructurePlacer placer, int x, int y, int z, int lastX, int lastZ, Block material) {
        placer.box(x, y, z, lastX, y, lastZ, material.m_49966_());
        placer.box(x, y + 2, z, lastX, y + 2, lastZ, Blocks.f_50399_.m_49966_());
    }

    private static void chair(StructurePlacer placer, int x, int y, int z, Direction facing) {
        placer.set(x, y, z, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, facing));
    }

    /**
     * Both halves get the same direction value; the foot goes at z and the head at z + 1.
     */
    private static void bed(StructurePlacer placer, int x, int y, int z, Block block) {
        BlockState state = block.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH);
        placer.set(x, y, z, state.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        placer.set(x, y, z + 1, state.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }
}
