/*
 * Builds one industrial building through a StructurePlacer in local coordinates, plus a fenced
 * forecourt behind its back wall, and reports its layout as plain maps. place checks that the
 * building volume is clear, lays a two-layer base, raises the shell walls, openings and roof,
 * draws the interior chosen by Kind, then the service wing, gallery and forecourt, and writes the
 * storage bins last. The bins come from storage, which describe also returns, so placement and the
 * layout report share one list. forecourtBounds, describe and forecourt all read the same
 * FORECOURT constants, which keeps the cleared rectangle, the reported rectangle and the built
 * fence in step.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * City industrial zone piece: factory/power plant/depot at footprint origin (Y0 = ground).
 */
public final class IndustrialBuildingPiece implements StructurePiece {
    /**
     * Selects the interior (boilers for CHP, machines for FACTORY, racks otherwise), the wall
     * state, the height reported by describe, and whether two bins get loot tables.
     */
    public enum Kind {
        FACTORY,
        CHP,
        DEPOT
    }

    /**
     * Footprint spans local x 0..35 and z 0..21; HEIGHT covers y 0..24, which is also the top of
     * the taller CHP chimney.
     */
    public static final int WIDTH = 36;
    public static final int DEPTH = 22;
    public static final int HEIGHT = 25;

    /** Forecourt should be cleared over this rectangle in local coordinates. */
    public static final int FORECOURT_MIN_X = 8;
    /**
     * With WIDTH 36 and DEPTH 22 the forecourt covers x 8..31 and z 22..33, so it starts right
     * behind the back wall at z 21 and lies outside the footprint.
     */
    public static final int FORECOURT_MAX_X = WIDTH - 5;
    public static final int FORECOURT_MIN_Z = DEPTH;
    public static final int FORECOURT_MAX_Z = DEPTH + 11;

    private final Kind kind;

