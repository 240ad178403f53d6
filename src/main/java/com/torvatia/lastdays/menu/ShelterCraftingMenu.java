/*
 * Crafting menu whose m_6875_ adds a CampAccess STORAGE check at the block position to the
 * inherited check. Clicks, quick moves and recipe placement each re-run m_6875_ first and do
 * nothing, or return ItemStack.f_41583_, when it fails.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.gameplay.CampAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/** Crafting menu that additionally requires camp storage rights at its position. */
public final class ShelterCraftingMenu extends CraftingMenu {
    private final BlockPos pos;

    public ShelterCraftingMenu(int id, Inventory inventory, BlockPos pos) {
        super(id, inventory, ContainerLevelAccess.m_39289_(
                inventory.f_35978_.m_9236_(), pos));
        this.pos = pos.m_7949_();
    }

    @Override
    public boolean m_6875_(Player player) {
        return super.m_6875_(player)
                && CampAccess.allowed(player.m_9236_(), pos, player, CampAccess.Right.STORAGE);
    }

    /**
     * Checking on every click rather than only on opening means losing camp rights mid-session
     * blocks further slot changes.
     */
    @Override public void m_150399_(int slotIndex, int button, ClickType type, Player player) {
        if (m_6875_(player)) super.m_150399_(slotIndex, button, type, player);
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        return m_6875_(player) ? super.m_7648_(player, index) : ItemStack.f_41583_;
    }

    /**
     * Recipe placement is gated the same way, so it cannot move items once access is lost.
     */
    @Override public void m_6951_(boolean writeNbt, Recipe<?> recipe, ServerPlayer player) {
        if (m_6875_(player)) super.m_6951_(writeNbt, recipe, player);
    }
}
