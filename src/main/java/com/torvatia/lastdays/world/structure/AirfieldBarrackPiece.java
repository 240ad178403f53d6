/*
 * Builds a fixed 21 by 9 barrack with a gabled roof, window pairs and a double door on each long
 * wall, and eight beds with personal caches between them. A medical cabinet, an armory and a
 * kitchen cache sit at the two short ends, and two floor lights run down the middle. All sizes are
 * literals, so the clearance check, the loops and the roof formula must change together.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

public final class AirfieldBarrackPiece implements StructurePiece {

    @Override
    public Map<String, String> generationParameters() {
        return Map.of("layoutVersion", "4");
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        if (!placer.hasClearVolume(21, 7, 9)) {
            return false;
        }
        placer.box(0, -1, 0, 20, -1, 8, Blocks.f_50222_.m_49966_());
        placer.hollowBox(0, 0, 0, 20, 3, 8, Blocks.f_50222_.m_49966_(),
                Blocks.f_50016_.m_49966_());
        // Clearing from y = 0 leaves the y = -1 foundation as the floor, so beds, caches and
        // lights sit at y = 0.
        placer.clear(1, 0, 1, 19, 3, 7);
        for (int z = 0; z <= 8; z++) {
            // z = 0, 1, 7, 8 give 4; z = 2, 3, 5, 6 give 5; z = 4 gives 6, so the ridge runs along
            // x above the centre row.
            int roof = 4 + Math.min(z, 8 - z) / 2;
            // Fills each gable end at x = 0 and x = 20 up to that row's roof height.
            placer.box(0, 4, z, 0, roof, z, Blocks.f_50222_.m_49966_());
            placer.box(20, 4, z, 20, roof, z, Blocks.f_50222_.m_49966_());
            placer.lineX(0, 20, roof, z, Blocks.f_50745_.m_49966_());
        }
        for (int x : new int[] {3, 7, 13, 17}) {
            for (int z : new int[] {0, 8}) {
                placer.box(x, 1, z, x + 1, 2, z, Blocks.f_50185_.m_49966_());
            }
        }
        for (int z : new int[] {0, 8}) {
            // Fills height 2 over the double door at x = 9 to 10 with the same block as the
            // windows.
            placer.box(9, 2, z, 10, 2, z, Blocks.f_50185_.m_49966_());
            MilitaryInteriors.doubleDoor(placer, 9, 0, z, z == 0 ? Direction.NORTH : Direction.SOUTH);
        }
        for (int x : new int[] {2, 6, 13, 17}) {
            MilitaryInteriors.bed(placer, x, 0, 1);
            MilitaryInteriors.bed(placer, x, 0, 6);
        }
        for (int x : new int[] {4, 8, 15, 19}) {
            for (int z : new int[] {1, 7}) {
                // Personal caches between the beds, facing into the room.
                MilitaryInteriors.cache(placer, x, 0, z, "block_room_box", "military_personal",
                        z == 1 ? Direction.SOUTH : Direction.NORTH);
            }
        }
        // Medical cabinet and kitchen cache at opposite ends of the barrack.
        MilitaryInteriors.cache(placer, 1, 0, 4, "block_medical_box", "military_medical", Direction.EAST);
        MilitaryInteriors.cache(placer, 19, 0, 4, "block_food_crate", "military_kitchen", Direction.WEST);
        // The locked armory sits beside the medical cabinet, at z = 3.
        MilitaryInteriors.locked(placer, 1, 0, 3, "military_site_armory", Direction.EAST);
        for (int x : new int[] {5, 15}) {
            // Each light stands on a block placed at floor level in the centre row.
            placer.set(x, 0, 4, Blocks.f_50398_.m_49966_());
            MilitaryInteriors.light(placer, x, 1, 4);
        }
        return true;
    }
}
