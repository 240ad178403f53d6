/*
 * Maps a survival experience total to a rank index, its display name and the experience needed for
 * the next rank.
 */
package com.torvatia.lastdays.gameplay;

public final class SurvivalRanks {
    /**
     * Ascending minimum experience per rank; NAMES is read by the same index, so the two arrays
     * must stay the same length.
     */
    private static final int[] THRESHOLDS = { 0, 40, 120, 300, 600 };
    private static final String[] NAMES = {
            "Новичок",
            "Выживший",
            "Следопыт",
            "Ветеран",
            "Легенда"
    };

    private SurvivalRanks() {}

    /**
     * Scans from the top and returns the first threshold not above experience; 130 gives 2, and
     * any negative value falls through to 0.
     */
    public static int rank(int experience) {
        for (int i = THRESHOLDS.length - 1; i >= 0; i--) {
            if (experience >= THRESHOLDS[i]) return i;
        }
        return 0;
    }

    public static String name(int experience) {
        return NAMES[rank(experience)];
    }

    /**
     * Gives the next rank's threshold, for example 300 for 130; from 600 upward there is none, so
     * it returns -1.
     */
    public static int next(int experience) {
        int rank = rank(experience);
        return rank + 1 < THRESHOLDS.length ? THRESHOLDS[rank + 1] : -1;
    }
}
