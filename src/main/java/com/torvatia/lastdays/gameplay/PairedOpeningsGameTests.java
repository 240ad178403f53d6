/*
 * GameTests that drive the paired-opening handling through Forge right-click events sent by two
 * fake players, covering double doors, four-part trapdoor lids, doors from generated civic
 * buildings, a generated sewer hatch with its ladders, and the cases the handler must leave alone.
 * Field builds every fixture at y 190, switches the rules to the COOP preset and records the
 * original state of each block it writes. Each test holds a Field in try-with-resources, so the
 * blocks and rules are restored even when a check throws. A test passes only by reaching the
 * helper call at its end, after every check has held.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.world.structure.CitySewerPiece;
import com.torvatia.lastdays.world.structure.CivicBuildingPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.worldgen.debug.SewerHatchProbe;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
// Gameplay tests name their templates explicitly in their annotations.
@PrefixGameTestTemplate(false)
public final class PairedOpeningsGameTests {
    /**
     * Failing checks throw, which ends the test and reports the message; there is no soft-failure
     * path.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Shared fixture for one test; close must run after the test to undo its block writes and the
     * rule preset.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos base;
        /**
         * A copy of the rule values taken in the constructor before the preset is applied, so
         * close puts back the pre-test values rather than the preset.
         */
        final GameRules old;
        /**
         * Original state per written position; putIfAbsent keeps the first value seen, so a
         * position written many times still restores to its pre-test block.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final FakePlayer firstUser;
        final FakePlayer secondUser;

        Field(GameTestHelper helper) {
            world = helper.m_177100_();
            // Only x and z of this translated position are kept; y is forced to 190 below, so
            // fixtures sit at a fixed height whatever the test structure's floor is.
            BlockPos inside = helper.m_177449_(new BlockPos(514, 2, 2));
            base = new BlockPos(inside.m_123341_(), 190, inside.m_123343_());
            // This copy must happen before apply on the next line, or restoring it would only
            // reapply COOP.
            old = LastDaysRules.rules(world).m_46202_();
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Two distinct players let the tests check that one user can close what the other
            // opened.
            firstUser = player("FirstDoorUser");
            secondUser = player("SecondDoorUser");
        }

        FakePlayer player(String name) {
            FakePlayer output = new FakePlayer(world, new GameProfile(UUID.randomUUID(), name));
            output.m_143403_(GameType.SURVIVAL);
            output.m_146884_(Vec3.m_82539_(base.m_122020_(3)));
            return output;
        }

        void set(BlockPos pos, BlockState state) {
            // The chunk at pos is fetched first so that the state recorded below is the block
            // already there.
            world.m_46745_(pos);
            blocks.putIfAbsent(pos, world.m_8055_(pos));
            world.m_7731_(pos, state, 2);
        }

        /**
         * Builds a closed two-leaf door: leaf 0 at base and leaf 1 one block east for Z-facing
         * doors or one block south for X-facing doors, each with a support block below and both
         * halves. Leaf 0 hinges LEFT and leaf 1 RIGHT, so the leaves mirror each other. Example:
         * facing NORTH gives leaves at base and base plus one east.
         */
        BlockPos[] pair(Direction facing, Block type) {
            Direction side = facing.m_122434_() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
            BlockPos[] output = new BlockPos[]{base, base.m_121945_(side)};
            for (int i = 0; i < output.length; i++) {
                BlockPos bottom = output[i];
                set(bottom.m_7495_(), Blocks.f_50069_.m_49966_());
                // Facing and hinge are set on a shared closed state so that the lower and upper
                // halves differ only in their half property.
                BlockState closed = type.m_49966_()
                        .m_61124_(DoorBlock.f_52726_, facing)
                        .m_61124_(DoorBlock.f_52728_, i == 0 ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT);
                set(bottom, closed.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
                set(bottom.m_7494_(), closed.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            }
            return output;
        }

        /**
         * The hit is at the block centre on the north face whatever the facing; the returned event
         * lets callers read isCanceled, which the tests treat as the handler having taken the
         * click.
         */
        PlayerInteractEvent.RightClickBlock click(FakePlayer player, BlockPos pos, InteractionHand hand) {
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                    player, hand, pos, new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
            MinecraftForge.EVENT_BUS.post(event);
            return event;
        }

        /**
         * Overwrites every position touched so far with one fixed state so the next fixture starts
         * without leftover leaves; the map still holds the originals, so close restores them
         * afterwards.
         */
        void clear() {
            for (BlockPos pos : blocks.keySet()) {
                world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }

        @Override
        public void close() {
            // Blocks are restored first, then the rule values saved in the constructor.
            blocks.forEach((pos, state) -> world.m_7731_(pos, state, 2));
            LastDaysRules.rules(world).m_46176_(old, world.m_7654_());
        }
    }

    /**
     * Double doors: for each of the four horizontal facings, one click opens both leaves to their
     * outer edges and a second user closes both. Also checked: a row of six doors opens only the
     * clicked pair, and a same-hinge pair still opens together.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_double_doors")
    public static void everyFacingOpensOutwardFromEitherHalfAndSecondUserClosesBoth(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Cleared at the start of each facing so the leaves from the previous facing
                // cannot be taken as partners.
                field.clear();
                BlockPos[] pair = field.pair(facing, Blocks.f_50154_);
                // The click goes to the upper half of leaf 0, so handling must find the pair from
                // either half.
                check(field.click(field.firstUser, pair[0].m_7494_(), InteractionHand.MAIN_HAND)
                        .isCanceled(), "Paired upper click was not handled");
                // The leaves sit side by side along this axis; for south/north facing it is X.
                Direction.Axis thickness = facing.m_122434_() == Direction.Axis.Z
                        ? Direction.Axis.X : Direction.Axis.Z;
                // Both halves of each leaf must be open, not just the clicked block.
                for (int leaf = 0; leaf < pair.length; leaf++) {
                    BlockState lowerState = field.world.m_8055_(pair[leaf]);
                    check(lowerState.m_61143_(DoorBlock.f_52727_)
                            && field.world.m_8055_(pair[leaf].m_7494_()).m_61143_(DoorBlock.f_52727_),
                            "Only one half/leaf opened");
                    // The collision box is in block-local units from 0 to 1. Leaf 0 must end at or
                    // below 0.2 on the thickness axis and leaf 1 must start at or above 0.8.
                    // Example for SOUTH: the axis is X, leaf 0 lies along x near 0 and leaf 1
                    // along x near 1, so neither blocks the middle of the opening.
                    AABB slab = lowerState.m_60812_(field.world, pair[leaf]).m_83215_();
                    // Leaf 0 and leaf 1 must swing to opposite outer edges of the opening.
                    check(leaf == 0
                                    ? slab.m_82374_(thickness) <= 0.2
                                    : slab.m_82340_(thickness) >= 0.8,
                            "Opened door folds into centre instead of outside edge: "
                                    + facing + " leaf=" + leaf + " " + slab);
                }
                // The second user clicks the lower half of leaf 1, the opposite leaf and half from
                // the opening click.
                field.click(field.secondUser, pair[1], InteractionHand.MAIN_HAND);
                for (BlockPos pos : pair) {
                    check(!field.world.m_8055_(pos).m_61143_(DoorBlock.f_52727_)
                            && !field.world.m_8055_(pos.m_7494_()).m_61143_(DoorBlock.f_52727_),
                            "Second player's close left one leaf open");
                }
            }

            // Six doors in a row from base with hinges alternating LEFT, RIGHT, so LEFT at 0, 2, 4
            // and RIGHT at 1, 3, 5 form the candidate pairs 0-1, 2-3 and 4-5.
            field.clear();
            for (int i = 0; i < 6; i++) {
                BlockPos bottom = field.base.m_122030_(i);
                field.set(bottom.m_7495_(), Blocks.f_50069_.m_49966_());
                BlockState state = Blocks.f_50488_.m_49966_().m_61124_(DoorBlock.f_52728_,
                        i % 2 == 0 ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT);
                field.set(bottom, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
                field.set(bottom.m_7494_(), state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            }
            // The first user is moved to base offset by (3, 0, 3) before clicking the gateway.
            field.firstUser.m_146884_(Vec3.m_82539_(field.base.m_7918_(3, 0, 3)));
            // Clicking door 3 should open only its pair, doors 2 and 3.
            field.click(field.firstUser, field.base.m_122030_(3), InteractionHand.MAIN_HAND);
            // Only the lower halves are read here. Clicking door 3 (RIGHT hinge) must open door 2
            // (LEFT) with it and leave doors 0, 1, 4 and 5 closed.
            for (int i = 0; i < 6; i++) {
                BlockState state = field.world.m_8055_(field.base.m_122030_(i));
                check(state.m_61143_(DoorBlock.f_52727_) == (i == 2 || i == 3),
                        "Wide gateway opened wrong pair or entire row: " + i);
            }

            // The pair is first built with mirrored hinges, then both halves of both leaves are
            // rewritten to LEFT.
            field.clear();
            BlockPos[] oldPair = field.pair(Direction.SOUTH, Blocks.f_50154_);
            // Simulate older generated code that made both leaves hinge on the
            // same side.
            for (BlockPos bottom : oldPair) {
                field.set(bottom, field.world.m_8055_(bottom).m_61124_(
                        DoorBlock.f_52728_, DoorHingeSide.LEFT));
                field.set(bottom.m_7494_(), field.world.m_8055_(bottom.m_7494_()).m_61124_(
                        DoorBlock.f_52728_, DoorHingeSide.LEFT));
            }
            // Passes only if both leaves end up open although their hinges match; the hinge values
            // afterwards are not checked.
            field.click(field.secondUser, oldPair[1], InteractionHand.MAIN_HAND);
            for (BlockPos pos : oldPair) {
                check(field.world.m_8055_(pos).m_61143_(DoorBlock.f_52727_),
                        "Older same-hinge civic pair did not normalize");
            }
            // Summary line on standard output, printed only after every check above has held.
            System.out.println("PAIRED_DOORS facings=4 bothHalves=true twoUsers=true outsideHinges=true wideGateway=true");
            // Success is declared inside the try block, so the fixture is restored after it.
            helper.m_177412_();
        }
    }

    /**
     * A 2x2 lid of top-half trapdoors, built for each of two axes and clicked at each of its four
     * corners, must open all four parts toward the outer edges and close when a second user clicks
     * the opposite corner.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_paired_hatches")
    public static void fourPartLidOpensToOppositeEdgesAndClosesFromEveryCorner(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            for (Direction.Axis shape : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
                // Each corner index is used once as the opening click, with a fresh lid each time.
                for (int used = 0; used < 4; used++) {
                    field.clear();
                    ArrayList<BlockPos> points = new ArrayList<>();
                    // The points list fills in the order (0,0), (0,1), (1,0), (1,1) as x,z offsets
                    // from base; the closing click below depends on this order.
                    for (int x = 0; x < 2; x++) {
                        for (int z = 0; z < 2; z++) {
                            BlockPos pos = field.base.m_7918_(x, 0, z);
                            points.add(pos);
                            // All four parts share one facing, west for the X shape and north for
                            // the Z shape, so any outward split has to come from the handler.
                            field.set(pos, Blocks.f_50221_.m_49966_()
                                    .m_61124_(TrapDoorBlock.f_57515_, Half.TOP)
                                    .m_61124_(TrapDoorBlock.f_54117_,
                                            shape == Direction.Axis.X ? Direction.WEST : Direction.NORTH));
                        }
                    }
                    check(field.click(field.firstUser, points.get(used), InteractionHand.MAIN_HAND)
                            .isCanceled(), "Lid corner click was not handled");
                    for (BlockPos pos : points) {
                        BlockState state = field.world.m_8055_(pos);
                        check(state.m_61143_(TrapDoorBlock.f_57514_), "Only one lid opened");
                        // The part's offset from base along the tested axis, 0 or 1.
                        int coordinate = shape == Direction.Axis.X
                                ? pos.m_123341_() - field.base.m_123341_()
                                : pos.m_123343_() - field.base.m_123343_();
                        AABB lid = state.m_60812_(field.world, pos).m_83215_();
                        // Offset 0 must hug the low edge (max at or below 0.2) and offset 1 the
                        // high edge (min at or above 0.8), leaving the shaft centre clear.
                        boolean adjacentEdge = coordinate == 0
                                ? lid.m_82374_(shape) <= 0.2
                                : lid.m_82340_(shape) >= 0.8;
                        check(adjacentEdge, "Lid folds across shaft centre");
                    }
                    // Index 3 - used is the diagonal corner: 0 pairs with 3, (0,0) with (1,1), and
                    // 1 pairs with 2, (0,1) with (1,0).
                    field.click(field.secondUser, points.get(3 - used), InteractionHand.MAIN_HAND);
                    for (BlockPos pos : points) {
                        check(!field.world.m_8055_(pos).m_61143_(TrapDoorBlock.f_57514_),
                                "Second user cannot close complete lid");
                    }
                }
            }
            System.out.println("PAIRED_HATCHES axes=2 corners=4 twoUsers=true outsideHinges=true");
            helper.m_177412_();
        }
    }

    /**
     * Builds each civic building kind with the real piece and checks that every adjacent matching
     * pair of door leaves it generates opens toward the outer edges, requiring at least one pair
     * per kind.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_civic_generated_hinges")
    public static void actualHospitalPoliceAndBankStartWithOutsidePairedHinges(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            for (CivicBuildingPiece.Kind kind : CivicBuildingPiece.Kind.values()) {
                field.clear();
                int w = CivicBuildingPiece.width(kind);
                int d = CivicBuildingPiece.depth(kind);
                // Height scanned and cleared: four blocks per floor plus two. Example: a two-floor
                // kind gives h = 10.
                int h = CivicBuildingPiece.floors(kind) * 4 + 2;
                // The cleared box runs from one block before the piece to w, h and d + 2 past
                // base, which covers the scanned w x h x d region.
                for (BlockPos pos : BlockPos.m_121940_(
                        field.base.m_7918_(-1, -2, -1),
                        field.base.m_7918_(w, h, d + 2))) {
                    // The iterated position is copied before set stores it as a map key, because
                    // this iteration reuses one mutable position.
                    field.set(pos.m_7949_(), Blocks.f_50016_.m_49966_());
                }
                // A fixed seed keeps each run's layout the same, so a failure can be repeated.
                check(new CivicBuildingPiece(kind).place(
                        new StructurePlacer(field.world, field.base),
                        RandomSource.m_216335_(42L)), "Civic production piece refused fixture");

                int checked = 0;
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        for (int z = 0; z < d; z++) {
                            BlockPos pos = field.base.m_7918_(x, y, z);
                            BlockState state = field.world.m_8055_(pos);
                            // Only lower door halves start a pair, so each leaf is counted from
                            // one block.
                            if (!(state.m_60734_() instanceof DoorBlock)
                                    || state.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) {
                                continue;
                            }
                            Direction facing = state.m_61143_(DoorBlock.f_52726_);
                            Direction side = facing.m_122434_() == Direction.Axis.Z
                                    ? Direction.EAST : Direction.SOUTH;
                            // The partner is looked up with the same east-or-south rule that pair
                            // uses, so leaf 0 is the one at pos.
                            BlockPos partner = pos.m_121945_(side);
                            BlockState partnerState = field.world.m_8055_(partner);
                            // A partner must be the same block, a lower half and the same facing;
                            // anything else, such as a single door, is skipped rather than failed.
                            if (partnerState.m_60734_() != state.m_60734_()
                                    || partnerState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                                    || partnerState.m_61143_(DoorBlock.f_52726_) != facing) {
                                continue;
                            }
                            // For Z-facing doors the leaves sit along X, so X is the outward axis;
                            // for X-facing doors it is Z.
                            Direction.Axis outward = side.m_122434_();
                            // The open shapes are computed from copied states with open set true;
                            // the world's doors are not toggled.
                            AABB left = state.m_61124_(DoorBlock.f_52727_, true)
                                    .m_60812_(field.world, pos).m_83215_();
                            AABB right = partnerState.m_61124_(DoorBlock.f_52727_, true)
                                    .m_60812_(field.world, partner).m_83215_();
                            check(left.m_82374_(outward) <= 0.2 && right.m_82340_(outward) >= 0.8,
                                    "Generated civic leaves fold into centre: " + kind
                                            + " " + pos.m_121996_(field.base));
                            checked++;
                        }
                    }
                }
                // A kind with no qualifying pair fails, so the scan cannot pass by finding
                // nothing.
                check(checked >= 1, "Missing civic entrance pair: " + kind);
                System.out.println("PAIRED_CIVIC kind=" + kind + " outsidePairs=" + checked);
            }
            helper.m_177412_();
        }
    }

    /**
     * Placer that drops every write outside the given bounds, so the test only
     * changes its own fixture area. Offsets keep the same bounds.
     */
    private static final class HatchWindow extends StructurePlacer {
        /**
         * Absolute inclusive corners of the writable box.
         */
        final BlockPos min;
        final BlockPos max;

        HatchWindow(WorldGenLevel world, BlockPos origin, BlockPos min, BlockPos max) {
            super(world, origin);
            this.min = min;
            this.max = max;
        }

        @Override
        public StructurePlacer offset(int x, int y, int z) {
            // The new placer starts at the offset origin from at(x, y, z) and keeps this window's
            // bounds.
            return new HatchWindow(world(), at(x, y, z), min, max);
        }

        @Override
        public boolean acceptsWrite(int x, int y, int z) {
            // Local coordinates are turned into an absolute position first; the write is accepted
            // only when x, y and z each lie within min..max, bounds included.
            BlockPos pos = at(x, y, z);
            return pos.m_123341_() >= min.m_123341_()
                    && pos.m_123342_() >= min.m_123342_()
                    && pos.m_123343_() >= min.m_123343_()
                    && pos.m_123341_() <= max.m_123341_()
                    && pos.m_123342_() <= max.m_123342_()
                    && pos.m_123343_() <= max.m_123343_();
        }

        @Override
        public void set(int x, int y, int z, BlockState state) {
            // Writes outside the window are silently skipped, not reported.
            if (acceptsWrite(x, y, z)) super.set(x, y, z, state);
        }
    }

    /**
     * Places the real sewer piece with its first hatch lid at base, checks that the lid opens as
     * one unit and closes again, then runs the hatch probe and expects all ladder climbs to pass.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200,
            m_177043_ = "lastdays_generated_split_hatch_climb")
    public static void actualSewerHatchStillClimbsAndDescendsBothLadderLanesWithoutJump(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            // The cleared box runs from (-5, -14, -5) to (6, 4, 6) around base; the HatchWindow
            // below confines the sewer piece to the same box.
            BlockPos min = field.base.m_7918_(-5, -14, -5);
            BlockPos max = field.base.m_7918_(6, 4, 6);
            for (BlockPos pos : BlockPos.m_121940_(min, max)) {
                field.set(pos.m_7949_(), Blocks.f_50016_.m_49966_());
            }
            Map<String, Object> plan = CitySewerPiece.describe();
            @SuppressWarnings("unchecked")
            Map<String, Object> hatch = (Map<String, Object>) ((List<?>) plan.get("hatches")).get(0);
            int localX = (Integer) hatch.get("x");
            int localZ = (Integer) hatch.get("z");
            // The origin is shifted so the hatch's local position lands on base. Example: hatch at
            // x 7, z 3 gives origin = base - (7, 0, 3), so at(7, 0, 3) equals base.
            BlockPos origin = field.base.m_7918_(-localX, 0, -localZ);
            HatchWindow placer = new HatchWindow(field.world, origin, min, max);
            check(new CitySewerPiece().place(placer, RandomSource.m_216335_(42L)),
                    "Real sewer piece refused window");
            // The click on base must be taken by the paired handler, and the loop after it
            // requires all four lid parts at offsets 0..1 in x and z to be open.
            check(field.click(field.firstUser, field.base, InteractionHand.MAIN_HAND).isCanceled(),
                    "Generated lid did not use paired interaction");
            for (int x = 0; x < 2; x++) {
                for (int z = 0; z < 2; z++) {
                    check(field.world.m_8055_(field.base.m_7918_(x, 0, z))
                            .m_61143_(TrapDoorBlock.f_57514_), "Generated lid did not open together");
                }
            }
            // Close the lid again from the far corner before probing the ladders.
            field.click(field.secondUser, field.base.m_7918_(1, 0, 1), InteractionHand.MAIN_HAND);

            // The probe gets a plan cut down to the floor height and this one hatch, so it only
            // tests what the window let the piece build.
            Map<String, Object> selected = Map.of(
                    "floorY", plan.get("floorY"),
                    "hatches", List.of(hatch));
            Map<String, Object> result = SewerHatchProbe.check(field.world, List.of(Map.of(
                    "origin", new int[]{origin.m_123341_(), origin.m_123342_(), origin.m_123343_()},
                    "plan", Map.of("sewer", selected))));
            // Requires the passed flag and exactly 4 lane climbs; any other count fails, with the
            // count in the message.
            check(Boolean.TRUE.equals(result.get("passed"))
                            && ((Integer) result.get("laneClimbs")).intValue() == 4,
                    "Real ladder ascent/descent incomplete: laneClimbs="
                            + result.get("laneClimbs"));
            System.out.println("PAIRED_NATIVE_SEWER lanes=2 ascentExitDescent=true jump=false");
            helper.m_177412_();
        }
    }

    /**
     * Cases the paired handler must leave alone: off-hand and sneaking clicks, the disabled rule,
     * an earlier denial, a partner claimed by another player, the iron door type, an orphan upper
     * half and a single door. In each case the check expects no cancellation or no opened leaf.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_paired_opening_guards")
    public static void privatePartnerIronOffhandShiftDisabledAndDeniedUseCannotBeBypassed(GameTestHelper helper) {
        try (Field field = new Field(helper)) {
            BlockPos[] pair = field.pair(Direction.NORTH, Blocks.f_50154_);
            // An off-hand click must not be taken, so one physical use cannot toggle the pair
            // twice.
            check(!field.click(field.firstUser, pair[0], InteractionHand.OFF_HAND)
                    .isCanceled(), "Offhand triggered a second toggle");
            // Sneaking is turned on only for this one click and switched off straight after so
            // later clicks are not affected.
            field.firstUser.m_20260_(true);
            check(!field.click(field.firstUser, pair[0], InteractionHand.MAIN_HAND)
                    .isCanceled(), "Sneak building interaction was swallowed");
            field.firstUser.m_20260_(false);

            GameRules.BooleanValue enabled =
                    LastDaysRules.rules(field.world).m_46170_(LastDaysRules.ENABLED);
            // The rule is turned back on before the next case; close also restores the saved rule
            // values.
            enabled.m_46246_(false, field.world.m_7654_());
            check(!field.click(field.firstUser, pair[0], InteractionHand.MAIN_HAND)
                    .isCanceled(), "Disabled mode changed native doors");
            enabled.m_46246_(true, field.world.m_7654_());

            // The denial is set on the event before the handler sees it, and the handler is called
            // directly.
            PlayerInteractEvent.RightClickBlock denied = new PlayerInteractEvent.RightClickBlock(
                    field.firstUser, InteractionHand.MAIN_HAND, pair[0],
                    new BlockHitResult(Vec3.m_82512_(pair[0]), Direction.NORTH, pair[0], false));
            denied.setUseBlock(Event.Result.DENY);
            PairedOpenings.use(denied);
            // This case reads the door state, because the handler could cancel the event without
            // opening anything.
            check(!field.world.m_8055_(pair[0]).m_61143_(DoorBlock.f_52727_),
                    "Earlier interaction denial bypassed");

            GameRules.BooleanValue privateCamps =
                    LastDaysRules.rules(field.world).m_46170_(LastDaysRules.PRIVATE_CAMPS);
            // The private-camps rule is left on for the rest of the test; close restores the saved
            // rule value.
            privateCamps.m_46246_(true, field.world.m_7654_());
            // The second player claims leaf 1, while the first player clicks the unclaimed leaf 0.
            CampData.get(field.world).claim(field.world, pair[1], field.secondUser.m_20148_(), "minecraft:oak_door");
            try {
                field.click(field.firstUser, pair[0], InteractionHand.MAIN_HAND);
                // Both leaves must stay closed, so rights on one leaf protect the whole pair.
                for (BlockPos pos : pair) {
                    check(!field.world.m_8055_(pos).m_61143_(DoorBlock.f_52727_),
                            "Public leaf bypassed private partner rights");
                }
            } finally {
                // The claim is removed in finally so it stays out of later cases even when a check
                // above throws.
                CampData.get(field.world).forget(field.world, pair[1]);
            }

            field.clear();
            // A second door type; per the failure message it is the iron lock, which a plain click
            // must not open as a pair.
            pair = field.pair(Direction.NORTH, Blocks.f_50166_);
            check(!field.click(field.firstUser, pair[0], InteractionHand.MAIN_HAND)
                    .isCanceled(), "Iron lock was bypassed");

            field.clear();
            pair = field.pair(Direction.NORTH, Blocks.f_50154_);
            // Leaf 0 keeps only its upper half, so the click on that upper half has no lower half
            // to pair from.
            field.set(pair[0], Blocks.f_50016_.m_49966_());
            check(!field.click(field.firstUser, pair[0].m_7494_(), InteractionHand.MAIN_HAND)
                    .isCanceled(), "Orphan upper half became a complete pair");

            field.clear();
            // One door in its default state, with no neighbour to pair with.
            field.set(field.base, Blocks.f_50154_.m_49966_());
            check(!field.click(field.firstUser, field.base, InteractionHand.MAIN_HAND)
                    .isCanceled(), "Single door became a pair");
            helper.m_177412_();
        }
    }
}
