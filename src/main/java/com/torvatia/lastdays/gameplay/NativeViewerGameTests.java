/*
 * Game tests that place storage blocks in a test structure, open each one with a FakePlayer, and
 * use require to check that the resulting menu is a WorldContainerMenu backed by the block's own
 * container. Each test runs inside GameTestEntityChunks.runRegion around the same relative
 * position. Each saves the block state and any block entity tag first, then restores them in a
 * finally block so the structure is unchanged afterwards. The first test also covers item
 * transfer, the menu's distance check and the creative-mode case. The second covers viewer
 * recounts and open state while the shared menu stays open.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.WorldContainerMenu;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NativeViewerGameTests {
    /**
     * Fails the current test by throwing IllegalStateException with the given message whenever the
     * condition is false.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Runs one pass for each of three blocks, reusing one position and one FakePlayer. The COOP
     * preset is applied for the body, and the GameRules value taken from m_46202_ before that is
     * handed back to m_46176_ in finally.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_native_small_storage")
    public static void hopperDispenserAndDropperUsePocketsWithoutHiddenInventory(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            ServerLevel level = helper.m_177100_();
            BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
            BlockState original = level.m_8055_(pos);
            BlockEntity originalEntity = level.m_7702_(pos);
            // The saved tag stays null when no block entity stood there, and then finally restores
            // only the block state.
            CompoundTag originalTag = originalEntity == null ? null : originalEntity.m_187480_();
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SmallStorage"));
            player.m_143403_(GameType.SURVIVAL);
            // The player starts at the point built from (0, 0, 2) relative to pos, and is returned
            // there after the (15, 0, 0) move that the distance check must reject.
            player.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            GameRules rules = LastDaysRules.rules(level);
            GameRules previous = rules.m_46202_();
            try {
                LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
                for (Block block : new Block[]{Blocks.f_50332_, Blocks.f_50061_, Blocks.f_50286_}) {
                    // Resetting the inventory at the top of each pass keeps items moved in an
                    // earlier pass from breaking the exact count of 3 checked below.
                    player.m_150109_().m_6211_();
                    level.m_7731_(pos, block.m_49966_(), 3);
                    Container source = (Container) level.m_7702_(pos);
                    // Slot 0 gets exactly 3 items, so the transfer check can require both an empty
                    // source slot and a player count of 3.
                    source.m_6836_(0, new ItemStack(Items.f_42410_, 3));
                    BlockState state = level.m_8055_(pos);
                    state.m_60664_(level, player, InteractionHand.MAIN_HAND, new BlockHitResult(
                            Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
                    // The cast on the next line relies on this check having passed.
                    require(player.f_36096_ instanceof WorldContainerMenu, "Small storage retained native inventory: " + block);
                    WorldContainerMenu menu = (WorldContainerMenu) player.f_36096_;
                    // The menu must hold the very same Container instance (reference equality) and
                    // expose exactly its slot count, so no source slots are dropped or added.
                    require(menu.m_39261_() == source && menu.externalSlotCount() == source.m_6643_(),
                            "Small storage lost source slots");
                    // Menu slot 0 is expected to be backed by source slot 0, since the next check
                    // requires that slot to end up empty.
                    menu.m_7648_(player, 0);
                    require(source.m_8020_(0).m_41619_() && SurvivorInventory.count(player, Items.f_42410_) == 3,
                            "Small storage transfer failed");
                    // Player inventory indices 6 through 35 must all stay empty, so the 3 moved
                    // items have to land below index 6.
                    for (int index = 6; index < 36; index++) {
                        require(player.m_150109_().m_8020_(index).m_41619_(), "Transfer reached hidden vanilla slot");
                    }
                    player.m_146884_(Vec3.m_82539_(pos.m_7918_(15, 0, 0)));
                    // Once the player is moved away, the same menu must report the player as no
                    // longer valid.
                    require(!menu.m_6875_(player), "Small storage lost native distance check");
                    // The menu is closed and the player moved back before the switch to CREATIVE,
                    // so the creative interaction starts fresh.
                    player.m_6915_(); player.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
                    player.m_143403_(GameType.CREATIVE);
                    state.m_60664_(level, player, InteractionHand.MAIN_HAND, new BlockHitResult(
                            Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
                    // In creative mode the same interaction must not produce a WorldContainerMenu.
                    require(!(player.f_36096_ instanceof WorldContainerMenu), "Creative small storage replaced native menu");
                    // Closing and going back to SURVIVAL leaves the player ready for the next
                    // block's pass.
                    player.m_6915_(); player.m_143403_(GameType.SURVIVAL);
                }
                // Success is reported only after all three passes, because any failed require
                // throws before reaching this point.
                helper.m_177412_();
            } finally {
                // Runs on both success and failure. The block state is restored before the tag,
                // because the tag can only be loaded into a block entity that exists again at pos.
                player.m_6915_(); rules.m_46176_(previous, level.m_7654_());
                level.m_7731_(pos, original, 3);
                if (originalTag != null && level.m_7702_(pos) != null) level.m_7702_(pos).m_142466_(originalTag);
            }
        });
    }

    /**
     * For each of three blocks, opens it with a player that has been added to the level, forces
     * the block's recount or recheck, and requires that the open shared menu still counts. A
     * chest's count must stay 1 across the recount and fall to 0 after closing, and a barrel's
     * f_49043_ property must stay true.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_native_chest_viewer")
    public static void nativeViewerRecheckKeepsChestTrapAndBarrelOpen(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            ServerLevel level = helper.m_177100_();
            BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
            BlockState original = level.m_8055_(pos);
            // The block at m_7494_ is saved too, because every pass overwrites it and finally puts
            // it back.
            BlockState above = level.m_8055_(pos.m_7494_());
            BlockEntity originalEntity = level.m_7702_(pos);
            CompoundTag originalTag = originalEntity == null ? null : originalEntity.m_187480_();
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ChestViewer"));
            player.m_143403_(GameType.SURVIVAL);
            player.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            // The player is added to the level here, and finally removes it again with DISCARDED.
            level.m_8834_(player);
            try {
                for (Block block : new Block[]{Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_}) {
                    level.m_7731_(pos, block.m_49966_(), 3);
                    // Resetting the neighbour on every pass makes each block start from the same
                    // surroundings.
                    level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                    BlockState state = level.m_8055_(pos);
                    state.m_60664_(level, player, InteractionHand.MAIN_HAND, new BlockHitResult(
                            Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
                    require(player.f_36096_ instanceof WorldContainerMenu, "Native storage did not use shared inventory");
                    BlockEntity tile = level.m_7702_(pos);
                    // The block entity type chooses the extra checks. A block entity of neither
                    // type gets only the menu check above.
                    if (tile instanceof ChestBlockEntity chest) {
                        // The count must be 1 both before and after m_155350_, which shows that
                        // the recount still sees the WorldContainerMenu as a viewer.
                        require(ChestBlockEntity.m_59086_(level, pos) == 1, "Native chest did not count initial opener");
                        chest.m_155350_();
                        require(ChestBlockEntity.m_59086_(level, pos) == 1, "Native viewer recount lost shared menu: " + block);
                        // Only for the f_50325_ block is the upward signal checked, and it must be
                        // exactly 1 with one viewer.
                        if (block == Blocks.f_50325_) {
                            require(level.m_8055_(pos).m_60746_(level, pos, Direction.UP) == 1,
                                    "Trapped chest signal lost open viewer");
                        }
                    } else if (tile instanceof BarrelBlockEntity barrel) {
                        // After m_58619_ runs, the barrel's f_49043_ property must still be true
                        // while the menu is open.
                        barrel.m_58619_();
                        require(level.m_8055_(pos).m_61143_(BarrelBlock.f_49043_),
                                "Barrel closed while shared menu was open");
                    }
                    player.m_6915_();
                    // Only chests get a close check. After m_6915_ their viewer count must return
                    // to 0.
                    if (tile instanceof ChestBlockEntity) {
                        require(ChestBlockEntity.m_59086_(level, pos) == 0, "Native viewer count did not return to zero");
                    }
                }
                helper.m_177412_();
            } finally {
                // The player is closed out and removed, then both saved block states are restored
                // before the tag is reapplied.
                player.m_6915_(); level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                level.m_7731_(pos, original, 3); level.m_7731_(pos.m_7494_(), above, 3);
                if (originalTag != null && level.m_7702_(pos) != null) level.m_7702_(pos).m_142466_(originalTag);
            }
        });
    }
}
