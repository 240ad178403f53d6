/*
 * Game tests that place the mod's storage furniture in open air at fixed heights (210 to 240) and
 * check that outline rays, collision queries, use packets and player movement follow the
 * furniture's actual shapes. Each test records the state of every cell in a box around its
 * placement point, clears those cells and runs its checks through check, which stops at the first
 * failed check. A finally block then writes the recorded states back, so the world is restored
 * whether the test passes or fails. The packet test also gives a fake player a NativeListener and
 * saves and restores the game rules and a camp claim. Tests share no state; each builds its own
 * fixture from the same relative point.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.StorageGeometry;
import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class StorageGeometryGameTests {
    /**
     * A false value throws IllegalStateException with the message, failing the running test at
     * that check; true returns with no effect.
     */
    private static void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_actual_storage_shapes")
    public static void bagBodyAndTallFridgeHaveActualOutlineAndCollisionInEveryFacing(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos point = h.m_177449_(new BlockPos(514, 2, 2));
        // Only the horizontal coordinates of the relative point are kept; the height is fixed at
        // 210 so the fixture sits above the test structure.
        BlockPos at = new BlockPos(point.m_123341_(), 210, point.m_123343_());
        HashMap<BlockPos, BlockState> before = new HashMap<>();
        // Each cell's prior state is stored before it is overwritten, so the finally block can
        // rebuild the area exactly.
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-3, -1, -3), at.m_7918_(3, 3, 3))) {
            before.put(p.m_7949_(), world.m_8055_(p));
            world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
        }
        // The try begins after clearing, so the restore runs even if a registry lookup or a check
        // throws.
        try {
            Block bag = LDBlocks.BLOCKS_BY_NAME.get("block_suitcase").get();
            Block fridge = LDBlocks.BLOCKS_BY_NAME.get("block_fridge").get();
            // All four horizontal facings are tested because FACING rotates the shapes, and a
            // profile can be right in one direction and wrong in another.
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                world.m_7731_(at, bag.m_49966_().m_61124_(StorageBlock.FACING, facing), 2);
                // A vertical outline ray through the cell's centre column, from 2.0 above the base
                // to 0.5 below it, must stop on the bag within 0.002 of height 0.60; a generic
                // cube 0.75 high would stop it 0.15 higher and fail.
                BlockHitResult top = world.m_45547_(new ClipContext(Vec3.m_82528_(at).m_82520_(0.5, 2.0, 0.5),
                        Vec3.m_82528_(at).m_82520_(0.5, -0.5, 0.5), ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, null));
                check(top.m_6662_() == HitResult.Type.BLOCK && top.m_82425_().equals(at)
                                && Math.abs(top.m_82450_().f_82480_ - at.m_123342_() - 0.60) < 0.002,
                        "Bag outline still uses generic .75-high cube or misses actual body: " + facing + " " + top.m_82450_());
                // The box from 0.8 to 1.6 above the base, over the centre, must come back free, so
                // no collision extends above the bag body.
                check(world.m_45772_(new AABB(at.m_123341_() + .3, at.m_123342_() + .8, at.m_123343_() + .3,
                                at.m_123341_() + .7, at.m_123342_() + 1.6, at.m_123343_() + .7)),
                        "Invisible collision remains above bag body");
                // The box from 0.3 to 0.55 lies inside the visible body and must be reported as
                // occupied.
                check(!world.m_45772_(new AABB(at.m_123341_() + .3, at.m_123342_() + .3, at.m_123343_() + .3,
                        at.m_123341_() + .7, at.m_123342_() + .55, at.m_123343_() + .7)),
                        "Player/body can pass through visible suitcase");
                world.m_7731_(at, fridge.m_49966_().m_61124_(StorageBlock.FACING, facing), 2);
                // A horizontal outline ray at 1.25 above the base, running along z from 2 before
                // the cell to 2 past it, must select the fridge at its root position, so the upper
                // part belongs to that cell's outline.
                BlockHitResult upper = world.m_45547_(new ClipContext(Vec3.m_82528_(at).m_82520_(0.5, 1.25, -2.0),
                        Vec3.m_82528_(at).m_82520_(0.5, 1.25, 2.0), ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, null));
                check(upper.m_6662_() == HitResult.Type.BLOCK && upper.m_82425_().equals(at),
                        "Upper fridge cannot be selected: " + facing);
                // The box from 1.2 to 1.4 above the base must be occupied, so the tall fridge also
                // collides above its first block.
                check(!world.m_45772_(new AABB(at.m_123341_() + .2, at.m_123342_() + 1.2, at.m_123343_() + .2,
                                at.m_123341_() + .8, at.m_123342_() + 1.4, at.m_123343_() + .8)),
                        "Tall visible fridge has no upper collision");
            }
            // StorageGeometry.blocks() must hold exactly 19 entries; a profile added or removed
            // has to be matched here and in the printed summary.
            check(StorageGeometry.blocks().size() == 19, "Animated storage coverage incomplete");
            System.out.println("STORAGE_NATIVE_SHAPES bagBodyTop=.6 noInvisibleCube=true "
                    + "fridgeUpper=1.25 facings=4 profiles=19");
            // This line runs only after every check has passed. The finally block runs after it.
            h.m_177412_();
        } finally {
            before.forEach((pos, saved) -> world.m_7731_(pos, saved, 2));
        }
    }

    // Packet listener that drops all outgoing packets so a fake player can use the real server handler.
    private static final class NativeListener extends ServerGamePacketListenerImpl {
        /**
         * The handler is built on the player's own server with a new serverbound Connection.
         * Incoming packets take the real handling path, and the two send overrides discard
         * anything sent back.
         */
        NativeListener(ServerPlayer player) {
            super(player.m_284548_().m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
        }
        @Override public void m_9829_(Packet<?> packet) { }
        @Override public void m_243119_(Packet<?> packet, PacketSendListener listener) { }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_native_overhang_use")
    public static void realUsePacketOpensTallSurfaceAndRetainsPrivateAndOcclusionChecks(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos p = h.m_177449_(new BlockPos(514, 2, 2));
        BlockPos at = new BlockPos(p.m_123341_(), 215, p.m_123343_());
        // The rules are copied before the COOP preset and the private-camp flag are applied, and
        // the finally block writes the copy back.
        GameRules oldRules = LastDaysRules.rules(world).m_46202_();
        HashMap<BlockPos, BlockState> before = new HashMap<>();
        // A random profile id keeps this player separate from the camp owner, which is also
        // random.
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "OverhangPacketUser"));
        player.m_143403_(GameType.SURVIVAL);
        // With this handler installed, packets can be passed to the fake player's f_8906_ as if
        // they came from a client.
        player.f_8906_ = new NativeListener(player);
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // The cleared box reaches 5 above the base, which takes in the tall shelf and the eye
            // position above it.
            for (BlockPos cell : BlockPos.m_121940_(at.m_7918_(-4, -1, -4), at.m_7918_(4, 5, 4))) {
                before.put(cell.m_7949_(), world.m_8055_(cell));
                world.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
            }
            BlockState state = LDBlocks.BLOCKS_BY_NAME.get("block_shelving").get().m_49966_();
            world.m_7731_(at, state, 2);
            // Keeps the outline box with the greatest maximum y; orElseThrow fails the test if the
            // shape has no boxes.
            AABB top = state.m_60808_(world, at).m_83299_().stream()
                    .max(Comparator.comparingDouble(b -> b.f_82292_)).orElseThrow();
            // point is the centre of that top box's upper face, in world coordinates.
            Vec3 point = Vec3.m_82528_(at).m_82520_((top.f_82288_ + top.f_82291_) / 2.0, top.f_82292_,
                    (top.f_82290_ + top.f_82293_) / 2.0);
            Vec3 from = point.m_82520_(0, .7, 0);
            // The feet are placed at from minus the eye height, so the eye sits exactly at from,
            // 0.7 above the surface.
            player.m_6034_(from.f_82479_, from.f_82480_ - player.m_20192_(), from.f_82481_);
            BlockHitResult hit = world.m_45547_(new ClipContext(from, point.m_82520_(0, -.1, 0),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            // The hit must be more than 2.0 above the base, so the surface lies outside the root
            // cell while the hit still names the root position.
            check(hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(at)
                    && hit.m_82450_().f_82480_ - at.m_123342_() > 2.0, "Fixture lacks actual outside-cell shelf surface");
            // Each of the four packets carries its own number, 0 to 3, in the same argument.
            player.f_8906_.m_6371_(new ServerboundUseItemOnPacket(
                    InteractionHand.MAIN_HAND, hit, 0));
            check(player.f_36096_ instanceof StorageBlockMenu,
                    "Native server rejected the real visible tall-shelf surface");
            // Closes the storage menu, so the later checks can expect f_36096_ to be back to
            // f_36095_.
            player.m_6915_();
            // The blocker fills the cell containing the point 0.6 above the surface, on the
            // vertical line between the eye and the shelf top.
            BlockPos wall = BlockPos.m_274446_(from.m_82520_(0, -.1, 0));
            world.m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
            player.f_8906_.m_6371_(new ServerboundUseItemOnPacket(
                    InteractionHand.MAIN_HAND, hit, 1));
            // The hit is unchanged, so the only thing that differs is the block between the eye
            // and the surface. The use must be refused.
            check(player.f_36096_ == player.f_36095_,
                    "Overhang packet opened loot through intervening terrain");
            // The blocker is removed before ownership is tested, so the next refusal can come only
            // from the camp claim.
            world.m_7731_(wall, Blocks.f_50016_.m_49966_(), 2);
            // Private camps are turned on and the shelf is claimed for an unrelated random owner.
            // The player's use must then be refused.
            LastDaysRules.rules(world).m_46170_(LastDaysRules.PRIVATE_CAMPS)
                    .m_46246_(true, world.m_7654_());
            CampData.get(world).claim(world, at, UUID.randomUUID(), "lastdays:block_shelving");
            player.f_8906_.m_6371_(new ServerboundUseItemOnPacket(
                    InteractionHand.MAIN_HAND, hit, 2));
            check(player.f_36096_ == player.f_36095_,
                    "Tall-surface use bypassed camp ownership");
            // The claim is dropped so the forged packet can fail only because of its location.
            CampData.get(world).forget(world, at);
            // The forged hit names the real shelf position, but its location is a full block above
            // the true surface, in empty air.
            BlockHitResult forged = new BlockHitResult(point.m_82520_(0, 1, 0), Direction.DOWN, at, false);
            player.f_8906_.m_6371_(new ServerboundUseItemOnPacket(
                    InteractionHand.MAIN_HAND, forged, 3));
            check(player.f_36096_ == player.f_36095_, "Forged empty-space surface was accepted");
            System.out.println("STORAGE_NATIVE_PACKET tallShelfTop=" + (hit.m_82450_().f_82480_ - at.m_123342_())
                    + " open=true occlusion=true private=true forgedRejected=true");
            h.m_177412_();
        } finally {
            // Cleanup closes the menu, drops the claim, restores the blocks and then the rules.
            // forget is called again because a check that fails before the earlier call leaves the
            // claim in place.
            player.m_6915_();
            CampData.get(world).forget(world, at);
            before.forEach((pos, saved) -> world.m_7731_(pos, saved, 2));
            LastDaysRules.rules(world).m_46176_(oldRules, world.m_7654_());
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_storage_raycast_guards")
    public static void ordinaryTerrainHitAndUnloadedChunksRemainAuthoritative(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos p = h.m_177449_(new BlockPos(514, 2, 2));
        BlockPos at = new BlockPos(p.m_123341_(), 220, p.m_123343_());
        HashMap<BlockPos, BlockState> before = new HashMap<>();
        try {
            // The z range reaches 4 before the cell, which covers the ray's start 3 before it.
            for (BlockPos cell : BlockPos.m_121940_(at.m_7918_(-2, -1, -4), at.m_7918_(2, 3, 2))) {
                before.put(cell.m_7949_(), world.m_8055_(cell));
                world.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
            }
            world.m_7731_(at, LDBlocks.BLOCKS_BY_NAME.get("block_fridge").get().m_49966_(), 2);
            // The wall is placed next to the fridge, in a different cell.
            BlockPos wall = at.m_122012_().m_7494_();
            world.m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
            // The ray runs along z at 1.25 above the base using collider shapes. The first block
            // it hits must be the wall, not the furniture.
            BlockHitResult hit = world.m_45547_(new ClipContext(Vec3.m_82528_(at).m_82520_(.5, 1.25, -3),
                    Vec3.m_82528_(at).m_82520_(.5, 1.25, 2), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, null));
            check(hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(wall),
                    "Furniture ray override ignored a closer ordinary wall");
            // Chunks are counted before and after the call; a count that rises means the
            // refinement loaded terrain.
            int chunks = world.m_7726_().m_8482_();
            Vec3 far = new Vec3(1_000_000, 220, 1_000_000);
            // The ray lies at a coordinate of one million on x and z. refine must return this same
            // miss object (compared with ==) and load no chunk.
            BlockHitResult miss = BlockHitResult.m_82426_(far.m_82520_(6, 0, 0), Direction.EAST,
                    BlockPos.m_274446_(far.m_82520_(6, 0, 0)));
            check(StorageRaycast.refine(miss, world, new ClipContext(far, far.m_82520_(6, 0, 0),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, null)) == miss
                            && world.m_7726_().m_8482_() == chunks,
                    "Overhang refinement generated remote terrain");
            h.m_177412_();
        } finally {
            before.forEach((cell, saved) -> world.m_7731_(cell, saved, 2));
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_shelf_upper_collision")
    public static void upperShelfBeamCannotBeEnteredAboveItsOwningCell(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos p = h.m_177449_(new BlockPos(514, 2, 2));
        BlockPos at = new BlockPos(p.m_123341_(), 240, p.m_123343_());
        HashMap<BlockPos, BlockState> before = new HashMap<>();
        for (BlockPos cell : BlockPos.m_121940_(at.m_7918_(-4, -1, -4), at.m_7918_(4, 5, 4))) {
            before.put(cell.m_7949_(), world.m_8055_(cell));
            world.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
        }
        try {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockState state = LDBlocks.BLOCKS_BY_NAME.get("block_shelving").get().m_49966_()
                        .m_61124_(StorageBlock.FACING, facing);
                world.m_7731_(at, state, 2);
                AABB box = state.m_60812_(world, at).m_83299_().stream()
                        .max(Comparator.comparingDouble(b -> b.f_82292_)).orElseThrow();
                // The top collision box must reach above 2.4, so the probe below really tests a
                // part that lies above the root cell.
                check(box.f_82292_ > 2.4, "Fixture lost its actual tall shelf");
                double x = at.m_123341_() + (box.f_82288_ + box.f_82291_) / 2.0;
                double z = at.m_123343_() + (box.f_82290_ + box.f_82293_) / 2.0;
                // For a shelf 2.5 tall the probe sits at the root height plus 2.49. That point is
                // two cells above the root, so it can be occupied only by collision from the root
                // block's shape.
                double y = at.m_123342_() + box.f_82292_ - 0.01;
                // The probe is a cube 0.01 across, centred under the top face of the highest box.
                check(!world.m_45772_(new AABB(x - .005, y - .005, z - .005,
                        x + .005, y + .005, z + .005)), "Native collision misses visible upper shelf beam: "
                        + facing + " rootY=" + at.m_123342_() + " beamY=" + y);
            }
            System.out.println("STORAGE_UPPER_COLLISION shelfHeight=2.5 facings=4 noPassThrough=true");
            h.m_177412_();
        } finally {
            before.forEach((cell, saved) -> world.m_7731_(cell, saved, 2));
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200, m_177043_ = "lastdays_all_storage_part_collisions")
    public static void everySourcePartHasNativeCollisionWithoutFillingModelGaps(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos p = h.m_177449_(new BlockPos(514, 2, 2));
        BlockPos at = new BlockPos(p.m_123341_(), 240, p.m_123343_());
        HashMap<BlockPos, BlockState> before = new HashMap<>();
        int checked = 0;
        for (BlockPos cell : BlockPos.m_121940_(at.m_7918_(-4, -1, -4), at.m_7918_(4, 5, 4))) {
            before.put(cell.m_7949_(), world.m_8055_(cell));
            world.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
        }
        try {
            // TreeSet sorts the ids, so profiles are checked in a fixed order and the same first
            // failure comes up on every run.
            for (String id : new TreeSet<>(StorageGeometry.blocks())) for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockState state = LDBlocks.BLOCKS_BY_NAME.get(id).get().m_49966_()
                        .m_61124_(StorageBlock.FACING, facing);
                world.m_7731_(at, state, 2);
                // Every collision box of every profile and facing gets one probe at its centre.
                for (AABB box : state.m_60812_(world, at).m_83299_()) {
                    double x = at.m_123341_() + (box.f_82288_ + box.f_82291_) / 2.0;
                    double y = at.m_123342_() + (box.f_82289_ + box.f_82292_) / 2.0;
                    double z = at.m_123343_() + (box.f_82290_ + box.f_82293_) / 2.0;
                    // The half-extent is the smaller of 0.002 and a quarter of the box's size. A
                    // box 0.5 wide gets 0.002, and a box 0.004 wide gets 0.001, so the probe spans
                    // at most half the box and stays inside it.
                    double ex = Math.min(.002, (box.f_82291_ - box.f_82288_) / 4.0);
                    double ey = Math.min(.002, (box.f_82292_ - box.f_82289_) / 4.0);
                    double ez = Math.min(.002, (box.f_82293_ - box.f_82290_) / 4.0);
                    check(!world.m_45772_(new AABB(x - ex, y - ey, z - ez, x + ex, y + ey, z + ez)),
                            "Native traversal misses rendered part: " + id + " " + facing + " box=" + box);
                    // checked counts the probed boxes for the printed summary.
                    checked++;
                }
            }
            world.m_7731_(at, LDBlocks.BLOCKS_BY_NAME.get("block_table").get().m_49966_(),
                    2);
            // The box between the table legs, 0.35 to 0.65 across and 0.30 to 0.80 high, must be
            // free. Collision must follow the model's parts, not fill its bounds.
            check(world.m_45772_(new AABB(at.m_123341_() + .35, at.m_123342_() + .30, at.m_123343_() + .35,
                    at.m_123341_() + .65, at.m_123342_() + .80, at.m_123343_() + .65)),
                    "Furniture refinement filled the empty space between table legs");
            int chunks = world.m_7726_().m_8482_();
            AABB far = new AABB(1_000_000, 240, 1_000_000, 1_000_001, 242, 1_000_001);
            // With an empty starting list, a null entity and a box one million out, include must
            // yield no shapes and leave the chunk count unchanged.
            check(!StorageCollision.include(List.of(), world, null, far).iterator().hasNext()
                    && world.m_7726_().m_8482_() == chunks,
                    "Extra collision lookup loaded remote terrain");
            System.out.println("STORAGE_PART_COLLISIONS profiles=19 facings=4 sampledParts="
                    + checked + " tableGap=true noChunkPromotion=true");
            h.m_177412_();
        } finally {
            before.forEach((cell, saved) -> world.m_7731_(cell, saved, 2));
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200, m_177043_ = "lastdays_native_player_upper_shelf")
    public static void nativePlayerIsStoppedByUpperBeamsAndStaysStandingOnTop(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        BlockPos p = h.m_177449_(new BlockPos(514, 2, 2));
        BlockPos at = new BlockPos(p.m_123341_(), 240, p.m_123343_());
        HashMap<BlockPos, BlockState> before = new HashMap<>();
        FakePlayer player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "UpperShelfWalker"));
        player.m_143403_(GameType.SURVIVAL);
        for (BlockPos cell : BlockPos.m_121940_(at.m_7918_(-5, -1, -5), at.m_7918_(5, 6, 5))) {
            before.put(cell.m_7949_(), world.m_8055_(cell));
            world.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
        }
        try {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockState state = LDBlocks.BLOCKS_BY_NAME.get("block_shelving").get().m_49966_()
                        .m_61124_(StorageBlock.FACING, facing);
                world.m_7731_(at, state, 2);
                // The shape is offset by the root coordinates, so its boxes, bounds and the player
                // positions below share world coordinates.
                VoxelShape shape = state.m_60812_(world, at).m_83216_(at.m_123341_(), at.m_123342_(),
                        at.m_123343_());
                AABB top = shape.m_83299_().stream().max(Comparator.comparingDouble(b -> b.f_82292_)).orElseThrow();
                double z = (top.f_82290_ + top.f_82293_) / 2.0;
                // The walk starts one block before the shape's minimum x. travel is the shape's
                // x-size plus 2, so an unblocked move would end one block past the far side.
                double start = shape.m_83215_().f_82288_ - 1.0;
                double travel = shape.m_83215_().m_82362_() + 2.0;
                // The feet are placed at 2.4 above the base, so a beam at the top of a 2.5 shelf
                // lies in the player's path.
                player.m_6034_(start, at.m_123342_() + 2.4, z);
                player.m_6853_(false);
                player.m_20256_(Vec3.f_82478_);
                // expected is the distance the shape alone lets the player's box travel along X.
                // It must fall at least 0.1 short of travel, so the path really crosses a beam.
                double expected = shape.m_83259_(Direction.Axis.X,
                        player.m_20191_(), travel);
                check(expected < travel - 0.1, "Fixture does not cross an actual upper beam");
                player.m_6478_(MoverType.SELF, new Vec3(travel, 0, 0));
                // The real move must end within 1e-5 of start plus expected, matching the result
                // from the shape alone.
                check(Math.abs(player.m_20185_() - (start + expected)) < 1.0e-5,
                        "Native Player.move passed through upper shelf: " + facing);
                // The player is centred over the top box at 3.5 above the base and moved down 2.0.
                // The 2.5 top should stop the player after 1.0.
                player.m_6034_((top.f_82288_ + top.f_82291_) / 2.0, at.m_123342_() + 3.5, z);
                player.m_6853_(false);
                player.m_6478_(MoverType.SELF, new Vec3(0, -2.0, 0));
                // Each check runs before the next 0.08 downward step. It covers the landing and
                // the first eleven steps, and each time requires feet at 2.5 and the player on the
                // ground.
                for (int tick = 0; tick < 12; tick++) {
                    check(Math.abs(player.m_20186_() - (at.m_123342_() + 2.5)) < 1.0e-5 && player.m_20096_(),
                            "Player sinks through shelf after landing: " + facing + " tick=" + tick
                                    + " y=" + player.m_20186_());
                    player.m_6478_(MoverType.SELF, new Vec3(0, -0.08, 0));
                }
            }
            System.out.println("STORAGE_NATIVE_PLAYER facings=4 upperHorizontalBlock=true "
                    + "landing=2.5 stableGravitySteps=12");
            h.m_177412_();
        } finally {
            before.forEach((cell, saved) -> world.m_7731_(cell, saved, 2));
        }
    }
}
