/*
 * Builds an underground shelter: a small hut whose floor opens onto a ladder shaft into a walled
 * room below. place checks for clear space, then carves the rooms before the entrance, since shell
 * rewrites every cell of its box and would otherwise seal the shaft and wipe the ladder.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public final class ShelterPiece implements StructurePiece {
    private static final int WIDTH = 20, HEIGHT = 5, DEPTH = 18;

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Returns false before any block is set.
        if (!placer.hasClearVolume(8, 4, 8)) return false;
        placeShelterRooms(placer, random);
        placeEntrance(placer);
        return true;
    }

    private static void placeEntrance(StructurePlacer placer) {
        placer.box(0, -1, 0, 7, -1, 7, Blocks.f_50222_.m_49966_());
        shell(placer, 1, 0, 1, 6, 3, 6);
        placer.clear(3, 0, 1, 4, 2, 1);
        // Cuts the 2x2 shaft from room floor level (y -8) up through the hut floor and the room
        // ceiling at y -4.
        placer.clear(3, -8, 3, 4, 1, 4);
        placer.box(2, -8, 3, 2, 1, 3, Blocks.f_50222_.m_49966_());
        // Ten rungs facing east, backed by the solid column at x 2.
        for (int y = -8; y <= 1; y++) placer.set(3, y, 3, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.EAST));
        // Trapdoors close the shaft opening everywhere except the ladder column
        BlockState cover = Blocks.f_50216_.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP);
        for (int x = 3; x <= 4; x++) for (int z = 3; z <= 4; z++) if (x != 3 || z != 3) placer.set(x, 0, z, cover);
    }

    private static void placeShelterRooms(StructurePlacer placer, RandomSource random) {
        int y = -9;
        // The room is 20 by 18 blocks, with its floor at y -9 and its ceiling at y -4.
        shell(placer, -6, y, -5, 13, y + 5, 12);
        // The partition at z 2 stops at y -6, one block under the ceiling; the shaft lands south
        // of it.
        placer.box(-5, y, 2, 12, y + 3, 2, Blocks.f_50222_.m_49966_());
        placer.clear(2, y + 1, 2, 4, y + 2, 2);
        placer.box(-4, y + 1, -3, 0, y + 1, -1, Blocks.f_50705_.m_49966_());
        placer.box(7, y + 1, -3, 11, y + 1, -1, Blocks.f_50705_.m_49966_());
        placer.box(-4, y + 1, 5, 11, y + 1, 7, Blocks.f_50705_.m_49966_());
        placer.set(-3, y + 1, 6, StructureBlocks.placement("shelter_cache"));
        placer.set(1, y + 1, 6, StructureBlocks.placement("medical_cabinet"));
        placer.set(6, y + 1, 6, StructureBlocks.placement("utility_crate"));
        placer.set(10, y + 1, 6, StructureBlocks.placement("military_armory"));
        placer.set(-4, y + 1, -4, Blocks.f_50094_.m_49966_());
        placer.set(11, y + 1, -4, Blocks.f_50091_.m_49966_());
    }

    /**
     * Rewrites every cell of the inclusive box: faces and the backing column get the shell block,
     * the rest air. For 1,0,1..6,3,6 that is 144 cells, 32 of them inside the faces.
     */
    private static void shell(StructurePlacer placer, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            boolean edge = x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ;
            // Solid column behind the entrance ladder
            boolean backing = x == 2 && z == 3 && y >= -8 && y <= 1;
            placer.set(x, y, z, !edge && !backing ? Blocks.f_50016_.m_49966_() : Blocks.f_50222_.m_49966_());
        }
    }
}
