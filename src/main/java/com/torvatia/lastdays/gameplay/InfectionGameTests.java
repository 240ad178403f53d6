/*
 * Server game tests for the virus, run in the "weapon_test_empty" structure. The first test walks
 * one infection through a native zombie bite, staging, thirst, the disabled-virus pause, save/load
 * and migration, player cloning, terminal death and the stats packet. The second checks medicine:
 * early antiseptic, refused late antiseptic, health medicine leaving the infection alone,
 * interrupted and resumed antiviral, and the frozen clock for a creative player. Both snapshot the
 * game rules at the start and restore them in finally, so rule changes do not leak into other
 * tests.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.SyncLocalStatsPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class InfectionGameTests {
    /**
     * Fails the game test with the given message by throwing.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private static LastDaysPlayerData data(Player player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("Missing infection data"));
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_infection")
    public static void nativeBiteStagesPersistenceAndDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        // Snapshot of the rules, restored in the outer finally whether the test passes or throws.
        GameRules previous = rules.m_46202_();
        Player player = helper.m_246554_();
        LastDaysPlayerData state = data(player);
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
        player.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            // Chance 100 makes the bite deterministic, and 10 minutes gives a duration of 12000
            // ticks, which every tick value below is measured against.
            rules.m_46170_(LastDaysRules.VIRUS_CHANCE).m_151489_(100, level.m_7654_());
            rules.m_46170_(LastDaysRules.VIRUS_MINUTES).m_151489_(10, level.m_7654_());
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            zombie.m_146884_(player.m_20182_());
            require(zombie.m_7327_(player) && state.infectionTicks() == 1, "Native zombie bite failed to infect");
            require(Infection.stage(1, 12000) == 1 && Infection.stage(1200, 12000) == 2 && Infection.stage(4800, 12000) == 3 && Infection.stage(9600, 12000) == 4, "Disease stages inconsistent");

            // 4800 is 40% of 12000, which is stage 3, so update() must add the virus speed
            // modifier. An unrelated mob effect is applied so the disabled-virus check can confirm
            // that it survives.
            state.setInfectionTicks(4800);
            state.setThirst(1000);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2000, 1));
            Infection.update(player, state);
            require(state.infectionTicks() == 4801 && player.m_21051_(Attributes.f_22279_).m_22122_().stream().anyMatch(mod -> mod.m_22214_().equals("Last Days virus weakness")),
                "Sickness applied no own movement effect");
            player.f_19802_ = 0;
            zombie.m_7327_(player);
            // bite() returns for an already-infected player, so the counter must stay at 4801.
            require(state.infectionTicks() == 4801, "Second bite resets disease clock");
            // update() raises 4819 to 4820, a multiple of 20 in stage 3, so thirst must go from
            // 1000 to 1002.
            state.setInfectionTicks(4819);
            Infection.update(player, state);
            require(state.thirst() == 1002, "Fever does not increase thirst");

            // With VIRUS off, update() returns before incrementing, so the counter freezes and
            // only the virus modifier is removed.
            rules.m_46170_(LastDaysRules.VIRUS).m_46246_(false, level.m_7654_());
            int stopped = state.infectionTicks();
            Infection.update(player, state);
            require(state.infectionTicks() == stopped && player.m_21023_(MobEffects.f_19597_) && player.m_21051_(Attributes.f_22279_).m_22122_().stream().noneMatch(mod -> mod.m_22214_().equals("Last Days virus weakness")),
                "Disabled virus ages or removes unrelated effects");

            LastDaysPlayerData loaded = new LastDaysPlayerData();
            loaded.load(state.save());
            require(loaded.infectionTicks() == stopped && loaded.infectionNotice() == state.infectionNotice(), "Reconnect lost disease state");
            // Dropping both infection keys and writing DataVersion 5 imitates an older save, which
            // must load with no infection and the same thirst.
            CompoundTag old = state.save();
            old.m_128473_("InfectionTicks");
            old.m_128473_("InfectionNotice");
            old.m_128405_("DataVersion", 5);
            LastDaysPlayerData migration = new LastDaysPlayerData();
            migration.load(old);
            require(migration.infectionTicks() == 0 && migration.thirst() == state.thirst(), "Old save invented infection or lost thirst");

            Player aliveCopy = helper.m_246554_();
            // A clone with false must carry the infection across, while the clone with true below
            // must reset both counter and notice.
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(aliveCopy, player, false));
            require(data(aliveCopy).infectionTicks() == stopped, "Dimension copy reset infection");

            rules.m_46170_(LastDaysRules.VIRUS).m_46246_(true, level.m_7654_());
            rules.m_46170_(LastDaysRules.ZOMBIE_PLAYERS).m_46246_(false, level.m_7654_());
            Player terminal = helper.m_246554_();
            // 11999 becomes 12000 after one update, reaching the full duration. The test expects
            // the player to be dead afterwards, with the ZOMBIE_PLAYERS rule set to off.
            data(terminal).setInfectionTicks(11999);
            Infection.update(terminal, data(terminal));
            require(terminal.m_21224_(), "Untreated terminal infection has no consequence");
            Player respawn = helper.m_246554_();
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(respawn, terminal, true));
            require(data(respawn).infectionTicks() == 0 && data(respawn).infectionNotice() == 0, "Death retains previous life's virus");

            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // The last argument carries the infection ticks, and the decoded packet must equal
                // the original. The buffer is released in finally even if the check fails.
                SyncLocalStatsPacket packet = new SyncLocalStatsPacket(10, 0, 0, 0, false, 0, 0, 0, 0, stopped);
                SyncLocalStatsPacket.encode(packet, buffer);
                require(packet.equals(SyncLocalStatsPacket.decode(buffer)), "Infection packet lost progress");
            } finally {
                buffer.release();
            }
        } finally {
            rules.m_46176_(previous, level.m_7654_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_infection")
    public static void earlyLateCureAndIndependentMedicalRules(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        // Start time, restored in finally after the clock is moved forward below to pass treatment
        // durations.
        long time = level.m_46467_();
        ServerLevelData clock = (ServerLevelData) level.m_6106_();
        FakePlayer healer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "VirusMedic"));
        FakePlayer patient = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "VirusPatient"));
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
        healer.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        patient.m_6034_(pos.m_123341_() + 1, pos.m_123342_(), pos.m_123343_());
        patient.m_20260_(true);
        LastDaysPlayerData state = data(patient);
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            // TRAUMA is off here so the test shows that virus treatment starts without it.
            rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, level.m_7654_());
            rules.m_46170_(LastDaysRules.VIRUS_MINUTES).m_151489_(10, level.m_7654_());
            state.setInfectionTicks(1);
            ItemStack antiseptic = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_antiseptic").get(), 2);
            healer.m_21008_(InteractionHand.MAIN_HAND, antiseptic);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_antiseptic"), "Virus treatment requires trauma to be enabled");
            antiseptic.m_41720_().m_5922_(antiseptic, level, healer);
            // Completing use at the unchanged time is too early, so the patient keeps the
            // infection and no dose is used.
            require(state.infectionTicks() == 1 && antiseptic.m_41613_() == 2, "Antiseptic completes before action duration");
            // 80 ticks later completion cures and uses one of two doses, and a repeat completion
            // must not use another.
            clock.m_6253_(time + 80L);
            antiseptic.m_41720_().m_5922_(antiseptic, level, healer);
            require(state.infectionTicks() == 0 && antiseptic.m_41613_() == 1, "Early treatment did not cure or consume exactly once");
            antiseptic.m_41720_().m_5922_(antiseptic, level, healer);
            require(antiseptic.m_41613_() == 1, "Cure replay consumes another dose");
            healer.m_5810_();

            // 4800 of 12000 is stage 3, where treatable() refuses antiseptic.
            state.setInfectionTicks(4800);
            require(!MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_antiseptic"), "Antiseptic cures advanced infection");
            rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(true, level.m_7654_());
            patient.m_21153_(10.0f);
            // A stimpak applied under trauma must raise health above 10 while leaving the
            // infection counter unchanged.
            TraumaMedicine.finish(patient, new ItemStack(LDItems.ITEMS_BY_NAME.get("med_stimpak").get()), "med_stimpak", patient);
            require(state.infectionTicks() == 4800 && patient.m_21223_() > 10.0f, "Health medicine bypasses viral progression");
            rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, level.m_7654_());

            ItemStack antiviral = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_antiviral").get(), 2);
            healer.m_21008_(InteractionHand.MAIN_HAND, antiviral);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_antiviral"), "Late cure refused");
            // Disabling the virus mid-treatment makes the tick interrupt the action, so a later
            // completion neither cures nor uses a dose, and the healer is no longer using the
            // item.
            rules.m_46170_(LastDaysRules.VIRUS).m_46246_(false, level.m_7654_());
            MedicineActions.tick(healer);
            clock.m_6253_(time + 300L);
            antiviral.m_41720_().m_5922_(antiviral, level, healer);
            require(state.infectionTicks() == 4800 && antiviral.m_41613_() == 2 && !healer.m_6117_(), "Disabled virus fails to interrupt its treatment");
            rules.m_46170_(LastDaysRules.VIRUS).m_46246_(true, level.m_7654_());
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_antiviral"), "Resumed late treatment refused");
            // The treatment restarted after the virus is re-enabled finishes at +460, curing with
            // exactly one dose.
            clock.m_6253_(time + 460L);
            antiviral.m_41720_().m_5922_(antiviral, level, healer);
            require(state.infectionTicks() == 0 && antiviral.m_41613_() == 1, "Late antiviral treatment did not cure once");

            data(healer).setInfectionTicks(1000);
            healer.m_143403_(GameType.CREATIVE);
            // With the healer switched to creative, update() returns early, so the counter must
            // remain 1000.
            Infection.update(healer, data(healer));
            require(data(healer).infectionTicks() == 1000, "Creative player disease still advances");
        } finally {
            // Interrupting both players and resetting the clock and rules keeps a failed check
            // from leaving state behind for other tests.
            MedicineActions.interrupt(healer);
            MedicineActions.interrupt(patient);
            clock.m_6253_(time);
            rules.m_46176_(previous, level.m_7654_());
        }
        helper.m_177412_();
    }
}
