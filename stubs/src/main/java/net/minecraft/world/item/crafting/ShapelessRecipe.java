// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe that needs its ingredients anywhere in the grid, each used once. */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeManager.SHAPELESS; }
    @Override public CraftingBookCategory m_245232_() { return category; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public boolean m_8004_(int w, int h) { return w * h >= ingredients.size(); }
    @Override public ItemStack m_5874_(Container container, RegistryAccess access) { return result.m_41777_(); }

    /** Every non-empty stack must be claimed by a distinct ingredient, and every ingredient used. */
    @Override public boolean m_5818_(Container container, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) if (!container.m_8020_(i).m_41619_()) inputs.add(container.m_8020_(i));
        return inputs.size() == ingredients.size() && assign(inputs, new boolean[ingredients.size()], 0);
    }
    private boolean assign(List<ItemStack> inputs, boolean[] used, int index) {
        if (index == inputs.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (!used[i] && ingredients.get(i).test(inputs.get(index))) {
                used[i] = true;
                if (assign(inputs, used, index + 1)) return true;
                used[i] = false;
            }
        }
        return false;
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (JsonElement element : json.getAsJsonArray("ingredients")) {
                Ingredient ingredient = Ingredient.m_43917_(element);
                if (!ingredient.m_43947_()) ingredients.add(ingredient);
            }
            // Only an empty list is rejected; Minecraft also rejects more ingredients than the
            // crafting grid has slots.
            if (ingredients.isEmpty()) throw new IllegalArgumentException("No ingredients for shapeless recipe");
            return new ShapelessRecipe(id, ShapedRecipe.category(json), ShapedRecipe.itemFromJson(json.getAsJsonObject("result")), ingredients);
        }
        @Override public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Throws in this stub, whereas Minecraft reads the recipe from the packet.
            throw new UnsupportedOperationException("Recipes are not sent over the network here");
        }
        @Override public void m_6178_(FriendlyByteBuf buffer, ShapelessRecipe recipe) {
            // Throws in this stub, whereas Minecraft writes the recipe to the packet.
            throw new UnsupportedOperationException("Recipes are not sent over the network here");
        }
    }
}
