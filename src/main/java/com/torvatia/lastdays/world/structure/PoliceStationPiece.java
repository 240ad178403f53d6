/*
 * Places the police kind of CivicBuildingPiece and returns its result, after first passing the
 * same placer and random source to LegacyCivicRandom.consume.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

public final class PoliceStationPiece implements StructurePiece
{
    @Override
    public boolean place(StructurePlacer placer,RandomSource random)
    {
        LegacyCivicRandom.consume(CivicBuildingPiece.Kind.POLICE,placer,random);
        return new CivicBuildingPiece(CivicBuildingPiece.Kind.POLICE).place(placer,random);
    }
}