    public IndustrialBuildingPiece(Kind kind) {
        this.kind = kind;
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource random) {
        // Only the building box is passed to this check, not the forecourt, and nothing has been
        // written yet when it returns false.
        if (!p.hasClearVolume(WIDTH, HEIGHT, DEPTH)) {
            return false;
        }

        // Two base layers at y -2 and -1 go in before the volume is cleared, so the floor exists
        // under every later interior block.
        p.box(0, -2, 0, WIDTH - 1, -2, DEPTH - 1, Blocks.f_50069_.m_49966_());
        p.box(0, -1, 0, WIDTH - 1, -1, DEPTH - 1, Blocks.f_50470_.m_49966_());
        p.clear(0, 0, 0, WIDTH - 1, HEIGHT - 1, DEPTH - 1);

        BlockState wall = kind == Kind.CHP
            ? Blocks.f_50076_.m_49966_()
            : Blocks.f_50498_.m_49966_();
        // Four shell walls rise from y 0 to 9; the side walls stop at z 1..20 because the front
        // and back walls already fill the corners.
        p.box(0, 0, 0, WIDTH - 1, 9, 0, wall);
        p.box(0, 0, DEPTH - 1, WIDTH - 1, 9, DEPTH - 1, wall);
        p.box(0, 0, 1, 0, 9, DEPTH - 2, wall);
        p.box(WIDTH - 1, 0, 1, WIDTH - 1, 9, DEPTH - 2, wall);
        p.box(0, 10, 0, WIDTH - 1, 10, DEPTH - 1, Blocks.f_50470_.m_49966_());
        // Cuts a 6-wide, 4-high opening (x 14..19) in the front and back walls; the frames at x 13
        // and 20 and the lintel at y 4 below sit just around it.
        p.clear(14, 0, 0, 19, 3, 0);
        p.clear(14, 0, DEPTH - 1, 19, 3, DEPTH - 1);

        // Frames around the openings and window bands on the front and back walls.
        for (int z : new int[] { 0, DEPTH - 1 }) {
            p.box(13, 0, z, 13, 3, z, Blocks.f_50494_.m_49966_());
            p.box(20, 0, z, 20, 3, z, Blocks.f_50494_.m_49966_());
            p.box(13, 4, z, 20, 4, z, Blocks.f_50505_.m_49966_());
            for (int x : new int[] { 3, 9, 22, 30 }) {
                p.box(x, 5, z, x + 3, 7, z, Blocks.f_50203_.m_49966_());
            }
        }

        // Side windows start at z 4, 10 and 16, each four blocks long (z..z+3); the west ones
        // begin at y 4 and the east ones at y 5.
        for (int z = 4; z <= DEPTH - 6; z += 6) {
            p.box(0, 4, z, 0, 7, z + 3, Blocks.f_50203_.m_49966_());
            p.box(WIDTH - 1, 5, z, WIDTH - 1, 7, z + 3, Blocks.f_50203_.m_49966_());
        }

        // Runs at z 5 and 15: a row at y 8 from x 1 to 26, and two 4-by-5 patches cut into the
        // roof layer at x 6 and 21.
        for (int z : new int[] { 5, DEPTH - 7 }) {
            p.box(1, 8, z, WIDTH - 10, 8, z, Blocks.f_152555_.m_49966_());
            for (int x : new int[] { 6, WIDTH - 15 }) {
                p.box(x, 10, z - 2, x + 3, 10, z + 2, Blocks.f_50058_.m_49966_());
            }
        }

        // Pillars on the west wall and the service wing wall; the outer ones on the inner wall are shifted inward.
        for (int z : new int[] { 3, (DEPTH / 2) - 1, DEPTH - 4 }) {
            for (int x : new int[] { 0, WIDTH - 10 }) {
                // At x 26, z 3 becomes 5 and z 18 becomes DEPTH-6 = 16; every other pillar keeps
                // its z of 3, 10 or 18.
                int safeZ = x == WIDTH - 10 && z == 3 ? 5 : x == WIDTH - 10 && z == DEPTH - 4 ? DEPTH - 6 : z;
                p.box(x, 0, safeZ, x, 9, safeZ, Blocks.f_50076_.m_49966_());
            }
        }

        if (kind == Kind.CHP) {
            boilers(p);
        } else if (kind == Kind.FACTORY) {
            machines(p);
        } else {
            racks(p);
        }

        // These run after the Kind interior, so where their boxes overlap it their blocks are the
        // ones left standing.
        serviceWing(p);
        gallery(p);
        forecourt(p);

        // Strips in the floor layer at x 13 and 20, the same x as the frames around the front and
        // back openings.
        p.box(13, -1, 1, 13, -1, DEPTH - 2, Blocks.f_50494_.m_49966_());
        p.box(20, -1, 1, 20, -1, DEPTH - 2, Blocks.f_50494_.m_49966_());

        // Two depot bins get loot tables; every other bin is placed as a plain storage block.
        for (Map<String, Object> bin : storage(kind)) {
            int[] at = (int[]) bin.get("at");
            BlockState storageState = StructureBlocks.storagePlacement(bin);
            // The loot choice matches on coordinates, so it only fires while the first two entries
            // in storage stay at (23,0,19) and (33,0,17).
            if (kind == Kind.DEPOT && at[0] == 23 && at[1] == 0 && at[2] == 19) {
                p.setLoot(at[0], at[1], at[2], storageState, "lastdays:storage/building_materials");
            } else if (kind == Kind.DEPOT && at[0] == 33 && at[1] == 0 && at[2] == 17) {
                p.setLoot(at[0], at[1], at[2], storageState, "lastdays:storage/vehicle_parts");
            } else {
                p.set(at[0], at[1], at[2], storageState);
            }
        }
        return true;
    }

