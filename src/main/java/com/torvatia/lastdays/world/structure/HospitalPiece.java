/*
 * Builds the hospital by first letting LegacyCivicRandom.consume take draws from the random source
 * for the HOSPITAL kind. It then places a HOSPITAL CivicBuildingPiece with the same placer and
 * random, so the building sees the draws that follow.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;

/**
 * Больница: гражданское здание вида HOSPITAL.
 */
public final class HospitalPiece implements StructurePiece {
    @Override public boolean place(StructurePlacer placer, RandomSource random) {
        LegacyCivicRandom.consume(CivicBuildingPiece.Kind.HOSPITAL, placer, random);
        return new CivicBuildingPiece(CivicBuildingPiece.Kind.HOSPITAL).place(placer, random);
    }
}
