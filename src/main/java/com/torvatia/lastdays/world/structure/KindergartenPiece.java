/*
 * Builds a fenced kindergarten lot through a StructurePlacer in one call to place, where each
 * later write replaces whatever an earlier one put at the same spot, so the order of steps decides
 * which block stays. It lays two ground layers over x 0 to 29 and z 0 to 25 and clears heights 0
 * to 5. It then raises a walled, roofed building on x 0 to 23, z 8 to 25 and furnishes its rooms,
 * then finishes the yard, paths and gates. The helpers door, bed and pave write fixed block
 * patterns. storage feeds both place and describe, and each call builds a new list.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Kindergarten building with its yard, beds and storage bins. */
public final class KindergartenPiece implements StructurePiece {

    @Override
    public boolean place(StructurePlacer p, RandomSource r) {
        // Ground goes down before the clear, which starts at height 0 and so leaves both ground
        // layers in place.
        p.box(0, -2, 0, 29, -2, 25, Blocks.f_50069_.m_49966_());
        p.box(0, -1, 0, 29, -1, 25, Blocks.f_50440_.m_49966_());
        p.clear(0, 0, 0, 29, 5, 25);

        // Replaces the height -1 ground under the building footprint only, so the yard keeps the
        // block from the layer above.
        p.box(0, -1, 8, 23, -1, 25, Blocks.f_50470_.m_49966_());

        p.box(0, 0, 8, 23, 3, 8, Blocks.f_50076_.m_49966_());
        p.box(0, 0, 25, 23, 3, 25, Blocks.f_50076_.m_49966_());

        // The front and back walls already hold z 8 and 25, so the side walls only need z 9 to 24.
        p.box(0, 0, 9, 0, 3, 24, Blocks.f_50076_.m_49966_());
        p.box(23, 0, 9, 23, 3, 24, Blocks.f_50076_.m_49966_());
        // Inner partitions at x 8 and 15 use a different block from the outer walls and split the
        // floor into west, middle and east rooms.
        for (int sx : new int[] {8, 15}) p.box(sx, 0, 9, sx, 3, 24, Blocks.f_50542_.m_49966_());
        // The z 16 walls split only the west and east rooms, and the middle room stays one space.
        p.box(1, 0, 16, 7, 3, 16, Blocks.f_50076_.m_49966_());
        p.box(16, 0, 16, 22, 3, 16, Blocks.f_50076_.m_49966_());

        // The roof sits at height 4, directly above the top wall layer at 3, and the rim at height
        // 5 runs round its four edges.
        p.box(0, 4, 8, 23, 4, 25, Blocks.f_50470_.m_49966_());
        for (int fx : new int[] {0, 23}) p.box(fx, 5, 8, fx, 5, 25, Blocks.f_50222_.m_49966_());
        p.box(0, 5, 8, 23, 5, 8, Blocks.f_50222_.m_49966_());
        p.box(0, 5, 25, 23, 5, 25, Blocks.f_50222_.m_49966_());

        for (int wx : new int[] {2, 17}) {
            p.box(wx, 1, 8, wx + 4, 2, 8, Blocks.f_50203_.m_49966_());
        }
        for (int wz : new int[] {10, 20}) {
            p.box(0, 1, wz, 0, 2, wz + 3, Blocks.f_50203_.m_49966_());
        }
        p.box(23, 1, 10, 23, 2, 13, Blocks.f_50203_.m_49966_());

        // Doors go in after the walls and partitions so they replace wall blocks. With ns set,
        // each door spans z and z+1, for example (8,13) and (8,14).
        for (int dx : new int[] {8, 15}) {
            for (int dz : new int[] {13, 21}) {
                door(p, dx, dz, Direction.EAST, true);
            }
        }
        // ns is false here, so the front door spans x 11 and 12 in the z 8 wall, at the end of the
        // path paved to x 11 to 12.
        door(p, 11, 8, Direction.NORTH, false);
        door(p, 23, 21, Direction.EAST, true);

        // Lights go at height 3, inside the top wall layer and just under the roof.
        int[][] ceilingLights = {{11, 11}, {11, 22}, {4, 11}, {19, 11}, {4, 21}, {19, 21}};
        for (int[] a : ceilingLights) p.set(a[0], 3, a[1], Blocks.f_50386_.m_49966_());

        for (int cx : new int[] {2, 19}) {
            p.box(cx, 0, 10, cx + 2, 0, 10, Blocks.f_50742_.m_49966_());
            // x walks the range cx..cx+2 of the row above, one block at z 11 each.
            for (int x = cx; x <= cx + 2; x++) {
                p.set(x, 0, 11, Blocks.f_50270_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            }
        }
        p.box(1, 0, 13, 1, 1, 15, Blocks.f_50078_.m_49966_());
        p.box(22, 0, 13, 22, 1, 15, Blocks.f_50078_.m_49966_());

        // Each block sits at height 1 on top of a z 10 row, since x 3 falls in 2..4 and x 20 in
        // 19..21.
        p.set(3, 1, 10, Blocks.f_50108_.m_49966_());
        p.set(20, 1, 10, Blocks.f_50098_.m_49966_());

        // Three x values and two z values give six beds, matching the "beds" count in describe.
        // Each bed fills z and z+1, so rows 18 to 19 and 22 to 23.
        for (int bx : new int[] {1, 3, 5}) {
            for (int bz : new int[] {18, 22}) bed(p, bx, bz);
        }
        p.box(19, 0, 18, 22, 0, 18, Blocks.f_50472_.m_49966_());
        p.set(20, 1, 18, Blocks.f_50619_.m_49966_());

        p.set(22, 0, 19, StructureBlocks.facing(StructureBlocks.modBlock("block_fridge"), Direction.WEST));
        p.set(19, 0, 24, Blocks.f_50256_.m_49966_());

        // Each bin entry passes whole to StructureBlocks.storagePlacement, and only its "at"
        // position is read here.
        for (Map<String, Object> entry : storage()) {
            int[] pos = (int[]) entry.get("at");
            p.set(pos[0], pos[1], pos[2], StructureBlocks.storagePlacement(entry));
        }

        // The border runs round the yard and along the east side of the building, with the
        // building's own walls closing the rest.
        p.box(0, 0, 0, 29, 0, 0, Blocks.f_50132_.m_49966_());
        p.box(0, 0, 1, 0, 0, 7, Blocks.f_50132_.m_49966_());
        p.box(29, 0, 1, 29, 0, 25, Blocks.f_50132_.m_49966_());
        p.box(24, 0, 25, 28, 0, 25, Blocks.f_50132_.m_49966_());

        p.box(15, -1, 2, 20, -1, 5, Blocks.f_49992_.m_49966_());
        p.box(14, 0, 2, 14, 0, 5, Blocks.f_50399_.m_49966_());
        p.box(21, 0, 2, 21, 0, 5, Blocks.f_50399_.m_49966_());
        p.box(15, 0, 1, 20, 0, 1, Blocks.f_50399_.m_49966_());
        p.box(15, 0, 6, 20, 0, 6, Blocks.f_50399_.m_49966_());
        p.box(2, 0, 5, 3, 0, 5, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        p.box(26, 0, 4, 28, 0, 4, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST));
        p.set(22, 0, 3, Blocks.f_50132_.m_49966_());
        p.set(22, 1, 3, Blocks.f_50399_.m_49966_());
        // The three paved strips link the gates at x 5 and 6 to the front door at x 11 to 12. The
        // fourth runs from the gates at x 24 and 25 down to z 22, past the east door at z 21 to
        // 22.
        pave(p, 5, 0, 6, 4);
        pave(p, 5, 3, 12, 4);
        pave(p, 11, 3, 12, 7);
        pave(p, 24, 0, 25, 22);
        // Gates are placed last so they replace the border blocks at z 0.
        for (int sx : new int[] {5, 6, 24, 25}) {
            p.set(sx, 0, 0, Blocks.f_50192_.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.NORTH));
        }
        return true;
    }

