// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe over a container; matching and assembling read the container's slots. */
public interface Recipe<C extends Container> {
    boolean m_5818_(Container container, Level level);
    ItemStack m_5874_(Container container, RegistryAccess access);
    boolean m_8004_(int width, int height);
    ItemStack m_8043_(RegistryAccess access);
    ResourceLocation m_6423_();
    RecipeSerializer<?> m_7707_();
    RecipeType<?> m_6671_();

    /** What stays in each slot after crafting: the crafting remainder of each item (a bucket for a filled bucket). */
    default NonNullList<ItemStack> m_7457_(Container container) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41720_().m_41470_()) remaining.set(i, new ItemStack(stack.m_41720_().m_41469_()));
        }
        return remaining;
    }
    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }
}
