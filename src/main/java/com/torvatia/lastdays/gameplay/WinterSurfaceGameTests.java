/*
 * Game tests for the winter highlands. One test samples the landscape generator on a coarse grid
 * for three fixed seeds and bounds how much ridge terrain appears and how close it gets to the
 * origin. The other checks the pnw:pnw_mountains biome's climate, creature list and freezing
 * feature. It then repaints one loaded chunk as that biome, builds a grass-and-water fixture, runs
 * the vanilla freeze feature on it and asks the polar bear spawn rule about standing on stone. The
 * second test changes live chunk biomes, blocks and day time, and its finally block restores all
 * three.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.worldgen.PNWLandscapeSampler;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WinterSurfaceGameTests {
    /**
     * Fails the enclosing game test by throwing with the given message; every check below goes
     * through it.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(template = "weapon_test_empty", timeoutTicks = 200, batch = "lastdays_winter_distribution")
    public static void winterHighlandsActuallyOccurAcrossOrdinarySeedsWithoutReplacingMostTerrain(GameTestHelper helper) {
        // The grid runs from -4096 to 4096 in steps of 128, which is 65 points per axis, so total
        // ends at 4225 for each seed.
        for (long seed : new long[]{0L, 74L, 12345L}) {
            PNWLandscapeSampler sampler = PNWLandscapeSampler.forSeed(seed);
            int ridge = 0, total = 0;
            double nearest = Double.POSITIVE_INFINITY;
            for (int x = -4096; x <= 4096; x += 128) for (int z = -4096; z <= 4096; z += 128) {
                total++;
                if (sampler.sample(x, z).terrain() == PNWLandscapeSampler.Terrain.RIDGE) {
                    ridge++;
                    nearest = Math.min(nearest, Math.hypot(x, z));
                }
            }
            // With 4225 samples the ridge count must lie between 22 (0.5% is 21.125) and 253 (6%
            // is 253.5).
            require(ridge >= total * 0.005 && ridge <= total * 0.06,
                    "Winter regions absent or dominate the landscape: seed=" + seed + " " + ridge + "/" + total);
            // Grid corners lie about 5793 blocks out, so this demands at least one ridge sample
            // within a radius of 4096; a seed with enough ridges that all lie farther out still
            // fails.
            require(nearest <= 4096.0, "Winter region remains beyond bounded exploration range");
            System.out.println("NATURAL_WINTER_DISTRIBUTION seed=" + seed + " ridgeSamples=" + ridge + "/" + total + " nearest=" + Math.round(nearest));
        }
        helper.succeed();
    }

    @GameTest(template = "weapon_test_empty", timeoutTicks = 400, batch = "lastdays_winter_surface")
    public static void loadedWinterBiomeFreezesSurfaceAndNativeBearPlacementAcceptsRock(GameTestHelper helper) {
        BlockPos origin = helper.absolutePos(new BlockPos(2, 2, 2));
        GameTestEntityChunks.runRegion(helper, origin, 32, () -> {
        ServerLevel world = helper.getLevel();
        // getHolderOrThrow fails the test when the registry has no biome under this key.
        Holder.Reference<Biome> winter = world.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(net.minecraft.resources.ResourceKey.create(Registries.BIOME, net.minecraft.resources.ResourceLocation.parse("pnw:pnw_mountains")));
        require(winter.value().getBaseTemperature() < 0.15 && winter.value().getPrecipitationAt(origin) == Biome.Precipitation.SNOW,
                "Mountains are not a snowy climate");
        List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> natural = winter.value().getMobSettings()
                .getMobs(net.minecraft.world.entity.MobCategory.CREATURE).unwrap();
        require(natural.stream().anyMatch(entry -> entry.type == net.minecraft.world.entity.EntityType.POLAR_BEAR)
                && natural.stream().anyMatch(entry -> entry.type == net.minecraft.world.entity.EntityType.WOLF),
                "Cold biome omitted natural bears/wolves");
        // Index 10 of the per-step feature lists is the top-layer modification step, where
        // freeze_top_layer must be listed.
        require(winter.value().getGenerationSettings().features().get(10).stream()
                        .anyMatch(feature -> feature.is(net.minecraft.resources.ResourceKey.create(Registries.PLACED_FEATURE,
                                net.minecraft.resources.ResourceLocation.parse("minecraft:freeze_top_layer")))),
                "Cold biome omitted native freezing feature");

        LevelChunk center = world.getChunkSource().getChunkNow(origin.getX() >> 4, origin.getZ() >> 4);
        require(center != null, "No loaded surface fixture chunk");
        java.util.HashMap<net.minecraft.core.BlockPos, Holder<Biome>> oldBiomes = new java.util.HashMap<>();
        // Biomes are stored per 4x4x4 cell, so the chunk x times 4 is its first cell column; each
        // section is 4 cells tall, so these loops record every cell of the chunk, keyed by cell
        // coordinates rather than block coordinates.
        int minimumQuartX = center.getPos().x * 4;
        int minimumQuartZ = center.getPos().z * 4;
        for (int qy = world.getMinSection() * 4; qy < world.getMaxSection() * 4; qy++) {
            for (int qz = minimumQuartZ; qz < minimumQuartZ + 4; qz++) {
                for (int qx = minimumQuartX; qx < minimumQuartX + 4; qx++) {
                    oldBiomes.put(new net.minecraft.core.BlockPos(qx, qy, qz), center.getNoiseBiome(qx, qy, qz));
                }
            }
        }
        java.util.HashMap<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> oldStates = new java.util.HashMap<>();
        // The fixture layer sits 16 blocks below the build limit, above the test structure, so it
        // forms the top surface of each column that the freeze feature acts on.
        int y = world.getMaxBuildHeight() - 16;
        int minimumX = center.getPos().getMinBlockX();
        int minimumZ = center.getPos().getMinBlockZ();
        long oldDayTime = world.getDayTime();
        try {
            // Day time is fixed at 6000 for the checks and set back in finally.
            world.setDayTime(6000L);
            // Every cell of the centre chunk now resolves to the winter biome, so both the
            // placement biome check and the freezing see a cold climate.
            center.fillBiomesFromNoise((ignoredX, ignoredY, ignoredZ, ignoredSampler) -> winter,
                    world.getChunkSource().randomState().sampler());
            // Each prior state is saved before it is overwritten: grass goes at y and air at y+1
            // across the whole 16x16 chunk, 512 positions in all.
            for (int localX = 0; localX < 16; localX++) for (int localZ = 0; localZ < 16; localZ++) for (int sectionY = 0; sectionY < 2; sectionY++) {
                BlockPos position = new BlockPos(minimumX + localX, y + sectionY, minimumZ + localZ);
                oldStates.put(position, world.getBlockState(position));
                world.setBlock(position, sectionY == 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
            // Water at local (8,8) and stone at (5,5) replace grass; the snow check later uses
            // (4,4), which stays grass.
            BlockPos water = new BlockPos(minimumX + 8, y, minimumZ + 8);
            BlockPos stone = new BlockPos(minimumX + 5, y, minimumZ + 5);
            world.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
            world.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
            java.util.ArrayList<net.minecraft.world.level.chunk.ChunkAccess> cache = new java.util.ArrayList<>();
            // Chunks are added row by row with x varying fastest, giving a 3x3 square with the
            // centre chunk at index 4; any unloaded neighbour fails the test before the region is
            // built.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    LevelChunk neighbor = world.getChunkSource().getChunkNow(center.getPos().x + dx, center.getPos().z + dz);
                    require(neighbor != null, "Native snow feature would need an unloaded neighbor");
                    cache.add(neighbor);
                }
            }
            net.minecraft.server.level.WorldGenRegion region = new net.minecraft.server.level.WorldGenRegion(
                    world, cache, net.minecraft.world.level.chunk.ChunkStatus.FEATURES, 0);
            var freeze = world.registryAccess().registryOrThrow(Registries.PLACED_FEATURE)
                    .get(net.minecraft.resources.ResourceLocation.parse("minecraft:freeze_top_layer"));
            // The fixed seed 7 keeps the run repeatable, and the origin at the chunk's minimum
            // corner makes the feature cover this chunk.
            require(freeze != null && freeze.placeWithBiomeCheck(region, world.getChunkSource().getGenerator(),
                    net.minecraft.util.RandomSource.create(7L), new BlockPos(minimumX, 0, minimumZ)),
                    "Native freezing feature failed");
            require(world.getBlockState(water).is(Blocks.ICE), "Cold surface did not freeze real source water");
            BlockPos snow = new BlockPos(minimumX + 4, y + 1, minimumZ + 4);
            // The grass below keeps its block type but must report SNOWY once snow lies on it.
            require(world.getBlockState(snow).is(Blocks.SNOW)
                    && Boolean.TRUE.equals(world.getBlockState(snow.below()).getValue(net.minecraft.world.level.block.SnowyDirtBlock.SNOWY)),
                    "Cold grass did not gain native snow/SNOWY state");

            // Asks whatever placement rule is registered for polar bears about a natural spawn
            // standing on the stone block at midday.
            require(SpawnPlacements.checkSpawnRules(EntityType.POLAR_BEAR, world, MobSpawnType.NATURAL,
                    stone.above(), world.random),
                    "Registered bear predicate rejected actual cold mountain rock");
            helper.succeed();
        } finally {
            // The resolver receives the same cell coordinates that were used as keys when saving,
            // so each cell gets its original biome back.
            center.fillBiomesFromNoise((ignoredX, ignoredY, ignoredZ, ignoredSampler) ->
                    oldBiomes.get(new net.minecraft.core.BlockPos(ignoredX, ignoredY, ignoredZ)),
                    world.getChunkSource().randomState().sampler());
            // oldStates fills as blocks are changed, so after an early failure only the positions
            // actually overwritten are put back.
            oldStates.forEach((position, state) -> world.setBlock(position, state, 3));
            world.setDayTime(oldDayTime);
        }
        });
    }
}
