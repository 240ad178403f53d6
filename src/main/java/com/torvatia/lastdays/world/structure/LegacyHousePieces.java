/*
 * Builds a 9 by 9 legacy apartment house 18 or 36 blocks tall, with its orientation set by a flag.
 * The four entry points differ only in height and that flag. placeHouse checks the volume, then
 * lays the floor, the noise-picked perimeter walls, a cleared interior, floor slabs every 4
 * blocks, window pairs and a ground passage. It then adds the ladder, outside steps and loot
 * spawners, and finally carpet patches on each storey. The rotated flag swaps the axis used by the
 * passage, slabs, windows, ladder and steps.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Legacy house layouts. */
final class LegacyHousePieces {
    private LegacyHousePieces() {}

    static boolean placeFourStorey(StructurePlacer p) {
        return placeHouse(p, 18, false);
    }

    static boolean placeFourStoreyRotare(StructurePlacer p) {
        return placeHouse(p, 18, true);
    }

    static boolean placeEightStorey(StructurePlacer p) {
        return placeHouse(p, 36, false);
    }

    static boolean placeEightStoreyRotare(StructurePlacer p) {
        return placeHouse(p, 36, true);
    }

    private static boolean placeHouse(StructurePlacer p, int height, boolean rotated) {
        if (!p.hasClearVolume(9, height + 1, 9)) return false;
        BlockState floor = Blocks.f_50652_.m_49966_();
        BlockState slab = Blocks.f_50222_.m_49966_();
        BlockState window = Blocks.f_50058_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();

        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                p.set(x, 0, z, floor);
                for (int y = 1; y < height; y++) {
                    if (x == 0 || x == 8 || z == 0 || z == 8) p.set(x, y, z, wallBlock(x, y, z));
                }
            }
        }

        p.clear(1, 1, 1, 7, height - 1, 7);

        // Floors sit at y 4, 8, ... below height: 4..16 for height 18 and 4..32 for 36. Each
        // reaches one block past both walls along the passage axis (x -1..9 when rotated, z -1..9
        // otherwise) and replaces the wall cells it crosses.
        for (int y = 4; y < height; y += 4) {
            if (rotated)
                for (int x = -1; x <= 9; x++)
                    for (int z = 1; z <= 7; z++)
                        p.set(x, y, z, slab);
            else
                for (int x = 1; x <= 7; x++)
                    for (int z = -1; z <= 9; z++)
                        p.set(x, y, z, slab);
        }

        // Window rows are at base and base + 1 for base 2, 6, 10, ... below height - 2. Height 18
        // gets rows 2..3 up to 14..15, each pair just below the next floor at 4, 8, ....
        for (int base = 2; base < height - 2; base += 4) {
            for (int off = 0; off <= 1; off++) {
                int y = base + off;
                if (rotated) {
                    for (int z : new int[]{1, 2, 6, 7}) {
                        p.set(0, y, z, window);
                        p.set(8, y, z, window);
                    }
                } else {
                    for (int x : new int[]{1, 2, 6, 7}) {
                        p.set(x, y, 0, window);
                        p.set(x, y, 8, window);
                    }
                }
            }
        }

        // Clears a two-high passage at y 1 and 2 along the middle line through both walls (z 4
        // when rotated, x 4 otherwise). The outside steps placed next sit at its two ends.
        if (rotated) {
            for (int x = 0; x <= 8; x++) {
                p.set(x, 1, 4, air);
                p.set(x, 2, 4, air);
            }
        } else {
            for (int z = 0; z <= 8; z++) {
                p.set(4, 1, z, air);
                p.set(4, 2, z, air);
            }
        }

        placeAccessAndLoot(p, height, rotated);
        placeApartmentInterior(p, height, rotated);
        return true;
    }

    private static void placeAccessAndLoot(StructurePlacer p, int height, boolean rotated) {
        if (rotated) {
            BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(
                    LadderBlock.f_54337_, Direction.NORTH);
            // The ladder runs from y 1 to height - 1 and replaces the floor slab in its cell on
            // every storey, which leaves the opening between floors.
            for (int y = 1; y < height; y++) p.set(4, y, 7, ladder);
            p.set(9, 0, 4, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST));
            p.set(-1, 0, 4, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST));
        } else {
            BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(
                    LadderBlock.f_54337_, Direction.WEST);
            for (int y = 1; y < height; y++) p.set(7, y, 4, ladder);
            p.set(4, 0, -1, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
            p.set(4, 0, 9, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        }
        // One spawner sits at y 9, just above the floor at 8. The other sits at y 13 for height 18
        // or y 25 for height 36, each also one above a floor.
        p.set(3, height >= 36 ? 25 : 13, 3, StructureBlocks.modBlock("block_loot_spawner"));
        p.set(3, 9, 3, StructureBlocks.modBlock("block_loot_spawner"));
    }

    private static void placeApartmentInterior(StructurePlacer p, int height, boolean rotated) {
        // Storeys start at y 1, 5, 9, ... below height - 2: four for height 18 (1..13) and nine
        // for height 36 (1..33).
        for (int y = 1; y < height - 2; y += 4) {
            BlockState carpet = apartmentCarpet(y);
            switch (apartmentLayout(y, rotated)) {
                case 0 -> {
                    p.set(2, y, 2, carpet); p.set(3, y, 2, carpet);
                    p.set(2, y, 3, carpet);
                }
                case 1 -> {
                    p.set(5, y, 5, carpet); p.set(6, y, 5, carpet);
                    p.set(6, y, 6, carpet);
                }
                case 2 -> {
                    p.set(2, y, 6, carpet); p.set(3, y, 6, carpet);
                    p.set(4, y, 6, carpet);
                }
                default -> {
                    p.set(5, y, 2, carpet); p.set(5, y, 3, carpet);
                    p.set(6, y, 3, carpet);
                }
            }
        }
    }

    /**
     * y / 4 is the storey index (y 9 gives 2), and the rotated flag shifts the pattern by one. So
     * y 9 picks pattern 2 unrotated and the default pattern 3 rotated, while apartmentCarpet gives
     * case 2 for y 9 either way.
     */
    private static int apartmentLayout(int y, boolean rotated) {
        return Math.floorMod(y / 4 + (rotated ? 1 : 0), 4);
    }

    private static BlockState apartmentCarpet(int y) {
        return switch (Math.floorMod(y / 4, 4)) {
            case 0 -> Blocks.f_50343_.m_49966_();
            case 1 -> Blocks.f_50348_.m_49966_();
            case 2 -> Blocks.f_50349_.m_49966_();
            default -> Blocks.f_50351_.m_49966_();
        };
    }

    private static BlockState wallBlock(int x, int y, int z) {
        // n falls in 0..9: three values pick the first block, three the second, two the third and
        // two the last.
        int n = noise(x, y, z, 0x510E_527F, 10);
        if (n <= 2) return Blocks.f_50079_.m_49966_();
        if (n <= 5) return Blocks.f_50652_.m_49966_();
        if (n <= 7) return Blocks.f_50069_.m_49966_();
        return Blocks.f_50076_.m_49966_();
    }

    /**
     * Mixes salt and each coordinate into a long with multiply, xor and shift steps. floorMod of
     * the low 32 bits keeps the result in 0..mod - 1 even when the cast value is negative. The
     * same inputs always give the same value, with no RandomSource involved.
     */
    private static int noise(int x, int y, int z, int salt, int mod) {
        long n = Integer.toUnsignedLong(salt);
        n ^= x * 0x9E37_79B9_7F4A_7C15L; n ^= y * 0xBF58_476D_1CE4_E5B9L;
        n ^= z * 0x94D0_49BB_1331_11EBL; n ^= n >>> 30;
        n *= 0xBF58_476D_1CE4_E5B9L; n ^= n >>> 27;
        n *= 0x94D0_49BB_1331_11EBL; n ^= n >>> 31;
        return Math.floorMod((int) n, mod);
    }
}
