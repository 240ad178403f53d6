// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.ForgeHooks;

/** The crafting output: taking it uses up one of each grid item and leaves their remainders. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override public boolean m_5857_(ItemStack stack) { return false; }
    @Override public ItemStack m_6201_(int amount) {
        if (m_6657_()) removeCount += Math.min(amount, m_7993_().m_41613_());
        return super.m_6201_(amount);
    }
    @Override protected void m_7169_(ItemStack stack, int amount) {
        removeCount += amount;
        m_5845_(stack);
    }
    /** Counts the craft in the player's stats and tells the item, for as many as were taken since the last call. */
    protected void m_5845_(ItemStack stack) {
        // Unlike the game, this stub fires no Forge crafting event and does not award the grid's
        // recipes to the player.
        if (removeCount > 0) {
            player.m_6278_(Stats.f_12981_.m_12902_(stack.m_41720_()), removeCount);
            stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
        }
        removeCount = 0;
    }

    @Override public void m_142406_(Player player, ItemStack stack) {
        m_5845_(stack);
        ForgeHooks.setCraftingPlayer(player);
        NonNullList<ItemStack> remaining;
        try {
            remaining = player.m_9236_().m_7465_().m_44069_(RecipeType.f_44107_, craftSlots, player.m_9236_());
        } finally {
            ForgeHooks.setCraftingPlayer(null);
        }
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack current = craftSlots.m_8020_(i);
            ItemStack rest = remaining.get(i);
            if (!current.m_41619_()) {
                craftSlots.m_7407_(i, 1);
                current = craftSlots.m_8020_(i);
            }
            if (rest.m_41619_()) continue;
            if (current.m_41619_()) {
                craftSlots.m_6836_(i, rest);
            } else if (ItemStack.m_150942_(current, rest)) {
                rest.m_41769_(current.m_41613_());
                craftSlots.m_6836_(i, rest);
            } else if (!player.m_150109_().m_36054_(rest)) {
                player.m_36176_(rest, false);
            }
        }
    }
}
