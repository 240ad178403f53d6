/*
 * Builds pieces of an underground metro layout by writing block states at offsets through a
 * StructurePlacer: an entrance with a stair shaft, a hall, a station, straight tunnels along z or
 * x, and tunnel variants with a side stash room. Each piece first lays a solid STONE_BRICKS volume
 * and then carves AIR and details into it, so the order of calls inside a method matters.
 * placeLine and placeLineStash delegate to the z-axis versions. The x-axis versions repeat the
 * same layout with every x and z offset swapped. Every piece method returns true.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.DungeonStores;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

final class LegacyMetroPieces {
    private static final BlockState STONE_BRICKS = Blocks.f_50222_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private LegacyMetroPieces() {
    }

    static boolean placeInput(StructurePlacer placer) {
        // Clears a 9x9 column from y 0 to 8, then fills the nine layers below it solid so the
        // shaft has a shell to be carved from.
        placer.box(-4, 0, -4, 4, 8, 4, AIR);
        placer.box(-4, -9, -4, 4, -1, 4, STONE_BRICKS);
        // Walls on three sides (z -2, z 2, x -3) for y 0 to 3, leaving the +x side open; the slab
        // at y 4 roofs it.
        for (int y = 0; y < 4; y++) {
            placer.box(-3, y, -2, 3, y, -2, STONE_BRICKS);
            placer.box(-3, y, 2, 3, y, 2, STONE_BRICKS);
            placer.box(-3, y, -2, -3, y, 2, STONE_BRICKS);
        }
        placer.box(-2, 4, -1, 3, 4, 1, STONE_BRICKS);
        // Carves the shaft before the stairs go in, so the stairs are not overwritten by this AIR
        // box.
        placer.box(-2, -6, -1, 3, -1, 1, AIR);
        // Each step moves one east and one up: i 0 puts a three-wide stair row at x -2, y -6, and
        // i 5 puts one at x 3, y -1, just under the entrance floor.
        for (int i = 0; i < 6; i++) {
            for (int z = -1; z <= 1; z++) {
                placer.set(-2 + i, -6 + i, z, stair(Direction.EAST, false));
            }
        }
        // Opens a landing west of the lowest step, from y -6 to -3.
        placer.box(-4, -6, -1, -3, -3, 1, AIR);
        return true;
    }

    static boolean placeHall(StructurePlacer placer) {
        // Solid block from x -13 to 4; the corridor carved next runs one block further to x 5 so
        // it breaks through the piece's +x face.
        placer.box(-13, 0, -4, 4, 8, 4, STONE_BRICKS);
        placer.box(-13, 4, -2, 5, 7, 2, AIR);
        // Partition at x 0: solid blocks at z -2, 0 and 2 with east-facing fence gates at z -1 and
        // 1, and f_50132_ blocks above them.
        placer.set(0, 4, 0, STONE_BRICKS);
        placer.set(0, 4, -2, STONE_BRICKS);
        placer.set(0, 4, 2, STONE_BRICKS);
        placer.set(0, 4, -1, Blocks.f_50192_.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.EAST));
        placer.set(0, 4, 1, Blocks.f_50192_.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.EAST));
        placer.box(0, 5, 0, 0, 7, 0, Blocks.f_50132_.m_49966_());
        placer.set(0, 7, -1, Blocks.f_50132_.m_49966_());
        placer.set(0, 7, 1, Blocks.f_50132_.m_49966_());
        placer.box(0, 5, -2, 0, 7, -2, Blocks.f_50132_.m_49966_());
        placer.box(0, 5, 2, 0, 7, 2, Blocks.f_50132_.m_49966_());
        // A second wall at x -7 with a 3x3 opening (z -1 to 1, y 4 to 6) carved out of it.
        placer.box(-7, 4, -2, -7, 7, 2, STONE_BRICKS);
        placer.box(-7, 4, -1, -7, 6, 1, AIR);
        return true;
    }

    static boolean placeStation(StructurePlacer placer) {
        // Shell spans x -13 to 4 and z -18 to 17; the opening at x 4, z -2 to 2 matches the width
        // of the hall corridor.
        placer.box(-13, 0, -18, 4, 8, 17, STONE_BRICKS);
        placer.box(4, 3, -2, 4, 6, 2, AIR);
        placer.box(-12, 3, -17, 3, 7, 16, AIR);
        // A deeper strip from x -6 to -2 drops the floor to y 2 for the track bed.
        placer.box(-6, 2, -17, -2, 7, 16, AIR);

        // z runs -17 to 16, the same span as the carved interior; each slice has blocks at x -4 (y
        // 2 and 3) and stairs on both sides facing each other.
        for (int z = -17; z < 17; z++) {
            placer.set(-4, 2, z, Blocks.f_49994_.m_49966_());
            placer.set(-4, 3, z, Blocks.f_50156_.m_49966_());
            placer.set(-5, 2, z, stair(Direction.EAST, false));
            placer.set(-3, 2, z, stair(Direction.WEST, false));
        }

        // i takes 0, 9, 18 and 27, giving pillars at z 13, 4, -5 and -14 on both x -1 and x -7,
        // each with bottom-half stairs at y 3 and top-half stairs at y 7 on either z side.
        for (int i = 0; i < 36; i += 9) {
            int z = (-i) + 13;
            placer.set(-1, 3, z - 1, stair(Direction.SOUTH, false));
            placer.set(-1, 3, z + 1, stair(Direction.NORTH, false));
            placer.set(-7, 3, z - 1, stair(Direction.SOUTH, false));
            placer.set(-7, 3, z + 1, stair(Direction.NORTH, false));
            placer.set(-1, 7, z - 1, stair(Direction.SOUTH, true));
            placer.set(-1, 7, z + 1, stair(Direction.NORTH, true));
            placer.set(-7, 7, z - 1, stair(Direction.SOUTH, true));
            placer.set(-7, 7, z + 1, stair(Direction.NORTH, true));
            placer.box(-1, 3, z, -1, 7, z, STONE_BRICKS);
            placer.box(-7, 3, z, -7, 7, z, STONE_BRICKS);
        }

        // Two ten-block runs at x -8: z 13 down to 4 and z -5 down to -14, each running from one
        // pillar position to the next.
        for (int i = 0; i < 10; i++) {
            placer.box(-8, 3, 13 - i, -8, 7, 13 - i, Blocks.f_50274_.m_49966_());
            placer.box(-8, 3, -5 - i, -8, 7, -5 - i, Blocks.f_50274_.m_49966_());
        }

        // Two plank boxes against the +x wall, then hollowed at x 3, y 3 to 4, leaving a shell on
        // the x 2 side and on one z end of each box.
        placer.box(2, 3, 5, 3, 5, 8, StructureBlocks.modBlock("block_planks"));
        placer.box(2, 3, 10, 3, 5, 13, StructureBlocks.modBlock("block_planks"));
        placer.box(3, 3, 6, 3, 4, 8, AIR);
        placer.box(3, 3, 11, 3, 4, 13, AIR);
        return true;
    }

    static boolean placeLine(StructurePlacer placer) {
        return placeLineZ(placer);
    }

    static boolean placeLineStash(StructurePlacer placer) {
        return placeLineStashZ(placer);
    }

    static boolean placeLineZ(StructurePlacer placer) {
        // Tunnel from z 0 to 39 inclusive, forty slices long.
        placeTunnelZ(placer, 0, 39);
        return true;
    }

    static boolean placeLineX(StructurePlacer placer) {
        placeTunnelX(placer, 0, 39);
        return true;
    }

    static boolean placeLineStashZ(StructurePlacer placer) {
        // The tunnel is built first; the room's wall at x 3 to 4 is then cut through for the
        // doorway.
        placeLineZ(placer);
        // Room shell x 4 to 18, z 15 to 29, y 0 to 5, with interior x 5 to 17, z 16 to 28, y 1 to
        // 4.
        placer.box(4, 0, 15, 18, 5, 29, STONE_BRICKS);
        placer.box(5, 1, 16, 17, 4, 28, AIR);
        // Two-wide doorway at z 22 to 23 through the tunnel's x 3 wall and the room's x 4 wall,
        // with west-facing stairs just inside.
        placer.box(3, 2, 22, 4, 3, 23, AIR);
        placer.set(5, 1, 22, stair(Direction.WEST, false));
        placer.set(5, 1, 23, stair(Direction.WEST, false));
        placer.setLoot(16, 1, 26, StructureBlocks.placement("utility_crate"), "lastdays:storage/sewer_armory");
        placer.setLoot(16, 1, 18, StructureBlocks.placement("medical_cabinet"), "lastdays:storage/sewer_medical");
        placer.box(7, 1, 27, 14, 2, 27, Blocks.f_50183_.m_49966_());
        placer.set(7, 1, 18, Blocks.f_50091_.m_49966_());
        placer.set(8, 4, 18, Blocks.f_50681_.m_49966_());
        // The crate's world position is the first argument of both mark calls; the first call also
        // passes it as the marked position, the second passes the cabinet's, and both share
        // corners a and b.
        BlockPos root = placer.at(16, 1, 26);
        BlockPos a = placer.at(8, 1, 20);
        BlockPos b = placer.at(14, 1, 24);
        DungeonStores.mark(placer, root, root, a, b);
        DungeonStores.mark(placer, root, placer.at(16, 1, 18), a, b);
        return true;
    }

    static boolean placeLineStashX(StructurePlacer placer) {
        // Same room as placeLineStashZ with x and z swapped, and stairs facing NORTH instead of
        // WEST.
        placeLineX(placer);
        placer.box(15, 0, 4, 29, 5, 18, STONE_BRICKS);
        placer.box(16, 1, 5, 28, 4, 17, AIR);
        placer.box(22, 2, 3, 23, 3, 4, AIR);
        placer.set(22, 1, 5, stair(Direction.NORTH, false));
        placer.set(23, 1, 5, stair(Direction.NORTH, false));
        placer.setLoot(26, 1, 16, StructureBlocks.placement("utility_crate"), "lastdays:storage/sewer_armory");
        placer.setLoot(18, 1, 16, StructureBlocks.placement("medical_cabinet"), "lastdays:storage/sewer_medical");
        placer.box(27, 1, 7, 27, 2, 14, Blocks.f_50183_.m_49966_());
        placer.set(18, 1, 7, Blocks.f_50091_.m_49966_());
        placer.set(18, 4, 8, Blocks.f_50681_.m_49966_());
        BlockPos root = placer.at(26, 1, 16);
        BlockPos a = placer.at(20, 1, 8);
        BlockPos b = placer.at(24, 1, 14);
        DungeonStores.mark(placer, root, root, a, b);
        DungeonStores.mark(placer, root, placer.at(18, 1, 16), a, b);
        return true;
    }

    static void placeTunnelZ(StructurePlacer placer, int z1, int z2) {
        // Endpoints are ordered first, so callers may pass them either way round and the loops
        // still run.
        int min = Math.min(z1, z2);
        int max = Math.max(z1, z2);
        // Shell 7 wide and 6 tall; the carved interior is 5 wide (x -2 to 2) and 4 tall (y 1 to
        // 4).
        placer.box(-3, 0, min, 3, 5, max, STONE_BRICKS);
        placer.box(-2, 1, min, 2, 4, max, AIR);
        // Each slice gets bottom stairs at x -2 to 2 except x 0, top-half stairs at the ceiling
        // edges, and blocks at x 0 on y 1 and 2.
        for (int z = min; z <= max; z++) {
            placer.set(-2, 1, z, stair(Direction.WEST, false));
            placer.set(-2, 4, z, stair(Direction.WEST, true));
            placer.set(-1, 1, z, stair(Direction.EAST, false));
            placer.set(0, 1, z, Blocks.f_49994_.m_49966_());
            placer.set(0, 2, z, Blocks.f_50156_.m_49966_());
            placer.set(1, 1, z, stair(Direction.WEST, false));
            placer.set(2, 1, z, stair(Direction.EAST, false));
            placer.set(2, 4, z, stair(Direction.EAST, true));
        }
    }

    /**
     * Same cross-section as placeTunnelZ turned onto the x axis: WEST becomes NORTH and EAST
     * becomes SOUTH.
     */
    static void placeTunnelX(StructurePlacer placer, int x1, int x2) {
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
        placer.box(min, 0, -3, max, 5, 3, STONE_BRICKS);
        placer.box(min, 1, -2, max, 4, 2, AIR);
        for (int x = min; x <= max; x++) {
            placer.set(x, 1, -2, stair(Direction.NORTH, false));
            placer.set(x, 4, -2, stair(Direction.NORTH, true));
            placer.set(x, 1, -1, stair(Direction.SOUTH, false));
            placer.set(x, 1, 0, Blocks.f_49994_.m_49966_());
            placer.set(x, 2, 0, Blocks.f_50156_.m_49966_());
            placer.set(x, 1, 1, stair(Direction.NORTH, false));
            placer.set(x, 1, 2, stair(Direction.SOUTH, false));
            placer.set(x, 4, 2, stair(Direction.SOUTH, true));
        }
    }

    /**
     * Returns the f_50194_ default state with its StairBlock direction property set, and its half
     * property set to TOP when top is true.
     */
    private static BlockState stair(Direction direction, boolean top) {
        BlockState state = Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, direction);
        return top ? state.m_61124_(StairBlock.f_56842_, Half.TOP) : state;
    }
}
