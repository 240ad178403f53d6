/*
 * Boots the start and requires every registered kind to count above zero. It then checks that
 * /lastdays rules prints the overworld's rule description, both from the console and, prefixed
 * with [Tester], when run as that player.
 */
package com.torvatia.lastdays;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import example.HostStart;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void modBootsAndAnswersAtTheConsole() throws Exception {
        HostStart start = HostStart.boot();
        start.counts().forEach((kind, n) -> assertTrue(n > 0, kind + " registered: " + n));
        String rules = LastDaysRules.describe(start.server().overworld());
        assertTrue(start.run("/lastdays rules").contains(rules));
        assertTrue(start.run("as Tester /lastdays rules").contains("[Tester] " + rules));
    }
}
