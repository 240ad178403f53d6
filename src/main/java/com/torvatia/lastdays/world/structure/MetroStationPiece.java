/*
 * Delegates placement to LegacyMetroPieces.placeStation, ignores the random source and returns
 * that call's result.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class MetroStationPiece implements StructurePiece {
    @Override public boolean place(StructurePlacer placer, RandomSource random) { return LegacyMetroPieces.placeStation(placer); }
}
