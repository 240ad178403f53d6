// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.Map;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GrindstoneEvent;

/**
 * Two inputs ground into one result without its non-curse enchantments; two damaged items of the
 * same kind are merged with a 5% bonus. Placing and taking post the Forge grindstone events.
 */
public class GrindstoneMenu extends AbstractContainerMenu {
    private final Container resultSlots = new ResultContainer();
    private final Container repairSlots = new SimpleContainer(2) {
        @Override public void m_6596_() {
            super.m_6596_();
            GrindstoneMenu.this.m_6199_(this);
        }
    };
    private final ContainerLevelAccess access;
    private int xp = -1;

    public GrindstoneMenu(int id, Inventory inventory) { this(id, inventory, ContainerLevelAccess.f_39287_); }
    public GrindstoneMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id);
        this.access = access;
        m_38897_(input(0, 49, 19));
        m_38897_(input(1, 49, 40));
        m_38897_(new Slot(resultSlots, 2, 129, 34) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public void m_142406_(Player player, ItemStack stack) { take(player, stack); }
        });
        addPlayerSlots(inventory, 8, 84);
    }

    private Slot input(int slot, int x, int y) {
        return new Slot(repairSlots, slot, x, y) {
            @Override public boolean m_5857_(ItemStack stack) {
                return stack.m_41763_() || stack.m_150930_(Items.f_42690_) || stack.m_41793_();
            }
        };
    }

    private void take(Player player, ItemStack stack) {
        ItemStack top = repairSlots.m_8020_(0), bottom = repairSlots.m_8020_(1);
        GrindstoneEvent.OnTakeItem event = new GrindstoneEvent.OnTakeItem(top, bottom, xp < 0 ? experience(top) + experience(bottom) : xp);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        // The experience comes out as one orb at the grindstone.
        access.m_6721_((level, pos) -> {
            // Spawns a single orb with the whole amount, where Minecraft hands the total to
            // ExperienceOrb.award, which can split it into several orbs.
            if (event.getXp() > 0 && !level.f_46443_) level.m_7967_(new ExperienceOrb(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, event.getXp()));
            return null;
        });
        repairSlots.m_6836_(0, event.getNewTopItem());
        repairSlots.m_6836_(1, event.getNewBottomItem());
    }

    /**
     * Adds up the raw level of each non-curse enchantment, where Minecraft's grindstone adds each
     * enchantment's minimum cost and then a random share on top, so amounts differ.
     */
    private static int experience(ItemStack stack) {
        int total = 0;
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
            if (!entry.getKey().m_6589_()) total += entry.getValue();
        }
        return total;
    }

    @Override public void m_6199_(Container container) {
        super.m_6199_(container);
        if (container == repairSlots) createResult();
    }

    private void createResult() {
        ItemStack top = repairSlots.m_8020_(0), bottom = repairSlots.m_8020_(1);
        GrindstoneEvent.OnPlaceItem event = new GrindstoneEvent.OnPlaceItem(top, bottom, -1);
        xp = -1;
        if (MinecraftForge.EVENT_BUS.post(event)) {
            resultSlots.m_6836_(0, ItemStack.f_41583_);
            return;
        }
        if (!event.getOutput().m_41619_()) {
            xp = event.getXp();
            resultSlots.m_6836_(0, event.getOutput());
            m_38946_();
            return;
        }
        ItemStack result;
        if (top.m_41619_() && bottom.m_41619_()) {
            result = ItemStack.f_41583_;
        } else if (!top.m_41619_() && !bottom.m_41619_()) {
            if (top.m_41720_() != bottom.m_41720_() || top.m_41613_() != 1 || bottom.m_41613_() != 1 || !top.m_41763_()) {
                result = ItemStack.f_41583_;
            } else {
                int max = top.m_41776_();
                int remaining = max - top.m_41773_() + max - bottom.m_41773_() + max * 5 / 100;
                // Keeps only the top item's enchantments, where Minecraft first merges the bottom
                // item's compatible curses into the result.
                result = removeNonCurses(top.m_255036_(1));
                result.m_41721_(Math.max(max - remaining, 0));
            }
        } else {
            ItemStack only = top.m_41619_() ? bottom : top;
            result = only.m_41613_() == 1 ? removeNonCurses(only.m_255036_(1)) : ItemStack.f_41583_;
        }
        resultSlots.m_6836_(0, result);
        m_38946_();
    }

    /**
     * Leaves the repair cost untouched, where Minecraft's grindstone resets it after stripping the
     * enchantments.
     */
    private static ItemStack removeNonCurses(ItemStack stack) {
        Map<Enchantment, Integer> kept = EnchantmentHelper.m_44831_(stack);
        kept.keySet().removeIf(enchantment -> !enchantment.m_6589_());
        ItemStack result = stack;
        if (stack.m_150930_(Items.f_42690_) && kept.isEmpty()) {
            result = new ItemStack(Items.f_42517_);
            if (stack.m_41788_()) result.m_41714_(stack.m_41786_());
        } else {
            EnchantmentHelper.m_44865_(kept, result);
        }
        return result;
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        access.m_6721_((level, pos) -> {
            m_150411_(player, repairSlots);
            return null;
        });
    }

    @Override public boolean m_6875_(Player player) { return stillNear(access, player, net.minecraft.world.level.block.Blocks.f_50623_); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 3) return quickMove(player, index, 3, 2, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (f_38839_.get(0).m_5857_(stack)) return quickMove(player, index, 3, 2, 0, 2);
        return quickMove(player, index, 3, 2, 0, 0);
    }
}