    private static void pave(StructurePlacer p, int x0, int z0, int x1, int z1) {
        p.box(x0, -1, z0, x1, -1, z1, Blocks.f_50470_.m_49966_());
    }

    /**
     * Writes two door leaves, i = 0 and 1, side by side. For each it writes a lower half at height
     * 0 and an upper half at height 1, then replaces the wall block at height 2 above it. The
     * hinge side for each leaf comes from PairedOpenings.hinge.
     */
    private static void door(StructurePlacer p, int x, int z, Direction facing, boolean ns) {
        for (int i = 0; i < 2; i++) {
            int dx = ns ? 0 : i, dz = ns ? i : 0;
            BlockState lower = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, facing)
                    .m_61124_(DoorBlock.f_52728_, PairedOpenings.hinge(facing, i));
            p.set(x + dx, 0, z + dz, lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            p.set(x + dx, 1, z + dz, lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            p.set(x + dx, 2, z + dz, Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * The foot goes at z and the head at z+1.
     */
    private static void bed(StructurePlacer p, int x, int z) {
        BlockState bed = Blocks.f_50018_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH);
        p.set(x, 0, z, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        p.set(x, 0, z + 1, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    public static List<Map<String, Object>> storage() {
        return List.of(bin(3, 13, 5, "utility_crate"), bin(20, 13, 18, "utility_crate"),
                bin(1, 20, 3, "medical_cabinet"), bin(20, 21, 18, "food_market_crate"));
    }

    /**
     * The approach point keeps the bin's z and height and changes only x, for example bin(3, 13,
     * 5, ...) gives at (3,0,13) and approach (5,0,13).
     */
    private static Map<String, Object> bin(int x, int z, int ax, String kind) {
        return Map.of("at", new int[] {x, 0, z}, "approach", new int[] {ax, 0, z}, "placement", kind);
    }

    /**
     * The entrance is (ox+5, oz-2), two blocks north of the gate at x 5, z 0, and the service
     * entrance is the same offset from the gate at x 24. Bounds and height 6 match the lot and the
     * cleared heights 0 to 5.
     */
    public static Map<String, Object> describe(int ox, int oz) {
        return Map.of("origin", new int[] {ox, 0, oz}, "entrance", new int[] {ox + 5, 0, oz - 2}, "serviceEntrance", new int[] {ox + 24, 0, oz - 2},
                "bounds", new int[] {0, 29, 0, 25}, "height", 6, "storage", storage(), "beds", 6, "groups", 2);
    }
}
