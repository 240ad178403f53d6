/*
 * Checks how InfectedSpawning treats a spawn point behind one player. The test clears an open
 * corridor and places two fake players 40 blocks from the point. Using observesSpawn directly, it
 * checks that only the yaw-0 observer counts as facing away. It then drives spawnAt through
 * several refusal cases: a second joined player facing the point, a local cap of 1, and that
 * player standing 10 blocks away. Finally it checks that a spectator is ignored. Infected present
 * beforehand are recorded by UUID, so the finally block removes only infected the test created and
 * restores blocks and rules.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class InfectedObserverGameTests {
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_infected_observer_views")
    public static void openRearCandidatesSpawnButAnotherPlayersViewOrSafeDistanceStillBlocksThem(GameTestHelper helper) {
        BlockPos chunk = helper.m_177449_(new BlockPos(2, 2, 2));
        // The whole scenario runs inside GameTestEntityChunks.run around the candidate position.
        GameTestEntityChunks.run(helper, chunk, () -> {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();

        Map<BlockPos, BlockState> originalBlocks = new HashMap<>();
        // Recording the infected present beforehand lets the count and cleanup ignore them.
        Set<UUID> existingInfected = new HashSet<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof InfectedEntity) {
                existingInfected.add(entity.m_20148_());
            }
        }

        FakePlayer observer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ObserverAnchor"));
        observer.m_143403_(GameType.SURVIVAL);
        // Both players sit on the same line from the point, 40 and 42 blocks out, facing opposite
        // ways at yaw 0 and 180.
        observer.m_146884_(Vec3.m_82539_(chunk.m_122020_(40)));
        observer.m_146922_(0.0F);
        FakePlayer competingPlayer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ObserverSecond"));
        competingPlayer.m_143403_(GameType.SURVIVAL);
        competingPlayer.m_146884_(Vec3.m_82539_(chunk.m_122020_(40).m_122030_(2)));
        competingPlayer.m_146922_(180.0F);

        // Tracks whether the second player was added to the level, so the finally block removes it
        // only in that case.
        boolean competingPlayerJoined = false;
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            // High limits keep population caps from blocking spawns until the cap step at 328
            // lowers the local limit.
            rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(64, level.m_7654_());
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(2048, level.m_7654_());

            // Clear an open corridor between the observers and the candidate position.
            for (int dx = -1; dx <= 3; dx++) {
                for (int dz = 0; dz <= 40; dz++) {
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos position = chunk.m_7918_(dx, dy, dz);
                        originalBlocks.putIfAbsent(position, level.m_8055_(position));
                        level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
            // The block under the candidate is saved before it is replaced, like the corridor
            // blocks.
            originalBlocks.putIfAbsent(chunk.m_7495_(), level.m_8055_(chunk.m_7495_()));
            level.m_7731_(chunk.m_7495_(), Blocks.f_50069_.m_49966_(), 3);

            InfectedEntity candidate = LDEntityTypes.INFECTED.get().m_20615_(level);
            candidate.m_146884_(Vec3.m_82539_(chunk));
            // Line of sight from both players guards the fixture, so later failures point at
            // classification, not terrain.
            require(observer.m_142582_(candidate) && competingPlayer.m_142582_(candidate), "Open-field observer fixture is occluded");
            // From the same spot, the yaw-0 observer must not count as seeing the candidate while
            // the yaw-180 player must.
            require(!InfectedSpawning.observesSpawn(observer, candidate)
                    && InfectedSpawning.observesSpawn(competingPlayer, candidate), "Rear/front classification wrong");
            // Yaws 180, 90 and -90 must all count as seeing it, so among the four yaws tried only
            // 0 hides the rear point.
            for (float yaw : new float[] {180.0F, 90.0F, -90.0F}) {
                observer.m_146922_(yaw);
                require(InfectedSpawning.observesSpawn(observer, candidate),
                        "Candidate visible at yaw " + yaw + " was treated as hidden");
            }
            // Back to yaw 0 so the observer faces away for the spawnAt calls.
            observer.m_146922_(0.0F);

            // Once joined to the level, the second player, still facing the point, must make
            // spawnAt refuse.
            level.m_8834_(competingPlayer);
            competingPlayerJoined = true;
            require(!InfectedSpawning.spawnAt(level, chunk, observer),
                    "Rear spawn appeared in another player's forward view");
            // Turning the second player away leaves nobody facing the point, so spawnAt should now
            // succeed.
            competingPlayer.m_146922_(0.0F);

            require(InfectedSpawning.spawnAt(level, chunk, observer),
                    "Open rear candidate remains permanently blocked");
            // A box 3 blocks around the point, filtered by the recorded UUIDs, counts only
            // infected this spawn created.
            List<InfectedEntity> accepted = level.m_6443_(
                    InfectedEntity.class,
                    new AABB(chunk).m_82400_(3.0),
                    entity -> !existingInfected.contains(entity.m_20148_())
            );
            require(accepted.size() == 1, "Rear candidate did not create exactly one infected");

            // With the one new infected present and the local limit at 1, a spawn must be refused.
            rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(1, level.m_7654_());
            require(!InfectedSpawning.spawnAt(level, chunk, observer),
                    "View change bypassed local population cap");
            // Discarding it resets the area before the distance check.
            accepted.forEach(Entity::m_146870_);

            rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(64, level.m_7654_());
            // At 10 blocks from the point and facing away, the second player is inside the
            // 24-block radius named in the message, so spawnAt must refuse.
            competingPlayer.m_146884_(Vec3.m_82539_(chunk.m_122020_(10)));
            require(!InfectedSpawning.spawnAt(level, chunk, observer),
                    "Rear spawn bypassed another player's24-block safety radius");

            // Switching that player to spectator must remove the block and let the spawn through.
            competingPlayer.m_143403_(GameType.SPECTATOR);
            require(InfectedSpawning.spawnAt(level, chunk, observer),
                    "Spectator blocked ordinary rear spawn");
            helper.m_177412_();
        } finally {
            // Runs on success and failure alike, removing every infected the test created.
            List<InfectedEntity> created = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof InfectedEntity infected && !existingInfected.contains(infected.m_20148_())) {
                    created.add(infected);
                }
            }
            created.forEach(Entity::m_146870_);
            if (competingPlayerJoined) {
                level.m_143261_(competingPlayer, Entity.RemovalReason.DISCARDED);
            }
            // The observer never joined the level, so it gets m_6915_ instead of the removal used
            // for the second player.
            observer.m_6915_();
            originalBlocks.forEach((position, state) -> level.m_7731_(position, state, 3));
            rules.m_46176_(previous, level.m_7654_());
        }
        });
    }
}
