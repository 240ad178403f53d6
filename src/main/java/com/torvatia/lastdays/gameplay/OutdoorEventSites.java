package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Surface-only helpers for event crates. */
public final class OutdoorEventSites {
    private OutdoorEventSites() {}

    /**
     * Candidate crates come from already loaded chunk data. Results are sorted
     * by distance to the player.
     */
    public static List<BlockPos> suppliesNear(ServerLevel world, Player player, int radius) {

        ArrayList<BlockPos> out = new ArrayList<>();
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives, so block -1 lands in chunk -1.
        int cx = player.m_146903_() >> 4, cz = player.m_146907_() >> 4;

        // This is the number of chunks to scan on each side, rounded up: radius 40 gives 55 / 16 =
        // 3, a 7 by 7 chunk square.
        int rings = (radius + 15) / 16;
        for (int x = cx - rings; x <= cx + rings; x++)
            for (int z = cz - rings; z <= cz + rings; z++) {
                LevelChunk chunk = world.m_7726_().m_7131_(x, z);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.m_62954_().values()) {
                    // Dungeon/laboratory stores and sewer crates are different
                    // objectives; exclude them here.
                    if (!(be instanceof StorageBlockEntity shelf) || !shelf.isWorldContainer()
                            || shelf.sewerSite() != null || DungeonStores.marked(shelf)
                            || LaboratoryEncounters.marked(shelf)) continue;
                    BlockPos p = be.m_58899_();
                    // d is a squared distance, as are both bounds, so a radius under 40 always
                    // returns an empty list.
                    double d = player.m_20238_(Vec3.m_82512_(p));
                    // Keep crates at least 40 blocks away, within the radius,
                    // and at street level.
                    if (d >= 40 * 40 && d <= radius * radius && streetLevel(world, p)) out.add(p.m_7949_());
                }
            }
        // Nearest first; the sort is stable, so equal distances keep scan order.
        out.sort(Comparator.comparingDouble(p -> player.m_20238_(Vec3.m_82512_(p))));
        return out;
    }

    /** Whether the position lies within three blocks of the usual surface height around it. */
    public static boolean streetLevel(ServerLevel world, BlockPos p) {

        ArrayList<Integer> neighbours = new ArrayList<>();
        // Sample a close ring and an outer ring, then require a local
        // consensus instead of comparing against one brittle column.
        for (int d : new int[]{12, 24})
            for (int[] n : new int[][]{{1,0},{-1,0},{0,1},{0,-1},
                                        {1,1},{1,-1},{-1,1},{-1,-1}}) {
                int sx = p.m_123341_() + d * n[0], sz = p.m_123343_() + d * n[1];
                if (world.m_7726_().m_7131_(sx >> 4, sz >> 4) == null) continue;
                neighbours.add(world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz));
            }
        // At least four loaded samples out of sixteen are needed, so next to unloaded chunks the
        // answer is false.
        if (neighbours.size() < 4) return false;

        neighbours.sort(Integer::compareTo);
        // Index size / 4 is the lower quartile: with all 16 samples it is the fifth lowest height,
        // so a few tall buildings do not lift the reference.
        int normalSurface = neighbours.get(neighbours.size() / 4);
        return Math.abs(p.m_123342_() - normalSurface) <= 3;
    }

    /** Whether the feet position is loaded, safe to stand at and under open sky. */
    public static boolean walkable(ServerLevel world, BlockPos feet) {
        // The && chain stops at the chunk check, so the later checks never run for a missing
        // chunk.
        return world.m_7726_().m_7131_(feet.m_123341_() >> 4, feet.m_123343_() >> 4) != null
            && world.m_143340_(feet)
            && SpawnSafety.safeAt(world, feet)
            && world.m_45527_(feet);
    }

    /**
     * Walkable spots around a street-level target, at most one per column.
     */
    public static List<BlockPos> approaches(ServerLevel world, BlockPos target) {
        if (!streetLevel(world, target)) return List.of();
        ArrayList<BlockPos> out = new ArrayList<>();
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++) {
                // This is Chebyshev distance; with rings below 2 skipped, 160 of the 169 columns
                // are tried.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                // Skip the columns right next to the target.
                if (ring < 2) continue;

                // Prefer the target's own level, then one and two blocks off.
                for (int dy : new int[]{0, -1, 1, -2, 2}) {

                    BlockPos candidate = target.m_7918_(dx, dy, dz);
                    if (!walkable(world, candidate)) continue;

                    out.add(candidate);
                    break;
                }
            }
        return out;
    }
}
