// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 main (0-8 hotbar), 36-39 armour (feet to head), 40 offhand. */
public class Inventory implements Container, Nameable {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.f_35978_ = player; this.player = player; }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }
    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }
    public int m_36030_(ItemStack stack) {
        if (stackable(m_8020_(f_35977_), stack)) return f_35977_;
        if (stackable(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (stackable(f_35974_.get(i), stack)) return i;
        return -1;
    }
    private boolean stackable(ItemStack have, ItemStack add) {
        return !have.m_41619_() && ItemStack.m_150942_(have, add) && have.m_41753_() && have.m_41613_() < have.m_41741_() && have.m_41613_() < m_6893_();
    }

    /** Adds as much of the stack as fits (first to matching stacks, then free slots); the stack shrinks by what was taken. */
    public boolean m_36054_(ItemStack stack) { return m_36040_(-1, stack); }
    public boolean add(int slot, ItemStack stack) { return m_36040_(slot, stack); }
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            if (slot == -1) slot = m_36050_();
            if (slot >= 0) {
                // The game also gives the stored stack a pop time of 5 for the pickup bounce; this
                // stub never sets it, here or in addResource.
                f_35974_.set(slot, stack.m_41777_());
                stack.m_41764_(0);
                m_6596_();
                return true;
            }
            if (f_35978_.m_150110_().f_35937_) { stack.m_41764_(0); return true; }
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            if (slot == -1) stack.m_41764_(addResource(stack));
            else stack.m_41764_(addResource(slot, stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && f_35978_.m_150110_().f_35937_) { stack.m_41764_(0); return true; }
        return stack.m_41613_() < before;
    }
    private int addResource(ItemStack stack) {
        int slot = m_36030_(stack);
        if (slot == -1) slot = m_36050_();
        return slot == -1 ? stack.m_41613_() : addResource(slot, stack);
    }
    private int addResource(int slot, ItemStack stack) {
        int count = stack.m_41613_();
        ItemStack have = m_8020_(slot);
        if (have.m_41619_()) { have = stack.m_255036_(0); m_6836_(slot, have); }
        else if (!ItemStack.m_150942_(have, stack)) return count;
        int room = Math.min(have.m_41741_(), m_6893_()) - have.m_41613_();
        int moved = Math.min(count, room);
        if (moved <= 0) return count;
        have.m_41769_(moved);
        m_6596_();
        return count - moved;
    }
    public void m_150079_(ItemStack stack) { m_150076_(stack, true); }
    /** Puts the stack back (matching stacks, then free slots); what does not fit is dropped at the player. */
    public void m_150076_(ItemStack stack, boolean sendPacket) {
        // sendPacket is ignored here. In the game, true makes a server player receive a slot
        // update packet for each slot that is filled.
        while (!stack.m_41619_()) {
            int slot = m_36030_(stack);
            if (slot == -1) slot = m_36050_();
            if (slot == -1) { f_35978_.m_36176_(stack, false); return; }
            int left = addResource(slot, stack);
            if (left == stack.m_41613_()) { f_35978_.m_36176_(stack, false); return; }
            stack.m_41764_(left);
        }
    }
    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        return false;
    }
    public void m_36071_() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.m_41619_()) { f_35978_.m_7197_(s, true, false); list.set(i, ItemStack.f_41583_); }
            }
    }

    // Container
    private NonNullList<ItemStack> listFor(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_; }
    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }
    @Override public int m_6643_() { return 41; }
    @Override public boolean m_7983_() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int slot) { return slot < 0 || slot >= 41 ? ItemStack.f_41583_ : listFor(slot).get(indexFor(slot)); }
    public void setItem(int slot, ItemStack stack) { m_6836_(slot, stack); }
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) listFor(slot).set(indexFor(slot), stack); }
    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(amount);
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return out;
    }
    @Override public ItemStack m_8016_(int slot) {
        ItemStack s = m_8020_(slot);
        if (slot >= 0 && slot < 41) listFor(slot).set(indexFor(slot), ItemStack.f_41583_);
        return s;
    }
    @Override public void m_6596_() { timesChanged++; }
    /**
     * This checks that the owner is alive. The game only checks that the owner has not been
     * removed, so during the death animation the game still reports the inventory as valid.
     */
    @Override public boolean m_6542_(Player player) { return f_35978_.m_6084_() && player.m_20280_(f_35978_) <= 64.0; }
    @Override public void m_6211_() { for (NonNullList<ItemStack> list : compartments) list.replaceAll(s -> ItemStack.f_41583_); }
    @Override public Component m_5446_() { return Component.m_237115_("container.inventory"); }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < 41; i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag t = s.m_41739_(new CompoundTag());
            // Slot is written as an int here, while the game writes a byte. Both still read back
            // through the numeric getters, since the game masks the byte with 255, giving 150 for
            // the offhand.
            t.m_128405_("Slot", i < 36 ? i : i < 40 ? 100 + i - 36 : 150);
            list.add(t);
        }
        return list;
    }
    public void m_36035_(ListTag list) {
        m_6211_();
        for (Tag raw : list) {
            CompoundTag t = (CompoundTag) raw;
            int slot = t.m_128451_("Slot");
            int index = slot < 36 ? slot : slot >= 100 && slot < 104 ? 36 + slot - 100 : slot == 150 ? 40 : -1;
            if (index >= 0) m_6836_(index, ItemStack.m_41712_(t));
        }
    }
}
