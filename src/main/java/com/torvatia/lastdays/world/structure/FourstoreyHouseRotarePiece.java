/*
 * Places an apartment block by delegating to ApartmentBlockPiece built with 4 and true, and
 * returns its result.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class FourstoreyHouseRotarePiece implements StructurePiece {
    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        return new ApartmentBlockPiece(4, true).place(placer, random);
    }
}
