// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Two payment slots and the result they buy from the merchant's offers. */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final ItemStack[] items = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) { this.merchant = merchant; }

    @Override public int m_6643_() { return 3; }
    @Override public boolean m_7983_() { return Arrays.stream(items).allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return items[slot]; }
    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = items[slot];
        if (slot == 2 && !stack.m_41619_()) return m_8016_(slot);
        ItemStack taken = stack.m_41620_(amount);
        if (stack.m_41619_()) items[slot] = ItemStack.f_41583_;
        if (slot != 2) m_40021_();
        return taken;
    }
    @Override public ItemStack m_8016_(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.f_41583_;
        return stack;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        if (slot != 2) m_40021_();
    }
    @Override public void m_6596_() { m_40021_(); }
    @Override public boolean m_6542_(Player player) { return merchant.m_7962_() == player; }
    @Override public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
        m_40021_();
    }

    /** Finds the offer the payments buy (the hinted one first, either payment order) and shows its result. */
    public void m_40021_() {
        ItemStack first = items[0].m_41619_() ? items[1] : items[0];
        ItemStack second = items[0].m_41619_() ? ItemStack.f_41583_ : items[1];
        activeOffer = null;
        if (first.m_41619_()) {
            items[2] = ItemStack.f_41583_;
            return;
        }
        MerchantOffer offer = find(merchant.m_6616_(), first, second);
        if (offer == null) offer = find(merchant.m_6616_(), second, first);
        activeOffer = offer;
        items[2] = offer == null ? ItemStack.f_41583_ : offer.m_45363_();
        merchant.m_7713_(items[2]);
    }
    /**
     * When the hinted offer is in range but the payments do not buy it, this stub goes on to scan
     * every offer, whereas the game's lookup with a hint above zero returns that offer or nothing.
     */
    private MerchantOffer find(MerchantOffers offers, ItemStack a, ItemStack b) {
        if (selectionHint >= 0 && selectionHint < offers.size()) {
            MerchantOffer hinted = offers.get(selectionHint);
            if (!hinted.m_45380_() && hinted.m_45355_(a, b)) return hinted;
        }
        for (MerchantOffer offer : offers) if (!offer.m_45380_() && offer.m_45355_(a, b)) return offer;
        return null;
    }

    public MerchantOffer m_40025_() { return activeOffer; }
    public void m_40020_(int hint) {
        selectionHint = hint;
        m_40021_();
    }
}
