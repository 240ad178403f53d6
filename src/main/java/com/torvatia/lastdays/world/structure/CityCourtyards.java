/*
 * Chooses at most one 14-by-14 communal yard per building lot and lays out its contents. plan
 * scans each lot for a spot whose one-block pad avoids obstacles and widened path cells. It
 * accepts the spot only if CitySurfacePaths.plan can route from the spot's entrance while treating
 * all accepted yards as obstacles. Kinds rotate in acceptance order from a variant offset. place
 * shifts the placer to each yard origin, so the builders below draw in local coordinates 0 to 13.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Selection and construction of enclosed communal yards. A location is
 * accepted only if a surface path can be planned from its entrance.
 */
public final class CityCourtyards {
    public static final int SIZE = 14;

    public record Yard(String kind, int x, int z) {
        public CitySurfacePaths.Rect bounds() {
            return new CitySurfacePaths.Rect(x, x + SIZE - 1, z, z + SIZE - 1);
        }
        /**
         * The entrance lies one cell past the far z edge (z + 14), in line with the x 6..7 path
         * strip that place lays down.
         */
        public CitySurfacePaths.Cell entrance() {
            return new CitySurfacePaths.Cell(x + 6, z + SIZE);
        }
    }

    private static final String[] KINDS = {
            "playground", "fitness", "park", "parking", "garages"
    };

    private CityCourtyards() {}

    public static List<Yard> plan(List<CitySurfacePaths.Rect> lots,
                                  List<CitySurfacePaths.Rect> blocked,
                                  List<CitySurfacePaths.Route> paths, int variant,
                                  CityRoadNetwork roads) {
        // Each path cell is widened by one cell before it and two after it on both axes, giving
        // yards a buffer from routes.
        List<CitySurfacePaths.Rect> reserved = new ArrayList<>(blocked);
        for (CitySurfacePaths.Route route : paths)
            for (CitySurfacePaths.Cell cell : route.cells())
                reserved.add(new CitySurfacePaths.Rect(cell.x() - 1, cell.x() + 2,
                        cell.z() - 1, cell.z() + 2));
        List<Yard> result = new ArrayList<>();
        for (CitySurfacePaths.Rect lot : lots) {
            boolean found = false;
            // Positions keep the pad inside the lot, with z + 14 strictly below maxZ; with minZ 0
            // and maxZ 20 the rows tried are z = 1, 3 and 5. The break ends the x scan and !found
            // ends the z scan.
            for (int z = lot.minZ() + 1; z + SIZE < lot.maxZ() && !found; z += 2)
                for (int x = lot.minX() + 1; x + SIZE < lot.maxX(); x += 2) {
                    // floorMod keeps the index in 0..4 even for a negative variant. Only accepted
                    // yards raise result.size(), so any five consecutive yards get all five kinds.
                    Yard yard = new Yard(KINDS[Math.floorMod(result.size() + variant, KINDS.length)], x, z);
                    CitySurfacePaths.Rect pad = new CitySurfacePaths.Rect(x - 1, x + SIZE,
                            z - 1, z + SIZE);
                    if (reserved.stream().anyMatch(r -> r.intersects(pad))) continue;
                    // The trial obstacle set holds blocked, every accepted yard and this
                    // candidate, but not the path buffers. The returned routes are discarded; only
                    // a successful plan matters.
                    List<CitySurfacePaths.Rect> trial = new ArrayList<>(blocked);
                    for (Yard previous : result) trial.add(previous.bounds());
                    trial.add(yard.bounds());
                    try {
                        CitySurfacePaths.plan(List.of(yard.entrance()), trial, roads);
                    } catch (IllegalStateException unavailable) {
                        continue;
                    }
                    result.add(yard); reserved.add(pad); found = true; break;
                }
        }
        if (result.size() < 5)
            throw new IllegalStateException("City has insufficient usable courtyard space: "
                    + result.size());
        return List.copyOf(result);
    }

    public static void place(StructurePlacer placer, List<Yard> yards) {
        for (Yard yard : yards) place(placer.offset(yard.x(), 0, yard.z()), yard.kind());
    }

