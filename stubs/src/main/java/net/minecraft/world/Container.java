// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A fixed number of item slots. */
public interface Container {
    int m_6643_();
    boolean m_7983_();
    ItemStack m_8020_(int slot);
    ItemStack m_7407_(int slot, int amount);
    ItemStack m_8016_(int slot);
    void m_6836_(int slot, ItemStack stack);
    void m_6596_();
    boolean m_6542_(Player player);
    void m_6211_();

    default int m_6893_() { return 64; }
    default boolean m_7013_(int slot, ItemStack stack) { return true; }
    default void m_5856_(Player player) { }
    default void m_5785_(Player player) { }

    default int getContainerSize() { return m_6643_(); }
    default ItemStack getItem(int slot) { return m_8020_(slot); }
    default boolean isEmpty() { return m_7983_(); }
    default void setItem(int slot, ItemStack stack) { m_6836_(slot, stack); }
    default int countItem(Item item) { return m_18947_(item); }

    default int m_18947_(Item item) {
        int total = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41720_() == item) total += stack.m_41613_();
        }
        return total;
    }

    /** Valid while the block entity is still in its level and the player within 8 blocks of it. */
    static boolean m_272074_(BlockEntity blockEntity, Player player) {
        if (blockEntity.m_58904_() == null) return false;
        BlockPos pos = blockEntity.m_58899_();
        if (blockEntity.m_58904_().m_7702_(pos) != blockEntity) return false;
        double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
        double dy = player.m_20186_() - (pos.m_123342_() + 0.5D);
        double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
        return dx * dx + dy * dy + dz * dz <= 64.0D;
    }
}
