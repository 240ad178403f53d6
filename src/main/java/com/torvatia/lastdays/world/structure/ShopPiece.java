/*
 * Places a shop by delegating to LegacyUrbanPieces.placeShop, without the random source.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class ShopPiece implements StructurePiece {
    @Override public boolean place(StructurePlacer placer, RandomSource random) { return LegacyUrbanPieces.placeShop(placer); }
}
