/*
 * Game test that puts a fake player to sleep in a tent for each of the four facings. It checks
 * that waking through TentExit.tick and the vanilla respawn lookup both place the body outside the
 * tent footprint. It also checks that find skips an exit made unsafe by fire, loads no chunks for
 * a far position, and returns nothing when the whole floor is unsafe. Block states, day time and
 * game rules are captured first and restored in finally, even when a check throws.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyTentBlock;
import com.torvatia.lastdays.registry.LDBlocks;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class TentExitGameTests {
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    /**
     * Same axis test as TentExit.find, so overlap in height alone does not count as inside.
     */
    private static boolean outside(AABB body, AABB bed) { return body.f_82291_ <= bed.f_82288_ || body.f_82288_ >= bed.f_82291_ || body.f_82293_ <= bed.f_82290_ || body.f_82290_ >= bed.f_82293_; }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_tent_exit")
    public static void allFacingsNativeWakeRespawnFireAndNoForcedChunks(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        BlockPos local = helper.m_177449_(new BlockPos(2, 2, 2));
        // The tent sits 768 blocks along X and Z from the structure's (2,2,2) cell, and every
        // block the test changes there is saved and restored by hand below.
        BlockPos tent = local.m_7918_(768, 0, 768);
        HashMap<BlockPos, BlockState> original = new HashMap<>();
        LegacyTentBlock block = (LegacyTentBlock) LDBlocks.BLOCKS_BY_NAME.get("block_tent").get();
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "TentExit"));
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        long savedTime = world.m_46468_();
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // A night-time day value for the sleep attempts; the saved time is put back in
            // finally.
            world.m_8615_(13000L);
            world.m_46465_();
            // Prepares a 13 by 13 area, matching the six-ring search, five blocks tall with a
            // floor at y-1 and the original state of each block recorded.
            for (int x = -6; x <= 6; ++x) for (int z = -6; z <= 6; ++z) for (int y = -1; y <= 3; ++y) {
                BlockPos pos = tent.m_7918_(x, y, z);
                original.put(pos, world.m_8055_(pos));
                world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            for (Direction facing : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                BlockState state = block.m_49966_().m_61124_(LegacyTentBlock.FACING, facing);
                world.m_7731_(tent, state, 3);
                AABB bed = TentExit.footprint(state, tent);
                player.m_146884_(Vec3.m_82539_(tent));
                // Sleeping must succeed; waking then records the tent through the wake event, and
                // the start-phase tick performs the move checked next.
                require(player.m_7720_(tent).right().isPresent(), "Native sleep failed for " + facing);
                player.m_6145_(true, false);
                TentExit.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                require(outside(player.m_20191_(), bed) && world.m_45786_(player), "Native wake inside rendered tent: " + facing);

                Optional<Vec3> respawn = Player.m_36130_(world, tent, 0.0F, false, true);
                require(respawn.isPresent() && outside(EntityType.f_20532_.m_20680_().m_20393_(respawn.get()), bed), "Respawn inside rendered tent: " + facing);
                BlockPos first = BlockPos.m_274446_(respawn.get());
                // Placing fire on the respawn block must push find to a different block, so exits
                // are judged block by block.
                world.m_7731_(first, Blocks.f_50083_.m_49966_(), 3);
                Optional<Vec3> alternate = TentExit.find(world, tent, EntityType.f_20532_);
                require(alternate.isPresent() && !BlockPos.m_274446_(alternate.get()).equals(first), "Tent selected burning exit");
                world.m_7731_(first, Blocks.f_50016_.m_49966_(), 3);
            }
            // Compares the loaded chunk count before and after a lookup a million blocks away,
            // which must return empty without loading anything.
            int loaded = world.m_7726_().m_8482_();
            require(TentExit.find(world, new BlockPos(1_000_000, 100, 1_000_000), EntityType.f_20532_).isEmpty()
                    && loaded == world.m_7726_().m_8482_(), "Tent lookup loaded distant map");

            // Replaces every floor block except the one under the tent with a block the search
            // must reject, leaving no exit within six rings.
            for (int x = -6; x <= 6; ++x) for (int z = -6; z <= 6; ++z) if (x != 0 || z != 0)
                world.m_7731_(tent.m_7918_(x, -1, z), Blocks.f_50450_.m_49966_(), 3);
            require(TentExit.find(world, tent, EntityType.f_20532_).isEmpty(), "Blocked camp returned unsafe exit");
            helper.m_177412_();
        } finally {
            // Wakes the player if a failed check left them asleep, then ticks once so any pending
            // wake entry is consumed before blocks are restored.
            if (player.m_5803_()) player.m_6145_(true, false);
            TentExit.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            original.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            world.m_8615_(savedTime);
            world.m_46465_();
            rules.m_46176_(previous, world.m_7654_());
        }
    }
}
