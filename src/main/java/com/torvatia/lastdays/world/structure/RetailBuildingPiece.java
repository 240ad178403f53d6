/*
 * Builds a one-storey shop of one of three kinds, and reports its storage points and footprint for
 * callers that never place it. place refuses the site unless the whole volume is clear. It then
 * works from the ground up: base layers, walls and roof, the front, doors and the inner lane,
 * per-kind fixtures, and finally the storage entries. storage(kind) feeds both place and describe,
 * so the containers that are placed and the ones that are reported come from the same list.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Open-front retail shell with an internal counter lane, door route, and
 * contextual storage.
 */
public final class RetailBuildingPiece implements StructurePiece {
    /**
     * The kind picks three things: the block for the front band, the main storage placement name,
     * and which extra fixtures place adds.
     */
    public enum Kind {
        GROCERY,
        PHARMACY,
        HARDWARE
    }

    private final Kind kind;

    public RetailBuildingPiece(Kind kind) {
        this.kind = kind;
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Checked from z -1, 22 x 7 x 15 matches the footprint x 0..21, y 0..6, z -1..13. Returning
        // here before any block is set leaves a refused site untouched.
        if (!placer.offset(0, 0, -1).hasClearVolume(22, 7, 15)) {
            return false;
        }
        // The two layers at y -2 and y -1 cover the same x 0..21, z -1..13 footprint as the
        // clearance check, so the whole shell stands on a full base.
        placer.box(0, -2, -1, 21, -2, 13, Blocks.f_50069_.m_49966_());
        placer.box(0, -1, -1, 21, -1, 13, Blocks.f_50470_.m_49966_());
        // Clearing the whole volume first removes terrain from the interior; every later set or
        // box overwrites cells inside it.
        placer.clear(0, 0, -1, 21, 6, 13);

        BlockState wall = Blocks.f_50498_.m_49966_();
        placer.box(0, 0, -1, 21, 4, -1, wall);
        placer.box(0, 0, 13, 21, 4, 13, wall);
        placer.box(0, 0, 0, 0, 4, 12, wall);
        placer.box(21, 0, 0, 21, 4, 12, wall);
        placer.box(0, 5, -1, 21, 5, 13, Blocks.f_50470_.m_49966_());
        placer.box(0, 6, -1, 21, 6, -1, wall);
        placer.box(0, 6, 13, 21, 6, 13, wall);
        placer.box(0, 6, 0, 0, 6, 12, wall);
        placer.box(21, 6, 0, 21, 6, 12, wall);

        // Store-front windows.
        for (int x : new int[] {2, 13}) {
            // The windows cover x 2..7 and x 13..18 at y 1..3, which leaves x 8..12 of the front
            // wall for the entrance.
            placer.box(x, 1, 13, x + 5, 3, 13, Blocks.f_50203_.m_49966_());
        }
        Block accent = switch (kind) {
            case GROCERY -> Blocks.f_50503_;
            case PHARMACY -> Blocks.f_50504_;
            case HARDWARE -> Blocks.f_50543_;
        };
        // The band runs from x 1 to x 20 at y 4, so the corner columns x 0 and x 21 keep the wall
        // block.
        placer.box(1, 4, 13, 20, 4, 13, accent.m_49966_());
        placer.box(9, 3, 13, 12, 3, 13, Blocks.f_50542_.m_49966_());
        // alongZ is false, so the leaves step along x and occupy (10,13) and (11,13), under the
        // block set at x 9..12, y 3.
        doubleDoor(placer, 10, 13, Direction.SOUTH, false);

        // Internal serving lane and route to a rear service door.
        placer.box(16, 0, 0, 16, 4, 12, Blocks.f_50076_.m_49966_());
        doubleDoor(placer, 16, 8, Direction.EAST, true);
        doubleDoor(placer, 18, -1, Direction.NORTH, false);
        // The rows at z 3 and z 7 set blocks at y 0 and y 2 only. That leaves y 1 free for the
        // storage entries at (3,1,z) and (13,1,z).
        for (int z : new int[] {3, 7}) {
            placer.box(2, 0, z, 4, 0, z, Blocks.f_50741_.m_49966_());
            placer.box(2, 2, z, 4, 2, z, Blocks.f_50399_.m_49966_());
            placer.box(13, 0, z, 14, 0, z, Blocks.f_50741_.m_49966_());
            placer.box(13, 2, z, 14, 2, z, Blocks.f_50399_.m_49966_());
        }
        placer.box(2, 0, 11, 5, 0, 11, Blocks.f_50472_.m_49966_());
        placer.set(4, 1, 11, Blocks.f_50165_.m_49966_());
        placer.box(17, 0, 11, 18, 0, 11,
                Blocks.f_50741_.m_49966_());
        placer.set(18, 1, 11, Blocks.f_50624_.m_49966_());
        placer.set(20, 0, 11, Blocks.f_50091_.m_49966_());

        if (kind == Kind.GROCERY) {
            for (int z : new int[] {2, 6, 10}) {
                // The fridges stand against the west wall at x 1 and face east into the room.
                placer.set(1, 0, z, StructureBlocks.facing(StructureBlocks.modBlock("block_fridge"), Direction.EAST));
            }
        }
        if (kind == Kind.PHARMACY) {
            placer.box(19, 1, 13, 19, 3, 13,
                    Blocks.f_50542_.m_49966_());
            placer.box(18, 2, 13, 20, 2, 13,
                    Blocks.f_50542_.m_49966_());
            // Both bed halves face south, and the head sits at z 4, one block south of the foot at
            // z 3. This keeps the two halves consistent with the facing.
            placer.set(18, 0, 3,
                    Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                            .m_61124_(BedBlock.f_49440_, BedPart.FOOT));
            placer.set(18, 0, 4,
                    Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                            .m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        }
        if (kind == Kind.HARDWARE) {
            placer.set(1, 0, 6, Blocks.f_50322_.m_49966_());
            placer.set(1, 0, 9, Blocks.f_50091_.m_49966_());
        }

        for (int x : new int[] {6, 15}) {
            for (int z : new int[] {2, 10}) {
                // This sets one block at y 4 at each of the four corners x 6/15 by z 2/10.
                placer.set(x, 4, z, Blocks.f_50386_.m_49966_());
            }
        }

        // Storage is placed last, so it overwrites whatever earlier steps put at those cells. The
        // position comes from the "at" entry, and storagePlacement receives the whole map.
        for (Map<String, Object> layout : storage(kind)) {
            int[] at = (int[]) layout.get("at");
            BlockState storage = StructureBlocks.storagePlacement(layout);
            placer.set(at[0], at[1], at[2], storage);
        }
        return true;
    }

    /**
     * Each leaf i (0 or 1) is offset by i along z when alongZ is set, or along x otherwise. Its
     * hinge comes from PairedOpenings.hinge(facing, i), so the two leaves can differ. For example,
     * (18,-1,NORTH,false) gives leaves at x 18 and 19, z -1. Each leaf gets a lower half at y 0
     * and an upper half at y 1.
     */
    private static void doubleDoor(StructurePlacer placer, int x, int z, Direction facing, boolean alongZ) {
        for (int i = 0; i < 2; i++) {
            int dx = x + (alongZ ? 0 : i);
            int dz = z + (alongZ ? i : 0);
            BlockState base = Blocks.f_50154_.m_49966_()
                    .m_61124_(DoorBlock.f_52726_, facing)
                    .m_61124_(DoorBlock.f_52728_, PairedOpenings.hinge(facing, i));
            placer.set(dx, 0, dz, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            placer.set(dx, 1, dz, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        }
    }

    /**
     * There are five entries of the kind's main placement and one fixed utility_crate. An entry's
     * approach is a floor cell beside it in x: x 3 maps to 5, x 13 maps to 11, and anything else
     * maps to 17. So (19,0,6) gets (17,0,6), east of the lane at x 16. The result is copied with
     * List.copyOf before it is returned.
     */
    public static List<Map<String, Object>> storage(Kind kind) {
        String main = switch (kind) {
            case GROCERY -> "food_market_crate";
            case PHARMACY -> "medical_cabinet";
            case HARDWARE -> "utility_crate";
        };
        List<Map<String, Object>> layouts = new ArrayList<>();
        for (int[] at : List.of(new int[] {3, 1, 3}, new int[] {3, 1, 7},
                new int[] {13, 1, 3}, new int[] {13, 1, 7}, new int[] {19, 0, 6})) {
            int approachX = at[0] == 3 ? 5 : at[0] == 13 ? 11 : 17;
            layouts.add(Map.of("at", at, "approach", new int[] {approachX, 0, at[2]}, "placement", main));
        }
        layouts.add(Map.of("at", new int[] {20, 0, 10}, "approach", new int[] {18, 0, 10},
                "placement", "utility_crate"));
        return List.copyOf(layouts);
    }

    /**
     * The entrance (x+10, z+14) is the cell just outside the front door leaf at local (10,13). The
     * bounds are minX, maxX, minZ, maxZ of the footprint checked in place, and the height of 7
     * covers y 0..6.
     */
    public static Map<String, Object> describe(Kind kind, int x, int z) {
        return Map.of("kind", kind.name().toLowerCase(Locale.ROOT),
                "origin", new int[] {x, 0, z},
                "entrance", new int[] {x + 10, 0, z + 14},
                "storage", storage(kind),
                "bounds", new int[] {0, 21, -1, 13},
                "height", 7);
    }
}
