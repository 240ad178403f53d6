/*
 * Drives the stonecutter adaptation end to end with fake players. Field places a stonecutter in
 * the test structure, remembers the previous block and its tag, and restores both on close. Each
 * Customer is a fake survival player that counts crafted stats for one item. Tests open the block
 * through normal use, which must yield a SurvivalProcessingMenu. They feed stone, page and select
 * recipes, take output, and close, then check inventories, crafted counts and that only inventory
 * slots 0 to 5 ever receive items. Tests must close menus before Field.close restores the block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SurvivalProcessingMenu;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Verifies native stonecutter options, transaction, private customer lifecycle, and stale authority. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalStonecutterGameTests {
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    /**
     * Fake survival player that records crafted stats instead of passing them on, so tests can
     * count how many slabs the menu reports as crafted.
     */
    private static final class Customer extends FakePlayer {
        int slabsCrafted;

        Customer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "StoneCustomer"));
            m_143403_(GameType.SURVIVAL);
        }

        @Override
        public void m_6278_(Stat stat, int amount) {
            // Only the crafted stat for the slab item is counted; every other stat award is
            // ignored.
            if (stat.equals(Stats.f_12981_.m_12902_(Items.f_41922_))) slabsCrafted += amount;
        }
    }

    /**
     * Fixture owning the stonecutter position and every customer created for it; use it in
     * try-with-resources so the original block comes back even when a check throws.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel level;
        final BlockPos pos;
        final BlockState old;
        final CompoundTag tag;
        final List<Customer> players = new ArrayList<>();
        final Customer p;

        Field(GameTestHelper helper) {
            level = helper.m_177100_();
            pos = helper.m_177449_(new BlockPos(2, 2, 2));
            old = level.m_8055_(pos);
            // The existing block entity is saved with full metadata before the block is
            // overwritten, so close can reload it.
            tag = level.m_7702_(pos) == null ? null : level.m_7702_(pos).m_187480_();
            // Flag 3 sends the block update to neighbours and to clients.
            level.m_7731_(pos, Blocks.f_50679_.m_49966_(), 3);
            p = player();
        }

        /**
         * New customers stand two blocks along +z from the stonecutter, close enough for the
         * menu's reach check to pass.
         */
        Customer player() {
            Customer p = new Customer(level);
            p.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2)));
            players.add(p);
            return p;
        }

        SurvivalProcessingMenu open(Customer p) {
            level.m_8055_(pos).m_60664_(level, p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            require(p.f_36096_ instanceof SurvivalProcessingMenu, "Native inventory survived stonecutter open");
            SurvivalProcessingMenu menu = (SurvivalProcessingMenu) p.f_36096_;
            // The adapted menu must report kind 3 with one input slot; any other payload means the
            // wrong processing mode opened.
            require(menu.kind() == 3 && menu.inputCount() == 1, "Wrong stonecutter payload");
            return menu;
        }

        /**
         * Stone is put in inventory slot 0, then the menu slot backed by that inventory slot is
         * quick-moved, so the stone enters through the normal shift-click route and not by direct
         * slot writes.
         */
        void input(SurvivalProcessingMenu menu, Customer p, int count) {
            p.m_150109_().m_6836_(0, new ItemStack(Items.f_41905_, count));
            for (Slot slot : menu.f_38839_) if (slot.f_40218_ == p.m_150109_() && slot.m_150661_() == 0) {
                require(!menu.m_7648_(p, slot.f_40219_).m_41619_(), "Stone did not route");
                return;
            }
            throw new IllegalStateException("No visible belt");
        }

        /**
         * Finds the first recipe whose result is the wanted item, then pages with button 10 (next)
         * or 9 (previous) at nine recipes per page. For index 13 that is one page forward, then
         * button 13 % 9 = 4.
         */
        void select(SurvivalProcessingMenu menu, Customer p, Item output) {
            int index = -1;
            for (int i = 0; i < menu.cuttingRecipes().size(); i++) if (menu.cuttingRecipes().get(i)
                    .m_8043_(level.m_9598_()).m_150930_(output)) { index = i; break; }
            require(index >= 0, "Native stone recipe missing");
            while (menu.recipePage() < index / 9) require(menu.m_6366_(p, 10), "Next recipe page failed");
            while (menu.recipePage() > index / 9) require(menu.m_6366_(p, 9), "Previous recipe page failed");
            require(menu.m_6366_(p, index % 9) && menu.selectedCuttingRecipe() == index, "Recipe selection differs");
            require(menu.m_38853_(1).m_7993_().m_150930_(output), "Wrong native recipe result");
        }

        /**
         * Slots 6 to 35 of every customer must stay empty; the tests write items only to slots 0
         * to 5, so anything found higher up came from the menu.
         */
        void hidden() {
            for (Customer p : players) for (int i = 6; i < 36; i++)
                require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden inventory write " + i);
        }

        /**
         * Menus are closed before the block is restored, so closing can still return inputs to the
         * players.
         */
        @Override
        public void close() {
            players.forEach(ServerPlayer::m_6915_);
            level.m_7731_(pos, old, 3);
            if (tag != null && level.m_7702_(pos) != null) level.m_7702_(pos).m_142466_(tag);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_stonecutter_recipes")
    public static void nativeRecipePagesCostsCraftedStatsAndCursorTakeRemainCorrect(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(helper)) {
            SurvivalProcessingMenu menu = f.open(f.p);
            f.input(menu, f.p, 3);
            // The input is swapped for an item with more than nine cutting recipes, so paging can
            // be tested.
            menu.m_38853_(0).m_269060_(new ItemStack(Items.f_151035_));
            require(menu.cuttingRecipes().size() > 9, "Fixture does not cover paging");
            // On page 0, button 9 (previous) must be refused.
            require(!menu.m_6366_(f.p, 9), "Negative recipe page accepted");
            // Ceiling division by 9; for 14 recipes that gives (14 + 8) / 9 = 2 pages, so exactly
            // one next-page press succeeds and the following one is refused.
            int pages = (menu.cuttingRecipes().size() + 8) / 9;
            for (int i = 1; i < pages; i++) require(menu.m_6366_(f.p, 10), "Recipe page missing");
            require(!menu.m_6366_(f.p, 10), "Past-last recipe page accepted");
            int last = menu.cuttingRecipes().size() - 1;
            require(menu.m_6366_(f.p, last % 9) && menu.selectedCuttingRecipe() == last
                    && !menu.m_38853_(1).m_7993_().m_41619_(), "Last-page recipe unavailable");
            menu.m_38853_(0).m_269060_(new ItemStack(Items.f_41905_, 3));
            f.select(menu, f.p, Items.f_41922_);
            // One stone yields two slabs.
            require(menu.m_38853_(1).m_7993_().m_41613_() == 2, "Native slab yield differs");
            // Shift-taking the output performs a single craft here: 2 slabs out, input 3 → 2, and
            // two slabs counted as crafted.
            menu.m_7648_(f.p, 1);
            require(SurvivorInventory.count(f.p, Items.f_41922_) == 2
                    && menu.m_38853_(0).m_7993_().m_41613_() == 2 && f.p.slabsCrafted == 2,
                    "Shift output/cost/native crafted callback differs");
            f.select(menu, f.p, Items.f_42371_);
            // Picking up the output puts it on the cursor and spends one more stone, leaving 1 in
            // the input.
            menu.m_150399_(1, 0, ClickType.PICKUP, f.p);
            require(menu.m_142621_().m_150930_(Items.f_42371_)
                    && menu.m_38853_(0).m_7993_().m_41613_() == 1, "Native cursor output/cost differs");
            // Closing twice checks that a second close neither duplicates nor loses the returned
            // stone and cursor item.
            f.p.m_6915_(); f.p.m_6915_();
            require(SurvivorInventory.count(f.p, Items.f_41922_) == 2
                    && SurvivorInventory.count(f.p, Items.f_42371_) == 1
                    && SurvivorInventory.count(f.p, Items.f_41905_) == 1,
                    "Close lost inputs/cursor or minted preview");
            menu = f.open(f.p);
            menu.m_38853_(0).m_269060_(new ItemStack(Items.f_41905_, 3));
            f.select(menu, f.p, Items.f_41922_);
            menu.m_150399_(1, 0, ClickType.QUICK_MOVE, f.p);
            // A shift-click on the output slot crafts the whole batch: 3 stone × 2 = 6 more slabs,
            // 8 in total, with input and output both left empty.
            require(SurvivorInventory.count(f.p, Items.f_41922_) == 8
                    && !menu.m_38853_(0).m_6657_() && !menu.m_38853_(1).m_6657_() && f.p.slabsCrafted == 8,
                    "Ordinary shift batch cost/output/callback differs");
            f.p.m_6915_(); f.hidden(); helper.m_177412_();
        }});
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_stonecutter_capacity")
    public static void prefilledCapacityRequiresEntireOutputAndClosePreservesUnpaidInput(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(helper)) {
            // Filling slots 0 to 5 makes the visible inventory full before the menu opens.
            for (int i = 0; i < 6; i++) f.p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
            // A vanilla StonecutterMenu pre-filled with 2 stone is opened directly, and the open
            // must still be adapted into a SurvivalProcessingMenu.
            f.p.m_5893_(new SimpleMenuProvider((id, inventory, who) -> {
                StonecutterMenu m = new StonecutterMenu(id, inventory, ContainerLevelAccess.m_39289_(f.level, f.pos));
                m.m_38853_(0).m_269060_(new ItemStack(Items.f_41905_, 2));
                return m;
            }, Component.m_237113_("Pre-filled stonecutter")));
            require(f.p.f_36096_ instanceof SurvivalProcessingMenu, "Pre-filled stonecutter not adapted");
            SurvivalProcessingMenu menu = (SurvivalProcessingMenu) f.p.f_36096_;
            f.hidden(); f.select(menu, f.p, Items.f_41922_);
            // With 63 slabs in slot 0 there is room for only 1 of the 2-slab output, so the take
            // must do nothing at all.
            f.p.m_150109_().m_6836_(0, new ItemStack(Items.f_41922_, 63));
            require(menu.m_7648_(f.p, 1).m_41619_()
                    && menu.m_38853_(0).m_7993_().m_41613_() == 2
                    && f.p.slabsCrafted == 0 && f.p.m_150109_().m_8020_(0).m_41613_() == 63,
                    "Partial capacity consumed paid output");
            // With 62 slabs exactly 2 fit: slot 0 reaches 64 and one stone is spent.
            f.p.m_150109_().m_6836_(0, new ItemStack(Items.f_41922_, 62));
            require(!menu.m_7648_(f.p, 1).m_41619_()
                    && f.p.m_150109_().m_8020_(0).m_41613_() == 64
                    && menu.m_38853_(0).m_7993_().m_41613_() == 1, "Exact capacity result failed");
            // Emptying slot 1 gives the remaining unpaid stone somewhere to go on close.
            f.p.m_150109_().m_6836_(1, ItemStack.f_41583_);
            f.p.m_6915_();
            require(SurvivorInventory.count(f.p, Items.f_41905_) == 1
                    && SurvivorInventory.count(f.p, Items.f_41922_) == 64, "Unpaid input close failed");
            menu = f.open(f.p);
            // After the input went back to the player, a new session must start with no recipes
            // and no output preview.
            require(menu.cuttingRecipes().isEmpty() && !menu.m_38853_(1).m_6657_(), "New session inherited preview");
            f.hidden(); helper.m_177412_();
        }});
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_stonecutter_customers")
    public static void customersRemainPrivateAndStaleAuthorityCreativeNativeArePreserved(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field f = new Field(helper)) {
            SurvivalProcessingMenu firstMenu = f.open(f.p);
            // A second customer opens the same block and gets its own menu, holding 3 stone where
            // the first holds 2.
            Customer other = f.player(); SurvivalProcessingMenu otherMenu = f.open(other);
            f.input(firstMenu, f.p, 2); f.input(otherMenu, other, 3);
            f.select(firstMenu, f.p, Items.f_41922_); f.select(otherMenu, other, Items.f_42371_);
            // The other customer must fail the first menu's validity check and must not be able to
            // press its buttons.
            require(!firstMenu.m_6875_(other) && !firstMenu.m_6366_(other, 0), "Other customer can control menu");
            firstMenu.m_7648_(f.p, 1);
            require(otherMenu.m_38853_(0).m_7993_().m_41613_() == 3
                    && otherMenu.m_38853_(1).m_7993_().m_150930_(Items.f_42371_), "Customers share native transaction");
            // The other customer takes its output only after the first has closed, so each close
            // must return only that customer's own leftovers: 2 slabs for the first, and 1 crafted
            // item plus 2 stone for the other.
            f.p.m_6915_(); otherMenu.m_7648_(other, 1); other.m_6915_();
            require(SurvivorInventory.count(f.p, Items.f_41922_) == 2
                    && SurvivorInventory.count(other, Items.f_42371_) == 1
                    && SurvivorInventory.count(other, Items.f_41905_) == 2, "Independent close/take failed");
            firstMenu = f.open(f.p); f.input(firstMenu, f.p, 1);
            // Moving the player 15 blocks along +x puts them out of reach with the menu still
            // open.
            f.select(firstMenu, f.p, Items.f_41922_); f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(15, 0, 0)));
            require(!firstMenu.m_6875_(f.p) && firstMenu.m_7648_(f.p, 1).m_41619_()
                    && !firstMenu.m_6366_(f.p, 0), "Distant service writable");
            // A pickup click from out of reach must leave the cursor empty.
            firstMenu.m_150399_(1, 0, ClickType.PICKUP, f.p);
            require(firstMenu.m_142621_().m_41619_(), "Stale click took output"); f.p.m_6915_();
            f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(0, 0, 2)));
            // Replacing the block while the menu is open must make the menu invalid.
            firstMenu = f.open(f.p); f.level.m_7731_(f.pos, Blocks.f_50016_.m_49966_(), 3);
            require(!firstMenu.m_6875_(f.p), "Removed source still valid"); f.p.m_6915_();
            f.level.m_7731_(f.pos, Blocks.f_50679_.m_49966_(), 3);
            // In creative mode, using the stonecutter must open the plain vanilla StonecutterMenu
            // and not the adapted one.
            f.p.m_143403_(GameType.CREATIVE);
            f.level.m_8055_(f.pos).m_60664_(f.level, f.p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(f.pos), Direction.UP, f.pos, false));
            require(f.p.f_36096_.getClass() == StonecutterMenu.class, "Creative stonecutter replaced");
            f.hidden(); helper.m_177412_();
        }});
    }
}
