/*
 * Game tests for the military post security feature. Each test builds a small arena with a
 * military sentry, a marked military chest and two fake players: a stranger with no military trust
 * and a friend with 40. The tests then drive MilitarySecurity through simulated or native ticks.
 * The nested Field fixture snapshots blocks, tile data, security state, game rules and world time,
 * and close() puts them back, so it is created inside the region callback and closed before the
 * region is released. Most checks step the clock with Field.sample and then read the saved
 * Warnings list to check exposure, parley and alarm bookkeeping.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the lastdays namespace; with the prefix turned off, template names are
 * used as written.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class MilitarySecurityGameTests {

    /**
     * Throws IllegalStateException with the message when the condition is false, and the framework
     * reports that error as the failure reason.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Per-test fixture. The constructor changes the world and close() undoes it, so it is used in
     * try-with-resources or closed from an explicit cleanup.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos origin;
        /**
         * Copy of the rules taken before the COOP preset is applied; close() writes it back.
         */
        final GameRules previous;
        final long start;
        /**
         * Serialized security state from before the test; close() restores it so warnings made by
         * the test do not stay in the world.
         */
        final CompoundTag security;
        /**
         * Original block state of every position the constructor overwrites, keyed by position.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        /**
         * Saved tile entity data for positions that had one; it is applied after the blocks are
         * restored.
         */
        final Map<BlockPos, CompoundTag> tiles = new HashMap<>();
        final HumanNpc sentry;
        final FakePlayer stranger;
        final FakePlayer friend;
        /**
         * The native-tick test turns this off so close() does not rewind the clock after real
         * server ticks have moved it.
         */
        boolean restoreTime = true;

        Field(GameTestHelper h) {
            world = h.m_177100_();
            origin = h.m_177449_(new BlockPos(2, 2, 2));
            start = world.m_46467_();
            // Both snapshots are taken before anything is changed, so close() can return to the
            // prior state.
            previous = LastDaysRules.rules(world).m_46202_();
            security = MilitarySecurity.get(world).m_7176_(new CompoundTag());
            // COOP gives each test the same baseline; the preset check in the last test requires
            // every preset to use 15 warning seconds and 40 access trust.
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Restoring an empty tag clears all warnings, so earlier play cannot skew the counts.
            MilitarySecurity.get(world).restore(new CompoundTag());

            // The box spans x -2 to 13, z -3 to 4 and y -1 to 4, which is 16 x 8 x 6 = 768
            // positions. Each position is saved before it is replaced: the y -1 layer gets the
            // block the wall uses when solid, and every other layer gets the block the wall uses
            // when open.
            for (int x = -2; x <= 13; x++) for (int z = -3; z <= 4; z++) for (int y = -1; y <= 4; y++) {
                BlockPos pos = origin.m_7918_(x, y, z);
                blocks.put(pos, world.m_8055_(pos));
                if (world.m_7702_(pos) != null) tiles.put(pos, world.m_7702_(pos).m_187480_());
                world.m_7731_(pos, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            // The chest at the origin anchors the post. markWorldContainer tags it with the
            // military storage id, and the later loot-generated check depends on it.
            world.m_7731_(origin, LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get().m_49966_(), 3);
            storage().markWorldContainer(ResourceLocation.parse("lastdays:storage/military"));
            // The sentry stands at x 3, so the wall at x 6 lies between it and the players at x 9.
            sentry = (HumanNpc) ((EntityType) LDEntityTypes.NPC_MILITARY.get()).m_20615_(world);
            sentry.m_146884_(Vec3.m_82539_(origin.m_7918_(3, 0, 0)));
            // The persistence test shows that clearing this flag stops warnings.
            sentry.getPersistentData().m_128379_("LastDaysRankNatural", true);
            // Binds the sentry's city to this post, using the chest position and the sentry's own
            // UUID.
            sentry.city().configure(origin, sentry.m_20148_());
            sentry.initializeGear();
            // The stranger starts with zero military trust and must be warned. The friend gets 40,
            // which equals the preset threshold, so it passes.
            stranger = player("SecurityStranger", 0);
            friend = player("SecurityFriend", 40);
        }

        /**
         * Reads the block entity at the origin, which is the chest placed by the constructor; the
         * cast fails if that block has been replaced.
         */
        StorageBlockEntity storage() {
            return (StorageBlockEntity) world.m_7702_(origin);
        }

        /**
         * Makes a survival fake player at x 9 with spawn grace set to 0, so warnings can start at
         * once, and adds the given military trust.
         */
        FakePlayer player(String name, int trust) {
            FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), name)) {
                // Overrides this method to return false for every damage source; the native test
                // then measures the player's health dropping.
                @Override public boolean m_6673_(DamageSource source) { return false; }
            };
            player.m_143403_(GameType.SURVIVAL);
            player.m_146884_(Vec3.m_82539_(origin.m_7918_(9, 0, 0)));
            LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new);
            data.setSpawnGraceTicks(0);
            data.factions().addTrust(FactionProgress.Group.MILITARY, trust);
            return player;
        }

        /**
         * Sets world time to start plus elapsed, then runs one observation with only this
         * fixture's sentry. Elapsed values are offsets, so a gap between calls models time away or
         * offline.
         */
        void sample(int elapsed, FakePlayer player) {
            ((ServerLevelData) world.m_6106_()).m_6253_(start + elapsed);
            MilitarySecurity.get(world).observe(world, player, List.of(sentry), start + elapsed);
        }

        /**
         * Fills or clears an 8 by 5 slab at x 6 across the whole z range, closing or opening the
         * sight line between the sentry and the players.
         */
        void wall(boolean solid) {
            for (int z = -3; z <= 4; z++) for (int y = 0; y <= 4; y++) {
                world.m_7731_(origin.m_7918_(6, y, z),
                        solid ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
        }

        /**
         * Returns the first entry of the saved Warnings list; each phase observes one player, so
         * that entry is the current warning.
         */
        CompoundTag warning() {
            return MilitarySecurity.get(world).m_7176_(new CompoundTag()).m_128437_("Warnings", 10).m_128728_(0);
        }

        /**
         * Fails if the saved Warnings list has any entry.
         */
        void emptyWarnings() {
            require(MilitarySecurity.get(world).m_7176_(new CompoundTag()).m_128437_("Warnings", 10).isEmpty(),
                    "Unexpected warning");
        }

        /**
         * The sentry is removed first, then blocks, then tile data, so restored blocks get their
         * saved contents; security, time and rules follow.
         */
        @Override public void close() {
            sentry.m_146870_();
            blocks.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            tiles.forEach((pos, tag) -> { if (world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag); });
            MilitarySecurity.get(world).restore(security);
            if (restoreTime) ((ServerLevelData) world.m_6106_()).m_6253_(start);
            LastDaysRules.rules(world).m_46176_(previous, world.m_7654_());
        }
    }

    /**
     * Every step runs through sample, so the checks need no server ticks between them.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 400,
            m_177043_ = "lastdays_military_security")
    public static void twoCharactersSightWarningTrustAlarmAndRetreat(GameTestHelper h) {
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        GameTestEntityChunks.runRegion(h, base, 16, 300, () -> {
            try (Field f = new Field(h)) {
                // With the wall up, sight is blocked. Samples at 0 and 300 must leave no warning,
                // even though 300 ticks is a full 15 second warning.
                f.wall(true);
                require(!f.sentry.m_142582_(f.stranger), "Wall did not block native sight");
                f.sample(0, f.stranger);
                f.sample(300, f.stranger);
                f.emptyWarnings();

                f.wall(false);
                require(f.sentry.m_142582_(f.stranger), "Sentry cannot see native fixture player");
                // Samples run every 20 ticks from 320 to 600. The first sight at 320 only starts
                // the clock, so exposure is 600 - 320 = 280, still below 300; the friend is
                // sampled at the same times and is never warned.
                for (int time = 320; time < 620; time += 20) {
                    f.sample(time, f.stranger);
                    f.sample(time, f.friend);
                }
                require(!f.sentry.m_6779_(f.stranger) && !f.sentry.m_6779_(f.friend),
                        "Sentry attacked before grace / trusted character");
                require(f.warning().m_128451_("Exposure") == 280,
                        "Warning counted the first observation as elapsed time");
                // The sample at 620 brings exposure to 300, so the alarm applies to the stranger
                // alone; alarms are kept per character.
                f.sample(620, f.stranger);
                require(f.sentry.m_6779_(f.stranger) && !f.sentry.m_6779_(f.friend),
                        "Alarm was shared between characters / not enforced");
                // Hostility must hold both ways, so the stranger may defend itself against the
                // sentry targeting it.
                require(FactionRelations.hostile(f.sentry, f.stranger)
                                && FactionRelations.hostile(f.stranger, f.sentry),
                        "Self-defence disagrees with targeting");
                // Health 0 models a sentry in the middle of dying, which must stay hostile so
                // killing it still counts as defence; health is then reset to the maximum.
                f.sentry.m_21153_(0.0F);
                require(FactionRelations.hostile(f.stranger, f.sentry),
                        "Dying sentry became neutral during reputation settlement");
                f.sentry.m_21153_(f.sentry.m_21233_());

                // With the wall back up, fireAt must refuse and leave ammunition unchanged.
                f.wall(true);
                int ammunition = f.sentry.ammunition();
                require(!f.sentry.fireAt(f.stranger) && f.sentry.ammunition() == ammunition,
                        "Alarm fired through solid wall");
                f.wall(false);

                // At x 33 the stranger is outside the post and the alarm does not apply. Back at x
                // 9 at tick 660 the same alarm returns, so one step out does not erase it.
                f.stranger.m_146884_(Vec3.m_82539_(f.origin.m_7918_(33, 0, 0)));
                f.sample(640, f.stranger);
                require(!f.sentry.m_6779_(f.stranger),
                        "Territorial hostility followed player outside post");
                f.stranger.m_146884_(Vec3.m_82539_(f.origin.m_7918_(9, 0, 0)));
                f.sample(660, f.stranger);
                require(f.sentry.m_6779_(f.stranger), "One step outside erased alarm");
                // Staying outside from 680 to 3060, which is 2380 ticks, clears the warning.
                // Returning at 3080 starts a fresh warning with zero exposure and no alarm.
                f.stranger.m_146884_(Vec3.m_82539_(f.origin.m_7918_(33, 0, 0)));
                f.sample(680, f.stranger);
                f.sample(3060, f.stranger);
                f.emptyWarnings();
                f.stranger.m_146884_(Vec3.m_82539_(f.origin.m_7918_(9, 0, 0)));
                f.sample(3080, f.stranger);
                require(!f.sentry.m_6779_(f.stranger)
                                && f.warning().m_128451_("Exposure") == 0,
                        "Retreat did not grant a fresh warning");
            }
            h.m_177412_();
        });
    }

    /**
     * Uses real server ticks: the scheduled checks at ticks 40 and 280 observe what native AI and
     * the security hook did on their own.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 700,
            m_177043_ = "lastdays_military_security_native_ticks")
    public static void nativeServerTickAcquiresOnlyUntrustedCharacterAndFires(GameTestHelper h) {
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        GameTestEntityChunks.withRegion(h, base, 16, 300, release -> {
            // Not in try-with-resources because the fixture must outlive this callback; cleanup
            // closes it later, from the scheduled checks or on a setup error.
            Field f = new Field(h);
            f.restoreTime = false;
            // UUIDs of entities that existed before the test, so cleanup discards only entities
            // added during it.
            HashSet<UUID> oldEntities = new HashSet<>();
            for (Entity entity : f.world.m_8583_()) oldEntities.add(entity.m_20148_());
            // Guard so the cleanup body runs once, even when both a failure path and the finally
            // block reach it.
            AtomicBoolean closed = new AtomicBoolean();
            Runnable cleanup = () -> {
                if (!closed.compareAndSet(false, true)) return;
                // The fake players are removed from the level first, then every new entity is
                // discarded and the fixture closed. release.run comes last, so the region stays
                // held until the world is restored.
                f.world.m_143261_(f.stranger, Entity.RemovalReason.DISCARDED);
                f.world.m_143261_(f.friend, Entity.RemovalReason.DISCARDED);
                ArrayList<Entity> remove = new ArrayList<>();
                for (Entity entity : f.world.m_8583_()) {
                    if (!oldEntities.contains(entity.m_20148_())) remove.add(entity);
                }
                remove.forEach(Entity::m_146870_);
                f.close();
                release.run();
            };
            try {
                GameRules rules = LastDaysRules.rules(f.world);
                MinecraftServer server = f.world.m_7654_();
                // Five warning seconds put the alarm well before the tick 280 check. Patrols, NPC
                // and infected limits, bosses, events and trauma are switched off or zeroed, so no
                // other sources touch health or targeting.
                rules.m_46170_(LastDaysRules.MILITARY_WARNING_SECONDS).m_151489_(5, server);
                rules.m_46170_(LastDaysRules.NPC_PATROLS).m_46246_(false, server);
                rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(0, server);
                rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(0, server);
                rules.m_46170_(LastDaysRules.BOSSES).m_46246_(false, server);
                rules.m_46170_(LastDaysRules.EVENTS).m_46246_(false, server);
                rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, server);
                // Gives the stranger 1000 maximum and current health, so the sentry's shots can
                // lower it without killing it before the checks.
                f.stranger.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
                f.stranger.m_21153_(1000.0F);
                // Sets a private ServerPlayer field to 0 on both fake players through reflection.
                ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, f.stranger, 0, "f_8921_");
                ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, f.friend, 0, "f_8921_");
                // Changes the rank by saving the sentry to NBT, editing NpcIdentity.Rank to master
                // and loading it back.
                CompoundTag veteran = f.sentry.m_20240_(new CompoundTag());
                veteran.m_128469_("NpcIdentity").m_128359_("Rank", "master");
                f.sentry.m_20258_(veteran);
                f.sentry.m_21051_(Attributes.f_22279_).m_22100_(0.0D);
                // The stranger at x 5 is in open view of the sentry; the friend at x 3, z 3 is
                // close by but trusted.
                f.stranger.m_146884_(Vec3.m_82539_(f.origin.m_7918_(5, 0, 0)));
                f.friend.m_146884_(Vec3.m_82539_(f.origin.m_7918_(3, 0, 3)));
                // Adds both players and spawns the sentry, which must succeed, so the server's own
                // tick runs observation and targeting.
                f.world.m_8834_(f.stranger);
                f.world.m_8834_(f.friend);
                require(f.world.m_7967_(f.sentry), "Native sentry did not enter loaded world");
                // At tick 40 the five second warning has not run out: there must be no target, no
                // damage to either player, and the saved warning must name the stranger.
                h.m_177306_(40L, () -> {
                    try {
                        require(!f.sentry.m_6779_(f.stranger) && f.sentry.m_5448_() == null,
                                "Native AI attacked before warning elapsed");
                        require(f.stranger.m_21223_() == 1000.0F && f.friend.m_21223_() == 20.0F,
                                "Damage during warning");
                        require(f.warning().m_128403_("Player")
                                        && f.warning().m_128342_("Player")
                                        .equals(f.stranger.m_20148_()),
                                "Server hook did not warn the stranger");
                    } catch (RuntimeException error) {
                        // A failed check here would leave the later callback scheduled, so cleanup
                        // runs before the error is rethrown.
                        cleanup.run();
                        throw error;
                    }
                });
                // By tick 280 the warning has expired. The native selector must have picked the
                // stranger and gunfire must have cut its health below 1000, while the friend stays
                // at 20; the message records the values needed to tell which step failed.
                h.m_177306_(280L, () -> {
                    try {
                        require(f.sentry.m_5448_() == f.stranger,
                                "Native target selector did not acquire warned intruder");
                        require(f.stranger.m_21223_() < 1000.0F && f.friend.m_21223_() == 20.0F,
                                "Native gunfire: intruder=" + f.stranger.m_21223_()
                                        + " friend=" + f.friend.m_21223_()
                                        + " ammo=" + f.sentry.ammunition()
                                        + " sentry=" + f.sentry.m_20182_()
                                        + " player=" + f.stranger.m_20182_()
                                        + " sight=" + f.sentry.m_142582_(f.stranger)
                                        + " difficulty=" + f.world.m_46791_()
                                        + " attack=" + f.sentry.m_6779_(f.stranger)
                                        + " pickable=" + f.stranger.m_6087_());
                        // Moving the stranger to x 33 and ticking the sentry once must clear its
                        // target and any path ending at the stranger's block.
                        f.stranger.m_146884_(Vec3.m_82539_(f.origin.m_7918_(33, 0, 0)));
                        f.sentry.m_8119_();
                        require(f.sentry.m_5448_() == null
                                        && (f.sentry.m_21573_().m_26571_()
                                                || !f.stranger.m_20183_().equals(
                                                        f.sentry.m_21573_().m_26567_())),
                                "Native guard kept chasing a retreating neutral player");
                        // Back at x 5, the stranger deals 1000 damage and kills the sentry.
                        // Because the sentry was attacking, karma must stay 0 and military trust
                        // may only fall from 0 to -8.
                        f.stranger.m_146884_(Vec3.m_82539_(f.origin.m_7918_(5, 0, 0)));
                        f.sentry.m_6469_(f.world.m_269111_().m_269075_(f.stranger), 1000.0F);
                        LastDaysPlayerData character = f.stranger.getCapability(
                                        LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(IllegalStateException::new);
                        require(!f.sentry.m_6084_()
                                        && character.karma() == 0
                                        && character.factions().trust(
                                                FactionProgress.Group.MILITARY) == -8,
                                "Native defensive kill was classified as murder");
                        h.m_177412_();
                    } finally {
                        // Runs cleanup whether the checks passed or threw.
                        cleanup.run();
                    }
                });
            } catch (RuntimeException error) {
                // Setup errors release the fixture at once, because no scheduled check will run to
                // do it.
                cleanup.run();
                throw error;
            }
        });
    }

    /**
     * Checks that an open contract talk is charged as bounded parley time rather than exposure,
     * that the allowance survives save and restore, and that refreshing the menu cannot hold off
     * the alarm.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 400,
            m_177043_ = "lastdays_military_security_parley")
    public static void boundedContractMeetingSurvivesSaveAndCannotFreezeAlarm(GameTestHelper h) {
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        GameTestEntityChunks.runRegion(h, base, 16, 300, () -> {
            try (Field f = new Field(h)) {
                f.sample(0, f.stranger);
                // NpcTasks.open must succeed for a newcomer at zero trust.
                require(NpcTasks.open(f.stranger, f.sentry),
                        "Newcomer could not negotiate for a military contract");
                // While the talk is open, ticks 0 to 600 add 600 to parley and nothing to
                // exposure.
                for (int time = 20; time <= 600; time += 20) {
                    f.sample(time, f.stranger);
                }
                require(f.warning().m_128451_("Exposure") == 0
                                && f.warning().m_128451_("Parley") == 600,
                        "Contract conversation consumed retreat time / did not spend bounded meeting time");

                // Saving and restoring the state models a reconnect. The sample at 620 is the
                // first after it, so its 20 tick gap is not added to parley.
                MilitarySecurity.get(f.world).restore(
                        MilitarySecurity.get(f.world).m_7176_(new CompoundTag()));
                // touchQuest keeps the conversation active before each sample.
                f.sentry.touchQuest(f.stranger);
                f.sample(620, f.stranger);
                require(f.warning().m_128451_("Parley") == 600,
                        "Reconnect restored meeting allowance / charged offline time");
                // From 620 to 1220 parley grows by 600 more to 1200, where the allowance ends
                // without an alarm.
                for (int time = 640; time <= 1220; time += 20) {
                    f.sentry.touchQuest(f.stranger); f.sample(time, f.stranger);
                }
                require(f.warning().m_128451_("Parley") == 1200
                                && !f.sentry.m_6779_(f.stranger),
                        "Meeting allowance ended at wrong time");
                // The contract screen must show the remaining retreat time, which at this point
                // still contains 15.
                require(NpcTasks.snapshot(f.stranger, f.sentry).m_128461_("PostWarning")
                                .contains("15"),
                        "Contract screen omitted remaining retreat time");
                // From 1220 to 1520 exposure reaches 300 despite touchQuest each step, so the
                // alarm fires and talking is refused.
                for (int time = 1240; time <= 1520; time += 20) {
                    f.sentry.touchQuest(f.stranger); f.sample(time, f.stranger);
                }
                require(f.sentry.m_6779_(f.stranger)
                                && !NpcTasks.canTalk(f.stranger, f.sentry),
                        "Menu refresh froze the alarm / reopened hostile dialogue");
                // Once the alarm is on, the snapshot's PostWarning text must contain the alarm
                // word.
                require(NpcTasks.snapshot(f.stranger, f.sentry).m_128461_("PostWarning")
                                .contains("тревога"),
                        "Contract screen omitted alarm");

                // Adding 40 trust meets the 40 threshold, so the next sample grants passage and
                // clears the warning.
                FactionStanding.add(f.stranger, FactionProgress.Group.MILITARY, 40);
                f.sample(1540, f.stranger);
                require(!f.sentry.m_6779_(f.stranger),
                        "Earned trust failed to grant passage");
                f.emptyWarnings();

                // Raising access trust to 60 leaves the friend's 40 below it, so the friend is now
                // warned.
                GameRules rules = LastDaysRules.rules(f.world);
                rules.m_46170_(LastDaysRules.MILITARY_ACCESS_TRUST)
                        .m_151489_(60, f.world.m_7654_());
                f.sample(1560, f.friend);
                require(f.warning().m_128342_("Player")
                                .equals(f.friend.m_20148_()),
                        "Administrator access threshold was ignored");
            }
            h.m_177412_();
        });
    }

    /**
     * Checks that exposure survives save and restore without counting offline time, that death
     * clears a character's alarm, and that each disabling condition stops warnings.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 400,
            m_177043_ = "lastdays_military_security_persistence")
    public static void savedExposureOfflineDeathSettingsAndRealSource(GameTestHelper h) {
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        GameTestEntityChunks.runRegion(h, base, 16, 300, () -> {
            try (Field f = new Field(h)) {
                // Samples from 0 to 140 give 140 ticks of exposure.
                for (int time = 0; time <= 140; time += 20) f.sample(time, f.stranger);
                // After a save and restore, the next sample comes 1000 ticks later at 1140;
                // exposure must still be 140, so the gap counts as offline time.
                CompoundTag saved = MilitarySecurity.get(f.world).m_7176_(new CompoundTag());
                MilitarySecurity.get(f.world).restore(saved);
                f.sample(1140, f.stranger);
                require(f.warning().m_128451_("Exposure") == 140 && !f.sentry.m_6779_(f.stranger),
                        "Save/reconnect counted offline time or reset exposure");
                // Samples from 1160 to 1300 add 160 more, reaching 300 and the alarm.
                for (int time = 1160; time <= 1300; time += 20) f.sample(time, f.stranger);
                require(f.sentry.m_6779_(f.stranger), "Saved warning did not resume");
                // A second save and restore must keep the alarm itself.
                MilitarySecurity.get(f.world).restore(MilitarySecurity.get(f.world).m_7176_(new CompoundTag()));
                f.sample(1320, f.stranger);
                require(f.sentry.m_6779_(f.stranger), "Reconnect erased saved alarm");
                // A death event for the stranger must remove its warning, so the same player comes
                // back as a new character without an alarm.
                MilitarySecurity.death(new LivingDeathEvent(
                        f.stranger, f.world.m_269111_().m_269264_()));
                f.emptyWarnings();
                require(!f.sentry.m_6779_(f.stranger),
                        "New character retained dead character's alarm");
                f.sample(1340, f.stranger);

                GameRules rules = LastDaysRules.rules(f.world);
                MinecraftServer server = f.world.m_7654_();
                // Turning off military security, and separately faction relations, stops warnings
                // for the sample taken while it is off; each rule is turned back on before the
                // next check.
                rules.m_46170_(LastDaysRules.MILITARY_SECURITY).m_46246_(false, server);
                f.sample(1360, f.stranger);
                f.emptyWarnings();
                rules.m_46170_(LastDaysRules.MILITARY_SECURITY).m_46246_(true, server);
                rules.m_46170_(LastDaysRules.FACTION_RELATIONS).m_46246_(false, server);
                f.sample(1380, f.stranger);
                f.emptyWarnings();
                rules.m_46170_(LastDaysRules.FACTION_RELATIONS).m_46246_(true, server);

                // A sentry without the natural rank flag, a sentry tagged for a supply battle, and
                // a post whose chest has already generated loot each stop warnings; each condition
                // is undone before the next one is tried.
                f.sentry.getPersistentData().m_128379_("LastDaysRankNatural", false);
                f.sample(1400, f.stranger);
                f.emptyWarnings();
                f.sentry.getPersistentData().m_128379_("LastDaysRankNatural", true);
                f.sentry.getPersistentData().m_128359_("LastDaysSupplyBattle", "fixture");
                f.sample(1420, f.stranger);
                f.emptyWarnings();
                f.sentry.getPersistentData().m_128473_("LastDaysSupplyBattle");
                f.storage().setLootGenerated();
                f.sample(1440, f.stranger);
                f.emptyWarnings();
                // Dropping trust by 40 makes the stranger a faction enemy, which the sentry
                // attacks with no warning at all.
                f.stranger.getCapability(LastDaysCapabilities.PLAYER_DATA)
                        .orElseThrow(IllegalStateException::new)
                        .factions()
                        .addTrust(FactionProgress.Group.MILITARY, -40);
                require(f.sentry.m_6779_(f.stranger),
                        "Warning policy replaced existing faction enemies");
                // Every preset must enable security with 15 warning seconds and 40 access trust.
                for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
                    CompoundTag snapshot = WorldSettings.presetSnapshot(preset);
                    require(snapshot.m_128471_("militarySecurity")
                                    && snapshot.m_128451_("militaryWarning") == 15
                                    && snapshot.m_128451_("militaryTrust") == 40,
                            "Preset omitted security settings");
                }
            }
            h.m_177412_();
        });
    }
}
