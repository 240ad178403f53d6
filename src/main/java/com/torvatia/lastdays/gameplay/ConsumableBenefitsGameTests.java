/*
 * Game tests that drive real item consumption on a survival-mode FakePlayer and check the
 * resulting effects, thirst, health and cooldown behaviour. Items are built from LDItems by name
 * and consumed through the item's own method, so the whole path into ConsumableBenefits is
 * exercised. A failed check throws, which ends the test before helper.m_177412_() is reached.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ConsumableBenefitsGameTests {
    private static void check(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    private static FakePlayer player(GameTestHelper helper) {
        var player = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "FoodBenefits"));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    private static LastDaysPlayerData data(FakePlayer player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("No player data"));
    }

    private static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    /**
     * Throws if m_41619_ reports the stack was not used up, so every later assertion runs only
     * after a completed consumption.
     */
    private static void consume(FakePlayer player, String id) {
        ItemStack stack = item(id);
        stack.m_41720_().m_5922_(stack, player.m_9236_(), player);
        check(stack.m_41619_(), "Completed food use did not consume item");
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_consumable_benefits")
    public static void actualEmptyStackConsumptionAndSharedEnergyCooldown(GameTestHelper helper) {
        FakePlayer player = player(helper);
        data(player).setThirst(6000);
        consume(player, "drink_redbull");
        check(player.m_21023_(MobEffects.f_19596_)
                && player.m_21124_(MobEffects.f_19596_).m_19557_() == 900,
                "Consumed empty stack lost its benefit profile");
        check(data(player).thirst() == 4000,
                "Energy drink still hydrates like water");
        consume(player, "drink_monster");
        check(!player.m_21023_(MobEffects.f_19598_)
                && player.m_21124_(MobEffects.f_19596_).m_19557_() == 900,
                "Second energy drink bypassed shared cooldown");
        check(data(player).thirst() == 2000,
                "Cooldown blocked ordinary hydration");
        // The epi pen is expected to stay at count 1, meaning the stimulant gate refused it during
        // the cooldown the drinks started.
        ItemStack injection = item("med_epi_pen");
        player.m_21008_(InteractionHand.MAIN_HAND, injection);
        injection.m_41720_().m_7203_(
                player.m_9236_(), player, InteractionHand.MAIN_HAND);
        check(injection.m_41613_() == 1,
                "Stimulant was wasted during cooldown");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_consumable_benefits")
    public static void carbonRemovesFoodPoisoningWithoutCuringVirusOrFracture(
            GameTestHelper helper) {
        FakePlayer player = player(helper);
        LastDaysPlayerData state = data(player);
        state.setInfectionTicks(1200);
        state.setFractured(true);
        state.setBleeding(1);
        // Poison, hunger and nausea, each for 20 * 30 = 600 ticks, are the symptoms carbon's cure
        // list is expected to remove.
        for (MobEffect effect : new MobEffect[]{
                MobEffects.f_19614_, MobEffects.f_19612_, MobEffects.f_19604_}) {
            player.m_7292_(new MobEffectInstance(effect, 20 * 30));
        }
        consume(player, "food_absorbent_carbon");
        check(!player.m_21023_(MobEffects.f_19614_)
                && !player.m_21023_(MobEffects.f_19612_)
                && !player.m_21023_(MobEffects.f_19604_),
                "Carbon did not treat food symptoms");
        // Infection, fracture and bleeding must be exactly as set before, because cures only
        // remove listed effects.
        check(state.infectionTicks() == 1200 && state.fractured()
                && state.bleeding() == 1,
                "Carbon replaced antiviral or trauma treatment");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_consumable_benefits")
    public static void foodHealingNeedsDressingAndDoesNotStack(GameTestHelper helper) {
        FakePlayer player = player(helper);
        LastDaysPlayerData state = data(player);
        player.m_21153_(10.0F);
        player.m_36324_().m_38705_(20);
        state.setThirst(1000);
        state.setBleeding(1);
        consume(player, "food_condensed_milk");
        check(player.m_21223_() == 10.0F,
                "Food healed active bleeding");
        state.setBleeding(0);
        consume(player, "food_condensed_milk");
        check(player.m_21223_() == 12.0F,
                "Blocked benefit consumed healing cooldown");
        consume(player, "food_snickers");
        check(player.m_21223_() == 12.0F,
                "Different recovery food bypassed cooldown");
        helper.m_177412_();
    }
}
