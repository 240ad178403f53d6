/*
 * A game test sets up a bonfire and drives it through a fake player: lighting it while empty,
 * adding sticks, lighting it with a match, then burning fuel as overworld time moves. It checks
 * that remaining fuel survives a save and reload, that a span with the CAMPFIRE_FUEL rule off
 * burns nothing, that overfilling is refused and that an empty fire goes out. World time, the
 * lastdays_fire_clock saved data and all rules are snapshotted first and restored in the finally
 * block, which also clears the bonfire position.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime checks for campfire fuel burning on world time. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class FuelGameTests {
    /**
     * A failed check throws, which aborts the test and runs the restoring finally block.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_fuel")
    public static void fuelIgnitionPersistenceAndPause(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerLevel overworld = server.m_129783_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        ServerLevelData data = (ServerLevelData) overworld.m_6106_();
        long oldTime = overworld.m_46467_();
        // CampfireFuel.clock is called before lastdays_fire_clock is read and serialised into
        // oldClock, the copy that the finally block restores.
        CampfireFuel.clock(overworld);
        CompoundTag oldClock = overworld.m_8895_().m_164858_(
                CampfireFuel.Clock::load, "lastdays_fire_clock")
                .m_7176_(new CompoundTag());
        FakePlayer player = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "FuelTest"));
        player.m_150110_().f_35937_ = false;
        BlockPos pos = helper.m_177449_(new BlockPos(3, 2, 3));
        LegacyBonfireBlock fire = (LegacyBonfireBlock)
                LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get();
        // A hit at the block centre from above, reused for every use call.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
            level.m_7731_(pos, fire.m_49966_(), 3);
            LegacyModelBlockEntity block = (LegacyModelBlockEntity) level.m_7702_(pos);
            ItemStack match = new ItemStack(LDItems.ITEMS_BY_NAME.get("item_match").get());

            // A match used on an unfuelled fire must leave it unlit and the match at damage 0.
            player.m_21008_(InteractionHand.MAIN_HAND, match);
            fire.m_6227_(level.m_8055_(pos), level, pos, player,
                    InteractionHand.MAIN_HAND, hit);
            require(!level.m_8055_(pos).m_61143_(LegacyBonfireBlock.LIT)
                    && match.m_41773_() == 0, "Empty fire ignited or spent match");

            // Each stick adds 6000 ticks of fuel.
            ItemStack sticks = new ItemStack(Items.f_42398_, 2);
            player.m_21008_(InteractionHand.MAIN_HAND, sticks);
            fire.m_6227_(level.m_8055_(pos), level, pos, player,
                    InteractionHand.MAIN_HAND, hit);
            // One use takes only one of the two sticks, leaving 1 in the stack and 6000 fuel
            // ticks.
            require(sticks.m_41613_() == 1 && block.fuelTicks() == 6000,
                    "Fuel did not consume one item");

            // Once fuelled, the same match lights the fire and takes 1 damage.
            player.m_21008_(InteractionHand.MAIN_HAND, match);
            fire.m_6227_(level.m_8055_(pos), level, pos, player,
                    InteractionHand.MAIN_HAND, hit);
            require(level.m_8055_(pos).m_61143_(LegacyBonfireBlock.LIT)
                            && match.m_41773_() == 1,
                    "Fueled fire failed ignition");

            // 1200 world ticks past oldTime burn the fuel from 6000 down to 4800.
            data.m_6253_(oldTime + 1200L);
            block.tickFuel(level);
            require(block.fuelTicks() == 4800, "Fire did not burn on world time");
            // Saves and loads the block entity in place; 600 further ticks must then take 4800 to
            // 4200, so the reload must keep the remaining fuel.
            CompoundTag saved = block.m_187482_();
            block.m_142466_(saved);
            data.m_6253_(oldTime + 1800L);
            block.tickFuel(level);
            require(block.fuelTicks() == 4200, "Reload reset remaining burn time");

            // Time that passes while fuel is disabled must not burn the fire.
            CampfireFuel.clock(overworld);
            // The rule is off from oldTime + 1800 to + 3600, then on for 600 ticks up to + 4200.
            // The expected 3600 subtracts only those 600 ticks from 4200, so the 1800 disabled
            // ticks must not burn.
            rules.m_46170_(LastDaysRules.CAMPFIRE_FUEL).m_46246_(false, server);
            data.m_6253_(oldTime + 3600L);
            CampfireFuel.clock(overworld);
            rules.m_46170_(LastDaysRules.CAMPFIRE_FUEL).m_46246_(true, server);
            data.m_6253_(oldTime + 4200L);
            block.tickFuel(level);
            require(block.fuelTicks() == 3600, "Disabled fuel burned through paused time");

            // With 3600 ticks left, an addition of 72000 must be refused.
            require(!block.addFuel(72000),
                    "Overfilled fire accepted fuel");
            // 3600 more world ticks use up the remaining 3600, so fuel reaches 0 and the fire must
            // be unlit.
            data.m_6253_(oldTime + 7800L);
            block.tickFuel(level);
            require(block.fuelTicks() == 0
                            && !level.m_8055_(pos).m_61143_(LegacyBonfireBlock.LIT),
                    "Spent fire remained lit");

            // CampfireFuel.ticks must return 12000 and 18000 for the two item stacks; the test
            // reads this as proof that the fuel tags are loaded.
            require(CampfireFuel.ticks(new ItemStack(Items.f_42647_)) == 12000
                            && CampfireFuel.ticks(new ItemStack(
                            Items.f_41837_)) == 18000,
                    "Fuel tags not loaded");
        } finally {
            // Clears the bonfire, then restores world time, the fire clock under
            // lastdays_fire_clock (after calling m_77762_ on it) and all rules.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            data.m_6253_(oldTime);
            CampfireFuel.Clock restored = CampfireFuel.Clock.load(oldClock);
            restored.m_77762_();
            overworld.m_8895_().m_164855_("lastdays_fire_clock", restored);
            rules.m_46176_(previous, server);
        }
        // Reached only when every check passed and the restore has run.
        helper.m_177412_();
    }
}
