/*
 * Game tests for residential loot and buildings. The clothing loot table is rolled over many seeds
 * to confirm that garments appear one at a time but some rolls stay empty. An abandoned house is
 * rebuilt for two variants and 32 seeds each, and its containers are checked for table,
 * reachability from the entrance and a clear doorway. Apartment blocks of 4 and 8 floors, flipped
 * or not, plus a flipped block placed chunk by chunk through a clipped placer, must each have a
 * clothing container and an intact door in every bedroom. Both building tests snapshot their work
 * volume first and restore it in a finally block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.world.structure.AbandonedHousePiece;
import com.torvatia.lastdays.world.structure.ApartmentBlockPiece;
import com.torvatia.lastdays.world.structure.ClippedStructurePlacer;
import com.torvatia.lastdays.world.structure.StructurePlacer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds static game tests under the lastdays namespace, with template names used as given rather
 * than prefixed by the class name.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ResidentialSupplyGameTests {
    /**
     * Table id shared by the distribution test, the house wardrobe at local (5,1,2) and every
     * apartment bedroom container.
     */
    private static final ResourceLocation CLOTHES =
            ResourceLocation.parse("lastdays:storage/residential_clothing");

    /**
     * Fails the running test by throwing, so one false condition aborts the whole test method with
     * the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Passes when pos holds a StorageBlockEntity flagged as a world container whose loot table
     * equals table. The block's generatedLootTable() is passed to lootTable as the default, so a
     * container without its own table passes when its block's default matches.
     */
    private static StorageBlockEntity source(ServerLevel level, BlockPos pos, ResourceLocation table) {
        require(level.m_7702_(pos) instanceof StorageBlockEntity,
                "Missing residential container " + pos);
        final var storage = (StorageBlockEntity) level.m_7702_(pos);
        final var defaultTable = ((StorageBlock) level.m_8055_(pos).m_60734_()).generatedLootTable();
        require(storage.isWorldContainer() && table.equals(storage.lootTable(defaultTable)),
                "Wrong container provenance/table at " + pos + ": " + storage.lootTable(defaultTable));
        return storage;
    }

    /**
     * Tests a box 0.6 wide and 1.8 tall, centred on the floor block's column and starting at its
     * bottom face; callers treat true as standable room at that block.
     */
    private static boolean body(ServerLevel level, BlockPos floor) {
        return level.m_45772_(new AABB(floor.m_123341_() + .2, floor.m_123342_(), floor.m_123343_() + .2,
                floor.m_123341_() + .8, floor.m_123342_() + 1.8, floor.m_123343_() + .8));
    }

    /**
     * Passes if at least one horizontal neighbour of pos has body room and a block below whose top
     * face passes the sturdiness check, so a player can stand beside the container; otherwise
     * throws.
     */
    private static void adjacent(ServerLevel level, BlockPos pos) {
        for (final var side : Direction.Plane.HORIZONTAL) {
            final var floor = pos.m_121945_(side);
            if (body(level, floor)
                    && level.m_8055_(floor.m_7495_()).m_60783_(level, floor.m_7495_(), Direction.UP)) {
                return;
            }
        }
        throw new IllegalStateException("Residential container has no standing approach: " + pos);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177043_ = "lastdays_residential_table",
            m_177042_ = 100)
    public static void civilianClothesAreFindableButBagsCanBeEmpty(GameTestHelper helper) {
        // The loot parameters carry only an origin position, at the test's local (2,2,2).
        final var params = new LootParams.Builder(helper.m_177100_())
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(helper.m_177449_(new BlockPos(2, 2, 2))))
                .m_287235_(LootContextParamSets.f_81411_);
        final var table = helper.m_177100_().m_7654_().m_278653_().m_278676_(CLOTHES);
        int clothes = 0;
        int empty = 0;
        // Seeds 1 through 256 give 256 fixed, repeatable rolls of the table.
        for (int seed = 1; seed <= 256; seed++) {
            final var loot = table.m_287214_(params, seed);
            if (loot.isEmpty()) {
                empty++;
            }
            for (final var stack : loot) {
                // Only the path of the item's registry id is looked up, so catalog keys are
                // matched without a namespace.
                final var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
                if (ItemStatCatalog.clothing().containsKey(id)) {
                    clothes++;
                    // Each clothing stack must have count 1; other stacks are not count-checked.
                    require(stack.m_41613_() == 1, "Clothing spawned in bulk");
                }
            }
        }
        // With 256 rolls, 140 to 220 garments means about 0.55 to 0.86 per roll, and at least 25
        // empty rolls means roughly 10% must yield nothing, so the table is neither barren nor
        // guaranteed.
        require(clothes >= 140 && clothes <= 220 && empty >= 25,
                "Residential native loot distribution is empty or guaranteed: garments=" + clothes + " empty=" + empty);
        // The same table must also be classed as ordinary supplies by the refresh profiles.
        require(LootRefreshProfiles.category(CLOTHES) == LootRefreshProfiles.Category.SUPPLIES,
                "Clothing lacks normal supply refresh category");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177043_ = "lastdays_residential_small",
            m_177042_ = 600)
    public static void smallHomesKeepSuppliesOutsideDoorClearanceForManySeeds(GameTestHelper helper) {
        final var level = helper.m_177100_();
        final var origin = helper.m_177449_(new BlockPos(2, 2, 2));
        // The snapshot covers local x -1..7, y -1..6 and z -1..6, 9×8×8 = 576 positions, one block
        // beyond the 0..6 by 0..5 walk area checked below.
        final var oldStates = new HashMap<BlockPos, BlockState>();
        final var oldEntities = new HashMap<BlockPos, CompoundTag>();
        for (int x = -1; x <= 7; x++) {
            for (int z = -1; z <= 6; z++) {
                for (int y = -1; y <= 6; y++) {
                    final var pos = origin.m_7918_(x, y, z);
                    oldStates.put(pos, level.m_8055_(pos));
                    if (level.m_7702_(pos) != null) {
                        // Block entity data is saved here so it can be loaded back in the finally
                        // block.
                        oldEntities.put(pos, level.m_7702_(pos).m_187480_());
                    }
                }
            }
        }
        try {
            // Each variant runs 32 seeds, 64 placements in all.
            for (final var hunting : new boolean[]{false, true}) {
                for (int seed = 0; seed < 32; seed++) {
                    // Before every placement the volume is reset: the layer just below origin gets
                    // one block state and everything else another, so each seed builds on the same
                    // fresh surface.
                    oldStates.keySet().forEach(pos -> level.m_7731_(pos,
                            pos.m_123342_() == origin.m_123342_() - 1 ? Blocks.f_50440_.m_49966_()
                                    : Blocks.f_50016_.m_49966_(), 2));
                    require(new AbandonedHousePiece(hunting).place(
                            new StructurePlacer(level, origin), RandomSource.m_216335_(seed)),
                            "House refused valid surface");
                    // The container layout is fixed whatever the seed: a fridge-table container at
                    // local (1,1,1) and a clothing one at (5,1,2).
                    source(level, origin.m_7918_(1, 1, 1), ResourceLocation.parse("lastdays:storage/fridge"));
                    source(level, origin.m_7918_(5, 1, 2), CLOTHES);
                    // Breadth-first flood fill from the entrance floor at local (3,1,0). It moves
                    // only horizontally through cells with body room inside x 0..6 and z 0..5, so
                    // reached ends up holding every cell walkable without breaking blocks.
                    final var reached = new HashSet<BlockPos>();
                    final var queue = new ArrayDeque<BlockPos>();
                    queue.add(origin.m_7918_(3, 1, 0));
                    // The start cell is marked before the loop so it is never queued twice.
                    reached.add(queue.peek());
                    while (!queue.isEmpty()) {
                        final var floor = queue.remove();
                        for (final var side : Direction.Plane.HORIZONTAL) {
                            final var next = floor.m_121945_(side);
                            final var local = next.m_121996_(origin);
                            // Bounds are checked on the offset from origin; for example, local
                            // (7,1,3) is skipped because x exceeds 6.
                            if (local.m_123341_() < 0 || local.m_123341_() > 6 || local.m_123343_() < 0
                                    || local.m_123343_() > 5 || reached.contains(next) || !body(level, next)) {
                                continue;
                            }
                            reached.add(next);
                            queue.add(next);
                        }
                    }
                    // Each of the three containers needs a horizontal neighbour in reached,
                    // meaning it can be opened from a walkable cell.
                    for (final var container : new BlockPos[]{
                            origin.m_7918_(1, 1, 1), origin.m_7918_(5, 1, 2), origin.m_7918_(1, 1, 4)}) {
                        require(Direction.Plane.HORIZONTAL.m_122557_()
                                        .anyMatch(side -> reached.contains(container.m_121945_(side))),
                                "House supplies require destruction: " + container + " seed=" + seed);
                    }
                    // The entrance and the passage behind it must remain standable.
                    require(body(level, origin.m_7918_(3, 1, 0))
                                    && body(level, origin.m_7918_(3, 1, 1))
                                    && body(level, origin.m_7918_(3, 1, 2)),
                            "House entrance blocked");
                    // The third container's table follows the variant: hunting when true, house
                    // when false.
                    source(level, origin.m_7918_(1, 1, 4),
                            ResourceLocation.parse(hunting
                                    ? "lastdays:storage/hunting" : "lastdays:storage/house"));
                }
            }
            // Success is reported inside try, so the restore in finally runs both after it and
            // after any failed require.
            helper.m_177412_();
        } finally {
            // Block states are put back first; saved tags are then loaded only into positions that
            // hold a block entity again.
            oldStates.forEach((pos, state) -> level.m_7731_(pos, state, 2));
            oldEntities.forEach((pos, tag) -> {
                if (level.m_7702_(pos) != null) {
                    level.m_7702_(pos).m_142466_(tag);
                }
            });
        }
    }

    /**
     * Maps building-local coordinates to world positions. When flipped, local (x, z) becomes (16 -
     * z, x), so the first bedroom at (4, 5) lands at (11, 4).
     */
    private static BlockPos apartmentPoint(BlockPos origin, int x, int y, int z, boolean flipped) {
        return flipped ? origin.m_7918_(16 - z, y, x) : origin.m_7918_(x, y, z);
    }

    /**
     * Visits two units, every floor, and a west and an east room. For example, unit 1's east room
     * on floor 2 has its container at x = 13 + 8 = 21, y = 2*4 + 1 = 9, z = 5, and its door at x =
     * 23, z = 6.
     */
    private static void apartments(ServerLevel level, BlockPos origin, int floors, boolean flipped) {
        int checked = 0;
        for (int unit = 0; unit < 2; unit++) {
            for (int floor = 0; floor < floors; floor++) {
                for (final var east : new boolean[]{false, true}) {
                    final int x = unit * 13 + (east ? 8 : 4);
                    final int y = floor * 4 + 1;
                    final var bedroom = apartmentPoint(origin, x, y, 5, flipped);
                    source(level, bedroom, CLOTHES);
                    // Every bedroom container must also have a standing spot beside it.
                    adjacent(level, bedroom);
                    checked++;
                    // The door sits two blocks farther out than the container, at x offset 2 or 10
                    // against 4 or 8, and one row deeper at z 6.
                    final var door = apartmentPoint(origin, unit * 13 + (east ? 10 : 2), y, 6, flipped);
                    require(level.m_8055_(door).m_60734_() instanceof DoorBlock,
                            "Bedroom loot replaced a door: " + door);
                }
            }
        }
        // Guards the loop count: 2 units × floors × 2 rooms = floors × 4, for example 16 for four
        // floors.
        require(checked == floors * 4, "Wrong apartment count");
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177043_ = "lastdays_residential_apartments",
            m_177042_ = 600)
    public static void everyApartmentHasRealClothingStorageIncludingRotatedChunkClips(
            GameTestHelper helper) {
        final var level = helper.m_177100_();
        final var anchor = helper.m_177449_(new BlockPos(514, 2, 2));
        // Only x and z come from the test position; y is fixed at 160.
        final var origin = new BlockPos(anchor.m_123341_(), 160, anchor.m_123343_());
        // Everything, including the restore, runs inside the callback given to
        // GameTestEntityChunks.runRegion, centred 12 blocks in on x and z from origin.
        GameTestEntityChunks.runRegion(helper, origin.m_7918_(12, 0, 12), 48, 400, () -> {
            final var oldStates = new HashMap<BlockPos, BlockState>();
            final var oldEntities = new HashMap<BlockPos, CompoundTag>();
            // The snapshot spans x and z -3..28 and y -1..38 from origin: 32×32×40 = 40,960
            // positions.
            for (int x = -3; x <= 28; x++) {
                for (int z = -3; z <= 28; z++) {
                    for (int y = -1; y <= 38; y++) {
                        final var pos = origin.m_7918_(x, y, z);
                        oldStates.put(pos, level.m_8055_(pos));
                        if (level.m_7702_(pos) != null) {
                            oldEntities.put(pos, level.m_7702_(pos).m_187480_());
                        }
                    }
                }
            }
            // pad resets the snapshot volume to a base layer one below origin and one other state
            // above it, and is reused before each build.
            final Runnable pad = () -> oldStates.keySet().forEach(pos -> level.m_7731_(pos,
                    pos.m_123342_() == origin.m_123342_() - 1 ? Blocks.f_50069_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 2));
            try {
                // Four whole-building passes, 4 and 8 floors each unflipped and flipped, all with
                // seed 42 so each layout is repeatable.
                for (final var floors : new int[]{4, 8}) {
                    for (final var flipped : new boolean[]{false, true}) {
                        pad.run();
                        require(new ApartmentBlockPiece(floors, flipped).place(
                                new StructurePlacer(level, origin), RandomSource.m_216335_(42L)),
                                "Apartment refused pad");
                        apartments(level, origin, floors, flipped);
                    }
                }
                pad.run();
                // The clip bounds match the snapshot's x and z range.
                final int minX = origin.m_123341_() - 3;
                final int maxX = origin.m_123341_() + 28;
                final int minZ = origin.m_123343_() - 3;
                final int maxZ = origin.m_123343_() + 28;
                // Place the rotated building one chunk at a time, highest chunks first.
                for (int chunkX = maxX >> 4; chunkX >= minX >> 4; chunkX--) {
                    // The chunk index is the block coordinate >> 4, so a span of 509..540 would
                    // cover chunks 33, 32 and 31, visited in that order; each pass is clipped to
                    // one 16×16 column.
                    for (int chunkZ = maxZ >> 4; chunkZ >= minZ >> 4; chunkZ--) {
                        // Each clipped placer gets the current chunk's block range, the full
                        // building bounds and its own seed-42 random. The piece is also placed
                        // with seed 42, so every chunk pass works from the same plan.
                        final var clipped = new ClippedStructurePlacer(level, origin,
                                chunkX * 16, chunkX * 16 + 15, chunkZ * 16, chunkZ * 16 + 15,
                                minX, maxX, minZ, maxZ, RandomSource.m_216335_(42L));
                        require(new ApartmentBlockPiece(4, true).place(clipped, RandomSource.m_216335_(42L)),
                                "Clipped apartment refused pad");
                    }
                }
                // After all chunk passes, the stitched flipped four-floor building must pass the
                // same checks as the one placed whole.
                apartments(level, origin, 4, true);
                helper.m_177412_();
            } finally {
                // Same restore order as the house test: states first, then saved tags into
                // positions that still hold a block entity.
                oldStates.forEach((pos, state) -> level.m_7731_(pos, state, 2));
                oldEntities.forEach((pos, tag) -> {
                    if (level.m_7702_(pos) != null) {
                        level.m_7702_(pos).m_142466_(tag);
                    }
                });
            }
        });
    }
}
