/*
 * Game test of the thermal rules that mostly feeds hand-built ThermalSurvival.Environment values
 * to step, so each rule is checked on its own. It covers the wetness caps under rain with and
 * without clothing, drying and warming by fire, immersion overriding a raincoat and a nearby fire,
 * save and load including a legacy temperature value, clothing warmth by item and slot, fire
 * detection through open air versus a wall, the movement penalty and its removal when the
 * temperature rule is off, and the sync packet round trip. The same naked record carries its state
 * through several stages, so the order of these checks matters. The captured rules are restored in
 * finally.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.network.SyncLocalStatsPacket;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ThermalGameTests {
    /**
     * Throws IllegalStateException with the message on a false condition, which fails the test and
     * runs the finally block that restores rules.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * A single test that covers the thermal pipeline in sequence under the LOCAL rules preset.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_thermal"
    )
    public static void weatherClothingFireAndDisable(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        // Captured before both the LOCAL preset and the later temperature toggle, and restored in
        // finally.
        GameRules previous = rules.m_46202_();
        FakePlayer player = new FakePlayer(
                level,
                new GameProfile(UUID.randomUUID(), "ThermalTest")
        );
        player.m_150110_().f_35937_ = false;
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
        // Centres the player in structure cell (2, 2, 2); the fire and wall placed later are laid
        // out relative to this cell.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            // A hand-built storm record with no world sampling involved, so the results below
            // depend only on step and the clothing values.
            ThermalSurvival.Environment storm = new ThermalSurvival.Environment(
                    0.0F,
                    130,
                    true,
                    true,
                    false,
                    false,
                    false
            );
            LastDaysPlayerData naked = new LastDaysPlayerData();
            LastDaysPlayerData dressed = new LastDaysPlayerData();
            // 500 steps each: Clothing(0, 0) must reach exactly 100 wetness and -850 or colder,
            // while Clothing(480, 80) must stop at exactly 20 and stay warmer, so any change to
            // these caps breaks this check.
            for (int i = 0; i < 500; i++) {
                ThermalSurvival.step(
                        naked,
                        storm,
                        new ThermalSurvival.Clothing(0, 0)
                );
                ThermalSurvival.step(
                        dressed,
                        storm,
                        new ThermalSurvival.Clothing(480, 80)
                );
            }
            require(
                    naked.wetness() == 100 && dressed.wetness() == 20,
                    "Rain protection failed wetness cap"
            );
            require(
                    naked.temperature() <= -850
                            && dressed.temperature() > naked.temperature(),
                    "Insulation failed to reduce cold exposure"
            );

            // Differs from storm in three flags; 150 steps on the soaked, frozen naked record must
            // give exactly 0 wetness and 0 temperature, and coldBefore confirms the record started
            // below 0.
            ThermalSurvival.Environment heat = new ThermalSurvival.Environment(
                    0.0F,
                    130,
                    true,
                    false,
                    true,
                    false,
                    true
            );
            int coldBefore = naked.temperature();
            for (int i = 0; i < 150; i++) {
                ThermalSurvival.step(
                        naked,
                        heat,
                        new ThermalSurvival.Clothing(0, 0)
                );
            }
            require(
                    naked.wetness() == 0
                            && naked.temperature() == 0 && coldBefore < 0,
                    "Fire failed to dry and warm player"
            );

            // A single step with Clothing(0, 95) and the sixth component set must take wetness
            // straight back to 100; the message treats 95 as raincoat protection and this state as
            // immersion.
            ThermalSurvival.step(
                    naked,
                    new ThermalSurvival.Environment(
                            0.8F, 64, false, false, false, true, false
                    ),
                    new ThermalSurvival.Clothing(0, 95)
            );
            require(
                    naked.wetness() == 100,
                    "Raincoat prevented immersion wetness"
            );

            // Starting at -300 makes any warming visible; with the sixth component and the same
            // last flag heat used both set, one step must leave wetness at 100 and temperature
            // below -300, which the message describes as a fire failing to warm an immersed
            // player.
            LastDaysPlayerData submerged = new LastDaysPlayerData();
            submerged.setTemperature(-300);
            ThermalSurvival.step(
                    submerged,
                    new ThermalSurvival.Environment(
                            0.0F, 130, false, false, false, true, true
                    ),
                    new ThermalSurvival.Clothing(0, 0)
            );
            require(
                    submerged.wetness() == 100
                            && submerged.temperature() < -300,
                    "Nearby fire warmed an immersed player"
            );

            LastDaysPlayerData saved = new LastDaysPlayerData();
            // Saving and then loading into a fresh record must keep both wetness (100 after the
            // immersion step) and temperature.
            saved.load(naked.save());
            require(
                    saved.wetness() == naked.wetness()
                            && saved.temperature() == naked.temperature(),
                    "Thermal save lost state"
            );
            // A tag holding only temperature 3737, which the message calls a legacy placeholder,
            // must load as temperature 0 rather than as heat.
            CompoundTag legacy = new CompoundTag();
            legacy.m_128405_("temperature", 3_737);
            saved.load(legacy);
            require(
                    saved.temperature() == 0,
                    "Legacy placeholder temperature caused new heat injury"
            );

            LastDaysPlayerData outfit = new LastDaysPlayerData();
            // Warmth is compared in the first outwear slot: a t_shirt sets the baseline, then
            // down_jacket_blue replaces it in the same slot and must rate higher.
            int slot = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.OUTWEAR);
            outfit.setExtraStack(
                    slot,
                    new ItemStack(LDItems.ITEMS_BY_NAME.get("t_shirt").get())
            );
            int light = ThermalSurvival.clothing(outfit).warmth();
            outfit.setExtraStack(
                    slot,
                    new ItemStack(
                            LDItems.ITEMS_BY_NAME.get("down_jacket_blue").get()
                    )
            );
            require(
                    ThermalSurvival.clothing(outfit).warmth() > light,
                    "Registered winter jacket not warmer than shirt"
            );
            LastDaysPlayerData invalid = new LastDaysPlayerData();
            // The same jacket in the first headwear slot must give 0 warmth, so clothing must
            // ignore items placed in a slot of the wrong type.
            int head = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.HEADWEAR);
            invalid.setExtraStack(
                    head,
                    new ItemStack(
                            LDItems.ITEMS_BY_NAME.get("down_jacket_blue").get()
                    )
            );
            require(
                    ThermalSurvival.clothing(invalid).warmth() == 0,
                    "Incorrect equipment slot granted insulation"
            );

            // Clears a 3 by 3 vertical plane at z = 2 spanning x 2..4 and y 2..4, covering the
            // player's cell, the later wall column at x = 3 and the fire cell at x = 4.
            for (int x = 2; x <= 4; x++) {
                for (int y = 2; y <= 4; y++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, y, 2)), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            BlockPos firePos = h.m_177449_(new BlockPos(4, 2, 2));
            // A fire two blocks east of the player with open air between them must count as near.
            level.m_7731_(firePos, Blocks.f_50683_.m_49966_(), 3);
            require(
                    ThermalSurvival.nearFire(player),
                    "Visible native fire supplied no heat"
            );
            // Filling the x = 3 column at y 2..4 blocks the line between player and fire, so
            // nearFire must then return false.
            for (int y = 2; y <= 4; y++) {
                level.m_7731_(h.m_177449_(new BlockPos(3, y, 2)), Blocks.f_50069_.m_49966_(), 3);
            }
            require(
                    !ThermalSurvival.nearFire(player),
                    "Heat passed through a solid wall"
            );

            // update works on the player's own capability data rather than on a standalone record;
            // if that data is missing, the test fails right away.
            LastDaysPlayerData data = player.getCapability(
                            LastDaysCapabilities.PLAYER_DATA
                    )
                    .orElseThrow(
                            () -> new IllegalStateException("Missing data")
                    );
            // Deep cold with wetness 80, plus an unrelated effect with duration 200 and amplifier
            // 1, lets the disable step show that it clears thermal state but keeps other effects.
            data.setTemperature(-900);
            data.setWetness(80);
            player.m_7292_(
                    new MobEffectInstance(
                            MobEffects.f_19597_, 200, 1
                    )
            );
            // Current value of the movement attribute before update, used as the baseline for both
            // speed checks.
            double originalSpeed = player.m_21051_(
                    Attributes.f_22279_
            ).m_22135_();
            // With the rule on, update must push the attribute below the baseline.
            ThermalSurvival.update(player, data);
            require(
                    player.m_21051_(Attributes.f_22279_).m_22135_()
                            < originalSpeed,
                    "Cold did not affect movement"
            );
            // Turns the TEMPERATURE rule off in the live rules (restored from previous in
            // finally); the next update must bring the attribute back to within 1e-7 of the
            // baseline, zero temperature and wetness, and keep the unrelated effect.
            rules.m_46170_(
                    LastDaysRules.TEMPERATURE
            ).m_46246_(false, level.m_7654_());
            ThermalSurvival.update(player, data);
            require(
                    Math.abs(
                            player.m_21051_(
                                    Attributes.f_22279_
                            ).m_22135_()
                                    - originalSpeed
                    ) < 0.0000001D,
                    "Disabling temperature retained its movement penalty"
            );
            require(
                    data.temperature() == 0
                            && data.wetness() == 0
                            && player.m_21023_(MobEffects.f_19597_),
                    "Disabling temperature left state or removed unrelated effect"
            );

            FriendlyByteBuf buffer = new FriendlyByteBuf(
                    Unpooled.buffer()
            );
            try {
                // Round-trips a stats packet with -500 in its second component and 80 in its last,
                // which the message calls wetness; the check compares the decoded packet with the
                // original through equals.
                SyncLocalStatsPacket packet = new SyncLocalStatsPacket(
                        10,
                        -500,
                        0,
                        0,
                        false,
                        0,
                        0,
                        80
                );
                SyncLocalStatsPacket.encode(packet, buffer);
                require(
                        packet.equals(SyncLocalStatsPacket.decode(buffer)),
                        "Thermal sync lost wetness"
                );
            } finally {
                // Released in its own finally, so a failed comparison does not skip the release.
                buffer.release();
            }
        } finally {
            // Rules revert even on failure; success is reported after this, outside the try.
            rules.m_46176_(previous, level.m_7654_());
        }
        h.m_177412_();
    }
}
