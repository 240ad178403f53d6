/*
 * Turns a planned survival site into an ordered list of absolute block cells, then writes into one
 * chunk the cells that fall inside it. cells builds a 7x7 base pass and then adds blocks for the
 * site's kind through the helpers ruin, storage, water and put. Storage cells carry a loot-table
 * id. The layout depends only on the site, including ruin's seeded Random, so calling place for
 * every chunk a site overlaps builds the same site piece by piece.
 */
package com.torvatia.lastdays.worldgen.survival;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.registry.LDBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class SurvivalSitePlacer {
    /**
     * loot is non-null only for cells added by storage.
     */
    public record Cell(BlockPos pos, BlockState state, String loot) {}
    private SurvivalSitePlacer() {}

    /**
     * Cells are listed in write order, and place applies them in that order. Later entries for the
     * same position therefore overwrite the base pass, for example ruin's floor at y = -1.
     */
    public static List<Cell> cells(SurvivalSitePlanner.Site site) {
        ArrayList<Cell> result = new ArrayList<>();
        // Covers offsets -3 to 3 on both axes: one layer at y = -1 and five layers from y = 0 to
        // 4, for 7 × 7 × 6 = 294 cells before any kind-specific blocks.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            put(result, site, x, -1, z, Blocks.f_50546_.m_49966_(), null);
            for (int y = 0; y <= 4; y++) put(result, site, x, y, z, Blocks.f_50016_.m_49966_(), null);
        }
        switch (site.kind()) {
            case BRICK_RUIN, WOOD_RUIN -> ruin(result, site);
            // The storage block sits at the site origin, with two extra blocks at (-2, 0, 1) and
            // (-2, 0, 2).
            case LOST_LUGGAGE -> { storage(result, site, 0, 0, "block_suitcase", "luggage"); put(result, site, -2, 0, 1, Blocks.f_49999_.m_49966_(), null); put(result, site, -2, 0, 2, Blocks.f_49999_.m_49966_(), null); }
            // A five-block row along z = 2 is placed, and the water cell goes at (2, 0, -1) with
            // level 1.
            case HUNTER_CACHE -> { storage(result, site, 0, 0, "block_wooden_chest", "hunting"); for (int x = -2; x <= 2; x++) put(result, site, x, 0, 2, Blocks.f_50000_.m_49966_(), null); water(result, site, 2, -1, 1); }
            case REST_CAMP -> {
                // floorMod keeps the parity correct for negative coordinates. For example, x = 5
                // and z = 3 give 158, which is even, so the tent layout is used.
                boolean tent = java.lang.Math.floorMod(site.x() * 31 + site.z(), 2) == 0;
                if (tent) {
                    put(result, site, 0, 0, 0, LDBlocks.BLOCKS_BY_NAME.get("block_tent").get().m_49966_(), null);
                    storage(result, site, -3, -2, "block_suitcase", "luggage");
                    storage(result, site, 3, -2, "block_wooden_chest", "hunting");
                    put(result, site, -3, 0, 2, LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_(), null);
                } else {
                    // The shelter variant puts a 5x5 layer at y = 3 on four three-block posts at
                    // (±2, ±2), with the two storage blocks at z = 1 and a bonfire at (0, 0, -2).
                    for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) put(result, site, x, 3, z, Blocks.f_50741_.m_49966_(), null);
                    for (int x : new int[]{-2, 2}) for (int z : new int[]{-2, 2}) for (int y = 0; y < 3; y++) put(result, site, x, y, z, Blocks.f_50000_.m_49966_(), null);
                    storage(result, site, -1, 1, "block_suitcase", "luggage");
                    storage(result, site, 1, 1, "block_wooden_chest", "hunting");
                    put(result, site, 0, 0, -2, LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_(), null);
                }
                // Both camp variants get a level-2 water cell at (3, 0, 2).
                water(result, site, 3, 0, 2);
            }
            // Every Kind is listed above, so this branch adds nothing.
            default -> { }
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Draws all randomness from a Random seeded by the site's x and z, so a given site always
     * yields the same ruin. Reordering any nextInt call shifts every later draw and changes all
     * ruins.
     */
    private static void ruin(List<Cell> cells, SurvivalSitePlanner.Site site) {
        boolean wood = site.kind() == SurvivalSitePlanner.Kind.WOOD_RUIN;
        long salt = site.x() * 341873128712L ^ site.z() * 132897987541L;
        Random random = new Random(salt ^ 0x4f238afcL);
        BlockState floor = wood ? LDBlocks.BLOCKS_BY_NAME.get("block_planks").get().m_49966_() : Blocks.f_50224_.m_49966_();
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            put(cells, site, x, -1, z, floor, null);
            if (java.lang.Math.abs(x) == 3 || java.lang.Math.abs(z) == 3) {
                // The gaps at x = -1 and x = 0 on the z = ±3 walls get height 0, and no random
                // draw is made for them.
                boolean door = (z == -3 || z == 3) && (x == -1 || x == 0);
                int height = door ? 0 : random.nextInt(4);
                // Corners are forced to height 3 after the random height has already been drawn,
                // so the draw sequence is unchanged.
                if (java.lang.Math.abs(x) == 3 && java.lang.Math.abs(z) == 3) height = 3;
                for (int y = 0; y < height; y++) {
                    // Only brick walls consume a draw per layer, with one chance in four of the
                    // alternate block. Wood walls use one block at corners and planks elsewhere.
                    BlockState wall = wood ? (java.lang.Math.abs(x) == 3 && java.lang.Math.abs(z) == 3 ? Blocks.f_50000_.m_49966_() : LDBlocks.BLOCKS_BY_NAME.get("block_planks").get().m_49966_()) : random.nextInt(4) == 0 ? Blocks.f_50079_.m_49966_() : Blocks.f_50076_.m_49966_();
                    put(cells, site, x, y, z, wall, null);
                }
            }
        }
        // Covers x from -3 to -1 and z from -2 to 1, 12 positions, each kept with probability 3/4.
        for (int x = -3; x <= -1; x++) for (int z = -2; z <= 1; z++) {
            if (random.nextInt(4) != 0) {
                // The x = -1 column sits one block higher, at y = 4.
                int y = 3 + (x == -1 ? 1 : 0);
                BlockState roof = (wood ? Blocks.f_50269_ : Blocks.f_50193_).m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST);
                put(cells, site, x, y, z, roof, null);
            }
        }
        storage(cells, site, -2, 1, wood ? "block_wooden_chest" : "block_kitchen_table", "house");
        storage(cells, site, 2, 1, "block_suitcase", "residential_clothing");
        put(cells, site, 2, 0, -1, LDBlocks.BLOCKS_BY_NAME.get("block_chair").get().m_49966_(), null);
        put(cells, site, -2, 0, 2, Blocks.f_50409_.m_49966_(), null);
        put(cells, site, 2, 0, 2, (wood ? Blocks.f_50399_ : Blocks.f_50410_).m_49966_(), null);
    }
    /**
     * Places a block at y = 0 with its LayeredCauldronBlock level property set to the given level.
     */
    private static void water(List<Cell> cells, SurvivalSitePlanner.Site site, int x, int z, int level) { put(cells, site, x, 0, z, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, level), null); }
    /**
     * The block name must be a key of LDBlocks.BLOCKS_BY_NAME. The loot id becomes, for example,
     * "lastdays:storage/luggage".
     */
    private static void storage(List<Cell> cells, SurvivalSitePlanner.Site site, int x, int z, String block, String loot) { put(cells, site, x, 0, z, LDBlocks.BLOCKS_BY_NAME.get(block).get().m_49966_(), "lastdays:storage/" + loot); }
    /**
     * Converts a site-relative offset into an absolute position by adding it to the site's x, y
     * and z.
     */
    private static void put(List<Cell> cells, SurvivalSitePlanner.Site site, int x, int y, int z, BlockState state, String loot) {
        cells.add(new Cell(new BlockPos(site.x() + x, site.y() + y, site.z() + z), state, loot));
    }

    /**
     * Rebuilds the full cell list on each call and writes only the cells belonging to this chunk.
     */
    public static void place(ChunkAccess chunk, SurvivalSitePlanner.Site site) {
        for (Cell cell : cells(site)) {
            // Cells in other chunks, or outside this chunk's vertical bounds, are skipped, so each
            // chunk writes only its part of a site that crosses chunk borders.
            if (!chunk.m_7697_().equals(new ChunkPos(cell.pos)) || cell.pos.m_123342_() < chunk.m_141937_() || cell.pos.m_123342_() >= chunk.m_151558_()) continue;
            chunk.m_6978_(cell.pos, cell.state, false);
            // Matches the block placed by water.
            if (cell.state.m_60713_(Blocks.f_152476_)) {
                // Clear everything above the cauldron up to the build limit
                for (int y = cell.pos.m_123342_() + 1; y < chunk.m_151558_(); y++) {
                    BlockPos sky = new BlockPos(cell.pos.m_123341_(), y, cell.pos.m_123343_());
                    if (!chunk.m_8055_(sky).m_60795_()) chunk.m_6978_(sky, Blocks.f_50016_.m_49966_(), false);
                }
            }
            // A block entity is created for every entity block, but only storage entities with a
            // loot id are marked with that loot table before the entity is added to the chunk.
            if (cell.state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity tile = entityBlock.m_142194_(cell.pos, cell.state);
                if (tile instanceof StorageBlockEntity storage && cell.loot != null) storage.markWorldContainer(ResourceLocation.parse(cell.loot));
                if (tile != null) chunk.m_142169_(tile);
            }
        }
    }
}