    private static void place(StructurePlacer placer, String kind) {
        // Every kind starts from the same base: a layer at y -2, another at y -1, a fill up to y
        // 6, then a cross of 2-wide strips at x 6..7 and z 8..9.
        placer.box(0, -2, 0, 13, -2, 13, Blocks.f_50069_.m_49966_());
        placer.box(0, -1, 0, 13, -1, 13, Blocks.f_50440_.m_49966_());
        placer.box(0, 0, 0, 13, 6, 13, Blocks.f_50016_.m_49966_());
        placer.box(6, -1, 0, 7, -1, 13, Blocks.f_49994_.m_49966_());
        placer.box(0, -1, 8, 13, -1, 9, Blocks.f_49994_.m_49966_());
        // Garages and parking return before the benches and bin are placed, and each later
        // replaces the whole y -1 layer, path cross included.
        if (kind.equals("garages")) { garages(placer); return; }
        if (kind.equals("parking")) { parking(placer); return; }
        bench(placer, 1, 12); bench(placer, 9, 12);
        placer.set(12, 0, 10, StructureBlocks.modBlock("block_trash_bin"));
        switch (kind) {
            case "playground" -> playground(placer);
            case "fitness" -> fitness(placer);
            case "park" -> park(placer);
            default -> throw new IllegalArgumentException("Unknown courtyard kind " + kind);
        }
    }

    private static void bench(StructurePlacer placer, int x, int z) {
        // Four north-facing stairs run from x to x + 3, with caps at x - 1 and x + 4, so bench(1,
        // 12) spans 0..5 and bench(9, 12) spans 8..13.
        placer.box(x, 0, z, x + 3, 0, z,
                Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        placer.set(x - 1, 0, z, Blocks.f_50609_.m_49966_());
        placer.set(x + 4, 0, z, Blocks.f_50609_.m_49966_());
    }

    private static void playground(StructurePlacer placer) {
        placer.box(1, -1, 2, 4, -1, 5, Blocks.f_49992_.m_49966_());
        BlockState edge = Blocks.f_50398_.m_49966_();
        placer.box(0, 0, 1, 5, 0, 1, edge); placer.box(0, 0, 6, 5, 0, 6, edge);
        placer.box(0, 0, 2, 0, 0, 5, edge); placer.box(5, 0, 2, 5, 0, 5, edge);
        // Two columns at x 9..10 rise to y 1 under a block at y 2. Three stairs then step down
        // southward from (y 2, z 4) to (y 0, z 6).
        placer.box(9, 0, 3, 10, 1, 3, Blocks.f_50183_.m_49966_());
        placer.box(9, 2, 3, 10, 2, 3, Blocks.f_50494_.m_49966_());
        for (int i = 0; i < 3; i++) placer.box(9, 2 - i, 4 + i, 10, 2 - i, 4 + i,
                Blocks.f_50637_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        // barsZ is used for runs along z and barsX for the run along x; each sets two boolean
        // properties on the same block.
        placer.box(8, 3, 3, 8, 3, 4, barsZ()); placer.box(11, 3, 3, 11, 3, 4, barsZ());
        placer.box(9, 3, 2, 10, 3, 2, barsX());
        placer.set(2, 0, 10, Blocks.f_50504_.m_49966_());
        placer.set(4, 0, 10, Blocks.f_50501_.m_49966_());
    }

    private static void fitness(StructurePlacer placer) {
        for (int x : new int[]{2, 4}) placer.box(x, 0, 3, x, 2, 3, Blocks.f_50183_.m_49966_());
        // The beam at x 3 spans the posts at x 2 and 4, so its axis is X; the rails at x 9 and 11
        // run along z, so theirs is Z.
        placer.set(3, 2, 3, Blocks.f_50184_.m_49966_()
                .m_61124_(BlockStateProperties.f_61365_, Direction.Axis.X));
        for (int x : new int[]{9, 11}) {
            placer.box(x, 0, 3, x, 0, 6, Blocks.f_50183_.m_49966_());
            placer.box(x, 1, 3, x, 1, 6, Blocks.f_50184_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Z));
        }
        placer.box(1, -1, 1, 4, -1, 6, Blocks.f_50301_.m_49966_());
        placer.box(8, -1, 1, 12, -1, 6, Blocks.f_50300_.m_49966_());
    }

    private static void park(StructurePlacer placer) {
        tree(placer, 3, 3); tree(placer, 10, 3);
        placer.set(12, 0, 6, StructureBlocks.facing(StructureBlocks.modBlock("block_well"), Direction.SOUTH));
        for (int x : new int[]{1, 4, 9, 12}) placer.set(x, 0, 5, Blocks.f_50034_.m_49966_());
        BlockState bush = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        placer.box(1, 0, 10, 3, 0, 10, bush); placer.box(9, 0, 10, 11, 0, 10, bush);
        for (int x : new int[]{1, 4, 9, 12}) placer.set(x, 0, 7,
                (x % 2 == 0 ? Blocks.f_50112_ : Blocks.f_50111_).m_49966_());
    }

    private static void tree(StructurePlacer placer, int x, int z) {
        placer.box(x, 0, z, x, 4, z, Blocks.f_50001_.m_49966_());
        BlockState leaf = Blocks.f_50052_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        // Leaves fill a 5-by-5 square minus its corners over y 3 to 5. They skip the trunk column
        // at y 3 and 4, so the trunk placed first stays, and cap it at y 5.
        for (int y = 3; y <= 5; y++) for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) if (Math.abs(dx) + Math.abs(dz) <= 3
                    && (dx != 0 || dz != 0 || y > 4)) placer.set(x + dx, y, z + dz, leaf);
    }

