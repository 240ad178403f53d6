/*
 * Places an AbandonedShopPiece through PieceFeature only when m_188503_(1000) on the context's
 * random source returns below 520; that same source then drives the piece's own placement.
 */
package com.torvatia.lastdays.world.feature;

import com.torvatia.lastdays.world.structure.AbandonedShopPiece;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class AbandonedShopFeature extends PieceFeature {
    private static final int ROLL = 520;

    public AbandonedShopFeature() {
        super(AbandonedShopPiece::new);
    }

    @Override
    protected boolean shouldPlace(FeaturePlaceContext<NoneFeatureConfiguration> context, RandomSource random) {
        return random.m_188503_(1000) < ROLL;
    }
}
