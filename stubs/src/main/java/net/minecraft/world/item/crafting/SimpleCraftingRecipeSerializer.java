// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Serializer of a code-defined crafting recipe: only its id and book category travel. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }

    @Override public T m_6729_(ResourceLocation id, JsonObject json) {
        String category = json.has("category") ? json.get("category").getAsString() : "misc";
        return constructor.m_247287_(id, CraftingBookCategory.valueOf(category.toUpperCase(java.util.Locale.ROOT)));
    }
    @Override public T m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
        return constructor.m_247287_(id, CraftingBookCategory.values()[buffer.m_130242_()]);
    }
    @Override public void m_6178_(FriendlyByteBuf buffer, T recipe) { buffer.m_130130_(recipe.m_245232_().ordinal()); }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T m_247287_(ResourceLocation id, CraftingBookCategory category);
    }
}
