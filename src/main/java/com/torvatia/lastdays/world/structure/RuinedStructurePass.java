/*
 * Turns already placed structures into ruins by reading and rewriting blocks through the placer
 * inside per-piece bounds. applyIfSupported is the entry point. It does nothing while snapshot
 * block ids are enabled. It skips the multi-storey houses and gives the listed civic and airfield
 * pieces window damage only, from a random seeded by the piece origin. Every other piece with
 * known bounds gets the full pass. apply runs windows, wall holes, debris and roof growth in that
 * order, and each step reads the blocks the previous one left.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Damages placed structures into ruins: broken windows, wall holes, debris and
 * roof overgrowth.
 *
 * <p>Civic and airfield pieces only get their windows broken, using a seed
 * derived from the piece origin. Multi-storey houses are left untouched.</p>
 */
public final class RuinedStructurePass {
    private RuinedStructurePass() {
    }

    public static void applyIfSupported(StructurePiece piece, StructurePlacer placer, RandomSource random) {
        // Every exit on this line happens before any block is read or written.
        if (piece == null || placer == null || random == null || StructureSnapshotBlockIds.isEnabled()) {
            return;
        }
        if (piece instanceof FourstoreyHousePiece
                || piece instanceof FourstoreyHouseRotarePiece
                || piece instanceof EightstoreyHousePiece
                || piece instanceof EightstoreyHouseRotarePiece) {
            // Multi-storey houses are not ruined.
            return;
        }
        // These pieces ignore the caller's random. Their seed depends only on the origin x and z,
        // so the same origin always breaks the same windows whatever the generation order. Because
        // this check returns, the full pass never runs for them.
        if (piece instanceof AbandonedShopPiece
                || piece instanceof FireStationPiece
                || piece instanceof HospitalPiece
                || piece instanceof PoliceStationPiece
                || piece instanceof AirfieldBarrackPiece
                || piece instanceof AirfieldHangarPiece
                || piece instanceof AirfieldFireStationPiece) {
            BlockPos origin = placer.at(0, 0, 0);
            // The long literals promote the products to long, and * binds before ^, so this
            // computes (x*A) ^ (z*B) ^ C without int overflow. y is not used, so two pieces at the
            // same x and z share a seed.
            long windowSeed = origin.m_123341_() * 341_873_128_712L ^ origin.m_123343_() * 132_897_987_541L ^ 0xC171CL;
            breakWindows(placer, RandomSource.m_216335_(windowSeed), boundsFor(piece));
            return;
        }
        Bounds bounds = boundsFor(piece);
        if (bounds == null) {
            return;
        }
        apply(placer, random, bounds);
    }

    static void applyLegacyCivic(CivicBuildingPiece.Kind kind, StructurePlacer placer, RandomSource random) {
        if (StructureSnapshotBlockIds.isEnabled()) {
            return;
        }
        // POLICE gets the same 11x12x9 bounds as PoliceStationPiece in boundsFor, and every other
        // kind gets the HospitalPiece bounds.
        apply(placer, random, kind == CivicBuildingPiece.Kind.POLICE
                ? new Bounds(0, 0, 0, 11, 12, 9) : new Bounds(0, 0, 0, 34, 18, 18));
    }

    static void apply(StructurePlacer placer, RandomSource random, Bounds bounds) {
        // The order matters. Windows broken first are skipped by the wall-hole test, debris checks
        // the blocks left after holes are punched, and roof growth sees the debris.
        breakWindows(placer, random, bounds);
        punchWallHoles(placer, random, bounds);
        scatterDebris(placer, random, bounds);
        overgrowRoofs(placer, random, bounds);
    }

