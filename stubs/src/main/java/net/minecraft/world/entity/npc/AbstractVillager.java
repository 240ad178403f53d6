// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Merchant {
    private Player tradingPlayer;
    protected MerchantOffers f_35261_;
    private final SimpleContainer inventory = new SimpleContainer(8);

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
    @Override public Player m_7962_() { return tradingPlayer; }
    @Override public void m_7189_(Player player) { tradingPlayer = player; }
    public boolean m_35306_() { return tradingPlayer != null; }
    @Override public MerchantOffers m_6616_() {
        if (f_35261_ == null) { f_35261_ = new MerchantOffers(); m_7604_(); }
        return f_35261_;
    }
    protected abstract void m_7604_();
    protected abstract void m_8058_(MerchantOffer offer);
    /**
     * Here a trade only counts the use and passes the offer to the subclass. The game also resets
     * the ambient sound timer and fires the trade advancement trigger, and Forge posts
     * TradeWithVillagerEvent; none of these happen in this stub.
     */
    @Override public void m_6996_(MerchantOffer offer) { offer.m_45374_(); m_8058_(offer); }
    @Override public boolean m_7826_() { return true; }
    public SimpleContainer m_35311_() { return inventory; }
    @Override public void m_6667_(net.minecraft.world.damagesource.DamageSource source) { super.m_6667_(source); m_7189_(null); }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (f_35261_ != null) { ListTag list = new ListTag(); for (MerchantOffer o : f_35261_) list.add(o.m_45384_()); CompoundTag offers = new CompoundTag(); offers.m_128365_("Recipes", list); tag.m_128365_("Offers", offers); }
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.m_6643_(); i++) if (!inventory.m_8020_(i).m_41619_()) items.add(inventory.m_8020_(i).m_41739_(new CompoundTag()));
        tag.m_128365_("Inventory", items);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Offers")) { f_35261_ = new MerchantOffers(); for (Tag t : tag.m_128469_("Offers").m_128437_("Recipes", 10)) f_35261_.add(new MerchantOffer((CompoundTag) t)); }
        inventory.m_6211_();
        int i = 0;
        for (Tag t : tag.m_128437_("Inventory", 10)) if (i < inventory.m_6643_()) inventory.m_6836_(i++, ItemStack.m_41712_((CompoundTag) t));
    }
}
