/*
 * Game tests that spawn trader NPCs and check that their specialist supply offers come right after
 * the base catalogue offers. The first test buys out one specialist offer through the merchant
 * menu, then confirms that saving and reloading keeps the profile, the offer count and the spent
 * stock, and that a forced restock time refills it. The second test removes the specialist offers
 * and the stored profile key from a saved trader. It checks that loading adds just that profile's
 * offers, that survivors get no specialty, and that no offer yields a WeaponItem. Both tests
 * discard every spawned entity in finally blocks, so a failed check does not leave NPCs in the
 * level.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.item.VehicleSupplyItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NpcSupplyTradeGameTests {
    /**
     * A failed check throws IllegalStateException with the message and stops the test at that
     * point; the finally blocks still run.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_supply_trade")
    public static void specialistsUseNativeFiniteTradesAndRetainStockOnReload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The current rules are kept in previous and written back in the outer finally, so the
        // LOCAL preset applied below is undone even when a check fails.
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        // Collects each trader's profile id; the check after the loop needs three distinct ids.
        HashSet<String> profiles = new HashSet<>();
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);

            // new UUID(0, i) has hashCode i, so the three traders hash to 0, 1 and 2, and floorMod
            // spreads them over the profile list.
            for (int index = 0; index < 3; index++) {
                HumanNpc trader = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
                // replacement receives the trader's saved tag later, acting as the same NPC loaded
                // again.
                HumanNpc replacement = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
                try {
                    trader.m_20084_(new UUID(0L, index));
                    BlockPos relative = helper.m_177449_(new BlockPos(2, 2, 2));
                    trader.m_7678_(relative.m_123341_() + 1.5D, relative.m_123342_(), relative.m_123343_() + 0.5D, 0.0F, 0.0F);
                    trader.initializeGear();
                    FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SupplyCustomer"));
                    player.m_6034_(relative.m_123341_() + 0.5D, relative.m_123342_(), relative.m_123343_() + 0.5D);

                    NpcSupplyTrades.Profile profile = NpcSupplyTrades.profile(trader);
                    profiles.add(profile.id());
                    int baseOffers = NpcCatalog.offers(HumanNpc.Kind.TRADER).size();
                    MerchantOffers offers = trader.m_6616_();
                    // The offer list must be the base TRADER offers followed by exactly this
                    // profile's offers in profile order; the index arithmetic below (baseOffers +
                    // offerIndex) depends on that layout.
                    require(offers.size() == baseOffers + profile.offers().size(), "Missing / mixed specialist stock");
                    for (int offerIndex = 0; offerIndex < profile.offers().size(); offerIndex++) {
                        NpcCatalog.Offer definition = profile.offers().get(offerIndex);
                        MerchantOffer offer = offers.get(baseOffers + offerIndex);
                        require(offer.m_45368_().m_150930_(NpcCatalog.item(definition.result())) && offer.m_45368_().m_41613_() == definition.resultCount(), "Wrong native specialist result");
                        require(!offer.m_45368_().m_41619_(), "Unknown specialist item");
                    }

                    NpcCatalog.Offer definition = profile.offers().get(0);
                    MerchantOffer offer = offers.get(baseOffers);
                    trader.m_7189_(player);
                    NpcMerchantMenu menu = new NpcMerchantMenu(8, player.m_150109_(), trader);
                    // Slot 0 gets exactly enough payment for every unit of stock, count times
                    // stock: a cost of 4 with stock 3 puts in 12 items, which must all be used by
                    // the third purchase.
                    menu.m_38853_(0).m_5852_(new ItemStack(NpcCatalog.item(definition.cost()), definition.count() * definition.stock()));
                    // Selects the first specialist offer by its index in the full list, not within
                    // the profile.
                    menu.m_40063_(baseOffers);
                    menu.m_6199_(null);
                    // Each pass takes once from slot 2, and every take must return a non-empty
                    // stack, so each unit of stock has to be buyable with the supplied payment.
                    for (int purchase = 0; purchase < definition.stock(); purchase++) {
                        require(!menu.m_7648_(player, 2).m_41619_(), "Native specialist exchange failed");
                    }
                    // After stock purchases the payment slot must be empty and one more take from
                    // slot 2 must return nothing, so no extra unit was sold and no payment was
                    // left over.
                    require(offer.m_45380_() && menu.m_38853_(0).m_7993_().m_41619_() && menu.m_7648_(player, 2).m_41619_(), "Specialist oversold stock or copied payment");
                    // The inventory must hold resultCount times stock of the result item, which
                    // catches both lost and duplicated results.
                    require(player.m_150109_().m_18947_(NpcCatalog.item(definition.result())) == definition.resultCount() * definition.stock(), "Wrong purchased quantity");
                    // Called once on the first base offer, so the reload check can expect a value
                    // of 1 from that offer and show that base offers keep their state too.
                    offers.get(0).m_45374_();

                    // The replacement loads the full save and then initialises gear as a fresh
                    // entity would; this must not reroll the specialty or append a second copy of
                    // the offers.
                    CompoundTag saved = trader.m_20240_(new CompoundTag());
                    replacement.m_20258_(saved);
                    replacement.initializeGear();
                    require(NpcSupplyTrades.profile(replacement).id().equals(profile.id())
                            && replacement.m_6616_().size() == offers.size()
                            && replacement.m_6616_().get(baseOffers).m_45380_()
                            && replacement.m_6616_().get(0).m_45371_() == 1,
                        "Reload changed specialty, duplicated offers or replenished stock");
                    // A second save and load on the replacement checks that loading data that
                    // already holds a profile changes nothing.
                    replacement.m_20258_(replacement.m_20240_(new CompoundTag()));
                    require(replacement.m_6616_().size() == offers.size() && replacement.m_6616_().get(baseOffers).m_45380_(), "Repeated reload rerolled supplies");

                    menu.m_6877_(player);
                    trader.m_7189_(null);
                    // NpcRestockAt is set to 0 in the saved tag so that the next tick finds the
                    // restock due; the specialist offer must then be refilled by the same timer as
                    // normal trades.
                    CompoundTag due = replacement.m_20240_(new CompoundTag());
                    due.m_128356_("NpcRestockAt", 0L);
                    replacement.m_20258_(due);
                    replacement.m_8119_();
                    require(!replacement.m_6616_().get(baseOffers).m_45380_(), "Normal trade timer omitted specialist restock");
                } finally {
                    // Discarding both entities here removes them even when a check throws.
                    trader.m_146870_();
                    replacement.m_146870_();
                }
            }
            // Three distinct ids show that the hash-based choice reaches three different
            // specialties.
            require(profiles.size() == 3, "Some supply specialties are unreachable");
        } finally {
            rules.m_46176_(previous, level.m_7654_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_supply_trade_migration")
    public static void oldMerchantAcquiresOnlyItsSpecialtyWithoutReplenishingOldOffers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        HumanNpc trader = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
        HumanNpc replacement = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
        HumanNpc survivor = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level);
        try {
            // UUID(0, 2) has hashCode 2, which fixes the profile chosen again after loading.
            trader.m_20084_(new UUID(0L, 2L));
            // Called eight times on the first base offer before saving; the migration check
            // expects that offer's state to survive loading instead of being refreshed.
            for (int i = 0; i < 8; i++) trader.m_6616_().get(0).m_45374_();
            CompoundTag saved = trader.m_20240_(new CompoundTag());
            // 10 is the NBT compound type id; the recipes are trimmed to the base count and the
            // specialty key is removed, so the saved trader has only base offers and no stored
            // profile.
            ListTag recipes = saved.m_128469_("Offers").m_128437_("Recipes", 10);
            int baseOffers = NpcCatalog.offers(HumanNpc.Kind.TRADER).size();
            while (recipes.size() > baseOffers) recipes.remove(recipes.size() - 1);
            saved.m_128469_("ForgeData").m_128473_("LastDaysSupplySpecialty");
            replacement.m_20258_(saved);

            // Loading must choose a profile again from the same UUID hash and append only its
            // offers after the untouched base offers.
            NpcSupplyTrades.Profile profile = NpcSupplyTrades.profile(replacement);
            require(replacement.m_6616_().get(0).m_45380_()
                    && replacement.m_6616_().size() == baseOffers + profile.offers().size(),
                "Migration refreshed old stock or failed to add specialty");
            // orElseThrow fails the test if no offer yields vehicle_fuel_canister.
            MerchantOffer emptyCanisters = replacement.m_6616_().stream()
                .filter(offer -> offer.m_45368_().m_150930_(NpcCatalog.item("vehicle_fuel_canister")))
                .findFirst()
                .orElseThrow();
            require(VehicleSupplyItem.fuel(emptyCanisters.m_45368_()) == 0, "Merchant sold fuel in an empty-canister offer");
            // profile returns null for any kind other than TRADER without writing a key, so a
            // survivor's offers must be exactly the SURVIVOR catalogue.
            require(NpcSupplyTrades.profile(survivor) == null
                    && survivor.m_6616_().size() == NpcCatalog.offers(HumanNpc.Kind.SURVIVOR).size(),
                "Trader specialty leaked to unrelated survivors");
            // The check covers base and specialist offers alike: no result may be a WeaponItem.
            for (MerchantOffer offer : replacement.m_6616_()) {
                require(!(offer.m_45368_().m_41720_() instanceof WeaponItem), "Civilian specialist became a gun shop");
            }
        } finally {
            trader.m_146870_();
            replacement.m_146870_();
            survivor.m_146870_();
        }
        helper.m_177412_();
    }
}
