// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An enchantment: its highest level, whether it is a curse and which items take it. */
public abstract class Enchantment {
    static final Registry<Enchantment> REGISTRY = BuiltInRegistries.registry(ResourceKey.m_135788_(new ResourceLocation("enchantment")));
    private final int maxLevel;
    private final boolean curse;
    private final Predicate<Item> accepts;

    protected Enchantment(int maxLevel, boolean curse, Predicate<Item> accepts) {
        this.maxLevel = maxLevel;
        this.curse = curse;
        this.accepts = accepts;
    }

    public static Enchantment m_44697_(int id) { return REGISTRY.m_7942_(id); }

    public int m_6586_() { return maxLevel; }
    public boolean m_6589_() { return curse; }
    public boolean m_6081_(ItemStack stack) { return accepts.test(stack.m_41720_()); }
    public String m_44704_() {
        ResourceLocation id = REGISTRY.m_7981_(this);
        return "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }
    /** The name with its level as a roman numeral key, as tooltips show it. */
    public Component m_44700_(int level) {
        Component name = Component.m_237115_(m_44704_());
        return level == 1 && maxLevel == 1 ? name : Component.m_237113_(name.getString() + " " + Component.m_237115_("enchantment.level." + level).getString());
    }
}
