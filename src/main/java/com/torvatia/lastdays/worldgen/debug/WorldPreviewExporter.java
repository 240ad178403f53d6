/*
 * Builds a JSON preview of one square area from command-line arguments: seed, center x and z,
 * radius, sampling step and output path. It first plans settlements for every chunk overlapping
 * the square. It then samples terrain, landcover and roads on a grid. Last, it reads the accepted
 * settlements back from the shared store to derive footprints, nearest-neighbour distances and
 * city and village road links. The store is read only after planning, and every run uses base
 * level 70.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.world.structure.CityPiece;
import com.torvatia.lastdays.worldgen.CityRegionalRoads;
import com.torvatia.lastdays.worldgen.PNWLandscapeSampler;
import com.torvatia.lastdays.worldgen.PreparedSettlementPads;
import com.torvatia.lastdays.worldgen.VillageRoadLinks;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementPlanner;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;

/** Headless exporter of the actual PNW sampler and settlement plan to a JSON file.
 *  The mod runtime lifecycle and threaded chunk generation are not part of this exporter. */
public final class WorldPreviewExporter {
    public static void main(String[] args) throws Exception {
        long seed = Long.parseLong(args[0]);
        int cx = Integer.parseInt(args[1]);
        int cz = Integer.parseInt(args[2]);
        int radius = Integer.parseInt(args[3]);
        int step = Integer.parseInt(args[4]);
        // Sample count is computed in long as (2*radius/step + 1) squared: radius 2048 with step 8
        // gives 513 squared, 263169, which passes, while step 4 gives 1,050,625 and is rejected;
        // center plus radius must also stay within 30,000,000 on each axis.
        if (radius < 16 || radius > 2048 || step < 1 || step > 64
                || (2L * radius / step + 1L) * (2L * radius / step + 1L) > 300_000L
                || Math.abs((long) cx) + radius > 30_000_000L
                || Math.abs((long) cz) + radius > 30_000_000L) {
            throw new IllegalArgumentException("radius 16..2048, step 1..64, <=300000 samples, within world border");
        }
        SharedConstants.m_142977_();
        long started = System.nanoTime();
        PNWSettlementDataStore store = PNWSettlementDataStore.getInstance();
        // Clears the shared store's entries for this seed before planning, so the later
        // getSettlements read follows this run's planning.
        store.clear(seed);
        PNWSettlementPlanner planner = new PNWSettlementPlanner(seed, 70);
        // Optionally visits the chunks in reverse order, to compare plans across visiting orders.
        boolean reverse = Boolean.getBoolean("lastdays.preview.reverse");
        // floorDiv rounds toward negative infinity, so with cx 0 and radius 100 the chunks run
        // from -7 to 6, not from -6 to 6.
        int minChunkX = Math.floorDiv(cx - radius, 16); int maxChunkX = Math.floorDiv(cx + radius, 16);
        int minChunkZ = Math.floorDiv(cz - radius, 16); int maxChunkZ = Math.floorDiv(cz + radius, 16);
        for (int dz = 0; dz <= maxChunkZ - minChunkZ; dz++) {
            for (int dx = 0; dx <= maxChunkX - minChunkX; dx++) {
                // With reverse set, dx 0 maps to maxChunkX and dz 0 to maxChunkZ, so the same
                // chunk set is visited from the opposite corner.
                planner.ensurePlannedForChunk(reverse ? maxChunkX - dx : minChunkX + dx,
                    reverse ? maxChunkZ - dz : minChunkZ + dz);
            }
        }
        PNWLandscapeSampler sampler = PNWLandscapeSampler.forSeed(seed);

        List<Map<String, Object>> cells = new ArrayList<>();
        // Rows run over z and columns over x, so cells come in row-major order from the minimum
        // corner; the last sample falls short of cx + radius when 2*radius is not a multiple of
        // step.
        for (int z = cz - radius; z <= cz + radius; z += step) {
            for (int x = cx - radius; x <= cx + radius; x += step) {
                PNWLandscapeSampler.Sample s = sampler.sample(x, z);
                Map<String, Object> cell = new LinkedHashMap<>();
                cell.put("x", x); cell.put("z", z);
                // Height uses the same base level 70 as the planner and the reported baseLevel.
                cell.put("y", sampler.terrainHeightFromSample(s, x, z, 70));
                cell.put("cover", s.landcover().name());
                cell.put("terrain", s.terrain().name());
                cell.put("road", s.road().isRoad() ? s.road().type().name() : "NONE");
                cell.put("roadDistance", s.road().distance());
                // Road surface only within the road type's surface block range.
                cell.put("roadSurface", s.road().isRoad() && s.road().distance() <= s.road().type().surfaceBlockRange());
                cells.add(cell);
            }
        }

        List<Map<String, Object>> objects = new ArrayList<>();
        List<PNWSettlementInfo> accepted = store.getSettlements(seed);
        for (PNWSettlementInfo s : accepted) {
            PNWSettlementType type = PNWSettlementType.byName(s.settlementType());
            int biome = type.getBiomeRadius();
            boolean city = type == PNWSettlementType.CITY;
            int[] prepared = PreparedSettlementPads.bounds(s.templateId());
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("type", s.settlementType()); o.put("template", s.templateId());
            o.put("x", s.x()); o.put("y", s.y()); o.put("z", s.z());
            o.put("roadDistance", s.roadDistance());
            // Footprint offsets are min x, min z, max x, max z around the settlement center.
            // Cities use the variant chosen from seed and position, other types their prepared pad
            // bounds if any, and otherwise a square of the biome radius, so radius 48 at (1000,
            // -200) gives [952, -248, 1048, -152].
            int[] local = city ? CityPiece.structureBounds(CityPiece.variantFor(seed, s.x(), s.z()))
                : prepared != null ? prepared : new int[]{-biome, -biome, biome, biome};
            o.put("bounds", new int[]{s.x() + local[0], s.z() + local[1], s.x() + local[2], s.z() + local[3]});
            o.put("boundsKind", city ? "city footprint"
                : prepared != null ? "prepared settlement footprint"
                : "biome influence (not building bounds)");
            // Pairwise scan that skips only the same record by reference; a lone settlement keeps
            // infinity, which is reported as null.
            double nearest = Double.POSITIVE_INFINITY;
            for (PNWSettlementInfo other : accepted) {
                if (other != s) nearest = Math.min(nearest, Math.hypot(other.x() - s.x(), other.z() - s.z()));
            }
            o.put("nearestObjectDistance", Double.isFinite(nearest) ? nearest : null);
            objects.add(o);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schema", 1); result.put("minecraft", "1.20.1");
        result.put("seed", Long.toString(seed)); result.put("center", new int[]{cx, cz});
        result.put("radius", radius); result.put("step", step); result.put("baseLevel", 70);
        result.put("fidelity", "Actual PNW sampler and settlement planner; sampled surface before settlement foundations, vegetation and block placement. Planning depends on visited region; full chunk parity is not verified.");
        // Cities are selected here by the template id "city", while the objects above test the
        // settlement type.
        result.put("regionalLinks", accepted.stream().filter(s -> s.templateId().equals("city"))
            .map(s -> CityRegionalRoads.plan(seed, s, 70)).toList());
        // Each village entry pairs the whole settlement record with its planned link cells.
        result.put("villageLinks", accepted.stream()
            .filter(s -> PreparedSettlementPads.approach(s.templateId()))
            .map(s -> Map.of("village", s, "cells", VillageRoadLinks.plan(seed, s, 70))).toList());
        result.put("cells", cells); result.put("objects", objects);
        // Covers planning, sampling and link planning, but not the file write.
        result.put("elapsedMs", (System.nanoTime() - started) / 1_000_000L);
        Path output = Path.of(args[5]).toAbsolutePath();
        Files.createDirectories(output.getParent());
        // Written as compact JSON, without pretty printing.
        Files.writeString(output, new GsonBuilder().create().toJson(result));
        System.out.println("World preview: " + cells.size() + " samples, "
            + objects.size() + " planned objects, " + result.get("elapsedMs") + " ms -> " + output);
    }
}
