/*
 * Delegates placement to LegacyMetroPieces.placeLineStash, ignoring the random source, and reports
 * the same serviceStoresVersion generation parameter as the entrance piece.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.util.RandomSource;

public final class MetroLineStashPiece implements StructurePiece {
    @Override public Map<String, String> generationParameters() { return Map.of("serviceStoresVersion", "1"); }
    @Override public boolean place(StructurePlacer placer, RandomSource random) { return LegacyMetroPieces.placeLineStash(placer); }
}
