/*
 * Builds the arena in one pass through a StructurePlacer, writing fixed block states at local
 * cells x 0–53, z 0–41, with y 0 as floor level and the court marked into the y -1 layer. The
 * indoor flag picks the shell, goal type, door set and walk lanes. A later write overwrites an
 * earlier one at the same cell, so the order of steps in place() matters. place() reads doors()
 * and storage() directly, and walks() and describe() restate coordinates that place() uses, so a
 * moved feature must be changed in both.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * 运动场：54 x 42 外廓，下沉球场、北侧服务区与三层看台；
 * 室内版带围墙与屋顶，露天版只有矮墙。
 */
public final class SportsArenaPiece implements StructurePiece {

    /**
     * Extent in blocks, x 0 to 53 and z 0 to 41, matching the inclusive bounds describe() returns.
     */
    public static final int WIDTH = 54;
    public static final int DEPTH = 42;
    /**
     * Twelve layers, y 0 to the indoor roof at y 11; the open variant reports 9 from describe()
     * instead.
     */
    public static final int HEIGHT = 12;

    private final boolean indoor;

    /**
     * Defaults to indoor, as the no-argument doors(), walks() and describe() overloads do.
     */
    public SportsArenaPiece() {
        this(true);
    }

    public SportsArenaPiece(boolean indoor) {
        this.indoor = indoor;
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource rng) {
        // The foundation is one layer at y -2 indoors but seven layers, y -8 to -2, for the open
        // variant.
        p.box(0, indoor ? -2 : -8, 0, 53, -2, 41, Blocks.f_50069_.m_49966_()); // base
        p.box(0, -1, 0, 53, -1, 41, Blocks.f_50470_.m_49966_()); // floor
        // Clears up to y 20, above the roof, so terrain inside the footprint is removed before
        // anything is built.
        p.clear(0, 0, 0, 53, 20, 41);
        if (indoor) {
            p.box(0, 0, 0, 53, 10, 0, Blocks.f_50076_.m_49966_());
            p.box(0, 0, 41, 53, 10, 41, Blocks.f_50076_.m_49966_());
            // Side walls run z 1 to 40 because the end walls already fill z 0 and 41.
            for (int side : new int[]{0, 53}) {
                p.box(side, 0, 1, side, 10, 40, Blocks.f_50076_.m_49966_());
                // Three six-cell bands per side wall, z 8–13, 17–22 and 26–31, overwrite the wall
                // at y 4 to 8.
                for (int z : new int[]{8, 17, 26}) p.box(side, 4, z, side, 8, z + 5, Blocks.f_50203_.m_49966_());
            }
            p.box(0, 11, 0, 53, 11, 41, Blocks.f_50222_.m_49966_());
            // Beams every 8 blocks, x 3, 11, ..., 51 (seven in all), one layer under the roof,
            // each with a block hung at y 9 at z 9, 22 and 35.
            for (int x = 3; x <= 51; x += 8) {
                p.box(x, 10, 1, x, 10, 40, Blocks.f_50075_.m_49966_());
                for (int z : new int[]{9, 22, 35}) p.set(x, 9, z, Blocks.f_50386_.m_49966_());
            }
            for (int x : new int[]{12, 34}) p.box(x, 5, 0, x + 7, 8, 0, Blocks.f_50203_.m_49966_());
        } else {
            p.box(0, 0, 0, 53, 3, 0, Blocks.f_50076_.m_49966_());
            // The open variant's south edge stands one layer taller than its north wall (y 0–4
            // against 0–3) and uses a different block.
            p.box(0, 0, 41, 53, 4, 41, Blocks.f_50183_.m_49966_());
            for (int side : new int[]{0, 53}) {
                p.box(side, 0, 1, side, 2, 40, Blocks.f_50183_.m_49966_());
                for (int z : new int[]{9, 25}) {
                    p.box(side, 3, z, side, 6, z, Blocks.f_50183_.m_49966_());
                    p.set(side, 7, z, Blocks.f_50386_.m_49966_());
                }
            }
            for (int x : new int[]{12, 34}) p.box(x, 1, 0, x + 7, 2, 0, Blocks.f_50203_.m_49966_());
        }

        // 球场地面、边线、中线、中圈与罚球区线。
        p.box(11, -1, 7, 44, -1, 28, (indoor ? Blocks.f_50742_ : Blocks.f_50503_).m_49966_());
        // x 11 and 44 are the court ends and x 27 the centre line; z 7 and 28 are the sidelines.
        for (int x : new int[]{11, 27, 44}) p.box(x, -1, 7, x, -1, 28, Blocks.f_50542_.m_49966_());
        for (int z : new int[]{7, 28}) p.box(11, -1, z, 44, -1, z, Blocks.f_50542_.m_49966_());
        for (int x = 11; x <= 44; x++) {
            for (int z = 7; z <= 28; z++) {
                // Doubling the coordinates puts the court centre, x 27.5 and z 17.5, on whole
                // numbers: x 31, z 17 gives fieldX 7 and fieldZ -1.
                int fieldX = 2 * x - 55, fieldZ = 2 * z - 35;
                // This is a squared distance in doubled units, so 49 to 81 keeps cells 3.5 to 4.5
                // blocks from the centre: the example gives 50 and is marked, while x 27, z 17
                // gives 2 and is not.
                int radius = fieldX * fieldX + fieldZ * fieldZ;
                boolean circle = radius >= 49 && radius <= 81;
                // Draws a box at each end: columns x 17 and 38 span z 13–22, and rows z 13 and 22
                // join them to the end line, kept inside x 11–17 and 38–44 by the loop bounds.
                boolean threePoint = ((x == 17 || x == 38) && z >= 13 && z <= 22) || ((z == 13 || z == 22) && (x <= 17 || x >= 38));
                if (circle || threePoint) p.set(x, -1, z, Blocks.f_50542_.m_49966_());
            }
        }

        // 两端：室内为篮架与篮圈，露天为球门框与球网。
        if (indoor) {
            for (int x : new int[]{11, 44}) {
                // Post and backboard stand one block outside the court end, while the rim sits on
                // the end line itself at z 17–18.
                int backX = x == 11 ? 10 : 45;
                p.box(backX, 0, 17, backX, 3, 17, Blocks.f_50183_.m_49966_()); // 支柱
                p.box(backX, 4, 16, backX, 5, 19, Blocks.f_50542_.m_49966_()); // 篮板架
                p.box(x, 3, 17, x, 3, 18, Blocks.f_50376_.m_49966_()); // 篮圈
            }
        } else {
            for (int x : new int[]{11, 44}) {
                int net = x == 11 ? 10 : 45;
                for (int z : new int[]{14, 21}) p.box(x, 0, z, x, 2, z, Blocks.f_50542_.m_49966_());
                p.box(x, 3, 14, x, 3, 21, Blocks.f_50542_.m_49966_()); // 横梁
                for (int y = 0; y < 3; y++) {
                    for (int z = 14; z <= 21; z++) {
                        // The first connection property is false only at z 14 and the second only
                        // at z 21, so each end pane of the row is open on one side.
                        p.set(net, y, z, Blocks.f_50183_.m_49966_()
                                .m_61124_(IronBarsBlock.f_52309_, z > 14).m_61124_(IronBarsBlock.f_52311_, z < 21));
                    }
                }
            }
        }

        // 北侧服务区：内墙、隔墙、顶板与中央入场口。
        p.box(1, 0, 5, 52, 3, 5, Blocks.f_50542_.m_49966_()); // 服务区内墙
        // Dividers at x 10, 22 and 41 split the strip between the outer wall and the inner wall at
        // z 5 into rooms.
        for (int divider : new int[]{10, 22, 41}) p.box(divider, 0, 1, divider, 3, 4, Blocks.f_50542_.m_49966_());
        p.box(1, 4, 1, 52, 4, 5, Blocks.f_50470_.m_49966_()); // 服务区顶板
        // Cut after the wall and ceiling so the opening at x 24–29 removes their cells there.
        p.clear(24, 0, 1, 29, 4, 5); // 中央入场口

        // The y in each door entry is ignored; door() always builds at y 0 to 2.
        for (int[] door : doors(indoor)) door(p, door[0], door[2]);

        BlockState bed = Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH);
        p.set(2, 0, 3, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        p.set(2, 0, 4, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        p.set(8, 0, 2, Blocks.f_50256_.m_49966_());
        p.box(12, 0, 1, 14, 1, 1, Blocks.f_50078_.m_49966_()); // 服务间
        p.box(18, 0, 4, 20, 0, 4, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        p.box(43, 0, 1, 45, 0, 1, Blocks.f_50742_.m_49966_()); // 器械间
        p.set(51, 0, 3, Blocks.f_50256_.m_49966_());

        // 中央入场口上方的门头。
        p.box(25, 6, 5, 29, 8, 5, Blocks.f_50505_.m_49966_());
        p.set(26, 7, 5, Blocks.f_50504_.m_49966_());
        p.set(28, 7, 5, Blocks.f_50542_.m_49966_());

        // Each tier steps up one layer and back three blocks: z 31, 34 and 37 at y 0, 1 and 2.
        for (int level = 0; level < 3; level++) {
            int z = 31 + level * 3;
            // Fills from the court layer to just below the tier surface; for tier 0 that is only
            // the y -1 layer.
            p.box(11, -1, z, 44, level - 1, z + 2, Blocks.f_50222_.m_49966_()); // 支撑
            p.box(11, level, z, 44, level, z, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
            p.box(11, level, z + 1, 44, level, z + 2, Blocks.f_50470_.m_49966_());
            // Seats cover x 13–42 except x 25–28, leaving an aisle for the ramp in walks(): 30 - 4
            // = 26 per tier, 78 in all, as describe() reports.
            for (int x = 13; x <= 42; x++) {
                if (x < 25 || x > 28) {
                    p.set(x, level + 1, z + 2, Blocks.f_50501_.m_49966_()); // 座位
                }
            }
        }
        p.box(11, 2, 40, 44, 2, 40, Blocks.f_50470_.m_49966_());
        // Written after the tiers, so these caps overwrite the tier ends at x 11 and 44.
        for (int x : new int[]{11, 44}) p.box(x, 1, 31, x, 4, 40, Blocks.f_50183_.m_49966_()); // 端部封口
        // Storage is placed last and so overwrites whatever earlier steps put at its cells.
        for (Map<String, Object> bin : storage()) {
            int[] at = (int[]) bin.get("at");
            p.set(at[0], at[1], at[2], StructureBlocks.placement((String) bin.get("placement")));
        }
        return true;
    }

    /** 门格坐标 {x, y, z}，每扇双开门占两格。 */
    public static List<int[]> doors() { return doors(true); }

    /**
     * Indoors, two pairs cut the north outer wall (x 6–7, 26–27) and three the service wall at z
     * 5; the open set moves the outer pairs to the south edge, x 6–7 and 48–49.
     */
    public static List<int[]> doors(boolean indoor) {
        if (!indoor) return List.of(new int[]{6,0,41},new int[]{7,0,41},new int[]{48,0,41},new int[]{49,0,41},
                new int[]{6,0,5},new int[]{7,0,5},new int[]{15,0,5},new int[]{16,0,5},
                new int[]{48,0,5},new int[]{49,0,5});
        return List.of(new int[]{6, 0, 0}, new int[]{7, 0, 0}, new int[]{26, 0, 0}, new int[]{27, 0, 0},
                new int[]{6, 0, 5}, new int[]{7, 0, 5}, new int[]{15, 0, 5}, new int[]{16, 0, 5},
                new int[]{48, 0, 5}, new int[]{49, 0, 5});
    }

    /**
     * Every leaf faces north; x 6, 15, 26 and 48, the first cell of each pair, hinge left and
     * their partners right, so each pair opens as a double door.
     */
    private static void door(StructurePlacer p, int x, int z) {
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                .m_61124_(DoorBlock.f_52728_, x == 6 || x == 15 || x == 26 || x == 48 ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT);
        p.set(x, 0, z, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        p.set(x, 1, z, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        p.set(x, 2, z, Blocks.f_50016_.m_49966_());
    }

    /** 三处储物点：位置与放置类型。 */
    public static List<Map<String, Object>> storage() {
        // Each entry maps "at" to an {x, y, z} cell and "placement" to the kind passed to
        // StructureBlocks.placement().
        return List.of(Map.of("at", new int[]{13, 0, 2}, "placement", "utility_crate"),
                Map.of("at", new int[]{3, 0, 2}, "placement", "medical_cabinet"),
                Map.of("at", new int[]{46, 0, 2}, "placement", "food_market_crate"));
    }

    public static List<int[]> walks() { return walks(true); }

    /** 可行走路段，每段为 {x1, y1, z1, x2, y2, z2}。 */
    public static List<int[]> walks(boolean indoor) {
        ArrayList<int[]> paths = new ArrayList<>();
        // Entry lanes start one block outside the footprint, at z -1 or z 42, and run to z 6 or z
        // 30.
        if (indoor) for (int x : new int[]{6, 7, 26, 27}) paths.add(new int[]{x, 0, -1, x, 0, 6});
        else for (int x : new int[]{6, 7, 48, 49}) paths.add(new int[]{x, 0, 42, x, 0, 30});
        for (int x : new int[]{4, 5, 6, 7, 8, 9, 46, 47, 48, 49, 50, 51}) paths.add(new int[]{x, 0, 6, x, 0, 30});
        // Open-variant lanes sit one column further in, clear of the goal posts it places on x 11
        // and 44.
        for (int x : (indoor ? new int[]{11, 12, 43, 44} : new int[]{12, 13, 42, 43})) paths.add(new int[]{x, 0, 8, x, 0, 27});
        for (int z : new int[]{6, 29, 30}) paths.add(new int[]{4, 0, z, 51, 0, z});
        for (int x : new int[]{6, 15, 48}) paths.add(new int[]{x, 0, 1, x, 0, 4});
        for (int x : new int[]{6, 7, 15, 16, 48, 49}) paths.add(new int[]{x, 0, 4, x, 0, 6});
        // Ramp through the seat aisle, rising from y 0 at z 30 to y 3 at z 40.
        for (int x : new int[]{26, 27}) paths.add(new int[]{x, 0, 30, x, 3, 40});
        // One lane along each tier's middle row, z 32, 35 and 38, one layer above the tier
        // surface.
        for (int level = 0; level < 3; level++) paths.add(new int[]{12, level + 1, 32 + level * 3, 43, level + 1, 32 + level * 3});
        return List.copyOf(paths);
    }

    public static Map<String, Object> describe(int ox, int oz) {
        return describe(ox, oz, true);
    }

    public static Map<String, Object> describe(int ox, int oz, boolean indoor) {
        // Both entrances lie outside the wall holding the outer doors: at z -2 indoors, or z 42
        // past the open variant's south edge; x 26 or 48 and x 6 match door columns.
        return Map.of("origin", new int[]{ox, 0, oz}, "entrance", new int[]{ox + (indoor ? 26 : 48), 0, oz + (indoor ? -2 : 42)},
                "serviceEntrance", new int[]{ox + 6, 0, oz + (indoor ? -2 : 42)}, "bounds", new int[]{0, 53, 0, 41},
                "height", indoor ? HEIGHT : 9, "kind", indoor ? "arena" : "open_arena", "storage", storage(),
                // 三层看台，每层 26 个座位。
                "tiers", 3, "seats", 78);
    }
}
