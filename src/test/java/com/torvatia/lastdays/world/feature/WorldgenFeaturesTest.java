/*
 * Checks the mod's registered worldgen features by calling each one straight from the Forge
 * feature registry on a padded patch of the level that HostStart.boot() gives. Every call is
 * seeded, so a roll can be repeated. Each roll first resets its site with pad, then runs the
 * feature through place. worldContainers and untouched then read the result back from the same box
 * around the site's corner, so a refused roll can be checked block for block against what pad
 * wrote.
 */
package com.torvatia.lastdays.world.feature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import example.HostStart;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class WorldgenFeaturesTest {
    private static ServerLevel level() throws Exception { return HostStart.boot().server().m_129783_(); }

    /** Runs the registered feature as a chunk's decoration step does: its context holds the level, generator, random and origin. */
    @SuppressWarnings("unchecked")
    private static boolean place(String id, ServerLevel level, BlockPos origin, long seed) {
        // The registry entry is cast unchecked to a feature taking NoneFeatureConfiguration, which
        // matches the configuration the context below passes.
        Feature<NoneFeatureConfiguration> feature = (Feature<NoneFeatureConfiguration>) ForgeRegistries.FEATURES.getValue(new ResourceLocation("lastdays", id));
        // No configured feature is given (Optional.empty()), and the random comes from seed, so
        // the same id, site and seed give the same roll every time.
        return feature.m_142674_(new FeaturePlaceContext<>(Optional.empty(), level, level.m_7726_().m_8481_(), RandomSource.m_216335_(seed), origin, NoneFeatureConfiguration.f_67816_));
    }

    /** Flat stone under air over [-3..30] from the given corner, y-1..y+9. */
    private static BlockState padded(BlockPos p, BlockPos from) {
        // Worked: with from at y 100, y 99 gets the lower state and y 100..109 the upper one.
        // untouched compares against this same rule.
        return p.m_123342_() < from.m_123342_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    private static void pad(ServerLevel level, BlockPos from) {
        // Writes the box from (-3,-1,-3) to (30,9,30) around from, 34 by 11 by 34 blocks, with
        // flag 2, so each roll starts from the same site.
        for (BlockPos p : BlockPos.m_121940_(from.m_7918_(-3, -1, -3), from.m_7918_(30, 9, 30))) level.m_7731_(p, padded(p, from), 2);
    }

    private static int worldContainers(ServerLevel level, BlockPos from) {
        int n = 0;
        // The box reaches 12 below from, deeper than pad's box, so containers a feature puts below
        // the pad are still counted.
        for (BlockPos p : BlockPos.m_121940_(from.m_7918_(-3, -12, -3), from.m_7918_(30, 9, 30)))
            if (level.m_7702_(p) instanceof StorageBlockEntity storage && storage.isWorldContainer()) n++;
        return n;
    }

    private static boolean untouched(ServerLevel level, BlockPos from) {
        for (BlockPos p : BlockPos.m_121940_(from.m_7918_(-3, -1, -3), from.m_7918_(30, 9, 30)))
            if (!level.m_8055_(p).equals(padded(p, from))) return false;
        return true;
    }

    @Test
    void registeredPieceFeaturesBuildAtTheirChunkCentreOrLeaveTheSiteAlone() throws Exception {
        ServerLevel level = level();
        String[] ids = {"abandoned_house", "abandoned_shop", "metro_entrance", "police_outpost", "military_outpost"};
        for (int i = 0; i < ids.length; i++) {
            // An origin anywhere in chunk (-200 - 4i, -190) builds from that chunk's centre.
            BlockPos origin = new BlockPos(-3200 - 64 * i + 3, 100, -3040 + 13), centre = new BlockPos(-3200 - 64 * i + 8, 100, -3040 + 8);
            int placed = 0, refused = 0;
            // At most 40 seeds are rolled, and the loop stops once both outcomes have been seen.
            // The assertion after the loop needs at least one placed roll and one refused roll.
            for (long seed = 0; seed < 40 && (placed == 0 || refused == 0); seed++) {
                pad(level, centre);
                if (place(ids[i], level, origin, seed)) {
                    placed++;
                    assertTrue(worldContainers(level, centre) > 0, ids[i] + " put no world container");
                    // Only the house, index 0, is checked for position: its fridge at (1,1,1) from
                    // the chunk centre shows the build started at the centre, not at the origin.
                    if (i == 0) assertTrue(level.m_7702_(centre.m_7918_(1, 1, 1)) instanceof StorageBlockEntity, "the house's fridge is not at the chunk centre");
                } else {
                    refused++;
                    assertTrue(untouched(level, centre), ids[i] + " wrote on a refused roll");
                }
            }
            assertTrue(placed > 0 && refused > 0, ids[i] + ": placed " + placed + ", refused " + refused);
        }
    }

    @Test
    void cacheNeedsSolidGroundAndRoomAndTheTownsOnlyTheirGrid() throws Exception {
        ServerLevel level = level();
        BlockPos cache = new BlockPos(-3600, 100, -3000);
        int placed = 0;
        // Ten seeds on a fresh pad; at least one must build, and a built cache puts its world
        // container exactly at the origin.
        for (long seed = 0; seed < 10; seed++) {
            pad(level, cache);
            if (place("abandoned_cache", level, cache, seed)) {
                placed++;
                assertTrue(level.m_7702_(cache) instanceof StorageBlockEntity storage && storage.isWorldContainer());
            } else assertTrue(level.m_8055_(cache).m_60795_());
        }
        assertTrue(placed > 0);
        // Each pair gives the states under and over the origin: another block below with the upper
        // state above, the upper state both below and above, and the lower state both below and
        // above. Every seed must refuse each of these sites.
        BlockState[][] refusedSites = {{Blocks.f_50752_.m_49966_(), Blocks.f_50016_.m_49966_()}, {Blocks.f_50016_.m_49966_(), Blocks.f_50016_.m_49966_()},
            {Blocks.f_50069_.m_49966_(), Blocks.f_50069_.m_49966_()}};
        for (BlockState[] site : refusedSites) {
            pad(level, cache);
            level.m_7731_(cache.m_7495_(), site[0], 2);
            level.m_7731_(cache.m_7494_(), site[1], 2);
            for (long seed = 0; seed < 10; seed++) assertFalse(place("abandoned_cache", level, cache, seed), site[0] + " / " + site[1]);
        }

        // Chunk (95, 0), with centre x 1528 and z 8, is used as a spot off the towns' grid, so
        // neither city nor airfield may build there on any of five seeds.
        BlockPos offGrid = new BlockPos(16 * 95 + 8, 100, 8);
        pad(level, offGrid);
        for (String town : new String[] {"city", "airfield"}) {
            for (long seed = 0; seed < 5; seed++) assertFalse(place(town, level, offGrid, seed), town);
            // The site is padded once for both towns, so the airfield's untouched check also shows
            // that the city left nothing behind.
            assertTrue(untouched(level, offGrid));
        }
    }
}
