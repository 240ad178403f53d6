/*
 * Builds three identical service rooms on the upper sewer tier at y -12, one per entry in CENTERS,
 * with the entry's index choosing the furnishing theme, sign wording and loot. Each wing gets a
 * walled shell split by a partition with a doorway, a passage opening westward at x 72, shared
 * furniture and two loot containers. The east container is also registered with DungeonStores and
 * given a lock level. reservations and storage are static descriptions of the same geometry:
 * reservations covers each wing's footprint, and storage lists the container positions with their
 * placements and loot roles, which must stay in step with wing.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.DungeonStores;
import com.torvatia.lastdays.gameplay.WorldLocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;

/** Три служебных крыла с тайниками, по одному на каждый центр из {@link #CENTERS}. */
public final class SewerServiceWingPiece implements StructurePiece {
    /**
     * Z centres of the wings. Each wing covers z - 8 to z + 8, so -14, 22 and 52 give the ranges
     * -22..-6, 14..30 and 44..60, which do not overlap.
     */
    public static final List<Integer> CENTERS = List.of(-14, 22, 52);
    /**
     * Matches the upper tier height used by the sewer dungeon's upper corridors.
     */
    private static final int FLOOR_Y = -12;

    @Override public Map<String, String> generationParameters() { return Map.of("version", "1"); }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // The list index doubles as the theme, so the order of CENTERS decides which wing is the
        // workshop, the medical post or the reserve store.
        for (int i = 0; i < CENTERS.size(); i++) wing(placer, CENTERS.get(i), i);
        return true;
    }

    private static void wing(StructurePlacer placer, int z, int theme) {
        // Hollow shell from x 76 to 98 with a floor laid one block in, then a partition wall at x
        // 86 with a three-wide, three-high doorway at z - 1 to z + 1.
        placer.hollowBox(76, FLOOR_Y - 1, z - 8, 98, FLOOR_Y + 5, z + 8, Blocks.f_50224_.m_49966_(), Blocks.f_50016_.m_49966_());
        placer.box(77, FLOOR_Y, z - 7, 97, FLOOR_Y, z + 7, Blocks.f_50470_.m_49966_());
        placer.box(86, FLOOR_Y + 1, z - 7, 86, FLOOR_Y + 4, z + 7, Blocks.f_50222_.m_49966_());
        placer.clear(86, FLOOR_Y + 1, z - 1, 86, FLOOR_Y + 3, z + 1);
        // Проход из тоннеля в крыло.
        placer.box(72, FLOOR_Y, z - 1, 77, FLOOR_Y, z + 1, Blocks.f_50470_.m_49966_());
        // Clearing from x 73 through 77 cuts through the shell's west wall at x 76 and joins the
        // wing to the tunnel.
        placer.clear(73, FLOOR_Y + 1, z - 1, 77, FLOOR_Y + 3, z + 1);
        placer.set(80, FLOOR_Y + 4, z, Blocks.f_50681_.m_49966_());
        placer.set(91, FLOOR_Y + 4, z, Blocks.f_50681_.m_49966_());

        placer.set(79, FLOOR_Y + 1, z - 6, StructureBlocks.facing(StructureBlocks.modBlock("block_chair"), Direction.SOUTH));
        placer.set(80, FLOOR_Y + 1, z - 6, Blocks.f_50091_.m_49966_());
        placer.set(81, FLOOR_Y + 1, z - 6, Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH));
        placer.set(92, FLOOR_Y + 1, z - 6, Blocks.f_50075_.m_49966_());
        placer.set(93, FLOOR_Y + 1, z - 6, Blocks.f_50256_.m_49966_());
        placer.box(96, FLOOR_Y + 1, z - 5, 96, FLOOR_Y + 2, z - 3, Blocks.f_50183_.m_49966_());

        // Only 0 and 1 have their own branches; every other theme gets the third layout.
        if (theme == 0) {
            placer.box(88, FLOOR_Y + 1, z + 5, 91, FLOOR_Y + 1, z + 6, Blocks.f_50075_.m_49966_());
            placer.box(88, FLOOR_Y + 3, z + 6, 92, FLOOR_Y + 3, z + 6, Blocks.f_50399_.m_49966_());
            placer.set(89, FLOOR_Y + 2, z + 5, Blocks.f_50322_.m_49966_());
        } else if (theme == 1) {
            placer.box(88, FLOOR_Y + 1, z - 5, 89, FLOOR_Y + 1, z - 1, Blocks.f_50041_.m_49966_());
            placer.box(92, FLOOR_Y + 1, z - 5, 93, FLOOR_Y + 1, z - 1, Blocks.f_50041_.m_49966_());
            placer.set(88, FLOOR_Y + 1, z + 4, Blocks.f_50255_.m_49966_());
            placer.box(88, FLOOR_Y + 3, z + 6, 91, FLOOR_Y + 3, z + 6, Blocks.f_50413_.m_49966_());
        } else {
            placer.box(88, FLOOR_Y + 1, z - 5, 92, FLOOR_Y + 2, z - 5, Blocks.f_50618_.m_49966_());
            placer.box(88, FLOOR_Y + 3, z - 5, 92, FLOOR_Y + 3, z - 5, Blocks.f_50399_.m_49966_());
            placer.box(88, FLOOR_Y + 1, z + 4, 90, FLOOR_Y + 1, z + 4, Blocks.f_50613_.m_49966_());
        }

        // Indexing the array by theme means theme must stay between 0 and 2, so a fourth entry in
        // CENTERS would also need a fourth line here.
        placer.setSign(74, FLOOR_Y + 1, z - 2, Direction.WEST, "Служебные комнаты", new String[]{"Мастерская", "Медпункт", "Резервный склад"}[theme], "Припасы в глубине", "Выход — в тоннель");
        // The west container uses the first-aid table only for theme 1; storage() repeats this
        // choice for its "role" value.
        placer.setLoot(79, FLOOR_Y + 1, z + 6, StructureBlocks.placement("utility_crate"), "lastdays:storage/" + (theme == 1 ? "sewer_first_aid" : "sewer_supplies"));
        String placement = theme == 1 ? "medical_cabinet" : theme == 2 ? "military_armory" : "utility_crate";
        String table = theme == 1 ? "sewer_medical" : theme == 2 ? "sewer_armory" : "sewer_tools";
        placer.setLoot(94, FLOOR_Y + 1, z + 6, StructureBlocks.placement(placement), "lastdays:storage/" + table);
        BlockPos cache = placer.at(94, FLOOR_Y + 1, z + 6);
        // Passes the east container's position twice, plus two floor points at z - 3: x 81 lies
        // west of the partition at 86 and x 91 lies east of it.
        DungeonStores.mark(placer, cache, cache, placer.at(81, FLOOR_Y + 1, z - 3), placer.at(91, FLOOR_Y + 1, z - 3));
        if (placer.world() != null && placer.acceptsWrite(94, FLOOR_Y + 1, z + 6) && placer.world().m_46805_(cache)
                && placer.world().m_7702_(cache) instanceof StorageBlockEntity storage) {
            storage.getPersistentData().m_128379_("DungeonStoreStealthAccess", true);
            // The armory wing (theme 2) gets lock level 3 and the other two get 1, on top of the
            // stealth-access flag written just above.
            WorldLocks.markCache(storage, theme == 2 ? 3 : 1);
        }
    }

    /**
     * Pads each wing by one block in z (z - 9 to z + 9) and covers x 73 to 99 around the 76..98
     * shell.
     */
    public static List<MetroPiece.SurfaceReserve> reservations() {
        return CENTERS.stream().map(z -> new MetroPiece.SurfaceReserve(73, 99, z - 9, z + 9)).toList();
    }

    /**
     * Two rows per centre, so six in total. "approach" is the block beside each container on the
     * room side: x 80 next to 79, and x 93 next to 94. The placements and roles mirror the choices
     * wing makes for the same index.
     */
    public static List<Map<String, Object>> storage() {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < CENTERS.size(); i++) {
            int z = CENTERS.get(i);
            rows.add(Map.of("at", new int[]{79, FLOOR_Y + 1, z + 6}, "approach", new int[]{80, FLOOR_Y + 1, z + 6},
                    "placement", "utility_crate", "role", i == 1 ? "sewer_first_aid" : "sewer_supplies"));
            rows.add(Map.of("at", new int[]{94, FLOOR_Y + 1, z + 6}, "approach", new int[]{93, FLOOR_Y + 1, z + 6},
                    "placement", i == 1 ? "medical_cabinet" : i == 2 ? "military_armory" : "utility_crate", "role", i == 1 ? "sewer_medical" : i == 2 ? "sewer_armory" : "sewer_tools"));
        }
        // List.copyOf returns an unmodifiable list, and the Map.of rows are immutable as well.
        return List.copyOf(rows);
    }
}
