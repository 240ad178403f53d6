// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** One input item cut into a result in the stonecutter. */
public class StonecutterRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final Ingredient ingredient;
    private final ItemStack result;

    public StonecutterRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result) {
        this.id = id;
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override public boolean m_5818_(Container container, Level level) { return ingredient.test(container.m_8020_(0)); }
    @Override public ItemStack m_5874_(Container container, RegistryAccess access) { return result.m_41777_(); }
    @Override public boolean m_8004_(int width, int height) { return true; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeManager.STONECUTTING; }
    @Override public RecipeType<?> m_6671_() { return RecipeType.f_44112_; }
    @Override public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        list.add(ingredient);
        return list;
    }

    public static class Serializer implements RecipeSerializer<StonecutterRecipe> {
        @Override public StonecutterRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Ingredient ingredient = Ingredient.m_43917_(json.get("ingredient"));
            ItemStack result = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(json.get("result").getAsString())),
                    json.has("count") ? json.get("count").getAsInt() : 1);
            return new StonecutterRecipe(id, ingredient, result);
        }
        @Override public StonecutterRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Throws in this stub, whereas Minecraft reads the recipe from the packet.
            throw new UnsupportedOperationException("Recipes are not sent over the network here");
        }
        @Override public void m_6178_(FriendlyByteBuf buffer, StonecutterRecipe recipe) {
            // Throws in this stub, whereas Minecraft writes the recipe to the packet.
            throw new UnsupportedOperationException("Recipes are not sent over the network here");
        }
    }
}
