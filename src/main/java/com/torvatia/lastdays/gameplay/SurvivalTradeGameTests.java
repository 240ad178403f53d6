/*
 * Three server game tests drive a real trader NPC and a fake survival player through the survivor
 * trade menu, from opening to closing. Each test saves the game rules, applies the COOP preset,
 * places both entities and stocks the player's belt or pockets. It then makes purchases through
 * menu calls and checks item counts, trade uses and the customer link after close. Any failed
 * check throws, which fails the test. Every path ends in a finally block that closes the menu,
 * discards the trader and restores the saved rules, so state does not leak into other tests.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Готовая сущность NPC проходит полную серверную дорогу обмена через её
 * владельческую сессию и один shared native menu.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalTradeGameTests {

    /**
     * Throws IllegalStateException with the given message when the condition is false, which is
     * how each check fails its game test.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Looks up the currency item by catalog key, so every payment and count below uses the same
     * item.
     */
    private static Item money() {
        return NpcCatalog.item("misc_money");
    }

    /**
     * Готовая сущность открывает меню обмена, покупает из глубоких карманов
     * и возвращает оплату после отзыва права на обмен.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_survival_trade_pockets")
    public static void actualNpcOpensSharedMenuBuysFromDeepPocketsAndReturnsPaymentOnRevocation(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // A copy of the rules taken before the COOP preset is applied; the finally block assigns
        // it back.
        GameRules before = rules.m_46202_();
        HumanNpc trader = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_TRADER.get()).m_20615_(world);
        FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "PocketBuyer"));
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
            trader.m_146884_(Vec3.m_82539_(pos));
            p.m_146884_(trader.m_20182_().m_82520_(1.0, 0.0, 0.0));
            p.m_143403_(GameType.SURVIVAL);
            LastDaysPlayerData data = p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing player data"));
            // Picks the clothing item with the most storage slots so the payment sits as deep as
            // possible; the scroll check further down depends on this choice.
            Item carrier = LDItems.ITEMS_BY_NAME.values().stream()
                    .map(RegistryObject::get)
                    .filter(InventoryClothingItem.class::isInstance)
                    .max(Comparator.comparingInt(item -> ((InventoryClothingItem) item).storageSlots()))
                    .orElseThrow();
            InventoryClothingItem clothing = (InventoryClothingItem) carrier;
            ItemStack garment = new ItemStack(carrier);
            ItemStackInventory contents = new ItemStackInventory(garment, clothing.storageSlots());
            // Twelve currency go into the garment's last slot, the farthest from the visible rows,
            // so the cost must be found by searching the pockets.
            contents.m_6836_(contents.m_6643_() - 1, new ItemStack(money(), 12));
            data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
            // Equips the first clothing item found with a different slot type, then breaks, so
            // exactly one extra garment is worn beside the carrier.
            for (RegistryObject<Item> entry : LDItems.ITEMS_BY_NAME.values()) {
                if (entry.get() instanceof InventoryClothingItem other && other.slotType() != clothing.slotType()) {
                    data.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(other.slotType()),
                            new ItemStack(other));
                    break;
                }
            }
            // The player is made the trader's customer before the screen opens, and the test
            // expects the survivor menu instead of the native inventory.
            trader.m_7189_(p);
            trader.m_45301_(p, trader.m_5446_(), 0);
            require(p.f_36096_ instanceof SurvivalMerchantMenu, "Actual survivor NPC opening kept native inventory");
            SurvivalMerchantMenu menu = (SurvivalMerchantMenu) p.f_36096_;
            require(menu.storageMaxScrollRows() > 0, "Deep-pocket fixture does not require scroll");
            // Button 2 asks the menu to fill the payment from the player's stores: three of the
            // twelve currency must reach payment slot 0.
            require(menu.m_6366_(p, 2) && menu.m_38853_(0).m_7993_().m_41613_() == 3,
                    "Native cost was not extracted from deep pocket");
            // A shift-move of result slot 2 must yield an item and raise the first offer's uses to
            // 1.
            require(!menu.m_7648_(p, 2).m_41619_()
                            && trader.m_6616_().get(0).m_45371_() == 1,
                    "Shared native result did not consume one trade");
            // After one purchase the player holds one bandage and 12 − 3 = 9 currency.
            require(SurvivorInventory.count(p, NpcCatalog.item("med_bandage")) == 1
                            && SurvivorInventory.count(p, money()) == 9,
                    "Purchase contents wrong");
            // Payment is filled again so that its return can be checked after the right to trade
            // is withdrawn.
            menu.m_6366_(p, 2); // повторно сохранить оплату для проверки возврата после отзыва
            // Negative karma withdraws the buyer's right to trade, so the checks that follow
            // expect the menu to refuse all three actions.
            data.setKarma(-30);
            ItemStack payment = menu.m_38853_(0).m_7993_().m_41777_();
            require(!menu.m_6875_(p) && menu.m_7648_(p, 2).m_41619_() && !menu.m_6366_(p, 2),
                    "Revoked buyer retained authority");
            // A pickup click on the result after revocation must leave the copied payment
            // unchanged and the uses still at 1.
            menu.m_150399_(2, 0, ClickType.PICKUP, p);
            require(ItemStack.m_41728_(payment, menu.m_38853_(0).m_7993_())
                            && trader.m_6616_().get(0).m_45371_() == 1,
                    "Revocation consumed payment/stock");
            p.m_6915_();
            menu.m_6877_(p);
            // A throwaway menu with window id −1 over the player inventory counts belt and pocket
            // contents together: the returned payment brings currency back to 9, with still one
            // bandage.
            ExtraInventoryMenu stored = new ExtraInventoryMenu(-1, p.m_150109_());
            require(stored.countAvailable(money()) == 9
                            && stored.countAvailable(NpcCatalog.item("med_bandage")) == 1,
                    "Close lost or duplicated payment / purchase");
            // Slots 6 to 35 lie past the 6-slot belt; a trade must never place items there.
            for (int i = 6; i < 36; i++) {
                require(p.m_150109_().m_8020_(i).m_41619_(), "Trade wrote hidden inventory");
            }
            require(trader.m_7962_() == null, "Close retained NPC customer");
            // With karma reset and creative mode, reopening must still give an NpcMerchantMenu.
            data.setKarma(0);
            p.m_143403_(GameType.CREATIVE);
            trader.m_7189_(p);
            trader.m_45301_(p, trader.m_5446_(), 0);
            require(p.f_36096_ instanceof NpcMerchantMenu, "Creative lost native trade menu");
            h.m_177412_();
        } finally {
            // Runs even after a failed check: closes any open menu, discards the trader and
            // restores the saved rules.
            p.m_6915_();
            trader.m_146870_();
            rules.m_46176_(before, world.m_7654_());
        }
    }

    /**
     * Обмен с двумя входами отказывает, пока под результат есть лишь часть
     * места, а купленный на курсор результат возвращается в пояс при закрытии.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_survival_trade_barter")
    public static void twoItemBarterRefusesPartialResultSpaceThenReturnsPurchasedCursorOnClose(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules before = rules.m_46202_();
        HumanNpc trader = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_TRADER.get()).m_20615_(world);
        FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "BarterBuyer"));
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            trader.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
            p.m_146884_(trader.m_20182_().m_82520_(1.0, 0.0, 0.0));
            p.m_143403_(GameType.SURVIVAL);
            trader.m_7189_(p);

            // The trader's offers are replaced by one barter: 3 currency plus 2 of a second item
            // for 4 of a result item, usable once.
            MerchantOffers offers = trader.m_6616_();
            offers.clear();
            offers.add(new MerchantOffer(new ItemStack(money(), 3), new ItemStack(Items.f_42416_, 2),
                    new ItemStack(Items.f_42410_, 4), 1, 0, 0.0F));
            // The belt holds exactly both costs, in slots 0 and 1.
            p.m_150109_().m_6836_(0, new ItemStack(money(), 3));
            p.m_150109_().m_6836_(1, new ItemStack(Items.f_42416_, 2));
            // The menu is built directly with container id 5 and set as the player's open menu so
            // that closing goes through it.
            SurvivalMerchantMenu menu = new SurvivalMerchantMenu(5, p.m_150109_(), trader);
            p.f_36096_ = menu;
            // Selecting offer 0 fills both payment slots and the result from the belt.
            menu.m_40072_(0);

            // Обмен с двумя входами заполняет оба слота оплаты и результат.
            require(menu.m_38853_(0).m_7993_().m_41613_() == 3
                            && menu.m_38853_(1).m_7993_().m_41613_() == 2
                            && menu.m_38853_(2).m_7993_().m_41613_() == 4,
                    "Two-item barter did not fill native payment/result");
            // Пояс забит, в первой ячейке остаётся место лишь под часть результата.
            for (int i = 0; i < 6; i++) {
                p.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
            }
            // Slot 0 holds 62 of the result item, leaving room for 2 of the 4; with the other
            // slots full of filler, the shift-move must refuse instead of splitting the result.
            p.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 62));
            require(menu.m_7648_(p, 2).m_41619_()
                            && p.m_150109_().m_8020_(0).m_41613_() == 62
                            && offers.get(0).m_45371_() == 0
                            && menu.m_38853_(1).m_7993_().m_41613_() == 2,
                    "Partial result space charged, moved or lost barter goods");

            // Освобождаем ячейку и забираем результат курсором.
            p.m_150109_().m_6836_(1, ItemStack.f_41583_);
            // Picking up the result puts all 4 on the cursor, which must use up both costs and
            // raise the offer's uses to 1.
            menu.m_150399_(2, 0, ClickType.PICKUP, p);
            require(menu.m_142621_().m_41613_() == 4
                            && offers.get(0).m_45371_() == 1
                            && menu.m_38853_(0).m_7993_().m_41619_()
                            && menu.m_38853_(1).m_7993_().m_41619_(),
                    "Native cursor purchase did not consume exactly both costs");
            // Closing must put the cursor stack back into the belt: 62 + 4 = 66 of the result item
            // in total.
            p.m_6915_();
            menu.m_6877_(p);
            require(p.m_150109_().m_18947_(Items.f_42410_) == 66,
                    "Closing purchased cursor lost/duplicated goods");
            for (int i = 6; i < 36; i++) {
                require(p.m_150109_().m_8020_(i).m_41619_(),
                        "Cursor close wrote hidden inventory");
            }
            h.m_177412_();
        } finally {
            p.m_6915_();
            trader.m_146870_();
            rules.m_46176_(before, world.m_7654_());
        }
    }

    /**
     * Заполненный пояс отклоняет shift-покупку без списания оплаты, а помеченная
     * валюта не подставляется в автоматическую оплату.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_survival_trade_full")
    public static void fullBelongingsRefuseShiftPurchaseWithoutChargingAndTaggedPaymentIsNotSubstituted(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules before = rules.m_46202_();
        HumanNpc trader = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_TRADER.get()).m_20615_(world);
        FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), "FullBuyer"));
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            trader.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
            p.m_146884_(trader.m_20182_().m_82520_(1.0, 0.0, 0.0));
            p.m_143403_(GameType.SURVIVAL);
            trader.m_7189_(p);
            // A fresh menu over the trader's own offers, with container id 4, set as the open
            // menu.
            SurvivalMerchantMenu menu = new SurvivalMerchantMenu(4, p.m_150109_(), trader);
            p.f_36096_ = menu;
            for (int i = 0; i < 6; i++) {
                p.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
            }
            // Three currency are placed straight into payment slot 0, and the slot-change call
            // recomputes the result.
            menu.m_38853_(0).m_5852_(new ItemStack(money(), 3));
            menu.m_6199_(null);
            // With all six belt cells full, the shift-move must fail, with uses staying at 0 and
            // the three currency left in payment.
            require(menu.m_7648_(p, 2).m_41619_() && trader.m_6616_().get(0).m_45371_() == 0
                            && menu.m_38853_(0).m_7993_().m_41613_() == 3,
                    "Full inventory charged or destroyed result");
            // Emptying belt slot 0 gives the purchase one free cell, so the next shift-move must
            // succeed.
            p.m_150109_().m_6836_(0, ItemStack.f_41583_);
            require(!menu.m_7648_(p, 2).m_41619_()
                            && trader.m_6616_().get(0).m_45371_() == 1,
                    "Free belt cell did not permit purchase");
            // Five currency carrying an extra "Marked" tag; auto-payment must skip this stack, so
            // payment stays empty and all five remain in slot 1.
            ItemStack tagged = new ItemStack(money(), 5);
            tagged.m_41784_().m_128359_("Marked", "special");
            p.m_150109_().m_6836_(1, tagged);
            menu.m_6366_(p, 2); // помеченная валюта не подставляется в оплату
            require(menu.m_38853_(0).m_7993_().m_41619_()
                            && p.m_150109_().m_8020_(1).m_41613_() == 5,
                    "Auto-payment substituted tagged item");
            // Closing must also clear the trader's customer.
            p.m_6915_();
            require(trader.m_7962_() == null, "Full fixture retained session");
            h.m_177412_();
        } finally {
            p.m_6915_();
            trader.m_146870_();
            rules.m_46176_(before, world.m_7654_());
        }
    }
}
