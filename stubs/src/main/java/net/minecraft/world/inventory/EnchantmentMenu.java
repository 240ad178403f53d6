// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.Map;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnchantmentTableBlock;

/**
 * An item and lapis; option i costs i + 1 lapis and levels (i + 1) / 3 of the top cost, which is two
 * per bookshelf around the table (up to 15 shelves, none blocked halfway), at least 3. It adds the
 * first enchantment that fits the item at level i + 1 (capped at its maximum); paying spends i + 1
 * levels. Costs and hints are synced as data.
 */
public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2) {
        @Override public void m_6596_() {
            super.m_6596_();
            EnchantmentMenu.this.m_6199_(this);
        }
    };
    private final ContainerLevelAccess access;
    public final int[] f_39446_ = new int[3];
    public final int[] f_39447_ = {-1, -1, -1};
    public final int[] f_39448_ = {-1, -1, -1};

    public EnchantmentMenu(int id, Inventory inventory) { this(id, inventory, ContainerLevelAccess.f_39287_); }
    public EnchantmentMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id);
        this.access = access;
        m_38897_(new Slot(enchantSlots, 0, 15, 47) {
            @Override public int m_6641_() { return 1; }
        });
        m_38897_(new Slot(enchantSlots, 1, 35, 47) {
            // Forge's lapis slot accepts any item in the enchanting fuels tag; this stub accepts
            // only this one item.
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_150930_(Items.f_42534_); }
        });
        addPlayerSlots(inventory, 8, 84);
        for (int[] values : new int[][] {f_39446_, f_39447_, f_39448_}) {
            for (int i = 0; i < 3; i++) {
                int index = i;
                m_38895_(new DataSlot() {
                    @Override public int m_6501_() { return values[index]; }
                    @Override public void m_6422_(int value) { values[index] = value; }
                });
            }
        }
    }

    /** The id of the first non-curse enchantment that fits the stack (any fits a book), or -1. */
    private static int firstFitting(ItemStack stack) {
        boolean book = stack.m_150930_(Items.f_42517_);
        for (int id = 0; Enchantment.m_44697_(id) != null; id++) {
            Enchantment enchantment = Enchantment.m_44697_(id);
            if (!enchantment.m_6589_() && (book || enchantment.m_6081_(stack))) return id;
        }
        return -1;
    }

    @Override public void m_6199_(Container container) {
        if (container != enchantSlots) return;
        ItemStack stack = container.m_8020_(0);
        int clue = stack.m_41619_() || stack.m_41793_() || !(stack.m_41763_() || stack.m_150930_(Items.f_42517_)) ? -1 : firstFitting(stack);
        // The game counts any block in the enchantment power provider tag, weighted by Forge's
        // enchant power bonus, and needs the halfway block to be in the transmitter tag; here only
        // plain bookshelves count and the halfway block must be air.
        int shelves = access.m_39299_((level, pos) -> (int) EnchantmentTableBlock.f_207902_.stream()
                .filter(o -> level.m_8055_(pos.m_121955_(o)).m_60713_(Blocks.f_50078_)
                        && level.m_46859_(pos.m_7918_(o.m_123341_() / 2, o.m_123342_(), o.m_123343_() / 2))).count(), 0);
        int top = Math.max(3, Math.min(15, shelves) * 2);
        for (int i = 0; i < 3; i++) {
            // The game draws costs and enchantments at random from the player's enchantment seed
            // and may add several enchantments; here costs are fixed thirds of the top cost and a
            // single enchantment is chosen the same way every time.
            f_39446_[i] = clue < 0 ? 0 : Math.max(i + 1, top * (i + 1) / 3);
            f_39447_[i] = clue;
            f_39448_[i] = clue < 0 ? -1 : Math.min(i + 1, Enchantment.m_44697_(clue).m_6586_());
        }
        m_38946_();
    }

    @Override public boolean m_6366_(Player player, int id) {
        if (id < 0 || id >= 3) return false;
        ItemStack stack = enchantSlots.m_8020_(0);
        ItemStack lapis = enchantSlots.m_8020_(1);
        boolean creative = player.m_150110_().f_35937_;
        if (f_39446_[id] <= 0 || stack.m_41619_() || f_39447_[id] < 0) return false;
        if (!creative && (lapis.m_41613_() < id + 1 || player.f_36078_ < f_39446_[id])) return false;
        Enchantment enchantment = Enchantment.m_44697_(f_39447_[id]);
        ItemStack result = stack;
        if (stack.m_150930_(Items.f_42517_)) {
            result = new ItemStack(Items.f_42690_);
            if (stack.m_41783_() != null) result.m_41751_(stack.m_41783_().m_6426_());
            EnchantedBookItem.m_41153_(result, new EnchantmentInstance(enchantment, f_39448_[id]));
        } else {
            Map<Enchantment, Integer> current = EnchantmentHelper.m_44831_(result);
            current.put(enchantment, f_39448_[id]);
            EnchantmentHelper.m_44865_(current, result);
        }
        enchantSlots.m_6836_(0, result);
        if (!creative) {
            player.onEnchantmentPerformed(stack, id + 1);
            lapis.m_41774_(id + 1);
            if (lapis.m_41619_()) enchantSlots.m_6836_(1, ItemStack.f_41583_);
        }
        player.m_36246_(Stats.f_12988_.m_12902_(Stats.f_12964_));
        m_6199_(enchantSlots);
        return true;
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        access.m_6721_((level, pos) -> {
            m_150411_(player, enchantSlots);
            return null;
        });
    }

    @Override public boolean m_6875_(Player player) { return stillNear(access, player, net.minecraft.world.level.block.Blocks.f_50201_); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 2) return quickMove(player, index, 2, -1, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (stack.m_150930_(Items.f_42534_)) return quickMove(player, index, 2, -1, 1, 2);
        if (!f_38839_.get(0).m_6657_() && stack.m_41613_() == 1) return quickMove(player, index, 2, -1, 0, 1);
        return quickMove(player, index, 2, -1, 0, 0);
    }
}
