/*
 * Checks that settlement planning for a chunk publishes a complete and repeatable result under
 * concurrency. For four fixed seeds it first plans chunk 88,48 alone to get the expected
 * settlement keys. It then clears the store and lets 16 threads, released together by a latch,
 * call one shared planner for that chunk; each must see exactly the expected keys when its call
 * returns. Planning two further chunks must then keep every expected key. The seed's store entries
 * are cleared after each trial, and the pool is shut down at the end.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class SettlementPlanningProbe {
    public static Map<String, Object> check() throws Exception {
        PNWSettlementDataStore store = PNWSettlementDataStore.getInstance();
        ExecutorService executor = Executors.newFixedThreadPool(16);
        int comparisons = 0;
        try {
            for (int trial = 0; trial < 4; trial++) {
                // Seeds are consecutive from a fixed base, so the fixture gives the same plan on
                // each run.
                long seed = -9223280415232146092L + trial;
                try {
                    store.clear(seed);
                    new PNWSettlementPlanner(seed, 70).ensurePlannedForChunk(88, 48);
                    Set<String> expected = keys(store.getSettlements(seed));
                    // An empty baseline would let every comparison pass trivially, so it is
                    // rejected.
                    if (expected.isEmpty()) throw new IllegalStateException("Empty planning regression fixture");
                    store.clear(seed);
                    PNWSettlementPlanner planner = new PNWSettlementPlanner(seed, 70);
                    CountDownLatch start = new CountDownLatch(1);
                    List<Future<Set<String>>> results = new ArrayList<>();
                    // Each task waits on the latch so all 16 enter ensurePlannedForChunk at nearly
                    // the same moment, then reads the store keys as soon as its own call returns.
                    for (int i = 0; i < 16; i++) results.add(executor.submit(() -> {
                        start.await();
                        planner.ensurePlannedForChunk(88, 48);
                        return keys(store.getSettlements(seed));
                    }));
                    start.countDown();
                    for (Future<Set<String>> result : results) {
                        // Waits up to 30 seconds per task; a timeout or task exception propagates
                        // out of check, so a normal return always reports 64 comparisons.
                        if (!result.get(30, TimeUnit.SECONDS).equals(expected))
                            throw new IllegalStateException("Chunk returned before the settlement plan was published");
                        comparisons++;
                    }
                    planner.ensurePlannedForChunk(112, 64);
                    planner.ensurePlannedForChunk(64, 32);
                    if (!keys(store.getSettlements(seed)).containsAll(expected))
                        throw new IllegalStateException("Later region discovery changed an already published settlement decision");
                } finally {
                    store.clear(seed);
                }
            }
        } finally {
            executor.shutdownNow();
        }
        return Map.of("passed", true, "concurrentCallers", 16, "trials", 4,
                "completePlanChecks", comparisons, "laterRegionChecks", 4);
    }
    /**
     * Keys join the settlement type and slot chunk x and z with colons; as a sorted set,
     * comparisons ignore list order and duplicates.
     */
    private static Set<String> keys(List<PNWSettlementInfo> settlements) {
        Set<String> keys = new TreeSet<>();
        for (PNWSettlementInfo s : settlements) keys.add(s.settlementType()+":"+s.slotChunkX()+":"+s.slotChunkZ());
        return keys;
    }
}
