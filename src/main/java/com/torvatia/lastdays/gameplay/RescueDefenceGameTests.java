/*
 * Builds a stone-floored corridor 128 blocks above the test structure and drives a rescue call
 * through a fake player's story progress. It then checks the defence waves that spawn infected
 * defenders: the local, world and wave-size caps, waves that are finite and follow elapsed rescue
 * ticks, reconciliation after older or rolled-back saves, and that saved defenders keep and later
 * drop their rally signal. The test runs inside an entity-chunk region whose release callback must
 * be run through the shared cleanup lambda. The final movement check runs 60 ticks later, so from
 * that point cleanup belongs to that scheduled callback instead of the outer finally.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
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
public final class RescueDefenceGameTests {
    /**
     * Fails the game test by throwing; the framework reports the exception message as the failure
     * reason.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Uses an empty template, a 200-tick timeout and the lastdays_defence batch, which leaves room
     * for the check scheduled 60 ticks later.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200, m_177043_ = "lastdays_defence")
    public static void finiteWavesCapsSaveReconciliationAndNativeRally(GameTestHelper h) {
        // The site sits 128 blocks above the structure's (2,2,2) cell, so the corridor is built in
        // open air clear of the template; 32 is passed as the region's extent.
        GameTestEntityChunks.withRegion(
            h,
            h.m_177449_(new BlockPos(2, 2, 2)).m_7918_(0, 128, 0),
            32,
            release -> ready(h, release)
        );
    }

    /**
     * Runs the whole scenario once the region is ready; release is passed on so that cleanup can
     * end the region hold as its last step.
     */
    private static void ready(GameTestHelper h, Runnable release) {
        var world = h.m_177100_();
        var rules = LastDaysRules.rules(world);
        // Copy of the game rules before any change, written back by cleanup so the preset and caps
        // set below do not leak into other tests.
        var previous = rules.m_46202_();
        var feet = h.m_177449_(new BlockPos(2, 2, 2)).m_7918_(0, 128, 0);
        // The anchor stands 30 blocks west of the feet position and the rally point 8 blocks west,
        // so the wall at x=-20 lies between the anchor and both the spawn area and the rally.
        var anchorPos = feet.m_7918_(-30, 0, 0);
        var rally = feet.m_7918_(-8, 0, 0);
        var anchor = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "DefenceAnchor"));
        anchor.m_143403_(GameType.SURVIVAL);
        anchor.m_146884_(Vec3.m_82539_(anchorPos));
        var original = new HashMap<BlockPos, BlockState>();
        // UUIDs of infected already in the world, so later queries and cleanup only count or
        // remove entities this test created.
        var existing = new HashSet<UUID>();
        for (var entity : world.m_8583_()) {
            if (entity instanceof InfectedEntity) {
                existing.add(entity.m_20148_());
            }
        }
        // One-element array so the scheduled check can signal to the outer finally that it now
        // owns cleanup.
        var deferred = new boolean[] {false};
        // Discards new infected within 64 blocks (squared distance against 64*64), restores every
        // recorded block, restores the rules, and only then releases the region, so all of it
        // happens while the chunks are still held.
        Runnable cleanup = () -> {
            var made = new ArrayList<Entity>();
            for (var candidate : world.m_8583_()) {
                if (candidate instanceof InfectedEntity
                    && !existing.contains(candidate.m_20148_())
                    && candidate.m_20238_(Vec3.m_82539_(feet)) < 64 * 64) {
                    made.add(candidate);
                }
            }
            made.forEach(Entity::m_146870_);
            original.forEach((cellPos, state) -> world.m_7731_(cellPos, state, 3));
            rules.m_46176_(previous, world.m_7654_());
            release.run();
        };
        try {
            // Applied after the snapshot above, so cleanup returns the rules to their state before
            // the preset.
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Clears 34 by 7 columns from x=-30 to 3 and z=-3 to 3, with stone at y=-1 and air up
            // to y=3, 1190 cells in all, each recorded first so cleanup can put it back.
            for (var x = -30; x <= 3; x++) for (var z = -3; z <= 3; z++)
                for (var y = -1; y <= 3; y++) {
                    var pos = feet.m_7918_(x, y, z);
                    original.put(pos, world.m_8055_(pos));
                    world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                }
            // The wall spans the corridor's full width up to y=2; its cells were already recorded
            // above, so cleanup restores them as well.
            for (var z = -3; z <= 3; z++) for (var y = 0; y <= 2; y++) {
                world.m_7731_(feet.m_7918_(-20, y, z), Blocks.f_50069_.m_49966_(), 3);
            }

            var story = StoryService.progress(anchor);
            story.preparedLanding(rally, feet, world.m_46472_().m_135782_().toString());
            story.callRescue(30, 2);
            // Removing Version from the Defence tag makes the save look older; loading it must
            // still leave a defence that spawns below.
            var legacy = story.save();
            legacy.m_128469_("Defence").m_128473_("Version");
            story.load(legacy);

            // Counts living infected within 80 blocks of the anchor; a local limit of that count
            // plus one leaves room for just one more defender.
            var local = world.m_6443_(
                InfectedEntity.class,
                new AABB(anchorPos).m_82400_(80),
                LivingEntity::m_6084_
            ).size();
            rules
                .m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT)
                .m_151489_(local + 1, world.m_7654_());
            // Snapshot from before the first spawn, used to roll back the quest state while the
            // spawned defender stays in the world.
            var before = story.save();
            require(story.defence().spawnAt(anchor, story, feet), "Hidden defence candidate did not spawn");
            // Takes the first new infected within 2 blocks of feet; get(0) throws if nothing
            // spawned there.
            var first = world.m_6443_(
                InfectedEntity.class,
                new AABB(feet).m_82400_(2),
                mob -> !existing.contains(mob.m_20148_())
            ).get(0);
            require(
                first.m_8023_()
                    && rally.equals(first.rescueSignal())
                    && story.defence().call().equals(first.rescueCall())
                    && first.rescueSlot() == 0,
                "Spawned defender lost rally or identity"
            );
            // Spawning 2 blocks south must be refused because the local limit is now reached.
            require(!story.defence().spawnAt(anchor, story, feet.m_7918_(0, 0, 2)), "Defence bypassed local cap");

            // After the rollback the counters start from zero, yet the defender in slot 0 still
            // exists; spawnAt must adopt it, so spawned() is 1 and only one new infected is found
            // within 3 blocks.
            story.load(before);
            require(
                story.defence().spawnAt(anchor, story, feet) && story.defence().spawned() == 1,
                "Loaded slot did not reconcile after quest rollback"
            );
            require(world.m_6443_(
                InfectedEntity.class,
                new AABB(feet).m_82400_(3),
                mob -> !existing.contains(mob.m_20148_())
            ).size() == 1, "Reconciliation duplicated defender");

            // A local limit of 64 lifts the local cap: one more spawn succeeds and the next fails,
            // so the first wave holds two defenders.
            rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT)
                .m_151489_(64, world.m_7654_());
            require(
                story.defence().spawnAt(anchor, story, feet.m_7918_(0, 0, 2))
                    && !story.defence().spawnAt(anchor, story, feet.m_7918_(0, 0, -2)),
                "Initial wave was not finite"
            );
            // Saves the defender without its type id and loads the tag into a fresh entity that
            // has an odd id.
            var savedEntity = first.m_20240_(new CompoundTag());
            var loaded = restoredOdd(first, world, savedEntity);
            require(
                loaded instanceof InfectedEntity copy
                    && rally.equals(copy.rescueSignal())
                    && copy.rescueSlot() == 0
                    && copy.rescueCall().equals(story.defence().call()),
                "Entity save lost durable rescue signal"
            );
            var originalDistance = loaded.m_20238_(Vec3.m_82539_(rally));
            // Copy of the saved tag with the rally countdown at 1, so a single tick expires the
            // signal; the entity must still require persistence afterwards.
            var expiredTag = savedEntity.m_6426_();
            expiredTag.m_128405_("RescueSignalTicks", 1);
            var expired = LDEntityTypes.INFECTED.get().m_20615_(world);
            expired.m_20258_(expiredTag);
            expired.m_8119_();
            require(
                expired.rescueSignal() == null && expired.m_21532_(),
                "Raid actor lost persistence after rally signal timeout"
            );

            // Discarding the defender and round-tripping the save checks that a completed wave
            // does not refill a dead slot.
            first.m_146870_();
            story.load(story.save());
            require(
                !story.defence().spawnAt(anchor, story, feet),
                "Dead defender was replaced in completed wave"
            );
            // Ten calls advance rescue time to 200 in steps of 20; after that 4 defenders must be
            // due, which opens the second wave.
            for (var tick = 20; tick <= 200; tick += 20) {
                story.advanceRescue(tick);
            }
            require(
                story.defence().due(story.rescueTicks()) == 4,
                "Second wave did not follow active waiting time"
            );
            rules.m_46170_(LastDaysRules.INFECTED)
                .m_46246_(false, world.m_7654_());
            require(
                !story.defence().spawnAt(anchor, story, feet),
                "Disabled infected still spawned a wave"
            );
            rules.m_46170_(LastDaysRules.INFECTED)
                .m_46246_(true, world.m_7654_());
            // A wave size of 0 must block spawning; it is set back to 2 before the next checks.
            rules.m_46170_(LastDaysRules.RESCUE_WAVE_SIZE)
                .m_151489_(0, world.m_7654_());
            require(
                !story.defence().spawnAt(anchor, story, feet),
                "Disabled wave still spawned"
            );
            rules.m_46170_(LastDaysRules.RESCUE_WAVE_SIZE)
                .m_151489_(2, world.m_7654_());
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT)
                .m_151489_(0, world.m_7654_());
            require(
                !story.defence().spawnAt(anchor, story, feet),
                "Defence bypassed world cap"
            );
            // The probe at x and z of 1,000,000 must fail without raising the count of loaded
            // chunks.
            rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT)
                .m_151489_(128, world.m_7654_());
            var chunks = world.m_7726_().m_8482_();
            require(
                !story.defence().spawnAt(
                    anchor,
                    story,
                    new BlockPos(1_000_000, 100, 1_000_000)
                ) && chunks == world.m_7726_().m_8482_(),
                "Defence probe forced remote chunk load"
            );
            // With a size of 2 and 4 due, two spawns succeed and the third is refused.
            require(
                story.defence().spawnAt(anchor, story, feet)
                    && story.defence().spawnAt(anchor, story, feet.m_7918_(0, 0, -2))
                    && !story.defence().spawnAt(anchor, story, feet.m_7918_(2, 0, 0)),
                "Second wave exceeded configured size"
            );
            for (var tick = 220; tick <= 400; tick += 20) {
                story.advanceRescue(tick);
            }
            require(
                story.defence().due(story.rescueTicks()) == 6
                    && story.defence().total() == 6,
                "Third wave or total size incorrect"
            );
            // After a save round trip there must still be 4 spawned (two per wave) and a total of
            // 6.
            story.load(story.save());
            require(
                story.defence().spawned() == 4 && story.defence().total() == 6,
                "Wave counters lost on save"
            );
            // At 600 ticks the story reaches stage 6, and the third wave, never spawned, must not
            // start.
            for (var tick = 420; tick <= 600; tick += 20) {
                story.advanceRescue(tick);
            }
            require(
                story.stage() == 6
                    && !story.defence().spawnAt(anchor, story, feet.m_7918_(2, 0, 0)),
                "Finished waiting kept creating waves"
            );

            // Clears every new defender near the site before the movement check; the two restored
            // copies are not in the world yet, so they survive this.
            var oldActors = new ArrayList<Entity>();
            for (var entity : world.m_8583_()) {
                if (entity instanceof InfectedEntity
                    && !existing.contains(entity.m_20148_())
                    && entity.m_20238_(Vec3.m_82539_(feet)) < 64 * 64) {
                    oldActors.add(entity);
                }
            }
            oldActors.forEach(Entity::m_146870_);
            // Even entity ids tick in the other native scheduling phase than the odd restored copy.
            var second = first.m_6095_().m_20615_(world);
            // A new entity takes a fresh id, so a retry after an odd id normally gets an even one;
            // the check below confirms the parity.
            if ((second.m_19879_() & 1) != 0) {
                second.m_146870_();
                second = first.m_6095_().m_20615_(world);
            }
            second.m_20258_(savedEntity);
            // Both copies are loaded from the same saved tag, so each gets its own UUID; adding an
            // entity whose UUID the level already knows would fail.
            second.m_20084_(UUID.randomUUID());
            // Moving the two copies 2 blocks either way on z keeps them 4 blocks apart so they do
            // not overlap.
            second.m_146884_(loaded.m_20182_().m_82520_(0, 0, -2));
            loaded.m_146884_(loaded.m_20182_().m_82520_(0, 0, 2));
            require(
                (second.m_19879_() & 1) == 0,
                "Expected alternate native scheduling phase"
            );
            var alternate = second;
            var alternateDistance =
                alternate.m_20238_(Vec3.m_82539_(rally));
            loaded.m_20084_(UUID.randomUUID());
            require(
                world.m_7967_(loaded) && world.m_7967_(alternate),
                "Restored rally actors could not be registered"
            );
            // Set before scheduling so the outer finally skips cleanup once the delayed check owns
            // it.
            deferred[0] = true;
            // After 60 ticks each copy must be nearer the rally than at its recorded start; the
            // first message dumps goal, AI, path and rule state for diagnosis.
            h.m_177306_(60, () -> {
                try {
                    require(loaded.m_20238_(Vec3.m_82539_(rally)) < originalDistance,
                        "Restored defender never approached signal: goals="
                            + goals((InfectedEntity) loaded)
                            + " health="
                            + ((InfectedEntity) loaded).m_21223_()
                            + " pos="
                            + loaded.m_20182_()
                            + " rally="
                            + rally
                            + " ticks="
                            + loaded.f_19797_
                            + " active="
                            + world.m_143340_(loaded.m_20183_())
                            + " ai="
                            + ((InfectedEntity) loaded).m_21515_()
                            + " update="
                            + loaded.canUpdate()
                            + " mode="
                            + LastDaysRules.enabled(world)
                            + " infected="
                            + rules.m_46207_(LastDaysRules.INFECTED)
                            + " investigating="
                            + ((InfectedEntity) loaded).investigating()
                            + " target="
                            + ((InfectedEntity) loaded).m_5448_()
                            + " signal="
                            + ((InfectedEntity) loaded).rescueSignal()
                            + " ground="
                            + loaded.m_20096_()
                            + " gravity="
                            + !loaded.m_20068_()
                            + " directPath="
                            + ((InfectedEntity) loaded).m_21573_()
                                .m_7864_(rally, 0));
                    require(alternate.m_20238_(Vec3.m_82539_(rally)) < alternateDistance,
                        "Alternate-phase defender never approached signal: id="
                            + alternate.m_19879_()
                            + " goals="
                            + goals((InfectedEntity) alternate));
                    h.m_177412_();
                } finally {
                    // Runs even when a check throws, so blocks, rules and the region hold are
                    // always restored.
                    cleanup.run();
                }
            });
        } finally {
            // Reached without the flag only when a check failed or an exception arose before the
            // movement check was scheduled.
            if (!deferred[0]) {
                cleanup.run();
            }
        }
    }

    /**
     * Reads the mob's goal selector and its disabledFlags field by reflection, then lists each
     * available goal's class name and running state, plus whether SeekRescueSignalGoal could start
     * now. Any reflection error is returned as text so the failure message can still be built.
     */
    private static String goals(InfectedEntity mob) {
        try {
            var field = Mob.class.getDeclaredField("goalSelector");
            field.setAccessible(true);
            var selector = (GoalSelector) field.get(mob);
            var flags = selector.getClass().getDeclaredField("disabledFlags");
            flags.setAccessible(true);
            return "disabled="
                + flags.get(selector)
                + " available="
                + selector.m_148105_().stream()
                    .map(goal -> goal.m_26015_().getClass().getSimpleName()
                        + ":"
                        + goal.m_7620_()
                        + (goal.m_26015_().getClass().getSimpleName().equals("SeekRescueSignalGoal")
                            ? ":eligible=" + goal.m_8036_()
                            : ""))
                    .toList();
        } catch (Exception error) {
            return error.toString();
        }
    }

    /**
     * Creates an entity of the same type, retries once if its id is even, requires an odd id and
     * loads the tag into it; the copy is not added to the world here.
     */
    private static Entity restoredOdd(
        InfectedEntity original,
        ServerLevel world,
        CompoundTag tag
    ) {
        var copy = original.m_6095_().m_20615_(world);
        if ((copy.m_19879_() & 1) == 0) {
            copy.m_146870_();
            copy = original.m_6095_().m_20615_(world);
        }
        require((copy.m_19879_() & 1) == 1, "Expected odd-ID restored actor");
        copy.m_20258_(tag);
        return copy;
    }

}
