/*
 * Game tests for the bear hunting rules. The first checks rule defaults and presets, then
 * WildBears.hunts against age, spawn grace, game mode, settings authority, a save round-trip and
 * the master enable rule, restoring the rule snapshot in finally. The second builds a walled room
 * and adds a fake player and a polar bear to the world. Chained scheduled callbacks then check
 * that the bear targets, moves and bites, drops its hunt target when hunting is disabled, and
 * keeps a target gained through real damage. One shared cleanup restores blocks, rules and the
 * chunk region on every exit path.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WildBearGameTests {
    /**
     * Throwing makes the framework fail the test with this message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_bear_rules")
    public static void bearHuntSettingProtectsCubsAndSpawnGraceAndPersistsForAdministrators(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        MinecraftServer server = world.m_7654_();
        var rules = LastDaysRules.rules(world);
        var before = rules.m_46202_();
        PolarBear bear = EntityType.f_20514_.m_20615_(world);
        // The overridden check returns false for the guest and true for the admin, giving one
        // player without authority and one with it.
        FakePlayer guest = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "BearGuest")) {
            @Override public boolean m_20310_(int permissionLevel) { return false; }
        };
        FakePlayer admin = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "BearAdmin")) {
            @Override public boolean m_20310_(int permissionLevel) { return true; }
        };
        try {
            // A freshly built GameRules shows the defaults a world without saved values gets.
            require(new GameRules().m_46207_(LastDaysRules.AGGRESSIVE_BEARS)
                && new GameRules().m_46207_(LastDaysRules.AGGRESSIVE_WOLVES), "Missing/new rules did not default to hunting");
            for (var preset : LastDaysRules.Preset.values()) {
                require(WorldSettings.presetSnapshot(preset).m_128471_("aggressiveBears"), "Preset omitted bear hunting");
            }
            // Every preset snapshot enables bear hunting, so after COOP the baseline hunts and
            // each following step changes one condition.
            LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
            guest.m_143403_(GameType.SURVIVAL);
            LastDaysPlayerData data = guest.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("No data"));
            // Grace at zero gives the baseline; setting it to 100 later shows grace alone blocks
            // hunting.
            data.setSpawnGraceTicks(0);
            require(WildBears.hunts(bear, guest), "Adult bear did not hunt survivor");
            // -100 makes the bear a cub; 0 restores it to an adult.
            bear.m_146762_(-100);
            require(!WildBears.hunts(bear, guest), "Cub automatically hunted player");
            bear.m_146762_(0);
            data.setSpawnGraceTicks(100);
            require(!WildBears.hunts(bear, guest), "Bear ignored spawn grace");
            data.setSpawnGraceTicks(0);
            guest.m_143403_(GameType.CREATIVE);
            require(!WildBears.hunts(bear, guest), "Hunted creative");
            guest.m_143403_(GameType.SPECTATOR);
            require(!WildBears.hunts(bear, guest), "Hunted spectator");
            guest.m_143403_(GameType.SURVIVAL);
            // 0 from the guest and 2 from the admin must both be refused, covering authority and
            // value range; 0 from the admin must then succeed.
            require(!WorldSettings.apply(guest, "aggressiveBears", 0)
                && !WorldSettings.apply(admin, "aggressiveBears", 2), "Bear toggle bypassed authority/range");
            require(WorldSettings.apply(admin, "aggressiveBears", 0)
                && !WildBears.hunts(bear, guest), "Administrator could not disable hunt");
            // Round-trips the rules through NBT to check the disabled value is what gets saved.
            var saved = new GameRules(new Dynamic<>(NbtOps.f_128958_, rules.m_46163_()));
            require(!saved.m_46207_(LastDaysRules.AGGRESSIVE_BEARS), "Bear setting did not survive save");
            // With hunting re-enabled but the mod's enable rule off, the bear must still not hunt.
            rules.m_46170_(LastDaysRules.AGGRESSIVE_BEARS).m_46246_(true, server);
            rules.m_46170_(LastDaysRules.ENABLED).m_46246_(false, server);
            require(!WildBears.hunts(bear, guest), "Inactive mode changed neutral bears");
            helper.m_177412_();
        } finally {
            bear.m_146870_();
            rules.m_46176_(before, server);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_bear_native_attack")
    public static void nativeBearHuntsBitesStopsAndKeepsRealRetaliation(GameTestHelper helper) {
        // Keeps entity chunks around the origin loaded for the test; cleanup calls release to free
        // them.
        GameTestEntityChunks.withRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 32, 260, release -> {
        ServerLevel world = helper.m_177100_();
        MinecraftServer server = world.m_7654_();
        var rules = LastDaysRules.rules(world);
        var before = rules.m_46202_();
        var origin = helper.m_177449_(new BlockPos(2, 2, 2));
        var blocks = new HashMap<BlockPos, BlockState>();
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "BearSurvivor")) {
            @Override public boolean m_6673_(DamageSource source) { return false; }
        };
        PolarBear bear = EntityType.f_20514_.m_20615_(world);
        // The array lets the cleanup lambda see whether the player joined; deferred tells finally
        // whether the scheduled callbacks now own cleanup.
        boolean[] joined = {false};
        boolean deferred = false;
        // Removes the bear, removes the player only if added, restores every saved block and the
        // rule snapshot, then releases the region.
        var cleanup = (Runnable) () -> {
            bear.m_146870_();
            if (joined[0]) world.m_143261_(player, Entity.RemovalReason.DISCARDED);
            blocks.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            rules.m_46176_(before, server);
            release.run();
        };
        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
            rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, server);
            // Saves and replaces 14 by 11 by 6 positions (x -5 to 8, z -5 to 5, y -1 to 4): a
            // floor layer at y -1, walls on the x and z edges and a roof at y 4, with air inside.
            for (int x = -5; x <= 8; x++) for (int z = -5; z <= 5; z++) for (int y = -1; y <= 4; y++) {
                var pos = origin.m_7918_(x, y, z);
                blocks.put(pos, world.m_8055_(pos));
                boolean shell = x == -5 || x == 8 || Math.abs(z) == 5 || y == 4;
                world.m_7731_(pos, y == -1 ? Blocks.f_50440_.m_49966_()
                    : shell ? Blocks.f_50386_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            player.m_143403_(GameType.SURVIVAL);
            player.m_146884_(Vec3.m_82539_(origin.m_7918_(4, 0, 0)));
            // With 200 health and the invulnerability check overridden to false, the player
            // survives bites while any damage shows as health below 200.
            player.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
            player.m_21153_(200.0F);
            player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .ifPresent(data -> data.setSpawnGraceTicks(0));
            ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, player, 0, "f_8921_");
            world.m_8834_(player);
            joined[0] = true;
            bear.m_146884_(Vec3.m_82539_(origin));
            require(world.m_7967_(bear), "Bear did not enter native world");
            // From here the scheduled callbacks handle cleanup, so the outer finally skips it.
            deferred = true;
            // After 180 ticks the bear must target the player, be more than 1 block from its start
            // (squared distance over 1.0), and have lowered the player's health.
            helper.m_177306_(180L, () -> {
                try {
                    require(bear.m_5448_() == player && bear.m_20182_().m_82557_(Vec3.m_82539_(origin)) > 1.0D
                        && player.m_21223_() < 200.0F, "Native bear failed acquisition/walk/bite: target="
                        + bear.m_5448_() + " position=" + bear.m_20182_() + " health=" + player.m_21223_());
                    // Ten ticks after hunting is disabled, the managed player target must be gone.
                    rules.m_46170_(LastDaysRules.AGGRESSIVE_BEARS).m_46246_(false, server);
                    helper.m_177306_(10L, () -> {
                        try {
                            require(bear.m_5448_() == null,
                                "Disabling hunt retained managed player target");
                            // Damaging the bear as the player gives it an ordinary retaliation
                            // target.
                            require(bear.m_6469_(player.m_269291_().m_269075_(player), 1.0F),
                                "Could not exercise native retaliation");
                            helper.m_177306_(10L, () -> {
                                try {
                                    // maintainHunt runs with hunting disabled and must not clear a
                                    // target the bear gained by retaliation.
                                    WildBears.maintainHunt(bear);
                                    require(bear.m_5448_() == player,
                                        "Disabling hunt erased native retaliation");
                                    helper.m_177412_();
                                } finally {
                                    cleanup.run();
                                }
                            });
                        } catch (RuntimeException failure) {
                            // Each stage cleans up on its own failure and rethrows so the test
                            // fails with its message; on success the innermost finally cleans up.
                            cleanup.run();
                            throw failure;
                        }
                    });
                } catch (RuntimeException error) {
                    cleanup.run();
                    throw error;
                }
            });
        } finally {
            // Runs only when setup failed before the bear callback was scheduled.
            if (!deferred) cleanup.run();
        }
        });
    }
}
