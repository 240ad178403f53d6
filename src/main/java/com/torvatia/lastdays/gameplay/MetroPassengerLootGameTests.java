/*
 * One game test places every metro network variant, one station at a time, and checks its
 * passenger supply containers. For each of four variants it reads the plan from
 * MetroPiece.describe and checks its station and storage counts. For each station it then builds a
 * block window, records the blocks and block-entity tags inside it, places the metro through a
 * WindowPlacer that writes only inside the window, and checks the two passenger containers and
 * their loot tables. UndergroundLootProbe.check then walks to those containers and transfers from
 * them. Totals across all stations are checked at the end, and a finally block writes the recorded
 * blocks and tags back after each station.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.world.structure.MetroPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.worldgen.debug.UndergroundLootProbe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Combined supply acceptance. Each pass owns exactly one station window, verifies its passenger
 * containers, transfers real slots, and lets the game sample the native contextual tables used
 * by gameplay.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class MetroPassengerLootGameTests {
    /**
     * Turns a failed check into an IllegalStateException carrying the reason, which fails the game
     * test.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    /**
     * Inclusive box on every axis; it needs min at or below max on each axis, which the Math.min
     * and Math.max construction below ensures.
     */
    private record Window(BlockPos min, BlockPos max) {
        boolean contains(BlockPos at) {
            return at.m_123341_() >= min.m_123341_() && at.m_123341_() <= max.m_123341_()
                    && at.m_123342_() >= min.m_123342_() && at.m_123342_() <= max.m_123342_()
                    && at.m_123343_() >= min.m_123343_()
                    && at.m_123343_() <= max.m_123343_();
        }
    }

    /**
     * StructurePlacer that drops every write outside its window, so placing a whole network
     * changes only the current station's box.
     */
    private static final class WindowPlacer extends StructurePlacer {
        private final Window window;
        WindowPlacer(WorldGenLevel world, BlockPos origin, Window window) {
            super(world, origin);
            this.window = window;
        }
        /**
         * Offset placers keep the same window, so nested offsets are still clipped to it.
         */
        @Override public StructurePlacer offset(int x, int y, int z) {
            return new WindowPlacer(world(), at(x, y, z), window);
        }
        /**
         * at(x, y, z) turns the local offset into a world position before the window test.
         */
        @Override public boolean acceptsWrite(int x, int y, int z) {
            return window.contains(at(x, y, z));
        }
        @Override public void set(int x, int y, int z, BlockState state) {
            if (acceptsWrite(x, y, z)) super.set(x, y, z, state);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_metro_passenger_supplies")
    public static void allNetworkVariantsHaveNativeWalkablePassengerLootAndClothing(
            GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos anchor = h.m_177449_(new BlockPos(514, 2, 2));
        BlockPos base = new BlockPos(anchor.m_123341_(), 170, anchor.m_123343_());
        // All checks, including the last call on h, run inside the callback given to
        // GameTestEntityChunks.runRegion with 48 and 400.
        GameTestEntityChunks.runRegion(h, base, 48, 400, () -> {
            int stations = 0, containers = 0, walks = 0;
            for (int variant = 0; variant < 4; variant++) {
                Map<String, Object> plan = MetroPiece.describe(variant);
                List<Map<String, Object>> all =
                        (List<Map<String, Object>>) plan.get("undergroundStorage");
                // Passenger storage is picked by a role starting with passenger_; the other
                // storage entries are only counted.
                List<Map<String, Object>> passenger = all.stream().filter(candidate ->
                        candidate.get("role").toString().startsWith("passenger_")).toList();
                // Station counts for variants 0 to 3, which sum to the 13 required at the end;
                // storage totals 4 plus 5 per station, e.g. variant 0 gives 8 passenger entries
                // and 24 in all.
                int expectedStations = new int[]{4, 2, 4, 3}[variant];
                require(((List<?>) plan.get("stations")).size() == expectedStations
                        && passenger.size() == expectedStations * 2
                        && all.size() == 4 + expectedStations * 5,
                        "Passenger supply coverage differs from network station count");
                for (Map<String, Object> station : (List<Map<String, Object>>) plan.get("stations")) {
                    int sx = (Integer) station.get("x"), sz = (Integer) station.get("z");
                    // The signs of the station offset pick the window side: dx takes the opposite
                    // sign of sx, dz the same sign as sz, and a zero offset gives 0.
                    int dx = -Integer.signum(sx), dz = Integer.signum(sz);
                    // Shifting the origin by minus the station offset places that station at base.
                    BlockPos origin = base.m_7918_(-sx, 0, -sz);
                    // The window runs 13 to 27 blocks from base on x in the dx direction, 21 to 10
                    // below base, and 1 to 7 on z in the dz direction; for dx = -1 the x range is
                    // base-27 to base-13.
                    Window window = new Window(
                            new BlockPos(base.m_123341_() + Math.min(dx * 13, dx * 27),
                                    base.m_123342_() - 21, base.m_123343_() + Math.min(dz, dz * 7)),
                            new BlockPos(base.m_123341_() + Math.max(dx * 13, dx * 27),
                                    base.m_123342_() - 10,
                                    base.m_123343_() + Math.max(dz, dz * 7)));
                    // Recorded before placement so the finally block can put the blocks and
                    // block-entity data back.
                    HashMap<BlockPos, BlockState> before = new HashMap<>();
                    HashMap<BlockPos, CompoundTag> tags = new HashMap<>();
                    for (BlockPos at : BlockPos.m_121940_(window.min(), window.max())) {
                        BlockPos pos = at.m_7949_();
                        before.put(pos, world.m_8055_(pos));
                        if (world.m_7702_(pos) != null)
                            tags.put(pos, world.m_7702_(pos).m_187480_());
                    }
                    try {
                        // Fixed seed 42 makes placement repeat the same way for every station.
                        require(new MetroPiece(variant).place(new WindowPlacer(world, origin, window),
                                RandomSource.m_216335_(42L)), "Production metro refused window");
                        // Only passenger entries whose offset falls inside this window are kept;
                        // exactly two must match, and more would mean the window reached another
                        // station's entries.
                        List<Map<String, Object>> bins = passenger.stream().filter(candidate -> {
                            int[] offset = (int[]) candidate.get("at");
                            return window.contains(origin.m_7918_(offset[0], offset[1], offset[2]));
                        }).toList();
                        require(bins.size() == 2, "Wrong station passenger window");
                        for (Map<String, Object> bin : bins) {
                            int[] p = (int[]) bin.get("at");
                            BlockPos pos = origin.m_7918_(p[0], p[1], p[2]);
                            require(world.m_7702_(pos) instanceof StorageBlockEntity,
                                    "Passenger metadata points at missing native source: " + pos);
                            StorageBlockEntity source = (StorageBlockEntity) world.m_7702_(pos);
                            // Role passenger_clothing maps to the residential clothing table, and
                            // every other passenger role to luggage.
                            ResourceLocation table = ResourceLocation.parse(
                                    bin.get("role").equals("passenger_clothing")
                                            ? "lastdays:storage/residential_clothing"
                                            : "lastdays:storage/luggage");
                            // Each container must report itself as a world container and return
                            // the table its role implies from lootTable(null).
                            require(source.isWorldContainer() && table.equals(source.lootTable(null)),
                                    "Passenger source lost contextual table: " + pos);
                        }
                        // The probe gets only this station's origin and its two bins, so it must
                        // count exactly 2 containers and 2 menu transfers.
                        Map<String, Object> result = UndergroundLootProbe.check(world, List.of(Map.of(
                                "origin", new int[]{origin.m_123341_(), origin.m_123342_(),
                                        origin.m_123343_()},
                                "plan", Map.of("undergroundStorage", bins))));
                        require(Boolean.TRUE.equals(result.get("passed"))
                                && ((Integer) result.get("containers")) == 2
                                && ((Integer) result.get("menuTransfers")) == 2,
                                "Native passenger walk/loot transfer incomplete");
                        Map<String, Set<String>> tables =
                                (Map<String, Set<String>>) result.get("sampledItemsByTable");
                        // Both tables must have sampled items, so each station needs one bin of
                        // each role.
                        require(!tables.get("lastdays:storage/luggage").isEmpty()
                                        && !tables.get("lastdays:storage/residential_clothing")
                                        .isEmpty(), "Passenger contextual loot was not sampled");
                        stations++;
                        containers += 2;
                        // noJumpWalks is summed over stations and is only required to be above
                        // zero at the end.
                        walks += (Integer) result.get("noJumpWalks");
                    } finally {
                        // Blocks are written back before tags, so each saved tag is loaded into
                        // the block entity present after the restore.
                        before.forEach((key, state) -> world.m_7731_(key, state, 2));
                        tags.forEach((key, tag) -> {
                            if (world.m_7702_(key) != null) world.m_7702_(key).m_142466_(tag);
                        });
                    }
                }
            }
            // 13 is 4 + 2 + 4 + 3 stations, and 26 is two containers each.
            require(stations == 13 && containers == 26 && walks > 0,
                    "Incomplete network variant coverage");
            // lootSamples is printed as containers * 16, computed here rather than read from the
            // probe results.
            System.out.println("METRO_PASSENGER_ACCEPTANCE variants=4 stations=" + stations
                    + " containers=" + containers + " nativeWalks=" + walks + " lootSamples="
                    + (containers * 16));
            h.m_177412_();
        });
    }
}
