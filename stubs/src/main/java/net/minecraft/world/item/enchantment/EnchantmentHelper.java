// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reads and writes the enchantment list of a stack (StoredEnchantments on enchanted books). */
public final class EnchantmentHelper {
    private EnchantmentHelper() { }

    public static ResourceLocation m_182432_(Enchantment enchantment) { return Enchantment.REGISTRY.m_7981_(enchantment); }

    /**
     * Levels are not clamped here; Minecraft clamps them to 0–255.
     */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        ListTag list = stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_();
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : Enchantment.REGISTRY.m_7745_(id);
            if (enchantment != null) map.put(enchantment, entry.m_128451_("lvl"));
        }
        return map;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", String.valueOf(m_182432_(entry.getKey())));
            tag.m_128376_("lvl", entry.getValue().shortValue());
            list.add(tag);
        }
        // A book's stored list is replaced here; Minecraft only adds or raises stored entries.
        String key = stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments";
        if (list.isEmpty()) stack.m_41749_(key);
        else stack.m_41784_().m_128365_(key, list);
    }

    /**
     * Stored book enchantments count here, unlike Minecraft.
     */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        return m_44831_(stack).getOrDefault(enchantment, 0);
    }

    public static boolean m_44920_(ItemStack stack) { return m_44843_(Enchantments.f_44963_, stack) > 0; }
}
