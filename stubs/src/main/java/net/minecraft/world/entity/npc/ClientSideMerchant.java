// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class ClientSideMerchant implements Merchant {
    private final Player source;
    private MerchantOffers offers = new MerchantOffers();
    private int xp;

    public ClientSideMerchant(Player source) { this.source = source; }
    @Override public Player m_7962_() { return source; }
    @Override public void m_7189_(Player player) { }
    @Override public MerchantOffers m_6616_() { return offers; }
    @Override public void m_6996_(MerchantOffer offer) { offer.m_45374_(); }
    @Override public int m_7809_() { return xp; }
    @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }
    @Override public void overrideXp(int xp) { this.xp = xp; }
}
