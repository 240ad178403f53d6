/*
 * Checks that the survival supply-site planner and placer agree across chunk boundaries. The first
 * test runs a SurvivalSitePlanner per seed over a 768-block square and checks site count, distance
 * from the origin, stability under chunk-by-chunk queries and respect for the exclusion predicate.
 * The second test builds a Site of every Kind at a chunk corner and places it into four
 * ProtoChunks through SurvivalSitePlacer. Each expected Cell from SurvivalSitePlacer.cells is then
 * compared against the chunk that owns its position, including block entities and loot metadata
 * after a save/load round trip.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlacer;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlanner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Exercises off-road supply site coverage and native chunk clipping. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalSiteGameTests {
    /**
     * Turns a failed check into an IllegalStateException carrying the reason, so the test fails at
     * the first broken expectation instead of completing.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_survival_site_distribution")
    public static void suppliesExistBeforeCitiesWithoutRoadOrSpawnExclusion(GameTestHelper helper) {
        // Each seed is checked on its own, and a failure on any seed throws before the helper is
        // told the test passed.
        for (long seed : new long[] {0L, 74L, 12345L}) {
            SurvivalSitePlanner planner = new SurvivalSitePlanner(seed, 70, 63);
            HashSet<SurvivalSitePlanner.Site> full = new HashSet<>(planner.sites(-384, 384, -384, 384, (x, z) -> true));
            // The square runs from -384 to 384 on both axes, so at least 12 sites must fall in
            // roughly 768 by 768 blocks.
            require(full.size() >= 12, "Too few off-road supply traces: seed=" + seed + " sites=" + full.size());
            // Distance is straight-line from the origin in the x/z plane; the size check above
            // ensures the stream is not empty when min is taken.
            double nearest = full.stream().mapToDouble(s -> Math.hypot(s.x(), s.z())).min().orElseThrow();
            require(nearest <= 192.0, "Starting region still excludes supply traces: seed=" + seed + " nearest=" + nearest);
            HashSet<SurvivalSitePlanner.Site> chunks = new HashSet<>();
            // Chunk coordinates run 24 down to -24, so the union covers blocks -384 to 24*16+15 =
            // 399 on each axis, which is why the single query below uses 399 as its upper bound.
            // Walking in descending order also checks that query order does not change the result.
            for (int x = 24; x >= -24; x--) for (int z = 24; z >= -24; z--) chunks.addAll(planner.sites(x * 16, x * 16 + 15, z * 16, z * 16 + 15, (px, pz) -> true));
            HashSet<SurvivalSitePlanner.Site> clipped = new HashSet<>(planner.sites(-384, 399, -384, 399, (x, z) -> true));
            require(chunks.equals(clipped), "Chunk traversal changed planned supply sites");
            // The predicate returns true only outside the ±128 square, so everything inside it
            // acts as an excluded settlement.
            List<SurvivalSitePlanner.Site> excluded = planner.sites(-384, 384, -384, 384,
                    (x, z) -> x < -128 || x > 128 || z < -128 || z > 128);
            // A site's footprint is taken as 4 blocks either side of its centre; a site centred at
            // x = 131 still fails because 131 - 4 = 127 lies inside the square.
            require(excluded.stream().noneMatch(s -> s.x() + 4 >= -128 && s.x() - 4 <= 128
                    && s.z() + 4 >= -128 && s.z() - 4 <= 128), "Supply footprint invaded an excluded settlement");
            System.out.println("SurvivalSiteCoverage seed=" + seed + " sitesIn768=" + full.size()
                    + " nearestOrigin=" + Math.round(nearest));
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200, m_177043_ = "lastdays_survival_site_protochunk")
    public static void allSiteKindsKeepLootMetadataAcrossChunkBoundariesAndSaveLoad(GameTestHelper helper) {
        // The biome registry is fetched from the test level because each ProtoChunk built below
        // needs it.
        Registry<Biome> registry = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        for (SurvivalSitePlanner.Kind kind : SurvivalSitePlanner.Kind.values()) {
            // Placing the centre at block (15, 70, 15), the last block of chunk (0, 0), forces the
            // footprint into chunks (1, 0), (0, 1) and (1, 1).
            SurvivalSitePlanner.Site site = new SurvivalSitePlanner.Site(kind, 15, 70, 15);
            LinkedHashMap<BlockPos, SurvivalSitePlacer.Cell> expected = new LinkedHashMap<>();
            for (SurvivalSitePlacer.Cell cell : SurvivalSitePlacer.cells(site)) expected.put(cell.pos(), cell);
            HashMap<ChunkPos, ProtoChunk> chunks = new HashMap<>();
            // The four chunks are built and filled in descending order, so placement cannot depend
            // on neighbours already existing.
            for (int x = 1; x >= 0; x--) for (int z = 1; z >= 0; z--) {
                ChunkPos cp = new ChunkPos(x, z);
                ProtoChunk c = new ProtoChunk(cp, UpgradeData.f_63320_, helper.m_177100_(), registry, null);
                chunks.put(cp, c);
                for (SurvivalSitePlacer.Cell cell : expected.values()) {
                    // For each rain collector cell owned by this chunk, two blocks are stacked 8
                    // and 9 above it before placement, so the later check proves that place clears
                    // that canopy.
                    if (cell.state().m_60713_(Blocks.f_152476_) && cp.equals(new ChunkPos(cell.pos()))) {
                        c.m_6978_(cell.pos().m_6630_(8), Blocks.f_50050_.m_49966_(), false);
                        c.m_6978_(cell.pos().m_6630_(9), Blocks.f_49999_.m_49966_(), false);
                    }
                }
                // Place is called once per chunk, and each chunk must keep only the cells that
                // fall inside it.
                SurvivalSitePlacer.place(c, site);
            }
            int storages = 0;
            for (SurvivalSitePlacer.Cell cell : expected.values()) {
                // Each cell is checked in the chunk that owns its position, so a cell dropped at a
                // chunk edge shows up as a wrong block state.
                ProtoChunk c = chunks.get(new ChunkPos(cell.pos()));
                require(c.m_8055_(cell.pos()).equals(cell.state()), "Clipped site lost block: " + kind + " " + cell.pos());
                if (cell.state().m_60713_(Blocks.f_152476_)) require(c.m_8055_(cell.pos().m_6630_(8)).m_60795_()
                        && c.m_8055_(cell.pos().m_6630_(9)).m_60795_(), "Rain collector remains under tall canopy");
                if (cell.state().m_60734_() instanceof LegacyBonfireBlock) {
                    require(c.m_7702_(cell.pos()) instanceof LegacyModelBlockEntity,
                            "ProtoChunk lost usable campfire entity");
                    // The block entity is written to a tag and rebuilt from it, standing in for a
                    // native chunk save and reload.
                    CompoundTag tag = c.m_8051_(cell.pos());
                    require(BlockEntity.m_155241_(cell.pos(), cell.state(), tag)
                            instanceof LegacyModelBlockEntity, "Campfire entity lost on native save/load");
                }
                if (cell.loot() == null) continue;
                require(c.m_7702_(cell.pos()) instanceof StorageBlockEntity,
                        "ProtoChunk did not retain loot entity");
                var tile = (StorageBlockEntity) c.m_7702_(cell.pos());
                require(tile.isWorldContainer() && tile.lootTable(null).toString().equals(cell.loot()),
                        "Lost world refresh/profile metadata");
                CompoundTag tag = c.m_8051_(cell.pos());
                var restored = (StorageBlockEntity)
                        BlockEntity.m_155241_(cell.pos(), cell.state(), tag);
                require(restored != null && restored.isWorldContainer()
                        && restored.lootTable(null).equals(tile.lootTable(null)),
                        "Loot metadata lost on native block entity save/load");
                // Loot tables whose id ends in "/hunting" must map to the RARE refresh category;
                // every other off-road loot table must map to SUPPLIES.
                require(LootRefreshProfiles.category(tile.lootTable(null)) == (cell.loot().endsWith("/hunting")
                        ? LootRefreshProfiles.Category.RARE : LootRefreshProfiles.Category.SUPPLIES),
                        "Off-road supply inherited rare/military interval");
                storages++;
            }
            // REST_CAMP must carry exactly two loot containers and every other kind exactly one.
            require(storages == (kind == SurvivalSitePlanner.Kind.REST_CAMP ? 2 : 1), "Site has no usable storage");
            if (kind == SurvivalSitePlanner.Kind.REST_CAMP) {
                // At the camp centre the feet and head blocks must be air while the block three
                // above must not be, meaning a roof sits over a two-high gap.
                BlockPos feet = new BlockPos(15, 70, 15); ProtoChunk c = chunks.get(new ChunkPos(feet));
                require(c.m_8055_(feet).m_60795_() && c.m_8055_(feet.m_7494_()).m_60795_()
                        && !c.m_8055_(feet.m_6630_(3)).m_60795_(), "Camp has no standing space under roof");
            }
        }
        // Reached only when every kind passed every check, so this is the single success signal.
        helper.m_177412_();
    }
}
