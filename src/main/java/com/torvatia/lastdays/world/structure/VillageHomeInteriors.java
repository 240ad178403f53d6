/*
 * Furnishes a small home interior unless purpose is "shelter_site". A layout number comes from
 * purpose, or from style when purpose is neither "hunting" nor "medical". Shared table, chair and
 * f_50681_ pieces are placed first, then the layout's cooker, caches and fixtures, and finally a
 * walkway is cleared. Every layout ends with a suitcase cache at (5, 1, 2).
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

final class VillageHomeInteriors {
    private VillageHomeInteriors() {
    }

    /**
     * A null purpose throws NullPointerException at the first equals call.
     */
    static void place(StructurePlacer placer, String purpose, int style) {
        // Shelter sites get no home furnishings.
        if (purpose.equals("shelter_site")) return;
        // hunting maps to 1 and medical to 3, which only the default branch takes. Other purposes
        // use floorMod(style, 3), so style -4 gives 2.
        int use = purpose.equals("hunting") ? 1
                : purpose.equals("medical") ? 3 : Math.floorMod(style, 3);
        placer.set(1, 1, 2, Blocks.f_50399_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.TOP));
        placer.set(2, 1, 2, StructureBlocks.facing(StructureBlocks.modBlock("block_chair"), Direction.WEST));
        placer.set(1, 2, 2, Blocks.f_50681_.m_49966_());
        switch (use) {
            case 0 -> {
                MilitaryInteriors.cache(placer, 1, 1, 1, "block_fridge", "fridge", Direction.SOUTH);
                placer.set(1, 1, 3, cooker());
                MilitaryInteriors.cache(placer, 1, 3, 3, "block_kitchen_box_1",
                        "house", Direction.EAST);
                MilitaryInteriors.cache(placer, 5, 1, 2, "block_suitcase",
                        "residential_clothing", Direction.WEST);
            }
            case 1 -> {
                placer.set(1, 1, 1, cooker());
                MilitaryInteriors.cache(placer, 1, 3, 1, "block_kitchen_box_1",
                        "house", Direction.EAST);
                placer.set(1, 1, 3, Blocks.f_50091_.m_49966_());
                MilitaryInteriors.cache(placer, 5, 1, 2, "block_suitcase",
                        "residential_clothing", Direction.WEST);
                placer.set(5, 1, 4, Blocks.f_50741_.m_49966_());
                placer.set(5, 2, 4, Blocks.f_50276_.m_49966_());
            }
            case 2 -> {
                placer.set(1, 1, 1, Blocks.f_50091_.m_49966_());
                placer.set(1, 1, 3, cooker());
                MilitaryInteriors.cache(placer, 5, 1, 2, "block_suitcase",
                        "residential_clothing", Direction.WEST);
            }
            default -> {
                MilitaryInteriors.cache(placer, 1, 1, 1, "block_medical_box",
                        "medical", Direction.SOUTH);
                placer.set(1, 1, 3, Blocks.f_50041_.m_49966_());
                MilitaryInteriors.cache(placer, 5, 1, 2, "block_suitcase",
                        "residential_clothing", Direction.WEST);
            }
        }
        // These clears run last but touch none of the cells furnished above, so they only open
        // walk space at heights 1 and 2.
        placer.clear(3, 1, 0, 3, 2, 4);
        placer.clear(4, 1, 3, 4, 2, 4);
        placer.clear(5, 1, 1, 5, 2, 1);
    }

    private static BlockState cooker() {
        return Blocks.f_50619_.m_49966_()
                .m_61124_(AbstractFurnaceBlock.f_48683_, Direction.EAST);
    }
}
