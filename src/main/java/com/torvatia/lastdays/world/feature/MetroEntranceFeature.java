/*
 * Places a MetroEntrancePiece through PieceFeature only when m_188503_(1000) on the context's
 * random source returns below 390; that same source then drives the piece's own placement.
 */
package com.torvatia.lastdays.world.feature;

import com.torvatia.lastdays.world.structure.MetroEntrancePiece;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class MetroEntranceFeature extends PieceFeature {
    private static final int ROLL = 390;

    public MetroEntranceFeature() {
        super(MetroEntrancePiece::new);
    }

    @Override
    protected boolean shouldPlace(FeaturePlaceContext<NoneFeatureConfiguration> context, RandomSource random) {
        return random.m_188503_(1000) < ROLL;
    }
}
