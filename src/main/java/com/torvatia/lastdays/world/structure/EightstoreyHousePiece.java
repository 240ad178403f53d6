/*
 * Places an apartment block by delegating to ApartmentBlockPiece built with 8 and false, and
 * returns its result.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class EightstoreyHousePiece implements StructurePiece {
    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        return new ApartmentBlockPiece(8, false).place(placer, random);
    }
}
