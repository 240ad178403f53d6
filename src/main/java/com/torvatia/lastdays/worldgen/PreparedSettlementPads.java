/*
 * Decides whether the terrain around a settlement site can take a flat building pad, using a
 * footprint for each template. bounds gives each template's box relative to the site origin, and
 * placementBounds widens that box for three templates. rejection samples the landscape on a grid
 * over the box plus an edge margin and reports the first failing sample. suitable is the yes/no
 * form of rejection, and templates with no box pass.
 */
package com.torvatia.lastdays.worldgen;

import com.torvatia.lastdays.world.structure.CivicBuildingPiece;
import com.torvatia.lastdays.world.structure.VillagePiece;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;

import java.util.Set;

public final class PreparedSettlementPads {
    private PreparedSettlementPads() {}

    /**
     * Returns {minX, minZ, maxX, maxZ} relative to the site origin, in the order rejection's loops
     * read them; returns null for templates without a pad, which rejection accepts.
     */
    public static int[] bounds(String template) {
        if (VillagePiece.isTemplate(template)) return new int[] { VillagePiece.MIN_X, VillagePiece.MIN_Z, VillagePiece.MAX_X, VillagePiece.MAX_Z };
        if (template.equals("laboratory")) return new int[] { 0, 0, 16, 24 };
        if (template.equals("military_base")) return new int[] { -64, -56, 64, 56 };
        if (template.equals("airfield")) return new int[] { -84, -50, 156, 64 };
        if (template.equals("gas_station")) return new int[] { 0, 0, 27, 21 };
        if (template.equals("abandoned_house")) return new int[] { 0, -1, 14, 9 };
        if (template.equals("abandoned_shop")) return new int[] { 0, -1, 16, 11 };
        if (template.equals("military_outpost")) return new int[] { 0, -1, 17, 15 };
        if (template.equals("police_outpost")) return new int[] { 0, -1, 11, 9 };
        if (template.equals("shelter")) return new int[] { 0, 0, 7, 7 };
        if (template.equals("metro_entrance")) return new int[] { 0, 0, 6, 7 };
        if (template.equals("fire_station")) return new int[] { 0, 0, 29, 17 };
        if (template.equals("police_station")) return new int[] { 0, 0, CivicBuildingPiece.width(CivicBuildingPiece.Kind.POLICE) - 1,
                CivicBuildingPiece.depth(CivicBuildingPiece.Kind.POLICE) + 1 };
        return null;
    }

    public static int[] placementBounds(String template) {
        // The laboratory, shelter and metro entrance get a larger box than their pad; every other
        // template reuses bounds.
        if (template.equals("laboratory")) return new int[] { -1, -1, 122, 112 };
        if (template.equals("shelter")) return new int[] { -6, -5, 13, 12 };
        if (template.equals("metro_entrance")) return new int[] { 0, 0, 6, 20 };
        return bounds(template);
    }

    /**
     * Small templates get a 4-block edge margin, a 4-block sample step and a 3-block height
     * tolerance in rejection.
     */
    private static boolean compact(String t) { return Set.of("abandoned_house", "abandoned_shop", "military_outpost", "police_outpost", "shelter", "metro_entrance", "police_station").contains(t); }
    public static int edgeBlend(String t) { return compact(t) ? 4 : 8; }
    /**
     * True for village templates, the military base, the gas station and the airfield.
     */
    public static boolean approach(String t) { return VillagePiece.isTemplate(t) || t.equals("military_base") || t.equals("gas_station") || t.equals("airfield"); }
    /**
     * reason names the failed check, x, y and z give the sampled column and its terrain height,
     * and detail lists the values that were compared.
     */
    public record Rejection(String reason, int x, int y, int z, String detail) {}

    public static boolean suitable(long seed, int base, PNWSettlementInfo site) {
        return rejection(seed, base, site) == null;
    }

    public static Rejection rejection(long seed, int base, PNWSettlementInfo site) {
        int[] b = bounds(site.templateId());
        if (b == null) return null;
        PNWLandscapeSampler sampler = PNWLandscapeSampler.forSeed(seed);
        // Sets the allowed height difference from the site: 12 for the airfield and military base,
        // 6 by default, then overridden to 3 for compact templates.
        int shift = site.templateId().equals("airfield") ? 12 : site.templateId().equals("military_base") ? 12 : 6;
        if (compact(site.templateId())) shift = 3;
        int step = compact(site.templateId()) ? 4 : 8;
        int edge = edgeBlend(site.templateId());
        // The grid covers the box widened by the edge margin, and the far edge is sampled only
        // when the span divides by the step. For example, gas_station runs x from -8 to 35 in
        // steps of 8, sampling -8, 0, 8, 16, 24 and 32.
        for (int x=b[0]-edge; x<=b[2]+edge; x+=step) for (int z=b[1]-edge; z<=b[3]+edge; z+=step) {
            PNWLandscapeSampler.Sample s = sampler.sample(site.x()+x, site.z()+z);
            int h = sampler.terrainHeight(site.x()+x, site.z()+z, base);
            // Checks run in this order, and the first failing sample returns at once: height
            // outside 65..219, more than shift away from site.y(), wetland, then contaminated
            // landcover.
            String reason = h < 65 || h >= 220 ? "pad_height_range"
                    : Math.abs(h - site.y()) > shift ? "pad_height_shift"
                    : s.landcover() == PNWLandscapeSampler.Landcover.WETLAND ? "pad_wetland"
                    : s.landcover() == PNWLandscapeSampler.Landcover.CONTAMINATED ? "pad_contaminated" : null;
            if (reason != null) return new Rejection(reason, site.x()+x, h, site.z()+z,
                    "siteY=" + site.y() + ", terrainY=" + h + ", allowedShift=" + shift + ", landcover=" + s.landcover());
        }
        return null;
    }
}
