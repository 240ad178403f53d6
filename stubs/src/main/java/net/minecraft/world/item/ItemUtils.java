// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() { }

    /** Turns one of the held stack into the result: the result replaces an emptied stack or goes to the inventory. */
    public static ItemStack m_41813_(ItemStack held, Player player, ItemStack result) {
        boolean creative = player.m_150110_().f_35937_;
        if (!creative) held.m_41774_(1);
        if (held.m_41619_()) return result;
        if (!creative || !player.m_150109_().m_36063_(result)) {
            if (!player.m_150109_().m_36054_(result)) player.m_36176_(result, false);
        }
        return held;
    }
}
