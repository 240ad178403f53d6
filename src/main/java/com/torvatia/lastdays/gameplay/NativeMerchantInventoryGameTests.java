/*
 * Game tests that spawn real villagers and wandering traders, open their merchant menu for fake
 * survival players, and check that a SurvivalMerchantMenu replaces the plain MerchantMenu without
 * changing prices, stock, experience, restock or item totals. Each test builds a Field, which owns
 * the world, spawn point, customers and traders. Its open method wraps the interaction with a
 * PriceBeforeOpen listener, so prices seen on the plain menu can be compared with the final menu.
 * Every test finishes with hidden, which requires inventory indices 6 to 35 to stay empty, and
 * try-with-resources closes the Field even when a require throws.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Authority tests run real server trader objects that open their native merchant menu. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NativeMerchantInventoryGameTests {
    /**
     * Throws IllegalStateException carrying why when ok is false; the tests use it as their only
     * assertion, so the message names the broken expectation.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException(why);
        }
    }

    /**
     * Fake player with a random UUID per instance, so several customers in one Field never share
     * an identity.
     */
    private static final class Customer extends FakePlayer {
        int trades;

        Customer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "NativeBuyer"));
            // Starts in GameType.SURVIVAL; the authority test later switches to CREATIVE through
            // the same call to check that no replacement menu is used then.
            m_143403_(GameType.SURVIVAL);
        }

        /**
         * Counts only one stat, the one built from Stats.f_12988_ and Stats.f_12941_, and adds its
         * amount to trades; every other stat is ignored, so the loop in the first test can require
         * trades == i + 1 after each purchase.
         */
        @Override
        public void m_6278_(Stat<?> stat, int amount) {
            if (stat.equals(Stats.f_12988_.m_12902_(Stats.f_12941_))) {
                trades += amount;
            }
        }
    }

    /**
     * Snapshot taken when the plain merchant menu opens: the count of each offer's m_45358_ stack
     * and each m_45377_ value, by offer index.
     */
    public static final class PriceBeforeOpen {
        final Customer player;
        int[] cost;
        int[] special;

        PriceBeforeOpen(Customer player) {
            this.player = player;
        }

        /**
         * HIGHEST priority lets the snapshot run before lower-priority listeners on the same event
         * see or change the container.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void opened(PlayerContainerEvent.Open event) {
            // Exact class equality skips subclasses such as SurvivalMerchantMenu, and events for
            // other players are ignored, so cost stays null unless a plain MerchantMenu opened for
            // this player.
            if (event.getEntity() != player || event.getContainer().getClass() != MerchantMenu.class) {
                return;
            }
            var offers = ((MerchantMenu) event.getContainer()).m_40075_();
            cost = offers.stream().mapToInt(o -> o.m_45358_().m_41613_()).toArray();
            special = offers.stream().mapToInt(MerchantOffer::m_45377_).toArray();
        }
    }

    /**
     * Test fixture: one villager with two fixed offers plus a first customer, with lists of every
     * spawned customer and trader so close can reach them all.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final Vec3 at;
        final List<Customer> players = new ArrayList<>();
        final List<AbstractVillager> traders = new ArrayList<>();
        final Customer customer;
        final Villager villager;

        /**
         * The villager gets level 3 through VillagerData and the value 70 through m_35546_; the
         * first test reads both back from the menu via m_40071_ and m_40065_.
         */
        Field(GameTestHelper helper) {
            world = helper.m_177100_();
            at = Vec3.m_82539_(helper.m_177449_(new BlockPos(2, 2, 2)));
            customer = player();
            villager = new Villager(EntityType.f_20492_, world);
            villager.m_34375_(new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35594_, 3));
            villager.m_35546_(70);
            spawn(villager);
            // Offers are cleared after spawning so only the two offers below exist, making index 0
            // and 1 fixed for every test.
            villager.m_6616_().clear();
            // Renamed enchanted book used as the result of offer 0; the first test later requires
            // the name and a one-entry enchantment list to survive the purchase.
            ItemStack book = new ItemStack(Items.f_42690_);
            book.m_41714_(Component.m_237113_("Руководство"));
            EnchantedBookItem.m_41153_(book, new EnchantmentInstance(Enchantments.f_44986_, 2));
            // Offer 0: 8 of f_42616_ plus one f_42517_ for the book, max uses 2, 5 experience
            // each, price multiplier 0.2. With two uses the first test can exhaust it in exactly
            // two trades.
            villager.m_6616_().add(new MerchantOffer(
                    new ItemStack(Items.f_42616_, 8), new ItemStack(Items.f_42517_), book, 2, 5, 0.2F));
            // Offer 1: 3 of f_42616_ for 2 of f_42406_, max uses 3, 2 experience, multiplier 0;
            // the prefilled test expects a payment of 6 to drop to 3 after one trade.
            villager.m_6616_().add(new MerchantOffer(new ItemStack(Items.f_42616_, 3), new ItemStack(Items.f_42406_, 2), 3, 2, 0.0F));
        }

        /**
         * Each customer is placed one block along x from the trader position and recorded in
         * players, so hidden and close cover it.
         */
        Customer player() {
            Customer customer = new Customer(world);
            customer.m_146884_(at.m_82520_(1, 0, 0));
            players.add(customer);
            return customer;
        }

        /**
         * Every trader stands exactly at the shared point, so the one-block offset of customers
         * holds for each of them; a failed world add aborts the test before the trader is tracked.
         */
        void spawn(AbstractVillager trader) {
            trader.m_146884_(at);
            trader.m_21557_(true);
            trader.m_20242_(true);
            trader.m_20331_(true);
            require(world.m_7967_(trader), "Native trader not added");
            traders.add(trader);
        }

        /**
         * Equips the first InventoryClothingItem found with at least 8 storage slots into the
         * first slot of its type; a missing capability throws IllegalStateException, and an empty
         * search throws from orElseThrow.
         */
        void pockets(Customer customer) {
            var data = customer.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(() -> new IllegalStateException("No player data"));
            Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get()).filter(candidate -> candidate instanceof InventoryClothingItem c && c.storageSlots() >= 8).findFirst().orElseThrow();
            data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(((InventoryClothingItem) item).slotType()), new ItemStack(item));
        }

        /**
         * Opens through the trader's own interaction and returns the replacement menu, requiring
         * the plain MerchantMenu to have opened first for this customer, trading to be bound to
         * this customer, and offers to be the trader's own list object.
         */
        SurvivalMerchantMenu open(Customer customer, AbstractVillager trader) {
            var prices = new PriceBeforeOpen(customer);
            // The listener is registered only for this call and removed in finally, so a failed
            // require cannot leave it on the event bus for later tests.
            MinecraftForge.EVENT_BUS.register(prices);
            try {
                // Any trader that is neither Villager nor WanderingTrader fails with
                // ClassCastException here.
                if (trader instanceof Villager villager) {
                    villager.m_6071_(customer, InteractionHand.MAIN_HAND);
                } else {
                    ((WanderingTrader) trader).m_6071_(customer, InteractionHand.MAIN_HAND);
                }
                require(customer.f_36096_ instanceof SurvivalMerchantMenu, "Native trader kept vanilla inventory");
                var menu = (SurvivalMerchantMenu) customer.f_36096_;
                require(trader.m_7962_() == customer && prices.cost != null
                        && menu.m_40075_() == trader.m_6616_(), "Trader binding/offers identity lost");
                // Each offer's cost count and m_45377_ value must equal what the plain menu
                // showed, e.g. a discounted cost of 5 recorded on open must still be 5 after the
                // swap.
                for (int i = 0; i < prices.cost.length; i++) {
                    require(menu.m_40075_().get(i).m_45358_().m_41613_() == prices.cost[i]
                            && menu.m_40075_().get(i).m_45377_() == prices.special[i],
                            "Temporary close changed authorized customer price");
                }
                return menu;
            } finally {
                MinecraftForge.EVENT_BUS.unregister(prices);
            }
        }

        /**
         * Checks every customer in the Field, not just the one under test, so a second player
         * opened in the authority test is also covered.
         */
        void hidden() {
            for (var customer : players) {
                for (int i = 6; i < 36; i++) {
                    require(customer.m_150109_().m_8020_(i).m_41619_(), "Native trade wrote hidden inventory " + i);
                }
            }
        }

        /**
         * Runs from try-with-resources even when a require throws, calling m_6915_ on each
         * customer and m_146870_ on each trader that went through spawn.
         */
        @Override
        public void close() {
            players.forEach(ServerPlayer::m_6915_);
            traders.forEach(Entity::m_146870_);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_native_trade_prices")
    public static void nativeHeroPricesStockMerchantXpAndRestockRemainAuthoritative(GameTestHelper helper) {
        // The Field is built and closed inside the runRegion callback, so all spawning and removal
        // happens within that call.
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            field.pockets(field.customer);
            // The effect and the MAJOR_POSITIVE gossip of 20 are set before opening; the require
            // below expects them to push offer 0 below its base of 8 with a negative m_45377_.
            field.customer.m_7292_(new MobEffectInstance(MobEffects.f_19595_, 1200));
            field.villager.m_35517_().m_26191_(field.customer.m_20148_(), GossipType.MAJOR_POSITIVE, 20);
            // Funds two purchases: 40 of the first cost item and 2 of the second, one second-cost
            // item per trade.
            field.customer.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 40));
            field.customer.m_150109_().m_6836_(1, new ItemStack(Items.f_42517_, 2));
            var menu = field.open(field.customer, field.villager);
            var offer = field.villager.m_6616_().get(0);
            int price = offer.m_45358_().m_41613_();
            require(price < 8 && offer.m_45377_() < 0 && menu.m_40071_() == 3
                    && menu.m_40065_() == 70 && menu.m_40076_() && menu.m_40074_(),
                    "Native price/level/XP/restock metadata differs");
            // Two rounds exhaust offer 0's max uses of 2; each round checks that slot 0 holds
            // exactly price items, slot 1 the second cost item, and slot 2 the book.
            for (int i = 0; i < 2; i++) {
                menu.m_40072_(0);
                require(menu.m_38853_(0).m_7993_().m_41613_() == price
                        && menu.m_38853_(1).m_7993_().m_150930_(Items.f_42517_)
                        && menu.m_38853_(2).m_7993_().m_150930_(Items.f_42690_),
                        "Native two-input offer not funded");
                menu.m_7648_(field.customer, 2);
                // After round i, uses are i + 1, villager experience is 70 plus 5 per trade (75,
                // then 80), and the Customer stat counter is i + 1.
                require(offer.m_45371_() == i + 1 && field.villager.m_7809_() == 70 + (i + 1) * 5
                        && field.customer.trades == i + 1, "Native stock/XP/stat callback differs");
            }
            // Totals after two trades: 2 books, 40 - 2 * price of the first cost item (for a price
            // of 5 this leaves 30), and none of the second cost item.
            require(offer.m_45380_() && SurvivorInventory.count(field.customer, Items.f_42690_) == 2
                    && SurvivorInventory.count(field.customer, Items.f_42616_) == 40 - 2 * price
                    && SurvivorInventory.count(field.customer, Items.f_42517_) == 0,
                    "Exact output/payment/stock totals differ");
            // Once uses reach the maximum, slot 0 must stay empty, slot 2 must refuse m_6657_, and
            // m_7648_ on slot 2 must return an empty stack.
            menu.m_40072_(0);
            require(menu.m_38853_(0).m_7993_().m_41619_() && !menu.m_38853_(2).m_6657_()
                    && menu.m_7648_(field.customer, 2).m_41619_(), "Exhausted trade still payable");
            // m_35510_ must reset uses on the same offer object the menu still lists, not on a
            // copy.
            field.villager.m_35510_();
            require(offer.m_45371_() == 0 && !offer.m_45380_() && menu.m_40075_().get(0) == offer,
                    "Native restock not visible on same offers");
            // Switching to offer 1 checks that the payment placed matches that offer's current
            // m_45358_ count.
            menu.m_40063_(1);
            menu.m_40072_(1);
            require(menu.m_38853_(0).m_7993_().m_41613_() == field.villager.m_6616_().get(1).m_45358_().m_41613_(),
                    "Restocked/current native price not used");
            // After closing, the villager must have no bound player and every offer's m_45377_
            // must be back to 0.
            field.customer.m_6915_();
            require(field.villager.m_7962_() == null && field.villager.m_6616_().stream()
                    .allMatch(entry -> entry.m_45377_() == 0), "Final close did not perform native customer/price release");
            // Scans the slots of an ExtraInventoryMenu built over the customer's inventory,
            // checking each book found for the custom name and one enchantment entry.
            var saved = new ExtraInventoryMenu(-1, field.customer.m_150109_());
            for (var slot : saved.f_38839_) {
                if (slot.m_7993_().m_150930_(Items.f_42690_)) {
                    require(slot.m_7993_().m_41786_().getString().equals("Руководство")
                            && EnchantedBookItem.m_41163_(slot.m_7993_()).size() == 1,
                            "Native purchased book metadata lost");
                }
            }
            field.hidden();
            helper.m_177412_();
        }});
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_native_trade_prefilled")
    public static void prefilledPaymentsCapacityCursorAndSelectionCloseCannotMintPreview(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            // Fills indices 0 to 5 with full stacks and adds no clothing, leaving no free room for
            // the trade result.
            for (int i = 0; i < 6; i++) {
                field.customer.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
            }
            // The villager is bound by hand and the provider builds a plain MerchantMenu with
            // offer 1 selected and 6 payment items already in slot 0, so adaptation of a prefilled
            // menu is tested rather than a fresh open.
            field.villager.m_7189_(field.customer);
            field.customer.m_5893_(new SimpleMenuProvider((id, inventory, player) -> {
                var nativeMenu = new MerchantMenu(id, inventory, field.villager);
                nativeMenu.m_40063_(1);
                nativeMenu.m_38853_(0).m_269060_(new ItemStack(Items.f_42616_, 6));
                return nativeMenu;
            }, field.villager.m_5446_()));
            require(field.customer.f_36096_ instanceof SurvivalMerchantMenu, "Pre-filled native menu not adapted");
            var menu = (SurvivalMerchantMenu) field.customer.f_36096_;
            // With 6 payment items for offer 1's cost of 3, slot 2 must show its 2-item result.
            require(menu.selectedOffer() == 1 && menu.m_38853_(0).m_7993_().m_41613_() == 6
                    && menu.m_38853_(2).m_7993_().m_41613_() == 2, "Active hint/payment/result not restored");
            field.hidden();
            // m_7648_ on the result must give nothing, and uses and payment must stay unchanged,
            // because the full inventory has no room.
            require(menu.m_7648_(field.customer, 2).m_41619_()
                    && field.villager.m_6616_().get(1).m_45371_() == 0
                    && menu.m_38853_(0).m_7993_().m_41613_() == 6, "Full inventory charged partial purchase");
            // After the failed purchase, asking for offer 0 must leave offer 1 selected with the 6
            // payment items in place.
            menu.m_40063_(0);
            require(menu.selectedOffer() == 1 && menu.m_38853_(0).m_7993_().m_41613_() == 6,
                    "Failed payment return switched offer");
            // Emptying index 0 is not needed for a cursor pickup; the PICKUP click puts 2 results
            // on the cursor, raises uses to 1 and takes 3 of the 6 payment items.
            field.customer.m_150109_().m_6836_(0, ItemStack.f_41583_);
            menu.m_150399_(2, 0, ClickType.PICKUP, field.customer);
            require(menu.m_142621_().m_150930_(Items.f_42406_) && menu.m_142621_().m_41613_() == 2
                    && field.villager.m_6616_().get(1).m_45371_() == 1
                    && menu.m_38853_(0).m_7993_().m_41613_() == 3, "Cursor trade cost/stock differs");
            // Index 1 is emptied so the 2 cursor items and 3 leftover payment items have room;
            // closing twice must return each exactly once, leaving counts of 2 and 3 and no bound
            // player.
            field.customer.m_150109_().m_6836_(1, ItemStack.f_41583_);
            field.customer.m_6915_();
            field.customer.m_6915_();
            require(SurvivorInventory.count(field.customer, Items.f_42406_) == 2
                    && SurvivorInventory.count(field.customer, Items.f_42616_) == 3
                    && field.villager.m_7962_() == null, "Cursor/unpaid close lost or duplicated items/preview");
            field.hidden();
            helper.m_177412_();
        }});
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_native_trade_authority")
    public static void nativeBusyTraderOwnerDistanceRemovalAndCreativeRemainCorrect(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            field.pockets(field.customer);
            var menu = field.open(field.customer, field.villager);
            // A second customer near the busy villager; its two menu fields staying the same
            // object shows no trade menu opened, while the first customer stays bound.
            var other = field.player();
            field.villager.m_6071_(other, InteractionHand.MAIN_HAND);
            require(other.f_36096_ == other.f_36095_
                    && field.villager.m_7962_() == field.customer && !menu.m_6875_(other),
                    "Busy native trader changed customer");
            field.customer.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 8));
            field.customer.m_150109_().m_6836_(1, new ItemStack(Items.f_42517_));
            menu.m_40072_(0);
            // Moves the customer 12 blocks from the trader; m_6875_ must then fail, and both
            // m_7648_ and m_6366_ on the result slot must refuse.
            field.customer.m_146884_(field.at.m_82520_(12, 0, 0));
            require(!menu.m_6875_(field.customer) && menu.m_7648_(field.customer, 2).m_41619_()
                    && !menu.m_6366_(field.customer, 2), "Distant native trade writable");
            // A PICKUP on the result from that distance must leave the cursor empty and offer 0
            // unused.
            menu.m_150399_(2, 0, ClickType.PICKUP, field.customer);
            require(menu.m_142621_().m_41619_() && field.villager.m_6616_().get(0).m_45371_() == 0,
                    "Stale distant take charged stock");
            // Closing the rejected menu must return the full payment of 8 and 1 to the inventory.
            field.customer.m_6915_();
            require(SurvivorInventory.count(field.customer, Items.f_42616_) == 8
                    && SurvivorInventory.count(field.customer, Items.f_42517_) == 1,
                    "Revoked close lost payment");
            // Back within one block, a fresh open must succeed, then health set to 0 must make
            // m_6875_ fail.
            field.customer.m_146884_(field.at.m_82520_(1, 0, 0));
            menu = field.open(field.customer, field.villager);
            field.villager.m_21153_(0);
            require(!menu.m_6875_(field.customer), "Dead native trader remained valid");
            field.customer.m_6915_();
            // Health is restored to m_21233_ before the creative check so the villager can accept
            // the interaction again.
            field.villager.m_21153_(field.villager.m_21233_());
            // In creative mode the open must yield exactly a plain MerchantMenu, not the
            // replacement.
            field.customer.m_143403_(GameType.CREATIVE);
            field.villager.m_6071_(field.customer, InteractionHand.MAIN_HAND);
            require(field.customer.f_36096_.getClass() == MerchantMenu.class,
                    "Creative native trade replaced");
            field.hidden();
            helper.m_177412_();
        }});
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_native_trade_wanderer")
    public static void actualWanderingTraderUsesFiniteNativeOffersWithoutVillagerXpBar(GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
        try (Field field = new Field(helper)) {
            // Wandering traders skip the Villager branch of open, so they take the WanderingTrader
            // cast there.
            var trader = new WanderingTrader(EntityType.f_20494_, field.world);
            field.spawn(trader);
            trader.m_6616_().clear();
            // Single offer: 2 of f_42616_ for 3 of f_42518_, max uses 1, no experience.
            trader.m_6616_().add(new MerchantOffer(
                    new ItemStack(Items.f_42616_, 2), new ItemStack(Items.f_42518_, 3), 1, 0, 0.0F));
            field.pockets(field.customer);
            // 4 payment items pay for one trade with 2 left over, which the require below checks.
            field.customer.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 4));
            var menu = field.open(field.customer, trader);
            // The menu for this trader must report level 0 and false for both m_40076_ and
            // m_40074_, unlike the villager menu.
            require(menu.m_40071_() == 0 && !menu.m_40076_() && !menu.m_40074_(),
                    "Wanderer inherited villager metadata");
            menu.m_40072_(0);
            menu.m_7648_(field.customer, 2);
            require(trader.m_6616_().get(0).m_45371_() == 1
                    && SurvivorInventory.count(field.customer, Items.f_42518_) == 3
                    && SurvivorInventory.count(field.customer, Items.f_42616_) == 2,
                    "Wanderer native cost/result differs");
            // Closing must clear the wandering trader's bound customer the same way as for the
            // villager.
            field.customer.m_6915_();
            require(trader.m_7962_() == null, "Wanderer retained customer");
            field.hidden();
            helper.m_177412_();
        }});
    }

}
