// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/** Stored enchantments live in the StoredEnchantments list of the stack tag. */
public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Properties properties) { super(properties); }

    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        ListTag list = m_41163_(stack);
        String id = String.valueOf(EnchantmentHelper.m_182432_(instance.f_44947_));
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Compares ids as plain text, so an id stored without a namespace misses and is added
            // again; the game compares parsed resource locations.
            if (entry.m_128461_("id").equals(id)) {
                entry.m_128376_("lvl", (short) Math.max(entry.m_128451_("lvl"), instance.f_44948_));
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", id);
        entry.m_128376_("lvl", (short) instance.f_44948_);
        list.add(entry);
        stack.m_41784_().m_128365_("StoredEnchantments", list);
    }
}
