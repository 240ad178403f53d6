/*
 * Runs the settlement planner for one seed and block position without generating chunks, then
 * writes the nearby planned sites to a JSON file. The arguments are seed, block x, block z and
 * output path, and a missing or unparseable one throws before any planning.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementPlanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;

import net.minecraft.SharedConstants;

/** Actual settlement planner candidate audit, with no world chunks generated. */
public final class NavigationPlanningAudit {
    public static void main(String[] args) throws Exception {
        SharedConstants.m_142977_();
        long seed = Long.parseLong(args[0]);
        int x = Integer.parseInt(args[1]);
        int z = Integer.parseInt(args[2]);
        var store = PNWSettlementDataStore.getInstance();
        // Clears the seed's stored settlements first, so older entries for the seed do not mix
        // into the results.
        store.clear(seed);
        var planner = new PNWSettlementPlanner(seed, 70);
        long start = System.nanoTime();
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring negatives:
        // x -1 gives chunk -1 and x 100 gives 6.
        planner.ensurePlannedForChunk(x >> 4, z >> 4);
        // Keeps four settlement types and orders them nearest first by straight-line distance from
        // (x, z).
        var sites = store.getSettlements(seed).stream()
                .filter(s -> Set.of("airfield", "city", "village", "gas_station")
                        .contains(s.settlementType()))
                .sorted(Comparator.comparingDouble(s -> Math.hypot(s.x() - x, s.z() - z)))
                .toList();
        var data = new LinkedHashMap<String, Object>();
        data.put("seed", seed);
        data.put("origin", new int[] { x, z });
        data.put("scope", "actual planner candidate halo; no chunks or world opened; not an observed entity spawn");
        data.put("sites", sites);
        // The timing covers planning, filtering and sorting.
        data.put("elapsedSeconds", (System.nanoTime() - start) / 1_000_000_000.0);
        Files.writeString(Path.of(args[3]), new GsonBuilder().setPrettyPrinting().create().toJson(data));
        // Prints the number of kept sites and how many of them are airfields.
        System.out.println("PLANNED SITES " + sites.size() + " AIRFIELDS " + sites.stream()
                .filter(s -> s.settlementType().equals("airfield")).count());
    }
}
