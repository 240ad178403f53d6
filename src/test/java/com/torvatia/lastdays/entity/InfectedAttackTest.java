/*
 * Checks infected attacks, the infection they spread, and the treatments that cure it. The
 * `infectedNear` helper waits past the player's join protection, lays a stone strip and spawns an
 * infected `dx` blocks east. The `treat` helper starts using a medicine on the player, ticks the
 * given time and reports whether the use began. The tests cover infection chances and the exposure
 * cooldown, detection, the rule that pauses infected, curing, knife damage, and a heavy infected's
 * charge surviving a save and load. Each test resets the player's infection in a `finally` block,
 * so a failure does not carry infection into other tests.
 */
package com.torvatia.lastdays.entity;

import static com.torvatia.lastdays.TestPlayers.data;
import static com.torvatia.lastdays.TestPlayers.item;
import static com.torvatia.lastdays.TestPlayers.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.registry.LDEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class InfectedAttackTest {

    /** A player past its join protection with a floor strip along +x and an infected standing {@code dx} blocks away on it. */
    private static InfectedEntity infectedNear(ServerPlayer player, int dx) throws Exception {
        tick(60);
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        // The strip runs from the player's x out to `dx + 1`, one block beyond the infected, one
        // block below the player's feet.
        for (int x = 0; x <= dx + 1; x++) level.m_7731_(feet.m_7918_(x, -1, 0), Blocks.f_50069_.m_49966_(), 3);
        InfectedEntity mob = LDEntityTypes.INFECTED.get().m_20615_(level);
        // Places the infected `dx` blocks east, facing with a yaw of 90.
        mob.m_7678_(feet.m_123341_() + dx + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 90, 0);
        level.m_7967_(mob);
        return mob;
    }

    /** Uses the held medicine on oneself and keeps using it for the given ticks; returns whether the use started. */
    private static boolean treat(ServerPlayer player, ItemStack medicine, int ticks) throws Exception {
        player.m_21008_(InteractionHand.MAIN_HAND, medicine);
        medicine.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        // Checks that the use has started right after the item's use action and before any ticks
        // pass, which is why `started` is read before `tick(ticks)`.
        boolean started = player.m_6117_();
        tick(ticks);
        return started;
    }

    @Test
    void anInfectedHuntsBitesAndInfectsAPlayerWhomAntiviralOrTheAntidoteCures() throws Exception {
        ServerPlayer player = TestPlayers.join("Bitten", 500, 1000);
        // With a 100% virus chance, a bite that lands is certain to infect.
        try (LifeRules rules = new LifeRules().set(LastDaysRules.VIRUS_CHANCE, 100)) {
            InfectedEntity mob = infectedNear(player, 6);
            try {
                // Waits at most 200 ticks, stopping as soon as infection begins.
                for (int t = 0; t < 200 && data(player).infectionTicks() == 0; t++) tick(1);
                assertSame(player, mob.m_5448_());
                assertTrue(player.m_21223_() < player.m_21233_(), "the bite did no harm");
                assertTrue(data(player).infectionTicks() > 0, "a certain bite did not infect");
            } finally {
                mob.m_146870_();
            }
            // 30,000 infection ticks make this a late infection, which antiseptic must refuse to
            // treat.
            data(player).setInfectionTicks(30_000);
            ItemStack antiseptic = item("med_antiseptic");
            assertFalse(treat(player, antiseptic, 90), "antiseptic was taken for a late infection");
            // The antiseptic was not used up.
            assertEquals(1, antiseptic.m_41613_());
            ItemStack antiviral = item("med_antiviral");
            antiviral.m_41764_(2);
            assertTrue(treat(player, antiviral, 150));
            // 150 ticks of antiviral use are not enough to cure. After 20 more ticks the infection
            // is gone and one of the two doses has been used.
            assertTrue(data(player).infectionTicks() > 0, "cured before the treatment's time");
            tick(20);
            assertEquals(0, data(player).infectionTicks());
            assertEquals(1, antiviral.m_41613_());
            data(player).setInfectionTicks(30_000);
            // The laboratory antidote also cures a 30,000-tick infection within 90 ticks.
            assertTrue(treat(player, item("lab_antidote"), 90));
            assertEquals(0, data(player).infectionTicks(), "the laboratory antidote did not cure");
        } finally {
            data(player).setInfectionTicks(0);
        }
    }

    @Test
    void aKnifeTakenIntoTheHandHitsAnInfectedWithTheKnifesDamage() throws Exception {
        ServerPlayer player = TestPlayers.join("Knife", 700, 1000);
        try (LifeRules rules = new LifeRules()) {
            InfectedEntity mob = infectedNear(player, 1);
            try {
                // With no AI, the infected stands still and does not fight back.
                mob.m_21557_(true);
                // Puts the knife into the selected hotbar slot, so it becomes the held item.
                player.m_150109_().m_6836_(player.m_150109_().f_35977_, item("sword_knife"));
                // Twenty ticks pass after the knife is taken into the hand and before the hit is
                // measured.
                tick(20);
                float health = mob.m_21223_();
                player.m_5706_(mob);
                // 9 attack damage (1 by hand, 8 from the knife) less the infected's 2 armour points.
                assertEquals(9 * (1 - 0.4F / 25), health - mob.m_21223_(), 0.01F);
            } finally {
                mob.m_146870_();
            }
        }
    }

    @Test
    void biteRollsExposureCooldownsEarlyCareAndTheInfectedRule() throws Exception {
        ServerPlayer player = TestPlayers.join("Exposed", 600, 1000);
        try (LifeRules rules = new LifeRules().set(LastDaysRules.VIRUS_CHANCE, 0)) {
            InfectedEntity mob = infectedNear(player, 1);
            try {
                float health = player.m_21223_();
                // At a 0% chance, a bite still harms but never infects.
                assertTrue(mob.m_7327_(player));
                assertTrue(player.m_21223_() < health);
                assertEquals(0, data(player).infectionTicks(), "infected at a chance of 0");
                rules.set(LastDaysRules.VIRUS_CHANCE, 100);
                health = player.m_21223_();
                tick(20);
                // Twenty ticks later the chance is 100% and the bite still lands, but it falls
                // inside the exposure cooldown, so it does not roll for infection.
                mob.m_7327_(player);
                assertTrue(player.m_21223_() < health, "no second bite landed");
                assertEquals(0, data(player).infectionTicks(), "a bite within the exposure cooldown rolled again");

                player.m_20260_(true);
                // Moves the player 12 blocks west of the infected.
                player.m_6034_(mob.m_20185_() - 12, mob.m_20186_(), mob.m_20189_());
                // Crouching hides the player at 12 blocks. Standing up makes the player visible.
                assertFalse(mob.visibleCandidate(player), "a crouching player was seen at 12 blocks");
                player.m_20260_(false);
                assertTrue(mob.visibleCandidate(player));
                player.m_143403_(GameType.CREATIVE);
                assertFalse(mob.visibleCandidate(player), "a creative player was hunted");
                player.m_143403_(GameType.SURVIVAL);

                rules.set(LastDaysRules.INFECTED, false);
                player.m_6034_(mob.m_20185_() - 1, mob.m_20186_(), mob.m_20189_());
                tick(20);
                // Turning the infected rule off stops the infected's AI, clears its target and
                // keeps it from attacking, even 1 block away.
                assertTrue(mob.m_21525_());
                assertNull(mob.m_5448_());
                assertFalse(mob.m_7327_(player), "a paused infected attacked");
                rules.set(LastDaysRules.INFECTED, true);
                // One tick after the rule is turned back on, the infected's AI is running again.
                tick(1);
                assertFalse(mob.m_21525_(), "the infected stayed paused after its rule came back");
            } finally {
                mob.m_146870_();
            }
            // At 1 tick the bite counts as fresh, so antiseptic is accepted and cures it.
            data(player).setInfectionTicks(1);
            assertTrue(treat(player, item("med_antiseptic"), 90));
            assertEquals(0, data(player).infectionTicks(), "antiseptic did not cure a fresh bite");
            // Three hundred ticks pass after the cure before the zombie attack.
            tick(300);
            Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
            // Places an ordinary zombie on the player's position.
            zombie.m_146884_(player.m_20182_());
            assertTrue(zombie.m_7327_(player));
            // Although the virus chance is still 100%, the zombie's hit leaves the player
            // uninfected.
            assertEquals(0, data(player).infectionTicks(), "a cured player was reinfected at once");
        } finally {
            data(player).setInfectionTicks(0);
        }
    }

    @Test
    void aHeavyInfectedSavedMidChargeKeepsItsChargeOnLoad() throws Exception {
        ServerLevel level = TestPlayers.start().server().m_129783_();
        // Starts from the saved data of a newly created heavy infected, then overwrites the phase
        // and the charge.
        CompoundTag saved = LDEntityTypes.HEAVY_INFECTED.get().m_20615_(level).m_20240_(new CompoundTag());
        saved.m_128405_("HeavyPhase", 2);
        // A charge as the boss sets it: 0.70 blocks a tick towards a target 3 east and 4 north.
        saved.m_128347_("HeavyChargeX", 0.42D);
        // The vector follows a 3-4-5 triangle: 0.70 × 3/5 = 0.42 east and 0.70 × 4/5 = 0.56 north,
        // stored as -0.56.
        saved.m_128347_("HeavyChargeZ", -0.56D);
        HeavyInfectedEntity loaded = LDEntityTypes.HEAVY_INFECTED.get().m_20615_(level);
        loaded.m_20258_(saved);
        // Saves the loaded entity again, so the check covers both the load and the save that
        // follows it.
        CompoundTag again = loaded.m_20240_(new CompoundTag());
        assertEquals(0.42D, again.m_128459_("HeavyChargeX"), 1e-9, "the saved charge was dropped on load");
        assertEquals(-0.56D, again.m_128459_("HeavyChargeZ"), 1e-9);
    }
}
