/*
 * Builds a laboratory: an above-ground entrance hall over an underground complex at y -19 to -12,
 * and it reports one fixed generation parameter. place first checks a clear volume, then writes
 * the hall, four underground rooms joined by tunnels, a nine-sector research wing, a stairwell
 * down to the rooms, and furnishings, loot boxes and terminals. Blocks are written through the
 * StructurePlacer in piece-local coordinates. Later writes replace earlier ones, so the order of
 * steps decides what survives. The room and tunnel helpers share the same floor level at y -18.
 * marker places terminal boxes, and when a live world is present it tags each one with an
 * encounter role and seeds it.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.LaboratoryEncounters;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class LaboratoryPiece implements StructurePiece {

    /**
     * Returns a constant map with the single entry layoutVersion = 2.
     */
    @Override public Map<String, String> generationParameters() {
        return Map.of("layoutVersion", "2");
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource random) {
        // Stops before any write when hasClearVolume(17, 7, 25) fails, so a rejected site is left
        // untouched and the caller gets false.
        if (!p.hasClearVolume(17, 7, 25)) return false;
        p.box(0, -1, 0, 16, 0, 24, Blocks.f_50222_.m_49966_());
        // The shell covers only z 0..12 of the base. The clear that follows also removes the
        // shell's bottom face at y 1, so the hall stands on the base at y 0 under a roof at y 5.
        p.hollowBox(0, 1, 0, 16, 5, 12,
                Blocks.f_50497_.m_49966_(), Blocks.f_50016_.m_49966_());
        p.clear(1, 1, 1, 15, 4, 11);
        door(p, 8, 1, 0, Direction.NORTH);
        // Outside the door at z -1, across x 7..9: a base block at y -1, topped at y 0 by a block
        // set with Direction.SOUTH.
        p.box(7, -1, -1, 9, -1, -1, Blocks.f_50222_.m_49966_());
        p.box(7, 0, -1, 9, 0, -1, Blocks.f_50194_.m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.SOUTH));

        // Entrance hall furnishings, a terminal marker and the first supply crate.
        for (int x : new int[]{2, 3, 12, 13}) p.set(x, 3, 0, Blocks.f_50058_.m_49966_());
        p.set(3, 1, 3, Blocks.f_50091_.m_49966_());
        p.set(13, 1, 3, Blocks.f_50087_.m_49966_());
        p.set(3, 5, 5, Blocks.f_50386_.m_49966_());
        p.box(11, 1, 5, 14, 1, 6, Blocks.f_50470_.m_49966_());
        p.set(12, 2, 5, Blocks.f_50261_.m_49966_());
        // Surface anchor terminal in the hall; marker explains how the role gets recorded.
        marker(p, 3, 1, 8, "anchor");
        p.setLoot(13, 1, 9, StructureBlocks.modBlock("block_utility_crate"),
                "lastdays:storage/tools_utility");

        // Underground rooms and the tunnels between them.
        room(p, 1, 24, 15, 36, Blocks.f_50498_, "archive");
        room(p, 24, 24, 39, 37, Blocks.f_50497_, "power");
        room(p, 24, 42, 39, 56, Blocks.f_50542_, "clinic");
        room(p, 0, 42, 15, 57, Blocks.f_50296_, "containment");
        // Tunnels come after all four rooms because they cut through room walls that a later room
        // call would rebuild. tunnel(14, 29, 25, 32) joins the archive's east wall at x 15 to the
        // power room's west wall at x 24.
        tunnel(p, 14, 29, 25, 32);
        tunnel(p, 30, 36, 33, 43);
        tunnel(p, 14, 48, 25, 51);

        // Research wing, then the staircase from the entrance down to the underground level.
        p.box(29, -17, 38, 34, -12, 41, Blocks.f_50497_.m_49966_());
        researchWing(p);
        // A solid fill from y -20 up to 6 over x 5..10 and z 4..24 runs through the hall and the
        // archive's north wall. The loop below carves the stairwell out of it, so this fill must
        // come first.
        p.box(5, -20, 4, 10, 6, 24, Blocks.f_50222_.m_49966_());
        // Each of the 19 steps moves one block south and one block down. i = 0 puts a step at y 0,
        // z 5, and i = 18 puts one at y -18, z 23, level with the room floors. Four blocks of
        // headroom are cleared above each step.
        for (int i = 0; i <= 18; i++) {
            int z = 5 + i;
            int y = -i;
            p.clear(7, y + 1, z, 8, y + 4, z);
            p.box(7, y, z, 8, y, z, Blocks.f_50194_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        }
        // Opens a landing at z 24..25 through the archive's north wall at z 24, at the -17 walking
        // level.
        p.clear(7, -17, 24, 8, -14, 25);
        // Reopens z 4 between the hall and the first step at z 5, which the solid fill had sealed.
        p.clear(7, 1, 4, 8, 4, 4);

        for (int z : new int[]{27, 31}) {
            p.box(2, -17, z, 2, -16, z + 1, Blocks.f_50078_.m_49966_());
            p.box(14, -17, z, 14, -17, z + 1, Blocks.f_50470_.m_49966_());
        }
        p.setLoot(3, -17, 34, StructureBlocks.modBlock("block_room_box"), "lastdays:storage/laboratory_supplies");
        p.box(25, -17, 30, 25, -15, 34, Blocks.f_50075_.m_49966_());
        p.set(26, -16, 31, Blocks.f_50261_.m_49966_());
        p.setLoot(37, -17, 26, StructureBlocks.modBlock("block_utility_crate"),
                "lastdays:storage/military_workshop");
        // Clinic: for each of z 44 and 50, a bed at x 25 and a row at x 38 covering z to z + 2.
        for (int z : new int[]{44, 50}) {
            MilitaryInteriors.bed(p, 25, -17, z);
            p.box(38, -17, z, 38, -17, z + 2, Blocks.f_50472_.m_49966_());
        }
        p.setLoot(37, -17, 54, StructureBlocks.modBlock("block_medical_box"),
                "lastdays:storage/laboratory_supplies");
        // Containment fittings. The sample and antidote terminals sit on either side of the box at
        // x 6..8.
        p.box(1, -17, 54, 13, -17, 55, Blocks.f_50472_.m_49966_());
        p.box(6, -17, 52, 8, -15, 55, Blocks.f_50058_.m_49966_());
        marker(p, 4, -17, 53, "sample");
        marker(p, 10, -17, 53, "antidote");
        // One anchor terminal each in the archive, the power room and the clinic.
        marker(p, 13, -17, 26, "anchor");
        marker(p, 37, -17, 36, "anchor");
        marker(p, 37, -17, 43, "anchor");
        return true;
    }

    /**
     * Lays out a 3 by 3 grid of 19-block-square sectors at x 46, 74, 102 and z 24, 52, 80. Sectors
     * are numbered 0..8 row by row with x varying fastest, so sector = row * 3 + column. It then
     * links them with tunnels, reopens the junctions and places the signs.
     */
    private static void researchWing(StructurePlacer p) {
        String[] names = {
                "Приём биоматериала", "Аналитический блок", "Карантин А",
                "Деактивация", "Архив исследований", "Силовая подстанция",
                "Холодильный склад", "Синтез препаратов", "Карантин Б"
        };
        int index = 0;
        for (int z : new int[]{24, 52, 80}) {
            for (int x : new int[]{46, 74, 102}) {
                int sector = index++;
                // Wall material alternates by sector parity. Because the grid is three wide, this
                // gives a checkerboard.
                room(p, x, z, x + 18, z + 18,
                        sector % 2 == 0 ? Blocks.f_50498_ : Blocks.f_50542_, "research");
                p.box(x + 2, -17, z + 2, x + 3, -17, z + 7, Blocks.f_50472_.m_49966_());
                for (int zz : new int[]{z + 3, z + 6}) {
                    p.set(x + 2, -16, zz, Blocks.f_50255_.m_49966_());
                    p.set(x + 17, -17, zz, Blocks.f_50256_.m_49966_());
                }
                // sector % 3 is the column, so only the x 46 column (sectors 0, 3, 6) gets the
                // first block.
                p.box(x + 2, -17, z + 13, x + 3, -15, z + 15,
                        sector % 3 == 0 ? Blocks.f_50078_.m_49966_() : Blocks.f_50075_.m_49966_());
                p.set(x + 3, -14, z + 14, Blocks.f_50261_.m_49966_());
                MilitaryInteriors.bed(p, x + 11, -17, z + 3);
                p.box(x + 8, -17, z + 15, x + 10, -15, z + 15, Blocks.f_50058_.m_49966_());
                p.setSign(x + 8, -17, z + 1, Direction.SOUTH,
                        "СЕКТОР " + (sector + 1), names[sector],
                        "Изолятор: по стрелкам", "Осторожно: заражённые");
                // Sectors 2, 5 and 8 make up the x 102 column and each gets its own table. Sector
                // 8 also passes 3 instead of 1 as the last argument to setLockedLoot.
                String table = sector == 8 ? "military_site_armory"
                        : sector == 2 ? "military_personal"
                        : sector == 5 ? "military_workshop" : "laboratory_supplies";
                p.setLockedLoot(x + 16, -17, z + 16, StructureBlocks.modBlock("block_utility_crate"),
                        "lastdays:storage/" + table, sector == 8 ? 3 : 1);
                p.setLoot(x + 15, -17, z + 12, StructureBlocks.modBlock("block_medical_box"),
                        "lastdays:storage/laboratory_supplies");
                marker(p, x + 16, -17, z + 2, "anchor");
            }
        }
        // Corridors linking the research sectors.
        tunnel(p, 38, 30, 47, 33);
        // Row links sit at row origin + 8. For z 32, x 63..75 joins a sector ending at x 64 to the
        // one starting at 74, and x 91..103 joins the edge at 92 to 102.
        for (int z : new int[]{32, 60, 88}) {
            tunnel(p, 63, z, 75, z + 3);
            tunnel(p, 91, z, 103, z + 3);
        }
        // Column links: x 110..113 joins sector 2 to sector 5, and x 54..57 joins sector 3 to
        // sector 6. From sector 8 a corridor then runs south to z 109, west along z 106..109 to x
        // 30, and north along x 30..33 through the clinic's south wall at z 56.
        tunnel(p, 110, 41, 113, 53);
        tunnel(p, 54, 69, 57, 81);
        tunnel(p, 110, 97, 113, 109);
        tunnel(p, 30, 106, 113, 109);
        tunnel(p, 30, 55, 33, 107);
        // Each tunnel first fills its padded box with solid blocks, so a later tunnel refills the
        // ends of earlier ones where they meet. These three clears reopen the two corners and the
        // clinic opening. For example, the z 106..109 corridor's box refills z 105, which cuts it
        // off from the x 110..113 corridor.
        p.clear(110, -17, 104, 113, -13, 109);
        p.clear(30, -17, 106, 35, -13, 109);
        p.clear(30, -17, 53, 33, -13, 57);
        // The corridor carving clears some sector signs, so all nine are set again here.
        index = 0;
        // For example, sector 6's sign at x 54, z 81 lies inside the padded box of the x 54..57
        // tunnel.
        for (int z : new int[]{24, 52, 80}) {
            for (int x : new int[]{46, 74, 102}) {
                int sector = index++;
                p.setSign(x + 8, -17, z + 1, Direction.SOUTH,
                        "СЕКТОР " + (sector + 1), names[sector],
                        "Изолятор: по стрелкам", "Осторожно: заражённые");
            }
        }
        // Each entry is {x, z, code} for a sign at a corridor turn. Code 1 or 2 picks one of two
        // arrow texts, and any other value picks the third.
        for (int[] turn : new int[][]{{63, 33, 1}, {91, 33, 1}, {111, 41, 2},
                {103, 61, 3}, {75, 61, 3}, {55, 69, 2},
                {63, 89, 1}, {91, 89, 1}, {111, 97, 2}}) {
            String direction = turn[2] == 1 ? "ВОСТОК →"
                    : turn[2] == 2 ? "ЮГ ↓" : "ЗАПАД ←";
            p.setSign(turn[0], -17, turn[1], Direction.NORTH,
                    "К ИЗОЛЯТОРУ", direction, "Служебный маршрут");
        }
        p.setSign(42, -17, 31, Direction.WEST, "ИЗОЛЯТОР →",
                "Через исследовательский", "и карантинный блоки", "Служебный маршрут");
        p.setSign(32, -17, 60, Direction.SOUTH, "ИЗОЛЯТОР ↑",
                "Образец и противоядие", "Выход — обратный путь", "через приёмный блок");
    }

    /**
     * The shell spans y -19..-12 with air inside. A floor then covers the whole footprint at y
     * -18, leaving a walking level at -17 with headroom up to -13.
     */
    private static void room(StructurePlacer p, int x1, int z1, int x2, int z2,
                             Block material, String purpose) {
        p.hollowBox(x1, -19, z1, x2, -12, z2, material.m_49966_(), Blocks.f_50016_.m_49966_());
        p.box(x1, -18, z1, x2, -18, z2, Blocks.f_50470_.m_49966_());
        // Ceiling blocks go along the middle z row every 5 blocks from x1 + 3 while below x2. For
        // example, room(1, 24, 15, 36) gets them at x 4, 9 and 14, at z 30.
        for (int x = x1 + 3; x < x2; x += 5) p.set(x, -12, (z1 + z2) / 2, Blocks.f_50386_.m_49966_());
    }

    /**
     * Fills the tunnel's box, padded by one block on every side, with solid blocks. It then clears
     * a passage from y -17 to -13 along the longer axis, running one block past each end so it
     * breaks through the walls it meets. Ties go along z.
     */
    private static void tunnel(StructurePlacer p, int x1, int z1, int x2, int z2) {
        p.box(x1 - 1, -19, z1 - 1, x2 + 1, -12, z2 + 1, Blocks.f_50222_.m_49966_());
        // In tunnel(14, 29, 25, 32) the x span of 11 beats the z span of 3, so x 13..26 is cleared
        // over z 29..32 and the ceiling block lands at (19, -12, 30).
        if (x2 - x1 > z2 - z1) p.clear(x1 - 1, -17, z1, x2 + 1, -13, z2);
        else p.clear(x1, -17, z1 - 1, x2, -13, z2 + 1);
        p.box(x1, -18, z1, x2, -18, z2, Blocks.f_50470_.m_49966_());
        p.set((x1 + x2) / 2, -12, (z1 + z2) / 2, Blocks.f_50386_.m_49966_());
    }

    /**
     * Writes the lower half at y and the upper half at y + 1, both set with direction f.
     */
    private static void door(StructurePlacer p, int x, int y, int z, Direction f) {
        BlockState door = StructureBlocks.modBlock("block_iron_door").m_61124_(DoorBlock.f_52726_, f);
        p.set(x, y, z, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        p.set(x, y + 1, z, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    /**
     * Places a terminal box with the laboratory_terminal table. A role is recorded only when a
     * world is present, the placer accepts the write, m_46805_ passes and a StorageBlockEntity is
     * at the spot. In that case the entity is tagged relative to the piece origin p.at(0, 0, 0)
     * and seeded with a string taken from the world. Otherwise only the block is placed.
     */
    private static void marker(StructurePlacer p, int x, int y, int z, String role) {
        p.setLoot(x, y, z, StructureBlocks.modBlock("block_medical_box"), "lastdays:storage/laboratory_terminal");
        if (p.world() == null || !p.acceptsWrite(x, y, z)) return;
        if (!p.world().m_46805_(p.at(x, y, z))
                || !(p.world().m_7702_(p.at(x, y, z)) instanceof StorageBlockEntity tile)) return;
        LaboratoryEncounters.mark(tile, p.at(0, 0, 0), role);
        tile.seedLaboratory(p.world().m_6018_().m_46472_().m_135782_().toString());
    }
}