    /**
     * Footprints for the pieces this pass recognizes, or null for any other
     * piece.
     */
    private static Bounds boundsFor(StructurePiece piece) {
        // All bounds are inclusive at both ends, so FireStationPiece's 0..29 is 30 blocks along x.
        if (piece instanceof FourstoreyHousePiece || piece instanceof FourstoreyHouseRotarePiece) {
            return new Bounds(0, 0, 0, 8, 17, 8);
        }
        if (piece instanceof EightstoreyHousePiece || piece instanceof EightstoreyHouseRotarePiece) {
            return new Bounds(0, 0, 0, 8, 35, 8);
        }
        if (piece instanceof FireStationPiece) {
            return new Bounds(0, 0, 0, 29, 15, 17);
        }
        if (piece instanceof ShopPiece) {
            return new Bounds(0, 0, -1, 21, 6, 13);
        }
        if (piece instanceof PoliceStationPiece) {
            return new Bounds(0, 0, 0, 11, 12, 9);
        }
        if (piece instanceof HospitalPiece) {
            return new Bounds(0, 0, 0, 34, 18, 18);
        }
        if (piece instanceof AirfieldHangarPiece) {
            return new Bounds(0, 0, 0, 33, 13, 34);
        }
        // HangarBuildingPiece extends into negative x.
        if (piece instanceof HangarBuildingPiece) {
            return new Bounds(-32, 0, 0, 1, 13, 34);
        }
        if (piece instanceof AirfieldBarrackPiece) {
            return new Bounds(0, 0, 0, 20, 5, 8);
        }
        if (piece instanceof AirfieldFireStationPiece) {
            return new Bounds(0, 0, -2, 36, 20, 12);
        }
        if (piece instanceof AbandonedShopPiece shop) {
            // The size comes from the piece, so a shop of width 10 and depth 6 gives x 0..9 and z
            // 0..5, with a fixed y 0..4.
            return new Bounds(0, 0, 0, shop.width() - 1, 4, shop.depth() - 1);
        }
        return null;
    }

    private static void breakWindows(StructurePlacer placer, RandomSource random, Bounds bounds) {
        forEach(bounds, (x, y, z) -> {
            BlockState state = placer.get(x, y, z);
            // The roll happens only for glass cells, which gives each a 55-in-100 chance. The
            // forEach visit order fixes which draw each window gets.
            if (isGlass(state) && random.m_188503_(100) < 55) {
                placer.set(x, y, z, Blocks.f_50016_.m_49966_());
            }
        });
    }

    private static void punchWallHoles(StructurePlacer placer, RandomSource random, Bounds bounds) {
        forEach(bounds, (x, y, z) -> {
            // Holes appear only in the outer ring of the bounds, and never in the bottom or top y
            // layer, so the floor and roof rows stay intact.
            if (!isOuterWall(bounds, x, z) || y <= bounds.minY() || y >= bounds.maxY()) {
                return;
            }
            BlockState state = placer.get(x, y, z);
            // Each eligible block has a 3-in-100 chance of removal. After a hit, a coin flip may
            // also clear the ruinable block above it, which makes the hole two high.
            if (isRuinableWall(state) && random.m_188503_(100) < 3) {
                placer.set(x, y, z, Blocks.f_50016_.m_49966_());
                if (y + 1 <= bounds.maxY() && isRuinableWall(placer.get(x, y + 1, z)) && random.m_188499_()) {
                    placer.set(x, y + 1, z, Blocks.f_50016_.m_49966_());
                }
            }
        });
    }

