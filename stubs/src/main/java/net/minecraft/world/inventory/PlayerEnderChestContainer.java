// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;

/** The 27-slot ender chest of a player, saved as a list of slot-tagged stacks. */
public class PlayerEnderChestContainer extends SimpleContainer {
    private EnderChestBlockEntity activeChest;

    public PlayerEnderChestContainer() { super(27); }

    public void m_40105_(EnderChestBlockEntity chest) { activeChest = chest; }
    public boolean m_150633_(EnderChestBlockEntity chest) { return activeChest == chest; }
    @Override public boolean m_6542_(Player player) { return activeChest == null || activeChest.m_59282_(player); }
    @Override public void m_5856_(Player player) { if (activeChest != null) activeChest.m_155515_(player); }
    @Override public void m_5785_(Player player) { if (activeChest != null) activeChest.m_155522_(player); activeChest = null; }

    @Override public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < m_6643_()) m_6836_(slot, ItemStack.m_41712_(entry));
        }
    }

    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) i);
            stack.m_41739_(entry);
            list.add(entry);
        }
        return list;
    }
}
