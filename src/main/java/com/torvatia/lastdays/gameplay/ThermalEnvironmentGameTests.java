/*
 * Game test that takes a fake player's thermal environment from real world state rather than from
 * hand-built records. It gives one distant chunk a single biome, builds an open platform there and
 * forces rainy night, then ThermalSurvival.sample must report exposure. The sampled environments
 * then drive ThermalSurvival.step: out in the open, under a roof added later, next to an unlit and
 * then a lit bonfire, behind a wall, and after the clock moves to 6000. Every block, biome, clock,
 * weather and rule value is recorded before it changes and is written back by one cleanup
 * runnable. The roofed checks run in a callback scheduled with a delay of 20, and the deferred
 * flag hands cleanup over to that callback.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ThermalEnvironmentGameTests {
    /**
     * Throws IllegalStateException with the message when the condition is false, which fails the
     * test and sends control to the enclosing finally block.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * One test in two phases: open-air checks run at once, and the remaining checks run in the
     * delayed callback once the roof exists.
     */
    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_thermal_environment"
    )
    public static void realRainRoofNightAndCampRecovery(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // The rules, clock, weather timers, flags and levels are all captured before any change so
        // cleanup can restore them; the rain and thunder levels are read with an argument of 1.0F.
        GameRules previous = rules.m_46202_();
        ServerLevelData weather = (ServerLevelData) world.m_6106_();
        long day = world.m_46468_();
        int clear = weather.m_6537_();
        int rainTime = weather.m_6531_();
        int thunderTime = weather.m_6558_();
        boolean rain = weather.m_6533_();
        boolean thunder = weather.m_6534_();
        float rainLevel = world.m_46722_(1.0F);
        float thunderLevel = world.m_46661_(1.0F);
        // blocks holds the original states of touched cells; biomeRestore holds runnables that put
        // the chunk's original biomes back.
        HashMap<BlockPos, BlockState> blocks = new HashMap<>();
        ArrayList<Runnable> biomeRestore = new ArrayList<>();
        FakePlayer player = new FakePlayer(
                world,
                new GameProfile(UUID.randomUUID(), "ThermalEnvironment")
        );
        // Records whether cleanup was handed to the delayed callback; while it is false, the outer
        // finally runs cleanup itself.
        boolean deferred = false;
        // Restores blocks first, then biomes, then the clock, weather and levels, and the rules
        // last; exactly one of the two finally blocks runs it.
        Runnable cleanup = () -> {
            blocks.forEach((savedPos, state) -> world.m_7731_(savedPos, state, 3));
            biomeRestore.forEach(Runnable::run);
            world.m_8615_(day);
            world.m_8606_(clear, rainTime, rain, thunder);
            weather.m_6398_(thunderTime);
            world.m_46734_(rainLevel);
            world.m_46707_(thunderLevel);
            world.m_46465_();
            rules.m_46176_(previous, world.m_7654_());
        };
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
            // Test high up in a chunk 16 chunks away so its biome can be swapped without touching the structure
            BlockPos feet = new BlockPos((base.m_123341_() + 256 >> 4) * 16 + 8, 220, (base.m_123343_() >> 4) * 16 + 8);
            LevelChunk chunk = world.m_46745_(feet);
            HashMap<BlockPos, Holder<Biome>> biomes = new HashMap<>();
            // Biome cells are 4 blocks wide, so chunk coordinates times 4 give the first cell:
            // chunk x 22 covers cell x 88..91. The loop reads every cell across the height range
            // from the two level calls, each shifted right by 2.
            int qx = chunk.m_7697_().f_45578_ * 4;
            int qz = chunk.m_7697_().f_45579_ * 4;
            for (int x = qx; x < qx + 4; x++) {
                for (int z = qz; z < qz + 4; z++) {
                    for (int y = world.m_141937_() >> 2; y < world.m_151558_() >> 2; y++) {
                        biomes.put(new BlockPos(x, y, z), chunk.m_203495_(x, y, z));
                    }
                }
            }
            // The same sampler is passed to both reassignments; neither resolver uses its noise
            // argument.
            Climate.Sampler sampler = world.m_7726_().m_214994_().m_224579_();
            // The restore runnable is registered before the swap, so cleanup puts the biomes back
            // even if the swap or a later step throws; it looks up the saved holder by cell
            // coordinates.
            biomeRestore.add(() -> chunk.m_183442_(
                    (blockX, blockY, blockZ, noise) -> biomes.get(new BlockPos(blockX, blockY, blockZ)),
                    sampler
            ));
            Holder.Reference<Biome> plains = world.m_9598_().m_175515_(Registries.f_256952_)
                    .m_246971_(Biomes.f_48202_);
            // Every cell of the chunk now resolves to the plains holder, whatever its coordinates.
            chunk.m_183442_((blockX, blockY, blockZ, noise) -> plains, sampler);
            player.m_146884_(Vec3.m_82539_(feet));
            // Builds the platform around feet: x runs -2..3 so that the bonfire cell (x = 2) and
            // wall cells (x = 1) fall inside it, y = -1 is the floor and y = 0..4 is cleared, 6 ×
            // 5 × 6 = 180 cells, each saved first.
            for (int x = -2; x <= 3; x++) {
                for (int z = -2; z <= 2; z++) {
                    for (int y = -1; y <= 4; y++) {
                        BlockPos pos = feet.m_7918_(x, y, z);
                        blocks.put(pos, world.m_8055_(pos));
                        world.m_7731_(
                                pos,
                                y == -1
                                        ? Blocks.f_50069_.m_49966_()
                                        : Blocks.f_50016_.m_49966_(),
                                3
                        );
                    }
                }
            }
            // The clock and weather are set after the platform is built; by the argument order
            // used in cleanup, the weather call sets clear time 0, rain time 6000, raining on and
            // thundering off, with levels pinned at 1.0 rain and 0.0 thunder.
            world.m_8615_(13_000L);
            world.m_46465_();
            world.m_8606_(0, 6_000, true, false);
            world.m_46734_(1.0F);
            world.m_46707_(0.0F);

            // Exposure has to come from sampling alone: night and rain true, no shelter and no
            // fire.
            ThermalSurvival.Environment exposed = ThermalSurvival.sample(player);
            require(
                    exposed.night() && exposed.raining()
                            && !exposed.sheltered() && !exposed.fire(),
                    "Actual world did not expose player to rainy night: " + exposed
            );
            // Two records receive 450 identical exposed steps, one with Clothing(0, 0) and one
            // with Clothing(480, 80); the bare record must hit the wetness cap of 100 and reach
            // -650 or colder, while the clothed one must stop at 20 and stay warmer.
            LastDaysPlayerData wet = new LastDaysPlayerData();
            LastDaysPlayerData protectedClothes = new LastDaysPlayerData();
            for (int second = 0; second < 450; second++) {
                ThermalSurvival.step(
                        wet,
                        exposed,
                        new ThermalSurvival.Clothing(0, 0)
                );
                ThermalSurvival.step(
                        protectedClothes,
                        exposed,
                        new ThermalSurvival.Clothing(480, 80)
                );
            }
            require(
                    wet.wetness() == 100 && wet.temperature() <= -650,
                    "Actual rainy night did not cause wet cold"
            );
            require(
                    protectedClothes.wetness() == 20 && protectedClothes.temperature() > wet.temperature(),
                    "Clothing failed actual sampled weather"
            );

            // The roof is a 5 by 5 layer at y = 3 using the floor's block state; those cells were
            // already saved by the platform loop.
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    world.m_7731_(feet.m_7918_(x, 3, z), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            // Set before the callback is registered, so that once registration returns the outer
            // finally leaves cleanup to the callback.
            deferred = true;
            // The roofed checks run in a callback delayed by 20; its own finally runs cleanup
            // whether it passes or throws.
            h.m_177306_(20L, () -> {
                try {
                    ThermalSurvival.Environment sheltered = ThermalSurvival.sample(player);
                    require(
                            sheltered.sheltered() && !sheltered.raining(),
                            "Solid roof failed native rain exclusion"
                    );
                    // A single sheltered step must lower wetness from its capped value, which
                    // shows drying starts at once.
                    int before = wet.wetness();
                    ThermalSurvival.step(
                            wet,
                            sheltered,
                            new ThermalSurvival.Clothing(0, 0)
                    );
                    require(
                            wet.wetness() < before,
                            "Shelter did not start drying wet clothes"
                    );
                    // The bonfire sits two blocks east of feet; placed with LIT false it must
                    // supply no heat, and placed with LIT true it must.
                    BlockPos fire = feet.m_7918_(2, 0, 0);
                    LegacyBonfireBlock bonfire = (LegacyBonfireBlock) LDBlocks.BLOCKS_BY_NAME.get(
                            "block_bonfire"
                    ).get();
                    world.m_7731_(
                            fire,
                            bonfire.m_49966_().m_61124_(LegacyBonfireBlock.LIT, false),
                            3
                    );
                    require(
                            !ThermalSurvival.sample(player).fire(),
                            "Extinguished camp supplied heat"
                    );
                    world.m_7731_(
                            fire,
                            bonfire.m_49966_().m_61124_(LegacyBonfireBlock.LIT, true),
                            3
                    );
                    ThermalSurvival.Environment warm = ThermalSurvival.sample(player);
                    require(warm.fire(), "Lit Last Days camp supplied no heat");
                    // 150 steps next to the lit fire must bring the wet, cold record back to
                    // exactly 0 wetness and 0 temperature.
                    for (int second = 0; second < 150; second++) {
                        ThermalSurvival.step(
                                wet,
                                warm,
                                new ThermalSurvival.Clothing(0, 0)
                        );
                    }
                    require(
                            wet.wetness() == 0 && wet.temperature() == 0,
                            "Actual sheltered camp did not recover wet cold"
                    );
                    // Blocks at foot and head height at x = 1 wall off the bonfire from the
                    // player, so sampling must report no fire.
                    world.m_7731_(feet.m_7918_(1, 1, 0), Blocks.f_50069_.m_49966_(), 3);
                    world.m_7731_(feet.m_7918_(1, 0, 0), Blocks.f_50069_.m_49966_(), 3);
                    require(
                            !ThermalSurvival.sample(player).fire(),
                            "Camp heat crossed solid wall"
                    );

                    // Moving the clock to 6000 must make sampling report day, so night must be
                    // read from the current clock each time.
                    world.m_8615_(6_000L);
                    world.m_46465_();
                    require(
                            !ThermalSurvival.sample(player).night(),
                            "Native sampling retained night after dawn"
                    );
                    // Success is reported inside the callback, before its finally block runs
                    // cleanup.
                    h.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } finally {
            // Cleanup runs here only if the callback was never registered, for example when a
            // check in the open-air phase threw.
            if (!deferred) {
                cleanup.run();
            }
        }
    }
}
