/*
 * Game tests that build a closed arena in the test level, spawn NPCs and check their city
 * behaviour: patrol walking, following a leader, keeping the destination and leader through save
 * and load, ignoring out-of-reach targets, a capped group size, and a wounded retreat. Each public
 * test runs its body through GameTestEntityChunks.withRegion, which hands it a release callback.
 * The body records every block it overwrites and keeps a copy of the game rules. A cleanup
 * runnable then discards the spawned entities, puts back the blocks and rules, and calls release.
 * The returning flag decides whether the outer finally or the delayed check's finally runs that
 * cleanup.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Actual city runtimes for travel, save/retarget, caps, cover and gating. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NpcCityGameTests {
    /**
     * Turns a failed check into an IllegalStateException carrying the message, which stops the
     * current setup or delayed step.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Builds a hollow room around base and records each position's previous state in blocks, so
     * cleanup can put it back. For xMin -12, xMax 30 and zRadius 16, x runs -13..31, z -17..17 and
     * y -1..5. That is 45 × 35 × 7 = 11025 positions, leaving an open interior five blocks high.
     */
    private static void box(GameTestHelper h, BlockPos base,
            Map<BlockPos, BlockState> blocks, int xMin, int xMax, int zRadius) {
        for (int x = xMin - 1; x <= xMax + 1; x++) {
            for (int z = -zRadius - 1; z <= zRadius + 1; z++) {
                for (int y = -1; y <= 5; y++) {
                    BlockPos p = base.m_7918_(x, y, z);
                    // The old state is recorded before the overwrite, so each position is read
                    // before it changes.
                    blocks.put(p, h.m_177100_().m_8055_(p));
                    // Floor, ceiling and the four walls get one block; every other position gets
                    // the other block, clearing the interior.
                    boolean shell = y == -1 || y == 5 || x == xMin - 1 || x == xMax + 1
                            || Math.abs(z) == zRadius + 1;
                    h.m_177100_().m_7731_(p, shell ? Blocks.f_50069_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Scans only the interior at the two lowest layers (y 0 and 1), where NPCs walk. It fails on
     * the first position whose m_6425_ state does not report m_76178_.
     */
    private static void dry(GameTestHelper h, BlockPos base, int xMin, int xMax, int zRadius) {
        for (int x = xMin; x <= xMax; x++) {
            for (int z = -zRadius; z <= zRadius; z++) {
                for (int y = 0; y <= 1; y++) {
                    require(h.m_177100_().m_6425_(base.m_7918_(x, y, z)).m_76178_(),
                            "Dry NPC fixture flooded at " + base.m_7918_(x, y, z));
                }
            }
        }
    }

    /**
     * Places the block registered as "block_wooden_chest" and marks its block entity as a world
     * container. The cast needs that block to create a StorageBlockEntity at p, so the placement
     * must come first.
     */
    private static void chest(GameTestHelper h, BlockPos p) {
        h.m_177100_().m_7731_(p, LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest")
                .get().m_49966_(), 3);
        ((StorageBlockEntity) h.m_177100_().m_7702_(p)).markWorldContainer();
    }

    /**
     * The region is anchored at relative (2,2,2), the same point walk uses as base. walk must run
     * release through its cleanup.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_npc_city_walk")
    public static void actualPatrolFollowerPersistenceAndPause(GameTestHelper h) {
        GameTestEntityChunks.withRegion(h, h.m_177449_(new BlockPos(2, 2, 2)),
                48, 300, release -> walk(h, release));
    }

    private static void walk(GameTestHelper h, Runnable release) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // Snapshot of the rules before the preset changes them; cleanup passes it back through
        // m_46176_.
        GameRules previous = rules.m_46202_();
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        HashMap<BlockPos, BlockState> blocks = new HashMap<>();
        HumanNpc leader = (HumanNpc) ((EntityType) LDEntityTypes.NPC_SURVIVOR.get())
                .m_20615_(world);
        HumanNpc follower = (HumanNpc) ((EntityType) LDEntityTypes.NPC_SURVIVOR.get())
                .m_20615_(world);
        // Set to true once the delayed check is scheduled; from then on that step, not the outer
        // finally, owns cleanup.
        boolean returning = false;
        Runnable cleanup = () -> {
            leader.m_146870_();
            follower.m_146870_();
            blocks.forEach((p, state) -> world.m_7731_(p, state, 3));
            rules.m_46176_(previous, world.m_7654_());
            release.run();
        };
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Set after apply so the COOP preset cannot overwrite this value.
            rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(0, world.m_7654_());
            box(h, base, blocks, -12, 30, 16);
            // Start and end lie 22 blocks apart in x on the same row. Both get chests so they are
            // marked container spots.
            BlockPos start = base.m_7918_(0, 0, 5);
            BlockPos end = base.m_7918_(22, 0, 5);
            chest(h, start);
            chest(h, end);
            // The +.5 offsets put the NPC at the centre of the block column.
            leader.m_7678_(base.m_123341_() + .5, base.m_123342_(), base.m_123343_() + .5, 0, 0);
            leader.initializeGear();
            // Giving the leader its own UUID makes it head of the group; the follower below is
            // configured with the same UUID.
            leader.city().configure(start, leader.m_20148_());
            follower.m_7678_(base.m_123341_() - 5.5, base.m_123342_(), base.m_123343_() + .5, 0, 0);
            follower.initializeGear();
            follower.city().configure(start, leader.m_20148_());
            world.m_7967_(leader);
            world.m_7967_(follower);
            // A random UUID matches no entity in the level.
            UUID absentLeader = UUID.randomUUID();
            follower.city().configure(start, absentLeader);
            // One run of the patrol goal's m_8037_ must leave that absent leader in place instead
            // of clearing it.
            follower.city().patrolGoal().m_8037_();
            require(absentLeader.equals(follower.city().leader()),
                    "Unloaded leader was treated as dead");
            // The real leader is restored before the walk so the follower has someone to follow.
            follower.city().configure(start, leader.m_20148_());
            require(leader.city().chooseDestination(end),
                    "Marked city destination was rejected");
            // Round-trips the leader through save and load into a new NPC that is never added to
            // the level. The loaded destination only has to be within 18 of end by m_123331_.
            CompoundTag saved = leader.m_20240_(new CompoundTag());
            HumanNpc loaded = (HumanNpc) ((EntityType) LDEntityTypes.NPC_SURVIVOR.get())
                    .m_20615_(world);
            loaded.m_20258_(saved);
            require(end.m_123331_(loaded.city().destination()) <= 18
                    && loaded.city().leader().equals(leader.m_20148_()),
                    "Patrol destination or group disappeared in save");
            loaded.m_146870_();
            // A destination a million blocks out must be rejected, navigation must return no path,
            // and the count from m_8482_ must stay the same.
            int chunksBefore = world.m_7726_().m_8482_();
            require(!leader.city().chooseDestination(new BlockPos(1_000_000, 100, 1_000_000))
                    && leader.m_21573_()
                            .m_7864_(new BlockPos(1_000_000, 100, 1_000_000), 0) == null
                    && world.m_7726_().m_8482_() == chunksBefore,
                    "Route or navigation forced distant map");
            Vec3 initial = leader.m_20182_();
            Vec3 followerInitial = follower.m_20182_();
            // Set just before scheduling, after all setup checks have passed.
            returning = true;
            h.m_177306_(160, () -> {
                try {
                    dry(h, base, -12, 30, 16);
                    // After 160 ticks, m_82557_ from the start position must exceed 64 for the
                    // leader and 16 for the follower. The message dumps positions, ticks, targets
                    // and the patrol rule for diagnosis.
                    require(leader.m_20182_().m_82557_(initial) > 64
                            && follower.m_20182_().m_82557_(followerInitial) > 16,
                            "Patrol or follower did not actually walk: leader="
                                    + leader.m_20182_() + " start=" + initial
                                    + " follower=" + follower.m_20182_()
                                    + " start=" + followerInitial
                                    + " leaderTick=" + leader.f_19797_
                                    + " followerTick=" + follower.f_19797_
                                    + " leaderTarget=" + leader.m_5448_()
                                    + " followerTarget=" + follower.m_5448_()
                                    + " patrols=" + rules.m_46207_(LastDaysRules.NPC_PATROLS));
                    // With patrols off and both navigations stopped, 20 city ticks must keep the
                    // stored destination. If no destination is set, this check is skipped.
                    rules.m_46170_(LastDaysRules.NPC_PATROLS).m_46246_(false, world.m_7654_());
                    leader.m_21573_().m_26573_();
                    follower.m_21573_().m_26573_();
                    BlockPos destination = leader.city().destination();
                    if (destination != null) {
                        for (int i = 0; i < 20; i++) leader.city().tick();
                        require(destination.equals(leader.city().destination()),
                                "Disabled patrol erased saved destination");
                    }
                    // Reached only when every check above passed.
                    h.m_177412_();
                } finally {
                    // Runs whether the delayed checks pass or throw.
                    cleanup.run();
                }
            });
        } finally {
            // Covers a failure before the delayed step was scheduled.
            if (!returning) cleanup.run();
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_npc_city_retreat")
    public static void actualRetreatFiniteGroupsCapsAndNoDeadReplacement(GameTestHelper h) {
        GameTestEntityChunks.withRegion(h, h.m_177449_(new BlockPos(2, 2, 2)),
                48, 300, release -> retreat(h, release));
    }

    private static void retreat(GameTestHelper h, Runnable release) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        HashMap<BlockPos, BlockState> blocks = new HashMap<>();
        // Every entity here is discarded by cleanup; the companion is added once it spawns.
        ArrayList<Entity> made = new ArrayList<>();
        HumanNpc leader = (HumanNpc) ((EntityType) LDEntityTypes.NPC_SURVIVOR.get())
                .m_20615_(world);
        HumanNpc target = (HumanNpc) ((EntityType) LDEntityTypes.NPC_BANDIT.get())
                .m_20615_(world);
        // The fake player is placed at x -32, the room's lowest interior x, and is passed as the
        // anchor for companion spawns.
        FakePlayer anchor = new FakePlayer(world, new GameProfile(UUID.randomUUID(),
                "CityAnchor"));
        anchor.m_143403_(GameType.SURVIVAL);
        anchor.m_146884_(Vec3.m_82539_(base.m_7918_(-32, 0, 0)));
        made.add(leader);
        made.add(target);
        boolean returning = false;
        Runnable cleanup = () -> {
            // The anchor is not in made, so this discard does not reach it.
            made.forEach(Entity::m_146870_);
            blocks.forEach((p, state) -> world.m_7731_(p, state, 3));
            rules.m_46176_(previous, world.m_7654_());
            release.run();
        };
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            box(h, base, blocks, -32, 24, 20);
            // Builds a partition at x -20, four blocks high and spanning the full interior width
            // of z -20..20. It splits the room between the anchor's end and the NPCs.
            for (int z = -20; z <= 20; z++) {
                for (int y = 0; y < 4; y++) {
                    world.m_7731_(base.m_7918_(-20, y, z), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            BlockPos supply = base.m_7918_(0, 0, 6);
            chest(h, supply);
            leader.m_7678_(base.m_123341_() + .5, base.m_123342_(), base.m_123343_() + .5, 0, 0);
            leader.initializeGear();
            leader.city().configure(supply, leader.m_20148_());
            world.m_7967_(leader);
            // The first companion spawn must succeed.
            HumanNpc companion = NpcSpawning.companionAt(world, leader, anchor,
                    base.m_7918_(0, 0, 3));
            require(companion != null, "Valid hidden group member did not spawn");
            made.add(companion);
            // After one companion the leader reports 2 group slots, and a second spawn at the
            // mirrored spot must return null.
            require(leader.city().groupSlots() == 2
                    && NpcSpawning.companionAt(world, leader, anchor,
                            base.m_7918_(0, 0, -3)) == null,
                    "Group size was unbounded");
            // Removing the companion must not free its slot for a new spawn.
            companion.m_146870_();
            require(NpcSpawning.companionAt(world, leader, anchor,
                            base.m_7918_(0, 0, -3)) == null,
                    "Dead group member was replaced");
            // Save and load must keep the slot count at 2 and keep the leader.
            HumanNpc loaded = (HumanNpc) ((EntityType) LDEntityTypes.NPC_SURVIVOR.get())
                    .m_20615_(world);
            loaded.m_20258_(leader.m_20240_(new CompoundTag()));
            require(loaded.city().groupSlots() == 2
                    && loaded.city().leader().equals(leader.m_20148_()),
                    "Loaded group replenished slots");
            loaded.m_146870_();
            target.m_21557_(true);
            // The attribute base is raised before m_21153_ is given the same 1000.
            target.m_21051_(Attributes.f_22276_).m_22100_(1_000);
            target.m_21153_(1_000);
            // The target stands six blocks lower in x than the leader, between it and the
            // partition.
            target.m_7678_(base.m_123341_() - 5.5, base.m_123342_(), base.m_123343_() + .5, 0, 0);
            world.m_7967_(target);
            leader.m_6710_(target);
            // These calls give the leader the wounded state that chooseCover needs to find a
            // withdrawal.
            leader.m_21153_(9);
            leader.m_6853_(true);
            require(leader.city().chooseCover(target),
                    "Wounded NPC had no reachable withdrawal");
            Vec3 initial = leader.m_20182_();
            returning = true;
            h.m_177306_(60, () -> {
                try {
                    // After 60 ticks, m_82557_ from the start must exceed 9 and m_20280_ to the
                    // target must exceed 64.
                    require(leader.m_20182_().m_82557_(initial) > 9
                                    && leader.m_20280_(target) > 64,
                            "Wounded NPC did not actually retreat");
                    // With the retreat rule off, chooseCover must refuse to plan.
                    rules.m_46170_(LastDaysRules.NPC_RETREAT).m_46246_(false, world.m_7654_());
                    require(!leader.city().chooseCover(target),
                            "Disabled withdrawal continued planning");
                    h.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } finally {
            if (!returning) cleanup.run();
        }
    }
}