    private static void scatterDebris(StructurePlacer placer, RandomSource random, Bounds bounds) {
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                for (int y = bounds.minY(); y < bounds.maxY(); y++) {
                    // y stops one short of maxY so that y+1 stays inside the bounds. A single
                    // column can get debris on several floors.
                    if (!placer.get(x, y + 1, z).m_60795_() || !isFloorLike(placer.get(x, y, z))) {
                        continue;
                    }
                    // Rolls 0..1 give a trash bin (2%), rolls 2..7 give a debris block (6%), and
                    // the rest leave the cell alone.
                    int roll = random.m_188503_(100);
                    if (roll < 2) {
                        placer.set(x, y + 1, z, StructureBlocks.modBlock("block_trash_bin"));
                    } else if (roll < 8) {
                        placer.set(x, y + 1, z, debrisBlock(random));
                    }
                }
            }
        }
    }

    private static void overgrowRoofs(StructurePlacer placer, RandomSource random, Bounds bounds) {
        BlockState leaves = StructureBlocks.modBlock("block_leaves");
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // For example, with minY 0 and maxY 6, only a top block at y 3..5 is eligible.
                // Columns with no solid block return Integer.MIN_VALUE, and the first test rejects
                // them before roofY + 1 is read.
                int roofY = highestSolidY(placer, bounds, x, z);
                // Only roofs at least three blocks above the floor and below the top of the bounds.
                if (roofY < bounds.minY() + 3 || roofY >= bounds.maxY() || !placer.get(x, roofY + 1, z).m_60795_()) {
                    continue;
                }
                // Rolls 0..6 place leaves (7%), rolls 7..12 place the other block (6%), and the
                // rest leave the column as it is.
                int roll = random.m_188503_(100);
                if (roll < 7) {
                    placer.set(x, roofY + 1, z, leaves);
                } else if (roll < 13) {
                    placer.set(x, roofY + 1, z, Blocks.f_152543_.m_49966_());
                }
            }
        }
    }

    private static int highestSolidY(StructurePlacer placer, Bounds bounds, int x, int z) {
        // Glass is skipped, so a column topped only by glass is not treated as having a roof.
        for (int y = bounds.maxY(); y >= bounds.minY(); y--) {
            BlockState state = placer.get(x, y, z);
            if (!state.m_60795_() && !(state.m_60734_() instanceof AbstractGlassBlock)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean isOuterWall(Bounds bounds, int x, int z) {
        return x == bounds.minX() || x == bounds.maxX() || z == bounds.minZ() || z == bounds.maxZ();
    }

    private static boolean isGlass(BlockState state) {
        return state.m_60734_() instanceof AbstractGlassBlock;
    }

    /**
     * The listed blocks, including the mod's loot spawner and trash bin, are never removed by wall
     * holes.
     */
    private static boolean isRuinableWall(BlockState state) {
        return !state.m_60795_()
                && !isGlass(state)
                && !state.m_60713_(Blocks.f_50155_)
                && !state.m_60713_(Blocks.f_50156_)
                && !state.m_60713_(Blocks.f_50166_)
                && !state.m_60713_(StructureBlocks.modBlock("block_loot_spawner").m_60734_())
                && !state.m_60713_(StructureBlocks.modBlock("block_trash_bin").m_60734_());
    }

    /**
     * This is a looser rule than isRuinableWall: only glass and two block types are excluded, so
     * debris can sit on loot spawners and trash bins.
     */
    private static boolean isFloorLike(BlockState state) {
        return !state.m_60795_() && !isGlass(state)
                && !state.m_60713_(Blocks.f_50155_)
                && !state.m_60713_(Blocks.f_50156_);
    }

    private static BlockState debrisBlock(RandomSource random) {
        // Each of the four results has a 1-in-4 chance, and the last is the mod's planks block.
        return switch (random.m_188503_(4)) {
            case 0 -> Blocks.f_49994_.m_49966_();
            case 1 -> Blocks.f_50652_.m_49966_();
            case 2 -> Blocks.f_50079_.m_49966_();
            default -> StructureBlocks.modBlock("block_planks");
        };
    }

    /**
     * Every axis is inclusive, with x outermost and z innermost. With a min above its max, the
     * loop visits nothing.
     */
    private static void forEach(Bounds bounds, BlockVisitor visitor) {
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    visitor.visit(x, y, z);
                }
            }
        }
    }

    /**
     * Corners are in the placer's local coordinates, and both the min and max values are included.
     */
    record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    private interface BlockVisitor {
        void visit(int x, int y, int z);
    }
}
