// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The potion of a stack lives in its Potion tag as a registry id. */
public final class PotionUtils {
    private PotionUtils() { }

    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("Potion")) return Potions.f_43598_;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Potion"));
        Potion potion = id == null ? null : Potion.REGISTRY.m_7745_(id);
        return potion == null ? Potions.f_43598_ : potion;
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        if (potion == Potions.f_43598_) stack.m_41749_("Potion");
        else stack.m_41784_().m_128359_("Potion", String.valueOf(Potion.REGISTRY.m_7981_(potion)));
        return stack;
    }
}
