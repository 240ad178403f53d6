/*
 * Runs a camp through placement, save and load, permissions, the camp limit and removal on a map
 * with the server preset applied. A fake owner places a bonfire through its item, and the test
 * checks that exactly one item was used and that ownership was recorded and survives
 * serialization. Break events from another player and from the owner are then checked against
 * WorldProtection. With the limit lowered to one, a second tent placement must change nothing.
 * Removing the first camp must return the item and free the slot. Last come the ground and
 * replacement rules and the recipes. The finally block forgets both positions, clears their blocks
 * and restores the spawn and the saved rules.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.registry.LDBlocks;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Real placement, persistence, and permission cycle for owned camps on a protected server map.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CampGameTests {
    /**
     * Throws IllegalStateException with the given message when the condition is false, which fails
     * the test with that diagnostic.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_camps")
    public static void protectedMapAllowsOwnedCamp(GameTestHelper h) {
        var level = h.m_177100_(); var server = level.m_7654_(); var rules = LastDaysRules.rules(level);
        // Snapshots the rules, the spawn and the angle before anything changes, so that the
        // finally block can put them back.
        var previous = rules.m_46202_(); var spawn = level.m_220360_(); float angle = level.m_220361_();
        var local = h.m_177449_(new BlockPos(3, 2, 3));
        // The second column sampled is the one for secondPos, so both camps share one Y. For
        // example, heights 64 and 66 give baseY 67, which is above both surfaces.
        int baseY = Math.max(level.m_6924_(Heightmap.Types.MOTION_BLOCKING, local.m_123341_(), local.m_123343_()),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, local.m_123341_() + 2, local.m_123343_())) + 1;
        var campPos = new BlockPos(local.m_123341_(), baseY, local.m_123343_());
        var secondPos = campPos.m_7918_(2, 0, 0);
        var owner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CampOwner"));
        var other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CampOther"));
        // The owner stands at the centre of the neighbouring cell along z, at the camp's height.
        owner.m_150110_().f_35937_ = false; owner.m_6034_(campPos.m_123341_() + 0.5, campPos.m_123342_(), campPos.m_123343_() + 1.5);
        try {
            // Moves the spawn 1000 blocks away on both x and z. Otherwise canPlace's rule that
            // rejects anything within 16 blocks of spawn could refuse this site.
            LastDaysRules.apply(server, LastDaysRules.Preset.SERVER); level.m_8733_(campPos.m_7918_(1000, 0, 1000), 0F);
            // Prepares the three cells canPlace inspects: the ground below must carry one of its
            // two tags, and the camp cell and the cell above are written with the same state as
            // the replaced argument passed to canPlace.
            level.m_7731_(campPos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
            level.m_7731_(campPos, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(campPos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            // Two items, so that consuming exactly one can be seen as a remaining count of 1.
            var bonfire = LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get(); var stack = new ItemStack(bonfire.m_5456_(), 2);
            owner.m_21008_(InteractionHand.MAIN_HAND, stack);
            // Aims at the centre of the ground block's top face, so the placed block lands in
            // campPos.
            var hit = new BlockHitResult(Vec3.m_82512_(campPos.m_7495_()).m_82520_(0, .5, 0), Direction.UP, campPos.m_7495_(), false);
            // Checks the site directly before the item use, so a rejected site shows up with sky
            // and ground diagnostics instead of a vague placement failure.
            require(CampRules.canPlace(level, campPos, bonfire.m_49966_(), Blocks.f_50016_.m_49966_(), owner),
                    "Camp site rejected before item placement: sky=" + level.m_45527_(campPos.m_7494_())
                    + " ground=" + level.m_8055_(campPos.m_7495_()));
            // Places through the item's normal use path rather than writing the block, so
            // placement hooks and protection take part.
            var result = stack.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND, hit));
            require(level.m_8055_(campPos).m_60713_(bonfire), "Protected server rejected bonfire placement: result="
                    + result + " item=" + stack + " state=" + level.m_8055_(campPos));
            require(stack.m_41613_() == 1, "Camp placement did not consume exactly one item");
            // Ownership is matched on the position, the owner's UUID and the registry id that
            // CampRules.id gives for the placed state.
            var data = CampData.get(level); require(data.ownedBy(level, campPos, owner.m_20148_(), CampRules.id(level.m_8055_(campPos))), "Owner not recorded");
            // Writes the data into a fresh tag and loads a new instance from it; that copy must
            // report the same owner.
            require(CampData.load(data.m_7176_(new CompoundTag())).ownedBy(level, campPos, owner.m_20148_(), CampRules.id(level.m_8055_(campPos))), "Camp owner lost across serialization");
            var denied = new BlockEvent.BreakEvent(level, campPos, level.m_8055_(campPos), other);
            WorldProtection.breakBlock(denied); require(denied.isCanceled(), "Another player could remove camp");
            var packed = new BlockEvent.BreakEvent(level, campPos, level.m_8055_(campPos), owner);
            WorldProtection.breakBlock(packed); require(!packed.isCanceled(), "Owner could not pack own camp");
            // Lowers CAMP_LIMIT to 1 while the bonfire is still recorded for the owner, so the
            // owner is already at the limit. The second site gets the same ground and a cleared
            // cell.
            rules.m_46170_(LastDaysRules.CAMP_LIMIT).m_151489_(1, server); level.m_7731_(secondPos.m_7495_(), Blocks.f_50440_.m_49966_(), 3); level.m_7731_(secondPos, Blocks.f_50016_.m_49966_(), 3);
            var tentStack = new ItemStack(LDBlocks.BLOCKS_BY_NAME.get("block_tent").get().m_5456_()); owner.m_21008_(InteractionHand.MAIN_HAND, tentStack);
            var secondHit = new BlockHitResult(Vec3.m_82512_(secondPos.m_7495_()).m_82520_(0, .5, 0), Direction.UP, secondPos.m_7495_(), false);
            // The use result is ignored; the checks below look at the map, the stack and the
            // ownership data instead.
            tentStack.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND, secondHit));
            // A denied placement must leave the cell as it was cleared and keep the tent's single
            // item.
            require(level.m_8055_(secondPos).m_60795_() && tentStack.m_41613_() == 1, "Denied placement changed map or consumed tent");
            require(!data.ownedBy(level, secondPos, owner.m_20148_(), "lastdays:block_tent"), "Canceled placement left ownership behind");
            require(!CampRules.canPlace(level, secondPos, bonfire.m_49966_(), Blocks.f_50016_.m_49966_(), owner), "Camp limit ignored");
            // Removes the bonfire block itself rather than sending a break event. The next checks
            // expect a single returned bonfire item, a cleared ownership record and a freed limit
            // slot.
            level.m_46961_(campPos, true);
            // Looks for item entities in a box around the camp cell's centre, wide enough to catch
            // a dropped item near the cell.
            var drops = level.m_45976_(ItemEntity.class, AABB.m_165882_(Vec3.m_82512_(campPos), 3, 3, 3));
            require(drops.stream().anyMatch(e -> e.m_32055_().m_150930_(bonfire.m_5456_()) && e.m_32055_().m_41613_() == 1), "Packing camp failed to return item");
            require(!data.ownedBy(level, campPos, owner.m_20148_(), CampRules.id(bonfire.m_49966_())), "Removed camp left stale ownership");
            // The same query that failed at the limit now passes, so the removed camp no longer
            // counts.
            require(CampRules.canPlace(level, secondPos, bonfire.m_49966_(), Blocks.f_50016_.m_49966_(), owner), "Removed camp still counted toward limit");
            // Swaps the ground for a block that fails canPlace's ground-tag check.
            level.m_7731_(secondPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            require(!CampRules.canPlace(level, secondPos, bonfire.m_49966_(), Blocks.f_50016_.m_49966_(), owner), "Camp allowed on protected building floor");
            // Puts the tagged ground back so that at the next check only the replaced argument
            // differs. That argument is a non-qualifying state, which canPlace rejects at its
            // first test.
            level.m_7731_(secondPos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
            require(!CampRules.canPlace(level, secondPos, bonfire.m_49966_(), Blocks.f_50069_.m_49966_(), owner), "Camp could replace map block");
            // Writes the tent directly, skipping the item path, so no owner is ever claimed.
            // canRemove needs a recorded owner, so even the would-be owner is refused.
            var tent = LDBlocks.BLOCKS_BY_NAME.get("block_tent").get(); level.m_7731_(secondPos, tent.m_49966_(), 3);
            var unowned = new BlockEvent.BreakEvent(level, secondPos, level.m_8055_(secondPos), owner);
            WorldProtection.breakBlock(unowned); require(unowned.isCanceled(), "Unowned map tent could be taken");
            require(server.m_129894_().m_44043_(ResourceLocation.fromNamespaceAndPath("lastdays", "block_bonfire")).isPresent(), "Bonfire recipe missing");
            require(server.m_129894_().m_44043_(ResourceLocation.fromNamespaceAndPath("lastdays", "block_tent")).isPresent(), "Tent recipe missing");
        } finally {
            // Forgets both positions before clearing their blocks, so no ownership record outlives
            // the test even when a check failed midway.
            CampData.get(level).forget(level, campPos); CampData.get(level).forget(level, secondPos);
            level.m_7731_(campPos, Blocks.f_50016_.m_49966_(), 3); level.m_7731_(secondPos, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(campPos.m_7495_(), Blocks.f_50016_.m_49966_(), 3); level.m_7731_(secondPos.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
            // Restores the spawn moved at the start and the rules saved before the preset was
            // applied.
            level.m_8733_(spawn, angle); rules.m_46176_(previous, server);
        }
        // Reached only when every check passed; cleanup has already run in the finally block.
        h.m_177412_();
    }
}
