// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Renames, repairs (two of the same damaged item, or a tiered item with its material, a quarter of the
 * durability per unit) and applies enchanted books; the cost in levels is one per rename, two per
 * combine, one per material unit and one per enchantment level added, plus both inputs' "RepairCost".
 * From 40 levels on (outside creative) there is no result. Taking a result may damage the anvil.
 */
public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = DataSlot.m_39401_();
    private String itemName;
    private int materialsUsed;

    public AnvilMenu(int id, Inventory inventory) { this(id, inventory, ContainerLevelAccess.f_39287_); }
    public AnvilMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id, inventory, access, new int[][] {{27, 47}, {76, 47}}, 134, 47);
        m_38895_(cost);
    }

    public int m_39028_() { return cost.m_6501_(); }

    public boolean m_39020_(String name) {
        String valid = name == null || name.length() > 50 ? null : name.strip();
        if (valid == null || valid.equals(itemName)) return false;
        itemName = valid;
        m_6640_();
        return true;
    }

    @Override protected boolean m_6560_(Player player, boolean hasStack) {
        return (player.m_150110_().f_35937_ || player.f_36078_ >= cost.m_6501_()) && cost.m_6501_() > 0;
    }

    @Override protected void m_142365_(Player player, ItemStack stack) {
        // Levels are subtracted from the field directly, whereas the game calls the player's
        // level-giving method with the negated cost.
        if (!player.m_150110_().f_35937_) player.f_36078_ -= cost.m_6501_();
        AnvilRepairEvent event = new AnvilRepairEvent(player, f_39769_.m_8020_(0), f_39769_.m_8020_(1), stack);
        MinecraftForge.EVENT_BUS.post(event);
        int used = materialsUsed;
        f_39769_.m_6836_(0, ItemStack.f_41583_);
        ItemStack second = f_39769_.m_8020_(1);
        if (used > 0 && second.m_41613_() > used) { second.m_41774_(used); f_39769_.m_6836_(1, second); }
        else f_39769_.m_6836_(1, ItemStack.f_41583_);
        cost.m_6422_(0);
        // Anvil wear: anvil -> chipped anvil -> damaged anvil -> gone.
        f_39770_.m_6721_((level, pos) -> {
            BlockState state = level.m_8055_(pos);
            if (!player.m_150110_().f_35937_ && player.m_217043_().m_188501_() < event.getBreakChance())
                level.m_7731_(pos, (state.m_60713_(Blocks.f_50322_) ? Blocks.f_50323_ : state.m_60713_(Blocks.f_50323_) ? Blocks.f_50324_ : Blocks.f_50016_).m_49966_(), 3);
            return null;
        });
    }

    /**
     * The game first posts Forge's AnvilUpdateEvent and lets its handlers set the output, which
     * this stub never posts. For a book, the game also checks that each enchantment fits the item,
     * prices it by rarity and lifts two equal levels by one; here a book only raises each level to
     * the book's, and the cost is that level.
     */
    @Override public void m_6640_() {
        ItemStack first = f_39769_.m_8020_(0);
        ItemStack second = f_39769_.m_8020_(1);
        if (first.m_41619_()) {
            f_39768_.m_6836_(0, ItemStack.f_41583_);
            cost.m_6422_(0);
            return;
        }
        ItemStack result = first.m_41777_();
        int levels = 0;
        materialsUsed = 0;
        if (!second.m_41619_()) {
            if (second.m_41720_() instanceof EnchantedBookItem) {
                Map<Enchantment, Integer> current = EnchantmentHelper.m_44831_(result);
                for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(second).entrySet()) {
                    if (current.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                        current.put(entry.getKey(), entry.getValue());
                        levels += entry.getValue();
                    }
                }
                EnchantmentHelper.m_44865_(current, result);
            } else if (first.m_41768_() && first.m_41720_() instanceof TieredItem tiered && tiered.repairsWith(second)) {
                while (result.m_41773_() > 0 && materialsUsed < second.m_41613_()) {
                    result.m_41721_(Math.max(0, result.m_41773_() - result.m_41776_() / 4));
                    materialsUsed++;
                }
                levels += materialsUsed;
            } else if (second.m_41720_() == first.m_41720_() && first.m_41763_() && first.m_41768_()) {
                int max = first.m_41776_();
                int remaining = max - first.m_41773_() + max - second.m_41773_() + max * 12 / 100;
                result.m_41721_(Math.max(0, max - remaining));
                levels += 2;
            }
            if (levels == 0) {
                f_39768_.m_6836_(0, ItemStack.f_41583_);
                cost.m_6422_(0);
                return;
            }
        }
        // A blank name resets a custom name; an item without one keeps its own name at no cost.
        if (itemName != null && (itemName.isBlank() ? first.m_41788_() : !itemName.equals(first.m_41786_().getString()))) {
            levels++;
            result.m_41714_(itemName.isBlank() ? null : Component.m_237113_(itemName));
        }
        if (levels > 0 && !second.m_41619_()) result.m_41784_().m_128405_("RepairCost", Math.max(priorWork(first), priorWork(second)) * 2 + 1);
        cost.m_6422_(levels > 0 ? levels + priorWork(first) + priorWork(second) : 0);
        // The game lowers a rename-only cost of 40 or more to 39 so it can still be paid; here any
        // cost from 40 clears the result outside creative.
        boolean tooExpensive = cost.m_6501_() >= 40 && !f_39771_.m_150110_().f_35937_;
        f_39768_.m_6836_(0, levels > 0 && !tooExpensive ? result : ItemStack.f_41583_);
        m_38946_();
    }

    private static int priorWork(ItemStack stack) { return stack.m_41782_() ? stack.m_41783_().m_128451_("RepairCost") : 0; }

    @Override public boolean m_6875_(Player player) { return stillNear(f_39770_, player, net.minecraft.world.level.block.Blocks.f_50322_, net.minecraft.world.level.block.Blocks.f_50323_, net.minecraft.world.level.block.Blocks.f_50324_); }
}
