/*
 * Checks that SpawnSafety does not treat a lit bonfire as safe ground to stand on. A 9 by 9 stone
 * pad is built far from the template, with air above and each original state recorded, and a lit
 * bonfire is placed at its centre. A fake survival player is set exactly on top of the bonfire's
 * collision shape. SpawnSafety.relocate must then report success, move the player off the fire
 * cell, and leave them where safeAt passes and there is no collision. The finally block writes
 * back the recorded states and the saved rules.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.registry.LDBlocks;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Burning camps are hazards, not survivable respawn support. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CampSpawnSafetyGameTests {
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_camp_spawn_safety")
    public static void lowBurningCampDoesNotCountAsSafeSupport(GameTestHelper h) {
        var level = h.m_177100_(); var rules = LastDaysRules.rules(level); var previous = rules.m_46202_();
        // The fire cell lies 1024 blocks out on x and z from the template's cell.
        var fire = h.m_177449_(new BlockPos(3, 2, 3)).m_7918_(1024, 0, 1024);
        var original = new HashMap<BlockPos, BlockState>();
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "HotCampSpawn"));
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            // Stone at dy = -1, with the air state written from dy = 0 to 3, across a 9 by 9 area
            // around the fire.
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) for (int dy = -1; dy <= 3; dy++) {
                var pos = fire.m_7918_(dx, dy, dz); original.put(pos, level.m_8055_(pos));
                level.m_7731_(pos, dy == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            var state = LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get().m_49966_()
                    .m_61124_(LegacyBonfireBlock.LIT, true);
            level.m_7731_(fire, state, 3);
            // The top of the lit bonfire's collision shape along Y. The player is set at this
            // height, so with a low shape, say 0.5, their feet are fire Y + 0.5 and their block
            // position is still the fire cell.
            double collisionHeight = state.m_60812_(level, fire).m_83297_(Direction.Axis.Y);

            player.m_143403_(GameType.SURVIVAL);
            player.m_6034_(fire.m_123341_() + .5D, fire.m_123342_() + collisionHeight, fire.m_123343_() + .5D);
            // Guards the setup itself: the starting position must be free of collision, so a later
            // failure reflects relocation and not a bad start.
            if (!level.m_45786_(player)) throw new IllegalStateException("Fixture must stand on the low shape without collision");
            boolean relocated = SpawnSafety.relocate(player);
            // Staying in the fire cell counts as a failure even when relocate returns true. The
            // message dumps the state two blocks east to show why a nearby candidate was or was
            // not chosen.
            if (!relocated || player.m_20183_().equals(fire)) throw new IllegalStateException(
                    "Camp relocation failed: result=" + relocated + " position=" + player.m_20182_()
                    + " fire=" + level.m_8055_(fire) + " nearbyHeight=" + level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fire.m_123341_() + 2, fire.m_123343_())
                    + " floor=" + level.m_8055_(fire.m_7918_(2, -1, 0)) + " candidateSafe=" + SpawnSafety.safeAt(level, fire.m_7918_(2, 0, 0)));
            // Rechecks the new position on its own, with both safeAt and a collision test.
            if (!SpawnSafety.safeAt(level, player.m_20183_()) || !level.m_45786_(player))
                throw new IllegalStateException("Relocation did not find real safe ground");
            // Marks success inside try; the finally block still restores the pad and rules.
            h.m_177412_();
        } finally {
            original.forEach((pos, state) -> level.m_7731_(pos, state, 3));
            rules.m_46176_(previous, level.m_7654_());
        }
    }
}
