/*
 * Answers questions about a settlement type: whether it carries a city or an industrial mask, and
 * whether a point lies within its biome radius of a centre, treating a null type as having no
 * mask.
 */
package com.torvatia.lastdays.worldgen.settlements;

public final class PNWSettlementBiomeMasker {

    public boolean hasCityBiomeMask(PNWSettlementType type) {
        return type != null && type.hasCityBiomeMask();
    }

    public boolean hasIndustrialBiomeMask(PNWSettlementType type) {
        return type != null && type.hasIndustrialBiomeMask();
    }

    public boolean inBiomeMask(PNWSettlementType type, int centerX, int centerZ, int x, int z) {
        if (type == null) {
            return false;
        }
        long dx = x - centerX;
        long dz = z - centerZ;
        // Squaring in long keeps the product from overflowing, and the test is inclusive at the
        // radius.
        long distanceSq = dx * dx + dz * dz;
        int radius = type.getBiomeRadius();
        return distanceSq <= (long) radius * (long) radius;
    }

    public boolean hasAnyMask(PNWSettlementType type) {
        return hasCityBiomeMask(type) || hasIndustrialBiomeMask(type);
    }
}
