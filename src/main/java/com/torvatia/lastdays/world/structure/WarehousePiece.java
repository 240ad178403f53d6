/*
 * Places a warehouse by delegating entirely to a DEPOT IndustrialBuildingPiece and returning its
 * result.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class WarehousePiece implements StructurePiece {
    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        return new IndustrialBuildingPiece(IndustrialBuildingPiece.Kind.DEPOT).place(placer, random);
    }
}
