/*
 * Turns a right-click on one leaf of a double door, or on one hatch of an isolated 2x2 trap-door
 * square, into a single grouped toggle. The use handler asks doors for a left-to-right pair of
 * lower halves, falling back to hatches for four positions, and cancels the vanilla handling once
 * either returns a group. On the server it checks reach and per-block permissions, takes one
 * shared open state from the clicked block, and re-orients each member by its index in the group
 * before toggling it.
 */
package com.torvatia.lastdays.gameplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Presents a pair of doors or a 2x2 block of trap doors as one opening.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class PairedOpenings {
    private PairedOpenings() {}

    /**
     * Slot parity picks the hinge, flipped for north and east. For example, NORTH gives LEFT for
     * slot 0 and RIGHT for slot 1, while SOUTH gives RIGHT then LEFT, so the two slots always get
     * opposite hinges.
     */
    public static DoorHingeSide hinge(Direction facing, int slot) {
        boolean clockwise = facing == Direction.NORTH || facing == Direction.EAST;
        return clockwise == ((slot % 2) == 0) ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT;
    }

    public static Direction hatchFacing(int slot) {
        return slot == 0 ? Direction.EAST : Direction.WEST;
    }

    /** Resolve lower-half use and upper-half use to the same pair. */
    private static List<BlockPos> doors(Level world, BlockPos target, BlockState clicked) {
        // Only door blocks passing the f_278463_ check can pair; anything else yields an empty
        // list so use falls through to hatches.
        if (!(clicked.m_60734_() instanceof DoorBlock head) || !head.m_278711_().f_278463_()) return List.of();
        // Clicking the upper half steps down, so both halves resolve to the same LOWER position.
        BlockPos feet = clicked.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
            ? target.m_7495_() : target;
        BlockState lower = world.m_8055_(feet);
        if (!lower.m_60713_(head) || lower.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) return List.of();

        Direction facing = clicked.m_61143_(DoorBlock.f_52726_);
        // The side step runs across the doorway and fixes the left-to-right order of the returned
        // pair.
        Direction sideStep = facing.m_122434_() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
        // A clicked hinge equal to slot 0's hinge means the partner is looked for along the side
        // step first.
        Direction leftStep = clicked.m_61143_(DoorBlock.f_52728_) == hinge(facing, 0) ? sideStep : sideStep.m_122424_();
        // Probe the neighbour on the hinge's preferred side first, then the other.
        for (Direction step : new Direction[]{leftStep, leftStep.m_122424_()}) {
            BlockPos other = feet.m_121945_(step);
            if (!world.m_46805_(other) || !world.m_46805_(other.m_7494_())) continue;
            BlockState candidate = world.m_8055_(other);
            if (candidate.m_60734_() != head || candidate.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                    || candidate.m_61143_(DoorBlock.f_52726_) != facing) continue;
            // Opposite hinge sides mark a pair; matching ones only count when
            // no further door continues the row at either end.
            BlockPos left = step == sideStep ? feet : other;
            // left is whichever door comes first along the side step, so the order is the same
            // whichever leaf was clicked.
            BlockPos right = left.m_121945_(sideStep);
            if ((candidate.m_61143_(DoorBlock.f_52728_) != clicked.m_61143_(DoorBlock.f_52728_)
                    || !world.m_8055_(left.m_121945_(sideStep.m_122424_())).m_60713_(head)
                        && !world.m_8055_(right.m_121945_(sideStep)).m_60713_(head))
                    && world.m_8055_(left.m_7494_()).m_60713_(head) && world.m_8055_(right.m_7494_()).m_60713_(head))
                return List.of(left, right);
        }
        return List.of();
    }

    /** A 2x2 block of matching trap doors opens as one. */
    private static List<BlockPos> hatches(Level world, BlockPos target, BlockState clicked) {
        if (!(clicked.m_60734_() instanceof TrapDoorBlock) || !clicked.m_204336_(BlockTags.f_13102_)) return List.of();
        // Each of the four 2x2 squares containing the clicked hatch is tried, starting from the
        // corner one block west and north.
        for (int x = -1; x <= 0; x++) for (int z = -1; z <= 0; z++) {
            BlockPos first = target.m_7918_(x, 0, z);
            ArrayList<BlockPos> blockGroup = new ArrayList<>();
            boolean valid = true;
            for (int dx = 0; dx < 2 && valid; dx++) for (int dz = 0; dz < 2; dz++) {
                BlockPos pos = first.m_7918_(dx, 0, dz);
                // This break leaves only the inner loop; the valid test stops the outer one.
                if (!world.m_46805_(pos)) { valid = false; break; }
                BlockState s = world.m_8055_(pos);
                if (s.m_60734_() != clicked.m_60734_() || s.m_61143_(TrapDoorBlock.f_57515_)
                        != clicked.m_61143_(TrapDoorBlock.f_57515_)
                        || s.m_61143_(TrapDoorBlock.f_54117_).m_122434_()
                        != clicked.m_61143_(TrapDoorBlock.f_54117_).m_122434_()) { valid = false; }
                // Positions are added as (0,0), (0,1), (1,0), (1,1), so index 0 is always the
                // square's minimum corner.
                blockGroup.add(pos);
            }
            if (!valid) continue;
            // A matching trap door touching the square from outside rejects it, so larger hatch
            // fields are never grouped.
            for (BlockPos p : blockGroup) for (Direction d : Direction.Plane.HORIZONTAL)
                if (!blockGroup.contains(p.m_121945_(d)) && world.m_8055_(p.m_121945_(d)).m_60713_(clicked.m_60734_()))
                    valid = false;
            if (valid) return blockGroup;
        }
        return List.of();
    }

    /**
     * Lowest priority lets earlier listeners deny block use, which the first check honours.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level world = event.getLevel();
        BlockPos target = event.getPos();
        if (event.getUseBlock() == Event.Result.DENY
                || !LastDaysRules.enabled(world) || event.getHand() != InteractionHand.MAIN_HAND
                || player.m_6144_() || player.m_5833_() || !player.m_6084_() || ZombieRole.isZombie(player)) return;

        BlockState state = world.m_8055_(target);
        // Cancel vanilla handling so the whole group toggles together.
        boolean door = true;
        List<BlockPos> blocks = doors(world, target, state);
        if (blocks.isEmpty()) { door = false; blocks = hatches(world, target, state); }
        if (blocks.isEmpty()) return;

        event.setCanceled(true);
        // Both sides cancel so the client skips the vanilla toggle; only the server goes on to
        // change blocks.
        event.setCancellationResult(InteractionResult.m_19078_(world.f_46443_));
        if (world.f_46443_) return;
        // 36 is a squared distance, so the target must be within six blocks.
        if (player.m_20238_(Vec3.m_82512_(target)) > 36.0D || !world.m_7966_(player, target)) return;
        // One failing member aborts the whole toggle, so a group is never half changed.
        for (BlockPos pos : blocks) if (!world.m_7966_(player, pos)
                || !CampAccess.check(world, pos, player, CampAccess.Right.STORAGE)
                || ShelterService.lockedDoor(world, pos)) return;
        // Every member is set to the opposite of the clicked block's state, which also aligns a
        // mismatched pair.
        boolean open = !state.m_61143_(door ? DoorBlock.f_52727_ : TrapDoorBlock.f_57514_);
        for (int i = 0; i < blocks.size(); i++) {
            BlockPos pos = blocks.get(i);
            BlockState current = world.m_8055_(pos);
            if (door) {
                Direction facing = current.m_61143_(DoorBlock.f_52726_);
                // Index 0 is the left leaf and 1 the right, so both halves of each leaf get
                // hinge(facing, i) and the pair mirrors.
                world.m_7731_(pos, current.m_61124_(DoorBlock.f_52728_, hinge(facing, i)), 3);
                world.m_7731_(pos.m_7494_(), world.m_8055_(pos.m_7494_()).m_61124_(DoorBlock.f_52728_, hinge(facing, i)), 3);
                ((DoorBlock) current.m_60734_()).m_153165_(player, world, world.m_8055_(pos), pos, open);
            } else {
                BlockPos origin = blocks.get(0);
                Direction.Axis axis = state.m_61143_(TrapDoorBlock.f_54117_).m_122434_();
                // Against the origin corner, the slot is 0 or 1 along the clicked hatch's facing
                // axis.
                int slot = axis == Direction.Axis.X ? pos.m_123341_() - origin.m_123341_() : pos.m_123343_() - origin.m_123343_();
                // On the X axis the slots face east then west; on the Z axis south then north.
                Direction facing = axis == Direction.Axis.X ? hatchFacing(slot)
                    : slot == 0 ? Direction.SOUTH : Direction.NORTH;
                current = current.m_61124_(TrapDoorBlock.f_54117_, facing);
                world.m_7731_(pos, current, 3);
                // Vanilla use was cancelled above, so toggle each hatch here.
                if (current.m_61143_(TrapDoorBlock.f_57514_) != open)
                    current.m_60734_().m_6227_(current, world, pos, player, event.getHand(), event.getHitVec());
            }
        }
    }
}
