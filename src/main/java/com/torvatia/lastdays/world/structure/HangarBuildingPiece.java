/*
 * Builds a stepped hangar that extends toward negative x from the origin. Paired wall stacks rise
 * and step inward toward an eight-wide ridge at y 12–13, over a randomly mixed floor at y -1. Each
 * wall block is drawn once and written to both stacks, so the paired stacks hold the same sequence
 * of states.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ангар со ступенчатыми стенами из случайных блоков и смешанным полом.
 */
public final class HangarBuildingPiece implements StructurePiece {
    private static final int WIDTH = 34;
    private static final int DEPTH = 35;
    private static final int HEIGHT = 14;

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // The shift of 2 - WIDTH on x is needed because the building covers x from -32 to 1, not 0
        // to WIDTH-1. The floor loop covers exactly that span.
        if (!placer.offset(2 - WIDTH, 0, 0).hasClearVolume(WIDTH, HEIGHT + 1, DEPTH)) return false;

        // One side steps inward from x 0–1 (y 0–3) to x -11..-8 (y 11–12). The other side steps
        // from x -31..-30 to x -23..-20. The tiers at y 9–10 and 10–11 share layer 10.
        for (int x = 0; x < 2; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < DEPTH; z++) {
            BlockState wall = randomWall(random);
            placer.set(x, y, z, wall);
            placer.set(x - WIDTH + 3, y, z, wall);
        }
        for (int x = 0; x < 2; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < DEPTH; z++) {
            BlockState wall = randomWall(random);
            placer.set(x - 1, y + 4, z, wall);
            placer.set(x - WIDTH + 4, y + 4, z, wall);
        }
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < DEPTH; z++) {
            BlockState wall = randomWall(random);
            placer.set(x - 2, y + 7, z, wall);
            placer.set(x - WIDTH + 5, y + 7, z, wall);
        }
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < DEPTH; z++) {
            BlockState wall = randomWall(random);
            placer.set(x - 4, y + 9, z, wall);
            placer.set(x - WIDTH + 6, y + 9, z, wall);
        }
        for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < DEPTH; z++) {
            BlockState wall = randomWall(random);
            placer.set(x - 7, y + 10, z, wall);
            placer.set(x - WIDTH + 8, y + 10, z, wall);
        }
        for (int x = 0; x < 4; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < DEPTH; z++) {
            BlockState wall = randomWall(random);
            placer.set(x - 11, y + 11, z, wall);
            placer.set(x - WIDTH + 11, y + 11, z, wall);
        }
        // The ridge spans x -19..-12 and lies between the inner tiers of the two sides.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < DEPTH; z++) {
            BlockState wall = randomWall(random);
            placer.set(x - 19, y + 12, z, wall);
        }
        for (int x = 0; x < WIDTH; x++) for (int z = 0; z < DEPTH; z++) {
            placer.set(x - WIDTH + 2, -1, z, randomFloor(random));
        }
        return true;
    }

    private static BlockState randomWall(RandomSource random) {
        // Three cases come from a draw with bound 3, and any result other than 0 or 1 gives the
        // third state.
        return switch (random.m_188503_(3)) {
            case 0 -> Blocks.f_50222_.m_49966_();
            case 1 -> Blocks.f_50223_.m_49966_();
            default -> Blocks.f_50224_.m_49966_();
        };
    }

    private static BlockState randomFloor(RandomSource random) {
        // Both draws happen on every call even when the second one goes unused, so each floor
        // block always takes two values from the random source. Value 3 gives its state only when
        // the second draw is 0; otherwise it falls through to the default, as do 0, 5, 6 and 7.
        int value = random.m_188503_(8);
        int grassChance = random.m_188503_(2);
        if (value == 1) return Blocks.f_50079_.m_49966_();
        if (value == 2) return Blocks.f_50652_.m_49966_();
        if (value == 3 && grassChance == 0) return Blocks.f_50440_.m_49966_();
        if (value == 4) return Blocks.f_49994_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }
}
