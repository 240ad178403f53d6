/*
 * Builds a test shelter twice at a base offset inside a chunk, first in one placement and then
 * chunk by chunk in reverse order through a clipped placer, and requires both results to match
 * block for block. After each build, access checks the shaft ladders and walks the reachable set
 * both ways between entrance and basement. It also drops a fake player over the shaft's unused
 * openings and traces a sight line to each supply block. geometry supplies the snapshots being
 * compared, and the blocks and block-entity data of the surrounding region are saved first and
 * written back in the finally block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.world.structure.ClippedStructurePlacer;
import com.torvatia.lastdays.world.structure.ShelterPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.worldgen.PreparedSettlementPads;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ShelterEntryGameTests {
    /**
     * A failed check throws, which ends the test with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
    /**
     * Tests a box 0.6 wide and 1.8 tall standing on the feet position, inset 0.2 from the block
     * edges on x and z.
     */
    private static boolean body(ServerLevel level, BlockPos feet) { return level.m_45772_(new AABB(feet.m_123341_() + 0.2d, feet.m_123342_(), feet.m_123343_() + 0.2d, feet.m_123341_() + 0.8d, feet.m_123342_() + 1.8d, feet.m_123343_() + 0.8d)); }
    private static boolean ladder(ServerLevel level, BlockPos pos) { return level.m_8055_(pos).m_204336_(BlockTags.f_13082_); }
    /**
     * Breadth-first walk from start over feet positions a body can occupy, returning every
     * position visited, start included.
     */
    private static Set<BlockPos> reachable(ServerLevel level, BlockPos base, BlockPos start) {
        Set<BlockPos> seen = new HashSet<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>(); queue.add(start); seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.remove(); List<BlockPos> next = new ArrayList<>();
            for (Direction direction : Direction.Plane.HORIZONTAL) for (int vertical : new int[]{0, 1, -1}) {
                BlockPos position = current.m_121945_(direction).m_7918_(0, vertical, 0);
                // A step up needs the box to fit above the current spot and a step down needs it
                // above the target. The target must also hold a ladder or have a block below that
                // passes the face check against Direction.UP.
                if ((vertical <= 0 || body(level, current.m_7494_())) && (vertical >= 0 || body(level, position.m_7494_())) && (ladder(level, position) || level.m_8055_(position.m_7495_()).m_60783_(level, position.m_7495_(), Direction.UP))) next.add(position);
            }
            // Moving straight up or down is allowed only when the current block or the one being
            // entered is a ladder.
            for (int vertical : new int[]{-1, 1}) if (ladder(level, current) || ladder(level, current.m_7918_(0, vertical, 0))) next.add(current.m_7918_(0, vertical, 0));
            for (BlockPos position : next) {
                BlockPos local = position.m_121996_(base);
                // Positions are limited to local x -5..12, z -4..11 and y -8..2 around base, and
                // the body must fit there; positions already in seen are dropped.
                if (local.m_123341_() >= -5 && local.m_123341_() <= 12 && local.m_123343_() >= -4 && local.m_123343_() <= 11 && local.m_123342_() >= -8 && local.m_123342_() <= 2 && !seen.contains(position) && body(level, position)) {
                    seen.add(position); queue.add(position);
                }
            }
        }
        return seen;
    }
    /**
     * Records every block state in local x -6..13, z -5..12 and y -9..3, which is the shelter
     * placement bounds checked in the test plus the height range. Two snapshots compare equal only
     * if every position holds the same state.
     */
    private static Map<BlockPos, BlockState> geometry(ServerLevel level, BlockPos base) {
        Map<BlockPos, BlockState> states = new HashMap<>();
        for (int x = -6; x <= 13; ++x) for (int z = -5; z <= 12; ++z) for (int y = -9; y <= 3; ++y) { BlockPos pos = base.m_7918_(x, y, z); states.put(pos, level.m_8055_(pos)); }
        return states;
    }
    private static void access(ServerLevel level, BlockPos base) {
        // The shaft ladder column at local (3, y, 3) must run unbroken from y -8 to 1, with each
        // ladder passing the support check at its position.
        for (int y = -8; y <= 1; ++y) {
            BlockPos pos = base.m_7918_(3, y, 3); BlockState state = level.m_8055_(pos);
            require(state.m_60713_(Blocks.f_50155_) && state.m_60710_(level, pos), "Broken or unsupported shaft ladder at " + y);
        }
        BlockPos surface = base.m_7918_(3, 0, 0), basement = base.m_7918_(4, -8, 4);
        // Reachability is checked both ways because the step rules differ for up and down, so a
        // route down does not prove a route back up.
        Set<BlockPos> above = reachable(level, base, surface);
        require(above.contains(basement), "Surface does not connect to basement through a climbable shaft");
        require(reachable(level, base, basement).contains(surface), "Basement traps a survivor below the entrance");
        FakePlayer walker = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ShaftCover"));
        // A walker placed at local y 1 above each of three cells next to the ladder column is
        // moved down 0.3 ten times, 3 blocks in all. Moving less than 0.01 shows that the opening
        // there is covered.
        for (int[] route : new int[][]{{4, 3}, {3, 4}, {4, 4}}) {
            walker.m_146884_(Vec3.m_82539_(base.m_7918_(route[0], 1, route[1])));
            double start = walker.m_20186_();
            for (int index = 0; index < 10; ++index) walker.m_6478_(MoverType.SELF, new Vec3(0, -.3d, 0));
            require(Math.abs(walker.m_20186_() - start) < .01d, "Unused shaft opening drops a survivor entering from the other doorway");
        }
        Set<String> loot = new HashSet<>();
        // The four supply blocks at local (x, -8, 6) must be world storage, and their loot table
        // names are collected for the check after the loop.
        for (int x : new int[]{-3, 1, 6, 10}) {
            BlockPos pos = base.m_7918_(x, -8, 6);
            require(level.m_7702_(pos) instanceof StorageBlockEntity, "Missing bunker supply " + x);
            StorageBlockEntity storage = (StorageBlockEntity)level.m_7702_(pos);
            require(storage.isWorldContainer(), "Bunker supplies lost world origin");
            loot.add(storage.lootTable(((StorageBlock)storage.m_58900_().m_60734_()).generatedLootTable()).toString());
            boolean accessed = false;
            // Only positions reachable from the surface are tried, and only those passing the
            // distance-9 check against the supply's centre. A collider ray from 1.62 above that
            // position must hit the supply block before anything else.
            for (BlockPos candidate : above) {
                Vec3 eye = Vec3.m_82539_(candidate);
                if (eye.m_82557_(Vec3.m_82512_(pos)) <= 9) {
                    BlockHitResult hit = level.m_45547_(new ClipContext(eye.m_82520_(0, 1.62, 0), Vec3.m_82512_(pos), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                    if (hit.m_82425_().equals(pos)) { accessed = true; break; }
                }
            }
            require(accessed, "Bunker inventory cannot be reached without breaking blocks: " + x);
        }
        // Each of the four expected tables must appear, and extra tables are allowed.
        require(loot.containsAll(Set.of("lastdays:storage/shelter_cache", "lastdays:storage/medical", "lastdays:storage/tools_utility", "lastdays:storage/military_armory")), "Bunker lost typed supplies");
    }
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_shelter_entry")
    public static void completeBasementClimbAndReverseChunkOrder(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(514, 2, 2));
        // Snapping to the chunk grid and adding 13 makes the footprint cross chunk lines. For a
        // centre x of 514, base x is 32*16+13 = 525, and footprint x -6..13 covers 519..538,
        // spanning chunks 32 and 33.
        BlockPos base = new BlockPos(Math.floorDiv(center.m_123341_(), 16) * 16 + 13, 120, Math.floorDiv(center.m_123343_(), 16) * 16 + 13);
        GameTestEntityChunks.runRegion(helper, base, 32, 400, () -> {
            Map<BlockPos, BlockState> old = new HashMap<>();
            Map<BlockPos, CompoundTag> tiles = new HashMap<>();
            // The saved box is one block wider than the geometry box on every side. Block-entity
            // data is kept separately so that both can be restored.
            for (int x = -7; x <= 14; ++x) for (int z = -6; z <= 13; ++z) for (int y = -10; y <= 5; ++y) {
                BlockPos pos = base.m_7918_(x, y, z); old.put(pos, level.m_8055_(pos));
                if (level.m_7702_(pos) != null) tiles.put(pos, level.m_7702_(pos).m_187480_());
            }
            // Refills the saved box with one state below base height and another at and above it,
            // so both builds start from identical ground.
            Runnable pad = () -> old.keySet().forEach(pos -> level.m_7731_(pos, pos.m_123342_() < base.m_123342_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2));
            try {
                // The pad bounds must keep the full underground footprint for the shelter and the
                // long lower landing for the metro entrance.
                require(Arrays.equals(PreparedSettlementPads.bounds("shelter"), new int[]{0, 0, 7, 7}) && Arrays.equals(PreparedSettlementPads.placementBounds("shelter"), new int[]{-6, -5, 13, 12}), "Underground footprint flattened or clipped to entrance size");
                require(Arrays.equals(PreparedSettlementPads.bounds("metro_entrance"), new int[]{0, 0, 6, 7}) && Arrays.equals(PreparedSettlementPads.placementBounds("metro_entrance"), new int[]{0, 0, 6, 20}), "Metro placement loses its lower landing");
                // Seed 42 here and for every chunk below keeps the random choices of both builds
                // identical.
                pad.run(); require(new ShelterPiece().place(new StructurePlacer(level, base), RandomSource.m_216335_(42)), "Shelter refused valid surface"); access(level, base); Map<BlockPos, BlockState> whole = geometry(level, base);
                pad.run();
                // Walks chunk columns from the highest x and z covering the placement bounds down
                // to the lowest, the reverse of ascending order.
                for (int cx = (base.m_123341_() + 13) >> 4; cx >= (base.m_123341_() - 6) >> 4; --cx) for (int cz = (base.m_123343_() + 12) >> 4; cz >= (base.m_123343_() - 5) >> 4; --cz) {
                    RandomSource random = RandomSource.m_216335_(42);
                    // The first four bounds are the current chunk's block range and the next four
                    // are the whole footprint, so each call writes only its chunk's share.
                    ClippedStructurePlacer placer = new ClippedStructurePlacer(level, base, cx * 16, cx * 16 + 15, cz * 16, cz * 16 + 15, base.m_123341_() - 6, base.m_123341_() + 13, base.m_123343_() - 5, base.m_123343_() + 12, random);
                    require(new ShelterPiece().place(placer, random), "Clipped bunker refused reserved placement");
                }
                Map<BlockPos, BlockState> partial = geometry(level, base);
                // On a mismatch the message lists up to eight differing positions, relative to
                // base, each with its whole-build and clipped states.
                require(whole.equals(partial), "Reverse chunk order changed bunker/shaft geometry: " + whole.keySet().stream().filter(position -> !whole.get(position).equals(partial.get(position))).limit(8).map(position -> position.m_121996_(base) + " " + whole.get(position) + " -> " + partial.get(position)).toList());
                // The clipped result must pass the same access checks as the single placement.
                access(level, base); helper.m_177412_();
            } finally { old.forEach((position, state) -> level.m_7731_(position, state, 2)); tiles.forEach((position, nbt) -> { if (level.m_7702_(position) != null) level.m_7702_(position).m_142466_(nbt); }); }
        });
    }
}
