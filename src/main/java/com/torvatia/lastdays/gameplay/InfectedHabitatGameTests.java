/*
 * Game tests that build real house and metro loot rooms at fixed seeds and check how infected
 * groups spawn around their storage sources. Each scenario opens a Room, which snapshots blocks
 * and game rules, sets roomy caps, records the infected already present and places a survival
 * observer 40 blocks off the source. Tests then call InfectedHabitats and InfectedSpawning and
 * verify group size, spawn height, distance from the player, cooldown persistence, cap handling
 * and shelter exclusion. Closing the Room removes new mobs, forgets any claimed shelter, restores
 * the saved blocks and puts the previous rules back, so scenarios can share the world.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.world.structure.AbandonedHousePiece;
import com.torvatia.lastdays.world.structure.MetroPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class InfectedHabitatGameTests {
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Placer that drops every write falling outside an inclusive min/max box, so a large piece can
     * be placed around one chosen room without touching the terrain beyond the snapshot window.
     */
    private static final class WindowPlacer extends StructurePlacer {
        private final BlockPos min;
        private final BlockPos max;

        WindowPlacer(WorldGenLevel world, BlockPos origin, BlockPos min, BlockPos max) {
            super(world, origin);
            this.min = min;
            this.max = max;
        }

        @Override
        public StructurePlacer offset(int x, int y, int z) {
            // Offsets must keep the same clip box, otherwise sub-pieces placed through an offset
            // placer would escape the window.
            return new WindowPlacer(world(), at(x, y, z), min, max);
        }

        @Override
        public boolean acceptsWrite(int x, int y, int z) {
            BlockPos p = at(x, y, z);
            // Inclusive on both ends for all three axes, so a window of source ±6 spans 13 blocks
            // per horizontal axis.
            return p.m_123341_() >= min.m_123341_() && p.m_123342_() >= min.m_123342_() && p.m_123343_() >= min.m_123343_()
                    && p.m_123341_() <= max.m_123341_() && p.m_123342_() <= max.m_123342_() && p.m_123343_() <= max.m_123343_();
        }

        @Override
        public void set(int x, int y, int z, BlockState state) {
            if (acceptsWrite(x, y, z)) super.set(x, y, z, state);
        }
    }

    /**
     * Scoped fixture for one room scenario; use it in try-with-resources so close() always undoes
     * the changes to the world and the rules.
     */
    private static final class Room implements AutoCloseable {
        final ServerLevel world;
        final BlockPos origin;
        final BlockPos sourcePoint;
        /**
         * Block states recorded before any edit, keyed by position; close() writes them all back.
         */
        final Map<BlockPos, BlockState> before = new HashMap<>();
        /**
         * Infected that already existed when the fixture opened, so born() reports only mobs
         * spawned during the scenario.
         */
        final Set<UUID> existing = new HashSet<>();
        final GameRules previous;
        final FakePlayer anchor;

        Room(GameTestHelper h, BlockPos origin, BlockPos sourcePoint) {
            world = h.m_177100_();
            this.origin = origin;
            this.sourcePoint = sourcePoint;
            // Copies the current rules before COOP and the raised caps are applied, so close() can
            // restore them exactly.
            previous = LastDaysRules.rules(world).m_46202_();
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Local cap 64 and world cap 2048 are set high so that existing mobs elsewhere do not
            // suppress the spawns under test.
            LastDaysRules.rules(world).m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(64, world.m_7654_());
            LastDaysRules.rules(world).m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(2_048, world.m_7654_());
            for (Entity entity : world.m_8583_()) {
                if (entity instanceof InfectedEntity) existing.add(entity.m_20148_());
            }
            anchor = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "RoomObserver"));
            anchor.m_143403_(GameType.SURVIVAL);
            // The observer stands at the same 40-offset point where the metro case lays a stone
            // pad, keeping it at least 24 blocks from the source, the minimum that sourcesNear
            // accepts.
            anchor.m_146884_(Vec3.m_82539_(sourcePoint.m_122020_(40)));
            anchor.m_146922_(0);
            // Load the chunks around the source before the test inspects them.
            for (int x = -1; x <= 1; x++) for (int z = 0; z <= 3; z++)
                world.m_46865_(sourcePoint.m_7918_(x * 16, 0, z * 16));
        }

        /**
         * putIfAbsent keeps the first state seen, so a region remembered twice, or after
         * placeHouse has rewritten it, still restores the original blocks.
         */
        void remember(BlockPos min, BlockPos max) {
            for (BlockPos p : BlockPos.m_121940_(min, max))
                before.putIfAbsent(p.m_7949_(), world.m_8055_(p));
        }

        List<InfectedEntity> born() {
            ArrayList<InfectedEntity> result = new ArrayList<>();
            for (Entity e : world.m_8583_())
                if (e instanceof InfectedEntity mob && !existing.contains(mob.m_20148_())) result.add(mob);
            return result;
        }

        /**
         * Removes only the mobs born during the scenario; mobs that existed before the fixture
         * opened are left in place.
         */
        void removeBorn() { born().forEach(Entity::m_146870_); }

        /**
         * Gives the layer just below origin one block state and the rest of the 7x7x6 box another,
         * then places the real house piece on that prepared ground. Seed 42 keeps the layout, and
         * so the source position, the same on every run.
         */
        void placeHouse() {
            remember(origin.m_7918_(0, -1, 0), origin.m_7918_(6, 5, 5));
            for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(0, -1, 0), origin.m_7918_(6, 5, 5)))
                world.m_7731_(p, p.m_123342_() == origin.m_123342_() - 1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            check(new AbandonedHousePiece().place(new StructurePlacer(world, origin),
                    RandomSource.m_216335_(42)), "Actual house refused supported fixture terrain");
        }

        @Override
        public void close() {
            // Mobs are removed before the blocks are restored, and the shelter plot at origin with
            // size 1 is forgotten so a claim made by a test does not outlive it.
            removeBorn();
            CampData.get(world).forgetShelter(world, new ShelterPlot(origin, 1).anchor());
            before.forEach((pos, state) -> world.m_7731_(pos, state, 3));
            LastDaysRules.rules(world).m_46176_(previous, world.m_7654_());
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_infected_loot_rooms")
    public static void actualHouseAndDeepMetroLootReceiveInteriorGroupsWithPersistedCooldown(GameTestHelper h) {
        // The large offset moves the scenario well away from the test structure; base is pinned at
        // y 180 so the fixture is built in open air.
        BlockPos point = h.m_177449_(new BlockPos(2, 2, 2)).m_7918_(4096, 0, 4096);
        BlockPos base = new BlockPos(point.m_123341_(), 180, point.m_123343_());
        GameTestEntityChunks.runRegion(h, base, 12, 400, () -> {
            // Runs the house case first and the metro case second, each in its own Room, so the
            // rules and blocks are reset between them.
            for (boolean metro : new boolean[] {false, true}) {
                BlockPos origin = base;
                BlockPos source = origin.m_7918_(1, 1, 4);
                Map<String, Object> plan = null;
                if (metro) {
                    plan = MetroPiece.describe(1);
                    Map<String, Object> bin = ((List<Map<String, Object>>) plan.get("undergroundStorage")).stream()
                            .filter(row -> row.get("role").toString().equals("passenger_clothing"))
                            .findFirst().orElseThrow();
                    int[] at = (int[]) bin.get("at");
                    // Shifts the metro origin so its passenger_clothing bin lands at base + (1, 1,
                    // 4), the same spot as the house source. For example, a bin at (10, -12, 3)
                    // gives origin = base + (-9, 13, 1), and origin + at = base + (1, 1, 4).
                    origin = base.m_7918_(1 - at[0], 1 - at[1], 4 - at[2]);
                    source = origin.m_7918_(at[0], at[1], at[2]);
                }
                try (Room f = new Room(h, origin, source)) {
                    // The snapshot window is source ±6 horizontally and -3 to +8 vertically; the
                    // metro is clipped to it through WindowPlacer.
                    BlockPos min = source.m_7918_(-6, -3, -6);
                    BlockPos max = source.m_7918_(6, 8, 6);
                    f.remember(min, max);
                    if (metro) {
                        check(new MetroPiece(1).place(new WindowPlacer(f.world, origin, min, max),
                                RandomSource.m_216335_(42)), "Actual metro refused fixture window");
                        // A 13x13 stone pad at the 40 offset gives the observer ground over the
                        // metro, where the house case needs none.
                        f.remember(source.m_7918_(-6, 40, -6), source.m_7918_(6, 40, 6));
                        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++)
                            f.world.m_7731_(source.m_7918_(x, 40, z), Blocks.f_50069_.m_49966_(), 3);
                    } else f.placeHouse();

                    check(f.world.m_7702_(source) instanceof StorageBlockEntity,
                            "Production room lacks generated source");
                    StorageBlockEntity storage = (StorageBlockEntity) f.world.m_7702_(source);
                    List<StorageBlockEntity> sources = InfectedHabitats.sourcesNear(f.world, f.anchor);
                    check(sources.contains(storage), "Loot anchor was missed at actual room height");
                    int count = InfectedSpawning.populateNear(f.world, f.anchor,
                            RandomSource.m_216335_(metro ? 71 : 17));
                    // Seeds 17 and 71 are fixed, so the group size is repeatable; the test expects
                    // 2 or 3 mobs.
                    check(count >= 2 && count <= 3, "Loot room did not receive a small group: metro="
                            + metro + " count=" + count);
                    for (InfectedEntity mob : f.born()) {
                        // Each mob needs the source tag, must stand within 1 block of the source's
                        // height (not on the roof or the surface), and must be at least 24 blocks
                        // from the observer (squared distance 576).
                        check(mob.getPersistentData().m_128441_("LastDaysInfectedSource")
                                && Math.abs(mob.m_20186_() - source.m_123342_()) <= 1.0D
                                && mob.m_20280_(f.anchor) >= 24.0D * 24.0D,
                                "Group appeared on roof/surface or bypassed player distance");
                    }
                    check(!InfectedHabitats.ready(storage, f.world.m_46467_()),
                            "Freshly populated room can refill immediately");
                    // Loads a new entity from the saved data of the populated one to show that the
                    // cooldown stamp survives a save and reload.
                    StorageBlockEntity restored = new StorageBlockEntity(source, storage.m_58900_());
                    restored.m_142466_(storage.m_187480_());
                    check(!InfectedHabitats.ready(restored, f.world.m_46467_()),
                            "Room cooldown lost in native block-entity save/load");
                    // Cooldown seconds become ticks at 20 per second; for 300 s the room turns
                    // ready exactly 6000 ticks after the stamp, so due - 1 must fail and due must
                    // pass.
                    long due = f.world.m_46467_() + InfectedHabitats.profile(storage).cooldownSeconds() * 20L;
                    check(!InfectedHabitats.ready(restored, due - 1)
                            && InfectedHabitats.ready(restored, due), "Room cooldown boundary is wrong");
                    for (StorageBlockEntity near : sources) {
                        // Squared distance 144 (12 blocks) with at most 2 blocks of vertical gap
                        // is the cluster that markCluster stamps; any neighbour inside it must
                        // share the cooldown.
                        if (near.m_58899_().m_123331_(source) <= 144.0D
                                && Math.abs(near.m_58899_().m_123342_() - source.m_123342_()) <= 2)
                            check(!InfectedHabitats.ready(near, f.world.m_46467_()),
                                    "Neighbouring furniture bypassed room cooldown");
                    }
                    System.out.println("INFECTED_INTERIOR metro=" + metro + " group=" + count
                            + " sourceY=" + source.m_123342_() + " surfaceY=" + f.world.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, source.m_123341_(), source.m_123343_()));
                }
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_infected_room_safety")
    public static void secondPlayerCapsOwnedShelterAndUnloadedTerrainKeepTheirGuards(GameTestHelper h) {
        // Uses a z offset different from the loot-room test so the two scenarios do not overlap.
        BlockPos point = h.m_177449_(new BlockPos(2, 2, 2)).m_7918_(4096, 0, 8192);
        BlockPos origin = new BlockPos(point.m_123341_(), 180, point.m_123343_());
        BlockPos source = origin.m_7918_(1, 1, 4);
        GameTestEntityChunks.runRegion(h, source, 12, 400, () -> {
            try (Room f = new Room(h, origin, source)) {
                // The box reaches one block past the house on each side, so the blocks around the
                // house are restored as well.
                f.remember(origin.m_7918_(-1, -1, -1), origin.m_7918_(8, 6, 7));
                f.placeHouse();
                FakePlayer second = new FakePlayer(f.world,
                        new GameProfile(UUID.randomUUID(), "SecondRoomPlayer"));
                second.m_143403_(GameType.SURVIVAL);
                // The second player stands 10 blocks from the source, inside the 24-block radius
                // that should block loot spawning.
                second.m_146884_(Vec3.m_82539_(source.m_122020_(10)));
                boolean added = false;
                try {
                    // added records whether the player actually joined the world, so the finally
                    // block removes it only in that case.
                    f.world.m_8834_(second);
                    added = true;
                    check(InfectedSpawning.populateNear(f.world, f.anchor, RandomSource.m_216335_(17)) == 0
                            && f.born().isEmpty(), "Loot spawning bypassed second player's24-block radius");
                    // Spectators are observers, not survivors threatened by the room.
                    second.m_143403_(GameType.SPECTATOR);
                    int made = InfectedSpawning.populateNear(f.world, f.anchor, RandomSource.m_216335_(17));
                    check(made >= 2, "Spectator incorrectly blocks loot group");
                    GameRules rules = LastDaysRules.rules(f.world);
                    // Rebuilding the house gives fresh sources without cooldown, so only the caps
                    // can stop the populations below.
                    f.placeHouse();
                    // The local cap is set to exactly the number just spawned, so the existing
                    // mobs fill it and a fresh population must return 0.
                    rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(made, f.world.m_7654_());
                    check(InfectedSpawning.populateNear(f.world, f.anchor, RandomSource.m_216335_(17)) == 0,
                            "Group bypassed local cap");
                    rules.m_46170_(LastDaysRules.INFECTED_LOCAL_LIMIT).m_151489_(64, f.world.m_7654_());
                    f.placeHouse();
                    // A world cap of 0 must stop spawning outright; both caps are put back to 64
                    // and 2048 before the next stage.
                    rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(0, f.world.m_7654_());
                    check(InfectedSpawning.populateNear(f.world, f.anchor, RandomSource.m_216335_(17)) == 0,
                            "Disabled world cap was ignored");
                    rules.m_46170_(LastDaysRules.INFECTED_WORLD_LIMIT).m_151489_(2_048, f.world.m_7654_());
                    f.removeBorn();

                    // Claiming the plot at origin for the observer must remove the house's sources
                    // from sourcesNear and refuse a direct spawn inside it.
                    CampData.get(f.world).equipShelter(f.world,
                            new ShelterPlot(origin, 1), f.anchor.m_20148_(), 1);
                    check(InfectedHabitats.sourcesNear(f.world, f.anchor).isEmpty(),
                            "Claimed shelter retained infected bait anchors");
                    check(!InfectedSpawning.spawnAt(f.world, origin.m_7918_(2, 1, 2), f.anchor),
                            "Enemy appeared inside claimed shelter");

                    // Moves the observer far away and compares the chunk count before and after,
                    // so the population search must work without loading new chunks there.
                    int chunks = f.world.m_7726_().m_8482_();
                    f.anchor.m_6034_(1_000_000.0D, 180.0D, 1_000_000.0D);
                    check(InfectedSpawning.populateNear(f.world, f.anchor, RandomSource.m_216335_(17)) == 0
                            && f.world.m_7726_().m_8482_() == chunks,
                            "Population search generated remote chunks");
                } finally {
                    if (added) f.world.m_143261_(second, Entity.RemovalReason.DISCARDED);
                }
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_infected_variety_defaults")
    public static void ambientTypesDefaultsAndGeneratedSourceProvenanceAreExplicit(GameTestHelper h) {
        // Counts indexed by kind ordinal over 4096 seeded rolls; the bands are about 54–66%,
        // 20–31% and 10–21%, wide enough to absorb sampling noise at seed 91773.
        int[] counts = new int[3];
        RandomSource random = RandomSource.m_216335_(91_773);
        for (int n = 0; n < 4_096; n++)
            ++counts[InfectedHabitats.ambient().choose(random).ordinal()];
        check(counts[0] > 2_200 && counts[0] < 2_700 && counts[1] > 800 && counts[1] < 1_250
                && counts[2] > 400 && counts[2] < 850, "Early ambient mix lacks practical normal/runner/screamer variety");
        // Every preset must set the same spawn interval of 20, local cap of 16 and world cap of
        // 192.
        for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
            GameRules rules = new GameRules();
            LastDaysRules.apply(rules, preset);
            check(rules.m_46215_(LastDaysRules.INFECTED_SPAWN_SECONDS) == 20
                    && rules.m_46215_(LastDaysRules.INFECTED_LOCAL_LIMIT) == 16
                    && rules.m_46215_(LastDaysRules.INFECTED_WORLD_LIMIT) == 192,
                    "Preset retained old sparse population defaults");
        }
        // A player's crafted chest must not become bait; only generated loot counts.
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        BlockState state = LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get().m_49966_();
        // A chest built as a player would craft it, with no world-container mark, must have no
        // profile; marking it with a hunting table must give it one, and the shelter_site table
        // must again give none.
        StorageBlockEntity personal = new StorageBlockEntity(at, state);
        check(InfectedHabitats.profile(personal) == null, "Personal chest became an infected anchor");
        personal.markWorldContainer(ResourceLocation.parse("lastdays:storage/hunting"));
        check(InfectedHabitats.profile(personal) != null, "Generated hunting cache was ignored");
        personal.markWorldContainer(ResourceLocation.parse("lastdays:storage/shelter_site"));
        check(InfectedHabitats.profile(personal) == null, "Shelter service site attracted infected");
        System.out.println("INFECTED_AMBIENT_MIX normal=" + counts[0] + " runner=" + counts[1]
                + " screamer=" + counts[2]);
        h.m_177412_();
    }
}
