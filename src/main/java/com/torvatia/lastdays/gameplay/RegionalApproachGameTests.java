/*
 * Game test for seed 74 covering regional road approaches. A city spot known to overlap is
 * rejected. Planning the settlements over the same chunk grid forward and in reverse must yield
 * the same non-empty set. Every planned city must keep a real link that ends on the nearest
 * regional road point. The shared settlement store is cleared by each planning run, so the test
 * snapshots the seed's settlements first and restores them in finally.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.worldgen.CityRegionalRoads;
import com.torvatia.lastdays.worldgen.PNWRoadNetwork;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementPlanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class RegionalApproachGameTests {
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_regional_approach_generation")
    public static void incompatibleCityCandidateCannotCrashExplorationAndPlanningRemainsOrderIndependent(GameTestHelper helper) {
        final long seed = 74L;
        PNWSettlementDataStore store = PNWSettlementDataStore.getInstance();
        // Copied before any clear so the settlements of seed 74 that other code relies on can be
        // put back afterwards.
        ArrayList<PNWSettlementInfo> preserved = new ArrayList<>(store.getSettlements(seed));
        try {
            // Position (-885, 1672) must be refused by canConnect for this seed; planning later
            // must not crash when it meets that candidate.
            require(!CityRegionalRoads.canConnect(seed, -885, 1672),
                    "Overlapping regional approach accepted");
            // Each call clears the store and plans from scratch, so the two sets differ only by
            // visit order.
            Set<PNWSettlementInfo> forward = plan(seed, false);
            Set<PNWSettlementInfo> reverse = plan(seed, true);
            require(!forward.isEmpty() && forward.equals(reverse),
                    "Rejecting an incompatible approach changed settlement decisions with visit order");
            int cities = 0;
            for (PNWSettlementInfo settlement : forward) {
                if (!settlement.templateId().equals("city")) continue;
                require(CityRegionalRoads.canConnect(seed, settlement.x(), settlement.z()),
                        "Planner published a city without a usable connection");
                CityRegionalRoads.Link link = CityRegionalRoads.plan(seed, settlement, 70);
                PNWRoadNetwork.RoadPoint target = PNWRoadNetwork.forSeed(seed)
                        .nearestRegionalRoadPoint(settlement.x(), settlement.z());
                // The third link point must coincide with the nearest regional road point, and the
                // link must span at least 17 cells; a city that passes canConnect but gets a stub
                // link fails here.
                CityRegionalRoads.Point end = link.points().get(2);
                require(link.cells().size() >= 17 && end.x() == target.x()
                                && end.z() == target.z(),
                        "City lost its actual regional connection");
                cities++;
            }
            // Guards against the rejection logic dropping cities altogether, which would make the
            // per-city checks pass vacuously.
            require(cities > 0, "Crash fix silently removed every city");
            System.out.println("REGIONAL_APPROACH_ACCEPTANCE seed74 settlements=" + forward.size()
                    + " cities=" + cities + " reverseIdentical=true");
            helper.m_177412_();
        } finally {
            // Runs even when a require throws, so a failed check still leaves the store as it was
            // found.
            store.clear(seed);
            for (PNWSettlementInfo settlement : preserved) store.addOrGet(seed, settlement);
        }
    }

    /**
     * Clears the seed's store, then asks a planner to plan a 9 by 9 grid of chunks. It returns the
     * settlements as a HashSet, so comparing two runs ignores list order.
     */
    private static Set<PNWSettlementInfo> plan(long seed, boolean reverse) {
        PNWSettlementDataStore store = PNWSettlementDataStore.getInstance();
        store.clear(seed);
        PNWSettlementPlanner planner = new PNWSettlementPlanner(seed, 70);
        // Chunk coordinates step by 8 from -32 to 32. For example, xi=0 gives -32 forward and 32
        // in reverse, and xi=8 gives 32 forward and -32 in reverse, so both runs cover the same 81
        // chunks in opposite order.
        for (int xi = 0; xi <= 8; xi++) for (int zi = 0; zi <= 8; zi++) {
            planner.ensurePlannedForChunk(reverse ? 32 - xi * 8 : -32 + xi * 8,
                    reverse ? 32 - zi * 8 : -32 + zi * 8);
        }
        return new HashSet<>(store.getSettlements(seed));
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
