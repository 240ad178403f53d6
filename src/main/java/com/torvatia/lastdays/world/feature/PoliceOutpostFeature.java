/*
 * Places a PoliceOutpostPiece through PieceFeature only when m_188503_(1000) on the context's
 * random source returns below 320; that same source then drives the piece's own placement.
 */
package com.torvatia.lastdays.world.feature;

import com.torvatia.lastdays.world.structure.PoliceOutpostPiece;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class PoliceOutpostFeature extends PieceFeature {
    private static final int ROLL = 320;

    public PoliceOutpostFeature() {
        super(PoliceOutpostPiece::new);
    }

    @Override
    protected boolean shouldPlace(FeaturePlaceContext<NoneFeatureConfiguration> context, RandomSource random) {
        return random.m_188503_(1000) < ROLL;
    }
}
