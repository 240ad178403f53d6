/*
 * Delegates placement to LegacyMetroPieces.placeLine, ignores the random source and returns that
 * call's result.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class MetroLinePiece implements StructurePiece {
    @Override public boolean place(StructurePlacer placer, RandomSource random) { return LegacyMetroPieces.placeLine(placer); }
}
