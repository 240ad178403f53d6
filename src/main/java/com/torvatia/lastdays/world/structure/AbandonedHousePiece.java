/*
 * Lays out a small house on the placer's local grid, with the front wall at z = 0. It checks the
 * footprint is clear, then places the foundation, floor, shell and a flat roof, then the fixtures
 * and loot caches. The secure variant returns early as a 7 by 6 single room with an iron door. The
 * default layout adds a partitioned bedroom, front and back doors with steps, a pitched roof, a
 * chimney and exterior dressing. The hunting flag changes one loot table and one block, and rules
 * out the locked cache.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;

public final class AbandonedHousePiece implements StructurePiece {

    public static final int WIDTH = 11;
    public static final int DEPTH = 9;
    public static final int SITE_WIDTH = WIDTH + 4;
    private final boolean hunting;
    private final boolean secure;

    public AbandonedHousePiece() {
        this(false);
    }

    public AbandonedHousePiece(boolean hunting) {
        this(hunting, false);
    }

    public AbandonedHousePiece(boolean hunting, boolean secure) {
        this.hunting = hunting;
        this.secure = secure;
    }

    @Override
    public Map<String, String> generationParameters() {
        // layoutVersion is a fixed string beside the two flags; Map.of returns an unmodifiable
        // map.
        return Map.of("hunting", Boolean.toString(hunting),
                "secure", Boolean.toString(secure),
                "layoutVersion", "2");
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        int width = secure ? 7 : WIDTH;
        int depth = secure ? 6 : DEPTH;
        // Nothing has been placed yet when this returns false; the secure variant checks 7 by 7 by
        // 6 here.
        if (!placer.hasClearVolume(width, 7, depth)) {
            return false;
        }
        // The porch and exterior—steps reach a cell beyond the house.
        if (!secure && !placer.offset(0, 0, -1).hasClearVolume(SITE_WIDTH, 7, depth + 2)) {
            return false;
        }
        StructurePalette palette = StructurePalette.abandonedHouse(random);
        placer.box(0, -1, 0, width - 1, -1, depth - 1, palette.foundation());
        placer.box(0, 0, 0, width - 1, 0, depth - 1, palette.floor());
        placer.hollowBox(0, 1, 0, width - 1, 3, depth - 1, palette.wall(), Blocks.f_50016_.m_49966_());
        // Clearing after hollowBox leaves only the one-block shell at x = 0 and width - 1, and at
        // z = 0 and depth - 1.
        placer.clear(1, 1, 1, width - 2, 3, depth - 2);
        placer.box(0, 4, 0, width - 1, 4, depth - 1, palette.roof());
        // Two front windows, plus one on each side wall.
        for (int x : new int[] {2, 4}) {
            placer.set(x, 2, 0, palette.glass());
        }
        placer.set(0, 2, 2, palette.glass());
        placer.set(width - 1, 2, 3, palette.glass());
        RuralFixtures.cache(placer, 1, 1, 1, "block_fridge", "fridge", Direction.SOUTH);
        RuralFixtures.cache(placer, 1, 1, 4, "block_room_box", hunting ? "hunting" : "house", Direction.EAST);
        RuralFixtures.cache(placer, 5, 1, 2, "block_suitcase", "residential_clothing", Direction.WEST);
        if (secure) {
            // Opens the door column at x = 3 through the front wall and two cells inward, at
            // heights 1 to 2, before the iron door is set.
            placer.clear(3, 1, 0, 3, 2, 2);
            ResidentialDoors.iron(placer, 3, 1, 0, Direction.NORTH, DoorHingeSide.LEFT, Direction.WEST, palette.wall());
            return true;
        }
        // Inner partition wall with a door into the bedroom.
        placer.box(6, 1, 1, 6, 3, depth - 2, palette.wall());
        placer.clear(6, 1, 4, 6, 2, 4);
        RuralFixtures.door(placer, 6, 1, 4, Direction.EAST);
        MilitaryInteriors.bed(placer, 8, 1, 2);
        RuralFixtures.cache(placer, 9, 1, 6, "block_suitcase", "residential_clothing", Direction.WEST);
        placer.set(1, 1, 6, Blocks.f_50619_.m_49966_()
                .m_61124_(AbstractFurnaceBlock.f_48683_, Direction.EAST));
        RuralFixtures.cache(placer, 1, 1, 5, "block_kitchen_box_2", "house", Direction.EAST);
        RuralFixtures.cache(placer, 1, 3, 5, "block_kitchen_box_1", "house", Direction.EAST);
        RuralFixtures.table(placer, 4, 1, 5);
        RuralFixtures.lamp(placer, 4, 2, 5);
        placer.set(4, 1, 6, StructureBlocks.facing(StructureBlocks.modBlock("block_chair"), Direction.NORTH));
        placer.set(1, 1, 7, hunting ? Blocks.f_50091_.m_49966_() : Blocks.f_50256_.m_49966_());
        // Front and back doors, each with an entry step outside.
        placer.clear(3, 1, 0, 3, 2, depth - 1);
        RuralFixtures.door(placer, 3, 1, 0, Direction.NORTH);
        RuralFixtures.door(placer, 3, 1, depth - 1, Direction.SOUTH);
        placer.set(3, 0, -1, Blocks.f_50157_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        placer.set(3, 0, depth, Blocks.f_50157_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        // style is 0, 1 or 2, built from the placer origin and the generation seed without drawing
        // from random. floorMod keeps a negative hash in range, e.g. floorMod(-4, 3) = 2.
        int style = Math.floorMod(Long.hashCode(Mth.m_14057_(placer.at(0, 0, 0))
                ^ placer.generationSeed()), 3);
        // Only style 0 takes the first roof block; styles 1 and 2 share the other.
        BlockState roof = style == 0 ? Blocks.f_50745_.m_49966_() : Blocks.f_50741_.m_49966_();
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                // For width 11, x = 0..2 and 8..10 give top 4 and x = 3..7 give top 5, so the
                // ridge is one block above the old roof layer.
                int top = 4 + Math.min(x, width - 1 - x) / 3;
                // Resets the flat roof layer laid earlier at y = 4, so cells under a raised top
                // don't keep the old roof block.
                placer.set(x, 4, z, Blocks.f_50016_.m_49966_());
                // Only the front and back gable rows get wall fill between y = 4 and the roof.
                if ((z == 0 || z == depth - 1) && top > 4) {
                    placer.box(x, 4, z, x, top - 1, z, palette.wall());
                }
                placer.set(x, top, z, roof);
            }
        }
        RuralFixtures.chimney(placer, 1, 2, 6, 5);
        // For depth 9 this sets z = 1, 4, 7 on the wall x = width - 1 at height 1.
        for (int z = 1; z < depth - 1; z += 3) {
            placer.set(width - 1, 1, z, Blocks.f_50224_.m_49966_());
        }
        if (!hunting && style == 0) {
            placer.setLockedLoot(8, 1, 6,
                    StructureBlocks.facing(StructureBlocks.modBlock("block_wooden_chest"), Direction.NORTH),
                    "lastdays:storage/residential_locked_cache", 1);
        }
        // The exterior gets the same style that chose the roof and the locked cache.
        RuralExteriors.house(placer, style);
        return true;
    }
}
