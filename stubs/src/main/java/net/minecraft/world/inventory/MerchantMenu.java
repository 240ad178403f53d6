// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Trading with a merchant: two payment slots, a result slot, and the trader's level and experience. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;
    private int merchantLevel;
    private boolean showProgressBar;
    private boolean canRestock;

    public MerchantMenu(int id, Inventory inventory, Merchant merchant) {
        super(MenuType.MERCHANT, id);
        this.trader = merchant;
        this.tradeContainer = new MerchantContainer(merchant);
        m_38897_(new Slot(tradeContainer, 0, 136, 37));
        m_38897_(new Slot(tradeContainer, 1, 162, 37));
        m_38897_(new MerchantResultSlot(inventory.f_35978_, merchant, tradeContainer, 2, 220, 37));
        addPlayerSlots(inventory, 108, 84);
    }

    public void m_40069_(int level) { merchantLevel = level; }
    public int m_40071_() { return merchantLevel; }
    public void m_40048_(boolean show) { showProgressBar = show; }
    public boolean m_40076_() { return showProgressBar; }
    public void m_40058_(boolean restock) { canRestock = restock; }
    public boolean m_40074_() { return canRestock; }
    public int m_40065_() { return trader.m_7809_(); }
    public int m_40068_() {
        MerchantOffer offer = tradeContainer.m_40025_();
        return offer == null ? 0 : offer.m_45379_();
    }
    public MerchantOffers m_40075_() { return trader.m_6616_(); }
    /** What the client's menu is sent: the offers and the trader's experience. */
    public void setOffers(MerchantOffers offers) { trader.overrideOffers(offers); }
    public void setXp(int xp) { trader.overrideXp(xp); }
    public void m_40063_(int index) { tradeContainer.m_40020_(index); }

    @Override public void m_6199_(Container container) {
        tradeContainer.m_40021_();
        super.m_6199_(container);
    }

    @Override public boolean m_6875_(Player player) { return trader.m_7962_() == player; }

    @Override public boolean m_5882_(ItemStack stack, Slot slot) { return false; }

    /** Returns the payments to the inventory, then fills them from it for the chosen offer. */
    public void m_40072_(int index) {
        if (index < 0 || index >= m_40075_().size()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack payment = tradeContainer.m_8020_(i);
            if (payment.m_41619_()) continue;
            if (!m_38903_(payment, 3, 39, true)) return;
            tradeContainer.m_6836_(i, payment);
        }
        if (tradeContainer.m_8020_(0).m_41619_() && tradeContainer.m_8020_(1).m_41619_()) {
            MerchantOffer offer = m_40075_().get(index);
            fill(0, offer.m_45358_());
            fill(1, offer.m_45364_());
        }
    }
    private void fill(int slot, ItemStack cost) {
        if (cost.m_41619_()) return;
        for (int i = 3; i < 39; i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            if (stack.m_41619_() || !ItemStack.m_150942_(stack, cost)) continue;
            ItemStack current = tradeContainer.m_8020_(slot);
            int have = current.m_41619_() ? 0 : current.m_41613_();
            int move = Math.min(cost.m_41741_() - have, stack.m_41613_());
            if (move <= 0) break;
            ItemStack next = stack.m_255036_(have + move);
            stack.m_41774_(move);
            tradeContainer.m_6836_(slot, next);
            if (have + move >= cost.m_41741_()) break;
        }
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        trader.m_7189_(null);
        if (player.m_9236_().f_46443_) return;
        for (int i = 0; i < 2; i++) {
            ItemStack stack = tradeContainer.m_8016_(i);
            if (stack.m_41619_()) continue;
            // A living player gets the payments back into the inventory here even after
            // disconnecting, where the game drops them for a disconnected server player.
            if (!player.m_6084_() || !player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
    }

    @Override public ItemStack m_7648_(Player player, int index) { return quickMove(player, index, 3, 2, 0, 0); }
}
