/*
 * Game tests that place a crafting block in a test structure under the COOP rules preset and open
 * it as a survival fake player. They then drive the resulting SurvivalCraftingMenu through clicks,
 * shift-moves, the return button and closing. Field saves the block, its block-entity data and the
 * game rules before changing them, and close() puts all three back, so each test runs its body in
 * try-with-resources inside GameTestEntityChunks.runRegion. The checks cover four things: crafting
 * draws from and returns to belt slots and live clothing pockets, craft stats still count,
 * distance still blocks crafting, and player inventory indices 6 to 35 stay empty.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.SurvivalCraftingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalCraftingGameTests {

    /**
     * Fails the running test by throwing IllegalStateException when the condition is false; the
     * message is what a failed run reports.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Fixture that owns the swapped block, the fake player and the saved rules; it must be closed
     * so the structure and world rules return to their earlier state even when a require throws.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos pos;
        final BlockState old;
        final CompoundTag tag;
        final FakePlayer player;
        final GameRules before;

        Field(GameTestHelper test) {
            world = test.m_177100_();
            pos = test.m_177449_(new BlockPos(2, 2, 2));
            old = world.m_8055_(pos);
            // Block-entity data is copied only if a block entity exists at the position; a null
            // tag tells close() there is nothing to reload.
            tag = world.m_7702_(pos) == null ? null : world.m_7702_(pos).m_187480_();
            // The rules are copied before the COOP preset is applied, so close() restores the
            // earlier rules rather than the preset.
            before = LastDaysRules.rules(world).m_46202_();
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            world.m_7731_(pos, Blocks.f_50091_.m_49966_(), 3);
            // A random UUID gives each fixture its own profile.
            player = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "SharedCrafter")) {
                @Override
                public void m_6278_(Stat<?> stat, int amount) {
                    // Forwards every stat award to the object from m_8951_(), which is where the
                    // first test reads the craft count back.
                    m_8951_().m_13023_(this, stat, amount);
                }
            };
            player.m_143403_(GameType.SURVIVAL);
            // Starts the player two blocks along +z from the table, within reach; the first test
            // moves it 15 blocks along +x to leave reach.
            player.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
        }

        void open() {
            // Uses the block's current state with a hit at the block centre on the south face.
            // Which menu opens depends on game mode, as the first test checks.
            world.m_8055_(pos).m_60664_(world, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
        }

        SurvivalCraftingMenu menu() {
            // Casts whatever container the player has open, so it throws ClassCastException unless
            // open() produced a SurvivalCraftingMenu; call it only after a survival open.
            return (SurvivalCraftingMenu) player.f_36096_;
        }

        void hiddenEmpty() {
            // Tests fill only indices 0 to 5, so any item at 6 to 35 after a craft or return means
            // output went into inventory the menu does not show.
            for (int i = 6; i < 36; i++) {
                require(player.m_150109_().m_8020_(i).m_41619_(), "Craft wrote hidden native inventory");
            }
        }

        @Override
        public void close() {
            // Runs m_6915_ on the player before the block is replaced, then restores the old state
            // with flag 3 and finally the captured rules.
            player.m_6915_();
            world.m_7731_(pos, old, 3);
            // Saved data is reloaded only when a tag was saved and the restored block also has a
            // block entity.
            if (tag != null && world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag);
            LastDaysRules.rules(world).m_46176_(before, world.m_7654_());
        }
    }

    /**
     * Takes one path end to end: a manual craft from a belt slot, a shift-take of the result, a
     * stat check, an out-of-range craft attempt, a close that returns grid input, and a creative
     * open.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_crafting_manual")
    public static void actualTableManualBeltCraftStatsAndNativeCreativeOpening(GameTestHelper test) {
        GameTestEntityChunks.runRegion(test, test.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> {
            try (Field field = new Field(test)) {
                field.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42647_, 2));
                field.open();
                require(field.player.f_36096_ instanceof SurvivalCraftingMenu, "Native table kept hidden player slots");
                SurvivalCraftingMenu menu = field.menu();
                // Finds the menu index of the slot backed by the player's inventory at container
                // index 0; if several match the last one wins, and -1 means none.
                int belt = -1;
                for (Slot slot : menu.f_38839_) {
                    if (slot.f_40218_ == field.player.m_150109_() && slot.m_150661_() == 0) belt = slot.f_40219_;
                }
                require(belt >= 0, "No shared belt slot");
                // A left click (button 0) picks up both items from the belt, then right clicks
                // (button 1) drop one each into grid cells 1 and 4. The carried stack ends empty
                // because the belt held exactly 2.
                menu.m_150399_(belt, 0, ClickType.PICKUP, field.player);
                menu.m_150399_(1, 1, ClickType.PICKUP, field.player);
                menu.m_150399_(4, 1, ClickType.PICKUP, field.player);
                require(menu.m_142621_().m_41619_() && menu.m_38853_(0).m_7993_().m_150930_(Items.f_42398_)
                        && menu.m_38853_(0).m_7993_().m_41613_() == 4, "Manual belt-to-grid recipe/result failed");
                // Shift-moving result slot 0 returns a non-empty stack only when something moved,
                // and the survivor inventory must then hold exactly the 4 crafted items.
                require(!menu.m_7648_(field.player, 0).m_41619_()
                        && SurvivorInventory.count(field.player, Items.f_42398_) == 4, "Shift result did not enter belongings");
                require(menu.m_38853_(1).m_7993_().m_41619_() && menu.m_38853_(4).m_7993_().m_41619_(),
                        "Craft did not consume ingredients exactly once");
                // The stat must equal the 4 items made, not the single craft action.
                require(field.player.m_8951_().m_13015_(Stats.f_12981_.m_12902_(Items.f_42398_)) == 4,
                        "Native craft stats/callback lost");
                field.hiddenEmpty();

                // Places a single input straight into grid cell 1, without a click.
                menu.m_38853_(1).m_5852_(new ItemStack(Items.f_41837_));
                field.player.m_146884_(Vec3.m_82539_(field.pos.m_7918_(15, 0, 0)));
                // At 15 blocks the menu must report invalid, and the shift-move must return
                // nothing.
                require(!menu.m_6875_(field.player) && menu.m_7648_(field.player, 0).m_41619_(),
                        "Craft lost native distance authority");
                // A direct click on the result while out of range must leave the grid input
                // untouched.
                menu.m_150399_(0, 0, ClickType.PICKUP, field.player);
                require(menu.m_38853_(1).m_7993_().m_150930_(Items.f_41837_), "Invalid-distance click crafted");
                // Closes from the player side and then from the menu directly. Exactly one
                // returned item catches both a lost input and a double return from the two close
                // paths.
                field.player.m_6915_();
                menu.m_6877_(field.player);
                require(SurvivorInventory.count(field.player, Items.f_41837_) == 1, "Close lost/duplicated grid input");
                field.hiddenEmpty();

                field.player.m_146884_(Vec3.m_82539_(field.pos.m_7918_(0, 0, 2)));
                field.player.m_143403_(GameType.CREATIVE);
                field.open();
                // An exact class comparison rather than instanceof, so any subclass, including the
                // survival menu if it extends CraftingMenu, fails this check.
                require(field.player.f_36096_.getClass() == CraftingMenu.class,
                        "Creative table lost native menu");
                test.m_177412_();
            }
        });
    }

    /**
     * Checks that a craft whose result only partly fits is refused whole, and that the return
     * button keeps input the belt cannot take in the grid.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_crafting_capacity")
    public static void partialResultSpaceDoesNotConsumeOrProduceThenClearKeepsOverflowInGrid(GameTestHelper test) {
        GameTestEntityChunks.runRegion(test, test.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> {
            try (Field field = new Field(test)) {
                field.open();
                SurvivalCraftingMenu menu = field.menu();
                // All six belt slots get full stacks. Slot 0 then holds 62 of the result item,
                // leaving room for only 2 of a 4-item result at the usual 64 limit.
                for (int i = 0; i < 6; i++) {
                    field.player.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
                }
                field.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42647_, 62));
                menu.m_38853_(1).m_5852_(new ItemStack(Items.f_41837_));
                // The result slot shows 4 but the shift-move yields nothing: the grid keeps its 1
                // input and slot 0 stays at 62, so no partial insert happens.
                require(menu.m_38853_(0).m_7993_().m_41613_() == 4 && menu.m_7648_(field.player, 0).m_41619_()
                        && menu.m_38853_(1).m_7993_().m_41613_() == 1 && field.player.m_150109_().m_8020_(0).m_41613_() == 62,
                        "Partial result space changed inputs or output");
                // Button 0 is the return action; with the belt full it must report true yet leave
                // the input in grid cell 1 rather than dropping it.
                require(menu.m_6366_(field.player, 0) && menu.m_38853_(1).m_7993_().m_150930_(Items.f_41837_),
                        "Return button hid/dropped overflowing input");

                // Emptying belt slot 1 makes room, so 62 + 4 = 66 fits across two slots and the
                // grid input is consumed.
                field.player.m_150109_().m_6836_(1, ItemStack.f_41583_);
                require(!menu.m_7648_(field.player, 0).m_41619_()
                        && field.player.m_150109_().m_18947_(Items.f_42647_) == 66
                        && menu.m_38853_(1).m_7993_().m_41619_(), "Craft with sufficient capacity failed");
                field.hiddenEmpty();
                test.m_177412_();
            }
        });
    }

    /**
     * Uses a full belt so the result, the container remainders and the returned grid input can
     * only land in the pockets of equipped clothing.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_crafting_remainders")
    public static void conflictingBottleRemaindersAndGridReturnUseLiveClothingPockets(GameTestHelper test) {
        GameTestEntityChunks.runRegion(test, test.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> {
            try (Field field = new Field(test)) {
                // Picks the registered InventoryClothingItem with the most storage slots;
                // orElseThrow fails the test if none is registered.
                Item bottledCan = LDItems.ITEMS_BY_NAME.values().stream()
                        .map(RegistryObject::get)
                        .filter(item -> item instanceof InventoryClothingItem)
                        .max(Comparator.comparingInt(item ->
                                ((InventoryClothingItem) item).storageSlots()))
                        .orElseThrow();
                InventoryClothingItem clothing = (InventoryClothingItem) bottledCan;
                // Equips the item in the first extra slot of its slot type. If the capability is
                // absent, nothing is equipped and the later count checks fail.
                field.player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data ->
                        data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()),
                                new ItemStack(bottledCan)));
                for (int i = 0; i < 6; i++) {
                    field.player.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
                }
                field.open();
                SurvivalCraftingMenu menu = field.menu();
                // Cells 1, 2, 4 and 5 form a 2x2 square at the top left of the 3x3 grid, each
                // holding 2.
                for (int slot : new int[]{1, 2, 4, 5}) {
                    menu.m_38853_(slot).m_5852_(new ItemStack(Items.f_42787_, 2));
                }
                require(menu.m_38853_(0).m_7993_().m_150930_(Items.f_42788_), "Native bottle recipe not resolved");
                require(!menu.m_7648_(field.player, 0).m_41619_(), "Pocket craft failed");
                // One result and 4 remainders, one per consumed cell, must all be counted. Each
                // cell still holds an input, so the remainders could not go back into the grid and
                // had to go into pockets.
                require(SurvivorInventory.count(field.player, Items.f_42788_) == 1
                        && SurvivorInventory.count(field.player, Items.f_42590_) == 4,
                        "Conflicting bottle remainders escaped live pockets");
                // One unit per cell per craft: each cell drops from 2 to 1.
                for (int slot : new int[]{1, 2, 4, 5}) {
                    require(menu.m_38853_(slot).m_7993_().m_41613_() == 1, "Bottle craft consumed wrong input count");
                }

                menu.m_6366_(field.player, 0);
                // With pocket room, the return must empty all nine grid cells, 1 to 9.
                for (int slot = 1; slot <= 9; slot++) {
                    require(menu.m_38853_(slot).m_7993_().m_41619_(), "Return left grid input despite capacity");
                }
                field.player.m_6915_();
                menu.m_6877_(field.player);
                // After both close paths the result and remainders are unchanged, and the 4
                // returned inputs sit beside them.
                require(SurvivorInventory.count(field.player, Items.f_42788_) == 1
                        && SurvivorInventory.count(field.player, Items.f_42590_) == 4
                        && SurvivorInventory.count(field.player, Items.f_42787_) == 4,
                        "Close overwrote live clothing result/remainders");
                field.hiddenEmpty();
                test.m_177412_();
            }
        });
    }

}
