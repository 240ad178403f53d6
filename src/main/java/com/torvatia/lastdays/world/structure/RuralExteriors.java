/*
 * Adds outdoor surroundings around rural buildings, using the same local coordinates as the piece
 * that calls them. house sets ground strips at y -1, a courtyard chosen from style, and a fence
 * line with a gate on the east side. shop lays its ground, fixtures and a bin, and clears the side
 * opening as its last step.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;

/** Exterior yard and ground kits for rural houses and shops. */
final class RuralExteriors {
    private RuralExteriors() {
    }

    static void house(StructurePlacer placer, int style) {
        placer.box(3, -1, -1, 13, -1, -1, Blocks.f_49994_.m_49966_());
        placer.box(3, -1, 9, 13, -1, 9, Blocks.f_49994_.m_49966_());
        placer.box(11, -1, 0, 13, -1, 9, Blocks.f_50440_.m_49966_());
        // floorMod keeps the index in 0..2 even for a negative style: style -1 gives 2 and style 4
        // gives 1. Use therefore needs at least three constants.
        VillageCourtyards.Use use = VillageCourtyards.Use.values()[Math.floorMod(style, 3)];
        VillageCourtyards.place(placer, new VillageCourtyards.Yard(11, 1, 3, use));
        // The line covers x 14, z 0..8, and the gate set next replaces the block at z 7.
        for (int z = 0; z < 9; z++) {
            placer.set(14, 0, z, Blocks.f_50479_.m_49966_());
        }
        placer.set(14, 0, 7, Blocks.f_50474_.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.EAST));
        placer.set(12, 0, 8, Blocks.f_50051_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
    }

    static void shop(StructurePlacer placer) {
        placer.box(13, -1, 0, 16, -1, 10, Blocks.f_49994_.m_49966_());
        placer.box(10, -1, 11, 16, -1, 11, Blocks.f_50546_.m_49966_());
        placer.box(16, 0, 1, 16, 0, 9, Blocks.f_50274_.m_49966_());
        placer.box(13, 0, 7, 14, 0, 8, Blocks.f_50741_.m_49966_());
        placer.set(13, 1, 7, Blocks.f_50618_.m_49966_());
        placer.set(15, 0, 2, StructureBlocks.modBlock("block_trash_bin"));
        // The clear comes last, so it also removes anything the earlier boxes put at x 10..11, y
        // 1..3, z 11.
        placer.clear(10, 1, 11, 11, 3, 11); // side opening stays clear
    }
}
