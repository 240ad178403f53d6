package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

/**
 * One procedural bank, built as a civic building of kind
 * {@link CivicBuildingPiece.Kind#BANK}.
 */
public final class BankPiece implements StructurePiece {

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Each call builds a fresh BANK piece, so no state is shared between banks.
        return new CivicBuildingPiece(CivicBuildingPiece.Kind.BANK).place(placer, random);
    }
}
