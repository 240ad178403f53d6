// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;

/** The vanilla enchantments this mod names. */
public final class Enchantments {
    private Enchantments() { }

    public static final Enchantment f_44963_ = reg("binding_curse", 1, true, item -> item.m_41465_());
    /**
     * Sharpness takes any tiered tool here; Minecraft limits it to swords and axes.
     */
    public static final Enchantment f_44977_ = reg("sharpness", 5, false, item -> item instanceof SwordItem || item instanceof TieredItem);
    public static final Enchantment f_44986_ = reg("unbreaking", 3, false, Item::m_41465_);
    public static final Enchantment BINDING_CURSE = f_44963_;

    private static Enchantment reg(String name, int maxLevel, boolean curse, java.util.function.Predicate<Item> accepts) {
        return Registry.m_122961_(Enchantment.REGISTRY, name, new Enchantment(maxLevel, curse, accepts) { });
    }
}
