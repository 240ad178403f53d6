/*
 * Merchant menu tied to one HumanNpc that adds npc.canTrade(player) to the usual validity check;
 * slot clicks are ignored and quick-moves return an empty stack whenever that combined check
 * fails, so trading stops once the NPC refuses.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public final class NpcMerchantMenu extends MerchantMenu {
    private final HumanNpc npc;

    public NpcMerchantMenu(int menuId, Inventory inventory, HumanNpc npc) {
        super(menuId, inventory, npc);
        this.npc = npc;
    }

    @Override
    public boolean m_6875_(Player player) {
        return super.m_6875_(player) && npc.canTrade(player);
    }

    @Override
    public void m_150399_(int slot, int button, ClickType action, Player player) {
        // Checked on every click, not just on opening, so a refusal during trading blocks further
        // moves.
        if (m_6875_(player)) super.m_150399_(slot, button, action, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return m_6875_(player) ? super.m_7648_(player, index) : ItemStack.f_41583_;
    }
}