    private static void serviceWing(StructurePlacer p) {
        // Service wing along the east side, split by an inner partition wall.
        p.box(27, 0, 1, 27, 9, DEPTH - 2, Blocks.f_50076_.m_49966_());
        p.box(28, 0, 9, WIDTH - 2, 3, 9, Blocks.f_50076_.m_49966_());
        // Leaves at x 27, z 18 and 19 in the partition; the second door puts its leaves at x 31
        // and 32 in the z 9 cross wall.
        doubleDoor(p, 27, 0, 18, Direction.EAST, true);
        doubleDoor(p, WIDTH - 5, 0, 9, Direction.NORTH, false);
        p.box(28, 2, 0, WIDTH - 3, 3, 0, Blocks.f_50058_.m_49966_());

        p.box(31, 0, 3, 33, 0, 3, Blocks.f_50741_.m_49966_());
        p.set(32, 1, 3, Blocks.f_50624_.m_49966_());
        p.set(32, 0, 4, Blocks.f_50269_.m_49966_()
            .m_61124_(StairBlock.f_56841_, Direction.NORTH));

        p.box(32, 0, 14, WIDTH - 2, 0, 14, Blocks.f_50387_.m_49966_());
        p.set(33, 1, 14, Blocks.f_50322_.m_49966_());
        p.set(WIDTH - 2, 0, DEPTH - 6, Blocks.f_50091_.m_49966_());

        // Upper floor at y 4 over x 28..34, z 1..11, reached by the stair loop below.
        p.box(28, 4, 1, WIDTH - 2, 4, DEPTH - 11, Blocks.f_50470_.m_49966_());
        // Each step i sits at y i and z 16-i, so the flight climbs from (28,0,16) to y 4 at z 12,
        // next to the floor edge at z 11; a rail at x 30 follows it two blocks above each step.
        for (int i = 0; i < 5; i++) {
            p.box(28, i, DEPTH - 6 - i, 29, i, DEPTH - 6 - i,
                Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            p.box(WIDTH - 6, i + 1, DEPTH - 6 - i, WIDTH - 6, i + 2, DEPTH - 6 - i,
                bars(Direction.Axis.Z));
        }
        p.box(WIDTH - 6, 5, 1, WIDTH - 6, 8, 9, Blocks.f_50076_.m_49966_());
        // Leaves at z 5 and 6 in the upper wall at x 30, which runs y 5..8 over z 1..9.
        doubleDoor(p, WIDTH - 6, 5, 5, Direction.EAST, true);
        p.box(WIDTH - 6, 5, DEPTH - 11, WIDTH - 2, 6, DEPTH - 11, bars(Direction.Axis.X));

        p.box(WIDTH - 6, 0, DEPTH - 10, WIDTH - 6, 4, DEPTH - 6, bars(Direction.Axis.Z));
        // Opens the partition at x 27, y 5..7, z 1..2, joining the wing's upper floor to the
        // gallery floor, which reaches x 26 at y 4.
        p.clear(WIDTH - 9, 5, 1, WIDTH - 9, 7, 2);
        p.box(WIDTH - 5, 5, 3, WIDTH - 3, 5, 3, Blocks.f_50741_.m_49966_());
        p.set(WIDTH - 4, 6, 3, Blocks.f_50624_.m_49966_());
        p.set(WIDTH - 4, 5, 4, Blocks.f_50269_.m_49966_()
            .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        p.set(WIDTH - 2, 5, 8, Blocks.f_50078_.m_49966_());
    }

    private static void gallery(StructurePlacer p) {
        // Gallery floor at y 4 across x 1..26, z 1..3, with a rail along z 4 at y 5..6.
        p.box(1, 4, 1, WIDTH - 10, 4, 3, Blocks.f_50470_.m_49966_());
        p.box(1, 5, 4, WIDTH - 10, 6, 4, bars(Direction.Axis.X));
        for (int x : new int[] { 2, WIDTH - 11 }) {
            p.set(x, 8, 2, Blocks.f_50386_.m_49966_());
        }
    }

    /**
     * Returns the forecourt in the caller's frame by offsetting the local bounds; for localX 100
     * the x range is 108..131.
     */
    public static CitySurfacePaths.Rect forecourtBounds(int localX, int localZ) {
        return new CitySurfacePaths.Rect(localX + FORECOURT_MIN_X, localX + FORECOURT_MAX_X,
            localZ + FORECOURT_MIN_Z, localZ + FORECOURT_MAX_Z);
    }

    /**
     * Layers and clearing mirror the building base, but the surface layer uses the mod's asphalt
     * block and the clear reaches only y 2.
     */
    private static void forecourt(StructurePlacer p) {
        p.box(FORECOURT_MIN_X, -2, FORECOURT_MIN_Z, FORECOURT_MAX_X, -2, FORECOURT_MAX_Z,
            Blocks.f_50069_.m_49966_());
        p.box(FORECOURT_MIN_X, -1, FORECOURT_MIN_Z, FORECOURT_MAX_X, -1, FORECOURT_MAX_Z,
            StructureBlocks.modBlock("block_asphalt0"));
        p.clear(FORECOURT_MIN_X, 0, FORECOURT_MIN_Z, FORECOURT_MAX_X, 2, FORECOURT_MAX_Z);

        // Fence both sides and the far edge, leaving a gap in the far edge as the entrance.
        for (int x : new int[] { FORECOURT_MIN_X, FORECOURT_MAX_X }) {
            p.box(x, 0, FORECOURT_MIN_Z, x, 1, FORECOURT_MAX_Z, bars(Direction.Axis.Z));
        }
        p.box(FORECOURT_MIN_X, 0, FORECOURT_MAX_Z, FORECOURT_MIN_X + 5, 1, FORECOURT_MAX_Z,
            bars(Direction.Axis.X));
        // The far-edge runs cover x 8..13 and 20..31, leaving a gap at x 14..19, the same columns
        // as the hall's back-wall opening.
        p.box(FORECOURT_MIN_X + 12, 0, FORECOURT_MAX_Z, FORECOURT_MAX_X, 1, FORECOURT_MAX_Z,
            bars(Direction.Axis.X));
        // Corner posts joining the side fences to the far edge.
        p.box(FORECOURT_MIN_X, 0, FORECOURT_MAX_Z, FORECOURT_MIN_X, 1, FORECOURT_MAX_Z,
            Blocks.f_50183_.m_49966_().m_61124_(BlockStateProperties.f_61368_, true)
                .m_61124_(BlockStateProperties.f_61369_, true));
        p.box(FORECOURT_MAX_X, 0, FORECOURT_MAX_Z, FORECOURT_MAX_X, 1, FORECOURT_MAX_Z,
            Blocks.f_50183_.m_49966_().m_61124_(BlockStateProperties.f_61368_, true)
                .m_61124_(BlockStateProperties.f_61371_, true));

        // Surface strips at x 8, 12, 20 and 24 over z 26..31; with the cross strips at z 26 below,
        // they outline two 5-wide bays.
        for (int x : new int[] { FORECOURT_MIN_X, FORECOURT_MIN_X + 4, FORECOURT_MAX_X - 11, FORECOURT_MAX_X - 7 }) {
            p.box(x, -1, FORECOURT_MIN_Z + 4, x, -1, FORECOURT_MAX_Z - 2, Blocks.f_50542_.m_49966_());
        }
        p.box(FORECOURT_MIN_X, -1, FORECOURT_MIN_Z + 4, FORECOURT_MIN_X + 4, -1, FORECOURT_MIN_Z + 4,
            Blocks.f_50542_.m_49966_());
        p.box(FORECOURT_MAX_X - 11, -1, FORECOURT_MIN_Z + 4, FORECOURT_MAX_X - 7, -1, FORECOURT_MIN_Z + 4,
            Blocks.f_50542_.m_49966_());

        for (int x : new int[] { FORECOURT_MIN_X + 1, FORECOURT_MAX_X - 10 }) {
            p.box(x, 0, FORECOURT_MIN_Z + 5, x + 1, 0, FORECOURT_MIN_Z + 5, Blocks.f_50404_.m_49966_());
        }

        // Two stacks at x 25..27 and 28..30, z 23..25: a 3-by-3 layer at y 0, another at y 1, and
        // a single block on top at the centre.
        for (int cx : new int[] { FORECOURT_MAX_X - 6, FORECOURT_MAX_X - 3 }) {
            p.box(cx, 0, FORECOURT_MIN_Z + 1, cx + 2, 0, FORECOURT_MIN_Z + 3, Blocks.f_50399_.m_49966_());
            p.box(cx, 1, FORECOURT_MIN_Z + 1, cx + 2, 1, FORECOURT_MIN_Z + 3, Blocks.f_50741_.m_49966_());
            p.box(cx + 1, 2, FORECOURT_MIN_Z + 2, cx + 1, 2, FORECOURT_MIN_Z + 2,
                Blocks.f_50075_.m_49966_());
        }
    }

    private static void machines(StructurePlacer p) {
        // Rows at z 6 and 14, each holding a west machine block on x 4..10 and an east column on x
        // 22..24.
        for (int z : new int[] { 6, DEPTH - 8 }) {
            p.box(4, 0, z, 10, 0, z + 3, Blocks.f_50387_.m_49966_());
            p.box(5, 1, z + 1, 9, 2, z + 2, Blocks.f_50497_.m_49966_());
            p.box(6, 3, z + 1, 8, 3, z + 1, Blocks.f_50075_.m_49966_());
            // The facing property is set to WEST, toward the west wall, on the block at x 4, which
            // stands in front of the body starting at x 5.
            p.set(4, 1, z + 1, Blocks.f_50620_.m_49966_()
                .m_61124_(AbstractFurnaceBlock.f_48683_, Direction.WEST));

            p.box(WIDTH - 14, 0, z, WIDTH - 12, 1, z + 4, Blocks.f_50075_.m_49966_());
            p.box(WIDTH - 13, 2, z + 1, WIDTH - 13, 2, z + 3, Blocks.f_152555_.m_49966_());
        }

        // Overhead run across the hall, with a short section dropping down to the machines.
        p.box(2, 8, DEPTH / 2 - 1, WIDTH - 11, 8, DEPTH / 2 - 1, Blocks.f_50494_.m_49966_());
        p.box(11, 6, DEPTH / 2 - 1, 11, 7, DEPTH / 2 - 1, Blocks.f_50184_.m_49966_());
        p.set(11, 5, DEPTH / 2 - 1, Blocks.f_50075_.m_49966_());
    }

    private static void boilers(StructurePlacer p) {
        for (int z : new int[] { 6, DEPTH - 8 }) {
            p.box(3, 0, z, 10, 0, z + 4, Blocks.f_152555_.m_49966_());
            p.box(4, 1, z + 1, 9, 5, z + 3, Blocks.f_50730_.m_49966_());
            p.box(5, 6, z + 1, 8, 6, z + 3, Blocks.f_50075_.m_49966_());
            for (int x : new int[] { 5, 8 }) {
                // Sits at y 1 on the base row z, in front of a body that starts at z+1, so NORTH
                // faces away from the body.
                p.set(x, 1, z, Blocks.f_50094_.m_49966_()
                    .m_61124_(AbstractFurnaceBlock.f_48683_, Direction.NORTH));
            }

            p.box(WIDTH - 14, 0, z, WIDTH - 12, 4, z + 3, Blocks.f_50296_.m_49966_());
            p.box(WIDTH - 13, 5, z + 1, WIDTH - 13, 7, z + 1, bars(Direction.Axis.Z));
        }

        // Piping between the boilers.
        p.box(5, 7, DEPTH - 14, 5, 8, DEPTH - 6, Blocks.f_50075_.m_49966_());
        p.box(5, 8, DEPTH - 14, WIDTH - 13, 8, DEPTH - 14, Blocks.f_50075_.m_49966_());

        // The first chimney tops out at y 24 (HEIGHT-1), inside the checked volume; the second
        // stops at y 18. Both are drawn after the roof and pierce it.
        chimney(p, 3, DEPTH - 16, HEIGHT - 1);
        chimney(p, WIDTH - 14, DEPTH - 8, HEIGHT - 7);
    }

    private static void chimney(StructurePlacer p, int x, int z, int topY) {
        // Solid 3-by-3 column from y 7 to topY; the band two layers (topY-5..topY-4) and the cap
        // layer at topY then overwrite parts of it.
        p.box(x, 7, z, x + 2, topY, z + 2, Blocks.f_50076_.m_49966_());
        p.box(x, topY - 5, z, x + 2, topY - 4, z + 2, Blocks.f_50542_.m_49966_());
        p.box(x, topY, z, x + 2, topY, z + 2, Blocks.f_152555_.m_49966_());
        // Only the centre of the cap gets this separate block.
        p.set(x + 1, topY, z + 1, Blocks.f_50016_.m_49966_());
    }

    private static void racks(StructurePlacer p) {
        for (int z : new int[] { 6, DEPTH - 8 }) {
            for (int x : new int[] { 3, WIDTH - 15 }) {
                for (int y : new int[] { 0, 3, 6 }) {
                    // Shelf levels at y 0, 3 and 6, each 5 by 4; the corner posts drawn next
                    // overwrite the shelf corners.
                    p.box(x, y, z, x + 4, y, z + 3, Blocks.f_50741_.m_49966_());
                }
                for (int px : new int[] { x, x + 4 }) {
                    for (int pz : new int[] { z, z + 3 }) {
                        p.box(px, 0, pz, px, 6, pz, Blocks.f_50075_.m_49966_());
                    }
                }
                // Fill the space inside the lower rack level.
                p.box(x + 1, 1, z + 1, x + 3, 2, z + 2, Blocks.f_50618_.m_49966_());
            }
        }
    }

    private static BlockState bars(Direction.Axis axis) {
        BlockState state = Blocks.f_50183_.m_49966_();
        // Sets one of two pairs of connection flags according to the axis the fence run follows.
        return axis == Direction.Axis.X
            ? state.m_61124_(BlockStateProperties.f_61369_, true).m_61124_(BlockStateProperties.f_61371_, true)
            : state.m_61124_(BlockStateProperties.f_61368_, true).m_61124_(BlockStateProperties.f_61370_, true);
    }

    /**
     * Places two leaves side by side, along z when alongZ is true, otherwise along x. Each column
     * is cleared three blocks high before the lower and upper halves go in, and each leaf gets its
     * hinge from PairedOpenings.hinge for index 0 or 1.
     */
    private static void doubleDoor(StructurePlacer p, int x, int y, int z, Direction facing, boolean alongZ) {
        for (int i = 0; i < 2; i++) {
            int px = x + (alongZ ? 0 : i);
            int pz = z + (alongZ ? i : 0);
            p.clear(px, y, pz, px, y + 2, pz);
            BlockState door = Blocks.f_50154_.m_49966_()
                .m_61124_(DoorBlock.f_52726_, facing)
                .m_61124_(DoorBlock.f_52728_, PairedOpenings.hinge(facing, i));
            p.set(px, y, pz, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            p.set(px, y + 1, pz, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        }
    }

    /**
     * The kind argument is not read; the two depot loot checks in place match the first two
     * entries.
     */
    public static List<Map<String, Object>> storage(Kind kind) {
        // Each bin with the spot to stand at when opening it; the same set for every kind.
        return List.of(
            bin(23, 0, 19, 21, 19, "utility_crate"), bin(33, 0, 17, 31, 17, "utility_crate"),
            bin(34, 0, 7, 32, 7, "medical_cabinet"), bin(29, 0, 3, 29, 5, "food_market_crate"),
            bin(33, 5, 7, 31, 7, "utility_crate"), bin(29, 0, 31, 27, 31, "utility_crate")
        );
    }

    private static Map<String, Object> bin(int x, int y, int z, int ax, int az, String placement) {
        // Map.of gives an immutable map and rejects null values; approach copies the bin's y and
        // takes only x and z from the arguments.
        return java.util.Map.of("at", new int[] { x, y, z }, "approach", new int[] { ax, y, az },
            "placement", placement);
    }

    /**
     * Reports storage and forecourt in local coordinates, while origin and entrance are offset by
     * x, y and z.
     */
    public static Map<String, Object> describe(Kind kind, int x, int y, int z) {
        // Non-CHP height is 11 because their highest blocks are the roof layer at y 10; only CHP
        // adds chimneys up to y 24.
        return Map.of("kind", kind.name().toLowerCase(java.util.Locale.ROOT),
            "origin", new int[] { x, y, z }, "width", WIDTH, "depth", DEPTH,
            "height", kind == Kind.CHP ? HEIGHT : 11,
            "entrance", new int[] { x + 16, y, z + FORECOURT_MAX_Z + 1 },
            "storage", storage(kind),
            "forecourt", new int[] { FORECOURT_MIN_X, FORECOURT_MAX_X, FORECOURT_MIN_Z, FORECOURT_MAX_Z },
            "galleryStairs", new int[] { WIDTH - 8, 0, DEPTH - 6, 0, -1, 5 });
    }
}
