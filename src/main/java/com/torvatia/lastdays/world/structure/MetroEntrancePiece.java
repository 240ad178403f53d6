/*
 * Builds an entrance made of a small room on the surface with a doorway, a twelve-step stairway
 * cut down into the ground, and a chamber at the bottom. The chamber holds a loot chest that is
 * registered with DungeonStores. place checks first that the footprint is clear; if it is not, it
 * returns false before writing any block. Otherwise it builds every part from palette blocks
 * chosen with the given random source and returns true.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.DungeonStores;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;

public final class MetroEntrancePiece implements StructurePiece {
    private static final int WIDTH = 7;
    private static final int HEIGHT = 6;
    private static final int DEPTH = 8;

    @Override public Map<String, String> generationParameters() {
        return Map.of("serviceStoresVersion", "1");
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // The check covers HEIGHT + 1 layers over the full 7 by 8 footprint.
        if (!placer.hasClearVolume(WIDTH, HEIGHT + 1, DEPTH)) return false;
        StructurePalette palette = StructurePalette.named("metro_entrance", random);
        placer.box(0, -1, 0, WIDTH - 1, -1, DEPTH - 1, palette.block("foundation"));
        placer.box(0, 0, 0, WIDTH - 1, 0, DEPTH - 1, palette.block("concrete"));
        placer.hollowBox(1, 1, 1, WIDTH - 2, HEIGHT - 2, DEPTH - 2, palette.block("dark"), palette.block("air"));
        placer.box(1, HEIGHT - 1, 1, WIDTH - 2, HEIGHT - 1, DEPTH - 2, palette.block("concrete"));
        /* Doorway through the north wall. */
        placer.clear(2, 1, 0, 4, 4, 1);
        /* Stairway descending one block per step. */
        for (int i = 0; i < 12; i++) {
            // Step i sits at y = −i, z = 2 + i; for i = 11 that is z 13, y −11, with concrete from
            // y −12 to −6 and headroom cleared from −10 to −7.
            int z = 2 + i;
            int y = -i;
            placer.box(1, y - 1, z, WIDTH - 2, y + 5, z, palette.block("concrete"));
            placer.clear(2, y + 1, z, 4, y + 4, z);
            placer.box(2, y, z, 4, y, z, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        }
        // The chamber spans x 0–6, y −12 to −7, z 14–20; the clearing starts at z 14, so the
        // chamber opens onto the last step.
        placer.box(0, -12, 14, 6, -7, 20, palette.block("concrete"));
        placer.clear(1, -11, 14, 5, -8, 19);
        placer.clear(2, -10, 13, 4, -7, 13);
        placer.setLoot(1, -11, 18, StructureBlocks.modBlock("block_wooden_chest"), "lastdays:storage/metro_stash");
        placer.set(5, -11, 18, palette.block("lantern"));
        BlockPos cache = placer.at(1, -11, 18);
        DungeonStores.mark(placer, cache, cache, placer.at(4, -11, 16), placer.at(3, -11, 18));
        placer.set(1, -11, 15, Blocks.f_50091_.m_49966_());
        return true;
    }
}
