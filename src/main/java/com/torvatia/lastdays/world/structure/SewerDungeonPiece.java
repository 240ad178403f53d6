/*
 * Builds a fixed underground sewer complex relative to the placer's origin: five walled rooms on a
 * lower floor at FLOOR_Y, corridors between them, and an upper walkway at y -12 joined to the
 * lower floor by two long stairs. After the shell is built, place adds an exit shaft, signs,
 * furniture, floor stripes and ceiling lamps, then loot containers taken from
 * SewerDungeonLayout.CACHES. Later steps overwrite or carve into what earlier steps built, so the
 * call order inside place matters. Block-entity setup for signs and caches only happens when the
 * placer exposes a world and the target position is writable and loaded.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.WorldLocks;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public final class SewerDungeonPiece implements StructurePiece {

    /**
     * Floor level of the lower tier; each room spans FLOOR_Y - 1 to FLOOR_Y + 6, and furniture,
     * signs and caches sit on FLOOR_Y + 1.
     */
    private static final int FLOOR_Y = -38;

    @Override
    public Map<String, String> generationParameters() {
        // Integer.toString(1) yields "1", so both entries carry the value "1".
        return Map.of("version", Integer.toString(1), "locks", "1");
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Rooms are given as x1, z1, x2, z2 corners, each with its own wall block, and they must
        // come before the corridors and furnishings that cut into them.
        room(placer, 70, -46, 90, -30, Blocks.f_50222_);
        room(placer, 38, -44, 60, -28, Blocks.f_50224_);
        room(placer, 28, -12, 62, 14, Blocks.f_50223_);
        room(placer, -4, -10, 16, 12, Blocks.f_50222_);
        room(placer, -32, 24, -12, 46, Blocks.f_152589_);

        // Each array ends with the tier height. The first entry spans the gap between the room
        // ending at x 60 and the one starting at x 70, at z -38 inside both, and the next three
        // join the remaining rooms in the same way.
        PedestrianUnderpassPiece.corridors(placer,
                new int[]{60, -38, 70, -38, FLOOR_Y},
                new int[]{48, -28, 48, -12, FLOOR_Y},
                new int[]{16, 0, 28, 0, FLOOR_Y},
                new int[]{4, 12, 4, 34, FLOOR_Y},
                new int[]{-12, 34, 4, 34, FLOOR_Y},
                new int[]{-106, 36, -32, 36, FLOOR_Y},
                new int[]{-106, 35, -106, 36, FLOOR_Y},
                new int[]{84, -46, 84, -43, FLOOR_Y});

        // Верхний ярус на высоте служебных крыльев, связанный с нижним двумя лестницами.
        PedestrianUnderpassPiece.corridors(placer,
                new int[]{72, -74, 84, -74, -12},
                new int[]{84, -74, 84, -72, -12},
                new int[]{-106, 5, -106, 8, -12},
                new int[]{-112, 5, -106, 5, -12},
                new int[]{-112, 5, -112, 22, -12});
        // The arguments match the corridor ends: starting at z -72 and stepping +1 over 26 reaches
        // z -46, where the x 84 lower corridor begins, and -12 less 26 gives FLOOR_Y (-38). The
        // second stair climbs 26 from FLOOR_Y back to -12 while z falls from 34 to 8, the end of
        // the x -106 upper corridor.
        PedestrianUnderpassPiece.stairs(placer, 84, -72, 0, 1, -12, -1, 26);
        PedestrianUnderpassPiece.stairs(placer, -106, 34, 0, -1, FLOOR_Y, 1, 26);

        // Clears a landing at the stair foot through the z -46 wall of the first room, so the
        // stair opens into the room.
        placer.clear(82, FLOOR_Y + 1, -46, 87, FLOOR_Y + 4, -43);
        // A floor pad on the upper tier around the start of the z -74 walkway, cleared four blocks
        // high above it.
        placer.box(70, -12, -78, 73, -12, -70, Blocks.f_50470_.m_49966_());
        placer.clear(70, -11, -78, 73, -8, -70);
        // Runs after the upper corridors so the shaft's wall and ladders are placed last at x -110
        // to -114.
        restoreExitShaft(placer);
        // A floor stripe on the upper tier; stripe() only works at FLOOR_Y, so the line is built
        // with box here.
        placer.box(76, -12, -74, 84, -12, -74, Blocks.f_50501_.m_49966_());

        sign(placer, 75, -11, -73, "Нижний сектор →", "Мастерская, насосная", "Охраняемый склад", "Выход с другой стороны");
        sign(placer, -114, -11, 18, "Аварийный спуск", "Зелёный путь — наверх", "Обходной тоннель", "Склад в глубине");
        furnishings(placer);
        stripe(placer, 60, 70, -38, Blocks.f_50501_);
        stripe(placer, 16, 28, 0, Blocks.f_50501_);
        stripe(placer, -106, -32, 36, Blocks.f_50503_);
        // Lamps every 12 blocks at FLOOR_Y + 5 along the x -106 to -32 corridor, at x -100, -88,
        // -76, -64, -52 and -40; the two loops below do the same every 6 blocks on the x 48 and x
        // 4 corridors.
        for (int x = -100; x < -32; x += 12) {
            placer.set(x, FLOOR_Y + 5, 36, Blocks.f_50386_.m_49966_());
        }
        for (int z = -26; z < -12; z += 6) {
            placer.set(48, FLOOR_Y + 5, z, Blocks.f_50386_.m_49966_());
        }
        for (int z = 16; z < 34; z += 6) {
            placer.set(4, FLOOR_Y + 5, z, Blocks.f_50386_.m_49966_());
        }

        sign(placer, 88, FLOOR_Y + 1, -43,
                "Служебный сектор", "Мастерская → насосная", "Склад в глубине", "Зелёный путь — выход");
        sign(placer, 30, FLOOR_Y + 1, 10,
                "Насосный зал", "Диспетчерская ←", "Военный склад далее", "Берегитесь заражённых");
        sign(placer, -30, FLOOR_Y + 1, 44,
                "Аварийный выход", "Через западный тоннель", "Зелёная разметка", "Лестница → люк");
        // setLoot runs for every cache. The block-entity setup below is skipped when there is no
        // world, when the position is not writable or loaded, or when the block there is not a
        // StorageBlockEntity.
        for (SewerDungeonLayout.Cache cache : SewerDungeonLayout.CACHES) {
            placer.setLoot(cache.x(), FLOOR_Y + 1, cache.z(), StructureBlocks.placement(cache.placement()), "lastdays:storage/" + cache.table());
            if (placer.world() != null && placer.acceptsWrite(cache.x(), FLOOR_Y + 1, cache.z()) && placer.world().m_46805_(placer.at(cache.x(), FLOOR_Y + 1, cache.z()))
                    && placer.world().m_7702_(placer.at(cache.x(), FLOOR_Y + 1, cache.z())) instanceof StorageBlockEntity storage) {
                // Only reward caches get the lock level 3; every cache that passes the check gets
                // a site marker holding the structure origin, its zone and its reward flag, plus a
                // custom name.
                if (cache.reward()) WorldLocks.markCache(storage, 3);
                storage.markSewerSite(new SewerDungeonLayout.Marker(placer.at(0, 0, 0), cache.zone(), cache.reward()));
                storage.setCustomName(Component.m_237113_(cache.title()));
            }
        }
        // Returns true without checking clearance, unlike pieces that test for a clear volume
        // first.
        return true;
    }

    // Шахта аварийного выхода: стенка, проём и лестница наверх.
    private static void restoreExitShaft(StructurePlacer placer) {
        // A wall column at x -110 from y -12 to -1, with a two-wide opening cleared beside it and
        // a wider landing at the bottom.
        placer.box(-110, -12, 22, -110, -1, 23, Blocks.f_50222_.m_49966_());
        placer.clear(-112, -11, 22, -111, -1, 23);
        placer.clear(-114, -11, 20, -112, -8, 23);
        for (int z = 22; z <= 23; z++) {
            // One ladder column for each of z 22 and 23 at x -111, from y -11 up to -1.
            placer.box(-111, -11, z, -111, -1, z,
                    Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.WEST));
        }
    }

    /**
     * Fills the whole footprint solid with the wall block, then lays a floor one block in from
     * each edge at FLOOR_Y and clears the interior up to FLOOR_Y + 5. The result is a one-block
     * shell with the wall block left below the floor and as the ceiling at FLOOR_Y + 6.
     */
    private static void room(StructurePlacer placer, int x1, int z1, int x2, int z2, Block wall) {
        placer.box(x1, FLOOR_Y - 1, z1, x2, FLOOR_Y + 6, z2, wall.m_49966_());
        placer.box(x1 + 1, FLOOR_Y, z1 + 1, x2 - 1, FLOOR_Y, z2 - 1, Blocks.f_50470_.m_49966_());
        placer.clear(x1 + 1, FLOOR_Y + 1, z1 + 1, x2 - 1, FLOOR_Y + 5, z2 - 1);
        // Светильники в потолке чередуются в шахматном порядке.
        for (int x = x1 + 3; x < x2 - 1; x += 9) {
            for (int z = z1 + 3; z < z2 - 1; z += 9) {
                // Parity of the 9-block cell index picks the lamp. For a room from x 70 to 90 and
                // z -46 to -30, lamps sit at x 73 and 82 and z -43 and -34. Cell sums 0, 1, 1 and
                // 2 alternate the two blocks like a checkerboard.
                placer.set(x, FLOOR_Y + 6, z, ((x - x1) / 9 + (z - z1) / 9) % 2 == 0
                        ? Blocks.f_50386_.m_49966_() : Blocks.f_50376_.m_49966_());
            }
        }
    }

    /**
     * All positions are absolute and fall inside the rooms built in place, so this must run after
     * room() or the room's floor and interior clearing would erase them.
     */
    private static void furnishings(StructurePlacer placer) {
        for (int x = 72; x <= 80; x += 2) {
            placer.box(x, FLOOR_Y + 1, -44, x, FLOOR_Y + 2, -44, Blocks.f_50497_.m_49966_());
            placer.set(x, FLOOR_Y + 3, -44, Blocks.f_50376_.m_49966_());
        }
        placer.box(73, FLOOR_Y + 1, -34, 78, FLOOR_Y + 1, -34, Blocks.f_50399_.m_49966_());
        placer.set(88, FLOOR_Y + 1, -32, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3));
        placer.set(40, FLOOR_Y + 1, -42, Blocks.f_50091_.m_49966_());
        placer.set(42, FLOOR_Y + 1, -42, Blocks.f_50322_.m_49966_());
        placer.box(46, FLOOR_Y + 1, -42, 58, FLOOR_Y + 1, -42, Blocks.f_50741_.m_49966_());
        for (int x : new int[]{40, 58}) {
            placer.box(x, FLOOR_Y + 1, -30, x, FLOOR_Y + 3, -30, Blocks.f_50183_.m_49966_());
        }

        for (int x : new int[]{32, 54}) {
            // Two sunken basins in the third room. Each is lined from FLOOR_Y - 2 (below the room
            // shell), filled one block deep at FLOOR_Y - 1 and opened by clearing FLOOR_Y. A
            // ladder sits at z 8 inside the basin.
            placer.box(x, FLOOR_Y - 2, -8, x + 6, FLOOR_Y, 10, Blocks.f_50497_.m_49966_());
            placer.box(x + 1, FLOOR_Y - 1, -7, x + 5, FLOOR_Y - 1, 9, Blocks.f_49990_.m_49966_());
            placer.clear(x + 1, FLOOR_Y, -7, x + 5, FLOOR_Y, 9);
            // The lower ladder also sets a second boolean property to true, while the one above it
            // does not.
            placer.set(x + 1, FLOOR_Y - 1, 8, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.EAST).m_61124_(LadderBlock.f_54338_, true));
            placer.set(x + 1, FLOOR_Y, 8, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.EAST));
            placer.box(x, FLOOR_Y + 3, -6, x + 6, FLOOR_Y + 3, -6, Blocks.f_152504_.m_49966_());
            placer.set(x, FLOOR_Y + 1, -10, Blocks.f_50387_.m_49966_());
        }
        // Overwrites the room floor between the two basins with a strip from x 45 to 50.
        placer.box(45, FLOOR_Y, -10, 50, FLOOR_Y, 12, Blocks.f_50498_.m_49966_());

        placer.box(-2, FLOOR_Y + 1, -8, 2, FLOOR_Y + 2, -8, Blocks.f_50505_.m_49966_());
        for (int x = -2; x <= 2; x += 2) {
            placer.set(x, FLOOR_Y + 3, -8, Blocks.f_50261_.m_49966_());
        }
        placer.box(10, FLOOR_Y + 1, -8, 13, FLOOR_Y + 1, -8, Blocks.f_50741_.m_49966_());
        placer.set(12, FLOOR_Y + 2, -8, Blocks.f_50276_.m_49966_());
        placer.set(11, FLOOR_Y + 1, -6,
                StructureBlocks.facing(StructureBlocks.modBlock("block_chair"), Direction.NORTH));

        for (int z : new int[]{26, 44}) {
            placer.box(-26, FLOOR_Y + 1, z, -20, FLOOR_Y + 2, z, Blocks.f_50183_.m_49966_());
        }
        placer.box(-16, FLOOR_Y + 1, 26, -14, FLOOR_Y + 2, 28, Blocks.f_50497_.m_49966_());
        // A single floor block at z 34, the row where the corridor from x 4 meets the fifth room's
        // east wall.
        placer.set(-14, FLOOR_Y, 34, Blocks.f_50494_.m_49966_());
    }

    /**
     * Draws only x-aligned stripes at FLOOR_Y, so it fits the lower-tier corridors that run along
     * x.
     */
    private static void stripe(StructurePlacer placer, int x1, int x2, int z, Block block) {
        placer.box(x1, FLOOR_Y, z, x2, FLOOR_Y, z, block.m_49966_());
    }

    /**
     * The sign block is always set, but its text is written only when the same world, writability,
     * loaded and block-entity checks as the cache setup pass.
     */
    private static void sign(StructurePlacer placer, int x, int y, int z, String... lines) {
        placer.set(x, y, z, Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, 4));
        if (placer.world() != null && placer.acceptsWrite(x, y, z) && placer.world().m_46805_(placer.at(x, y, z))
                && placer.world().m_7702_(placer.at(x, y, z)) instanceof SignBlockEntity sign) {
            StructureNotice.initialize(sign, lines);
        }
    }
}
