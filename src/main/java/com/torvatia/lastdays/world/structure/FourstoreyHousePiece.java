/*
 * Places an apartment block by delegating to ApartmentBlockPiece built with 4 and false, and
 * returns its result.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class FourstoreyHousePiece implements StructurePiece {
    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        return new ApartmentBlockPiece(4, false).place(placer, random);
    }
}
