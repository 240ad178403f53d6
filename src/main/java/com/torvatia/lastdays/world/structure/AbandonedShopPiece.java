/*
 * Lays out a shop on the placer's local grid, either full size (13 by 11) or compact (9 by 7),
 * with the front wall at z = 0. Both sizes share the shell, a window row with one entrance gap,
 * three back-row caches and the entrance door. The full shop adds a partitioned storeroom,
 * shelves, paired tables, a back door with a step, a coloured band, a label and exterior dressing.
 * A value derived from the placer origin and seed picks the shop kind, which drives the loot
 * table, the band colour and the label together.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;

public final class AbandonedShopPiece implements StructurePiece {

    public static final int WIDTH = 13;
    public static final int DEPTH = 11;
    public static final int SITE_WIDTH = WIDTH + 4;
    private final boolean compact;

    public AbandonedShopPiece() {
        this(false);
    }

    public AbandonedShopPiece(boolean compact) {
        this.compact = compact;
    }

    public int width() {
        return compact ? 9 : WIDTH;
    }

    public int depth() {
        return compact ? 7 : DEPTH;
    }

    @Override
    public Map<String, String> generationParameters() {
        // compact is the only layout input reported; layoutVersion is fixed.
        return Map.of("layoutVersion", "2", "compact", Boolean.toString(compact));
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        int width = width();
        int depth = depth();
        if (!placer.hasClearVolume(width, 7, depth)) {
            return false;
        }
        // The full shop also needs a clear area 17 wide from z = -1 to depth, which covers its
        // front and back steps; compact shops place no steps.
        if (!compact && !placer.offset(0, 0, -1).hasClearVolume(SITE_WIDTH, 7, depth + 2)) {
            return false;
        }
        StructurePalette palette = StructurePalette.named("abandoned_shop", random);
        placer.box(0, -1, 0, width - 1, -1, depth - 1, palette.block("foundation"));
        placer.box(0, 0, 0, width - 1, 0, depth - 1, palette.block("floor"));
        placer.hollowBox(0, 1, 0, width - 1, 3, depth - 1, palette.block("wall"), Blocks.f_50016_.m_49966_());
        placer.clear(1, 1, 1, width - 2, 3, depth - 2);
        placer.box(0, 4, 0, width - 1, 4, depth - 1, palette.block("roof"));
        // Shop windows span the front wall except at the entrance.
        int entrance = compact ? 4 : 5;
        for (int x = 1; x < width - 1; x++) {
            if (x != entrance) {
                placer.set(x, 2, 0, palette.block("glass"));
            }
        }
        // Same derivation as the house style: 0, 1 or 2 from the origin and generation seed, with
        // no draw from random.
        int kind = Math.floorMod(Long.hashCode(Mth.m_14057_(placer.at(0, 0, 0))
                ^ placer.generationSeed()), 3);
        // A full shop with kind 1 gives medical. A compact shop gives food_market whatever its
        // kind.
        String table = compact || kind == 0 ? "food_market" : kind == 1 ? "medical" : "tools_utility";
        // The three caches share the back row z = depth - 2; in the full shop the one at x = width
        // - 2 (11) sits in the storeroom east of the partition at x = 9.
        RuralFixtures.cache(placer, 1, 1, depth - 2, "block_room_box", table, Direction.EAST);
        RuralFixtures.cache(placer, 2, 1, depth - 2, "block_wooden_chest", table, Direction.NORTH);
        RuralFixtures.cache(placer, width - 2, 1, depth - 2, "block_room_box", table, Direction.WEST);
        if (compact) {
            RuralFixtures.table(placer, 2, 1, 3);
            RuralFixtures.table(placer, 6, 1, 3);
        } else {
            // An inner wall with a door separates the storeroom; shelves line the west wall.
            placer.box(9, 1, 1, 9, 3, depth - 2, palette.block("wall"));
            // Gap at z = 6, heights 1 to 2, for the storeroom door.
            placer.clear(9, 1, 6, 9, 2, 6);
            RuralFixtures.door(placer, 9, 1, 6, Direction.EAST);
            for (int z : new int[] {2, 5, 8}) {
                placer.set(1, 1, z, StructureBlocks.facing(StructureBlocks.modBlock("block_shelving"), Direction.EAST));
            }
            for (int x : new int[] {3, 7}) {
                RuralFixtures.table(placer, x, 1, 3);
                RuralFixtures.table(placer, x, 1, 4);
            }
            // Sits at height 2, directly above the table at x = 7, z = 3.
            placer.set(7, 2, 3, Blocks.f_50165_.m_49966_());
            // Tools live in the supplies room, beyond an inner wall.
            RuralFixtures.cache(placer, 11, 1, 3, "block_utility_crate", "tools_utility", Direction.WEST);
            RuralFixtures.table(placer, 11, 1, 5);
            RuralFixtures.lamp(placer, 11, 2, 5);
            // Back door into the storeroom, with a step outside.
            RuralFixtures.door(placer, 10, 1, depth - 1, Direction.SOUTH);
            placer.set(10, 0, depth, Blocks.f_50157_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.NORTH));
            // A coloured band above the front windows marks the kind of shop.
            placer.box(1, 3, 0, width - 2, 3, 0, (kind == 0 ? Blocks.f_50300_ : kind == 1
                    ? Blocks.f_50287_ : Blocks.f_50288_).m_49966_());
            // The label text follows the same kind as the band colour and the loot table.
            RuralFixtures.label(placer, 7, 1, 1, kind == 0 ? "ПРОДУКТЫ" : kind == 1 ? "АПТЕКА" : "ХОЗТОВАРЫ",
                    "Склад — за прилавком");
            placer.set(entrance, 0, -1, Blocks.f_50157_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        }
        // Clear the entrance and the space just inside it.
        placer.clear(entrance, 1, 0, entrance, 2, 2);
        RuralFixtures.door(placer, entrance, 1, 0, Direction.NORTH);
        // For width 13 this reaches x = 1, 4, 7, 10 on the back wall at height 3; compact reaches
        // x = 1, 4, 7.
        for (int x = 1; x < width - 1; x += 3) {
            placer.set(x, 3, depth - 1, Blocks.f_50224_.m_49966_());
        }
        // Exterior dressing only for the full shop, matching its wider clearance check.
        if (!compact) {
            RuralExteriors.shop(placer);
        }
        return true;
    }
}
