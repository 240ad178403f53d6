/*
 * Builds three box shells along x: a vehicle bay (x 0-17, roof 5), a narrow tower (x 18-23, z -2
 * to 3, roof 21) and a wing (x 24-38, roof 9) with an upper floor at y = 4. Each shell comes from
 * shell(), so each gets the same foundation, hollow walls, cleared interior, roof layer and front
 * panels. Openings are cut only after all shells exist, so they override walls and panels. Ladders
 * then climb the tower and the wing through their floors, and fixtures go in last.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;

/**
 * A fire station: a vehicle bay, a two-storey personnel wing and a tall tower between them with an
 * ammunition cache at the top.
 */
public final class AirfieldFireStationPiece implements StructurePiece {

    @Override
    public Map<String, String> generationParameters() {
        return Map.of("layoutVersion", "4");
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // A height of 22 matches the tower, whose roof sits at y = 21 above floor y = 0.
        if (!placer.hasClearVolume(39, 22, 14)) {
            return false;
        }
        shell(placer, 0, 0, 17, 11, 5);
        shell(placer, 24, 0, 38, 11, 9);
        placer.box(25, 4, 1, 37, 4, 10, Blocks.f_50470_.m_49966_());
        shell(placer, 18, -2, 23, 3, 21);
        // Landings at y = 4, 9, 14, 19 fill the tower interior, x 19-22 and z -1 to 2.
        for (int y : new int[] {4, 9, 14, 19}) {
            placer.box(19, y, -1, 22, y, 2, Blocks.f_50470_.m_49966_());
        }
        // Set after the landings, the ladder at x = 19, z = -1 replaces the landing cell at each
        // landing height, leaving the climb open up to y = 20.
        for (int y = 0; y <= 20; y++) {
            placer.set(19, y, -1, Blocks.f_50155_.m_49966_().m_61124_(
                    LadderBlock.f_54337_, Direction.SOUTH));
        }
        // These two cuts join the bay's east wall (x 17) to the tower's west wall (x 18), and the
        // tower's east wall (x 23) to the wing's west wall (x 24). Each opening is two wide and
        // three high.
        placer.clear(17, 0, 1, 18, 2, 2);
        placer.clear(23, 0, 1, 24, 2, 2);
        placer.clear(20, 0, 3, 21, 2, 3);
        // Vehicle openings at x 2-5 and 11-14, four high, in the bay front; cut after shell(),
        // they also remove its panels at x = 2 and 14.
        for (int x : new int[] {2, 11}) {
            placer.clear(x, 0, 0, x + 3, 3, 0);
        }
        placer.clear(30, 0, 0, 32, 2, 0);
        for (int x : new int[] {26, 34}) {
            for (int y : new int[] {1, 6}) {
                placer.box(x, y, 0, x + 2, y + 1, 0, Blocks.f_50185_.m_49966_());
            }
        }
        for (int y : new int[] {6, 11, 16}) {
            placer.box(20, y, -2, 21, y + 1, -2, Blocks.f_50185_.m_49966_());
            placer.box(20, y, 3, 21, y + 1, 3, Blocks.f_50185_.m_49966_());
        }
        // The wing ladder passes through the upper floor at y = 4 and stops at y = 8, just under
        // the roof at 9.
        for (int y = 0; y <= 8; y++) {
            placer.set(25, y, 10, Blocks.f_50155_.m_49966_().m_61124_(
                    LadderBlock.f_54337_, Direction.NORTH));
        }
        // Floor strips beneath the two vehicle bay openings.
        for (int x : new int[] {2, 11}) {
            placer.box(x, -1, 1, x + 3, -1, 9, Blocks.f_50494_.m_49966_());
        }
        placer.box(1, 0, 9, 8, 0, 10, Blocks.f_50470_.m_49966_());
        placer.set(2, 1, 10, Blocks.f_50091_.m_49966_());
        MilitaryInteriors.cache(placer, 2, 0, 7, "block_utility_crate", "military_workshop", Direction.SOUTH);
        MilitaryInteriors.cache(placer, 12, 0, 9, "block_wooden_chest", "vehicle_parts", Direction.SOUTH);
        MilitaryInteriors.cache(placer, 16, 0, 7, "block_medical_box", "military_medical", Direction.WEST);
        MilitaryInteriors.bed(placer, 27, 0, 7);
        MilitaryInteriors.bed(placer, 35, 0, 7);
        MilitaryInteriors.cache(placer, 37, 0, 3, "block_medical_box", "military_medical", Direction.WEST);
        MilitaryInteriors.cache(placer, 27, 0, 3, "block_food_crate", "military_kitchen", Direction.SOUTH);
        // On the wing's upper storey, a platform rests on the y = 4 floor with two blocks stacked
        // on it at x = 31.
        placer.box(29, 5, 7, 33, 5, 8, Blocks.f_50398_.m_49966_());
        placer.set(31, 6, 7, Blocks.f_50261_.m_49966_());
        placer.set(31, 7, 7, Blocks.f_50164_.m_49966_());
        MilitaryInteriors.cache(placer, 37, 5, 3, "block_military_chest", "military_personal", Direction.WEST);
        MilitaryInteriors.locked(placer, 37, 5, 9, "military_site_armory", Direction.WEST);
        // The ammunition cache at y = 20 rests on the top landing at y = 19, just below the tower
        // roof.
        MilitaryInteriors.cache(placer, 22, 20, 2, "block_military_chest", "military_ammunition", Direction.NORTH);
        for (int[] at : new int[][] {{8, 1, 10}, {29, 0, 3}, {33, 6, 8}, {22, 20, 0}}) {
            MilitaryInteriors.light(placer, at[0], at[1], at[2]);
        }
        return true;
    }

    /**
     * The foundation is at y = -1, walls run from y = 0 to roof, the interior is cleared to roof -
     * 1, and a roof layer at y = roof tops the walls. Panels start at x + 2 and repeat every 6 on
     * the z wall: 2, 8, 14 for the bay and only 20 for the tower. min(3, roof - 1) keeps them
     * under the roof and gives 3 for every roof used here.
     */
    private static void shell(StructurePlacer placer, int x, int z, int endX, int endZ, int roof) {
        placer.box(x, -1, z, endX, -1, endZ, Blocks.f_50470_.m_49966_());
        placer.hollowBox(x, 0, z, endX, roof, endZ,
                Blocks.f_50498_.m_49966_(), Blocks.f_50016_.m_49966_());
        placer.clear(x + 1, 0, z + 1, endX - 1, roof - 1, endZ - 1);
        placer.box(x, roof, z, endX, roof, endZ, Blocks.f_50222_.m_49966_());
        for (int panel = x + 2; panel < endX; panel += 6) {
            placer.box(panel, 0, z, panel, Math.min(3, roof - 1), z,
                    Blocks.f_50504_.m_49966_());
        }
    }
}
