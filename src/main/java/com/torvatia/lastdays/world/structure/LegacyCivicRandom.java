/*
 * Runs the police or hospital legacy layout into a Shadow placer that records block writes in
 * memory. It then runs RuinedStructurePass.applyLegacyCivic on that shadow with the caller's
 * random, so the random source advances by as much as that pass draws. Shadow delegates position
 * mapping, write acceptance, volume checks and unrecorded reads to the real placer. Every offset
 * copy shares one block map and one cleaned-column set.
 */
package com.torvatia.lastdays.world.structure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Replays legacy civic placement into a shadow placer so the damage pass consumes its random values. */
final class LegacyCivicRandom {

    static void consume(CivicBuildingPiece.Kind kind, StructurePlacer real, RandomSource random) {
        Shadow shadow = new Shadow(real, new HashMap<>(), new HashSet<>());
        if (kind == CivicBuildingPiece.Kind.POLICE) LegacyUrbanPieces.placePoliceStation(shadow);
        else if (kind == CivicBuildingPiece.Kind.HOSPITAL) LegacyUrbanPieces.placeHospital(shadow);
        else return;
        RuinedStructurePass.applyLegacyCivic(kind, shadow, random);
    }

    private static final class Shadow extends StructurePlacer {
        private final StructurePlacer source;
        private final Map<BlockPos, BlockState> blocks;
        private final Set<BlockPos> cleaned;

        Shadow(StructurePlacer source, Map<BlockPos, BlockState> blocks, Set<BlockPos> cleaned) {
            super(null, source.at(0,0,0));
            this.source = source; this.blocks = blocks; this.cleaned = cleaned;
        }
        @Override public StructurePlacer offset(int x, int y, int z) {
            return new Shadow(source.offset(x,y,z), blocks, cleaned);
        }
        @Override public boolean hasClearVolume(int w, int h, int d) {
            return source.hasClearVolume(w,h,d);
        }
        @Override public void set(int x, int y, int z, BlockState state) {
            // Drops writes the source does not accept and records the rest at the source's world
            // position.
            if (!source.acceptsWrite(x,y,z)) return;
            BlockPos at = source.at(x,y,z);
            // Above the clipped placer's cleanup base, the first write of a state that fails
            // m_60795_ in a given column (keyed by x and z with y set to 0) first fills y
            // base..base + 48, 49 entries, with one fixed state. Only then is the written state
            // stored, so it survives the fill. Later writes in the same column skip the fill.
            if (source instanceof ClippedStructurePlacer clipped && !state.m_60795_()
                    && at.m_123342_() >= clipped.shadowCleanupBaseY()) {
                BlockPos column = new BlockPos(at.m_123341_(),0,at.m_123343_());
                if (cleaned.add(column))
                    for (int yy = clipped.shadowCleanupBaseY();
                         yy <= clipped.shadowCleanupBaseY()+48; yy++)
                        blocks.put(new BlockPos(at.m_123341_(),yy,at.m_123343_()), Blocks.f_50016_.m_49966_());
            }
            blocks.put(at, state);
        }
        /**
         * Recorded writes take priority; other positions are read from the source placer.
         */
        @Override public BlockState get(int x, int y, int z) {
            return blocks.getOrDefault(source.at(x,y,z), source.get(x,y,z));
        }
    }
}
