/*
 * Moves a player from an open MerchantMenu into a SurvivalMerchantMenu for the same trader, but
 * only for traders whose class is exactly Villager or WanderingTrader. The move carries over the
 * selected offer, the two payment stacks and each offer's special price. open finds the single
 * matching trader nearby, checks it with valid and captures that state, then reopens through
 * NetworkHooks.openScreen. If the new menu is never built, the captured payment stacks go back to
 * the player or are dropped, and the trader is released.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SurvivalMerchantMenu;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.network.NetworkHooks;

public final class NativeMerchantInventory {
    private NativeMerchantInventory() {
    }

    /**
     * Exact class comparison, so subclasses of Villager or WanderingTrader do not count as native.
     */
    public static boolean isNative(Merchant merchant) {
        return merchant.getClass() == Villager.class
                || merchant.getClass() == WanderingTrader.class;
    }

    /**
     * open calls this with allowUnbound false before switching menus, and with true inside the
     * menu factory, where a trader with no bound player is also accepted.
     */
    public static boolean valid(ServerPlayer player, AbstractVillager trader, boolean allowUnbound) {
        return player.m_6084_() && trader.m_6084_() && !trader.m_213877_()
                && trader.m_9236_() == player.m_9236_() && trader.m_20280_(player) <= 64.0D
                && (trader.m_7962_() == player
                || (allowUnbound && trader.m_7962_() == null));
    }

    public static void open(ServerPlayer player, MerchantMenu original) {
        // Does nothing unless original is still the player's current menu and still passes
        // m_6875_.
        if (player.f_36096_ != original || !original.m_6875_(player)) return;
        // Searches within 8.0 of the player for a native trader bound to this player whose offer
        // list is the same object as the menu's. Any result other than exactly one match leaves
        // the original menu alone.
        List<AbstractVillager> matches = player.m_284548_().m_6443_(
                AbstractVillager.class, player.m_20191_().m_82400_(8.0D),
                candidate -> isNative(candidate)
                        && candidate.m_7962_() == player
                        && candidate.m_6616_() == original.m_40075_());
        if (matches.size() != 1) return;
        AbstractVillager trader = matches.get(0);
        if (!valid(player, trader, false)) return;

        // Slot 0's container supplies the active offer and both input stacks. When indexOf cannot
        // find that offer and returns -1, selection falls back to offer 0.
        MerchantContainer oldPayment = (MerchantContainer) original.m_38853_(0).f_40218_;
        int index = trader.m_6616_().indexOf(oldPayment.m_40025_());
        if (index < 0) index = 0;
        int selected = index;
        // Keyed by identity, so two offers that compare equal still keep separate values; the
        // factory reapplies these values after m_7189_.
        IdentityHashMap<MerchantOffer, Integer> specialPrices = new IdentityHashMap<>();
        for (MerchantOffer offer : trader.m_6616_()) specialPrices.put(offer, offer.m_45377_());
        List<ItemStack> inputs = List.of(oldPayment.m_8016_(0), oldPayment.m_8016_(1));
        // A one-element array lets the lambda record that the menu was built. It stays false if
        // the factory returns null or openScreen throws, and the finally block then refunds the
        // inputs.
        final boolean[] transferred = {false};
        try {
            NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, who) -> {
                if (!valid(player, trader, true)) return null;
                trader.m_7189_(player);
                // restore the price adjustments captured from the original trading session
                for (MerchantOffer current : trader.m_6616_()) {
                    if (specialPrices.containsKey(current)) current.m_45359_(specialPrices.get(current));
                }
                SurvivalMerchantMenu shared = new SurvivalMerchantMenu(id, inventory, trader, inputs, selected);
                // A Villager passes its m_7141_().m_35576_() value; any other trader gets 0.
                shared.m_40069_(trader instanceof Villager villager ? villager.m_7141_().m_35576_() : 0);
                shared.m_40048_(trader.m_7826_());
                shared.m_40058_(trader.m_7862_());
                transferred[0] = true;
                return shared;
            }, trader.m_5446_()));
            // Offers are sent only once the new menu is the player's current menu, using that
            // menu's f_38840_.
            if (transferred[0] && player.f_36096_ instanceof SurvivalMerchantMenu menu) {
                player.m_7662_(menu.f_38840_, trader.m_6616_(), menu.m_40071_(),
                        trader.m_7809_(), trader.m_7826_(), trader.m_7862_());
            }
        } finally {
            // Each saved input is first offered to SurvivorInventory.insert when the player is
            // alive and not m_9232_, and whatever remains is dropped with m_36176_. The trader is
            // unbound only if it is still bound to this player.
            if (!transferred[0]) {
                for (ItemStack stack : inputs) {
                    if (player.m_6084_() && !player.m_9232_()) SurvivorInventory.insert(player, stack);
                    if (!stack.m_41619_()) player.m_36176_(stack, false);
                }
                if (trader.m_7962_() == player) trader.m_7189_(null);
            }
        }
    }
}
