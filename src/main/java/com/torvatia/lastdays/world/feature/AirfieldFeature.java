/*
 * Limits airfields to chunks whose coordinates are both multiples of 160. It then decides presence
 * and layout variant from java.util.Random instances seeded by the level's m_7328_() value, the
 * chunk coordinates and a per-purpose salt. The passed RandomSource is ignored for both choices,
 * so the same chunk always gets the same answer. Separate salts keep the variant draw independent
 * of the presence draw.
 */
package com.torvatia.lastdays.world.feature;

import com.torvatia.lastdays.world.structure.AirfieldPiece;
import com.torvatia.lastdays.world.structure.StructurePiece;

import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class AirfieldFeature extends PieceFeature {
    private static final int AIRFIELD_GRID = 160;
    private static final int AIRFIELD_CHANCE_PERCENT = 4;
    private static final long AIRFIELD_SEED = 1103867092L;
    private static final long AIRFIELD_VARIANT_SEED = 1391704020L;

    public AirfieldFeature() {
        super(AirfieldPiece::new);
    }

    // Only chunks on the grid are candidates; the roll is deterministic for the world seed and chunk.
    @Override
    protected boolean shouldPlace(FeaturePlaceContext<NoneFeatureConfiguration> context, RandomSource random) {
        int chunkX = context.m_159777_().m_123341_() >> 4;
        int chunkZ = context.m_159777_().m_123343_() >> 4;
        // floorMod keeps negative chunks on the grid: chunk -160 gives 0 and is a candidate, while
        // chunk -1 gives 159 and is not.
        if (Math.floorMod(chunkX, AIRFIELD_GRID) != 0 || Math.floorMod(chunkZ, AIRFIELD_GRID) != 0) {
            return false;
        }

        Random seeded = new Random(context.m_159774_().m_7328_()
                ^ ((long) chunkX * 341873128712L)
                ^ ((long) chunkZ * 132897987541L)
                ^ AIRFIELD_SEED);
        // nextInt(100) yields 0 to 99, so 4 of the 100 outcomes place an airfield.
        return seeded.nextInt(100) < AIRFIELD_CHANCE_PERCENT;
    }

    @Override
    protected StructurePiece createPiece(FeaturePlaceContext<NoneFeatureConfiguration> context, RandomSource random) {
        // nextInt returns 0 to VARIANTS - 1. A non-positive VARIANTS throws inside PieceFeature's
        // try, and placement then returns false.
        int variant = seededForChunk(context, AIRFIELD_VARIANT_SEED).nextInt(AirfieldPiece.VARIANTS);
        return new AirfieldPiece(variant);
    }

    private static Random seededForChunk(FeaturePlaceContext<NoneFeatureConfiguration> context, long salt) {
        int chunkX = context.m_159777_().m_123341_() >> 4;
        int chunkZ = context.m_159777_().m_123343_() >> 4;
        return new Random(context.m_159774_().m_7328_()
                ^ ((long) chunkX * 341873128712L)
                ^ ((long) chunkZ * 132897987541L)
                ^ salt);
    }
}
