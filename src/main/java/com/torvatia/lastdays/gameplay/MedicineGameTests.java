/*
 * Runs one game test that takes a healer and a patient, both created in the test level, through
 * bandage treatment stage by stage: consent, timed completion, withdrawn consent, range,
 * interruption by patient damage and self treatment. Each stage sets bleeding, calls
 * MedicineActions.start, passes a later clock value to the level data, then calls the item's
 * finish method and checks bleeding and bandage count. Stages depend on order, since the bandage
 * count carries over from 3 down to 1. The finally block ends any open treatment and passes back
 * the clock and rule values captured at the start.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class MedicineGameTests {
    /**
     * Turns a failed check into an IllegalStateException carrying the message, which fails the
     * game test.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_medicine")
    public static void timedTreatmentAndConsent(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        GameRules rules = LastDaysRules.rules(level);
        // Captured before the COOP preset is applied, so the finally block can hand it back to the
        // rules.
        GameRules previous = rules.m_46202_();
        // Starting clock value; each stage passes clock plus a further 60, and the finally block
        // passes this value back.
        long clock = level.m_46467_();
        ServerLevelData levelData = (ServerLevelData) level.m_6106_();
        FakePlayer healer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "Medic"));
        FakePlayer patient = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "Patient"));
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
        healer.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // The patient stands 1 block from the healer on x; the range stage later moves it to 10.
        patient.m_6034_(pos.m_123341_() + 1.0D, pos.m_123342_(), pos.m_123343_());
        healer.m_150110_().f_35937_ = false;
        patient.m_150110_().f_35937_ = false;
        // The patient's bleeding is read and set through this capability; the test fails at once
        // if the player has none.
        LastDaysPlayerData injuries = patient.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing patient data"));
        // Three bandages: one is expected to go on the patient and one on self treatment, leaving
        // 1.
        ItemStack bandage = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 3);
        healer.m_21008_(InteractionHand.MAIN_HAND, bandage);
        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
            injuries.setBleeding(2);

            // Start must refuse until the patient's m_20260_(true) call on the next line, and
            // accept after it.
            require(!MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Treatment allowed without consent");
            patient.m_20260_(true);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Consenting treatment refused");
            // Finishing with the clock unchanged must do nothing: bleeding stays 2 and the stack
            // stays 3.
            bandage.m_41720_().m_5922_(bandage, level, healer);
            require(injuries.bleeding() == 2 && bandage.m_41613_() == 3, "Treatment completed before duration");

            // With clock + 60 the duration has passed, so the finish call clears bleeding from 2
            // to 0 and uses one bandage (3 to 2); the repeat call below must not use another.
            levelData.m_6253_(clock + 60L);
            bandage.m_41720_().m_5922_(bandage, level, healer);
            require(injuries.bleeding() == 0 && bandage.m_41613_() == 2,
                    "Treatment did not affect patient exactly once");
            bandage.m_41720_().m_5922_(bandage, level, healer);
            require(bandage.m_41613_() == 2, "Repeated completion consumed second bandage");

            healer.m_5810_();
            injuries.setBleeding(1);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Second treatment refused");
            // Turning consent off after start, then ticking, must cancel the treatment, so the
            // later finish leaves bleeding at 1 and the count at 2.
            patient.m_20260_(false);
            MedicineActions.tick(healer);
            levelData.m_6253_(clock + 120L);
            bandage.m_41720_().m_5922_(bandage, level, healer);
            require(injuries.bleeding() == 1 && bandage.m_41613_() == 2,
                    "Withdrawn consent still completed treatment");

            patient.m_20260_(true);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Range test treatment refused");
            // Moving the patient 10 blocks away on x before the tick must cancel the treatment in
            // the same way.
            patient.m_6034_(pos.m_123341_() + 10.0D, pos.m_123342_(), pos.m_123343_());
            MedicineActions.tick(healer);
            levelData.m_6253_(clock + 180L);
            bandage.m_41720_().m_5922_(bandage, level, healer);
            require(injuries.bleeding() == 1 && bandage.m_41613_() == 2, "Distant patient healed");

            patient.m_6034_(pos.m_123341_() + 1.0D, pos.m_123342_(), pos.m_123343_());
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Interruption test refused");
            // Patient damage is fed straight into MedicineEvents.damage; the healer must then no
            // longer be in the m_6117_ state, and nothing is consumed.
            MedicineEvents.damage(new LivingDamageEvent(patient,
                    patient.m_269291_().m_269264_(), 1.0F));
            levelData.m_6253_(clock + 240L);
            bandage.m_41720_().m_5922_(bandage, level, healer);
            require(injuries.bleeding() == 1 && bandage.m_41613_() == 2 && !healer.m_6117_(),
                    "Patient damage did not interrupt healer");

            LastDaysPlayerData ownData = healer.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing healer data"));
            // Self treatment starts through the item's m_7203_ with no patient; after clock + 300
            // the finish must clear the healer's own bleeding and use the second bandage (2 to 1).
            ownData.setBleeding(1);
            bandage.m_41720_().m_7203_(level, healer, InteractionHand.MAIN_HAND);
            levelData.m_6253_(clock + 300L);
            bandage.m_41720_().m_5922_(bandage, level, healer);
            require(ownData.bleeding() == 0 && bandage.m_41613_() == 1,
                    "Timed self treatment broken");
        } finally {
            // Runs even when a check throws, so a treatment left open by a failed stage is ended
            // before the clock and rules are passed back.
            MedicineActions.interrupt(healer);
            MedicineActions.interrupt(patient);
            levelData.m_6253_(clock);
            rules.m_46176_(previous, server);
        }
        h.m_177412_();
    }
}
