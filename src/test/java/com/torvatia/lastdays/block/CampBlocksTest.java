/*
 * Exercises the mod's camp blocks in a running server through the TestPlayers helpers: a bonfire's
 * fuel and lighting, a tent's sleeping, respawn and storage, a chair's seat entity and a
 * lamppost's light block. Each test joins a named player at its own x coordinate, puts a block
 * beside it with set or a held block item, and drives it with use calls and "tick N" runs on the
 * HostStart, reading chat lines back from the next run. Tests that change the world's time, a rule
 * or a player flag put them back in try-with-resources or finally blocks, because the world and
 * its players carry over into the tests that follow.
 */
package com.torvatia.lastdays.block;

import static com.torvatia.lastdays.TestPlayers.item;
import static com.torvatia.lastdays.TestPlayers.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.block.entity.TentBlockEntity;
import com.torvatia.lastdays.entity.ChairSeatEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.TentExit;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.registry.LDBlocks;
import example.HostStart;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CampBlocksTest {
    // The named block set into the world one step in front of the player.
    static BlockPos set(ServerPlayer player, String id) {
        // The offset is one step along +z at the player's own height, so the block stands right
        // beside the player and within reach of use.
        BlockPos pos = player.m_20183_().m_7918_(0, 0, 1);
        player.m_284548_().m_7731_(pos, LDBlocks.BLOCKS_BY_NAME.get(id).get().m_49966_(), 3);
        return pos;
    }

    /**
     * Returns the same stack object it put in the main hand, so the test can watch its count or
     * damage change as uses consume it.
     */
    private static ItemStack hold(ServerPlayer player, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /**
     * Reads LIT from whatever state is at pos, so it only means something while pos still holds
     * the bonfire.
     */
    private static boolean lit(ServerPlayer player, BlockPos pos) { return player.m_284548_().m_8055_(pos).m_61143_(LegacyBonfireBlock.LIT); }

    @Test
    void bonfireTakesFuelIsLitByAMatchAndGoesOutWhenItsFuelHasBurnt() throws Exception {
        HostStart start = TestPlayers.start();
        ServerPlayer player = TestPlayers.join("Stoker", 800, 0);
        BlockPos pos = set(player, "block_bonfire");
        LegacyModelBlockEntity fire = (LegacyModelBlockEntity) player.m_284548_().m_7702_(pos);
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            // Two rags go in hand, and the single use below should move exactly one of them into
            // the fire.
            ItemStack rags = hold(player, item("item_rag").m_255036_(2));
            // An empty tick clears earlier chat, so the next run returns only the fuel message.
            start.run("tick 0");
            use(player, pos);
            assertEquals(List.of("[Stoker] Топливо: 1 мин."), start.run("tick 0"));
            // One rag is worth 600 ticks of fuel.
            assertEquals(600, fire.fuelTicks());
            assertEquals(1, rags.m_41613_());
            ItemStack match = hold(player, item("item_match"));
            use(player, pos);
            assertTrue(lit(player, pos));
            assertEquals(1, match.m_41773_());
            start.run("tick 100");
            // 100 ticks burn 600 down to 500, and the delta of 2 allows for a tick either way
            // around the use.
            assertEquals(500, fire.fuelTicks(), 2);
            assertTrue(lit(player, pos));
            // 100 + 510 = 610 ticks have now passed, more than the 600 the rag gave, so the fire
            // must be out and its fuel must stop at 0.
            start.run("tick 510");
            assertFalse(lit(player, pos), "the fire outlived its fuel");
            assertEquals(0, fire.fuelTicks());
        }
    }

    @Test
    void bonfireWantsFuelBeforeAMatchAndHasRoomForTwelveSticks() throws Exception {
        HostStart start = TestPlayers.start();
        ServerPlayer player = TestPlayers.join("Kindler", 820, 0);
        BlockPos pos = set(player, "block_bonfire");
        LegacyModelBlockEntity fire = (LegacyModelBlockEntity) player.m_284548_().m_7702_(pos);
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            ItemStack match = hold(player, item("item_match"));
            start.run("tick 0");
            use(player, pos);
            // With the rule on, a match on an empty bonfire gets this refusal, leaves the fire
            // unlit and takes no damage.
            assertEquals(List.of("[Kindler] Сначала добавьте топливо."), start.run("tick 0"));
            assertFalse(lit(player, pos));
            assertEquals(0, match.m_41773_());
            ItemStack sticks = hold(player, new ItemStack(Items.f_42398_, 13));
            // With 13 uses of a 13-item stack, 12 are taken at 72_000 / 12 = 6_000 ticks each. The
            // 13th is refused with the no-room message, which leaves 1 in hand.
            for (int i = 0; i < 13; i++) use(player, pos);
            assertEquals(72_000, fire.fuelTicks());
            assertEquals(1, sticks.m_41613_());
            assertTrue(start.run("tick 0").contains("[Kindler] Для этого топлива не хватает места в костре."));
        }
        // Closing mode has switched the ENABLED rule back off, so from here a fresh match toggles
        // the fuelled fire on with one use and off with the next.
        hold(player, item("item_match"));
        use(player, pos);
        assertTrue(lit(player, pos), "without the mode a match lights the fire by itself");
        use(player, pos);
        assertFalse(lit(player, pos), "a second match did not put the fire out");
    }

    @Test
    void tentSleepSetsTheRespawnPointAndAPlainUseOpensItsStorage() throws Exception {
        HostStart start = TestPlayers.start();
        ServerPlayer sleeper = TestPlayers.join("Sleeper", 840, 0), latecomer = TestPlayers.join("Latecomer", 841, 0);
        ServerLevel level = sleeper.m_284548_();
        BlockPos pos = set(sleeper, "block_tent");
        // A 13 by 13 stone floor (offsets -6 to 6) one level below the tent gives the tent and the
        // respawn search solid ground.
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-6, -1, -6), pos.m_7918_(6, -1, 6))) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        // The time is saved so that finally can restore it for later tests.
        long day = level.m_46468_();
        // At 13_000 the sleep use succeeds; at 1_000, further down, it fails with sleep_failed.
        level.m_8615_(13_000L);
        try {
            // A sneaking use sleeps in the tent, while the plain use after finally opens its
            // storage.
            sleeper.m_20260_(true);
            use(sleeper, pos);
            assertTrue(sleeper.m_5803_());
            // The tent's own position becomes the sleeper's respawn position.
            assertEquals(pos, sleeper.m_8961_());
            assertTrue(level.m_8055_(pos).m_61143_(LegacyTentBlock.OCCUPIED));
            latecomer.m_20260_(true);
            start.run("tick 0");
            use(latecomer, pos);
            // A second sleeper is refused while OCCUPIED is set.
            assertEquals(List.of("[Latecomer] В палатке уже спят."), start.run("tick 0"));
            assertFalse(latecomer.m_5803_());
            // Waking the sleeper must clear OCCUPIED so the tent can be used again.
            sleeper.m_6145_(true, false);
            assertFalse(level.m_8055_(pos).m_61143_(LegacyTentBlock.OCCUPIED));
            // The respawn spot is worked out from the tent block through the player respawn
            // lookup, and a player-sized box placed there must not collide with anything.
            Vec3 respawn = Player.m_36130_(level, pos, 0F, false, true).orElseThrow();
            assertTrue(level.m_45772_(EntityType.f_20532_.m_20680_().m_20393_(respawn)), "the respawn spot is inside something");
            level.m_8615_(1_000L);
            use(latecomer, pos);
            assertEquals(List.of("[Latecomer] " + Component.m_237115_("block.lastdays.block_tent.sleep_failed").getString()), start.run("tick 0"));
            assertFalse(latecomer.m_5803_());
        } finally {
            level.m_8615_(day);
            sleeper.m_20260_(false);
            latecomer.m_20260_(false);
        }
        // Once the flags are cleared, a plain use opens the tent's storage, and menu slot 0 must
        // hand out the very stack in inventory slot 0.
        TentBlockEntity tent = (TentBlockEntity) level.m_7702_(pos);
        tent.inventory().m_6836_(0, item("item_rag"));
        use(sleeper, pos);
        assertSame(tent.inventory().m_8020_(0), ((StorageBlockMenu) sleeper.f_36096_).m_38853_(0).m_7993_());
        sleeper.m_6915_();
    }

    @Test
    void aTentSleeperWakesAtMorningOutsideTheTent() throws Exception {
        HostStart start = TestPlayers.start();
        ServerPlayer sleeper = TestPlayers.join("Dreamer", 840, 200);
        ServerLevel level = sleeper.m_284548_();
        BlockPos pos = set(sleeper, "block_tent");
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-6, -1, -6), pos.m_7918_(6, -1, 6))) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        // Rounds down to the start of the current day and adds 18_000. From time 30_500 this gives
        // 24_000 + 18_000 = 42_000, and the morning expected below is then 48_000.
        long night = level.m_46468_() / 24_000L * 24_000L + 18_000L;
        level.m_8615_(night);
        // One sleeper is enough among the players the other tests left in this world.
        start.run("/lastdays set sleepPercent 1");
        try {
            sleeper.m_20260_(true);
            use(sleeper, pos);
            // Sneaking is only needed for the use that lies the player down, so it is cleared
            // straight after.
            sleeper.m_20260_(false);
            assertTrue(sleeper.m_5803_());
            // With sleepPercent 1, 120 ticks are enough for the night to pass, and the clock
            // should land on night + 6_000, give or take 25 ticks.
            start.run("tick 120");
            assertFalse(sleeper.m_5803_(), "still asleep at day time " + level.m_46468_());
            assertEquals(night + 6_000L, level.m_46468_(), 25, "not woken at the next morning");
            // The woken player's box must not overlap the tent footprint that TentExit computes
            // from the block's state and position.
            assertFalse(TentExit.footprint(level.m_8055_(pos), pos).m_82381_(sleeper.m_20191_()), "woke inside the tent");
        } finally {
            // Put back even if an assertion failed, so later tests sleep under the normal
            // percentage and no sleeper is left lying down.
            start.run("/lastdays set sleepPercent 100");
            if (sleeper.m_5803_()) sleeper.m_6145_(true, false);
        }
    }

    @Test
    void chairSeatsOnePlayerAndItsSeatGoesWhenLeft() throws Exception {
        HostStart start = TestPlayers.start();
        ServerPlayer sitter = TestPlayers.join("Sitter", 860, 0), other = TestPlayers.join("Stander", 861, 0);
        BlockPos pos = set(sitter, "block_chair");
        use(sitter, pos);
        ChairSeatEntity seat = (ChairSeatEntity) sitter.m_20202_();
        // The seat entity sits at the chair block's y plus 0.65.
        assertEquals(pos.m_123342_() + 0.65, seat.m_20186_(), 1e-9);
        assertTrue(ChairSeatEntity.isOccupied(sitter.m_284548_(), pos));
        // A second player's use on an occupied chair leaves that player standing.
        use(other, pos);
        assertNull(other.m_20202_());
        // After the sitter leaves the seat, one tick is enough for the empty seat entity to be
        // removed.
        sitter.m_8127_();
        start.run("tick 1");
        assertTrue(seat.m_213877_(), "an empty seat stayed");
        // The sneaking use must not seat the player, and the plain use right after seats the same
        // player on a new seat entity.
        other.m_20260_(true);
        use(other, pos);
        other.m_20260_(false);
        assertNull(other.m_20202_(), "a sneaking player sat down");
        use(other, pos);
        ChairSeatEntity second = (ChairSeatEntity) other.m_20202_();
        // Breaking the chair without drops must remove its seat within a tick, even while a player
        // is still on it.
        sitter.m_284548_().m_46953_(pos, false, sitter);
        start.run("tick 1");
        assertTrue(second.m_213877_(), "the seat outlived its chair");
        other.m_8127_();
    }

    @Test
    void lamppostPlacedByAPlayerKeepsALightSevenAboveAndTakesItAlongWhenBroken() throws Exception {
        ServerPlayer player = TestPlayers.join("Lamplighter", 880, 0);
        ServerLevel level = player.m_284548_();
        BlockState light = LDBlocks.LAMPPOST_LIGHT.get().m_49966_();
        // Round 0 leaves the spot seven above the post empty and expects the light block there.
        // Round 1 fills that spot with stone first and expects the stone to stay through both
        // placing and breaking the post.
        for (int dx = 0; dx < 2; dx++) {
            BlockPos floor = player.m_20183_().m_7918_(dx, -1, 1), post = floor.m_7494_(), top = post.m_6630_(7);
            level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            if (dx == 1) level.m_7731_(top, Blocks.f_50069_.m_49966_(), 3);
            hold(player, new ItemStack(LDBlocks.BLOCK_ITEMS_BY_NAME.get("block_lamppost").get()));
            // Using the held item on the floor block puts the post on top of it, one block above
            // the floor.
            use(player, floor);
            assertTrue(level.m_8055_(post).m_60734_() instanceof LegacyLamppostBlock);
            assertEquals(dx == 0 ? light : Blocks.f_50069_.m_49966_(), level.m_8055_(top));
            level.m_46953_(post, false, player);
            assertEquals(dx == 0 ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_(), level.m_8055_(top));
        }
    }
}
