/*
 * Game test for PlayerStart.initialize. One fake player goes through a first start, a repeated
 * call, a reload followed by a death reset, a clone, saved data holding only thirst, and a start
 * with the kit rule off. From the first start on, the supply total must stay at 7, so the kit is
 * given once per character. Rules are switched to COOP with a custom start thirst inside try and
 * restored in finally.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class PlayerStartGameTests {
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Adds the three consumable types found by SurvivorInventory.count to any extra-equipment
     * stack flagged LastDaysStarter. After one start that is 4 consumables (two bandages) plus 3
     * clothing pieces, giving 7.
     */
    private static int supplies(FakePlayer player) {
        int total = 0;
        for (String id : new String[] {
                "drink_bottle_of_water", "food_heinz_beans", "med_bandage"
        }) {
            total += SurvivorInventory.count(player,
                    LDItems.ITEMS_BY_NAME.get(id).get());
        }
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing state"));
        for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
            if (data.getExtraStack(slot).m_41784_()
                    .m_128471_("LastDaysStarter")) {
                total += data.getExtraStack(slot).m_41613_();
            }
        }
        return total;
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_start")
    public static void initialStateAndOnceOnlySupplies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "NewSurvivor"));
        player.m_150110_().f_35937_ = false;
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing player data"));
        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.COOP);
            rules.m_46170_(LastDaysRules.START_THIRST)
                    .m_151489_(2000, server);
            // First start: thirst must follow the 2000 set above, and all 7 kit items must arrive.
            PlayerStart.initialize(player, data);
            require(data.lifeInitialized() && data.thirst() == 2000
                            && supplies(player) == 7,
                    "First start ignored settings or missing supplies");

            PlayerStart.initialize(player, data);
            require(supplies(player) == 7, "Repeated initialization duplicated supplies");

            // The data is round-tripped through save and load, reset with resetLife, then
            // initialized again. The marker must survive all of this, so the count stays at 7.
            LastDaysPlayerData saved = new LastDaysPlayerData();
            saved.load(data.save());
            require(saved.lifeInitialized(), "Reload lost starter marker");
            saved.resetLife(0, true, false);
            PlayerStart.initialize(player, saved);
            require(supplies(player) == 7, "Death farmed another starter kit");

            LastDaysPlayerData copy = new LastDaysPlayerData();
            copy.copyFrom(data);
            require(copy.lifeInitialized(), "Clone lost initialization marker");

            // This tag carries only thirst 1500. The check requires that loading it and calling
            // initialize neither overwrites the 1500 nor adds supplies.
            CompoundTag legacy = new CompoundTag();
            legacy.m_128405_("thirst", 1500);
            LastDaysPlayerData old = new LastDaysPlayerData();
            old.load(legacy);
            PlayerStart.initialize(player, old);
            require(old.thirst() == 1500 && supplies(player) == 7,
                    "Old character reset or given retroactive supplies");

            // With STARTER_KIT off, a fresh data object must still get thirst 2000 and
            // lifeInitialized, and the count must not rise above 7.
            rules.m_46170_(LastDaysRules.STARTER_KIT)
                    .m_46246_(false, server);
            LastDaysPlayerData disabled = new LastDaysPlayerData();
            PlayerStart.initialize(player, disabled);
            require(disabled.lifeInitialized() && disabled.thirst() == 2000
                            && supplies(player) == 7,
                    "Disabled kit changed character initialization");
        } finally {
            rules.m_46176_(previous, server);
        }
        helper.m_177412_();
    }
}
