/*
 * Game tests that run a loom through a custom processing menu with fake survival players and
 * compare its results with the native loom. Each test builds a Field fixture, which swaps a loom
 * into the structure and opens it with a simulated right-click. The test then feeds inputs from
 * the player's first inventory slots with quick-moves and walks pattern pages with menu buttons.
 * Field saves the previous block and block-entity data. Its close() shuts every fake player's menu
 * before restoring them, so returned items land first.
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
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalLoomGameTests {
    /**
     * Every check throws with its message, so the first failed expectation ends the test with that
     * reason.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }

    /**
     * Per-test fixture tracking every fake player it creates so close() can shut each one's menu.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel level; final BlockPos pos;
        final BlockState old; final CompoundTag tag; final List<FakePlayer> players = new ArrayList<>();
        final FakePlayer customer;
        Field(GameTestHelper helper) {
            level = helper.m_177100_(); pos = helper.m_177449_(new BlockPos(2, 2, 2));
            // Block-entity data is copied before the block is replaced; null means nothing is
            // restored later.
            old = level.m_8055_(pos); tag = level.m_7702_(pos) == null ? null : level.m_7702_(pos).m_187480_();
            // Flag 3 notifies neighbours and sends the change to clients, so the loom is usable by
            // the interaction that follows.
            level.m_7731_(pos, Blocks.f_50617_.m_49966_(), 3);
            customer = player();
        }
        FakePlayer player() {
            // A random UUID per call keeps two customers distinct, and each stands two blocks
            // along +Z from the loom, within reach.
            FakePlayer customer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LoomCustomer"));
            customer.m_143403_(GameType.SURVIVAL);
            customer.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 2))); players.add(customer);
            return customer;
        }
        SurvivalProcessingMenu open(FakePlayer customer) {
            // Opening goes through the block's own use handler rather than a menu provider, so
            // whatever replaces the native loom menu is what the test gets.
            level.m_8055_(pos).m_60664_(level, customer, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            require(customer.f_36096_ instanceof SurvivalProcessingMenu, "Native inventory survived loom open");
            SurvivalProcessingMenu menu = (SurvivalProcessingMenu)customer.f_36096_;
            // Kind 4 with three inputs is the loom payload every test expects before touching
            // slots.
            require(menu.kind() == 4 && menu.inputCount() == 3, "Wrong loom payload"); return menu;
        }
        /**
         * Writes the stack into the given inventory slot, finds the menu slot mirroring it and
         * quick-moves it; a non-empty return means the menu took it.
         */
        void put(SurvivalProcessingMenu menu, FakePlayer customer, int belt, ItemStack input) {
            customer.m_150109_().m_6836_(belt, input);
            // Matching both the container and its slot index is needed because menu slot numbers
            // differ from inventory indices.
            for (Slot slot : menu.f_38839_) if (slot.f_40218_ == customer.m_150109_() && slot.m_150661_() == belt) {
                require(!menu.m_7648_(customer, slot.f_40219_).m_41619_(), "Loom input did not route"); return;
            }
            throw new IllegalStateException("No visible belt");
        }
        // Buttons 0-8 pick a pattern on the current page, 9 and 10 turn to the previous and next page.
        void select(SurvivalProcessingMenu menu, FakePlayer customer, int index) {
            while (menu.recipePage() < index / 9) require(menu.m_6366_(customer, 10), "Missing next pattern page");
            while (menu.recipePage() > index / 9) require(menu.m_6366_(customer, 9), "Missing previous pattern page");
            // Page is index / 9 and button is index % 9; for example, index 20 needs page 2 and
            // button 2, and selectedChoice must then read 20.
            require(menu.m_6366_(customer, index % 9) && menu.selectedChoice() == index, "Pattern selection differs");
        }
        void hidden() {
            // Tests place items only in slots 0 to 5, so anything in 6 to 35 means the menu wrote
            // into slots it does not show.
            for (FakePlayer customer : players) for (int i = 6; i < 36; i++) require(customer.m_150109_().m_8020_(i).m_41619_(), "Hidden loom inventory write " + i);
        }
        @Override public void close() {
            // Menus close before the block is restored, and saved data is reloaded only when both
            // a saved tag and a new block entity exist.
            players.forEach(ServerPlayer::m_6915_); level.m_7731_(pos, old, 3);
            if (tag != null && level.m_7702_(pos) != null) level.m_7702_(pos).m_142466_(tag);
        }
    }

    /**
     * Reads the Patterns list of compound tags (type 10); a stack with no block-entity data gives
     * an empty list, so its layer count is zero.
     */
    private static ListTag patterns(ItemStack stack) {
        CompoundTag tag = BlockItem.m_186336_(stack);
        return tag == null ? new ListTag() : tag.m_128437_("Patterns", 10);
    }
    /**
     * Scans slots from 4 upward, past the three inputs and the result at 3, for a banner with
     * exactly that many layers.
     */
    private static ItemStack owned(SurvivalProcessingMenu menu, int layers) {
        for (int i = 4; i < menu.f_38839_.size(); i++) {
            ItemStack stack = menu.m_38853_(i).m_7993_();
            if (stack.m_150930_(Items.f_42660_) && patterns(stack).size() == layers) return stack;
        }
        throw new IllegalStateException("Owned banner missing");
    }

    /**
     * Checks every pattern preview against the real result, then batch-crafts three named banners
     * and layers one again on the cursor, checking close neither loses nor mints items.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_loom_patterns")
    public static void everyPatternPageMatchesNativePreviewAndBatchTakeRetainsNamedLayeredBanner(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field fixture = new Field(helper)) {
                SurvivalProcessingMenu menu = fixture.open(fixture.customer);
                ItemStack banner = new ItemStack(Items.f_42660_, 3);
                banner.m_41714_(Component.m_237113_("Убежище"));
                fixture.put(menu, fixture.customer, 0, banner);
                fixture.put(menu, fixture.customer, 1, new ItemStack(Items.f_42497_, 3));
                // More than 18 choices means at least three pages of nine, so both page buttons
                // are exercised.
                require(menu.choiceCount() > 18, "Fixture lacks multiple pattern pages");
                for (int i = 0; i < menu.choiceCount(); i++) {
                    ItemStack preview = menu.choicePreview(i);
                    fixture.select(menu, fixture.customer, i);
                    // The preview read before selecting must equal the result slot, count and tags
                    // included.
                    require(ItemStack.m_41728_(preview, menu.m_38853_(3).m_7993_()),
                        "Display pattern differs from actual native result " + i);
                }
                // The loop leaves the menu on the last page, so the next-page button must be
                // refused.
                require(!menu.m_6366_(fixture.customer, 10), "Past-last pattern page accepted");
                int last = menu.choiceCount() - 1; ItemStack expected = menu.choicePreview(last);
                // Quick-moving the result with three banners and three dyes loaded crafts all
                // three at once, leaving input 0 and the result empty.
                menu.m_150399_(3, 0, ClickType.QUICK_MOVE, fixture.customer);
                require(SurvivorInventory.count(fixture.customer, Items.f_42660_) == 3
                    && SurvivorInventory.count(fixture.customer, Items.f_42497_) == 0
                    && !menu.m_38853_(0).m_6657_() && !menu.m_38853_(3).m_6657_(), "Batch loom costs/output differ");
                ItemStack made = owned(menu, 1);
                require(ItemStack.m_150942_(made, expected) && made.m_41613_() == 3, "Taken pattern/name differs");
                // One made banner goes back into input 0, so the second layer is applied to an
                // already patterned, named banner.
                menu.m_38853_(0).m_269060_(menu.extractMatching(made.m_41777_(), 1));
                fixture.put(menu, fixture.customer, 1, new ItemStack(Items.f_42494_));
                fixture.select(menu, fixture.customer, 0); ItemStack layered = menu.choicePreview(0);
                // A plain pickup puts the layered result on the cursor instead of the inventory.
                menu.m_150399_(3, 0, ClickType.PICKUP, fixture.customer);
                require(ItemStack.m_41728_(menu.m_142621_(), layered) && patterns(layered).size() == 2
                    && patterns(layered).m_128728_(0).equals(patterns(expected).m_128728_(0))
                    && patterns(layered).m_128728_(1).m_128451_("Color") == DyeColor.BLUE.m_41060_(),
                    "Native cursor layering overwrote earlier pattern/name");
                // Closing twice must not drop or duplicate the cursor banner: two untouched
                // banners plus the cursor one still total three.
                fixture.customer.m_6915_(); fixture.customer.m_6915_();
                require(SurvivorInventory.count(fixture.customer, Items.f_42660_) == 3,
                    "Close lost layered cursor or minted preview");
                // Reopening must show the two-layer banner in a visible slot.
                menu = fixture.open(fixture.customer); owned(menu, 2); fixture.hidden();
                helper.m_177412_();
            }
        });
    }

    /**
     * Opens a native loom menu pre-filled with two banners, two dyes and a template, and checks
     * that it is adapted and kept to native rules.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_loom_template")
    public static void prefilledTemplateCapacityLimitAndUnpaidCloseRemainNative(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field fixture = new Field(helper)) {
                // Six full stacks fill the first six slots, so the player has no room for a
                // result.
                for (int i = 0; i < 6; i++) fixture.customer.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
                // The provider returns a native LoomMenu with inputs already set; the adapter must
                // take it over with those inputs.
                fixture.customer.m_5893_(new SimpleMenuProvider((id, inventory, who) -> {
                    LoomMenu loom = new LoomMenu(id, inventory, ContainerLevelAccess.m_39289_(fixture.level, fixture.pos));
                    loom.m_38853_(0).m_269060_(new ItemStack(Items.f_42660_, 2));
                    loom.m_38853_(1).m_269060_(new ItemStack(Items.f_42497_, 2));
                    loom.m_38853_(2).m_269060_(new ItemStack(Items.f_42720_)); return loom;
                }, Component.m_237113_("Pre-filled loom")));
                require(fixture.customer.f_36096_ instanceof SurvivalProcessingMenu, "Pre-filled loom not adapted");
                SurvivalProcessingMenu menu = (SurvivalProcessingMenu)fixture.customer.f_36096_;
                fixture.hidden(); require(menu.choiceCount() == 1, "Template did not restrict native patterns");
                fixture.select(menu, fixture.customer, 0);
                // Copied because the result slot's stack changes once anything is taken.
                ItemStack preview = menu.m_38853_(3).m_7993_().m_41777_();
                require(patterns(preview).m_128728_(0).m_128461_("Pattern").equals("flo"), "Wrong native template pattern");
                require(menu.m_7648_(fixture.customer, 3).m_41619_() && menu.m_38853_(0).m_7993_().m_41613_() == 2
                    && menu.m_38853_(1).m_7993_().m_41613_() == 2, "Full loom consumed inputs");
                // Freeing slot 0 makes room, so one quick-move charges one banner and one dye and
                // must leave the template in place.
                fixture.customer.m_150109_().m_6836_(0, ItemStack.f_41583_); menu.m_7648_(fixture.customer, 3);
                require(menu.m_38853_(0).m_7993_().m_41613_() == 1 && menu.m_38853_(1).m_7993_().m_41613_() == 1
                    && menu.m_38853_(2).m_7993_().m_150930_(Items.f_42720_), "Template consumed or wrong native cost");
                // Clearing slots 1 to 3 leaves room for returns: banners then total 2 (one
                // crafted, one returned), dyes 1, template 1.
                for (int i = 1; i < 4; i++) fixture.customer.m_150109_().m_6836_(i, ItemStack.f_41583_);
                fixture.customer.m_6915_();
                require(SurvivorInventory.count(fixture.customer, Items.f_42660_) == 2
                    && SurvivorInventory.count(fixture.customer, Items.f_42497_) == 1
                    && SurvivorInventory.count(fixture.customer, Items.f_42720_) == 1,
                    "Close lost unpaid inputs/template");
                // Builds a banner already carrying six layers to test the layer cap.
                menu = fixture.open(fixture.customer); ItemStack limited = new ItemStack(Items.f_42660_); ListTag list = new ListTag();
                for (int i = 0; i < 6; i++) { CompoundTag entry = new CompoundTag(); entry.m_128359_("Pattern", "cr");
                    entry.m_128405_("Color", DyeColor.RED.m_41060_()); list.add(entry); }
                CompoundTag tag = new CompoundTag(); tag.m_128365_("Patterns", list);
                BlockItem.m_186338_(limited, BlockEntityType.f_58935_, tag);
                menu.m_38853_(0).m_269060_(limited); menu.m_38853_(1).m_269060_(new ItemStack(Items.f_42494_));
                // With six layers present, no result may appear even with a dye loaded.
                require(!menu.m_38853_(3).m_6657_(), "Native six-pattern maximum bypassed");
                for (int i = 0; i < menu.choiceCount(); i++) require(menu.choicePreview(i).m_41619_(), "UI offers impossible seventh layer");
                // Each input slot must still refuse items its native predicate rejects.
                require(!menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42516_))
                    && !menu.m_38853_(1).m_5857_(new ItemStack(Items.f_41905_))
                    && !menu.m_38853_(2).m_5857_(new ItemStack(Items.f_42497_)), "Native input predicates lost");
                fixture.hidden(); helper.m_177412_();
            }
        });
    }

    /**
     * Two customers share one loom with private inputs; checks authority between them, distance
     * and block removal, and that creative players keep the native menu.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_loom_customers")
    public static void privateCustomersAuthorityAndCreativeNativeRemainCorrect(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field fixture = new Field(helper)) {
                SurvivalProcessingMenu ownMenu = fixture.open(fixture.customer); FakePlayer other = fixture.player();
                SurvivalProcessingMenu otherMenu = fixture.open(other);
                fixture.put(ownMenu, fixture.customer, 0, new ItemStack(Items.f_42660_));
                fixture.put(ownMenu, fixture.customer, 1, new ItemStack(Items.f_42497_));
                fixture.put(otherMenu, other, 0, new ItemStack(Items.f_42728_));
                fixture.put(otherMenu, other, 1, new ItemStack(Items.f_42494_));
                fixture.select(ownMenu, fixture.customer, 0); fixture.select(otherMenu, other, 1);
                // The second player must neither pass the first menu's validity check nor press
                // its buttons.
                require(!ownMenu.m_6875_(other) && !ownMenu.m_6366_(other, 0), "Other customer controls loom");
                // Finishing and closing the first customer's menu must leave the other's inputs
                // untouched.
                ownMenu.m_7648_(fixture.customer, 3); fixture.customer.m_6915_();
                require(otherMenu.m_38853_(0).m_7993_().m_150930_(Items.f_42728_)
                    && otherMenu.m_38853_(1).m_7993_().m_150930_(Items.f_42494_), "Customers share inputs");
                otherMenu.m_7648_(other, 3); other.m_6915_();
                // Each customer ends with exactly one result of their own input type.
                require(SurvivorInventory.count(fixture.customer, Items.f_42660_) == 1
                    && SurvivorInventory.count(other, Items.f_42728_) == 1, "Private result lost");
                // Moved 15 blocks along +X, the player must fail validity, have button presses
                // refused and quick-moves return nothing.
                ownMenu = fixture.open(fixture.customer); fixture.customer.m_146884_(Vec3.m_82539_(fixture.pos.m_7918_(15, 0, 0)));
                require(!ownMenu.m_6875_(fixture.customer) && !ownMenu.m_6366_(fixture.customer, 0)
                    && ownMenu.m_7648_(fixture.customer, 0).m_41619_(), "Distant loom writable");
                // A stale click on input 0 must not put anything on the cursor.
                ownMenu.m_150399_(0, 0, ClickType.PICKUP, fixture.customer);
                require(ownMenu.m_142621_().m_41619_(), "Stale loom click took input");
                fixture.customer.m_6915_(); fixture.customer.m_146884_(Vec3.m_82539_(fixture.pos.m_7918_(0, 0, 2)));
                // Replacing the loom with air must make the open menu invalid.
                ownMenu = fixture.open(fixture.customer); fixture.level.m_7731_(fixture.pos, Blocks.f_50016_.m_49966_(), 3);
                require(!ownMenu.m_6875_(fixture.customer), "Removed loom still valid");
                fixture.customer.m_6915_(); fixture.level.m_7731_(fixture.pos, Blocks.f_50617_.m_49966_(), 3);
                fixture.customer.m_143403_(GameType.CREATIVE);
                fixture.level.m_8055_(fixture.pos).m_60664_(fixture.level, fixture.customer, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(fixture.pos), Direction.UP, fixture.pos, false));
                // The exact class check rejects any subclass, so creative mode must get the
                // unmodified loom menu.
                require(fixture.customer.f_36096_.getClass() == LoomMenu.class, "Creative loom replaced"); fixture.hidden();
                helper.m_177412_();
            }
        });
    }
}
