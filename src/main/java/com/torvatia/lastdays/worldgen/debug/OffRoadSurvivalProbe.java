/*
 * Checks that every planned survival site lying fully inside the given bounds exists unchanged in
 * the level after generation. Sites come from the generator, and each site's cells are compared
 * one by one with the level. Loot cells must also carry matching storage metadata and have
 * standing room beside them. Any mismatch throws at once, so a returned map always reports passed
 * as true, along with counts of checked sites and loot containers.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlacer;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

public final class OffRoadSurvivalProbe {
    private OffRoadSurvivalProbe() {
    }

    public static Map<String, Object> check(ServerLevel level, PNWChunkGenerator generator, int minX, int maxX, int minZ, int maxZ) {
        List<SurvivalSitePlanner.Site> sites = generator.survivalSitesInBounds(minX, maxX, minZ, maxZ);
        List<Map<String, Object>> details = new ArrayList<>();
        int captured = 0;
        int loot = 0;
        for (SurvivalSitePlanner.Site site : sites) {
            // Only sites whose x and z stay at least 4 blocks inside the bounds are checked. With
            // minX 0, a site at x 3 is skipped (3 - 4 = -1) and one at x 4 is kept. Skipped sites
            // count toward neither total.
            if (site.x() - 4 < minX || site.x() + 4 > maxX || site.z() - 4 < minZ || site.z() + 4 > maxZ) continue;
            Map<BlockPos, SurvivalSitePlacer.Cell> cells = new LinkedHashMap<>();
            // Keyed by position, so a repeated position is checked once, using the later cell's
            // expectation in the first cell's iteration order.
            for (SurvivalSitePlacer.Cell cell : SurvivalSitePlacer.cells(site)) cells.put(cell.pos(), cell);
            int siteLoot = 0;
            for (SurvivalSitePlacer.Cell cell : cells.values()) {
                if (!level.m_8055_(cell.pos()).equals(cell.state())) {
                    throw new IllegalStateException("Off-road site changed after surface generation: " + site + " cell=" + cell.pos() + " expected=" + cell.state() + " actual=" + level.m_8055_(cell.pos()));
                }
                if (cell.loot() == null) continue;
                // The block entity must be a world container whose loot table, written as text,
                // equals the cell's loot id.
                if (!(level.m_7702_(cell.pos()) instanceof StorageBlockEntity storage && storage.isWorldContainer()
                        && storage.lootTable(null) != null && storage.lootTable(null).toString().equals(cell.loot()))) {
                    throw new IllegalStateException("FULL chunk lost off-road loot metadata at " + cell.pos());
                }
                boolean standing = false;
                // Standing is ORed over the four horizontal neighbours. One neighbour with a
                // surface that passes the UP-face test and a free 0.6-wide, 1.8-tall box from its
                // feet level is enough.
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos feet = cell.pos().m_121945_(direction);
                    standing |= level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                            && level.m_45772_(new AABB(feet.m_123341_() + .2, feet.m_123342_(), feet.m_123343_() + .2,
                                    feet.m_123341_() + .8, feet.m_123342_() + 1.8, feet.m_123343_() + .8));
                }
                if (!standing) {
                    throw new IllegalStateException("Supply point requires block destruction at " + cell.pos());
                }
                siteLoot++;
                loot++;
            }
            // Reached only when no cell of the site threw, so captured counts fully verified
            // sites.
            captured++;
            details.add(Map.of("kind", site.kind().name(), "position", new int[] { site.x(), site.y(), site.z() },
                    "containers", siteLoot));
        }
        return Map.of("passed", true, "fullyCapturedSites", captured, "worldLootContainers", loot, "sites", details,
                "scope", "Actual final geometry, metadata and adjacent standing space in captured FULL chunks; no loot grants or gameplay route.");
    }
}
