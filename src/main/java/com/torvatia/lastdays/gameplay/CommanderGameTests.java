/*
 * Game tests that put a bandit commander through its combat and support rules on a live server
 * level. Each test wraps its body in a GameTestEntityChunks helper around relative position
 * (2,2,2). It keeps the prior game rules and rebuilds a flat area, recording every block state it
 * replaces. Checks run through require, and a finally path puts the rules and blocks back. The
 * first test covers a finite 60-round supply across reloads, saving and a disabling rule. The
 * second covers armory-gated spawning, capped support, a distant probe and a cooldown after death.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CommanderGameTests {
    /**
     * Every check in both tests ends here, so a failed condition throws, and the enclosing finally
     * or cleanup path still restores the world before the test fails.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_commander")
    public static void rifleFiniteAmmoReloadSavedGearAndPause(GameTestHelper helper) {
        // ammoReady is handed to runRegion as a callback, with the value 16 and the same feet
        // position that ammoReady itself computes.
        GameTestEntityChunks.runRegion(
                helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> ammoReady(helper));
    }

    private static void ammoReady(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // previous is held so the finally block can hand it back to rules after this test changes
        // the COOP preset and single rules.
        GameRules previous = rules.m_46202_();
        BlockPos feet = helper.m_177449_(new BlockPos(2, 2, 2));
        BanditCommanderEntity commander = LDEntityTypes.BANDIT_COMMANDER.get().m_20615_(world);
        Player victim = helper.m_246554_();
        HashMap<BlockPos, BlockState> blocks = new HashMap<>();
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            rules.m_46170_(LastDaysRules.COMBAT_HELICOPTERS).m_46246_(false, world.m_7654_());
            // The box is 12 by 7 by 5 (420 positions), and each old state goes into blocks before
            // it is overwritten. The layer at y -1 gets one block and the four layers above get
            // another.
            for (int x = -3; x <= 8; x++) for (int z = -3; z <= 3; z++) for (int y = -1; y <= 3; y++) {
                BlockPos pos = feet.m_7918_(x, y, z);
                blocks.put(pos, world.m_8055_(pos));
                world.m_7731_(pos, y == -1
                        ? net.minecraft.world.level.block.Blocks.f_50069_.m_49966_()
                        : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
            commander.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(),
                    feet.m_123343_() + 0.5, 0.0F, 0.0F);
            commander.initializeGear();
            // The victim's health is raised to 10000 so that 60 hits cannot kill it partway
            // through the loop.
            victim.m_21051_(Attributes.f_22276_).m_22100_(10000.0);
            victim.m_21153_(10000.0F);
            victim.m_6034_(commander.m_20185_() + 5.0, commander.m_20186_(), commander.m_20189_());
            // The starting loadout must show 160 health, 30 loaded rounds and the named rifle, and
            // the commander must refuse to trade.
            require(commander.m_21233_() == 160.0F && commander.ammunition() == 30
                    && commander.m_21205_().m_150930_(
                            LDItems.ITEMS_BY_NAME.get("weapon_ak74m").get())
                    && !commander.canTrade(victim), "Commander did not use its own finite rifle loadout");
            int fired = 0; int attempts = 0;
            // A failed shot is treated as an empty magazine. The commander is ticked 40 times with
            // m_21557_ set true, and then it must hold rounds again. Trace: 30 shots hit, attempt
            // 31 fails and reloads, and 30 more hits end the loop after 61 attempts, well under
            // the cap of 100.
            while (fired < 60 && attempts++ < 100) {
                // The victim field is reset before every shot so that each fireAt call is judged
                // on its own.
                victim.f_19802_ = 0;
                if (commander.fireAt(victim)) fired++; else {
                    commander.m_21557_(true);
                    for (int i = 0; i < 40; i++) commander.m_8119_();
                    commander.m_21557_(false);
                    require(commander.ammunition() > 0, "Reload failed before finite reserve was spent");
                }
            }
            // Once 60 rounds are spent, the commander must have none left, and one more shot must
            // fail. This proves the reserve is finite rather than refilled by reloads.
            require(fired == 60 && commander.ammunition() == 0 && !commander.fireAt(victim),
                    "Commander regenerated ammunition");
            // A fresh entity loads the spent commander's saved tag, and initializeGear is then
            // called deliberately. It must not restock a loaded commander.
            BanditCommanderEntity copy = LDEntityTypes.BANDIT_COMMANDER.get().m_20615_(world);
            copy.m_20258_(commander.m_20240_(new CompoundTag()));
            copy.initializeGear();
            require(copy.ammunition() == 0 && !copy.fireAt(victim),
                    "Saved commander reseeded weapon or magazines");
            copy.m_146870_();
            // Turning the COMMANDERS rule off and ticking once must set m_21525_ and stop further
            // firing.
            rules.m_46170_(LastDaysRules.COMMANDERS).m_46246_(false, world.m_7654_());
            commander.m_8119_();
            require(commander.m_21525_() && !commander.fireAt(victim),
                    "Disabled commander continued combat");
        } finally {
            // Cleanup removes the commander first, then writes back all 420 recorded states, and
            // finally restores the rules.
            commander.m_146870_();
            blocks.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            rules.m_46176_(previous, world.m_7654_());
        }
        // Success is reached only if no require threw.
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 240, m_177043_ = "lastdays_commander_support")
    public static void markedArmorySavedSupportCapAndCooldown(GameTestHelper helper) {
        // withRegion passes a release callback, and supportReady must run it exactly through
        // cleanup, either at once or after the deferred checks.
        GameTestEntityChunks.withRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 32,
                release -> supportReady(helper, release));
    }

    private static void supportReady(GameTestHelper helper, Runnable release) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        BossEncounters data = BossEncounters.get(world);
        // The encounter data is serialized up front so that cleanup can register a freshly loaded
        // copy under the same key.
        CompoundTag oldData = data.m_7176_(new CompoundTag());
        BlockPos feet = helper.m_177449_(new BlockPos(2, 2, 2));
        // origin lies 30 blocks toward negative x from feet, and point is origin plus 5 in z, that
        // is feet plus (-30, 0, 5).
        BlockPos origin = feet.m_7918_(-30, 0, 0);
        BlockPos point = origin.m_7918_(0, 0, 5);
        HashMap<BlockPos, net.minecraft.world.level.block.state.BlockState> blocks =
                new HashMap<>();
        ArrayList<Entity> made = new ArrayList<>();
        HashSet<UUID> ids = new HashSet<>();
        // ids records every entity that existed before the test, so cleanup can remove anything
        // that appeared afterwards, including entities the test did not spawn directly.
        for (Entity entity : world.m_8583_()) ids.add(entity.m_20148_());
        FakePlayer anchor = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "CommanderAnchor"));
        anchor.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        anchor.m_146884_(Vec3.m_82539_(origin));
        // Cleanup runs in this order: entities, blocks, saved data, rules, and release last, so
        // the region is let go only after the world has been restored.
        Runnable cleanup = () -> {
            for (Entity entity : world.m_8583_()) if (!ids.contains(entity.m_20148_())) made.add(entity);
            made.forEach(Entity::m_146870_);
            blocks.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            world.m_8895_().m_164855_("lastdays_boss_encounters",
                    BossEncounters.load(oldData));
            rules.m_46176_(previous, world.m_7654_());
            release.run();
        };
        // deferred records that the scheduled callback has taken over cleanup. If anything throws
        // before scheduling, the outer finally runs cleanup instead.
        boolean deferred = false;
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            rules.m_46170_(LastDaysRules.COMBAT_HELICOPTERS).m_46246_(false, world.m_7654_());
            // This box is 46 by 31 by 5 (7130 positions). It covers the wall at x -20 and the
            // chest at point, so their originals are restored too.
            for (int x = -30; x <= 15; x++) for (int z = -15; z <= 15; z++) for (int y = -1; y <= 3; y++) {
                BlockPos pos = feet.m_7918_(x, y, z); blocks.put(pos, world.m_8055_(pos));
                world.m_7731_(pos, y == -1
                        ? net.minecraft.world.level.block.Blocks.f_50069_.m_49966_()
                        : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
            // A wall three blocks high spans the full z width at x -20, between origin and feet.
            for (int z = -15; z <= 15; z++) for (int y = 0; y < 3; y++)
                world.m_7731_(feet.m_7918_(-20, y, z), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
            world.m_7731_(point, LDBlocks.BLOCKS_BY_NAME.get("block_military_chest").get().m_49966_(), 3);
            // An unmarked chest must not produce a commander. Only after markWorldContainer does
            // the same call return a boss.
            require(data.spawnCommanderAt(world, point, feet, anchor) == null,
                    "Personal armory spawned commander");
            ((StorageBlockEntity) world.m_7702_(point)).markWorldContainer();
            BanditCommanderEntity boss = data.spawnCommanderAt(world, point, feet, anchor);
            require(boss != null, "Hidden marked armory did not spawn commander"); made.add(boss);
            // Round-tripping the data through a tag must still know this site, so a second spawn
            // returns null.
            require(BossEncounters.load(data.m_7176_(new CompoundTag())).spawnCommanderAt(
                    world, point, feet, anchor) == null, "Saved site duplicated commander");

            // The roof at y 4 lies outside the first box, which stops at y 3, so its positions are
            // recorded separately.
            for (int x = -15; x <= 15; x++) for (int z = -15; z <= 15; z++) {
                BlockPos roof = feet.m_7918_(x, 4, z); blocks.put(roof, world.m_8055_(roof));
                world.m_7731_(roof, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
            }
            HumanNpc target = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world); target.m_21557_(true);
            target.m_21051_(Attributes.f_22276_).m_22100_(1000.0); target.m_21153_(1000.0F);
            target.m_7678_(feet.m_123341_() + 6.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0.0F, 0.0F);
            // Dropping the boss to 90 of 160 health and ticking it once must record a support
            // limit of 2 in its saved tag.
            world.m_7967_(target); made.add(target); boss.m_21153_(90.0F); boss.m_6710_(target);
            boss.m_8119_();
            CompoundTag saved = boss.m_20240_(new CompoundTag());
            require(saved.m_128451_("CommanderSupportLimit") == 2,
                    "Low health did not capture support allowance");
            BlockPos first = feet.m_7918_(0, 0, 3);
            require(boss.reinforceAt(first, anchor), "Valid hidden reinforcement did not spawn");
            // Two reinforcements succeed and a third fails, which leaves supportCount at exactly
            // the limit of 2.
            require(boss.reinforceAt(feet.m_7918_(0, 0, -3), anchor)
                    && !boss.reinforceAt(feet.m_7918_(2, 0, 3), anchor)
                    && boss.supportCount() == 2, "Support was not finite");
            BanditCommanderEntity copy = LDEntityTypes.BANDIT_COMMANDER.get().m_20615_(world);
            copy.m_20258_(boss.m_20240_(new CompoundTag()));
            require(copy.supportCount() == 2
                    && !copy.reinforceAt(feet.m_7918_(2, 0, 3), anchor),
                    "Reload replenished support"); copy.m_146870_();
            // The loaded-chunk count is compared before and after probing a position a million
            // blocks away, which must return null without loading anything.
            int chunks = world.m_7726_().m_8482_();
            require(NpcSpawning.supportAt(world, new BlockPos(1_000_000, 100, 1_000_000),
                    anchor, boss, 2) == null
                    && chunks == world.m_7726_().m_8482_(), "Support probe loaded distant chunks");
            Vec3 beginning = boss.m_20182_(); deferred = true;
            // After 60 ticks, the boss must have moved more than 1.0 by m_82557_ from beginning. A
            // 10000 kill by the anchor must grant 25 experience, and a new spawn at the same site
            // must be blocked by the cooldown.
            helper.m_177306_(60L, () -> {
                try {
                    require(boss.m_20182_().m_82557_(beginning) > 1.0,
                            "Commander never chose or moved to another position");
                    require(boss.m_6469_(world.m_269111_().m_269075_(anchor), 10000.0F),
                            "Commander did not die");
                    require(anchor.getCapability(LastDaysCapabilities.PLAYER_DATA)
                            .orElseThrow(() -> new IllegalStateException("No rank"))
                            .reputation().experience() == 25,
                            "Commander did not reward hostile natural kill");
                    require(data.spawnCommanderAt(world, point, feet.m_7918_(0, 0, 4), anchor)
                            == null, "Commander death bypassed cooldown");
                    helper.m_177412_();
                } finally { cleanup.run(); }
            });
        } finally { if (!deferred) cleanup.run(); }
    }
}
