/*
 * Game tests that check a mod tent block acts as a bed. One test drives a full server-side
 * right-click while the player holds an unrelated item, and expects that the player sleeps, the
 * tent is marked OCCUPIED, the respawn point moves to the tent and the held match stays untouched.
 * The other test uses the sleep calls directly and checks occupancy, that waking clears it, and
 * that a respawn position resolved at the tent leaves room for a player-sized box. Both build a
 * small area around structure cell (3, 2, 3) and undo their changes in finally blocks, so a failed
 * check does not leave a sleeping player behind.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyTentBlock;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class TentSleepGameTests {
    /**
     * Turns a false condition into an IllegalStateException carrying the message; the game test
     * framework counts any thrown exception as a failure, so execution stops at the first broken
     * expectation and the enclosing finally block still runs.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Drives the same interaction path a player's right-click takes, with a match in the main
     * hand, to prove that holding an item neither stops the tent from starting sleep nor uses up
     * the item.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 180,
            m_177043_ = "lastdays_tent_held_sleep")
    public static void realServerInteractionSleepsWithHeldItem(GameTestHelper h) {
        // The whole test body runs inside GameTestEntityChunks.run, which receives the absolute
        // tent position; every value needed for restoration is captured inside the lambda before
        // anything changes.
        GameTestEntityChunks.run(h, h.m_177449_(new BlockPos(3, 2, 3)),
                () -> {
                    ServerLevel world = h.m_177100_();
                    BlockPos pos = h.m_177449_(new BlockPos(3, 2, 3));
                    GameRules rules = LastDaysRules.rules(world);
                    // Captured before the COOP preset is applied and handed back to rules in the
                    // finally block, so the preset change is undone.
                    GameRules previous = rules.m_46202_();
                    long daytime = world.m_46468_();
                    // Holds the original state of every cell the area overwrites, keyed by
                    // absolute position; each entry is added just before its overwrite, so
                    // restoration covers exactly the touched cells.
                    HashMap<BlockPos, BlockState> saved = new HashMap<>();
                    FakePlayer player = new FakePlayer(
                            world,
                            new GameProfile(UUID.randomUUID(), "HeldTentSleep")
                    );
                    try {
                        // Applied inside try, so any failure from here on still reaches the
                        // restoring finally block.
                        LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
                        // 13000 is the same value the thermal environment test samples as night;
                        // daytime was captured above and is written back in finally.
                        world.m_8615_(13_000L);
                        world.m_46465_();
                        // Rebuilds a 7 by 7 footprint centred on the tent: y = -1 gets the floor
                        // block and y = 0..2 the other state, 7 × 7 × 4 = 196 cells, each saved
                        // before it is overwritten.
                        for (int x = -3; x <= 3; x++) {
                            for (int z = -3; z <= 3; z++) {
                                for (int y = -1; y <= 2; y++) {
                                    BlockPos p = pos.m_7918_(x, y, z);
                                    saved.put(p, world.m_8055_(p));
                                    world.m_7731_(
                                            p,
                                            y == -1
                                                    ? Blocks.f_50069_.m_49966_()
                                                    : Blocks.f_50016_.m_49966_(),
                                            3
                                    );
                                }
                            }
                        }
                        // The tent replaces a cell the loop already saved, so the tent cell is
                        // restored along with the rest.
                        world.m_7731_(
                                pos,
                                LDBlocks.BLOCKS_BY_NAME.get("block_tent").get().m_49966_(),
                                3
                        );
                        // Offsets of +0.5 on x and +2.5 on z stand the fake player two blocks
                        // south of the tent, on the side the SOUTH hit below faces.
                        player.m_143403_(GameType.SURVIVAL);
                        player.m_6034_(
                                pos.m_123341_() + 0.5,
                                pos.m_123342_(),
                                pos.m_123343_() + 2.5
                        );
                        player.m_20260_(true);
                        ItemStack held = new ItemStack(
                                LDItems.ITEMS_BY_NAME.get("item_match").get()
                        );
                        player.m_21008_(InteractionHand.MAIN_HAND, held);
                        // The hit is aimed at the centre of the tent block on its south face.
                        BlockHitResult hit = new BlockHitResult(
                                Vec3.m_82512_(pos),
                                Direction.SOUTH,
                                pos,
                                false
                        );
                        // The interaction is routed through the player's f_8941_ handler, which
                        // the failure message calls the real server game mode, rather than through
                        // the block directly; its result must report the action as consumed.
                        require(
                                player.f_8941_.m_7179_(
                                        player,
                                        world,
                                        held,
                                        InteractionHand.MAIN_HAND,
                                        hit
                                ).m_19077_(),
                                "Held-item tent interaction did not consume action"
                        );
                        // Sleeping and the tent's OCCUPIED property are checked together, so a
                        // tent that starts sleep without recording occupancy also fails.
                        require(
                                player.m_5803_() && world.m_8055_(pos).m_61143_(
                                        LegacyTentBlock.OCCUPIED
                                ),
                                "Real server game mode bypassed tent sleep while holding an item"
                        );
                        // Sleeping must also have set the player's respawn point to exactly the
                        // tent position.
                        require(
                                pos.equals(player.m_8961_()),
                                "Real sleep failed to assign tent respawn"
                        );
                        // The held stack must still be one undamaged match: count 1 and damage 0.
                        require(
                                player.m_21205_().m_41613_() == 1
                                        && player.m_21205_().m_41773_() == 0,
                                "Sleeping used the held match"
                        );
                        // Waking must clear OCCUPIED; success is reported only after that check.
                        player.m_6145_(true, false);
                        require(
                                !world.m_8055_(pos).m_61143_(LegacyTentBlock.OCCUPIED),
                                "Real wake left tent occupied"
                        );
                        h.m_177412_();
                    } finally {
                        // The player can still be asleep if a check after sleep threw; waking
                        // happens first, before the saved states are written back.
                        if (player.m_5803_()) {
                            player.m_6145_(true, false);
                        }
                        // Restores every saved cell, including the tent cell, then the clock, then
                        // the captured rules.
                        saved.forEach((savedPos, state) -> world.m_7731_(savedPos, state, 3));
                        world.m_8615_(daytime);
                        world.m_46465_();
                        rules.m_46176_(previous, world.m_7654_());
                    }
                }
        );
    }

    /**
     * Checks the tent through the player's own sleep, wake and respawn calls, with no block
     * interaction involved.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_tent_sleep"
    )
    public static void nativeBedOccupancyWakeAndRespawn(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos pos = h.m_177449_(new BlockPos(3, 2, 3));
        // Prepares a 5 by 5 area with a floor layer at y = -1 and two cleared layers above; only
        // the tent cell is reset afterwards.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.m_7731_(pos.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
                level.m_7731_(pos.m_7918_(x, 0, z), Blocks.f_50016_.m_49966_(), 3);
                level.m_7731_(pos.m_7918_(x, 1, z), Blocks.f_50016_.m_49966_(), 3);
            }
        }

        LegacyTentBlock tent = (LegacyTentBlock) LDBlocks.BLOCKS_BY_NAME.get("block_tent").get();
        level.m_7731_(pos, tent.m_49966_(), 3);
        // The helper supplies the player, who stands on the block corner of pos rather than at its
        // centre.
        Player player = h.m_246554_();
        player.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        try {
            require(level.m_8055_(pos).isBed(level, pos, player), "Tent not recognized by native sleeping system");
            // The sleep attempt counts as a success only when its result has a present right side
            // and the player then reports sleeping.
            require(
                    player.m_7720_(pos).right().isPresent() && player.m_5803_(),
                    "Native sleep failed in tent"
            );
            require(
                    level.m_8055_(pos).m_61143_(LegacyTentBlock.OCCUPIED),
                    "Sleeping tent did not record occupancy"
            );
            // The sleep position stored on the player must equal the tent position; filter turns a
            // mismatch into an empty Optional.
            require(player.m_21257_().filter(pos::equals).isPresent(), "Sleep position lost");

            player.m_6145_(true, false);
            require(
                    !player.m_5803_() && !level.m_8055_(pos).m_61143_(LegacyTentBlock.OCCUPIED),
                    "Waking left tent occupied"
            );
            // Resolves a respawn spot at the tent with the arguments 0.0F, false and true; an
            // empty result means the tent was refused.
            Optional<Vec3> respawn = Player.m_36130_(
                    level, pos, 0.0F, false, true
            );
            require(respawn.isPresent(), "Native respawn resolver rejected tent");
            // A bounding box built from the player entity type's dimensions, placed at the
            // resolved spot, must not collide with blocks.
            require(
                    level.m_45772_(
                            EntityType.f_20532_.m_20680_().m_20393_(respawn.get())
                    ),
                    "Tent respawn intersects geometry"
            );
        } finally {
            // Wakes a player left asleep by an earlier failure before the tent cell is cleared.
            if (player.m_5803_()) {
                player.m_6145_(true, false);
            }
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        // Success is reported only after the finally block has cleaned up.
        h.m_177412_();
    }
}
