/*
 * Fills a supply pack with one bullet stack whose type and count come from the stack's AmmoType
 * and Rounds tags, falling back to fixed defaults.
 */
package com.torvatia.lastdays.item;

import java.util.List;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AmmoSupplyBoxItem extends SupplyPackItem {
    public AmmoSupplyBoxItem(Properties properties) { super(properties, false); }

    @Override
    protected List<ItemStack> initialContents(ItemStack stack) {
        String ammo = stack.m_41782_() ? stack.m_41783_().m_128461_("AmmoType") : "";
        // A missing tag, a missing AmmoType or a name outside this set all fall back to
        // bullet_9x19.
        if (!Set.of("bullet_9x19", "bullet_9x18", "bullet_5_45x39", "bullet_5_56x45", "bullet_7_62x39", "bullet_7_62x54", "bullet_buckshot").contains(ammo)) {
            ammo = "bullet_9x19";
        }
        // Rounds is clamped to 1..64 and defaults to 24 when absent: a tag of 0 gives 1, and 100
        // gives 64.
        int rounds = stack.m_41782_() && stack.m_41783_().m_128441_("Rounds") ? Math.max(1, Math.min(64, stack.m_41783_().m_128451_("Rounds"))) : 24;
        return List.of(stack(ammo, rounds));
    }
}
