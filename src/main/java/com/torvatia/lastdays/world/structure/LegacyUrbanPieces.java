/*
 * Builds the shop, police station and hospital by writing block states through a StructurePlacer
 * at coordinates relative to the structure origin, without using any random source. Walls, floors
 * and windows take their block from a position hash, so the same coordinates always give the same
 * states. Each builder runs a series of passes: a solid shell first, then carving, floors,
 * openings and fittings. Later passes write over positions that earlier passes already filled, so
 * the order of the passes decides the final blocks. The helpers urbanWall, foundation and
 * glassOrPlanks each call noise with their own salt and bound, then map the resulting bucket to a
 * state.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

final class LegacyUrbanPieces {
    private LegacyUrbanPieces() {}

    /**
     * Fills an 18 by 6 by 12 shell (x 0–17, y 0–5, z 0–11), then hollows it, lays floors and cuts
     * openings; there is no failure path, so it returns true.
     */
    static boolean placeShop(StructurePlacer placer) {
        for (int y = 0; y < 6; y++) {
            for (int z = 0; z < 12; z++) {
                for (int x = 0; x < 18; x++) {
                    placer.set(x, y, z, urbanWall(x, y, z));
                }
            }
        }
        // Lays the y 4 floor inside the outer walls and sets the layer above it to one state; the
        // hash uses the loop indices 0–15 and 0–9, not the offset position.
        for (int z = 0; z < 10; z++) {
            for (int x = 0; x < 16; x++) {
                placer.set(1 + x, 4, 1 + z, foundation(x, 4, z));
                placer.set(1 + x, 5, 1 + z, Blocks.f_50016_.m_49966_());
            }
        }
        // The ground slab covers x 0–21 and z −1 to 13, reaching past the shell on three sides; it
        // is written after the shell, so it also replaces the shell's y 0 layer.
        for (int z = 0; z < 15; z++) {
            for (int x = 0; x < 22; x++) {
                placer.set(x, 0, z - 1, foundation(x, 0, z));
            }
        }
        placer.box(1, 1, 1, 16, 3, 10, Blocks.f_50016_.m_49966_());
        // Three openings, each 3 wide and 3 tall, in the z 11 wall at x 2–4, 7–9 and 12–14.
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 3; x++) {
                placer.set(2 + x, y, 11, Blocks.f_50058_.m_49966_());
                placer.set(7 + x, y, 11, Blocks.f_50058_.m_49966_());
                placer.set(12 + x, y, 11, Blocks.f_50058_.m_49966_());
            }
        }
        // Four short walls at x 17–18 on z 2, 4, 6 and 8 reach y 6, one layer above the shell top;
        // each state is hashed once at z 2 and reused for all four, so the walls match row for
        // row.
        for (int y = 1; y <= 6; y++) {
            for (int x = 0; x < 2; x++) {
                BlockState wall = urbanWall(17 + x, y, 2);
                placer.set(17 + x, y, 2, wall);
                placer.set(17 + x, y, 4, wall);
                placer.set(17 + x, y, 6, wall);
                placer.set(17 + x, y, 8, wall);
            }
        }
        placer.box(16, 1, 11, 16, 2, 11, Blocks.f_50016_.m_49966_());
        placer.box(17, 1, 10, 17, 2, 10, Blocks.f_50016_.m_49966_());
        // Rebuilds a partition across the interior at z 4, rows y 1–3, after the hollowing pass
        // cleared that space.
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 16; x++) {
                placer.set(1 + x, y, 4, urbanWall(x, y, 4));
            }
        }
        // Three gaps, each two wide and two tall: two in the z 0 wall, and one in the z 4
        // partition at x 3–4, lined up with the wall gap at the same x.
        placer.box(13, 1, 0, 14, 2, 0, Blocks.f_50016_.m_49966_());
        placer.box(3, 1, 0, 4, 2, 0, Blocks.f_50016_.m_49966_());
        placer.box(3, 1, 4, 4, 2, 4, Blocks.f_50016_.m_49966_());
        placer.box(1, 1, 6, 10, 1, 6, StructureBlocks.modBlock("block_planks"));
        placer.box(1, 4, 11, 16, 4, 11, Blocks.f_50108_.m_49966_());
        // The two crates and the fridge stand in row z 9, between the partition at z 4 and the
        // wall at z 11.
        placer.set(4, 1, 9, StructureBlocks.placement("food_market_crate"));
        placer.set(7, 1, 9, StructureBlocks.placement("food_market_crate"));
        placer.set(10, 1, 9, StructureBlocks.modBlock("block_fridge"));
        return true;
    }

    /**
     * Builds a solid 10-block cube, then makes three storeys: ground y 1–3 and floors at y 4 and y
     * 8, linked by a ladder shaft; it returns true.
     */
    static boolean placePoliceStation(StructurePlacer placer) {
        for (int y = 0; y < 10; y++) {
            for (int z = 0; z < 10; z++) {
                for (int x = 0; x < 10; x++) {
                    placer.set(x, y, z, Blocks.f_50062_.m_49966_());
                }
            }
        }
        for (int z = 0; z < 10; z++) {
            for (int x = 0; x < 10; x++) {
                placer.set(x, 0, z, foundation(x, 0, z));
            }
        }
        // One state fills x and z 1–8 from y 1 up to y 12, three layers past the shell's top at y
        // 9.
        placer.box(1, 1, 1, 8, 12, 8, Blocks.f_50016_.m_49966_());
        for (int z = 0; z < 8; z++) {
            for (int x = 0; x < 8; x++) {
                // The y 4 and y 8 floors use the same hashed state at each x, z, so both storeys
                // share one pattern.
                BlockState floor = foundation(x, 4, z);
                placer.set(1 + x, 4, 1 + z, floor);
                placer.set(1 + x, 8, 1 + z, floor);
            }
        }
        // Rows y 2–3 at z 1–2 and z 7–8 span all ten x values and cut through the walls at x 0 and
        // x 9; the third write covers x 1–10, y 1–2, z 4–5, a passage through the x 9 wall that
        // runs one block outside it.
        for (int y = 2; y <= 3; y++) {
            for (int z = 0; z < 2; z++) {
                for (int x = 0; x < 10; x++) {
                    placer.set(x, y, 1 + z, Blocks.f_50016_.m_49966_());
                    placer.set(x, y, 7 + z, Blocks.f_50016_.m_49966_());
                    placer.set(1 + x, y - 1, 4 + z, Blocks.f_50016_.m_49966_());
                }
            }
        }
        // The same two bands repeat on the middle storey at y 6–7, without the passage.
        for (int y = 6; y <= 7; y++) {
            for (int z = 0; z < 2; z++) {
                for (int x = 0; x < 10; x++) {
                    placer.set(x, y, 1 + z, Blocks.f_50016_.m_49966_());
                    placer.set(x, y, 7 + z, Blocks.f_50016_.m_49966_());
                }
            }
        }
        // Extends the ground and a y 4 roof two blocks beyond the shell at x 10–11 over z 3–6,
        // beside the passage; the posts at x 11, z 3 and z 6 fill y 1–3 under that roof.
        for (int z = 3; z <= 6; z++) {
            placer.set(10, 4, z, Blocks.f_50062_.m_49966_());
            placer.set(11, 4, z, Blocks.f_50062_.m_49966_());
            placer.set(10, 0, z, foundation(10, 0, z));
            placer.set(11, 0, z, foundation(11, 0, z));
        }
        for (int y = 1; y <= 3; y++) {
            placer.set(11, y, 3, Blocks.f_50062_.m_49966_());
            placer.set(11, y, 6, Blocks.f_50062_.m_49966_());
        }
        // Runs after both floors are laid, so the ladder column at x 4, z 1 replaces the floor
        // blocks at y 4 and y 8 and forms the shaft.
        for (int y = 1; y <= 8; y++) {
            placer.set(4, y, 1, ladder(Direction.SOUTH));
        }
        // Puts one placement next to the ladder on each storey, at y 1, 5 and 9.
        placer.set(5, 1, 1, StructureBlocks.placement("police_room_box"));
        placer.set(5, 5, 1, StructureBlocks.placement("police_armory"));
        placer.set(5, 9, 1, StructureBlocks.placement("police_armory"));
        return true;
    }

    /**
     * Combines a 10 by 6 by 10 block at the origin, a main wing at x 5–34, y 0–14, z 4–16, and a
     * tower at x 28–34, z 4–10 that rises to y 18; ladders on the outside link their levels, and
     * it returns true.
     */
    static boolean placeHospital(StructurePlacer placer) {
        for (int y = 0; y < 6; y++) {
            for (int z = 0; z < 10; z++) {
                for (int x = 0; x < 10; x++) {
                    placer.set(x, y, z, urbanWall(x, y, z));
                }
            }
        }
        for (int z = 0; z < 10; z++) {
            for (int x = 0; x < 10; x++) {
                placer.set(x, 0, z, foundation(x, 0, z));
            }
        }
        // Only the top layer and a y 4 floor are written inside the small block, so its y 1–3
        // layers keep the wall pattern.
        placer.box(1, 5, 1, 8, 5, 8, Blocks.f_50016_.m_49966_());
        for (int z = 0; z < 8; z++) {
            for (int x = 0; x < 8; x++) {
                placer.set(1 + x, 4, 1 + z, foundation(x, 4, z));
            }
        }
        for (int y = 0; y < 15; y++) {
            for (int z = 0; z < 13; z++) {
                for (int x = 0; x < 30; x++) {
                    placer.set(5 + x, y, 4 + z, urbanWall(5 + x, y, 4 + z));
                }
            }
        }
        placer.box(6, 14, 5, 33, 14, 15, Blocks.f_50016_.m_49966_());
        for (int y = 0; y < 19; y++) {
            for (int z = 0; z < 7; z++) {
                for (int x = 0; x < 7; x++) {
                    placer.set(28 + x, y, 4 + z, urbanWall(28 + x, y, 4 + z));
                }
            }
        }
        // This clearing includes y 0, so the tower base has no floor until the next pass lays the
        // foundation across the whole wing.
        placer.box(29, 0, 5, 33, 18, 9, Blocks.f_50016_.m_49966_());
        for (int z = 0; z < 13; z++) {
            for (int x = 0; x < 30; x++) {
                placer.set(5 + x, 0, 4 + z, foundation(x, 0, z));
            }
        }
        for (int z = 0; z < 5; z++) {
            for (int x = 0; x < 5; x++) {
                placer.set(29 + x, 17, 5 + z, foundation(x, 17, z));
            }
        }
        // The y 13 floor also crosses the tower's hollow at x 29–33, z 5–9.
        for (int z = 0; z < 11; z++) {
            for (int x = 0; x < 28; x++) {
                placer.set(6 + x, 13, 5 + z, foundation(x, 13, z));
            }
        }
        // Clears the ground hall, y 1–4, over z 7–15.
        placer.box(6, 1, 7, 33, 4, 15, Blocks.f_50016_.m_49966_());
        // Each pane is hashed from x 0–4 with z fixed at 16 and copied to the four runs x 6–10,
        // 12–16, 23–27 and 29–33, so the runs share one pattern; a hash of 0, about one pane in
        // five, gives planks.
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x < 5; x++) {
                BlockState pane = glassOrPlanks(x, y, 16);
                placer.set(6 + x, y, 16, pane);
                placer.set(12 + x, y, 16, pane);
                placer.set(23 + x, y, 16, pane);
                placer.set(29 + x, y, 16, pane);
            }
        }
        // The entrance gap at x 18–21, y 1–3 lies between the second and third window runs.
        placer.box(18, 1, 16, 21, 3, 16, Blocks.f_50016_.m_49966_());
        // Upper window rows at y 7, 8, 11 and 12 repeat the front runs and add two more on the z 4
        // wall.
        for (int y : new int[] {7, 8, 11, 12}) {
            for (int x = 0; x < 5; x++) {
                BlockState pane = glassOrPlanks(x, y, 16);
                placer.set(6 + x, y, 16, pane);
                placer.set(12 + x, y, 16, pane);
                placer.set(23 + x, y, 16, pane);
                placer.set(29 + x, y, 16, pane);
                placer.set(12 + x, y, 4, pane);
                placer.set(23 + x, y, 4, pane);
            }
        }
        // Above the entrance, x 18–21 always takes the state that glassOrPlanks returns for a
        // nonzero hash, never planks.
        for (int y : new int[] {7, 8, 11, 12}) {
            for (int x = 0; x < 4; x++) {
                placer.set(18 + x, y, 16, Blocks.f_50058_.m_49966_());
            }
        }
        // Lines the inner faces at z 15 and z 5, just inside the window walls, over y 7–12.
        placer.box(6, 7, 15, 33, 12, 15, Blocks.f_50080_.m_49966_());
        placer.box(6, 7, 5, 33, 12, 5, Blocks.f_50080_.m_49966_());
        // A canopy at y 4, with a ground patch below it at y 0, covers x 17–22, z 17–18 outside
        // the entrance.
        placer.box(17, 4, 17, 22, 4, 18, Blocks.f_50075_.m_49966_());
        placer.box(17, 0, 17, 22, 0, 18, Blocks.f_50069_.m_49966_());
        // Three outside ladders: x 3, z 10 from y 1 to the small block's top at y 5; beside the x
        // 5 wall up to y 14; then x 27 up to the tower top at y 18.
        for (int y = 1; y <= 5; y++) {
            placer.set(3, y, 10, ladder(Direction.SOUTH));
        }
        for (int y = 5; y <= 14; y++) {
            placer.set(4, y, 6, ladder(Direction.WEST));
        }
        for (int y = 14; y <= 18; y++) {
            placer.set(27, y, 6, ladder(Direction.WEST));
        }
        // Cabinets go in the small block at y 5, on the main wing's top level at y 14, in the
        // ground hall at y 1 and on the tower top at y 18.
        placer.set(1, 5, 1, StructureBlocks.placement("medical_cabinet"));
        placer.set(6, 14, 5, StructureBlocks.placement("medical_cabinet"));
        placer.set(6, 1, 7, StructureBlocks.placement("medical_cabinet"));
        placer.set(27, 14, 5, StructureBlocks.placement("medical_cabinet"));
        placer.set(33, 18, 5, StructureBlocks.placement("medical_cabinet"));
        return true;

    }

    static boolean placeBank(StructurePlacer placer) {
        return true;
    }

    /**
     * Of the 12 hash buckets, 0–3 (one third) pick the first state and the rest pick the second.
     */
    private static BlockState urbanWall(int x, int y, int z) {
        int selector = noise(x, y, z, 1779033703, 12);
        if (selector < 4)
            return Blocks.f_50076_.m_49966_();
        return Blocks.f_50075_.m_49966_();
    }

    /**
     * Of the 12 buckets, 0–3 (a third) give the first state, 4–5 (a sixth) the second and 6–11
     * (half) the third.
     */
    private static BlockState foundation(int x, int y, int z) {
        int selector = noise(x, y, z, 1013904242, 12);
        if (selector < 4)
            return Blocks.f_50652_.m_49966_();
        if (selector < 6)
            return Blocks.f_50079_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    private static BlockState glassOrPlanks(int x, int y, int z) {
        return noise(x, y, z, -1150833019, 5) == 0
                ? StructureBlocks.modBlock("block_planks")
                : Blocks.f_50058_.m_49966_();
    }

    private static BlockState ladder(Direction direction) {
        return Blocks.f_50155_.m_49966_()
                .m_61124_(LadderBlock.f_54337_, direction);
    }

    /** Deterministic hash of the position and salt, reduced to the range [0, bound). */
    private static int noise(int x, int y, int z, int salt, int bound) {
        // Reading the salt as unsigned keeps a negative salt, such as the window salt, in the low
        // 32 bits without sign extension.
        long value = Integer.toUnsignedLong(salt);
        // Each axis is multiplied by its own odd 64-bit constant before the XOR, so each
        // coordinate feeds the hash differently.
        value ^= (long) x * -7046029254386353131L;
        value ^= (long) y * -4658895280553007687L;
        value ^= (long) z * -7723592293110705685L;
        // The shift-xor and multiply rounds spread the input bits across the whole word before the
        // low 32 bits are kept.
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        // floorMod keeps the result between 0 and bound − 1 even when the truncated int is
        // negative; a bound of 0 would throw.
        return Math.floorMod((int) value, bound);
    }
}
