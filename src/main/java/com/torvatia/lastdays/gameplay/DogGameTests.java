/*
 * Three game tests drive the dog entity through real world interactions and check the results with
 * require, which fails a test by throwing. The first test feeds, reloads, commands and breeds
 * detached dogs. The second checks spawn entries, settlement presets, placement on asphalt and the
 * permission-checked strayDogs toggle. The third builds a walled arena and follows one dog through
 * a chain of scheduled checks: it retreats, approaches food, is tamed, follows its owner and
 * defends against an attacker. Each test saves the world state it touches and restores it in a
 * finally block or a cleanup runnable.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.DogEntity;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The holder namespace and the unprefixed template names let each test name its structure
 * directly, such as "weapon_test_empty".
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class DogGameTests {
    /**
     * Throwing IllegalStateException inside a test body or scheduled callback fails the running
     * game test with the given reason.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new IllegalStateException(reason);
        }
    }

    /**
     * The stack is looked up by registry name on every call, so it fails at call time if
     * "food_preserves" is not registered.
     */
    private static Item food() {
        return LDItems.ITEMS_BY_NAME.get("food_preserves").get();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_dog_trust")
    public static void existingFoodTrustSurvivesReloadAndThreeFeedsPreserveNativeOwnershipCommandsAndPups(GameTestHelper helper) {
        // Two fake players join the level 2 blocks apart: "DogOwner" feeds and commands, and
        // "DogGuest" checks that another player can neither command the dog nor inherit trust from
        // it.
        ServerLevel level = helper.m_177100_();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DogOwner"));
        FakePlayer other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DogGuest"));
        player.m_143403_(GameType.SURVIVAL);
        other.m_143403_(GameType.SURVIVAL);
        player.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(2, 2, 2))));
        other.m_146884_(player.m_20182_().m_82520_(2.0, 0.0, 0.0));
        level.m_8834_(player);
        level.m_8834_(other);

        // The three dogs are created but never added to the level, so interactions run without AI
        // ticking. The finally block discards them even when a check fails.
        DogEntity dog = LDEntityTypes.DOG.get().m_20615_(level);
        DogEntity loaded = LDEntityTypes.DOG.get().m_20615_(level);
        DogEntity stranger = LDEntityTypes.DOG.get().m_20615_(level);
        try {
            require(!WildWolves.active(dog), "Dog inherited automatic wolf hunting");

            // With 3 food, two feeds must leave trust at 2, the dog untamed and 1 item left, so
            // each feed costs exactly one item.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(food(), 3));
            dog.m_6071_(player, InteractionHand.MAIN_HAND);
            dog.m_6071_(player, InteractionHand.MAIN_HAND);
            require(dog.trust() == 2 && !dog.m_21824_() && player.m_21205_().m_41613_() == 1, "Trust or food cost wrong before tame");

            // Saving dog and loading the tag into loaded shows that trust and coat survive
            // serialization. The third feed then happens on the reloaded copy, not the original.
            loaded.m_20258_(dog.m_20240_(new CompoundTag()));
            require(loaded.trust() == 2 && loaded.coat() == dog.coat(), "Reload lost trust/coat");
            loaded.m_6071_(player, InteractionHand.MAIN_HAND);
            // That third feed must tame the dog to this player, put it in the sitting state and
            // use up the last food item.
            require(loaded.m_21824_() && player.m_20148_().equals(loaded.m_21805_()) && loaded.m_21827_() && player.m_21205_().m_41619_(), "Third feed failed native tame/sit or duplicated food");

            // The guest interacts with an empty hand, and the dog must stay seated and remain
            // owned by the first player.
            other.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            loaded.m_6071_(other, InteractionHand.MAIN_HAND);
            require(loaded.m_21827_() && loaded.m_21830_(player), "Stranger commanded/stole dog");

            // The owner's empty-hand interaction switches the dog from sitting to following.
            // Health is then lowered by 2 so the next feed can show healing back to exactly the
            // maximum.
            loaded.m_6071_(player, InteractionHand.MAIN_HAND);
            require(!loaded.m_21827_(), "Owner could not command follow");
            loaded.m_21153_(loaded.m_21233_() - 2.0F);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(food()));
            loaded.m_6071_(player, InteractionHand.MAIN_HAND);
            require(loaded.m_21223_() == loaded.m_21233_() && player.m_21205_().m_41619_(), "Existing mod food did not heal pet natively");

            // The pup is made from the blue-collared pet and must come out as a DogEntity, tamed,
            // with the same owner and collar. It is discarded at once so it does not linger in the
            // level.
            loaded.m_30397_(DyeColor.BLUE);
            Wolf pup = loaded.m_142606_(level, loaded);
            require(pup instanceof DogEntity && player.m_20148_().equals(pup.m_21805_()) && pup.m_21824_() && pup.m_30428_() == DyeColor.BLUE, "Dog breeding lost type/owner/collar");
            pup.m_146870_();
            // The owner feeds stranger twice and the guest once. The expected trust of 1 shows
            // that a new feeder restarts trust, and the "DogFeeder" key in persistent data must
            // then hold the guest's UUID.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(food(), 3));
            other.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(food()));
            stranger.m_6071_(player, InteractionHand.MAIN_HAND);
            stranger.m_6071_(player, InteractionHand.MAIN_HAND);
            stranger.m_6071_(other, InteractionHand.MAIN_HAND);
            require(!stranger.m_21824_() && stranger.trust() == 1 && stranger.getPersistentData().m_128342_("DogFeeder").equals(other.m_20148_()), "Different feeder inherited instant ownership");

            // The original dog object is overwritten with the tamed pet's saved data, checking
            // that ownership and collar color load onto an entity that had neither.
            CompoundTag memory = loaded.m_20240_(new CompoundTag());
            dog.m_20258_(memory);
            require(dog.m_21830_(player) && dog.m_30428_() == DyeColor.BLUE, "Saved pet lost ownership/collar");
            helper.m_177412_();
        } finally {
            dog.m_146870_();
            loaded.m_146870_();
            stranger.m_146870_();
            // The fake players are removed with the DISCARDED reason so they do not stay in the
            // level after the test.
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            level.m_143261_(other, Entity.RemovalReason.DISCARDED);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_dog_spawn_rules")
    public static void dogsHaveLoadedSettlementSpawnEntriesPermissionCheckedSwitchAndRealRoadPlacement(GameTestHelper helper) {
        BlockPos origin = helper.m_177449_(new BlockPos(2, 2, 2));
        // The body runs through GameTestEntityChunks.runRegion around the origin with 16 as its
        // size argument. The rules copy, the three blocks and the day time are captured first so
        // the finally block can put them back.
        GameTestEntityChunks.runRegion(helper, origin, 16, () -> {
            ServerLevel level = helper.m_177100_();
            GameRules rules = LastDaysRules.rules(level);
            GameRules previous = rules.m_46202_();
            // The probe column sits 16 blocks below the level's upper height limit, above the test
            // structure. The block below and the two blocks at and above ground are saved before
            // they are replaced.
            BlockPos ground = new BlockPos(origin.m_123341_(), level.m_151558_() - 16, origin.m_123343_());
            BlockState oldGround = level.m_8055_(ground.m_7495_());
            BlockState oldBody = level.m_8055_(ground);
            BlockState oldHead = level.m_8055_(ground.m_7494_());
            long oldTime = level.m_46468_();
            // The anonymous subclasses return a fixed answer to the permission check for every
            // level, so one player always fails the authority check and the other always passes.
            FakePlayer guest = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DogGuest")) {
                @Override public boolean m_20310_(int permissionLevel) { return false; }
            };
            FakePlayer admin = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DogAdmin")) {
                @Override public boolean m_20310_(int permissionLevel) { return true; }
            };
            try {
                LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
                // Every preset snapshot must have strayDogs set to true, not just the COOP preset
                // applied above.
                for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
                    require(WorldSettings.presetSnapshot(preset).m_128471_("strayDogs"), "Preset omitted stray dogs");
                }
                // Each of the four loaded "pnw:" biomes must list the dog among its CREATURE
                // spawners, with its two numeric fields equal to 1 and 2.
                for (String biomeName : new String[] { "pnw_city", "pnw_industrial", "pnw_roadside", "pnw_field" }) {
                    Biome biome = level.m_9598_().m_175515_(Registries.f_256952_)
                        .m_7745_(ResourceLocation.parse("pnw:" + biomeName));
                    require(biome.m_47518_().m_151798_(MobCategory.CREATURE).m_146338_().stream()
                        .anyMatch(entry -> entry.f_48404_ == LDEntityTypes.DOG.get()
                            && entry.f_48405_ == 1 && entry.f_48406_ == 2), "Loaded biome omitted dogs: " + biomeName);
                }

                // Time is set to 6000 and an asphalt block is placed under two air blocks, so the
                // registered placement rule is tested on a real street surface. The failure
                // message reports light and the rule value to help diagnose a rejection.
                level.m_8615_(6_000L);
                level.m_7731_(ground.m_7495_(), LDBlocks.BLOCKS_BY_NAME.get("block_asphalt0").get().m_49966_(), 3);
                level.m_7731_(ground, Blocks.f_50016_.m_49966_(), 3);
                level.m_7731_(ground.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                require(SpawnPlacements.m_217074_(LDEntityTypes.DOG.get(), level, MobSpawnType.NATURAL, ground, level.f_46441_),
                    "Registered dog placement rejected real street asphalt: light=" + level.m_45524_(ground, 0)
                        + " rule=" + rules.m_46207_(LastDaysRules.STRAY_DOGS));

                // Two calls must be rejected: the guest setting 0, refused for lack of permission,
                // and the admin setting 2, refused as out of range. Only the admin setting 0 must
                // succeed, and after it the same placement check must fail.
                require(!WorldSettings.apply(guest, "strayDogs", 0) && !WorldSettings.apply(admin, "strayDogs", 2),
                    "Dog toggle bypassed authority/range");
                require(WorldSettings.apply(admin, "strayDogs", 0)
                        && !SpawnPlacements.m_217074_(LDEntityTypes.DOG.get(), level, MobSpawnType.NATURAL, ground, level.f_46441_),
                    "Dog toggle did not stop natural spawning");
                // Serializing the rules and building a new GameRules from that data checks that
                // the disabled toggle survives a save and load.
                GameRules persisted = new GameRules(new Dynamic<>(NbtOps.f_128958_, rules.m_46163_()));
                require(!persisted.m_46207_(LastDaysRules.STRAY_DOGS), "Dog setting did not persist");
                helper.m_177412_();
            } finally {
                level.m_7731_(ground.m_7495_(), oldGround, 3);
                level.m_7731_(ground, oldBody, 3);
                level.m_7731_(ground.m_7494_(), oldHead, 3);
                level.m_8615_(oldTime);
                // Copying the saved rules back restores every game rule changed by the preset and
                // the toggle.
                rules.m_46176_(previous, level.m_7654_());
            }
        });
    }
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_dog_native_behaviour")
    public static void strayAvoidsThenFollowsFoodPetWalksToOwnerAndDefendsAgainstActualAttacker(GameTestHelper helper) {
        BlockPos origin = helper.m_177449_(new BlockPos(2, 2, 2));
        // GameTestEntityChunks.withRegion is given size 48, a value of 480 and a release callback.
        // That callback runs as the last step of cleanup, after the entities, blocks and rules
        // have been restored.
        GameTestEntityChunks.withRegion(helper, origin, 48, 480, release -> {
            ServerLevel level = helper.m_177100_();
            GameRules rules = LastDaysRules.rules(level);
            GameRules previous = rules.m_46202_();
            // Both maps are filled while the arena is built, so cleanup restores exactly the
            // positions that were overwritten.
            HashMap<BlockPos, BlockState> oldStates = new HashMap<>();
            HashMap<BlockPos, CompoundTag> oldBlockEntities = new HashMap<>();
            // The override returns false for every damage source in this check, which lets the
            // attacker's hit on the player go through.
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DogWalker")) {
                @Override public boolean m_6673_(DamageSource source) { return false; }
            };
            DogEntity dog = LDEntityTypes.DOG.get().m_20615_(level);
            InfectedEntity attacker = LDEntityTypes.INFECTED.get().m_20615_(level);
            // joined is a one-element array because the cleanup lambda needs a flag it can read
            // and the outer code can change after the lambda is made.
            boolean[] joined = {false};
            // Once the dog is in the world, the scheduled callbacks own cleanup. The outer finally
            // cleans up only if the chain was never scheduled, so cleanup never runs twice on a
            // normal path.
            boolean deferredStarted = false;
            Runnable cleanup = () -> {
                dog.m_146870_();
                attacker.m_146870_();
                if (joined[0]) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
                // Blocks are restored before block entity data, so the saved tags load into the
                // block entities that the restored states recreate.
                oldStates.forEach((pos, state) -> level.m_7731_(pos, state, 3));
                oldBlockEntities.forEach((pos, data) -> {
                    if (level.m_7702_(pos) != null) level.m_7702_(pos).m_142466_(data);
                });
                rules.m_46176_(previous, level.m_7654_());
                release.run();
            };
            try {
                LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
                // The TRAUMA rule is switched off on top of the COOP preset for the length of this
                // test.
                rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, level.m_7654_());
                // The arena spans x from -16 to 20, z from -8 to 8 and y from -1 to 4. y=-1 is a
                // floor of one block type, the x and z edges and y=4 form a closed shell of
                // another, and the inside is air.
                for (int x = -16; x <= 20; x++) {
                    for (int z = -8; z <= 8; z++) {
                        for (int y = -1; y <= 4; y++) {
                            BlockPos pos = origin.m_7918_(x, y, z);
                            oldStates.put(pos, level.m_8055_(pos));
                            if (level.m_7702_(pos) != null) oldBlockEntities.put(pos, level.m_7702_(pos).m_187480_());
                            boolean shell = x == -16 || x == 20 || Math.abs(z) == 8 || y == 4;
                            level.m_7731_(pos, y == -1 ? Blocks.f_50440_.m_49966_()
                                : shell ? Blocks.f_50386_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                }

                player.m_143403_(GameType.SURVIVAL);
                player.m_146884_(Vec3.m_82539_(origin));
                // Maximum and current health are raised to 200, and spawn grace ticks are set to
                // 0. A private ServerPlayer field is also set to 0 through reflection before the
                // player joins.
                player.m_21051_(Attributes.f_22276_).m_22100_(200.0);
                player.m_21153_(200.0F);
                player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setSpawnGraceTicks(0));
                ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, player, 0, "f_8921_");
                level.m_8834_(player);
                joined[0] = true;

                // Seeding the dog's random source with 1234 makes its wandering and goal choices
                // repeat between runs.
                dog.m_217043_().m_188584_(1234L);
                dog.m_146884_(Vec3.m_82539_(origin.m_7918_(4, 0, 0)));
                require(level.m_7967_(dog), "Dog did not enter real world");
                deferredStarted = true;

                // The 15-tick check requires the dog to have moved away from the player, past a
                // threshold of 20, without targeting them. wary keeps that measure as the baseline
                // for the food check.
                helper.m_177306_(15L, () -> {
                    try {
                        double wary = dog.m_20280_(player);
                        require(wary > 20.0 && dog.m_5448_() != player, "Stray did not cautiously retreat or inherited wolf attack: distance=" + wary);

                        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(food(), 3));
                        // After 80 ticks with food held, the measure must be under 9 and below
                        // wary. Three feeds must then tame the moving dog, and one more
                        // interaction must release it from sitting.
                        helper.m_177306_(80L, () -> {
                            try {
                                require(dog.m_20280_(player) < 9.0 && dog.m_20280_(player) < wary,
                                    "Stray did not approach actual held food: " + dog.m_20280_(player));
                                for (int tame = 0; tame < 3; tame++) dog.m_6071_(player, InteractionHand.MAIN_HAND);
                                require(dog.m_21830_(player), "Native moving dog did not tame");
                                dog.m_6071_(player, InteractionHand.MAIN_HAND);
                                require(!dog.m_21827_(), "Owner command did not release sit");

                                Vec3 beforeFollow = dog.m_20182_();
                                // The player is moved 10.5 blocks toward negative x of the dog.
                                // After 100 ticks the dog must have moved more than 4 from its
                                // start position and be within 25 of the owner. The long message
                                // records the state needed to diagnose a failure.
                                player.m_146884_(beforeFollow.m_82520_(-10.5, 0.0, 0.0));
                                helper.m_177306_(100L, () -> {
                                    try {
                                        require(dog.m_20280_(player) < 25.0 && dog.m_20182_().m_82557_(beforeFollow) > 4.0,
                                            "Pet did not follow owner on foot: distance=" + dog.m_20280_(player)
                                                + " moved=" + dog.m_20182_().m_82557_(beforeFollow) + " dog=" + dog.m_20182_()
                                                + " owner=" + player.m_20182_() + " sitting=" + dog.m_21825_()
                                                + " ordered=" + dog.m_21827_() + " ownerResolved=" + (dog.m_269323_() == player)
                                                + " target=" + dog.m_5448_() + " pathDone=" + dog.m_21573_().m_26571_());

                                        // The attacker gets 100 health and is placed 2 blocks from
                                        // the player. The player then takes 1 damage from a source
                                        // attributed to that attacker, so the defense is triggered
                                        // by a real hit.
                                        attacker.m_21557_(true);
                                        attacker.m_21051_(Attributes.f_22276_).m_22100_(100.0);
                                        attacker.m_21153_(100.0F);
                                        attacker.m_146884_(player.m_20182_().m_82520_(2.0, 0.0, 0.0));
                                        require(level.m_7967_(attacker) && player.m_6469_(player.m_269291_().m_269333_(attacker), 1.0F),
                                            "Could not exercise real owner attack");
                                        helper.m_177306_(60L, () -> {
                                            try {
                                                // After 60 more ticks the dog must be targeting that
                                                // attacker and must have lowered its health below
                                                // 100.
                                                require(dog.m_5448_() == attacker && attacker.m_21223_() < 100.0F,
                                                    "Pet did not defend owner with real damage");
                                                helper.m_177412_();
                                            } finally {
                                                cleanup.run();
                                            }
                                        });
                                    } catch (RuntimeException e) {
                                        // Each stage catches a failure, runs cleanup and rethrows,
                                        // so a failed check still removes entities and restores
                                        // the arena. The final stage runs cleanup in finally
                                        // instead.
                                        cleanup.run();
                                        throw e;
                                    }
                                });
                            } catch (RuntimeException e) {
                                cleanup.run();
                                throw e;
                            }
                        });
                    } catch (RuntimeException e) {
                        cleanup.run();
                        throw e;
                    }
                });
            } finally {
                if (!deferredStarted) {
                    cleanup.run();
                }
            }
        });
    }
}
