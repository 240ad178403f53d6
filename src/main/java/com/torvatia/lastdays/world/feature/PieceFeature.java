/*
 * Shared base for features that build one StructurePiece at the centre of the origin's chunk.
 * Placement runs createRandom, shouldPlace and createPiece, then piece.place through a
 * StructurePlacer. It calls RuinedStructurePass only when the piece reports success. Subclasses
 * override the hooks to change the gate, the piece or the random source. One RandomSource is
 * threaded through every step, so draws made in shouldPlace shift those the piece sees.
 */
package com.torvatia.lastdays.world.feature;

import com.torvatia.lastdays.world.structure.RuinedStructurePass;
import com.torvatia.lastdays.world.structure.StructurePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public abstract class PieceFeature extends Feature<NoneFeatureConfiguration> {
    private final Supplier<? extends StructurePiece> pieceFactory;

    protected PieceFeature(Supplier<? extends StructurePiece> pieceFactory) {
        super(NoneFeatureConfiguration.f_67815_);
        this.pieceFactory = pieceFactory;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        RandomSource random = createRandom(context);
        if (!shouldPlace(context, random)) {
            return false;
        }

        // Any RuntimeException from building, placing or ruining the piece makes the feature
        // return false. shouldPlace sits outside the try, so its exceptions still propagate.
        try {
            StructurePiece piece = createPiece(context, random);
            StructurePlacer placer = new StructurePlacer(context.m_159774_(), structureOrigin(context));
            boolean placed = piece.place(placer, random);
            if (placed) {
                RuinedStructurePass.applyIfSupported(piece, placer, random);
            }
            return placed;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Centre of the origin's chunk, at the origin's height.
    protected BlockPos structureOrigin(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Shifting right by 4 floors the division by 16. For example, x = -5 gives chunk -1 and
        // origin x -8, while x = 37 gives chunk 2 and origin x 40.
        int chunkX = context.m_159777_().m_123341_() >> 4;
        int chunkZ = context.m_159777_().m_123343_() >> 4;
        return new BlockPos((chunkX << 4) + 8, context.m_159777_().m_123342_(), (chunkZ << 4) + 8);
    }

    protected RandomSource createRandom(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        return context.m_225041_();
    }

    protected StructurePiece createPiece(FeaturePlaceContext<NoneFeatureConfiguration> context, RandomSource random) {
        return this.pieceFactory.get();
    }

    protected boolean shouldPlace(FeaturePlaceContext<NoneFeatureConfiguration> context, RandomSource random) {
        return true;
    }
}
