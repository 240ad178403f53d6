/*
 * Game tests that call item insertion and return methods directly on fake players' inventories and
 * check where the items end up. An item can land in garment storage counted by the menu, in belt
 * slots 0 to 5, on the ground as an item entity, or back in the hand. Each test runs its body
 * through GameTestEntityChunks.runRegion and builds players, replaced blocks and tracked drops
 * through a Field, whose close undoes them when the try block exits. After each insertion path the
 * tests check that inventory slots 6 to 35 stay empty, except where a test seeds slot 6 on purpose
 * or switches to creative mode.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NativeInventoryInsertionGameTests {
    /**
     * Fails the test by throwing, so the call to helper.m_177412_ at the end of a test body is
     * reached only when every check before it held.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Per-test fixture that records every fake player it creates, every item entity seen near a
     * player and the first state of every block it replaces. On close it removes the players,
     * discards those entities and puts the blocks back; try-with-resources makes that cleanup run
     * even when require throws.
     */
    private static final class Field implements AutoCloseable {
        final GameTestHelper helper;
        final List<FakePlayer> players = new ArrayList<>();
        final List<ItemEntity> dropped = new ArrayList<>();
        /**
         * Filled with putIfAbsent in block, so a position replaced twice keeps its state from
         * before the test, not the intermediate one.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();

        Field(GameTestHelper helper) {
            this.helper = helper;
        }

        /**
         * Creates a survival fake player at relative (2,2,2) and fills slots 0 to 5 with 64 of
         * Items.f_41905_, so no other item fits in them. It then equips a storage garment. With
         * full true, every garment cell is also filled with 64 of that item, so a different item
         * has no free slot or cell; with full false, the cells start empty.
         */
        FakePlayer player(boolean full) {
            FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "NativeReturn"));
            player.m_143403_(GameType.SURVIVAL);
            player.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(2, 2, 2))));
            players.add(player);
            for (int slot = 0; slot < 6; slot++) {
                player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            // equip the first registered garment that offers at least eight storage cells
            InventoryClothingItem clothing = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                    .map(entry -> entry.get())
                    .filter(entry -> entry instanceof InventoryClothingItem c
                            && c.storageSlots() >= 8)
                    .findFirst().orElseThrow();
            ItemStack garment = new ItemStack(clothing);
            // The cell count comes from storageSlots(), which the filter above guarantees is at
            // least 8, and the fill loop below walks every cell of this view over the garment
            // stack.
            ItemStackInventory storage = new ItemStackInventory(garment, clothing.storageSlots());
            if (full) {
                for (int cell = 0; cell < storage.m_6643_(); cell++)
                    storage.m_6836_(cell, new ItemStack(Items.f_41905_, 64));
            }
            // The garment goes into the first equipment slot of its slot type through the
            // PLAYER_DATA capability; orElseThrow makes a missing capability fail the test during
            // setup.
            player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
                    .setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
            return player;
        }

        /**
         * Builds the menu with container id 90 and sets it as the player's f_36096_, so code that
         * reads the player's current menu sees it. Tests then query countAvailable and
         * findFirstAvailable on the returned menu.
         */
        ExtraInventoryMenu open(FakePlayer player) {
            ExtraInventoryMenu menu = new ExtraInventoryMenu(90, player.m_150109_());
            player.f_36096_ = menu;
            return menu;
        }

        /**
         * Saves the block's current state before the first overwrite at pos, then places the new
         * state with flags 3.
         */
        void block(BlockPos pos, BlockState state) {
            blocks.putIfAbsent(pos, helper.m_177100_().m_8055_(pos));
            helper.m_177100_().m_7731_(pos, state, 3);
        }

        /**
         * Returns every item entity in the player's box grown by 6.0, including ones from earlier
         * steps that were not discarded. Each entity found is remembered once, using the contains
         * check, so close can discard it.
         */
        List<ItemEntity> drops(FakePlayer player) {
            List<ItemEntity> result = helper.m_177100_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(6.0D));
            for (ItemEntity entity : result) if (!dropped.contains(entity)) dropped.add(entity);
            return result;
        }

        /**
         * Fails on the first non-empty slot from 6 through 35, naming that slot in the message.
         */
        void hidden(FakePlayer player) {
            for (int slot = 6; slot < 36; slot++)
                require(player.m_150109_().m_8020_(slot).m_41619_(), "Native return wrote hidden slot " + slot);
        }

        @Override
        public void close() {
            // Players are removed first, then the tracked item entities, then each block is set
            // back to its recorded state.
            players.forEach(ServerPlayer::m_6915_);
            dropped.forEach(Entity::m_146870_);
            blocks.forEach((pos, state) -> helper.m_177100_().m_7731_(pos, state, 3));
        }
    }

    /**
     * Covers insertion through m_36054_ on a player with empty garment cells, then partial
     * insertion and the two return calls m_150076_ and m_150079_ on a player whose belt and cells
     * are full.
     */
    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 300,
            m_177043_ = "lastdays_native_add_bridge")
    public static void nativeAddAndBothReturnOverloadsUsePocketsPreserveRecoveryAndKeepPartialRemainders(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                FakePlayer player = field.player(false);
                ExtraInventoryMenu menu = field.open(player);
                // 66 is more than one stack of 64. Slots 0 to 5 hold a different item, so a true
                // result with an empty stack means all 66 went into garment storage, and
                // countAvailable must report exactly 66.
                ItemStack apples = new ItemStack(Items.f_42410_, 66);
                // The custom tag makes this stack unlike untagged stacks of the same item, and all
                // 66 still have to be placed.
                apples.m_41784_().m_128359_("NativeReturn", "keep");
                require(player.m_150109_().m_36054_(apples) && apples.m_41619_()
                        && menu.countAvailable(Items.f_42410_) == 66, "Actual native add bypassed pockets");
                // The count is taken after m_6915_, which the failure message calls close, so the
                // 66 items must still be found through SurvivorInventory.count once the menu is
                // gone.
                player.m_6915_();
                require(SurvivorInventory.count(player, Items.f_42410_) == 66,
                        "Native insertion was lost on close");
                field.hidden(player);

                // Slot 0 is replaced with 63 of f_42410_, one short of 64, and slot 6 is seeded
                // with another 63. Slots 1 to 5 and every garment cell stay full of f_41905_.
                FakePlayer full = field.player(true);
                full.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 63));
                ItemStack old = new ItemStack(Items.f_42410_, 63);
                full.m_150109_().m_6836_(6, old.m_41777_());
                // Trace: of the 5 incoming items, 1 tops slot 0 up from 63 to 64 and nothing else
                // fits, so 4 remain and the call must return false. Slot 6 must not take the rest
                // even though it holds 63 of the same item.
                ItemStack incoming = new ItemStack(Items.f_42410_, 5);
                require(!full.m_150109_().m_36054_(incoming) && incoming.m_41613_() == 4
                        && full.m_150109_().m_8020_(0).m_41613_() == 64
                        && ItemStack.m_41728_(old, full.m_150109_().m_8020_(6)),
                        "Partial native add changed legacy recovery or returned wrong remainder/result");

                // Snapshot of slot 6, so the check below can show that the return call left it
                // unchanged.
                ItemStack before = full.m_150109_().m_8020_(6).m_41777_();
                // With no free belt slot or cell, the 2 items passed to m_150076_ must come out as
                // exactly one item entity holding exactly 2.
                full.m_150109_().m_150076_(new ItemStack(Items.f_42415_, 2), false);
                List<ItemEntity> drops = field.drops(full);
                require(drops.size() == 1
                                && drops.get(0).m_32055_().m_150930_(Items.f_42415_)
                                && drops.get(0).m_32055_().m_41613_() == 2
                                && ItemStack.m_41728_(before,
                                full.m_150109_().m_8020_(6)),
                        "Native return loop wrote recovery instead of dropping exact remainder");
                // Discarded now so later drop queries in this test do not count them again.
                drops.forEach(Entity::m_146870_);

                // Emptying belt slot 1 gives the one-argument m_150079_ exactly one free visible
                // place, and all 3 items must end up there.
                full.m_150109_().m_6836_(1, ItemStack.f_41583_);
                full.m_150109_().m_150079_(new ItemStack(Items.f_42616_, 3));
                require(full.m_150109_().m_8020_(1).m_150930_(Items.f_42616_)
                                && full.m_150109_().m_8020_(1).m_41613_() == 3,
                        "One-argument return did not use visible belt");
                // Checks slots 7 to 35 instead of calling hidden, because slot 6 was deliberately
                // seeded with 63 above.
                for (int slot = 7; slot < 36; slot++)
                    require(full.m_150109_().m_8020_(slot).m_41619_(), "Native return created hidden capacity");
                helper.m_177412_();
            }
        });
    }

    /**
     * Runs the same sequence twice, first with empty garment cells and then with full ones, using
     * a tagged stack of 2 f_42787_ held in the main hand.
     */
    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 300,
            m_177043_ = "lastdays_native_honey_return")
    public static void nativeStackedHoneyPreservesFoodPoisonAndExactBottleOwnershipWithOrWithoutPocketSpace(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                // Each pass creates a fresh player; Field keeps both for cleanup at close.
                for (boolean full : List.of(false, true)) {
                    FakePlayer player = field.player(full);
                    ItemStack honey = new ItemStack(Items.f_42787_, 2);
                    honey.m_41784_().m_128359_("HoneySerial", "keep");
                    player.m_21008_(InteractionHand.MAIN_HAND, honey);
                    // Sets the value that is read back through m_36324_().m_38702_() to 10 and
                    // applies f_19614_ for 200 ticks at amplifier 0. The check after the use then
                    // expects 16, a gain of 6, with the effect gone.
                    player.m_36324_().m_38705_(10);
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
                    ExtraInventoryMenu menu = field.open(player);
                    // m_5922_ is called on a stack of 2, so the returned stack must be the same
                    // item shrunk to 1 with its HoneySerial tag intact. The extra f_42590_ must go
                    // into garment storage when there is room, or drop as one item entity when the
                    // cells are full.
                    ItemStack result = Items.f_42787_.m_5922_(honey, helper.m_177100_(), player);
                    player.m_21008_(InteractionHand.MAIN_HAND, result);
                    require(result.m_150930_(Items.f_42787_) && result.m_41613_() == 1
                                    && result.m_41783_().m_128461_("HoneySerial").equals("keep")
                                    && !player.m_21023_(MobEffects.f_19614_)
                                    && player.m_36324_().m_38702_() == 16,
                            "Native honey nutrition/poison/raw remainder changed");
                    List<ItemEntity> drops = field.drops(player);
                    require(full
                                    ? menu.countAvailable(Items.f_42590_) == 0 && drops.size() == 1
                                    && drops.get(0).m_32055_().m_150930_(Items.f_42590_)
                                    : menu.countAvailable(Items.f_42590_) == 1 && drops.isEmpty(),
                            "Native honey hid/lost/duplicated empty bottle");
                    // Closes the menu through m_6915_, then hidden confirms the extra container
                    // was not written into slots 6 to 35.
                    player.m_6915_();
                    field.hidden(player);
                    drops.forEach(Entity::m_146870_);

                    // The second use acts on the last remaining item now in the main hand, so the
                    // result itself must be a single f_42590_ rather than a stack with an inserted
                    // remainder.
                    result = Items.f_42787_.m_5922_(player.m_21205_(), helper.m_177100_(), player);
                    player.m_21008_(InteractionHand.MAIN_HAND, result);
                    require(result.m_150930_(Items.f_42590_) && result.m_41613_() == 1,
                            "Last honey bottle did not return in hand");
                    field.hidden(player);
                }
                helper.m_177412_();
            }
        });
    }

    /**
     * Places an f_49990_ block at relative (4,2,2), two blocks along +x from the player, then uses
     * a stack of 2 f_42590_ while facing it, once with room in the garment and once without.
     */
    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 300,
            m_177043_ = "lastdays_native_bottle_fill")
    public static void actualBottleUseFillsFromWaterIntoPocketsOrGroundAndLeavesSourceAndInputRemainder(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                BlockPos water = helper.m_177449_(new BlockPos(4, 2, 2));
                field.block(water, Blocks.f_49990_.m_49966_());
                for (boolean full : List.of(false, true)) {
                    FakePlayer player = field.player(full);
                    // Yaw -90 faces +x and pitch 30 looks downward, which aims the player's view
                    // at the placed block for the m_7203_ call.
                    player.m_146922_(-90.0F);
                    player.m_5616_(-90.0F);
                    player.m_146926_(30.0F);
                    player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_, 2));
                    ExtraInventoryMenu menu = field.open(player);
                    // The result must pass m_19077_, leave 1 of the 2 in hand, and the fluid at
                    // the water position must still pass m_76170_.
                    InteractionResultHolder<ItemStack> result = Items.f_42590_.m_7203_(helper.m_177100_(), player, InteractionHand.MAIN_HAND);
                    player.m_21008_(InteractionHand.MAIN_HAND, result.m_19095_());
                    require(result.m_19089_().m_19077_() && player.m_21205_().m_150930_(Items.f_42590_)
                                    && player.m_21205_().m_41613_() == 1
                                    && helper.m_177100_().m_6425_(water).m_76170_(),
                            "Native water fill failed or consumed source/input incorrectly");

                    // The expected output is f_42589_ given Potions.f_43599_ through PotionUtils.
                    // When cells are full it is compared with the single drop; otherwise it is
                    // compared with the first matching stack the menu finds.
                    ItemStack expected = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
                    List<ItemEntity> drops = field.drops(player);
                    require(full
                                    ? drops.size() == 1 && ItemStack.m_41728_(expected, drops.get(0).m_32055_())
                                    : ItemStack.m_41728_(expected,
                                    menu.findFirstAvailable(stack -> stack.m_150930_(Items.f_42589_))),
                            "Native filled bottle lost water NBT or used hidden inventory");
                    player.m_6915_();
                    field.hidden(player);
                    drops.forEach(Entity::m_146870_);
                }
                helper.m_177412_();
            }
        });
    }

    /**
     * A single player with empty garment cells fills from a cauldron, then uses one f_42455_ and
     * one f_42400_, each held alone in the main hand.
     */
    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 300,
            m_177043_ = "lastdays_native_single_containers")
    public static void cauldronFillUsesSharedInsertionAndSingleMilkAndSoupStillReturnTheirNativeHeldContainers(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                FakePlayer player = field.player(false);
                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_, 2));
                BlockPos source = helper.m_177449_(new BlockPos(4, 2, 2));
                // The cauldron starts at level 2 of f_153514_; one use must lower it to 1.
                field.block(source, Blocks.f_152476_.m_49966_()
                        .m_61124_(LayeredCauldronBlock.f_153514_, 2));
                ExtraInventoryMenu menu = field.open(player);
                // The hit targets the cauldron centre from the UP face, and the use call m_60664_
                // is made on the block state directly.
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(source), Direction.UP, source, false);
                // With 2 f_42590_ in hand and the belt full, the single filled f_42589_ must show
                // up as available in the menu's garment storage.
                require(helper.m_177100_().m_8055_(source).m_60664_(helper.m_177100_(), player,
                                InteractionHand.MAIN_HAND, hit).m_19077_()
                                && helper.m_177100_().m_8055_(source).m_61143_(LayeredCauldronBlock.f_153514_) == 1
                                && menu.countAvailable(Items.f_42589_) == 1,
                        "Native cauldron fill bypassed pocket insertion");

                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42455_));
                // Applies f_19614_ for 100 ticks, so the check below can confirm that using the
                // f_42455_ removed it and returned an f_42446_.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100));
                ItemStack result = Items.f_42455_.m_5922_(player.m_21205_(),
                        helper.m_177100_(), player);
                player.m_21008_(InteractionHand.MAIN_HAND, result);
                require(result.m_150930_(Items.f_42446_) && !player.m_21023_(MobEffects.f_19614_),
                        "Native milk bucket container/effects changed");

                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42400_));
                result = Items.f_42400_.m_5922_(player.m_21205_(),
                        helper.m_177100_(), player);
                player.m_21008_(InteractionHand.MAIN_HAND, result);
                // The result of using the single f_42400_ must itself be f_42399_, meaning it is
                // handed back for the hand rather than inserted.
                require(result.m_150930_(Items.f_42399_), "Native soup bowl did not remain in hand");
                player.m_6915_();
                field.hidden(player);
                helper.m_177412_();
            }
        });
    }

    /**
     * Shows that creative mode is not limited to the belt and garment. With every belt slot and
     * cell full, an inserted item lands in slot 6, and the next returned item lands in slot 7
     * because slot 6 is now taken.
     */
    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 300,
            m_177043_ = "lastdays_native_creative_inventory")
    public static void creativeRetainsVanillaSlotsWhileAdventureUsesTheSharedBeltAndPockets(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field field = new Field(helper)) {
                // Built full in survival by player, then switched to CREATIVE, so the belt and
                // cells are already occupied.
                FakePlayer creative = field.player(true);
                creative.m_143403_(GameType.CREATIVE);
                ItemStack apple = new ItemStack(Items.f_42410_);
                require(creative.m_150109_().m_36054_(apple)
                                && creative.m_150109_().m_8020_(6)
                                .m_150930_(Items.f_42410_),
                        "Creative native inventory was restricted");
                creative.m_150109_().m_150076_(new ItemStack(Items.f_42415_), false);
                require(creative.m_150109_().m_8020_(7)
                                .m_150930_(Items.f_42415_), "Creative native return loop changed");

                // An adventure player with empty cells must take both tagged items fully into
                // shared storage, which SurvivorInventory.count reports, while slots 6 to 35 stay
                // empty.
                FakePlayer adventure = field.player(false);
                adventure.m_143403_(GameType.ADVENTURE);
                ItemStack named = new ItemStack(Items.f_42415_, 2);
                named.m_41784_().m_128359_("NativeReturn", "adventure");
                require(adventure.m_150109_().m_36054_(named) && named.m_41619_()
                                && SurvivorInventory.count(adventure, Items.f_42415_) == 2,
                        "Adventure bypassed shared storage");
                field.hidden(adventure);
                helper.m_177412_();
            }
        });
    }

}
