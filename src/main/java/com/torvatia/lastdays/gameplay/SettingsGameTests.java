/*
 * Checks the world settings path from the permission and range checks in WorldSettings.apply,
 * through the snapshot tag it returns and the rules saved as NBT, to the lastdays set command and
 * the settings packets. It also covers WorldDefaults.initialize on new and existing worlds, the
 * rule values each Preset writes, and the client settings cache. The guest and admin fake players
 * differ only in their permission override. Most steps edit the live rules of the test level one
 * after another, so later expectations such as thirstRate 4 depend on the preset switch made
 * earlier. The finally block restores the rules copied at the start and clears the client cache.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.gameplay.LastDaysRules.Preset;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.SyncSettingsPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Dynamic;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SettingsGameTests {
    /**
     * Throws at the first failed check; the finally block below still restores rules and the
     * client cache.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Runs as a single sequence of checks, so a failure aborts every step after it.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_settings")
    public static void permissionRangesAndSnapshots(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        // Overrides the permission level check to refuse every level, so anything gated on
        // permission is denied for this player.
        FakePlayer guest = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SettingsGuest")) {
            @Override
            public boolean m_20310_(int value) {
                return false;
            }
        };
        // The same override grants every level, so only value ranges and action names can make
        // this player's requests fail.
        FakePlayer admin = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SettingsAdmin")) {
            @Override
            public boolean m_20310_(int value) {
                return true;
            }
        };
        try {
            // Baseline for the early checks: the loot radius of 48 and fire spread off asserted
            // below come from this preset.
            LastDaysRules.apply(server, Preset.SERVER);
            require(!WorldSettings.apply(guest, "virus", 0)
                            && !WorldSettings.apply(guest, "virusChance", 0),
                    "Guest disabled infection");
            // Permission does not bypass ranges: 9 virus minutes and a chance of 101 are both
            // refused.
            require(!WorldSettings.apply(admin, "virusMinutes", 9)
                            && !WorldSettings.apply(admin, "virusChance", 101),
                    "Invalid virus settings accepted");
            // Zero is a valid chance and must reach the snapshot exactly, not be treated as unset.
            require(WorldSettings.apply(admin, "virusChance", 0)
                            && WorldSettings.snapshot(admin).m_128451_("virusChance") == 0,
                    "Zero bite chance was not applied");
            require(!WorldSettings.apply(guest, "rareLootMinutes", 1),
                    "Guest changed rare supply renewal");
            // Category intervals refuse -1 and 10081 before the valid 120 is applied.
            require(!WorldSettings.apply(admin, "medicalLootMinutes", -1)
                            && !WorldSettings.apply(admin, "rareLootMinutes", 10081),
                    "Invalid category interval accepted");
            require(WorldSettings.apply(admin, "medicalLootMinutes", 120)
                            && WorldSettings.snapshot(admin).m_128451_("medicalLootMinutes") == 120,
                    "Category setting did not reach snapshot");
            // Serialises the live rules to NBT and rebuilds a fresh GameRules from that tag,
            // showing the custom rule survives saving with the world.
            GameRules categorySaved = new GameRules(new Dynamic<>(NbtOps.f_128958_, rules.m_46163_()));
            require(categorySaved.m_46215_(LastDaysRules.MEDICAL_LOOT_MINUTES) == 120,
                    "Category timer lost on rule save");
            // CanEdit in a snapshot follows the requesting player's permission, so a guest's copy
            // must report false.
            require(!WorldSettings.snapshot(guest).m_128471_("CanEdit"),
                    "Guest granted editing authority");
            // The refused change must also leave destruction off in the live rules.
            require(!WorldSettings.apply(guest, "destruction", 1)
                    && !LastDaysRules.destruction(level), "Guest changed world rules");
            require(WorldSettings.snapshot(admin).m_128471_("CanEdit"),
                    "Admin denied editing authority");
            // Radius 7 is refused and the rule keeps the preset's 48.
            require(!WorldSettings.apply(admin, "lootRadius", 7)
                    && rules.m_46215_(LastDaysRules.LOOT_RADIUS) == 48,
                    "Out of range radius accepted");
            // Under the SERVER preset even an admin cannot turn fire on; the vanilla rule checked
            // here must stay false.
            require(!WorldSettings.apply(admin, "fire", 1)
                    && !rules.m_46207_(GameRules.f_46131_), "Protected map allowed fire spread");
            // Boolean settings take only 0 or 1, so 2 is refused.
            require(!WorldSettings.apply(admin, "pvp", 2),
                    "Invalid boolean accepted");
            // Unknown setting names and out-of-range preset index 20 are refused.
            require(!WorldSettings.apply(admin, "unknown", 1)
                            && !WorldSettings.apply(admin, "preset", 20),
                    "Unknown action accepted");
            require(WorldSettings.apply(admin, "thirstRate", 10)
                            && rules.m_46215_(LastDaysRules.THIRST_RATE) == 10,
                    "Valid integer setting ignored");
            require(WorldSettings.apply(admin, "pvp", 0)
                            && !rules.m_46207_(LastDaysRules.PVP),
                    "Valid boolean setting ignored");
            // Index 0 selects a preset with destruction on and loot minutes 0, the values the loop
            // below expects only from LOCAL.
            require(WorldSettings.apply(admin, "preset", 0)
                            && LastDaysRules.destruction(level)
                            && rules.m_46215_(LastDaysRules.LOOT_MINUTES) == 0,
                    "Preset selection ignored");
            require(!WorldSettings.apply(guest, "sleepPercent", 50),
                    "Guest changed shared night rules");
            // The editor refuses 0 and 101 even though the native rule itself can hold 101, as the
            // next steps show.
            require(!WorldSettings.apply(admin, "sleepPercent", 0)
                            && !WorldSettings.apply(admin, "sleepPercent", 101),
                    "Invalid sleeping threshold accepted");
            require(WorldSettings.apply(admin, "sleepPercent", 50)
                            && rules.m_46215_(GameRules.f_151486_) == 50
                            && WorldSettings.snapshot(admin).m_128451_("sleepPercent") == 50,
                    "Sleeping setting differs from native rule");
            GameRules sleepingSaved = new GameRules(new Dynamic<>(NbtOps.f_128958_, rules.m_46163_()));
            require(sleepingSaved.m_46215_(GameRules.f_151486_) == 50,
                    "Sleeping threshold lost on save");
            ((GameRules.IntegerValue) (Object) rules.m_46170_(GameRules.f_151486_))
                    .m_151489_(101, server);
            require(WorldSettings.snapshot(admin).m_128451_("sleepPercent") == 101,
                    "Editor hides vanilla sleeping rule outside editor range");
            // Restores 100, the value every preset uses, before the command checks.
            require(WorldSettings.apply(admin, "sleepPercent", 100),
                    "Sleeping threshold could not be restored");

            // Command source built from the admin at permission level 2.
            CommandSourceStack commandSource = admin.m_20203_().m_81325_(2).m_81324_();
            // The command result is 1 on success; the same command from a level 0 source must
            // return 0 and leave the rule at 50.
            require(server.m_129892_().m_230957_(commandSource,
                            "lastdays set sleepPercent 50") == 1
                            && rules.m_46215_(GameRules.f_151486_) == 50,
                    "Sleeping command ignored native rule");
            require(server.m_129892_().m_230957_(commandSource.m_81325_(0),
                            "lastdays set sleepPercent 100") == 0
                            && rules.m_46215_(GameRules.f_151486_) == 50,
                    "Unauthorized command changed shared night");
            // Setting a value to 0 must still report success (1) rather than having the zero read
            // as failure.
            require(server.m_129892_().m_230957_(commandSource,
                            "lastdays set lootMinutes 0") == 1
                            && rules.m_46215_(LastDaysRules.LOOT_MINUTES) == 0,
                    "Zero setting reported command failure");
            require(WorldSettings.apply(admin, "sleepPercent", 100),
                    "Command test could not restore night rules");

            // Snapshot now reflects the preset chosen by index 0: thirstRate 4 and destruction on,
            // with the admin still allowed to edit.
            CompoundTag snapshot = WorldSettings.snapshot(admin);
            require(snapshot.m_128451_("thirstRate") == 4
                            && snapshot.m_128471_("destruction")
                            && snapshot.m_128471_("CanEdit"),
                    "Snapshot differs from active rules");
            GameRules saved = new GameRules(new Dynamic<>(NbtOps.f_128958_, rules.m_46163_()));
            require(saved.m_46207_(LastDaysRules.DESTRUCTION)
                            && saved.m_46215_(LastDaysRules.THIRST_RATE) == 4,
                    "UI settings failed world persistence");
            // Both packets are encoded and decoded through one buffer, each decode reading what
            // the matching encode just wrote; the buffer is released even if a check throws.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                ChangeSettingPacket request = new ChangeSettingPacket("thirstRate", 7);
                ChangeSettingPacket.encode(request, buffer);
                require(request.equals(ChangeSettingPacket.decode(buffer)), "Setting request lost data");
                SyncSettingsPacket response = new SyncSettingsPacket(snapshot);
                SyncSettingsPacket.encode(response, buffer);
                require(response.equals(SyncSettingsPacket.decode(buffer)), "Settings snapshot packet lost data");
            } finally {
                buffer.release();
            }

            GameRules freshServerRules = new GameRules();
            GameRules freshPnwLocal = new GameRules();
            // Arguments are the rules, a time-like value (0L for the fresh worlds here, 4000L for
            // the existing ones), the dedicated flag, the requested preset and whether Last Days
            // terrain was chosen. Even with OFF, a local world on Last Days terrain must come out
            // enabled and infected, with destruction on and vanilla hostiles off.
            require(WorldDefaults.initialize(
                            freshPnwLocal, 0L, false, WorldDefaults.InitialPreset.OFF, true)
                            && freshPnwLocal.m_46207_(LastDaysRules.ENABLED)
                            && freshPnwLocal.m_46207_(LastDaysRules.INFECTED)
                            && !freshPnwLocal.m_46207_(LastDaysRules.VANILLA_HOSTILES)
                            && freshPnwLocal.m_46207_(LastDaysRules.DESTRUCTION),
                    "Choosing Last Days terrain silently created ordinary Minecraft gameplay");
            GameRules freshPnwServer = new GameRules();
            // AUTO on a dedicated server with Last Days terrain must give the server values:
            // enabled, destruction off, vanilla hostiles off.
            require(WorldDefaults.initialize(
                            freshPnwServer, 0L, true, WorldDefaults.InitialPreset.AUTO, true)
                            && freshPnwServer.m_46207_(LastDaysRules.ENABLED)
                            && !freshPnwServer.m_46207_(LastDaysRules.DESTRUCTION)
                            && !freshPnwServer.m_46207_(LastDaysRules.VANILLA_HOSTILES),
                    "Automatic PNW dedicated default did not enable the server survival preset");
            // Without Last Days terrain, AUTO leaves the mod disabled for both local and dedicated
            // worlds.
            for (boolean dedicated : new boolean[]{false, true}) {
                GameRules ordinary = new GameRules();
                WorldDefaults.initialize(ordinary, 0L, dedicated,
                        WorldDefaults.InitialPreset.AUTO, false);
                require(!ordinary.m_46207_(LastDaysRules.ENABLED),
                        "Automatic Last Days preset changed an ordinary Minecraft world");
            }
            // Unlike the local OFF case above, an explicit OFF on a dedicated server keeps the mod
            // disabled.
            GameRules explicitOff = new GameRules();
            WorldDefaults.initialize(explicitOff, 0L, true,
                    WorldDefaults.InitialPreset.OFF, true);
            require(!explicitOff.m_46207_(LastDaysRules.ENABLED),
                    "Explicit dedicated OFF was ignored");
            // With 4000L the world counts as existing, so AUTO must not enable anything.
            GameRules oldPnw = new GameRules();
            WorldDefaults.initialize(oldPnw, 4000L, false,
                    WorldDefaults.InitialPreset.AUTO, true);
            require(!oldPnw.m_46207_(LastDaysRules.ENABLED),
                    "Existing PNW world was silently reconfigured");
            require(WorldDefaults.initialize(freshServerRules, 0L, true,
                            WorldDefaults.InitialPreset.SERVER)
                            && freshServerRules.m_46207_(LastDaysRules.ENABLED)
                            && !freshServerRules.m_46207_(LastDaysRules.DESTRUCTION),
                    "Fresh server ignored configured defaults");
            ((GameRules.BooleanValue) (Object) freshServerRules.m_46170_(LastDaysRules.PVP))
                    .m_46246_(false, null);
            require(!WorldDefaults.initialize(freshServerRules, 0L, true,
                            WorldDefaults.InitialPreset.HARDCORE)
                            && !freshServerRules.m_46207_(LastDaysRules.PVP),
                    "Restart replaced saved settings");
            // An existing world's custom thirst rate of 17 and its disabled state must both
            // survive initialize.
            GameRules oldServerRules = new GameRules();
            ((GameRules.IntegerValue) (Object) oldServerRules.m_46170_(LastDaysRules.THIRST_RATE))
                    .m_151489_(17, null);
            WorldDefaults.initialize(oldServerRules, 4000L, true,
                    WorldDefaults.InitialPreset.SERVER);
            require(!oldServerRules.m_46207_(LastDaysRules.ENABLED)
                            && oldServerRules.m_46215_(LastDaysRules.THIRST_RATE) == 17,
                    "Existing world overwritten by defaults");
            // Works on a copy of the starting rules, so applying a preset here needs no running
            // server and leaves the live rules alone.
            GameRules creationRules = previous.m_46202_();
            LastDaysRules.apply(creationRules, Preset.COOP);
            require(creationRules.m_46207_(LastDaysRules.ENABLED)
                            && !creationRules.m_46207_(LastDaysRules.DESTRUCTION)
                            && !creationRules.m_46207_(LastDaysRules.PVP),
                    "New-world preset not applied without running server");
            // Once a preset was chosen at creation, initialize must return false and not replace
            // it with HARDCORE.
            require(!WorldDefaults.initialize(creationRules, 0L, true,
                            WorldDefaults.InitialPreset.HARDCORE)
                            && !creationRules.m_46207_(LastDaysRules.PVP),
                    "Defaults replaced explicit creation preset");
            GameRules creationSaved = new GameRules(new Dynamic<>(
                    NbtOps.f_128958_, creationRules.m_46163_()));
            require(creationSaved.m_46207_(LastDaysRules.ENABLED)
                            && !creationSaved.m_46207_(LastDaysRules.DESTRUCTION),
                    "Creation preset failed saved game rules");
            // For every preset: LOCAL is the only one with destruction, building and the two
            // vanilla protection rules on; loot minutes are 0 for LOCAL and 45 otherwise; medical
            // 90, rare 180 and sleep 100 everywhere; PvP only for SERVER and HARDCORE; thirst rate
            // 6 for HARDCORE and 4 otherwise.
            for (Preset preset : Preset.values()) {
                GameRules presetRules = new GameRules();
                LastDaysRules.apply(presetRules, preset);
                boolean local = preset == Preset.LOCAL;
                require(presetRules.m_46207_(LastDaysRules.DESTRUCTION) == local
                        && presetRules.m_46207_(LastDaysRules.BUILDING) == local
                        && presetRules.m_46207_(GameRules.f_46132_) == local
                        && presetRules.m_46207_(GameRules.f_46131_) == local,
                        "Preset world protection inconsistent: " + preset);
                require(presetRules.m_46215_(LastDaysRules.LOOT_MINUTES)
                                == (local ? 0 : 45),
                        "Multiplayer supplies are finite: " + preset);
                require(presetRules.m_46215_(LastDaysRules.MEDICAL_LOOT_MINUTES) == 90
                                && presetRules.m_46215_(LastDaysRules.RARE_LOOT_MINUTES) == 180,
                        "Preset failed category intervals: " + preset);
                require(presetRules.m_46215_(GameRules.f_151486_) == 100,
                        "Preset unexpectedly skips night for other players");
                require(presetRules.m_46207_(LastDaysRules.PVP)
                                == (preset == Preset.SERVER || preset == Preset.HARDCORE),
                        "Preset PvP inconsistent: " + preset);
                require(presetRules.m_46215_(LastDaysRules.THIRST_RATE)
                                == (preset == Preset.HARDCORE ? 6 : 4),
                        "Preset difficulty inconsistent: " + preset);
            }

            // The snapshot from the index 0 preset must match LOCAL, while copies differing only
            // in foodRate, sleepPercent or rareLootMinutes must not.
            ClientWorldSettings.update(snapshot);
            require(ClientWorldSettings.matchesPreset(Preset.LOCAL),
                    "Preset confirmation rejected matching rules");
            // Each variant starts from a fresh copy so only one value differs from the snapshot.
            CompoundTag custom = snapshot.m_6426_();
            custom.m_128405_("foodRate", 50);
            ClientWorldSettings.update(custom);
            require(!ClientWorldSettings.matchesPreset(Preset.LOCAL),
                    "Preset confirmation ignored differing food rules");
            custom = snapshot.m_6426_();
            custom.m_128405_("sleepPercent", 50);
            ClientWorldSettings.update(custom);
            require(!ClientWorldSettings.matchesPreset(Preset.LOCAL),
                    "LAN confirmation ignored shared night settings");
            custom = snapshot.m_6426_();
            custom.m_128405_("rareLootMinutes", 60);
            ClientWorldSettings.update(custom);
            require(!ClientWorldSettings.matchesPreset(Preset.LOCAL),
                    "LAN confirmation ignored rare loot settings");
            // Changing the tag after update must not reach the cache, so the cache has to hold its
            // own values.
            ClientWorldSettings.update(snapshot);
            snapshot.m_128405_("thirstRate", 999);
            require(ClientWorldSettings.integer("thirstRate") == 4,
                    "Client snapshot retained mutable packet reference");
            // Clearing must drop both the received flag and edit permission, as happens when
            // leaving a server.
            ClientWorldSettings.clear();
            require(!ClientWorldSettings.received() && !ClientWorldSettings.canEdit(),
                    "Leaving server retained permissions");
        } finally {
            // Restores the starting rules and clears the client cache even when a check failed.
            rules.m_46176_(previous, server);
            ClientWorldSettings.clear();
        }
        // Reached only when no check threw, after the finally block has restored the world.
        helper.m_177412_();
    }
}
