/*
 * Drives the survival needs through real server ticks with test players: thirst rising and a pump
 * quenching it, a zombie bite's bleeding, bleeding and fractures from hits, and body temperature
 * at night. Each test opens a LifeRules block that sets the gameplay rules it needs, and some
 * switch a rule off partway to check that the need stops or clears. survivor() gives a player at
 * full health with food held at 10, so any health loss measured comes from the need under test.
 * Ticks are server ticks, twenty to a second.
 */
package com.torvatia.lastdays.gameplay;

import static com.torvatia.lastdays.TestPlayers.data;
import static com.torvatia.lastdays.TestPlayers.item;
import static com.torvatia.lastdays.TestPlayers.tick;
import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.registry.LDBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SurvivalNeedsTest {
    /** A player whose new life has begun and whose join protection is over, at full health and too hungry to heal naturally. */
    private static ServerPlayer survivor(String name, int x) throws Exception {
        ServerPlayer player = TestPlayers.join(name, x, 1100);
        // Sixty ticks let the join protection run out before any need is measured.
        tick(60);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(10);
        return player;
    }

    /** A water pump (block_well) in front of the player. */
    private static BlockPos well(ServerPlayer player) {
        BlockPos pos = player.m_20183_().m_7918_(0, 0, 1);
        player.m_284548_().m_7731_(pos, LDBlocks.BLOCKS_BY_NAME.get("block_well").get().m_49966_(), 3);
        return pos;
    }

    @Test
    void thirstRisesEverySecondFasterSprintingAndAWellQuenchesIt() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = survivor("Thirsty", 500);
            data(player).setThirst(5000);
            // 100 ticks add 20 to 5000, which is 4 per second when not sprinting.
            tick(100);
            assertEquals(5020, data(player).thirst());
            player.m_6858_(true);
            // Sprinting doubles the rate: the next 100 ticks add 40, reaching 5060.
            tick(100);
            assertEquals(5060, data(player).thirst());
            player.m_6858_(false);

            BlockPos well = well(player);
            assertTrue(use(player, well).m_19077_());
            // One drink takes 2500 off, so 5060 becomes 2560.
            assertEquals(5060 - 2500, data(player).thirst());
            assertEquals(InteractionResult.PASS, use(player, well), "drank again within a second");
            // After 20 ticks, one full second, the pump serves again and takes off another 2500.
            tick(20);
            int thirst = data(player).thirst();
            use(player, well);
            assertEquals(thirst - 2500, data(player).thirst());
        }
    }

    @Test
    void thirstWarnsSlowsAndFinallyHurtsAndStopsWithItsRule() throws Exception {
        try (LifeRules rules = new LifeRules()) {
            ServerPlayer player = survivor("Parched", 600);
            data(player).setThirst(8497);
            player.m_6858_(true);
            // One second of sprint thirst (+8) carries 8497 past 8500, where the warning is sent
            // and sprinting stops.
            List<String> said = tick(20);
            assertTrue(said.stream().anyMatch(s -> s.contains("Parched")), "no warning at 8500: " + said);
            assertFalse(player.m_20142_(), "still sprinting while dehydrated");
            // At 10 000 thirst, a further 100 ticks cost exactly one point of health.
            data(player).setThirst(10_000);
            float health = player.m_21223_();
            tick(100);
            assertEquals(health - 1, player.m_21223_());

            // With THIRST off, the value stays at 3000 through the ticks and the pump refuses to
            // serve, returning PASS.
            rules.set(LastDaysRules.THIRST, false);
            data(player).setThirst(3000);
            tick(100);
            assertEquals(3000, data(player).thirst());
            assertEquals(InteractionResult.PASS, use(player, well(player)));
            assertEquals(3000, data(player).thirst());
        }
    }

    @Test
    void aBiteWoundBleedsInPulsesUntilItClosesByItself() throws Exception {
        // A chance of 100 makes the bite always open a wound, and the virus is off so that only
        // bleeding acts on health.
        try (LifeRules rules = new LifeRules().set(LastDaysRules.BLEEDING_CHANCE, 100).set(LastDaysRules.VIRUS, false)) {
            ServerPlayer player = survivor("Wounded", 700);
            Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
            zombie.m_146884_(player.m_20182_());
            assertTrue(zombie.m_7327_(player));
            assertEquals(1, data(player).bleeding());
            float bitten = player.m_21223_();
            // Bleeding costs 0.5 health per 100 ticks: after 1200 ticks in all, the wound has
            // closed after 12 pulses, 6 health.
            tick(100);
            assertEquals(bitten - 0.5F, player.m_21223_());
            tick(1100);
            assertEquals(0, data(player).bleeding());
            assertEquals(bitten - 6F, player.m_21223_());
            tick(200);
            assertEquals(bitten - 6F, player.m_21223_(), "a closed wound still bled");
        }
    }

    @Test
    void traumaRulesDecideWhatAHitDoes() throws Exception {
        try (LifeRules rules = new LifeRules().set(LastDaysRules.BLEEDING_CHANCE, 0).set(LastDaysRules.VIRUS, false)) {
            ServerPlayer player = survivor("Bruised", 800);
            Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
            zombie.m_146884_(player.m_20182_());
            assertTrue(zombie.m_7327_(player));
            assertEquals(0, data(player).bleeding(), "bled at a chance of 0");

            // Raising the chance to 100 makes the same zombie's next hit open a wound.
            rules.set(LastDaysRules.BLEEDING_CHANCE, 100);
            tick(20);
            assertTrue(zombie.m_7327_(player));
            assertEquals(1, data(player).bleeding());
            // After the wound is cleared, a hit 20 ticks later opens none, so the wound cooldown
            // lasts longer than those 20 ticks.
            data(player).setBleeding(0);
            tick(20);
            assertTrue(zombie.m_7327_(player));
            assertEquals(0, data(player).bleeding(), "a hit within the wound cooldown opened a new wound");

            double speed = player.m_21133_(Attributes.f_22279_);
            tick(20);
            // A single 6-point hit sets the fracture at once, and the lower speed shows from the
            // next tick.
            player.m_6469_(player.m_269291_().m_268989_(), 6F);
            assertTrue(data(player).fractured());
            tick(1);
            assertTrue(player.m_21133_(Attributes.f_22279_) < speed, "a broken leg did not slow");

            // Turning TRAUMA off clears both bleeding and the fracture within one tick and puts
            // the speed back exactly.
            rules.set(LastDaysRules.TRAUMA, false);
            tick(1);
            assertEquals(0, data(player).bleeding());
            assertFalse(data(player).fractured());
            assertEquals(speed, player.m_21133_(Attributes.f_22279_), 1e-9);
        }
    }

    @Test
    void clothingAndAFireHoldOffTheNightCold() throws Exception {
        // The level's time is saved first so that the finally block restores it whatever the
        // outcome.
        ServerLevel level = TestPlayers.start().server().m_129783_();
        long time = level.m_46468_();
        try (LifeRules rules = new LifeRules().set(LastDaysRules.TEMPERATURE, true)) {
            // The survivors stand 20 apart on x, so the fire placed 2 along x from the camper is
            // 22 or more from the other two.
            ServerPlayer naked = survivor("Naked", 900), dressed = survivor("Dressed", 920), camper = survivor("Fireside", 940);
            data(dressed).setExtraStack(EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.OUTWEAR), item("down_jacket_blue"));
            level.m_7731_(camper.m_20183_().m_7918_(2, 0, 0), Blocks.f_50683_.m_49966_(), 3);
            // Time 18 000 puts the level at night.
            level.m_8615_(18_000);
            for (ServerPlayer p : List.of(naked, dressed, camper)) data(p).setTemperature(-150);
            // From -150 over 200 ticks, the naked player loses 20, the jacket turns the drift into
            // a gain of 20, and the fire gives a gain of 80.
            tick(200);
            assertEquals(-170, data(naked).temperature());
            assertEquals(-130, data(dressed).temperature());
            assertEquals(-70, data(camper).temperature());
        } finally {
            level.m_8615_(time);
        }
    }

    @Test
    void deepColdSlowsThenHurtsUntilItsRuleIsOff() throws Exception {
        try (LifeRules rules = new LifeRules().set(LastDaysRules.TEMPERATURE, true)) {
            ServerPlayer player = survivor("Frozen", 1000);
            double speed = player.m_21133_(Attributes.f_22279_);
            // -700 is cold enough for a 20 % slowdown but above the damage threshold, while -900
            // is below it and costs one health per 100 ticks.
            data(player).setTemperature(-700);
            tick(100);
            assertEquals(speed * 0.8, player.m_21133_(Attributes.f_22279_), 1e-9);
            assertEquals(player.m_21233_(), player.m_21223_(), "hurt above the damage threshold");
            data(player).setTemperature(-900);
            tick(100);
            assertEquals(player.m_21233_() - 1, player.m_21223_());

            // With TEMPERATURE off, the temperature resets to 0 and the speed returns within one
            // tick.
            rules.set(LastDaysRules.TEMPERATURE, false);
            tick(1);
            assertEquals(0, data(player).temperature());
            assertEquals(speed, player.m_21133_(Attributes.f_22279_), 1e-9);
        }
    }
}
