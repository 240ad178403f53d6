/*
 * Game tests for the player-data capability's life cycle. The first test invalidates and revives a
 * fake player's capabilities and requires the same data object back, reached through a fresh
 * handle. The second stages a death in the haven dimension under the COOP preset, then runs
 * SurvivalEvents.drops and the clone handler. It checks that extra equipment drops once, life
 * progress resets and the finished ending carries over. Each test builds its own fake player, so
 * the tests share no player state.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class PlayerCapabilityGameTests {
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 40, m_177043_ = "lastdays_capability")
    public static void invalidationRevivalRetainsStateWithNewHandle(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "CapabilityLifecycle"));
        LazyOptional<LastDaysPlayerData> initialHandle = player.getCapability(
                LastDaysCapabilities.PLAYER_DATA);
        LastDaysPlayerData data = initialHandle.orElseThrow(() -> new IllegalStateException(
                "Missing initial player data"));
        // Distinct non-default values, so a reset or a freshly built data object after revival
        // would fail the later comparison.
        data.setThirst(3210);
        data.setBleeding(2);
        data.story().start();

        // After invalidation, neither the handle taken earlier nor a new lookup may report a
        // value.
        player.invalidateCaps();
        if (initialHandle.isPresent() || player.getCapability(LastDaysCapabilities.PLAYER_DATA).isPresent()) {
            throw new IllegalStateException("Invalid capability remained visible");
        }

        player.reviveCaps();
        LazyOptional<LastDaysPlayerData> revivedHandle = player.getCapability(
                LastDaysCapabilities.PLAYER_DATA);
        LastDaysPlayerData restored = revivedHandle.orElseThrow(() -> new IllegalStateException(
                "Revived capability remained invalid"));
        // Revival must yield a new handle object. The data must be the very same instance, still
        // holding thirst 3210, bleeding 2 and the stage 1 reached after start(). The handle from
        // before invalidation must stay empty even after revival.
        if (initialHandle.isPresent() || revivedHandle == initialHandle
                || restored != data
                || restored.thirst() != 3210
                || restored.bleeding() != 2
                || restored.story().stage() != 1) {
            throw new IllegalStateException("Revival replaced saved state or reused invalid handle");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 40, m_177043_ = "lastdays_capability")
    public static void deathInHavenDropsEquipmentResetsLifeAndKeepsEnding(
            GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        // The rule change and all checks sit inside try, so the finally block hands previous back
        // through m_46176_ even when a check throws. This keeps the COOP preset from outliving the
        // test.
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            ServerLevel haven = world.m_7654_().m_129880_(EvacuationHaven.DIMENSION);
            if (haven == null) {
                throw new IllegalStateException("Missing haven dimension");
            }
            // Both fake players are built from one GameProfile, so the escape recorded for old can
            // be looked up with the same id on replacement.
            GameProfile profile = new GameProfile(UUID.randomUUID(), "HavenLife");
            FakePlayer old = new FakePlayer(haven, profile);
            FakePlayer replacement = new FakePlayer(haven, profile);
            LastDaysPlayerData data = old.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing original data"));
            data.setKarma(30);
            data.reputation().addExperience(120);
            data.setExtraStack(0, new ItemStack(Items.f_42415_, 2));
            data.story().escapedPlayer(old.m_20148_());
            data.story().finishFlight(true);

            // drops starts empty, so afterwards it holds only what SurvivalEvents.drops added.
            // That must be exactly one entity carrying both items from extra slot 0, with that
            // slot now empty.
            ArrayList<ItemEntity> drops = new ArrayList<>();
            SurvivalEvents.drops(new LivingDropsEvent(old, haven.m_269111_()
                    .m_287172_(), drops, 0, false));
            if (drops.size() != 1 || drops.get(0).m_32055_().m_41613_() != 2
                    || !data.getExtraStack(0).m_41619_()) {
                throw new IllegalStateException("Haven death lost or duplicated extra equipment");
            }

            // old's capabilities are invalidated before the clone event, so the handler must read
            // the old data while it is invalid. The true argument marks the clone as caused by
            // death.
            old.invalidateCaps();
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(
                    replacement, old, true));
            LastDaysPlayerData restored = replacement.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing cloned data"));
            // After the death clone, karma 30 and reputation experience 120 must be back to 0. The
            // escape and the stage 9 from finishFlight(true) must carry over.
            if (restored.karma() != 0 || restored.reputation().experience() != 0
                    || !restored.story().escaped(replacement.m_20148_())
                    || restored.story().stage() != 9) {
                throw new IllegalStateException("Haven death failed life reset or discarded configured ending");
            }
        } finally {
            rules.m_46176_(previous, world.m_7654_());
        }
        helper.m_177412_();
    }
}
