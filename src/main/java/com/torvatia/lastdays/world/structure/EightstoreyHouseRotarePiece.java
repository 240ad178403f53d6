/*
 * Places an apartment block by delegating to ApartmentBlockPiece built with 8 and true, and
 * returns its result.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class EightstoreyHouseRotarePiece implements StructurePiece {
    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        return new ApartmentBlockPiece(8, true).place(placer, random);
    }
}
