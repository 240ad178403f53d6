/*
 * Chooses survival site positions on a 96-block grid, caching each grid cell's candidate list by a
 * packed cell key. candidates seeds a Random from the world seed and cell coordinates, picks one
 * Kind for the whole cell, and keeps up to 12 jittered positions whose 9x9 footprint is road-free,
 * not wetland or contaminated, above sea level and at most one block uneven. sites scans the cells
 * overlapping a query rectangle and returns at most one site per cell. That site is the first
 * cached candidate whose footprint passes the caller's predicate, provided it also overlaps the
 * rectangle.
 */
package com.torvatia.lastdays.worldgen.survival;

import com.torvatia.lastdays.worldgen.PNWLandscapeSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

public final class SurvivalSitePlanner {
    /**
     * RADIUS 4 gives a 9x9 footprint around each site centre.
     */
    public static final int SPACING = 96, RADIUS = 4;
    public enum Kind { LOST_LUGGAGE, HUNTER_CACHE, REST_CAMP, BRICK_RUIN, WOOD_RUIN }
    public record Site(Kind kind, int x, int y, int z) {}

    private final long seed; private final int base, sea; private final PNWLandscapeSampler terrain;
    /**
     * Candidate lists depend only on the constructor values and the cell, so cached entries stay
     * valid for the planner's lifetime.
     */
    private final Map<Long, List<Site>> candidates = new ConcurrentHashMap<>();
    public SurvivalSitePlanner(long seed, int base, int sea) { this.seed = seed; this.base = base; this.sea = sea; this.terrain = PNWLandscapeSampler.forSeed(seed); }

    public List<Site> sites(int minX, int maxX, int minZ, int maxZ, BiPredicate<Integer, Integer> allowed) {
        ArrayList<Site> result = new ArrayList<>();
        // The query is widened by RADIUS so that cells whose footprints only reach into it are
        // scanned. For example, minX = -10 gives floorDiv(-14, 96) = -1.
        for (int gx = java.lang.Math.floorDiv(minX - RADIUS, SPACING); gx <= java.lang.Math.floorDiv(maxX + RADIUS, SPACING); gx++) {
            for (int gz = java.lang.Math.floorDiv(minZ - RADIUS, SPACING); gz <= java.lang.Math.floorDiv(maxZ + RADIUS, SPACING); gz++) {
                // gx fills the high 32 bits and gz the low 32 bits, masked so a negative gz cannot
                // overwrite them. For example, gx = -1 and gz = 2 give 0xFFFFFFFF00000002.
                long key = ((long) gx << 32) ^ (gz & 0xffffffffL);
                int cellX = gx, cellZ = gz;
                // Take the first candidate of the cell whose footprint is allowed
                for (Site site : candidates.computeIfAbsent(key, k -> candidates(cellX, cellZ))) {
                    boolean valid = true;
                    // The inner break only leaves the dz loop; the valid condition on the outer
                    // loop stops the dx loop.
                    for (int dx = -RADIUS; dx <= RADIUS && valid; dx++) for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                        if (!allowed.test(site.x + dx, site.z + dz)) { valid = false; break; }
                    }
                    if (!valid) continue;
                    // The range check comes after the predicate, so an allowed candidate outside
                    // the rectangle still ends the cell's search without adding anything.
                    if (site.x + RADIUS >= minX && site.x - RADIUS <= maxX && site.z + RADIUS >= minZ && site.z - RADIUS <= maxZ) result.add(site);
                    break;
                }
            }
        }
        return result;
    }

    private List<Site> candidates(int gx, int gz) {
        // Mixes the world seed and cell coordinates, so a cell always yields the same kind and
        // positions.
        Random random = new Random(seed ^ 0x394dc65a71f20b8eL ^ gx * 341873128712L ^ gz * 132897987541L);
        int choice = random.nextInt(100);
        // Gives 25% LOST_LUGGAGE, 25% HUNTER_CACHE, 20% REST_CAMP, 15% BRICK_RUIN and 15%
        // WOOD_RUIN.
        Kind kind = choice < 25 ? Kind.LOST_LUGGAGE : choice < 50 ? Kind.HUNTER_CACHE : choice < 70 ? Kind.REST_CAMP : choice < 85 ? Kind.BRICK_RUIN : Kind.WOOD_RUIN;
        ArrayList<Site> result = new ArrayList<>();
        for (int attempt = 0; attempt < 12; attempt++) {
            // The centre is 48 plus jitter from -20 to 20, so for gx = 2 x falls between 220 and
            // 260 and the footprint stays inside the cell.
            int x = gx * SPACING + 48 + random.nextInt(41) - 20;
            int z = gz * SPACING + 48 + random.nextInt(41) - 20;
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE; boolean safe = true;
            for (int dx = -RADIUS; dx <= RADIUS && safe; dx++) for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                PNWLandscapeSampler.Sample sample = terrain.sample(x + dx, z + dz);
                // Any single failing sample rejects the whole attempt.
                if (sample.roadInfluence() != PNWLandscapeSampler.RoadInfluence.NONE || sample.landcover() == PNWLandscapeSampler.Landcover.WETLAND || sample.landcover() == PNWLandscapeSampler.Landcover.CONTAMINATED) { safe = false; break; }
                int y = terrain.terrainHeightFromSample(sample, x + dx, z + dz, base); low = java.lang.Math.min(low, y); high = java.lang.Math.max(high, y);
            }
            // y is one above the highest sampled ground, so the site's y = -1 layer sits at that
            // height. A cell may end up with no candidates if all 12 attempts fail.
            if (safe && low > sea && high - low <= 1) result.add(new Site(kind, x, high + 1, z));
        }
        return List.copyOf(result);
    }
}
