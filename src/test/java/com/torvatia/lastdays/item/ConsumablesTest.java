/*
 * Checks food, drinks and bandages through real item use. use() puts a stack in the main hand and
 * calls its use directly, and consume() then holds the use for a number of ticks. data() fetches
 * the player's needs through the capability and throws if it is absent. The bandage test covers
 * two paths: the persistent-data bleeding flag outside an ENABLED rule block, and the timed
 * treatment of the capability's bleeding count inside one.
 */
package com.torvatia.lastdays.item;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ConsumablesTest {
    private static InteractionResult use(ServerPlayer player, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_();
    }

    // Uses the stack and keeps the use held for the given ticks; returns what is then in the hand.
    private static ItemStack consume(ServerPlayer player, ItemStack stack, int ticks) throws Exception {
        use(player, stack);
        TestPlayers.start().run("tick " + ticks);
        return player.m_21205_();
    }

    private static LastDaysPlayerData data(ServerPlayer player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
    }

    @Test
    void eatingAndDrinkingRestoreWhatTheirStatsSay() throws Exception {
        ServerPlayer player = TestPlayers.join("Eater", 360, 0);
        player.m_36324_().m_38705_(10);
        // The beans are used up, leaving the hand empty, and they raise food from 10 to 16.
        assertTrue(consume(player, item("food_heinz_beans"), 40).m_41619_());
        assertEquals(16, player.m_36324_().m_38702_());

        data(player).setThirst(8000);
        // The energy drink takes 2000 off thirst (8000 to 6000) and adds an effect.
        consume(player, item("drink_redbull"), 40);
        assertEquals(6000, data(player).thirst());
        assertTrue(player.m_21023_(MobEffects.f_19596_));

        data(player).setThirst(8000);
        // The water bottle takes 5000 off and is left empty; the empty bottle then refuses another
        // drink and starts no use.
        ItemStack bottle = consume(player, item("drink_bottle_of_water"), 40);
        assertEquals(3000, data(player).thirst());
        assertFalse(RefillableWaterItem.filled(bottle));
        assertEquals(InteractionResult.PASS, use(player, bottle), "an empty bottle was drunk");
        assertFalse(player.m_6117_());
    }

    @Test
    void bandageStopsBleedingOnlyWhenThereIsBleedingToStop() throws Exception {
        ServerPlayer player = TestPlayers.join("Medic", 370, 0);
        ItemStack bandages = item("med_bandage");
        bandages.m_41764_(4);
        assertEquals(InteractionResult.PASS, use(player, bandages));
        // Outside the ENABLED block the bandage clears this flag at once and spends one of the
        // four.
        player.getPersistentData().m_128379_("LastDaysBleeding", true);
        use(player, bandages);
        assertFalse(player.getPersistentData().m_128471_("LastDaysBleeding"));
        assertEquals(3, bandages.m_41613_());

        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            data(player).setBleeding(2);
            assertEquals(InteractionResult.CONSUME, use(player, bandages));
            // 30 ticks are too few and 70 are enough, so the treatment ends after more than 30 and
            // at most 70 ticks; it spends one bandage, leaving 2.
            TestPlayers.start().run("tick 30");
            assertTrue(data(player).bleeding() > 0, "the timed treatment finished early");
            TestPlayers.start().run("tick 40");
            assertEquals(0, data(player).bleeding());
            assertEquals(2, bandages.m_41613_());
            assertEquals(InteractionResult.PASS, use(player, bandages), "a bandage was started with no bleeding");

            data(player).setBleeding(2);
            use(player, bandages);
            TestPlayers.start().run("tick 10");
            // Swapping a match into the hand 10 ticks in abandons the treatment: the bleeding
            // stays and no bandage is spent.
            player.m_21008_(InteractionHand.MAIN_HAND, item("item_match"));
            TestPlayers.start().run("tick 60");
            assertTrue(data(player).bleeding() > 0, "a treatment put away half-way still stopped the bleeding");
            assertEquals(2, bandages.m_41613_());
        } finally {
            // Bleeding is cleared even after a failed assertion, so the player keeps no open
            // wound.
            data(player).setBleeding(0);
        }
    }
}
