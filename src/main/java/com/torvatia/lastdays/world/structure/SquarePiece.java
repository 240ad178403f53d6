/*
 * Builds a town square: thirteen columns along two edges and one diagonal, a 38 by 38
 * noise-textured floor one level below the origin, then crossing paths, a roofed pavilion with a
 * well and fixtures, stair rows and two small trees. Every block choice comes from the noise
 * position hash with a fixed salt, so the same placer offsets always give the same layout, and the
 * RandomSource passed to place is never read. Order matters: the floor is laid before
 * placePublicSpace, so the path, plaza and tree-pocket boxes overwrite floor cells at y = -1.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public final class SquarePiece implements StructurePiece {
    /**
     * Returns the same fixed parameter map for every instance.
     */
    @Override public Map<String, String> generationParameters() { return Map.of("layoutVersion", "2"); }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Column origins are eight blocks apart. They run west along x from (0,0) to -32, south
        // along z to 32, and along the diagonal from (-8,8) to (-32,32). The shared corner (0,0)
        // is placed only once.
        generateColumn(placer, 0, 0);
        generateColumn(placer, -8, 0);
        generateColumn(placer, -16, 0);
        generateColumn(placer, -24, 0);
        generateColumn(placer, -32, 0);
        generateColumn(placer, 0, 8);
        generateColumn(placer, 0, 16);
        generateColumn(placer, 0, 24);
        generateColumn(placer, 0, 32);
        generateColumn(placer, -8, 8);
        generateColumn(placer, -16, 16);
        generateColumn(placer, -24, 24);
        generateColumn(placer, -32, 32);
        // The 38 by 38 loop indices are shifted by (-35, -1), so the floor spans x -35..2 and z
        // -1..36. This covers the base stair at x 2 east of the origin column and the stair at z
        // -1 in front of it.
        for (int x = 0; x < 38; x++) {
            for (int z = 0; z < 38; z++) {
                // squareGround gets the unshifted loop indices, so the floor pattern is keyed to
                // loop position, not to the placed coordinates.
                placer.set(x - 35, -1, z - 1, squareGround(x, z));
            }
        }
        // Must come after the floor loop, because its boxes replace floor cells at the same
        // height.
        placePublicSpace(placer);
        return true;
    }

    /**
     * Two 2-wide strips cross the whole floor: x -21..-20 running along z, and z 20..21 running
     * along x. A 7 by 7 plaza floor at x -33..-27, z 6..12 gets pillars at its four corners for y
     * 0..2 and a roof box at y 3, forming an open pavilion over the well, table, lamp, food cache
     * and sign. A strip at z 10..11 from x -27 to -22 joins the plaza to the x -21 path. Two
     * four-stair rows facing NORTH sit at z 28 and z 18.
     */
    private static void placePublicSpace(StructurePlacer placer) { placer.box(-21, -1, -1, -20, -1, 36, Blocks.f_50222_.m_49966_()); placer.box(-35, -1, 20, 2, -1, 21, Blocks.f_50222_.m_49966_()); placer.box(-33, -1, 6, -27, -1, 12, Blocks.f_50470_.m_49966_()); placer.box(-27, -1, 10, -22, -1, 11, Blocks.f_49994_.m_49966_()); for (int pillarX : new int[] {-33, -27}) for (int pillarZ : new int[] {6, 12}) placer.box(pillarX, 0, pillarZ, pillarX, 2, pillarZ, Blocks.f_50479_.m_49966_()); placer.box(-33, 3, 6, -27, 3, 12, Blocks.f_50403_.m_49966_()); placer.set(-29, 0, 8, StructureBlocks.modBlock("block_well")); RuralFixtures.table(placer, -32, 0, 10); RuralFixtures.lamp(placer, -32, 1, 10); RuralFixtures.cache(placer, -32, 0, 8, "block_food_crate", "food_market", Direction.EAST); RuralFixtures.label(placer, -28, 0, 11, "ГОРОДСКАЯ ПЛОЩАДЬ", "Вода / место отдыха", "Берегите припасы"); for (int stairX = -13; stairX <= -10; stairX++) placer.set(stairX, 0, 28, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH)); for (int stairX = -33; stairX <= -30; stairX++) placer.set(stairX, 0, 18, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH)); placer.set(-27, 0, 17, StructureBlocks.modBlock("block_trash_bin")); treePocket(placer, -12, 33); treePocket(placer, -14, 5); }
    /**
     * Lays a 3 by 3 ground patch at y -1, a trunk from y 0 to 3, and leaves in the surrounding 3
     * by 3 for y 2..4. The centre is skipped at y 2 and 3, where the trunk stands, and filled only
     * at y 4, which caps the trunk. The leaves state has its LeavesBlock property set to true.
     */
    private static void treePocket(StructurePlacer placer, int x, int z) { placer.box(x - 1, -1, z - 1, x + 1, -1, z + 1, Blocks.f_50440_.m_49966_()); placer.box(x, 0, z, x, 3, z, Blocks.f_50001_.m_49966_()); var leaves = Blocks.f_50052_.m_49966_().m_61124_(LeavesBlock.f_54419_, true); for (int y = 2; y <= 4; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (dx != 0 || dz != 0 || y == 4) placer.set(x + dx, y, z + dz, leaves); }

    /**
     * Fills a 2 by 2 footprint from y 0 to 13 with blocks chosen per cell, then rings it with a 4
     * by 4 band of stairs at y 0 and at y 13, using upside-down stairs on top. Example: for the
     * column at (0,0), the ring covers x -1..2 and z -1..2, with the x -1 side set to EAST and the
     * x 2 side set to WEST. Both z 2 corners face NORTH at the base, but on top they follow their
     * side.
     */
    private static void generateColumn(StructurePlacer placer, int x, int z) { for (int y = 0; y < 14; y++) { for (int dx = 0; dx < 2; dx++) { for (int dz = 0; dz < 2; dz++) placer.set(x + dx, y, z + dz, columnBlock(x + dx, y, z + dz)); } } placer.set(x + 2, 0, z - 1, stair(Direction.WEST, false)); placer.set(x + 2, 0, z, stair(Direction.WEST, false)); placer.set(x + 2, 0, z + 1, stair(Direction.WEST, false)); placer.set(x + 2, 0, z + 2, stair(Direction.NORTH, false)); placer.set(x - 1, 0, z - 1, stair(Direction.EAST, false)); placer.set(x - 1, 0, z, stair(Direction.EAST, false)); placer.set(x - 1, 0, z + 1, stair(Direction.EAST, false)); placer.set(x - 1, 0, z + 2, stair(Direction.NORTH, false)); placer.set(x, 0, z - 1, stair(Direction.SOUTH, false)); placer.set(x + 1, 0, z - 1, stair(Direction.SOUTH, false)); placer.set(x, 0, z + 2, stair(Direction.NORTH, false)); placer.set(x + 1, 0, z + 2, stair(Direction.NORTH, false)); placer.set(x + 2, 13, z - 1, stair(Direction.WEST, true)); placer.set(x + 2, 13, z, stair(Direction.WEST, true)); placer.set(x + 2, 13, z + 1, stair(Direction.WEST, true)); placer.set(x + 2, 13, z + 2, stair(Direction.WEST, true)); placer.set(x - 1, 13, z - 1, stair(Direction.EAST, true)); placer.set(x - 1, 13, z, stair(Direction.EAST, true)); placer.set(x - 1, 13, z + 1, stair(Direction.EAST, true)); placer.set(x - 1, 13, z + 2, stair(Direction.EAST, true)); placer.set(x, 13, z - 1, stair(Direction.SOUTH, true)); placer.set(x + 1, 13, z - 1, stair(Direction.SOUTH, true)); placer.set(x, 13, z + 2, stair(Direction.NORTH, true)); placer.set(x + 1, 13, z + 2, stair(Direction.NORTH, true)); }

    /**
     * Hashes the absolute cell with salt 608135816 and bound 12. Selector values 0..5 give the
     * first block, 6 gives the second, and 7..11 give the third.
     */
    private static BlockState columnBlock(int x, int y, int z) { int selector = noise(x, y, z, 608135816, 12); if (selector < 6) return Blocks.f_50652_.m_49966_(); if (selector == 6) return Blocks.f_50079_.m_49966_(); return Blocks.f_50069_.m_49966_(); }
    /**
     * Turns a stair state toward facing and switches it to Half.TOP only for the upside-down cap
     * ring.
     */
    private static BlockState stair(Direction facing, boolean upsideDown) { var stair = Blocks.f_50157_.m_49966_().m_61124_(StairBlock.f_56841_, facing); return upsideDown ? stair.m_61124_(StairBlock.f_56842_, Half.TOP) : stair; }

    /**
     * Draws three separate hashes with bounds 8, 4 and 2 and different salts. Selectors 1 and 4
     * choose their block outright. Selector 2 also needs variant 0, and selector 3 needs dirt 0;
     * otherwise they fall through to the default block, as do selectors 0, 5, 6 and 7. Example:
     * selector 3 with dirt 2 returns the default.
     */
    private static BlockState squareGround(int x, int z) { int selector = noise(x, 0, z, 528734635, 8); int dirt = noise(x, 0, z, 1541459225, 4); int variant = noise(x, 0, z, -876896931, 2); if (selector == 1) return Blocks.f_50079_.m_49966_(); if (selector == 2 && variant == 0) return Blocks.f_50652_.m_49966_(); if (selector == 3 && dirt == 0) return Blocks.f_50069_.m_49966_(); if (selector == 4) return Blocks.f_49994_.m_49966_(); return Blocks.f_50440_.m_49966_(); }
    // Deterministic per-position hash, reduced to the range [0, bound).
    private static int noise(int x, int y, int z, int salt, int bound) { long value = Integer.toUnsignedLong(salt); value ^= x * -7046029254386353131L; value ^= y * -4658895280553007687L; value ^= z * -7723592293110705685L; value ^= value >>> 30; value *= -4658895280553007687L; value ^= value >>> 27; value *= -7723592293110705685L; value ^= value >>> 31; return Math.floorMod((int) value, bound); }
}
