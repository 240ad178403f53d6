/*
 * Game test checking that the VANILLA_HOSTILES rule blocks only automatic spawns of
 * minecraft-namespace monsters. It covers rules parsed without the rule's key, every preset,
 * permission and value checks in WorldSettings.apply, and Forge placement and finalize events. It
 * also covers the settings snapshot, a save round trip, and turning ENABLED off. In finally,
 * spawned mobs are removed and previous is handed back to m_46176_, so later tests see the rules
 * as they were.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Проверяет отключение только автоматических ванильных агрессивных мобов. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class VanillaHostileGameTests {
    /**
     * Throws so the test framework records the message. A passing run reaches m_177412_ at the end
     * of the try block.
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_vanilla_hostiles")
    public static void automaticThreatsRespectModePresetsAndPermissions(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        MinecraftServer server = world.m_7654_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        ArrayList<Mob> mobs = new ArrayList<>();
        // The two fake players differ only in their m_20310_ override: guest returns false for
        // every level and admin returns true. The guest is expected to be refused and the admin
        // accepted.
        FakePlayer guest = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "HostileGuest")) {
            @Override public boolean m_20310_(int level) { return false; }
        };
        FakePlayer admin = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "HostileAdmin")) {
            @Override public boolean m_20310_(int level) { return true; }
        };
        try {
            // Builds a tag from default rules, removes ldVanillaHostileSpawns and reparses it. The
            // rule must still read true, so a world saved without the key keeps vanilla spawning.
            CompoundTag oldTag = new GameRules().m_46163_();
            oldTag.m_128473_("ldVanillaHostileSpawns");
            GameRules oldRules = new GameRules(new Dynamic<>(NbtOps.f_128958_, oldTag));
            require(oldRules.m_46207_(LastDaysRules.VANILLA_HOSTILES),
                    "Missing new rule changed old-world spawning");

            // Every preset must turn Minecraft hostiles off while leaving INFECTED on.
            for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
                GameRules fresh = new GameRules();
                LastDaysRules.apply(fresh, preset);
                require(!fresh.m_46207_(LastDaysRules.VANILLA_HOSTILES)
                        && fresh.m_46207_(LastDaysRules.INFECTED), "Preset mixed automatic Minecraft threats with own infected");
            }
            LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
            // The guest's value 1 must be refused, and so must the admin's value 2, since it is
            // neither 0 nor 1.
            require(!WorldSettings.apply(guest, "vanillaHostiles", 1),
                    "Guest enabled Minecraft monsters");
            require(!WorldSettings.apply(admin, "vanillaHostiles", 2),
                    "Invalid boolean accepted");

            BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
            // f_20501_ under NATURAL and f_20558_ under SPAWNER must be denied. f_20557_ and the
            // mod's INFECTED type must pass, because denied only matches MONSTER types in the
            // minecraft namespace.
            require(!ForgeEventFactory.checkSpawnPlacements(EntityType.f_20501_, world,
                    MobSpawnType.NATURAL, pos, world.f_46441_, true),
                    "Real placement event allowed automatic zombie");
            require(!ForgeEventFactory.checkSpawnPlacements(EntityType.f_20558_, world,
                    MobSpawnType.SPAWNER, pos, world.f_46441_, true),
                    "Spawner bypassed automatic threat rule");
            require(ForgeEventFactory.checkSpawnPlacements(EntityType.f_20557_, world,
                    MobSpawnType.NATURAL, pos, world.f_46441_, true), "Passive animal suppressed");
            require(ForgeEventFactory.checkSpawnPlacements(LDEntityTypes.INFECTED.get(), world,
                    MobSpawnType.NATURAL, pos, world.f_46441_, true), "Own infected suppressed");

            // These reasons lie outside AUTOMATIC, so denied must return false for each of them,
            // even for a type that NATURAL would deny.
            for (MobSpawnType reason : new MobSpawnType[] {MobSpawnType.SPAWN_EGG,
                    MobSpawnType.COMMAND, MobSpawnType.DISPENSER, MobSpawnType.MOB_SUMMONED,
                    MobSpawnType.CONVERSION}) {
                require(!VanillaHostileSpawning.denied(EntityType.f_20501_, world, reason),
                        "Explicit spawn/conversion suppressed: " + reason);
            }
            // The phantom is added to mobs before any check, so finally removes it even if a
            // require throws. After onFinalizeSpawn it must be marked cancelled, and m_7967_ must
            // return false.
            Phantom phantom = EntityType.f_20509_.m_20615_(world);
            mobs.add(phantom);
            phantom.m_146884_(Vec3.m_82512_(pos));
            ForgeEventFactory.onFinalizeSpawn(phantom, world, world.m_6436_(pos),
                    MobSpawnType.NATURAL, null, null);
            require(phantom.isSpawnCancelled() && !world.m_7967_(phantom),
                    "Finalize-only automatic spawn entered world");

            // Once the admin sets 1, the snapshot must report true and placement must be allowed.
            // Reparsing the saved tag then checks that the value persists.
            require(WorldSettings.apply(admin, "vanillaHostiles", 1)
                    && WorldSettings.snapshot(admin).m_128471_("vanillaHostiles"),
                    "Authorized setting/snapshot missing");
            require(ForgeEventFactory.checkSpawnPlacements(EntityType.f_20501_, world,
                    MobSpawnType.NATURAL, pos, world.f_46441_, true),
                    "Enabled rule still suppresses Minecraft threats");
            GameRules saved = new GameRules(new Dynamic<>(NbtOps.f_128958_, rules.m_46163_()));
            require(saved.m_46207_(LastDaysRules.VANILLA_HOSTILES), "Explicit setting lost after save");

            // With the hostile rule back at 0 and ENABLED off, placement must still succeed, since
            // denied returns false whenever LastDaysRules.enabled is false.
            WorldSettings.apply(admin, "vanillaHostiles", 0);
            rules.m_46170_(LastDaysRules.ENABLED).m_46246_(false, server);
            require(ForgeEventFactory.checkSpawnPlacements(EntityType.f_20501_, world,
                    MobSpawnType.NATURAL, pos, world.f_46441_, true),
                    "Installed inactive mode changed ordinary Minecraft");
            helper.m_177412_();
        } finally {
            mobs.forEach(Entity::m_146870_);
            rules.m_46176_(previous, server);
        }
    }
}
