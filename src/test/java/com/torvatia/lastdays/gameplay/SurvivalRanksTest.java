/*
 * Checks the rank thresholds: a negative score is rank 0, 150 is rank 2 with 300 next, and 600 is
 * the top rank 4, which has no next (-1) and keeps its name at any higher score.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SurvivalRanksTest {
    @Test
    void rankFollowsThresholdsAndTopHasNoNext() {
        assertEquals(0, SurvivalRanks.rank(-5));
        assertEquals(2, SurvivalRanks.rank(150));
        assertEquals(300, SurvivalRanks.next(150));
        assertEquals(4, SurvivalRanks.rank(600));
        assertEquals(-1, SurvivalRanks.next(600));
        assertEquals(SurvivalRanks.name(600), SurvivalRanks.name(10_000));
    }
}
