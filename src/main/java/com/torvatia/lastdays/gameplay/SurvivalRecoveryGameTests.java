/*
 * Game tests for bleeding, self-applied dressings and rest recovery, each run on a fake player
 * placed in an empty template. Each test copies the level's game rules and applies the COOP
 * preset. In its finally block it interrupts any medicine action and copies the saved rules back,
 * so the shared server rules are restored even after a failed assertion. Time is advanced by
 * calling the gameplay methods directly in loops. require throws on the first broken expectation,
 * so the test is marked successful only after every check passed.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalRecoveryGameTests {

    /**
     * Player built straight from the level and driven by hand through useTick. The two overrides
     * return false, so the matching guard terms in SurvivalRecovery.rest never trip for it.
     */
    private static final class UsePlayer extends Player {
        UsePlayer(Level world, BlockPos pos) {
            super(world, pos, 0.0F, new GameProfile(UUID.randomUUID(), "Recovery"));
            m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        }

        @Override public boolean m_5833_() { return false; }
        @Override public boolean m_7500_() { return false; }

        void useTick() {
            // Only continues an item use that is already in progress, so calling it after a
            // release or an interruption does nothing.
            if (m_6117_()) super.m_142106_(m_21211_());
        }
    }

    /**
     * Throws if the capability is absent, rather than letting a test run against null data.
     */
    private static LastDaysPlayerData data(Player player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private static void bleedingTick(Player player) {
        LastDaysPlayerData playerData = data(player);
        // Advancing before the bleeding call means the pulse lands on the tick where the counter
        // wraps.
        playerData.advanceSurvivalTick();
        player.f_19802_ = 0; // Clear hurt cooldown so each pulse can land.
        SurvivalRecovery.bleeding(player, playerData);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_finite_bleeding")
    public static void halfDamageFiniteWoundsAndSavedDecay(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // Snapshot restored in the finally block.
        GameRules before = rules.m_46202_();
        UsePlayer player = new UsePlayer(world, helper.m_177449_(new BlockPos(2, 2, 2)));
        LastDaysPlayerData playerData = data(player);
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            player.m_21153_(20.0F);
            playerData.setBleeding(1);
            // Over 100 ticks one pulse lands, and the 1200-tick decay window of the fresh
            // severity-1 wound drops to 1100.
            for (int i = 0; i < 100; i++) bleedingTick(player);
            require(player.m_21223_() == 19.5F && playerData.bleedingTicks() == 1_100,
                    "First blood-loss pulse is not half the old damage");

            // Both persistence paths must carry over the remaining decay window instead of
            // restarting it.
            LastDaysPlayerData saved = new LastDaysPlayerData();
            saved.load(playerData.save());
            LastDaysPlayerData copied = new LastDaysPlayerData();
            copied.copyFrom(playerData);
            require(saved.bleedingTicks() == 1_100 && copied.bleedingTicks() == 1_100,
                    "Saving/copying reset wound decay");

            // The remaining 1100 ticks close the wound. Twelve pulses in 1200 ticks at 0.5 each
            // take health from 20 to 14, and severity 1 falls to 0 when its window runs out.
            for (int i = 100; i < 1_200; i++) bleedingTick(player);
            require(player.m_21223_() == 14.0F && playerData.bleeding() == 0
                            && playerData.bleedingTicks() == 0,
                    "Light wound never closed or lost the wrong amount of health");
            // At severity 0 bleeding returns early, so further ticks cost nothing.
            for (int i = 0; i < 100; i++) bleedingTick(player);
            require(player.m_21223_() == 14.0F, "Closed wound still caused blood loss");

            // Data that holds only a severity, with no decay count, must be given a full 1200-tick
            // window when loaded.
            CompoundTag legacy = new CompoundTag();
            legacy.m_128405_("Bleeding", 3);
            saved.load(legacy);
            require(saved.bleedingTicks() == 1_200, "Old persistent wound did not get a finite duration");

            // A full window lowers severity 3 to 2 and starts a new window. After 37 more ticks, a
            // reopen raises it back to 3 and restarts the window at 1200.
            for (int i = 0; i < 1_200; i++) saved.advanceBleedingTick();
            require(saved.bleeding() == 2 && saved.bleedingTicks() == 1_200,
                    "Severe wound did not gradually weaken");
            for (int i = 0; i < 37; i++) saved.advanceBleedingTick();
            saved.reopenBleeding();
            require(saved.bleeding() == 3 && saved.bleedingTicks() == 1_200,
                    "New injury did not reopen wound decay");
            // Resetting for a new life must clear both the severity and the window.
            saved.resetLife(0, true, false);
            require(saved.bleeding() == 0 && saved.bleedingTicks() == 0,
                    "Death retained wound duration");
            helper.m_177412_();
        } finally {
            MedicineActions.interrupt(player);
            rules.m_46176_(before, world.m_7654_());
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_self_dressings")
    public static void selfRagAndBandageFinishThroughNativeUseAndBloodLoss(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules before = rules.m_46202_();
        UsePlayer player = new UsePlayer(world, helper.m_177449_(new BlockPos(2, 2, 2)));
        LastDaysPlayerData playerData = data(player);
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            player.m_21153_(20.0F);
            // Each dressing runs the same script on a fresh stack of two. One full use must stop
            // the bleeding, and three more attempts must consume nothing.
            for (String id : new String[] {"item_rag", "med_bandage"}) {
                // Items are looked up by registry name, so an id missing from the map fails here
                // with a null dereference.
                ItemStack medicine = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get(), 2);
                player.m_21008_(InteractionHand.MAIN_HAND, medicine);
                playerData.setBleeding(2);
                require(medicine.m_41780_() == UseAnim.EAT,
                        "Dressing still uses bow animation");
                require(medicine.m_41682_(world, player, InteractionHand.MAIN_HAND).m_19089_().m_19077_()
                                && player.m_6117_(), "Ordinary self-use did not begin");
                // The loop runs for the item's own use duration. Each simulated tick bleeds first,
                // then advances the medicine action, then the item use, so treatment runs
                // alongside blood loss.
                int duration = medicine.m_41779_();
                float health = player.m_21223_();
                for (int i = 0; i < duration; i++) {
                    bleedingTick(player);
                    MedicineActions.tick(player);
                    player.useTick();
                }
                // Exactly one of the two dressings is spent, and both the severity and the decay
                // window are cleared.
                require(!player.m_6117_() && playerData.bleeding() == 0
                                && playerData.bleedingTicks() == 0 && medicine.m_41613_() == 1,
                        "Native countdown did not stop bleeding exactly once: " + id);
                // Dressings must not heal; any change in health comes only from the bleeding
                // pulses.
                require(player.m_21223_() <= health, "Dressing unexpectedly restored health immediately");
                // Calling the finish hook a second time stands for a repeated completion, and the
                // count must stay at one.
                medicine.m_41720_().m_5922_(medicine, world, player);
                require(medicine.m_41613_() == 1, "Duplicate finish spent another dressing");

                // With no bleeding, the use must not start at all.
                medicine.m_41682_(world, player, InteractionHand.MAIN_HAND);
                require(!player.m_6117_() && medicine.m_41613_() == 1, "Unneeded dressing was consumed");
                playerData.setBleeding(1);
                // Releasing after ten ticks must abandon the use without healing or spending
                // anything.
                medicine.m_41682_(world, player, InteractionHand.MAIN_HAND);
                for (int i = 0; i < 10; i++) player.useTick();
                player.m_21253_();
                require(playerData.bleeding() == 1 && medicine.m_41613_() == 1,
                        "Released use still healed or spent medicine");

                medicine.m_41682_(world, player, InteractionHand.MAIN_HAND);
                // Clearing the hurt cooldown lets the generic hit land, so it can interrupt the
                // use.
                player.f_19802_ = 0;
                player.m_6469_(player.m_269291_().m_269264_(), 1.0F);
                require(!player.m_6117_() && medicine.m_41613_() == 1,
                        "External hit did not safely interrupt self treatment");
                // Cleans up before the next item, so each pass starts with no action and no wound.
                MedicineActions.cancel(player);
                playerData.setBleeding(0);
            }
            helper.m_177412_();
        } finally {
            MedicineActions.interrupt(player);
            rules.m_46176_(before, world.m_7654_());
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_rest_recovery")
    public static void fedHydratedWalkingRestoresHealthAndDamageRestartsTheWait(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules before = rules.m_46202_();
        UsePlayer player = new UsePlayer(world, helper.m_177449_(new BlockPos(2, 2, 2)));
        LastDaysPlayerData playerData = data(player);
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Half health, full food and thirst well under the 5000 limit make up the passing
            // starting state.
            player.m_21153_(10.0F);
            player.m_36324_().m_38705_(20);
            playerData.setThirst(1_000);
            // The wait is 200 calls. The first 199 leave health at 10, and the 200th heals it to
            // 11 and adds 20 thirst.
            for (int i = 0; i < 199; i++) SurvivalRecovery.rest(player, playerData);
            require(player.m_21223_() == 10.0F, "Rest healed before10 seconds");
            SurvivalRecovery.rest(player, playerData);
            require(player.m_21223_() == 11.0F && playerData.thirst() == 1_020,
                    "Fed/hydrated rest failed to restore health and use water");

            // A hit after 199 calls of a new wait must throw that progress away. Health goes from
            // 11 to 10, 199 more calls do nothing, and the next call heals it back to 11.
            for (int i = 0; i < 199; i++) SurvivalRecovery.rest(player, playerData);
            player.f_19802_ = 0;
            require(player.m_6469_(player.m_269291_().m_269264_(), 1.0F), "Real damage fixture did not hurt");
            for (int i = 0; i < 199; i++) SurvivalRecovery.rest(player, playerData);
            require(player.m_21223_() == 10.0F, "Damage retained nearly completed regeneration");
            SurvivalRecovery.rest(player, playerData);
            require(player.m_21223_() == 11.0F, "Rest did not resume after injury");

            // Moving 0.1 blocks on every call still completes two waits in 400 calls, taking
            // health from 11 to 13.
            for (int i = 0; i < 400; i++) {
                player.m_146884_(player.m_20182_().m_82520_(0.1, 0.0, 0.0));
                SurvivalRecovery.rest(player, playerData);
            }
            require(player.m_21223_() == 13.0F, "Ordinary walking prevented fed/hydrated recovery");

            // Each pass restores the passing state and turns off the natural-regeneration rule,
            // since with food at 20 that rule would block rest on its own. It then breaks exactly
            // one guard. 201 calls are enough for one heal, so health staying at 13 shows that
            // guard restarted the wait.
            for (int state = 0; state < 6; state++) {
                playerData.resetRecovery();
                playerData.setBleeding(0);
                playerData.setThirst(1_000);
                playerData.setTemperature(0);
                player.m_36324_().m_38705_(20);
                player.m_6858_(false);
                rules.m_46170_(GameRules.f_46139_).m_46246_(false, world.m_7654_());
                switch (state) {
                    case 0 -> playerData.setBleeding(1);
                    case 1 -> playerData.setThirst(6_000);
                    case 2 -> player.m_36324_().m_38705_(11);
                    case 3 -> player.m_6858_(true);
                    case 4 -> playerData.setTemperature(700);
                    case 5 -> rules.m_46170_(GameRules.f_46139_)
                            .m_46246_(true, world.m_7654_());
                }
                for (int i = 0; i < 201; i++) SurvivalRecovery.rest(player, playerData);
                require(player.m_21223_() == 13.0F,
                        "Unhealthy activity or native regen setting bypassed recovery guard: " + state);
            }
            helper.m_177412_();
        } finally {
            MedicineActions.interrupt(player);
            rules.m_46176_(before, world.m_7654_());
        }
    }
}
