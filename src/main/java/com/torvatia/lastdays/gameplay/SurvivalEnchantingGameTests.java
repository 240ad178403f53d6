/*
 * Game tests that drive a survival enchanting menu built on an enchanting table and check it
 * against a vanilla EnchantmentMenu. Each test builds a Field around a table at helper position
 * (2,2,2), opens menus for fake Customer players, and moves items through belt slots 0 to 5. The
 * tests then assert costs, clues, payment, results and what comes back on close, using require.
 * Closing the Field in try-with-resources removes the players and puts the old blocks back,
 * including when a require throws.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SurvivalEnchantingMenu;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnchantmentTableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalEnchantingGameTests {
    /**
     * Throws instead of returning, so the first failed check aborts the test body and the message
     * names the broken rule.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }

    /**
     * A fake survival player whose enchanted field adds up the amounts of one stat only; the tests
     * expect it to grow by exactly one per paid enchant.
     */
    private static final class Customer extends FakePlayer {
        int enchanted;
        Customer(ServerLevel level) { super(level, new GameProfile(UUID.randomUUID(), "EnchantCustomer")); m_143403_(GameType.SURVIVAL); }
        @Override public void m_6278_(Stat<?> stat, int amount) { if (stat.equals(Stats.f_12988_.m_12902_(Stats.f_12964_))) enchanted += amount; }
    }
    private record Cell(BlockState state, CompoundTag tag) {}
    // Places an enchanting table at the test origin and restores every changed block on close.
    private static final class Field implements AutoCloseable {
        /**
         * old is a LinkedHashMap, so close() restores blocks in the order they were first changed.
         */
        final ServerLevel level; final BlockPos pos; final Map<BlockPos, Cell> old = new LinkedHashMap<>();
        final List<Customer> players = new ArrayList<>(); final Customer p;
        /**
         * Clears every shelf offset and also the point halfway to it: x and z are halved by
         * integer division, so offset (2,1,-1) clears (1,1,0). This leaves the tests to add
         * shelves only when they call shelves().
         */
        Field(GameTestHelper h) { level = h.m_177100_(); pos = h.m_177449_(new BlockPos(2, 2, 2)); set(pos, Blocks.f_50201_);
            for (BlockPos offset : EnchantmentTableBlock.f_207902_) {
                set(pos.m_121955_(offset), Blocks.f_50016_);
                set(pos.m_7918_(offset.m_123341_() / 2, offset.m_123342_(), offset.m_123343_() / 2), Blocks.f_50016_);
            }
            p = player(); }
        void set(BlockPos at, Block block) {
            // computeIfAbsent keeps the first snapshot, so setting a position twice (air, then
            // shelf) still restores the block that was there before the test. A block entity's
            // data is saved only if one exists.
            old.computeIfAbsent(at.m_7949_(), p -> new Cell(level.m_8055_(p), level.m_7702_(p) == null ? null : level.m_7702_(p).m_187480_()));
            level.m_7731_(at, block.m_49966_(), 3);
        }
        void shelves() { for (BlockPos offset : EnchantmentTableBlock.f_207902_) set(pos.m_121955_(offset), Blocks.f_50078_); }
        /**
         * Each customer starts one block from the table and is tracked so that hidden() and
         * close() cover it.
         */
        Customer player() { Customer p = new Customer(level); p.m_146884_(Vec3.m_82539_(pos.m_7918_(0, 0, 1))); players.add(p); return p; }
        /**
         * Opens the menu through the table block's own interaction, then requires that the opened
         * menu is a SurvivalEnchantingMenu.
         */
        SurvivalEnchantingMenu open(Customer p) { level.m_8055_(pos).m_60664_(level, p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            require(p.f_36096_ instanceof SurvivalEnchantingMenu, "Native enchanting inventory not adapted"); return (SurvivalEnchantingMenu) p.f_36096_; }
        void put(SurvivalEnchantingMenu menu, Customer p, int belt, ItemStack stack) {
            // Writes the stack into the belt slot, finds the menu slot backed by that inventory
            // index and calls m_7648_ on it. A non-empty return is taken to mean the item went
            // into the table.
            p.m_150109_().m_6836_(belt, stack); for (Slot slot : menu.f_38839_) if (slot.f_40218_ == p.m_150109_() && slot.m_150661_() == belt) { require(!menu.m_7648_(p, slot.f_40219_).m_41619_(), "Enchant input did not route"); return; }
            throw new IllegalStateException("No belt slot");
        }
        void compareNative(SurvivalEnchantingMenu menu, Customer p) {
            // A throwaway vanilla menu on the same inventory and table, given copies of both
            // inputs, so its three costs, clues and clue levels can be compared entry by entry.
            EnchantmentMenu native_ = new EnchantmentMenu(99, p.m_150109_(), ContainerLevelAccess.m_39289_(level, pos));
            native_.m_38853_(0).m_269060_(menu.m_38853_(0).m_7993_().m_41777_()); native_.m_38853_(1).m_269060_(menu.m_38853_(1).m_7993_().m_41777_());
            for (int i = 0; i < 3; i++) require(menu.cost(i) == native_.f_39446_[i] && menu.clue(i) == native_.f_39447_[i]
                    && menu.clueLevel(i) == native_.f_39448_[i], "Native seeded offer differs " + i);
            // Empties the copies so the throwaway menu is left holding no items.
            native_.m_38853_(0).m_269060_(ItemStack.f_41583_); native_.m_38853_(1).m_269060_(ItemStack.f_41583_);
        }
        // Inventory slots 6 to 35 must stay empty for every customer.
        void hidden() { for (Customer p : players) for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(), "Hidden enchanting inventory write " + i); }
        /**
         * Players are removed before the blocks are restored. Saved block-entity data is reloaded
         * only where a block entity exists after the restore.
         */
        @Override public void close() { players.forEach(ServerPlayer::m_6915_); for (var e : old.entrySet()) { level.m_7731_(e.getKey(), e.getValue().state(), 3);
            if (e.getValue().tag() != null && level.m_7702_(e.getKey()) != null) level.m_7702_(e.getKey()).m_142466_(e.getValue().tag()); } }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_enchanting_costs")
    public static void nativeShelfOffersExperienceLapisSeedHintAndInPlaceResultRemainCorrect(GameTestHelper h) {
        // The whole body runs inside GameTestEntityChunks.runRegion with the table position and
        // 16, and the Field closes before that call returns.
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> { try (Field f = new Field(h)) {
        SurvivalEnchantingMenu menu = f.open(f.p);
        // Damage 100 and a custom name let the test check that enchanting keeps both.
        ItemStack sword = new ItemStack(Items.f_42388_); sword.m_41714_(Component.m_237113_("Убежище")); sword.m_41721_(100);
        f.put(menu, f.p, 0, sword); f.put(menu, f.p, 1, new ItemStack(Items.f_42534_, 5)); f.compareNative(menu, f.p);
        // With no shelves the third offer must cost 1 to 29. Adding shelves and calling m_6654_ on
        // the input slot must raise it to 30 and still match vanilla.
        int low = menu.cost(2); require(low > 0 && low < 30, "No-shelf native cost differs"); f.shelves(); menu.m_38853_(0).m_6654_();
        require(menu.cost(2) == 30, "Physical bookshelves do not affect offers"); f.compareNative(menu, f.p);

        // One level short of 30: both the check and the click must refuse, and the item and the 5
        // lapis must stay as they were.
        f.p.f_36078_ = 29; require(!menu.canEnchant(f.p, 2) && !menu.m_6366_(f.p, 2) && !menu.m_38853_(0).m_7993_().m_41793_()
                && menu.m_38853_(1).m_7993_().m_41613_() == 5, "Required level bypassed");
        // With enough levels, 2 lapis is too few for the third offer, so the level must stay 30.
        f.p.f_36078_ = 30; menu.m_38853_(1).m_269060_(new ItemStack(Items.f_42534_, 2));
        require(!menu.m_6366_(f.p, 2) && f.p.f_36078_ == 30, "Insufficient lapis bypassed");
        // The seed and the hint are recorded before paying, so the result can be checked against
        // the advertised clue and the seed checked for change.
        menu.m_38853_(1).m_269060_(new ItemStack(Items.f_42534_, 5)); int seed = f.p.m_36322_(); int clue = menu.clue(2), level = menu.clueLevel(2);
        require(menu.canEnchant(f.p, 2) && menu.m_6366_(f.p, 2), "Paid native enchant refused");
        ItemStack result = menu.m_38853_(0).m_7993_();
        require(result.m_41793_() && result.m_41773_() == 100 && result.m_41786_().getString().equals("Убежище")
                && EnchantmentHelper.m_44843_(Enchantment.m_44697_(clue), result) >= level, "Native hint/name/damage/result differs");
        // Worked cost of the third offer: level 30 goes to 27 and lapis 5 goes to 2, with one stat
        // increment.
        require(f.p.f_36078_ == 27 && menu.m_38853_(1).m_7993_().m_41613_() == 2 && f.p.enchanted == 1 && f.p.m_36322_() != seed,
                "Native XP lapis stat or seed callback differs");
        require(!menu.m_6366_(f.p, 2) && f.p.f_36078_ == 27 && f.p.enchanted == 1, "Repeated enchant charged again");

        // Fills belt slots 0 to 5 so there is nowhere to move the result; the transfer must return
        // empty and leave the enchanted sword in the table.
        for (int i = 0; i < 6; i++) f.p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
        require(menu.m_7648_(f.p, 0).m_41619_() && menu.m_38853_(0).m_7993_().m_41793_(), "Full inventory lost in-place result");
        // Frees slot 0 for the result and then slot 1, so closing has room to return the 2
        // remaining lapis.
        f.p.m_150109_().m_6836_(0, ItemStack.f_41583_); menu.m_7648_(f.p, 0); f.p.m_150109_().m_6836_(1, ItemStack.f_41583_);
        f.p.m_6915_(); require(SurvivorInventory.count(f.p, Items.f_42388_) == 1
                && SurvivorInventory.count(f.p, Items.f_42534_) == 2, "Close lost enchanted result or lapis");
        f.hidden(); h.m_177412_();
        } });
    }

    /**
     * Opens a vanilla menu already holding a named book and 4 lapis, and checks that it is adapted
     * without losing the inputs.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_enchanting_prefilled")
    public static void prefilledBookConversionAndUnpaidCursorCloseStayInVisibleBelongings(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> { try (Field f = new Field(h)) {
        f.shelves(); f.p.f_36078_ = 30; f.p.m_5893_(new SimpleMenuProvider((id, inv, who) -> {
            EnchantmentMenu native_ = new EnchantmentMenu(id, inv, ContainerLevelAccess.m_39289_(f.level, f.pos));
            ItemStack book = new ItemStack(Items.f_42517_); book.m_41714_(Component.m_237113_("Журнал"));
            native_.m_38853_(0).m_269060_(book); native_.m_38853_(1).m_269060_(new ItemStack(Items.f_42534_, 4));
            return native_;
        }, Component.m_237113_("Pre-filled enchanting")));
        require(f.p.f_36096_ instanceof SurvivalEnchantingMenu, "Pre-filled menu not adapted");
        SurvivalEnchantingMenu menu = (SurvivalEnchantingMenu) f.p.f_36096_; f.hidden();
        // Slot 0 must hold at most one item, and slot 1 must still refuse an item other than
        // lapis.
        require(menu.m_38853_(0).m_6641_() == 1 && !menu.m_38853_(1).m_5857_(new ItemStack(Items.f_42494_)), "Native slot restrictions lost");
        require(menu.m_6366_(f.p, 2), "Native book enchant refused"); ItemStack result = menu.m_38853_(0).m_7993_();
        require(result.m_150930_(Items.f_42690_) && !EnchantedBookItem.m_41163_(result).isEmpty()
                && result.m_41786_().getString().equals("Журнал"), "Native stored enchantments/name lost");
        // Picking the result up onto the cursor must stop a second enchant.
        menu.m_150399_(0, 0, ClickType.PICKUP, f.p);
        require(menu.m_142621_().m_150930_(Items.f_42690_) && !menu.m_6366_(f.p, 0), "Carried item did not block stale enchanting");
        // Closes twice; totals must count the carried book once: 1 enchanted book, 0 plain books,
        // 4 - 3 = 1 lapis.
        f.p.m_6915_(); f.p.m_6915_();
        require(SurvivorInventory.count(f.p, Items.f_42690_) == 1 && SurvivorInventory.count(f.p, Items.f_42517_) == 0
                && SurvivorInventory.count(f.p, Items.f_42534_) == 1, "Book cursor close totals differ");
        // An item that cannot be enchanted gives cost 0 and is refused. Closing must return it and
        // the 2 lapis, for 1 + 2 = 3 lapis in all.
        menu = f.open(f.p); menu.m_38853_(0).m_269060_(new ItemStack(Items.f_42415_)); menu.m_38853_(1).m_269060_(new ItemStack(Items.f_42534_, 2));
        require(menu.cost(0) == 0 && !menu.m_6366_(f.p, 0), "Non-enchantable item accepted"); f.p.m_6915_();
        require(SurvivorInventory.count(f.p, Items.f_42415_) == 1 && SurvivorInventory.count(f.p, Items.f_42534_) == 3, "Unpaid close lost inputs");
        f.hidden(); h.m_177412_();
        } });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_enchanting_customers")
    public static void privateCustomersAuthorityCreativeAndStaleClicksRemainNative(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> { try (Field f = new Field(h)) {
        // Two customers with their own menus on the same table; each fills only its own inputs, 3
        // lapis apiece.
        f.shelves(); SurvivalEnchantingMenu a = f.open(f.p); Customer other = f.player(); SurvivalEnchantingMenu b = f.open(other);
        f.p.f_36078_ = 30; other.f_36078_ = 30; f.put(a, f.p, 0, new ItemStack(Items.f_42388_)); f.put(a, f.p, 1, new ItemStack(Items.f_42534_, 3));
        f.put(b, other, 0, new ItemStack(Items.f_42390_)); f.put(b, other, 1, new ItemStack(Items.f_42534_, 3));
        // The copy of b's input is compared after a enchants, to show that one customer's payment
        // leaves the other's item, lapis and level alone.
        ItemStack before = b.m_38853_(0).m_7993_().m_41777_(); require(!a.m_6875_(other) && !a.m_6366_(other, 0), "Another customer controls enchanting");
        a.m_6366_(f.p, 2); f.p.m_6915_(); require(ItemStack.m_41728_(before, b.m_38853_(0).m_7993_())
                && b.m_38853_(1).m_7993_().m_41613_() == 3 && other.f_36078_ == 30, "Enchanting customers share costs/input");
        require(b.m_6366_(other, 2), "Second customer cannot enchant"); other.m_6915_();
        require(SurvivorInventory.count(f.p, Items.f_42388_) == 1
                && SurvivorInventory.count(other, Items.f_42390_) == 1, "Private close lost output");

        // Fifteen blocks away, the menu must report invalid, refuse enchanting and refuse
        // transfers.
        a = f.open(f.p); f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(15, 0, 0)));
        require(!a.m_6875_(f.p) && !a.m_6366_(f.p, 0) && a.m_7648_(f.p, 0).m_41619_(), "Distant enchanting writable");
        // A click in that stale menu must not put the input on the cursor.
        a.m_150399_(0, 0, ClickType.PICKUP, f.p); require(a.m_142621_().m_41619_(), "Stale enchanting click took input");
        f.p.m_6915_(); f.p.m_146884_(Vec3.m_82539_(f.pos.m_7918_(0, 0, 1))); a = f.open(f.p);
        // Removing the table must make an open menu invalid.
        f.level.m_7731_(f.pos, Blocks.f_50016_.m_49966_(), 3); require(!a.m_6875_(f.p), "Removed table still valid"); f.p.m_6915_();
        // In creative mode the same table interaction must open the plain vanilla EnchantmentMenu,
        // not the survival one.
        f.level.m_7731_(f.pos, Blocks.f_50201_.m_49966_(), 3); f.p.m_143403_(GameType.CREATIVE);
        f.level.m_8055_(f.pos).m_60664_(f.level, f.p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(f.pos), Direction.UP, f.pos, false));
        require(f.p.f_36096_.getClass() == EnchantmentMenu.class, "Creative enchanting replaced"); f.hidden(); h.m_177412_();
        } });
    }
}
