/*
 * Checks that an infected spawned with an odd entity id in mid-air still walks toward a noise it
 * heard before landing. It reserves a region 256 blocks above the test origin, builds a flat pad
 * there and drops the actor over it. It then calls hearNoise toward a point eight blocks away and
 * checks the distance 60 ticks later. One cleanup lambda restores blocks, game rules and the
 * region on every exit path.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class InfectedNavigationGameTests {
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 240, m_177043_ = "lastdays_noise_navigation")
    public static void oddIdSpawnRetriesNoisePathAfterLanding(GameTestHelper helper) {
        // Lifting the point 256 blocks puts the actor well away from the terrain, so it starts
        // ungrounded as the check at 61 requires.
        BlockPos chunk = helper.m_177449_(new BlockPos(2, 2, 2)).m_7918_(0, 256, 0);
        // The released callback is handed to cleanup, which runs it last, after the actor and
        // blocks are restored.
        GameTestEntityChunks.withRegion(helper, chunk, 16, released -> {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        // A copy of the rules taken before the COOP preset is applied, so cleanup can put the
        // server's rules back.
        GameRules previous = rules.m_46202_();
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // The scenario needs an odd entity id; an even one is discarded and replaced once.
        InfectedEntity retained = LDEntityTypes.INFECTED.get().m_20615_(level);
        // The low bit gives parity, so an id of 6 triggers one replacement; a second even id is
        // caught by the check at 61.
        if ((retained.m_19879_() & 1) == 0) {
            retained.m_146870_();
            retained = LDEntityTypes.INFECTED.get().m_20615_(level);
        }
        InfectedEntity actor = retained;
        // Shared by the setup-failure catch and the scheduled check's finally, so exactly one of
        // them runs it.
        Runnable cleanup = () -> {
            actor.m_146870_();
            blocks.forEach((position, state) -> level.m_7731_(position, state, 3));
            rules.m_46176_(previous, level.m_7654_());
            released.run();
        };
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            // The box spans dx -10..3 so the sound point at dx -8 lies inside it; dy -1 takes one
            // state and dy 0..3 take the clearing state.
            for (int dx = -10; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    for (int dy = -1; dy <= 3; dy++) {
                        BlockPos position = chunk.m_7918_(dx, dy, dz);
                        // Each original state is saved before it is overwritten so cleanup can
                        // restore it.
                        blocks.put(position, level.m_8055_(position));
                        level.m_7731_(
                            position,
                            dy == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(),
                            3
                        );
                    }
                }
            }
            actor.m_146884_(Vec3.m_82539_(chunk));
            // Fails fast if the actor is even, already grounded or rejected by the level, since
            // the scenario would then prove nothing.
            if ((actor.m_19879_() & 1) != 1 || actor.m_20096_() || !level.m_7967_(actor)) {
                throw new IllegalStateException("Expected naturally ungrounded odd-ID actor");
            }
            Vec3 sound = Vec3.m_82539_(chunk.m_7918_(-8, 0, 0));
            actor.hearNoise(sound);
            // A squared baseline, compared with a squared distance later, so no square root is
            // needed.
            double distance = actor.m_20238_(sound);
            // Passes only if after 60 ticks the actor is alive and strictly closer to the sound.
            helper.m_177306_(60L, () -> {
                try {
                    if (!actor.m_6084_() || actor.m_20238_(sound) >= distance) {
                        throw new IllegalStateException(
                            "Odd-ID infected did not retry noise navigation after landing: " + actor.m_20182_()
                        );
                    }
                    helper.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException error) {
            cleanup.run();
            throw error;
        }
        });
    }
}
