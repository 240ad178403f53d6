/*
 * Checks planned approach roads and road lookup for seed 0. The first test boots the host, empties
 * the shared settlement store for that seed, and has a planner fill it across 25 chunk positions
 * (-64 to 64 in steps of 32 on each axis). It then plans a road for each approach site and checks
 * where that road starts and what it reaches. The second test asks the road network for the
 * nearest road at one fixed far-off point.
 */
package com.torvatia.lastdays.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementPlanner;
import example.HostStart;
import java.util.List;
import org.junit.jupiter.api.Test;

class VillageRoadLinksTest {
    /** Each planned approach road starts on its pad's edge, never inside the pad, and reaches the road point it aims at. */
    @Test
    void approachRoadsLeaveThePadAtItsEdgeAndReachTheRoad() throws Exception {
        HostStart.boot();
        PNWSettlementDataStore store = PNWSettlementDataStore.getInstance();
        // The store is a single shared instance, so seed 0 is emptied before planning and again in
        // the finally block; otherwise sites left over from another test would be checked too.
        store.clear(0L);
        try {
            PNWSettlementPlanner planner = new PNWSettlementPlanner(0L, 70);
            for (int x = -64; x <= 64; x += 32) for (int z = -64; z <= 64; z += 32) planner.ensurePlannedForChunk(x, z);
            List<PNWSettlementInfo> sites = store.getSettlements(0L).stream().filter(s -> PreparedSettlementPads.approach(s.templateId())).toList();
            // This only makes sure there is something to check; a site whose planned road is empty
            // is skipped below, not failed.
            assertFalse(sites.isEmpty());
            for (PNWSettlementInfo site : sites) {
                List<VillageRoadLinks.Cell> road = VillageRoadLinks.plan(0L, site, 70);
                if (road.isEmpty()) continue;
                int[] b = PreparedSettlementPads.bounds(site.templateId());
                boolean fuel = site.templateId().equals("gas_station");
                // For a gas station the road is looked up from the origin shifted by +9 x and +17
                // z; every other template uses its origin as is.
                PNWRoadNetwork.RoadPoint target = PNWRoadNetwork.forSeed(0L).nearestRoadPoint(site.x() + (fuel ? 9 : 0), site.z() + (fuel ? 17 : 0));
                assertTrue(road.stream().anyMatch(c -> c.x() == target.x() && c.z() == target.z()), site::toString);
                // bounds holds offsets from the origin as {minX, minZ, maxX, maxZ}. The strict
                // comparisons let edge cells through, so a cell at x offset b[0] counts as outside
                // the pad, while one at b[0] + 1 with z strictly inside counts as inside.
                assertTrue(road.stream().noneMatch(c -> c.x() - site.x() > b[0] && c.x() - site.x() < b[2] && c.z() - site.z() > b[1] && c.z() - site.z() < b[3]), site::toString);
            }
        } finally {
            store.clear(0L);
        }
    }

    /** A road from a node more than three regions away still counts where it passes. */
    @Test
    void aRoadFromADistantNodeIsFoundWhereItPasses() {
        PNWRoadNetwork.RoadSample road = PNWRoadNetwork.forSeed(0L).nearestRoad(-10016, -6048);
        assertTrue(road.isRoad() && road.distance() <= 2, () -> "distance " + road.distance());
    }
}
