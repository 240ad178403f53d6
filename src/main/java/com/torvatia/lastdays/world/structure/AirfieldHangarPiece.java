/*
 * Builds a 34 by 35 hangar open at z = 0, with a randomised floor and an arched shell stacked from
 * stepped wall bands. A back wall at z = 34 has an opening, and a paved lane runs down the middle
 * between lit side platforms and loot caches. Every floor and wall block comes from random, drawn
 * in a fixed order: the floor cell by cell, then the bands in call order. Adding or removing a
 * draw therefore changes every block after it.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class AirfieldHangarPiece implements StructurePiece {

    private static final int WIDTH = 34;
    private static final int DEPTH = 35;
    private static final int HEIGHT = 14;

    @Override
    public Map<String, String> generationParameters() {
        return Map.of("layoutVersion", "4");
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // HEIGHT + 1 gives 15 rows, enough for the top band at y = 12 to 13.
        if (!placer.hasClearVolume(WIDTH, HEIGHT + 1, DEPTH)) {
            return false;
        }
        // Weathered floor: a random mix of ground blocks.
        for (int z = 0; z < DEPTH; z++) {
            for (int x = 0; x < WIDTH; x++) {
                // Three values are drawn for every cell even when randomBaseBlock ignores some, so
                // each floor cell always uses three draws.
                int kind = random.m_188503_(8);
                int variant = random.m_188503_(2);
                int shade = random.m_188503_(1);
                placer.set(x, -1, z, randomBaseBlock(kind, variant, shade));
            }
        }
        // Stepped wall columns on both sides build up the arched hangar shell.
        fill(placer, 32, 2, 0, 4, random);
        fill(placer, 1, 2, 0, 4, random);
        fill(placer, 31, 2, 4, 3, random);
        fill(placer, 2, 2, 4, 3, random);
        fill(placer, 30, 2, 7, 2, random);
        fill(placer, 3, 2, 7, 2, random);
        fill(placer, 28, 2, 9, 2, random);
        fill(placer, 4, 2, 9, 2, random);
        fill(placer, 25, 3, 10, 2, random);
        fill(placer, 6, 3, 10, 2, random);
        fill(placer, 21, 4, 11, 2, random);
        fill(placer, 9, 4, 11, 2, random);
        fill(placer, 13, 8, 12, 2, random);
        // The back wall overwrites band blocks at z = 34 for x 2-31 and y 0-6; the clear then
        // opens x 15-18, y 0-3.
        placer.box(2, 0, 34, 31, 6, 34, Blocks.f_50222_.m_49966_());
        placer.clear(15, 0, 34, 18, 3, 34);
        // Paved central lane leading to the rear opening.
        placer.box(14, -1, 0, 19, -1, 33, Blocks.f_50470_.m_49966_());
        // Each platform is two rows deep (z and z + 1) at floor level, with a light on it at y =
        // 1.
        for (int z : new int[] {7, 19, 30}) {
            placer.box(5, 0, z, 8, 0, z + 1, Blocks.f_50470_.m_49966_());
            placer.box(25, 0, z, 28, 0, z + 1, Blocks.f_50470_.m_49966_());
            MilitaryInteriors.light(placer, 6, 1, z);
            MilitaryInteriors.light(placer, 27, 1, z);
        }
        placer.set(6, 0, 4, Blocks.f_50091_.m_49966_());
        placer.set(8, 0, 4, Blocks.f_50322_.m_49966_());
        MilitaryInteriors.cache(placer, 5, 0, 11, "block_utility_crate", "military_workshop", Direction.EAST);
        MilitaryInteriors.cache(placer, 5, 0, 23, "block_utility_crate", "military_workshop", Direction.EAST);
        MilitaryInteriors.cache(placer, 27, 0, 11, "block_wooden_chest", "vehicle_parts", Direction.WEST);
        MilitaryInteriors.cache(placer, 27, 0, 23, "block_wooden_chest", "vehicle_parts", Direction.WEST);
        MilitaryInteriors.cache(placer, 8, 0, 31, "block_military_chest", "military_ammunition", Direction.SOUTH);
        MilitaryInteriors.locked(placer, 25, 0, 31, "military_site_armory", Direction.SOUTH);
        return true;
    }

    /**
     * Visits x, then y, then z, and draws one random wall block per cell in that order.
     */
    private static void fill(StructurePlacer placer, int xStart, int xLength, int yStart, int yHeight,
            RandomSource random) {
        for (int xOffset = 0; xOffset < xLength; xOffset++) {
            int x = xStart + xOffset;
            for (int yOffset = 0; yOffset < yHeight; yOffset++) {
                for (int z = 0; z < DEPTH; z++) {
                    placer.set(x, yStart + yOffset, z, randomWallBlock(random));
                }
            }
        }
    }

    /**
     * One draw per block: results 1 and 2 pick the alternates and anything else falls to the
     * default.
     */
    private static BlockState randomWallBlock(RandomSource random) {
        return switch (random.m_188503_(3)) {
            case 1 -> Blocks.f_50223_.m_49966_();
            case 2 -> Blocks.f_50224_.m_49966_();
            default -> Blocks.f_50222_.m_49966_();
        };
    }

    /**
     * The checks run in order: kind 1 and kind 4 always get their blocks, kind 2 only with shade
     * 0, kind 3 only with variant 0. Any other combination gets the final block, including kind 2
     * or 3 when its condition fails.
     */
    private static BlockState randomBaseBlock(int kind, int variant, int shade) {
        if (kind == 1) {
            return Blocks.f_50079_.m_49966_();
        }
        if (kind == 2 && shade == 0) {
            return Blocks.f_50652_.m_49966_();
        }
        if (kind == 3 && variant == 0) {
            return Blocks.f_50069_.m_49966_();
        }
        if (kind == 4) {
            return Blocks.f_49994_.m_49966_();
        }
        return Blocks.f_50440_.m_49966_();
    }
}
