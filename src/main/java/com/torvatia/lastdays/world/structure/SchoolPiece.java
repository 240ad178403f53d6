/*
 * Builds a two-storey school block, 34 by 24 by 11, at coordinates relative to its corner, and
 * also reports that layout as plain maps. place first checks that the volume is clear. It then
 * lays the foundation, shell, floors and roof, and repeats the walls, doors, windows and
 * classrooms for storey bases 0 and 5. Last come the stairwell, the furniture and the storage.
 * Later writes overwrite earlier ones, so the order of calls inside place matters, and storage()
 * supplies the bin positions to both place and describe.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class SchoolPiece implements StructurePiece {
    public static final int WIDTH = 34;
    public static final int DEPTH = 24;
    public static final int HEIGHT = 11;

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Nothing is written when the space is occupied; the caller gets false and nothing is
        // placed.
        if (!placer.hasClearVolume(WIDTH, HEIGHT, DEPTH)) {
            return false;
        }
        StructureBlocks.randomPool("house_storage", random);

        // Two layers under the whole footprint (x 0..33, z 0..23), at y -2 and -1, form the
        // foundation. The interior up to y 10 is then emptied, so the walls that follow start from
        // a clear volume.
        placer.box(0, -2, 0, 33, -2, 23, Blocks.f_50069_.m_49966_());
        placer.box(0, -1, 0, 33, -1, 23, Blocks.f_50470_.m_49966_());
        placer.clear(0, 0, 0, 33, 10, 23);

        BlockState exteriorWall = Blocks.f_50076_.m_49966_();
        placer.box(0, 0, 0, 33, 8, 0, exteriorWall);
        placer.box(0, 0, 23, 33, 8, 23, exteriorWall);
        // The side walls run only over z 1..22 because the corner columns are already filled by
        // the front and back walls.
        placer.box(0, 0, 1, 0, 8, 22, exteriorWall);
        placer.box(33, 0, 1, 33, 8, 22, exteriorWall);

        // The layer at y 4 is the upper storey's floor and crosses the wall ring; the stairwell
        // clear further down cuts a hole through it.
        placer.box(0, 4, 0, 33, 4, 23, Blocks.f_50470_.m_49966_());
        placer.box(0, 9, 0, 33, 9, 23, Blocks.f_50222_.m_49966_());
        // A one-block ring at y 10 runs round the roof edge; the second loop skips z 0 and 23,
        // which this loop already fills.
        for (int z : new int[]{0, 23}) {
            placer.box(0, 10, z, 33, 10, z, Blocks.f_50411_.m_49966_());
        }
        for (int x : new int[]{0, 33}) {
            placer.box(x, 10, 1, x, 10, 22, Blocks.f_50411_.m_49966_());
        }

        // Each storey repeats the same plan from base y 0 and 5: corridor walls at x 13 and 20
        // with doors, partitions at z 11 in both wings, windows and two classrooms.
        for (int y : new int[]{0, 5}) {
            for (int x : new int[]{13, 20}) {
                placer.box(x, y, 1, x, y + 3, 22, Blocks.f_50498_.m_49966_());
                for (int z : new int[]{4, 17}) {
                    // The doors are placed after the corridor wall in the same pass so that they
                    // replace wall blocks; each call fills z and z+1, giving openings at z 4..5
                    // and 17..18.
                    doubleDoor(placer, x, y, z, Direction.EAST, true);
                }
            }
            for (int x : new int[]{1, 21}) {
                placer.box(x, y, 11, x + 11, y + 3, 11, Blocks.f_50076_.m_49966_());
            }
            for (int x : new int[]{3, 8, 23, 28}) {
                for (int z : new int[]{0, 23}) {
                    // Each opening is three wide and two tall, for example x 3..5 at y 1..2 on the
                    // ground floor.
                    placer.box(x, y + 1, z, x + 2, y + 2, z, Blocks.f_50058_.m_49966_());
                }
            }
            for (int z : new int[]{3, 15}) {
                for (int x : new int[]{0, 33}) {
                    placer.box(x, y + 1, z, x, y + 2, z + 5, Blocks.f_50058_.m_49966_());
                }
            }
            for (int z : new int[]{3, 9, 16, 21}) {
                // Four blocks sit along the corridor centre, x 17, at the top of each storey.
                placer.set(17, y + 3, z, Blocks.f_50386_.m_49966_());
            }

            classroom(placer, y, 1, false);
            classroom(placer, y, 12, true);
        }

        // The main entrances are at x 16..17 on both end walls, ground floor only; describe
        // reports the south one a block outside, at z 24.
        doubleDoor(placer, 16, 0, 23, Direction.SOUTH, false);
        doubleDoor(placer, 16, 0, 0, Direction.NORTH, false);

        // The stairwell clear spans x 8..9, y 0..8 and z 11..15, so it cuts through the z 11
        // partition and the y 4 floor.
        placer.clear(8, 0, 11, 9, 8, 15);
        // Step i sits at height i and z 15-i, so step 0 is at z 15 and step 4 reaches y 4, the
        // upper floor, at z 11. The column at x 10 is a two-high rail beside each step.
        for (int i = 0; i < 5; i++) {
            placer.box(8, i, 15 - i, 9, i, 15 - i,
                    Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            placer.box(10, i + 1, 15 - i, 10, i + 2, 15 - i,
                    Blocks.f_50183_.m_49966_()
                            .m_61124_(BlockStateProperties.f_61368_, true)
                            .m_61124_(BlockStateProperties.f_61370_, true));
        }
        // On the upper floor both sides of the opening get a rail, at x 7 and x 10 over z 11..15.
        for (int x : new int[]{7, 10}) {
            placer.box(x, 5, 11, x, 6, 15,
                    Blocks.f_50183_.m_49966_()
                            .m_61124_(BlockStateProperties.f_61368_, true)
                            .m_61124_(BlockStateProperties.f_61370_, true));
        }

        placer.box(32, 0, 1, 32, 2, 9, Blocks.f_50078_.m_49966_());
        placer.box(24, 0, 4, 27, 0, 4, Blocks.f_50398_.m_49966_());
        placer.set(25, 1, 4, Blocks.f_50624_.m_49966_());
        for (int z : new int[]{15, 19}) {
            placer.box(24, 0, z, 27, 0, z, Blocks.f_50398_.m_49966_());
        }
        placer.box(31, 0, 13, 32, 0, 17, Blocks.f_50472_.m_49966_());
        placer.set(31, 1, 14, Blocks.f_50256_.m_49966_());
        placer.set(31, 0, 18, StructureBlocks.facing(StructureBlocks.modBlock("block_fridge"), Direction.WEST));

        for (int z : new int[]{3, 6}) {
            placer.set(23, 5, z, Blocks.f_50066_.m_49966_()
                    .m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
            placer.set(23, 5, z + 1, Blocks.f_50066_.m_49966_()
                    .m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        }
        placer.box(24, 5, 15, 29, 5, 15, Blocks.f_50399_.m_49966_());
        placer.set(27, 6, 15, Blocks.f_50624_.m_49966_());
        placer.box(32, 5, 13, 32, 7, 18, Blocks.f_50078_.m_49966_());
        placer.box(15, 3, 23, 18, 3, 23, Blocks.f_50501_.m_49966_());

        // The bins are set last so that nothing placed later overwrites them.
        for (Map<String, Object> box : storage()) {
            int[] at = (int[]) box.get("at");
            placer.set(at[0], at[1], at[2], StructureBlocks.storagePlacement(box));
        }
        return true;
    }

    /**
     * Fills one room whose first row is z: a strip on the wall at z-1, two desk rows at z+3 and
     * z+6, each desk two wide with a north-facing seat behind it, and a column of blocks at x 1
     * over z+7..z+9. With z 12 the rows are 15 and 18, so only row 18 is kept.
     */
    private static void classroom(StructurePlacer placer, int y, int z, boolean stairRoom) {
        placer.box(2, y + 1, z - 1, 6, y + 2, z - 1, Blocks.f_50505_.m_49966_());
        for (int row : new int[]{z + 3, z + 6}) {
            for (int x : stairRoom ? new int[]{2, 5} : new int[]{3, 7, 10}) {
                // In the stair room, rows in front of the staircase stay empty
                if (stairRoom && row < 16) continue;
                placer.box(x, y, row, x + 1, y, row, Blocks.f_50399_.m_49966_());
                placer.set(x, y, row + 1, Blocks.f_50269_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, Direction.NORTH));
            }
        }
        placer.box(1, y, z + 7, 1, y + 2, z + 9, Blocks.f_50078_.m_49966_());
    }

    /**
     * Places two leaves side by side, along z when alongZ is true and along x otherwise. The leaf
     * index i goes to PairedOpenings.hinge, so the hinge side depends on both facing and leaf.
     * Each leaf takes y and y+1, and y+2 is also set to a fixed block.
     */
    private static void doubleDoor(StructurePlacer placer, int x, int y, int z, Direction facing, boolean alongZ) {
        for (int i = 0; i < 2; i++) {
            int doorX = x + (alongZ ? 0 : i);
            int doorZ = z + (alongZ ? i : 0);
            BlockState door = Blocks.f_50154_.m_49966_()
                    .m_61124_(DoorBlock.f_52726_, facing)
                    .m_61124_(DoorBlock.f_52728_, PairedOpenings.hinge(facing, i));
            placer.set(doorX, y, doorZ, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            placer.set(doorX, y + 1, doorZ, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            placer.set(doorX, y + 2, doorZ, Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * Returns eight bins. Four are at x 2, approached from x 4, on z 9 and 20 of each storey; the
     * other four are at x 30, approached from x 28, each with its own placement. The list is
     * unmodifiable.
     */
    public static List<Map<String, Object>> storage() {
        List<Map<String, Object>> bins = new ArrayList<>();
        for (int y : new int[]{0, 5}) {
            for (int z : new int[]{9, 20}) {
                bins.add(bin(2, y, z, 4, "utility_crate"));
            }
        }
        bins.add(bin(30, 0, 9, 28, "utility_crate"));
        bins.add(bin(30, 0, 20, 28, "food_market_crate"));
        bins.add(bin(30, 5, 9, 28, "medical_cabinet"));
        bins.add(bin(30, 5, 20, 28, "utility_crate"));
        return List.copyOf(bins);
    }

    /**
     * The approach point shares y and z with the bin and differs only in x.
     */
    private static Map<String, Object> bin(int x, int y, int z, int approachX, String placement) {
        return Map.of("at", new int[]{x, y, z}, "approach", new int[]{approachX, y, z}, "placement", placement);
    }

    /**
     * Reports the layout for a piece whose corner is at x, z and y 0; with a corner at 100, 50 the
     * entrance is (116, 0, 74).
     */
    public static Map<String, Object> describe(int x, int z) {
        return Map.of(
                "origin", new int[]{x, 0, z},
                "entrance", new int[]{x + 16, 0, z + 24},
                "storage", storage(),
                "width", WIDTH,
                "depth", DEPTH,
                "height", HEIGHT,
                "floors", 2
        );
    }
}
