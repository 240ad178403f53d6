package com.torvatia.lastdays.maintenance;

/**
 * Pure, stateless formulas for gear maintenance.
 */
public final class SimpleGearMath {
    private SimpleGearMath() {}

    /**
     * Returns the Minecraft durability damage that remains after adding
     * integer condition percentage. Every requested repair reduces damage by
     * at least one unit.
     */
    public static int repairDamage(int damage, int maximum, int percent) {
        // Example: repairDamage(300, 1000, 5) restores 50, giving 250. A percent of 0 still
        // restores 1 point; the result never goes below 0.
        int restored = (int) Math.round(maximum
                * Math.max(0, Math.min(100, percent)) / 100.0);
        return Math.max(0, damage - Math.max(1, restored));
    }

    /**
     * Jam chance grows with wear: the weapon's base chance scaled by wear plus
     * a cubic wear term, capped at 30%. A weapon in full condition never jams.
     */
    public static double jamProbability(int condition, double weaponBase) {
        // Example: condition 5,000 and base 0.1 give worn 0.5, so 0.05 + 0.025 = 0.075.
        double worn = 1.0 - Math.max(0, Math.min(10000, condition)) / 10000.0;
        return Math.min(.30, Math.max(0, weaponBase) * worn
                + .20 * worn * worn * worn);
    }
}