    private static void parking(StructurePlacer placer) {
        placer.box(0, -1, 0, 13, -1, 13, StructureBlocks.modBlock("block_asphalt0"));
        for (int x : new int[]{1, 4, 7, 10, 13})
            placer.box(x, -1, 1, x, -1, 6, Blocks.f_50542_.m_49966_());
        placer.box(1, -1, 1, 13, -1, 1, Blocks.f_50542_.m_49966_());
        for (int x : new int[]{2, 5, 8, 11})
            placer.set(x, 0, 2, Blocks.f_50404_.m_49966_());
        for (int x : new int[]{2, 5, 8, 11})
            placer.set(x, -1, 5, StructureBlocks.modBlock("block_asphalt12"));
        placer.set(0, 0, 12, StructureBlocks.modBlock("block_trash_bin"));
        placer.setLoot(0, 0, 9, StructureBlocks.modBlock("block_wooden_chest"),
                "lastdays:storage/vehicle_parts");
        // This is the only vehicle bay in the parking yard. The garages pass 180 instead of 0 as
        // the last argument.
        placer.markVehicleBay(0, 0, 9, 3, 0, 5, 0.0F);
    }

    private static void garages(StructurePlacer placer) {
        placer.box(0, -1, 0, 13, -1, 13, Blocks.f_50222_.m_49966_());
        // Two shells at x 0..6 and 7..13 sit side by side without sharing a column. Each front at
        // z 9, on the entrance side, is opened over x base+1..base+5 and y 0..2.
        for (int base : new int[]{0, 7}) {
            placer.hollowBox(base, -1, 0, base + 6, 3, 9, Blocks.f_50076_.m_49966_(),
                    Blocks.f_50016_.m_49966_());
            placer.box(base + 1, 0, 9, base + 5, 2, 9, Blocks.f_50016_.m_49966_());
            placer.set(base + 2, 0, 2, StructureBlocks.placement("utility_crate"));
            placer.set(base + 4, 0, 2, Blocks.f_50091_.m_49966_());
            if (base == 0) placer.markVehicleBay(base + 2, 0, 2, base + 3, 0, 6, 180.0F);
            placer.set(base + 3, 2, 0, Blocks.f_50058_.m_49966_());
        }
    }

    private static BlockState barsX() { return Blocks.f_50183_.m_49966_().m_61124_(
            BlockStateProperties.f_61369_, true)
            .m_61124_(BlockStateProperties.f_61371_, true); }
    private static BlockState barsZ() { return Blocks.f_50183_.m_49966_().m_61124_(
            BlockStateProperties.f_61368_, true)
            .m_61124_(BlockStateProperties.f_61370_, true); }

    public static List<Map<String, Object>> describe(List<Yard> yards) {
        return yards.stream().<Map<String, Object>>map(y -> Map.of("kind", y.kind(), "x", y.x(),
                "z", y.z(), "size", SIZE, "entrance", new int[]{y.entrance().x(), y.entrance().z()})).toList();
    }
}
