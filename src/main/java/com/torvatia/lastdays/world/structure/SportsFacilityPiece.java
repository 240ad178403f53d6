/*
 * Builds a 28 by 30 hall through a StructurePlacer at local cells x 0–27, z 0–29 with floor level
 * y 0: a court on z 2–20 and a three-room annex on z 22–29. The indoor flag picks a full-height
 * walled, roofed shell with door pairs or a low rail with gates, while court lines, hoops, annex
 * and storage are shared. Later writes overwrite earlier ones at the same cell, so step order
 * matters. storage() feeds both the last placement step and describe().
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.gameplay.PairedOpenings;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** 运动馆：北侧球场，南侧附属用房；室内版带围墙与屋顶，露天版只有矮墙。 */
public final class SportsFacilityPiece implements StructurePiece {

    /**
     * Read only by place(); describe() takes the choice as its own parameter.
     */
    private final boolean indoor;

    public SportsFacilityPiece(boolean indoor) {
        this.indoor = indoor;
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource rng) {
        p.box(0, -2, 0, 27, -2, 29, Blocks.f_50069_.m_49966_()); // base
        p.box(0, -1, 0, 27, -1, 29, Blocks.f_50470_.m_49966_()); // floor
        // Clears y 0 to 9, the ten layers describe() reports as the height.
        p.clear(0, 0, 0, 27, 9, 29);
        if (indoor) {
            p.box(0, 0, 0, 27, 8, 0, Blocks.f_50076_.m_49966_());
            p.box(0, 0, 1, 0, 8, 29, Blocks.f_50076_.m_49966_());
            p.box(27, 0, 1, 27, 8, 29, Blocks.f_50076_.m_49966_());
            p.box(1, 0, 29, 26, 8, 29, Blocks.f_50076_.m_49966_());
            p.box(0, 9, 0, 27, 9, 29, Blocks.f_50222_.m_49966_());
            // Two six-cell bands per side wall, z 4–9 and 12–17, overwrite the wall at y 3 to 6.
            for (int z : new int[]{4, 12}) for (int x : new int[]{0, 27}) p.box(x, 3, z, x, 6, z + 5, Blocks.f_50203_.m_49966_());
            p.box(2, -1, 2, 17, -1, 20, Blocks.f_50742_.m_49966_());
            // A 3 by 3 grid of blocks hung one layer under the roof.
            for (int x : new int[]{5, 14, 22}) for (int z : new int[]{6, 16, 26}) p.set(x, 8, z, Blocks.f_50386_.m_49966_());
            // Door pairs at x 21–22 and 4–5 cut the north wall; describe() gives x 21 and x 4 as
            // the entrances.
            door(p, 21, 0, Direction.NORTH, false);
            door(p, 4, 0, Direction.NORTH, false);
        } else {
            p.box(0, 0, 0, 27, 0, 0, Blocks.f_50183_.m_49966_());
            p.box(0, 0, 1, 0, 0, 21, Blocks.f_50183_.m_49966_());
            p.box(27, 0, 1, 27, 0, 21, Blocks.f_50183_.m_49966_());
            p.box(2, -1, 2, 17, -1, 20, Blocks.f_50503_.m_49966_());
            // Gates take the same four columns as the indoor doors, so describe()'s entrances hold
            // for both variants.
            for (int x : new int[]{4, 5, 21, 22}) p.set(x, 0, 0, Blocks.f_50192_.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.NORTH));
            for (int z : new int[]{5, 14}) {
                p.box(26, 0, z, 26, 4, z, Blocks.f_50183_.m_49966_());
                p.set(26, 5, z, Blocks.f_50386_.m_49966_());
            }
            for (int z = 7; z <= 12; z++) p.set(1, 0, z, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST));
        }
        for (int x : new int[]{2, 17}) p.box(x, -1, 2, x, -1, 20, Blocks.f_50542_.m_49966_());
        // Rows z 2 and 20 close the court ends and z 11 marks its middle.
        for (int z : new int[]{2, 11, 20}) p.box(2, -1, z, 17, -1, z, Blocks.f_50542_.m_49966_());
        // 两端篮架：支柱、篮板与篮圈。
        for (int z : new int[]{1, 21}) {
            p.box(9, 0, z, 9, 3, z, Blocks.f_50183_.m_49966_());
            p.box(8, 4, z, 11, 5, z, Blocks.f_50542_.m_49966_());
            // The rim sits one block in from the backboard, on the end line at z 2 or 20.
            int rim = z == 1 ? 2 : 20;
            p.box(9, 3, rim, 10, 3, rim, Blocks.f_50376_.m_49966_());
        }
        // The annex north wall spans only x 0 to 18; side and south walls are placed in both
        // variants, coinciding with the indoor shell where it stands.
        p.box(0, 0, 22, 18, 3, 22, Blocks.f_50076_.m_49966_()); // 附属用房北墙
        p.box(0, 0, 23, 0, 3, 29, Blocks.f_50076_.m_49966_());
        p.box(27, 0, 22, 27, 3, 29, Blocks.f_50076_.m_49966_());
        p.box(1, 0, 29, 26, 3, 29, Blocks.f_50076_.m_49966_());
        // Dividers at x 9 and 18 make three rooms: x 1–8, 10–17 and 19–26.
        p.box(9, 0, 23, 9, 3, 28, Blocks.f_50542_.m_49966_());
        p.box(18, 0, 23, 18, 3, 28, Blocks.f_50542_.m_49966_());
        p.box(0, 4, 22, 27, 4, 29, Blocks.f_50470_.m_49966_()); // 附属用房顶板
        // Two north-facing pairs enter the west and middle rooms; the east-facing pair lies along
        // z at x 18, cells z 25–26, joining middle and east rooms.
        door(p, 4, 22, Direction.NORTH, false); door(p, 12, 22, Direction.NORTH, false);
        door(p, 18, 25, Direction.EAST, true);
        p.box(1, 0, 23, 3, 1, 23, Blocks.f_50078_.m_49966_());
        p.box(1, 0, 25, 1, 0, 27, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST));
        BlockState bed = Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH);
        p.set(10, 0, 25, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        p.set(10, 0, 26, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        p.box(14, 0, 23, 16, 0, 23, Blocks.f_50742_.m_49966_());
        p.set(15, 0, 24, Blocks.f_50270_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        p.set(17, 0, 27, Blocks.f_50256_.m_49966_());
        for (int x : new int[]{5, 13, 22}) p.set(x, 3, 27, Blocks.f_50386_.m_49966_());
        for (Map<String, Object> bin : storage()) {
            int[] at = (int[]) bin.get("at");
            // The whole bin map is passed, so the placement receives the approach cell as well as
            // the kind.
            p.set(at[0], at[1], at[2], StructureBlocks.storagePlacement(bin));
        }
        return true;
    }

    /**
     * Places two leaves, leaf 0 at (x, z) and leaf 1 one block further along x, or along z when
     * alongZ is set; PairedOpenings.hinge picks each leaf's hinge from facing and leaf index, and
     * the cell above each upper half is set too.
     */
    private static void door(StructurePlacer p, int x, int z, Direction facing, boolean alongZ) {
        for (int layer = 0; layer < 2; layer++) {
            int dx = x + (alongZ ? 0 : layer), dz = z + (alongZ ? layer : 0);
            var door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, facing)
                    .m_61124_(DoorBlock.f_52728_, PairedOpenings.hinge(facing, layer));
            p.set(dx, 0, dz, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            p.set(dx, 1, dz, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            p.set(dx, 2, dz, Blocks.f_50016_.m_49966_());
        }
    }

    /** 三处储物点：位置、接近点与放置类型。 */
    public static java.util.List<Map<String, Object>> storage() {
        // Each bin has an approach cell beside it: (2, 26) from (4, 26), (12, 26) from (12, 24),
        // (17, 24) from (17, 26).
        return java.util.List.of(bin(2, 26, 4, 26, "utility_crate"), bin(12, 26, 12, 24, "medical_cabinet"),
                bin(17, 24, 17, 26, "food_market_crate"));
    }

    private static Map<String, Object> bin(int x, int z, int approachX, int approachZ, String kind) {
        return Map.of("at", new int[]{x, 0, z}, "approach", new int[]{approachX, 0, approachZ}, "placement", kind);
    }

    public static Map<String, Object> describe(int ox, int oz, boolean indoor) {
        // Both entrances lie two blocks north of the north edge, at x 21 and 4, in either variant;
        // height 10 spans y 0 to the indoor roof at y 9.
        return Map.of("origin", new int[]{ox, 0, oz}, "entrance", new int[]{ox + 21, 0, oz - 2},
                "serviceEntrance", new int[]{ox + 4, 0, oz - 2}, "bounds", new int[]{0, 27, 0, 29},
                "height", 10, "kind", indoor ? "hall" : "open_court", "storage", storage());
    }
}
