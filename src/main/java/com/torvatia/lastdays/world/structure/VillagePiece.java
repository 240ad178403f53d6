/*
 * Builds a whole village inside a 65 by 57 footprint centred on the placer origin, giving up with
 * false if that volume is not clear. It lays the ground and two crossing roads, then places each
 * plot from plots() with a house piece, loot, style-dependent details, an interior and paths,
 * followed by a shop, workshop, well, trees, common building, garden and fenced enclosure. The
 * variant, 0 to 2, comes from the template name and decides plot offsets, plot purposes, crops,
 * common-building look and some loot tables. Roads and other fixtures are drawn after the ground
 * layer so they overwrite it.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.ShelterPlot;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class VillagePiece implements StructurePiece {
    /**
     * Inclusive bounds relative to the origin: x -32..32 is 65 blocks wide and z -28..28 is 57
     * deep, matching the clear-volume check in place().
     */
    public static final int MIN_X = -32;
    public static final int MAX_X = 32;
    public static final int MIN_Z = -28;
    public static final int MAX_Z = 28;
    public static final int EDGE_BLEND = 8;
    /**
     * Centre of the well; its 5 by 5 base spans z -24..-20, so the stair at z -19 and the path
     * from -19 to -3 meet its south edge.
     */
    public static final int WELL_X = -16;
    public static final int WELL_Z = -22;

    private final int variant;

    public VillagePiece() {
        this(0);
    }

    public VillagePiece(int variant) {
        // floorMod keeps the variant in 0..2 even for negative input, e.g. -1 becomes 2 and 4
        // becomes 1.
        this.variant = Math.floorMod(variant, 3);
    }

    public static boolean isTemplate(String template) {
        return template.equals("village") || template.equals("village_hunting") || template.equals("village_refuge");
    }

    /**
     * Any name other than the two special templates, including "village", maps to variant 0.
     */
    public static int variant(String template) {
        return template.equals("village_hunting") ? 1
                : template.equals("village_refuge") ? 2
                        : 0;
    }

    @Override
    public Map<String, String> generationParameters() {
        // Records the normalised variant plus a fixed layout version string.
        return Map.of("variant", Integer.toString(variant), "layoutVersion", "6");
    }

    /**
     * Origin of a 7 by 6 house frame relative to the village origin; southFacing marks the north
     * row, which is wrapped in a half-turn placer, and purpose picks loot tables and interiors.
     */
    public record Plot(int x, int z, boolean southFacing, String purpose) {
    }

    /**
     * North-row plots sit at negative z and south-row plots at positive z, both at x -27, -11 and
     * 5; only z shifts by variant, e.g. variant 1 gives north z -17, -13, -16 and south 8, 10, 8.
     */
    public List<Plot> plots() {
        int[] north = switch (variant) {
            case 1 -> new int[] { -17, -13, -16 };
            case 2 -> new int[] { -14, -17, -13 };
            default -> new int[] { -13, -13, -13 };
        };
        int[] south = switch (variant) {
            case 1 -> new int[] { 8, 10, 8 };
            case 2 -> new int[] { 10, 8, 9 };
            default -> new int[] { 8, 8, 8 };
        };
        return List.of(
                new Plot(-27, north[0], true, "house"),
                new Plot(-11, north[1], true, variant == 1 ? "hunting" : "house"),
                new Plot(5, north[2], true, variant == 2 ? "medical" : "house"),
                new Plot(-27, south[0], false, "house"),
                new Plot(-11, south[1], false,
                        variant == 1 ? "hunting" : "house"),
                new Plot(5, south[2], false, "shelter_site"));
    }

    @Override
    public boolean place(StructurePlacer p, RandomSource r) {
        // Checked once up front so the later placements can treat a refusal as an error instead of
        // a partial build.
        if (!p.offset(MIN_X, 0, MIN_Z).hasClearVolume(MAX_X - MIN_X + 1,
                8, MAX_Z - MIN_Z + 1))
            return false;
        // Ground cover and the two crossing main roads.
        p.box(MIN_X, -1, MIN_Z, MAX_X, -1, MAX_Z, Blocks.f_50440_.m_49966_());
        // East-west road five blocks wide at z -2..2; the next call adds the north-south road at x
        // -1..1.
        path(p, MIN_X, -2, MAX_X, 2);
        path(p, -1, MIN_Z, 1, MAX_Z);

        for (Plot plot : plots()) {
            StructurePlacer frame = p.offset(plot.x(), 0, plot.z());
            // The shelter site gets the claimable shelter house; every other plot an abandoned house.
            if (plot.southFacing())
                frame = new HalfTurnStructurePlacer(frame, 7, 6);
            boolean authored = plot.purpose().equals("shelter_site");
            StructurePiece module = authored
                    ? new ShelterHousePiece()
                    : new AbandonedHousePiece(false, true);
            // The footprint was verified clear at the start, so a refusal here means the layout
            // overlaps itself and is thrown instead of returned.
            if (!frame.placePiece(module, r))
                throw new IllegalStateException("Village house refused reserved plot");
            // Opens a two-high gap at local x 3, z 1..2, the column the door path reaches at
            // doorX.
            frame.clear(3, 1, 1, 3, 2, 2);
            // The shelter site gets no chest here; every other plot gets one at local 1,1,4 whose
            // table follows the purpose, e.g. "lastdays:storage/hunting".
            if (!authored)
                frame.setLoot(1, 1, 4, StructureBlocks.modBlock("block_wooden_chest"),
                        "lastdays:storage/" + plot.purpose());
            // Must run after setLoot, because it looks for the storage block entity at local
            // 1,1,4.
            claimable(frame, plot.southFacing());
            // A value from the frame's world origin is XORed with the generation seed and reduced
            // with floorMod to a style of 0..5, so neighbouring plots differ but one seed always
            // repeats them.
            int style = Math.floorMod(Mth.m_14057_(frame.at(0, 0, 0)) ^ p.generationSeed(),
                    6);
            details(frame, style, r);
            VillageHomeInteriors.place(frame, plot.purpose(), style);
            if (plot.southFacing())
                VillageAnnex.place(frame, style);
            // Door path is two wide; north-row plots run from just past the 6-deep footprint to z
            // -3, south-row ones from z 3 to just before the plot. Example: plot (-11, -13) north
            // row gives x -8..-7, z -7..-3.
            int doorX = plot.x() + 3;
            int roadZ = plot.southFacing() ? plot.z() + 6 : 3;
            path(p, doorX, roadZ, doorX + 1, plot.southFacing() ? -3 : plot.z() - 1);
            yard(p, plot);
            VillageCourtyards.place(p, VillageCourtyards.plan(plot, style + variant));
        }
        // Shop occupies x 20..28, z -14..-8 through a 9 by 7 half-turn placer; all three loot
        // spots use the food market table.
        HalfTurnStructurePlacer shop = new HalfTurnStructurePlacer(p.offset(20, 0, -14), 9, 7);
        if (!shop.placePiece(new AbandonedShopPiece(true), r))
            throw new IllegalStateException("Village shop refused reserved plot");
        shop.setLoot(1, 1, 5, StructureBlocks.placement("shop_kitchen_left"),
                "lastdays:storage/food_market");
        shop.setLoot(2, 1, 5, StructureBlocks.placement("shop_kitchen_right"),
                "lastdays:storage/food_market");
        shop.setLoot(7, 1, 5, StructureBlocks.modBlock("block_room_box"),
                "lastdays:storage/food_market");
        // Connects the shop front at z -7 to the main road edge at z -3.
        path(p, 24, -7, 25, -3);
        shop.set(4, 0, -1, Blocks.f_50269_.m_49966_()
                .m_61124_(StairBlock.f_56841_,
                        Direction.SOUTH));
        // Workshop footprint is x 20..28, z 8..14; the row and paths below lead into it.
        workshop(p.offset(20, 0, 8), r);
        // Access to the workshop area.
        for (int z = 8; z <= 13; z++)
            p.set(18, 0, z, Blocks.f_50404_.m_49966_());
        path(p, 14, 7, 18, 13);
        // Clears air above the path at y 1..3 so nothing from earlier steps blocks the way to the
        // workshop.
        p.clear(14, 1, 7, 18, 3, 13);
        // Both short paths run from z 3 to z 7, linking the main road to the workshop area.
        path(p, 15, 3, 17, 7);
        path(p, 24, 3, 25, 7);
        path(p, -16, -19, -15, -3);
        well(p.offset(WELL_X, 0, WELL_Z));
        p.set(-16, 0, -19, Blocks.f_50157_.m_49966_()
                .m_61124_(StairBlock.f_56841_,
                        Direction.NORTH));
        surroundings(p);
        commonBuilding(p.offset(-28, 0, 19), variant);
        garden(p, variant);
        path(p, -24, 14, -23, 18);
        path(p, -24, 16, -2, 17);
        // Fenced enclosure east of the garden, reached through a west gate.
        p.box(12, -1, 18, 30, -1, 26, Blocks.f_50440_.m_49966_());
        path(p, 2, 21, 11, 23);
        for (int x = 12; x <= 30; x++) {
            for (int z = 18; z <= 26; z++) {
                // Only perimeter cells are set, so the inside stays open.
                if (x == 12 || x == 30 || z == 18 || z == 26)
                    p.set(x, 0, z, Blocks.f_50132_.m_49966_());
            }
        }
        // The gate overwrites the perimeter block at 12,0,22, so it must come after the loop.
        p.set(12, 0, 22,
                Blocks.f_50192_.m_49966_().m_61124_(
                        FenceGateBlock.f_54117_,
                        Direction.WEST));
        p.set(28, 0, 24, Blocks.f_50335_.m_49966_());
        p.set(29, 0, 24, Blocks.f_50335_.m_49966_());
        p.set(13, 0, 24, Blocks.f_152476_.m_49966_()
                .m_61124_(LayeredCauldronBlock.f_153514_, 3));
        return true;
    }

    /**
     * Fills a rectangle at y -1 with a fixed pattern from floorMod(31x + 17z, 11): values 0..2
     * pick the first block, 3 the second and 4..10 the third. Example: x 0, z 0 gives 0, the
     * first; x 1, z 0 gives 9, the third.
     */
    private static void path(StructurePlacer p, int x1, int z1, int x2, int z2) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                int h = Math.floorMod(x * 31 + z * 17, 11);
                Block fill = h < 3 ? Blocks.f_50546_
                        : h == 3 ? Blocks.f_50334_ : Blocks.f_49994_;
                p.set(x, -1, z, fill.m_49966_());
            }
        }
    }

    /**
     * Places two fence-line columns over the plot's six z rows, west and east of the frame;
     * north-row plots sit four blocks west, others one. Example: plot (-27, 8) south row gives x
     * -28 and -20 for z 8..13.
     */
    private static void yard(StructurePlacer p, Plot plot) {
        for (int z = plot.z(); z < plot.z() + 6; z++) {
            for (int x : new int[] { plot.x() - (plot.southFacing() ? 4 : 1),
                    plot.x() + 7 }) {
                p.set(x, 0, z, Blocks.f_50479_.m_49966_());
            }
        }
    }

    private static void surroundings(StructurePlacer p) {
        // Four trees along z -25; the leaf box at y 2..3 also covers the trunk column there.
        for (int x : new int[] { -28, -4, 10, 26 }) {
            p.box(x, 0, -25, x, 3, -25, Blocks.f_50000_.m_49966_());
            BlockState leaves = Blocks.f_50051_.m_49966_()
                    .m_61124_(LeavesBlock.f_54419_, true);
            p.box(x - 1, 2, -26, x + 1, 3, -24, leaves);
            p.set(x, 4, -25, leaves);
        }
        for (int z = -18; z <= 12; z++) {
            // Edge rows at x -32 and 31 skip every z that is a multiple of 3, e.g. -18, -15 and
            // 12, leaving gaps.
            if (Math.floorMod(z, 3) != 0) {
                p.set(-32, 0, z, Blocks.f_50035_.m_49966_());
                p.set(31, 0, z, Blocks.f_50034_.m_49966_());
            }
        }
        p.box(14, 0, -20, 16, 0, -20, Blocks.f_50399_.m_49966_());
        p.set(18, 0, -20, Blocks.f_50618_.m_49966_());
    }

    /**
     * Clears two openings, then, only when a world exists and local 1,1,4 is writable, tags the
     * storage block entity there with a ShelterPlot. Direction is the sign of the world-x step
     * from local x 0 to 1, recording whether local x runs with or against world x; size is 9 for
     * north-row plots, which also get VillageAnnex, else 6.
     */
    private static void claimable(StructurePlacer p, boolean southFacing) {
        p.clear(4, 1, 3, 4, 2, 4);
        p.clear(5, 1, 1, 5, 2, 1);
        if (p.world() != null && p.acceptsWrite(1, 1, 4)
                && p.world().m_7702_(p.at(1, 1, 4)) instanceof StorageBlockEntity source) {
            int direction = Integer.signum(p.at(1, 0, 0).m_123341_() - p.at(0, 0, 0).m_123341_());
            source.markShelterPlot(new ShelterPlot(p.at(0, 0, 0), direction,
                    southFacing ? 9 : 6));
        }
    }

    /**
     * Here variant is the plot style 0..5: style mod 3 picks the wall block and style mod 2 the
     * roof stair block.
     */
    private static void details(StructurePlacer p, int variant, RandomSource random) {
        BlockState wall = switch (variant % 3) {
            case 0 -> Blocks.f_50076_.m_49966_();
            case 1 -> Blocks.f_50005_.m_49966_();
            default -> Blocks.f_50287_.m_49966_();
        };
        // Only the inherited wooden shell is repainted; doors and openings stay as placed.
        Block oldWood = StructureBlocks.modBlock("block_wood")
                .m_60734_();
        Block oldPlanks = StructureBlocks.modBlock(
                "block_planks").m_60734_();
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 5; z++) {
                // Only perimeter columns (x 0 or 6, or z 0 or 5) are examined; interior cells are
                // skipped.
                if (x != 0 && x != 6 && z != 0 && z != 5)
                    continue;
                for (int y = 1; y <= 3; y++) {
                    BlockState current = p.get(x, y, z);
                    if (current.m_60713_(oldWood) || current.m_60713_(oldPlanks))
                        p.set(x, y, z, wall);
                }
            }
        }
        // No old plank corners remain in the exterior frame.
        for (int x : new int[] { 0, 6 })
            for (int z : new int[] { 0, 5 })
                p.box(x, 1, z, x, 3, z, wall);
        BlockState material = variant % 2 == 0 ? Blocks.f_50269_.m_49966_()
                : Blocks.f_50373_.m_49966_();
        for (int z = 0; z <= 5; z++) {
            for (int x = 0; x <= 6; x++) {
                // Gable height from min(x, 6 - x) / 2: x 0, 1, 5, 6 give 4 and x 2..4 give 5.
                // Layer 4 is cleared first, then the end walls at z 0 and 5 are filled where the
                // roof is above 4, and stairs face east for x < 3, west otherwise.
                int y = 4 + Math.min(x, 6 - x) / 2;
                p.set(x, 4, z, Blocks.f_50016_.m_49966_());
                if ((z == 0 || z == 5) && y > 4)
                    p.set(x, 4, z, wall);
                p.set(x, y, z, material.m_61124_(
                        StairBlock.f_56841_,
                        x < 3 ? Direction.EAST : Direction.WEST));
            }
        }
        // Front step and a few fixtures vary by style without touching the reserved interior.
        p.box(0, 0, -1, 6, 0, -1,
                variant % 3 == 1 ? StructureBlocks.modBlock("block_tile_2")
                        : variant % 3 == 2 ? StructureBlocks.modBlock("block_tile_3")
                                : Blocks.f_50399_.m_49966_());
        // Stair at local x 3 lines up with the door opening cut by place().
        p.set(3, 0, -1,
                Blocks.f_50269_.m_49966_().m_61124_(
                        StairBlock.f_56841_,
                        Direction.SOUTH));
        p.set(1, 1, 2, StructureBlocks.modBlock("block_chair"));
        p.set(2, 1, 4, Blocks.f_50618_.m_49966_());
        p.set(5, 1, 3, variant % 2 == 0 ? Blocks.f_50256_.m_49966_() : Blocks.f_50276_.m_49966_());
    }

    /**
     * Fills x -14..-5, z 19..26; cells (-11, 23) and (-8, 23) get a different block at y -1 and no
     * crop. Crop age is 7 when floorMod(31x + 17z, 4) is 0, else floorMod(7x + 13z, 5) in 0..4;
     * e.g. x -14, z 19 gives 1 then 4, so age 4.
     */
    private static void garden(StructurePlacer p, int variant) {
        for (int x = -14; x <= -5; x++) {
            for (int z = 19; z <= 26; z++) {
                if ((x == -11 || x == -8) && z == 23) {
                    p.set(x, -1, z, Blocks.f_49990_.m_49966_());
                    continue;
                }
                p.set(x, -1, z,
                        Blocks.f_50093_.m_49966_().m_61124_(
                                FarmBlock.f_53243_, 7));
                Block crop = variant == 0
                        ? Blocks.f_50092_
                        : variant == 1 ? Blocks.f_50250_ : Blocks.f_50249_;
                int age = Math.floorMod(x * 31 + z * 17, 4) == 0 ? 7
                        : Math.floorMod(x * 7 + z * 13, 5);
                p.set(x, 0, z, crop.m_49966_().m_61124_(
                        CropBlock.f_52244_, age));
            }
        }
        p.set(-15, 0, 19, Blocks.f_50715_.m_49966_());
    }

    /**
     * A 10 by 8 building: floor, hollow walls, flat roof, then variant 0 swaps in a gable and
     * variant 1 adds a porch and a column.
     */
    private static void commonBuilding(StructurePlacer p, int variant) {
        BlockState wall = variant == 2 ? Blocks.f_50287_.m_49966_()
                : variant == 1 ? Blocks.f_50741_.m_49966_() : Blocks.f_50745_.m_49966_();
        p.box(0, 0, 0, 9, 0, 7, Blocks.f_50652_.m_49966_());
        p.hollowBox(0, 1, 0, 9, 3, 7, wall, Blocks.f_50016_.m_49966_());
        p.box(0, 4, 0, 9, 4, 7, Blocks.f_50399_.m_49966_());
        if (variant == 0) {
            for (int x = 0; x <= 9; x++)
                for (int z = 0; z <= 7; z++) {
                    // Top from min(x, 9 - x) / 2: x 0 gives 4, x 2 gives 5, x 4 and 5 give 6; end
                    // walls at z 0 and 7 fill below it.
                    int top = 4 + Math.min(x, 9 - x) / 2;
                    p.set(x, 4, z, Blocks.f_50016_.m_49966_());
                    if (z == 0 || z == 7)
                        for (int y = 4; y < top; y++)
                            p.set(x, y, z, wall);
                    p.set(x, top,
                            z, Blocks.f_50373_.m_49966_().m_61124_(
                                    StairBlock.f_56841_,
                                    x < 5 ? Direction.EAST : Direction.WEST));
                }
        } else if (variant == 1) {
            p.box(0, 0, -1, 9, 0, -1, Blocks.f_50741_.m_49966_());
            p.box(0, 4, -1, 9, 4, -1, Blocks.f_50399_.m_49966_());
            for (int x : new int[] { 0, 9 }) {
                p.box(x, 1, -1, x, 3, -1, Blocks.f_50479_.m_49966_());
            }
            p.box(1, 4, 1, 1, 6, 1, Blocks.f_50652_.m_49966_());
        }
        p.clear(4, 1, 0, 5, 2, 0);
        for (int x : new int[] { 4, 5 })
            p.set(x, 0, -1, Blocks.f_50269_.m_49966_().m_61124_(
                    StairBlock.f_56841_,
                    Direction.SOUTH));
        for (int x : new int[] { 2, 7 })
            p.set(x, 2, 0, Blocks.f_50185_.m_49966_());
        p.set(0, 2, 3, Blocks.f_50185_.m_49966_());
        p.set(9, 2, 3, Blocks.f_50185_.m_49966_());
        p.set(4, 3, 3, Blocks.f_50681_.m_49966_().m_61124_(
                LanternBlock.f_153459_, true));
        p.set(4, 4, 3, Blocks.f_50741_.m_49966_());
        p.set(7, 1, 2, StructureBlocks.modBlock("block_chair"));
        p.set(7, 1, 4, Blocks.f_50398_.m_49966_());
        // Variant 2 uses a medical box with the medical table, variant 1 a chest with hunting,
        // variant 0 a chest with tools_utility.
        p.setLoot(1, 1, 5,
                StructureBlocks.modBlock(variant == 2 ? "block_medical_box"
                        : "block_wooden_chest"),
                "lastdays:storage/" + (variant == 2 ? "medical"
                        : variant == 1 ? "hunting" : "tools_utility"));
        if (variant == 0) {
            p.box(1, 1, 1, 2, 1, 2, Blocks.f_50335_.m_49966_());
            p.set(2, 2, 2, Blocks.f_50335_.m_49966_());
            p.setLoot(8, 1, 6, StructureBlocks.modBlock("block_food_crate"),
                    "lastdays:storage/food_market");
        } else if (variant == 1) {
            p.set(1, 1, 1, Blocks.f_50619_.m_49966_());
            p.set(2, 1, 1, Blocks.f_50091_.m_49966_());
            p.setLoot(8, 1, 6, StructureBlocks.modBlock("block_suitcase"),
                    "lastdays:storage/residential_clothing");
        } else {
            for (int x : new int[] { 2, 6 }) {
                BlockState bed = Blocks.f_50066_.m_49966_().m_61124_(
                        BedBlock.f_54117_, Direction.SOUTH);
                // Each bed has its foot at z 5 and head at z 6 with the same facing.
                p.set(x, 1, 5, bed.m_61124_(
                        BedBlock.f_49440_,
                        BedPart.FOOT));
                p.set(x, 1, 6, bed.m_61124_(
                        BedBlock.f_49440_,
                        BedPart.HEAD));
            }
            p.lineX(3, 6, 4, 3, Blocks.f_50504_.m_49966_());
            p.lineZ(4, 4, 2, 4, Blocks.f_50504_.m_49966_());
        }
    }

    private static void workshop(StructurePlacer p, RandomSource r) {
        // Palette is drawn with the random source, so workshop blocks vary per placement.
        StructurePalette shop = StructurePalette.named("abandoned_shop", r);
        // Unlike place(), a blocked footprint here throws, since the village volume was already
        // checked.
        if (!p.hasClearVolume(9, 6, 7))
            throw new IllegalStateException("Village workshop refused reserved plot");
        p.box(0, -1, 0, 8, -1, 6, shop.block("foundation"));
        p.box(0, 0, 0, 8, 0, 6, shop.block("floor"));
        p.hollowBox(0, 1, 0, 8, 3, 6, shop.block("wall"), Blocks.f_50016_.m_49966_());
        p.box(0, 4, 0, 8, 4, 6, shop.block("roof"));
        p.clear(1, 1, 1, 7, 3, 5);
        p.clear(4, 1, 0, 5, 2, 0);
        for (int x : new int[] { 4, 5 })
            p.set(x, 0, -1, Blocks.f_50269_.m_49966_().m_61124_(
                    StairBlock.f_56841_, Direction.SOUTH));
        p.set(1, 2, 0, shop.block("glass"));
        p.set(7, 2, 3, shop.block("glass"));
        p.set(1, 1, 5, Blocks.f_50091_.m_49966_());
        // Chest at 1,1,3 is placed before the lookup below, which needs its block entity.
        p.setLoot(7, 1, 5, StructureBlocks.modBlock("block_wooden_chest"),
                "lastdays:storage/tools_utility");
        p.setLoot(7, 1, 3, StructureBlocks.modBlock("block_wooden_chest"),
                "lastdays:storage/building_materials");
        p.setLoot(1, 1, 3, StructureBlocks.modBlock("block_wooden_chest"),
                "lastdays:storage/vehicle_parts");
        p.markVehicleBay(1, 1, 3, -4, 0, 2, 180.0F);
        // Only when a world exists and 1,1,3 is writable, stores under VillagePasture the world
        // position of local -4,0,14, which lands at village 16,0,22 inside the fenced enclosure,
        // in the form that position call encodes.
        if (p.world() != null && p.acceptsWrite(1, 1, 3)
                && p.world().m_7702_(p.at(1, 1, 3)) instanceof StorageBlockEntity storage)
            storage.getPersistentData().m_128356_("VillagePasture",
                    p.at(-4, 0, 14).m_121878_());
    }

    /**
     * Origin is the well centre: a 5 by 5 base at y -1..0 with a 3 by 3 centre at y 0, corner
     * posts at y 1..3 and a 5 by 5 roof at y 4.
     */
    private static void well(StructurePlacer p) {
        p.set(0, 1, 0, StructureBlocks.modBlock("block_well"));
        p.box(-2, -1, -2, 2, 0, 2, Blocks.f_50079_.m_49966_());
        p.box(-1, 0, -1, 1, 0, 1, Blocks.f_49990_.m_49966_());
        for (int x : new int[] { -2, 2 })
            for (int z : new int[] { -2, 2 })
                p.box(x, 1, z, x, 3, z, Blocks.f_50132_.m_49966_());
        p.box(-2, 4, -2, 2, 4, 2, StructureBlocks.modBlock("block_planks"));
    }
}
