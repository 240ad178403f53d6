/*
 * Builds a two-part station on a 30 by 18 footprint: a low hall at x 0..19 and a taller tower at x
 * 20..27 with three stair flights. place first asks the placer for clear volume one cell taller
 * than HEIGHT and returns false without writing anything if that is refused. Otherwise it lays the
 * base layers, shells, openings and interior in that order, and later calls overwrite or clear
 * blocks from earlier ones.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;

public final class FireStationPiece implements StructurePiece {

    public static final int WIDTH = 30;
    private static final int HEIGHT = 16;
    public static final int DEPTH = 18;

    /**
     * Reports a single layoutVersion entry with the value 2.
     */
    @Override
    public Map<String, String> generationParameters() {
        return Map.of("layoutVersion", "2");
    }

    @Override
    public boolean place(StructurePlacer c, RandomSource random) {
        // Checks y 0..16 over the whole footprint, which includes the tower roof at y 15.
        if (!c.hasClearVolume(WIDTH, HEIGHT + 1, DEPTH)) return false;

        c.box(0, -1, 0, 29, -1, 17, Blocks.f_50222_.m_49966_());
        c.box(0, 0, 0, 29, 0, 17, Blocks.f_50470_.m_49966_());

        c.hollowBox(0, 1, 0, 19, 6, 17,
                Blocks.f_50222_.m_49966_(),
                Blocks.f_50016_.m_49966_());
        // hollowBox also fills its bottom edge at y 1, so this clear removes that layer inside the
        // walls and leaves the hall open down to the y 0 layer.
        c.clear(1, 1, 1, 18, 5, 16);
        c.box(0, 7, 0, 19, 7, 17, Blocks.f_50652_.m_49966_());

        c.hollowBox(20, 1, 3, 27, 14, 10,
                Blocks.f_50076_.m_49966_(),
                Blocks.f_50016_.m_49966_());
        // Also opens the tower's bottom and top edges inside its walls; the roof then goes one
        // cell higher, at y 15.
        c.clear(21, 1, 4, 26, 14, 9);
        c.box(20, 15, 3, 27, 15, 10, Blocks.f_50652_.m_49966_());

        placeGarageFront(c);
        placeInterior(c, random);

        return true;
    }

    private static void placeGarageFront(StructurePlacer c) {
        c.clear(2, 1, 0, 7, 4, 0);
        c.clear(11, 1, 0, 16, 4, 0);
        // Refills y 4 across each six-wide door gap, so the openings are three high.
        c.box(2, 4, 0, 7, 4, 0, Blocks.f_50208_.m_49966_());
        c.box(11, 4, 0, 16, 4, 0, Blocks.f_50208_.m_49966_());
        c.clear(23, 1, 3, 24, 2, 3);

        // Runs for y 3, 7 and 11, which gives two-high bands on the tower front at y 3..4, 7..8
        // and 11..12.
        for (int y = 3; y < 14; y += 4) {
            c.box(21, y, 3, 26, y + 1, 3, Blocks.f_50058_.m_49966_());
        }
    }

    private static void placeInterior(StructurePlacer c, RandomSource r) {
        c.box(1, 1, 10, 18, 5, 10, Blocks.f_50076_.m_49966_());
        // A gap three wide and three high in the partition at z 10, between the bays and the back
        // room.
        c.clear(8, 1, 10, 10, 3, 10);

        for (int x : new int[]{2, 11}) {
            // Two bays six wide at x 2..7 and x 11..16, each with a different block along its
            // first column.
            c.box(x, 0, 1, x + 5, 0, 9, Blocks.f_50497_.m_49966_());
            c.box(x, 0, 1, x, 0, 9, Blocks.f_50494_.m_49966_());
        }

        c.box(1, 1, 12, 5, 1, 12, Blocks.f_50470_.m_49966_());
        c.set(2, 2, 12, Blocks.f_50091_.m_49966_());
        RuralFixtures.cache(c, 2, 1, 15, "block_utility_crate", "tools_utility", Direction.EAST);
        RuralFixtures.cache(c, 6, 1, 15, "block_wooden_chest", "vehicle_parts", Direction.NORTH);
        RuralFixtures.cache(c, 16, 1, 15, "block_medical_box", "medical", Direction.NORTH);
        RuralFixtures.cache(c, 17, 1, 12, "block_food_crate", "food_market", Direction.WEST);

        MilitaryInteriors.bed(c, 12, 1, 13);
        RuralFixtures.table(c, 15, 1, 12);
        RuralFixtures.lamp(c, 15, 2, 12);

        c.set(17, 1, 3, StructureBlocks.modBlock("block_shelving"));

        c.box(20, 0, 1, 27, 0, 2, Blocks.f_50222_.m_49966_());
        // Three flights of four steps each: y 1..4 climbing z 5..8 at x 21..22, y 5..8 going back
        // from z 8 to z 5 at x 25..26, and y 9..12 climbing z 5..8 again. At i 3 the first flight
        // ends at (21, 4, 8), next to the y 4 landing row at z 9.
        for (int i = 0; i < 4; i++) {
            for (int x : new int[]{21, 22}) {
                c.set(x, 1 + i, 5 + i, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
                c.set(x, 9 + i, 5 + i, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
            }
            for (int x : new int[]{25, 26}) {
                c.set(x, 5 + i, 8 - i, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            }
        }
        c.box(21, 4, 9, 26, 4, 9, Blocks.f_50222_.m_49966_());
        c.box(21, 8, 4, 26, 8, 4, Blocks.f_50222_.m_49966_());
        c.box(21, 12, 9, 26, 12, 9, Blocks.f_50222_.m_49966_());
        // A platform at y 12 filling z 4..8 on the east side; the top room's items stand on it at
        // y 13.
        c.box(23, 12, 4, 26, 12, 8, Blocks.f_50222_.m_49966_());
        c.box(23, 13, 5, 23, 13, 8, Blocks.f_50479_.m_49966_());
        RuralFixtures.cache(c, 26, 13, 5, "block_room_box", "tools_utility", Direction.WEST);
        RuralFixtures.table(c, 25, 13, 8);
        RuralFixtures.lamp(c, 25, 14, 8);

        RuralFixtures.label(c, 18, 1, 2, "ПОЖАРНАЯ ЧАСТЬ", "Гараж / медпункт", "Башня — справа");
    }
}
