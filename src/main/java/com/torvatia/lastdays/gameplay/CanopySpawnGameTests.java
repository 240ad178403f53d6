/*
 * Game test checking that SpawnSafety moves a player standing on a tree's leaf crown down to the
 * real ground nearby. It builds a cleared 9×9 area with a floor, a 14-block trunk and a 5×5 leaf
 * layer, then places a fake survival player on top of the crown. With SAFE_SPAWN off, the player
 * must not move. With it on, the player must land at floor level, not on the trunk, with no fall
 * distance and no block changes. Finally, a roofed floor spot must be kept as it is. A finally
 * block restores every touched block and the previous rules.
 */
package com.torvatia.lastdays.gameplay;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CanopySpawnGameTests {
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_canopy_spawn")
    public static void leafCrownUsesGroundWithoutChangingTheTreeOrValidFloors(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        // Works 2048 blocks away on x and z from the test origin, then scans the surrounding 9×9
        // columns for the highest motion-blocking height. This lets the build start above all
        // existing terrain.
        BlockPos column = h.m_177449_(new BlockPos(2, 2, 2)).m_7918_(2048, 0, 2048);
        int surface = world.m_141937_();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                BlockPos pos = column.m_7918_(x, 0, z);
                world.m_46745_(pos);
                surface = Math.max(surface, world.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()));
            }
        }

        // The trunk fills feet to feet+13 and the leaves sit at feet+14. crown is feet+15, so the
        // player stands directly on the leaf layer.
        BlockPos feet = new BlockPos(column.m_123341_(), surface + 3, column.m_123343_());
        BlockPos crown = feet.m_6630_(15);
        Map<BlockPos, BlockState> before = new HashMap<>();
        Map<BlockPos, BlockState> authored = new HashMap<>();
        GameRules rules = LastDaysRules.rules(world);
        // Saved before the preset is applied, so the finally block can restore the world's
        // original rules.
        GameRules previous = rules.m_46202_();
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "CanopySpawn"));
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            player.m_143403_(GameType.SURVIVAL);
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    // The original block states are recorded before overwriting. y=-1 becomes the
                    // floor and y 0..17 are cleared, a volume that also holds the later room test.
                    for (int y = -1; y <= 17; y++) {
                        BlockPos pos = feet.m_7918_(x, y, z);
                        before.put(pos, world.m_8055_(pos));
                        world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() :
                                Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
            for (int y = 0; y < 14; y++) {
                world.m_7731_(feet.m_6630_(y), Blocks.f_50000_.m_49966_(), 3);
            }
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    world.m_7731_(crown.m_7918_(x, -1, z), Blocks.f_50051_.m_49966_()
                            .m_61124_(LeavesBlock.f_54419_, true), 3);
                }
            }
            world.m_7731_(feet.m_7918_(-2, -1, -2), Blocks.f_50450_.m_49966_(), 3);
            // Snapshot of the built layout, used later to prove relocation changed no blocks.
            before.keySet().forEach(pos -> authored.put(pos, world.m_8055_(pos)));

            player.m_6034_(crown.m_123341_() + .5, crown.m_123342_(), crown.m_123343_() + .5);
            // The start position must already be valid by the game's own check. Otherwise, a move
            // could come from vanilla rules rather than from SpawnSafety.
            require(world.m_45786_(player), "Expected a native-valid spawn above the leaf crown");
            rules.m_46170_(LastDaysRules.SAFE_SPAWN).m_46246_(false, world.m_7654_());
            SpawnSafety.start(player);
            // Comparing block positions shows start() left the player exactly on the crown.
            require(player.m_20183_().equals(crown), "Disabled safe spawn moved the player");

            rules.m_46170_(LastDaysRules.SAFE_SPAWN).m_46246_(true, world.m_7654_());
            SpawnSafety.start(player);
            // The new y must equal the floor height, feet, and not some other leaf or trunk
            // height.
            require(player.m_20186_() == feet.m_123342_(), "Leaf crown did not relocate to the actual nearby ground: " +
                    player.m_20182_() + " expected=" + feet + " crown=" + crown);
            require(SpawnSafety.safeAt(world, player.m_20183_()) && world.m_45786_(player),
                    "Ground destination is unsafe");
            // Guards against the player landing on top of the trunk column, which also reaches up
            // toward the crown.
            require(!world.m_8055_(player.m_20183_().m_7495_()).m_204336_(BlockTags.f_13106_),
                    "Spawn moved from leaves onto the trunk");
            require(player.f_19789_ == 0f, "Spawn acquired fall damage");
            for (Map.Entry<BlockPos, BlockState> entry : authored.entrySet()) {
                require(world.m_8055_(entry.getKey()).equals(entry.getValue()), "Relocation changed terrain");
            }

            // A spot at feet+8, offset by 4 on x and z, gets a block underneath and a block two
            // above as a roof. relocate must return true and leave the player in place.
            BlockPos room = feet.m_7918_(4, 8, 4);
            world.m_7731_(room.m_7495_(), Blocks.f_50000_.m_49966_(), 3);
            world.m_7731_(room.m_6630_(2), Blocks.f_50069_.m_49966_(), 3);
            player.m_6034_(room.m_123341_() + .5, room.m_123342_(), room.m_123343_() + .5);
            require(SpawnSafety.relocate(player) && player.m_20183_().equals(room),
                    "Valid roofed wooden floor was moved");
            h.m_177412_();
        } finally {
            // Runs even when a require fails, so blocks and rules from one run do not leak into
            // other tests.
            before.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            rules.m_46176_(previous, world.m_7654_());
        }
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
