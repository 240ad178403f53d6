/*
 * Tests the /lastdays preset and set commands and the range limits of the integer rules. Each test
 * boots the host, keeps the level's Last Days rules from before and writes them back after, so
 * presets and sets do not leak into other tests. Console runs have full rights, while players need
 * operator status.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.HostStart;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LastDaysCommandsTest {
    private HostStart start;
    private ServerLevel level;
    private GameRules saved;

    @BeforeEach
    void boot() throws Exception {
        start = HostStart.boot();
        level = start.server().m_129783_();
        saved = rules().m_46202_();
    }

    @AfterEach
    void restore() { rules().m_46176_(saved, start.server()); }

    private GameRules rules() { return LastDaysRules.rules(level); }

    private int foodRate() { return rules().m_46215_(LastDaysRules.FOOD_RATE); }

    @Test
    void consoleAppliesPresetSetsRuleAndRefusesOutOfRange() {
        assertTrue(start.run("/lastdays preset coop").contains("Применён пресет Last Days: COOP"));
        String shown = LastDaysRules.describe(level);
        assertTrue(shown.startsWith("Last Days: включён | разрушение: false"), shown);
        assertTrue(start.run("/lastdays set foodRate 150").contains("Last Days: foodRate = 150"));
        assertEquals(150, foodRate());
        // 999 is refused by the argument's 400 ceiling before any rule changes, so the value stays
        // 150.
        assertTrue(start.run("/lastdays set foodRate 999").contains("Integer must not be more than 400, found 999"));
        assertEquals(150, foodRate());
    }

    @Test
    void eachPresetWritesItsOwnRules() {
        // preset, PvP, destruction, private camps, vehicle respawn, thirst rate, loot minutes
        Object[][] expected = {{"local", false, true, false, 0, 4, 0}, {"coop", false, false, true, 120, 4, 45},
            {"server", true, false, true, 120, 4, 45}, {"hardcore", true, false, true, 240, 6, 45}};
        for (Object[] row : expected) {
            // The food rate is set to 7 before each preset, so reading 100 afterwards proves the
            // preset wrote it.
            rules().m_46170_(LastDaysRules.FOOD_RATE).m_151489_(7, null);
            assertTrue(start.run("/lastdays preset " + row[0]).contains("Применён пресет Last Days: " + ((String) row[0]).toUpperCase(java.util.Locale.ROOT)));
            GameRules r = rules();
            // row[2] is checked twice because the rule f_46131_ follows the destruction setting;
            // for example, hardcore gives PvP true, destruction false, private camps true, vehicle
            // respawn 240, thirst 6 and loot 45.
            assertEquals(List.of(true, true, row[1], row[2], row[2], row[3], row[4], row[5], row[6], 100),
                List.of(r.m_46207_(LastDaysRules.ENABLED), r.m_46207_(LastDaysRules.INITIALIZED), r.m_46207_(LastDaysRules.PVP),
                    r.m_46207_(LastDaysRules.DESTRUCTION), r.m_46207_(GameRules.f_46131_), r.m_46207_(LastDaysRules.PRIVATE_CAMPS),
                    r.m_46215_(LastDaysRules.VEHICLE_RESPAWN), r.m_46215_(LastDaysRules.THIRST_RATE), r.m_46215_(LastDaysRules.LOOT_MINUTES),
                    foodRate()), (String) row[0]);
        }
    }

    @Test
    void onlyOperatorsChangeRulesAndIntegerRulesStayInRange() {
        var before = rules().m_46163_();
        assertTrue(start.run("as Layman /lastdays preset coop").contains("[Layman] Incorrect argument for command"));
        assertTrue(start.run("as Layman /lastdays set foodRate 150").contains("[Layman] Incorrect argument for command"));
        // The rule values are unchanged after both refused commands.
        assertEquals(before, rules().m_46163_());
        start.run("op Chief");
        assertTrue(start.run("as Chief /lastdays set foodRate 120").contains("[Chief] Last Days: foodRate = 120"));
        assertEquals(120, foodRate());

        // Values set directly are pulled to the nearest bound: 999 comes down to 400, and
        // helicopter karma 0 becomes -25, so that rule's range ends below zero.
        rules().m_46170_(LastDaysRules.FOOD_RATE).m_151489_(999, start.server());
        assertEquals(400, foodRate());
        rules().m_46170_(LastDaysRules.HELICOPTER_KARMA).m_151489_(0, start.server());
        assertEquals(-25, rules().m_46215_(LastDaysRules.HELICOPTER_KARMA));
    }
}
