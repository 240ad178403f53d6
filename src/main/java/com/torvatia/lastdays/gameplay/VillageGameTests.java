/*
 * Game tests that check the village structure in a real server level and check settlement planning
 * around it. The assembly test clears a box around a base at height 140 and checks that an
 * obstructed site is refused. Then, for three village variants, it places the whole village,
 * checks access, roofs, well water and loot roles, and rebuilds it chunk by chunk in reverse
 * order, requiring identical blocks and loot. The planning test runs the settlement planner over a
 * grid of chunks, checks station and village approaches and housing conflicts, and replans in the
 * opposite order, expecting the same settlements. Both tests restore what they touch in finally
 * blocks: world blocks, block entities and game rules in one, the settlement store in the other.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.ClippedStructurePlacer;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.world.structure.VillagePiece;
import com.torvatia.lastdays.worldgen.PreparedSettlementPads;
import com.torvatia.lastdays.worldgen.VillageRoadLinks;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementPlanner;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Real block-backed placement, rotation/clip, access and water proofs for villages. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class VillageGameTests {
    /**
     * Every check in this class goes through here, so a false condition stops the test at once
     * with an IllegalStateException carrying the message.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_village_assembly")
    public static void nativeVillageAccessWaterProfilesAndReverseChunkAssembly(GameTestHelper h) {
        // Only the x and z of this test-relative point are used; the village is always built at a
        // fixed height of 140.
        BlockPos point = h.m_177449_(new BlockPos(2, 2, 2));
        BlockPos base = new BlockPos(point.m_123341_(), 140, point.m_123343_());
        // The assembly is handed to GameTestEntityChunks.runRegion as its body, along with the
        // base and the two numeric arguments shown.
        GameTestEntityChunks.runRegion(h, base, 48, 400, () -> assembly(h, base));
    }

    /**
     * Resets the same 65 by 57 box, x -32..32 and z -28..28, that blocks and profiles read. Layer
     * y -1 gets one block state and y 0 through 7 another, so every placement starts from an
     * identical flat site.
     */
    private static void pad(ServerLevel world, BlockPos base) {
        for (int x = -32; x <= 32; x++) for (int z = -28; z <= 28; z++) for (int y = -1; y <= 7; y++) {
            world.m_7731_(base.m_7918_(x, y, z), y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /**
     * Takes a snapshot of every non-air state in the pad box. Air is left out, so two snapshots
     * compare equal exactly when the same positions hold the same states.
     */
    private static Map<BlockPos, BlockState> blocks(ServerLevel world, BlockPos base) {
        HashMap<BlockPos, BlockState> states = new HashMap<>();
        for (int x = -32; x <= 32; x++) for (int z = -28; z <= 28; z++) for (int y = -1; y <= 7; y++) {
            BlockPos pos = base.m_7918_(x, y, z); BlockState state = world.m_8055_(pos);
            if (!state.m_60795_()) states.put(pos, state);
        }
        return states;
    }

    /**
     * Reads only the y 1 layer and maps each StorageBlockEntity to its loot table id. The loot
     * table is resolved from the generated table of its StorageBlock. Any container that is not a
     * world container fails the test here.
     */
    private static Map<BlockPos, String> profiles(ServerLevel world, BlockPos base) {
        HashMap<BlockPos, String> result = new HashMap<>();
        for (int x = -32; x <= 32; x++) for (int z = -28; z <= 28; z++) {
            BlockPos pos = base.m_7918_(x, 1, z);
            if (world.m_7702_(pos) instanceof StorageBlockEntity tile) {
                require(tile.isWorldContainer(), "Village furniture was personal");
                result.put(pos, tile.lootTable(((StorageBlock) tile.m_58900_().m_60734_()).generatedLootTable()).toString());
            }
        }
        return result;
    }

    /**
     * Breadth-first walk from the block above base through cells at y 0 or 1, within the pad box.
     * A move goes one block north, south, east or west and may also rise or drop one block. It is
     * accepted only if the block below has a sturdy top face and a 0.6 by 1.8 box, shaped like a
     * player, passes the m_45772_ collision check.
     */
    private static Set<BlockPos> reachable(ServerLevel world, BlockPos base) {
        HashSet<BlockPos> visited = new HashSet<>(); ArrayDeque<BlockPos> pending = new ArrayDeque<>(); pending.add(base.m_7494_());
        while (!pending.isEmpty()) {
            BlockPos point = pending.removeFirst(); if (!visited.add(point)) continue;
            // Trying step 0, then 1, then -1 lets a walker climb a single block or step down one,
            // but never more.
            for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) for (int step : new int[]{0, 1, -1}) {
                BlockPos next = point.m_121945_(direction).m_6630_(step);
                int x = next.m_123341_() - base.m_123341_(), z = next.m_123343_() - base.m_123343_(), y = next.m_123342_() - base.m_123342_();
                if (x >= -32 && x <= 32 && z >= -28 && z <= 28 && y >= 0 && y <= 1 && !visited.contains(next)
                        && world.m_8055_(next.m_7495_()).m_60783_(world, next.m_7495_(), Direction.UP)
                        && world.m_45772_(new AABB(next.m_123341_() + .2, next.m_123342_(), next.m_123343_() + .2, next.m_123341_() + .8, next.m_123342_() + 1.8, next.m_123343_() + .8)))
                    pending.add(next);
            }
        }
        return visited;
    }

    private static void access(GameTestHelper h, BlockPos base, VillagePiece village) {
        ServerLevel world = h.m_177100_(); Set<BlockPos> reach = reachable(world, base);
        // The interior probe is three blocks into each plot along x, and three or two blocks along
        // z depending on southFacing. It must be both walkable from the start and under something
        // at the MOTION_BLOCKING height above head level.
        for (VillagePiece.Plot plot : village.plots()) {
            BlockPos inside = base.m_7918_(plot.x() + 3, 1, plot.z() + (plot.southFacing() ? 3 : 2));
            require(reach.contains(inside), "House needs destruction to enter: " + plot);
            require(world.m_6924_(Heightmap.Types.MOTION_BLOCKING, inside.m_123341_(), inside.m_123343_()) > inside.m_123342_() + 1,
                    "Village house had no sheltering roof");
        }
        // These four fixed offsets must be reachable on foot; the last one is also where the
        // player stands for the well check below.
        for (BlockPos goal : new BlockPos[]{base.m_7918_(24, 1, -9), base.m_7918_(24, 1, 10), base.m_7918_(26, 1, 13), base.m_7918_(-16, 1, -20)})
            require(reach.contains(goal), "Village service point is inaccessible: " + goal.m_121996_(base));
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "VillageWater"));
        player.m_143403_(GameType.SURVIVAL); player.m_146884_(Vec3.m_82539_(base.m_7918_(-16, 1, -20)));
        // Aims the player from the standing spot at a point two blocks further north and one block
        // lower, raised 0.25. The yaw is atan2(dz, dx) minus 90 degrees, and the pitch is the
        // negative of the elevation angle, so use targets that point.
        Vec3 target = Vec3.m_82539_(base.m_7918_(-16, 0, -22)).m_82520_(0, .25, 0), delta = target.m_82546_(player.m_146892_());
        player.m_146922_((float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90)); player.m_146926_((float) -Math.toDegrees(Math.atan2(delta.f_82480_, Math.hypot(delta.f_82479_, delta.f_82481_))));
        // The WaterEmpty tag marks the flask as empty. Using it must succeed and leave it both
        // filled and dirty, which shows the well gives untreated water.
        ItemStack flask = new ItemStack(LDItems.ITEMS_BY_NAME.get("drink_flask").get()); flask.m_41784_().m_128379_("WaterEmpty", true);
        player.m_21008_(InteractionHand.MAIN_HAND, flask);
        require(flask.m_41720_().m_7203_(world, player, InteractionHand.MAIN_HAND).m_19089_().m_19077_() && RefillableWaterItem.filled(flask) && RefillableWaterItem.dirty(flask),
                "Accessible village well did not yield untreated water");
        Map<BlockPos, String> roles = profiles(world, base);
        StorageBlockEntity garage = (StorageBlockEntity) world.m_7702_(base.m_7918_(21, 1, 11));
        // The vehicle bay must still point at the parking cell that the whole placement generated,
        // at offset (16, 1, 10).
        require(garage != null && garage.vehicleBay() != null && garage.vehicleBay().parking().equals(base.m_7918_(16, 1, 10)), "Village lost actual generated vehicle bay");
        require(roles.containsValue("lastdays:storage/food_market") && roles.containsValue("lastdays:storage/tools_utility")
                && roles.containsValue("lastdays:storage/building_materials") && roles.containsValue("lastdays:storage/shelter_site"),
                "Village has no food, maintenance, building materials or shelter site");
        // A plain substring test, so any loot id containing military or police fails the test.
        require(roles.values().stream().noneMatch(id -> id.contains("military") || id.contains("police")), "Rural village became an armoury");
    }

    private static void assembly(GameTestHelper h, BlockPos base) {
        // The snapshot covers y -1 to 48, wider than the pad. It also records block-entity tags,
        // so the finally block can put back everything the test may overwrite.
        ServerLevel world = h.m_177100_(); HashMap<BlockPos, BlockState> old = new HashMap<>(); HashMap<BlockPos, CompoundTag> tiles = new HashMap<>();
        GameRules rules = LastDaysRules.rules(world); GameRules previous = rules.m_46202_();
        for (int x = -32; x <= 32; x++) for (int z = -28; z <= 28; z++) for (int y = -1; y <= 48; y++) {
            BlockPos pos = base.m_7918_(x, y, z); BlockState state = world.m_8055_(pos); if (!state.m_60795_()) old.put(pos, state);
            if (world.m_7702_(pos) != null) tiles.put(pos, world.m_7702_(pos).m_187480_());
        }
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP); pad(world, base);
            // One block in the far corner of the pad obstructs the site. Placement must return
            // false and must not even have written the base cell, so placement is all or nothing.
            world.m_7731_(base.m_7918_(31, 1, 27), Blocks.f_50069_.m_49966_(), 2);
            require(!new VillagePiece().place(new StructurePlacer(world, base), RandomSource.m_216335_(38L)) && world.m_8055_(base).m_60795_(), "Village partly overwrote obstructed plot");
            for (int variant = 0; variant < 3; variant++) {
                // Each variant has its own fixed seed, 700 to 702, reused for every clipped pass
                // below.
                long seed = 700 + variant; VillagePiece village = new VillagePiece(variant); pad(world, base);
                require(village.place(new StructurePlacer(world, base), RandomSource.m_216335_(seed)), "Whole village refused flat site");
                access(h, base, village); Map<BlockPos, BlockState> expected = blocks(world, base); Map<BlockPos, String> expectedProfiles = profiles(world, base);
                pad(world, base);
                // Rebuild chunk by chunk in reverse order; the result must match the whole placement
                for (int cx = (base.m_123341_() + 32) >> 4; cx >= (base.m_123341_() - 32) >> 4; cx--)
                    for (int cz = (base.m_123343_() + 28) >> 4; cz >= (base.m_123343_() - 28) >> 4; cz--) {
                        // Each chunk pass starts a new random source from the same seed. Each
                        // clipped placement then draws the same sequence as the whole placement
                        // did, which is why the geometry can match.
                        RandomSource random = RandomSource.m_216335_(seed);
                        // The first four bounds are this chunk's block range; the next four are
                        // the full pad range around base.
                        ClippedStructurePlacer clipped = new ClippedStructurePlacer(world, base, cx * 16, cx * 16 + 15, cz * 16, cz * 16 + 15,
                                base.m_123341_() - 32, base.m_123341_() + 32, base.m_123343_() - 28, base.m_123343_() + 28, random);
                        require(village.place(clipped, random), "Clipped village refused reserved pad");
                    }
                Map<BlockPos, BlockState> actual = blocks(world, base);
                // On mismatch, the message lists at most eight differing positions, relative to
                // base, with the expected and actual states.
                require(expected.equals(actual), "Chunk order changed village geometry: " + variant + " " + Stream.concat(expected.keySet().stream(), actual.keySet().stream())
                        .distinct().filter(pos -> !Objects.equals(expected.get(pos), actual.get(pos))).limit(8)
                        .map(pos -> pos.m_121996_(base) + " " + expected.get(pos) + " -> " + actual.get(pos)).toList());
                require(expectedProfiles.equals(profiles(world, base)), "Rotation/clipping lost contextual loot: " + variant);
                access(h, base, village);
            }
            // Reached only if every check for all three variants has passed.
            h.m_177412_();
        } finally {
            // Positions that held air in the snapshot have no entry, so they fall back to the
            // default state. Block-entity tags are loaded after the blocks, so the entities exist
            // again first.
            for (int x = -32; x <= 32; x++) for (int z = -28; z <= 28; z++) for (int y = -1; y <= 48; y++) {
                BlockPos pos = base.m_7918_(x, y, z); world.m_7731_(pos, old.getOrDefault(pos, Blocks.f_50016_.m_49966_()), 2);
            }
            tiles.forEach((pos, tag) -> { if (world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag); });
            rules.m_46176_(previous, world.m_7654_());
        }
    }

    /**
     * Keeps only settlements within 1024 blocks of the origin on both axes. The sorted set makes
     * the comparison independent of the order they were planned in.
     */
    private static Set<String> settlementKeys(List<PNWSettlementInfo> settlements) {
        TreeSet<String> keys = new TreeSet<>();
        for (PNWSettlementInfo s : settlements) if (Math.abs(s.x()) <= 1024 && Math.abs(s.z()) <= 1024)
            keys.add(s.settlementType() + ":" + s.x() + ":" + s.z() + ":" + s.templateId());
        return keys;
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_village_planning")
    public static void villagesActuallySurvivePlanningAndHaveGradedApproaches(GameTestHelper h) {
        // Clearing the store for seed 0 before and after keeps earlier or later runs from sharing
        // planned settlements.
        PNWSettlementDataStore store = PNWSettlementDataStore.getInstance(); long seed = 0; store.clear(seed);
        try {
            PNWSettlementPlanner planner = new PNWSettlementPlanner(seed, 70);
            // Visits 25 chunk coordinates, -64 to 64 in steps of 32 on each axis.
            for (int x = -64; x <= 64; x += 32) for (int z = -64; z <= 64; z += 32) planner.ensurePlannedForChunk(x, z);
            List<PNWSettlementInfo> villages = store.getSettlements(seed).stream().filter(s -> VillagePiece.isTemplate(s.templateId())).toList();
            require(!villages.isEmpty(), "Cities suppressed every village");
            List<PNWSettlementInfo> stations = store.getSettlements(seed).stream().filter(s -> s.templateId().equals("gas_station")).toList();
            require(!stations.isEmpty(), "Prepared pads suppressed every gas station");
            // The prepared pad for a gas station must span offsets 0..27 by 0..21.
            require(Arrays.equals(PreparedSettlementPads.bounds("gas_station"), new int[]{0, 0, 27, 21}),
                    "Station preparation does not cover actual building/forecourt");
            for (PNWSettlementInfo station : stations) {
                require(PreparedSettlementPads.suitable(seed, 70, station) && VillageRoadLinks.suitable(seed, station, 70), "Station kept an unsuitable pad or driveway");
                List<VillageRoadLinks.Cell> approach = VillageRoadLinks.plan(seed, station, 70);
                require(Math.abs(approach.get(0).floor() - (station.y() - 1)) <= 1, "Station driveway starts at village-floor height instead of asphalt level");
                for (VillageRoadLinks.Cell cell : approach) {
                    int x = cell.x() - station.x(), z = cell.z() - station.z();
                    // Driveway cells may not fall inside the station's inner rectangle, x 2 to 25
                    // and z 2 to 19 relative to the station.
                    require(x < 2 || x > 25 || z < 2 || z > 19, "Station driveway cuts through shop or pump islands");
                }
            }
            for (PNWSettlementInfo village : villages) {
                require(VillageRoadLinks.suitable(seed, village, 70), "Village retained an impassable approach");
                HashMap<Long, Integer> columns = new HashMap<>();
                // ChunkPos.m_45589_ is used only to pack a block x and z into one long key for a
                // floor lookup by column.
                for (VillageRoadLinks.Cell cell : VillageRoadLinks.plan(seed, village, 70)) columns.put(ChunkPos.m_45589_(cell.x(), cell.z()), cell.floor());
                // Checking only the east and south neighbours still covers every adjacent pair of
                // cells once. A missing neighbour is skipped, and a present one may differ by at
                // most one block.
                for (VillageRoadLinks.Cell cell : VillageRoadLinks.plan(seed, village, 70)) for (Direction direction : new Direction[]{Direction.EAST, Direction.SOUTH}) {
                    Integer height = columns.get(ChunkPos.m_45589_(cell.x() + direction.m_122429_(), cell.z() + direction.m_122431_()));
                    require(height == null || Math.abs(height - cell.floor()) <= 1, "Village approach has an unwalkable vertical step");
                }
                // A house placed 20 blocks east and 12 south of the village must be reported as a
                // conflict.
                PNWSettlementInfo intrusion = new PNWSettlementInfo("forest_poi", "abandoned_house", village.x() + 20, village.y(), village.z() + 12, 100);
                require(PNWSettlementDataStore.conflicts(seed, village, intrusion), "Another POI can overwrite village housing");
            }
            // Replanning from an empty store in the reverse visiting order must give the same
            // settlement keys as the forward pass.
            Set<String> forward = settlementKeys(store.getSettlements(seed)); store.clear(seed); planner = new PNWSettlementPlanner(seed, 70);
            for (int x = 64; x >= -64; x -= 32) for (int z = 64; z >= -64; z -= 32) planner.ensurePlannedForChunk(x, z);
            require(forward.equals(settlementKeys(store.getSettlements(seed))), "Opposite visit order changed the populated region");
            h.m_177412_();
        } finally { store.clear(seed); }
    }
}
