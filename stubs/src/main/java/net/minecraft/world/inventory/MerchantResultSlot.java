// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** Taking the result pays for the active offer out of the payment slots. */
public class MerchantResultSlot extends Slot {
    private final MerchantContainer slots;
    private final Merchant merchant;

    public MerchantResultSlot(Player player, Merchant merchant, MerchantContainer slots, int slot, int x, int y) {
        super(slots, slot, x, y);
        this.merchant = merchant;
        this.slots = slots;
    }

    @Override public boolean m_5857_(ItemStack stack) { return false; }

    @Override public void m_142406_(Player player, ItemStack stack) {
        // Unlike the game, this stub does not add the offer's experience to the merchant
        // (overrideXp) after a trade, nor run the taken stack's crafted-by step.
        MerchantOffer offer = slots.m_40025_();
        if (offer != null) {
            ItemStack first = slots.m_8020_(0), second = slots.m_8020_(1);
            if (offer.m_45361_(first, second) || offer.m_45361_(second, first)) {
                merchant.m_6996_(offer);
                player.m_36246_(Stats.f_12988_.m_12902_(Stats.f_12941_));
                slots.m_6836_(0, first.m_41619_() ? ItemStack.f_41583_ : first);
                slots.m_6836_(1, second.m_41619_() ? ItemStack.f_41583_ : second);
            }
        }
        super.m_142406_(player, stack);
    }
}
