// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting pattern of width by height ingredients, matched as laid out or mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeManager.SHAPED; }
    @Override public CraftingBookCategory m_245232_() { return category; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public boolean m_8004_(int w, int h) { return w >= width && h >= height; }
    public int m_44220_() { return width; }
    public int m_44221_() { return height; }

    @Override public boolean m_5818_(Container container, Level level) {
        if (!(container instanceof CraftingContainer grid)) return false;
        for (int x = 0; x <= grid.m_39347_() - width; x++) {
            for (int y = 0; y <= grid.m_39346_() - height; y++) {
                if (matches(grid, x, y, true) || matches(grid, x, y, false)) return true;
            }
        }
        return false;
    }
    private boolean matches(CraftingContainer grid, int offX, int offY, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int px = x - offX, py = y - offY;
                Ingredient wanted = Ingredient.f_43901_;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    wanted = ingredients.get(mirrored ? width - px - 1 + py * width : px + py * width);
                }
                if (!wanted.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
            }
        }
        return true;
    }
    @Override public ItemStack m_5874_(Container container, RegistryAccess access) { return result.m_41777_(); }

    /** A result object {item, count?} as recipe files write it. */
    static ItemStack itemFromJson(JsonObject json) {
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(json.get("item").getAsString())),
                json.has("count") ? json.get("count").getAsInt() : 1);
    }
    static CraftingBookCategory category(JsonObject json) {
        return json.has("category") ? CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(Locale.ROOT))
                : CraftingBookCategory.MISC;
    }

    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        @Override public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Map<String, Ingredient> keys = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("key").entrySet()) {
                if (entry.getKey().length() != 1) throw new IllegalArgumentException("Invalid key entry: '" + entry.getKey() + "'");
                keys.put(entry.getKey(), Ingredient.m_43917_(entry.getValue()));
            }
            // Overwrites any key entry named with a space, which Minecraft rejects as a reserved
            // symbol.
            keys.put(" ", Ingredient.f_43901_);
            JsonArray rows = json.getAsJsonArray("pattern");
            // Width and height come straight from the rows; Minecraft first trims blank outer rows
            // and columns and rejects more than three rows or columns, and this stub does neither.
            int height = rows.size(), width = rows.get(0).getAsString().length();
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int y = 0; y < height; y++) {
                String row = rows.get(y).getAsString();
                if (row.length() != width) throw new IllegalArgumentException("Invalid pattern: each row must be the same width");
                for (int x = 0; x < width; x++) {
                    Ingredient ingredient = keys.get(row.substring(x, x + 1));
                    if (ingredient == null) throw new IllegalArgumentException("Pattern references symbol '" + row.charAt(x) + "' but it's not defined in the key");
                    ingredients.set(x + y * width, ingredient);
                }
            }
            // Key symbols the pattern never uses are accepted here; Minecraft rejects them.
            return new ShapedRecipe(id, category(json), width, height, ingredients, itemFromJson(json.getAsJsonObject("result")));
        }
        @Override public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Throws in this stub, whereas Minecraft reads the recipe from the packet.
            throw new UnsupportedOperationException("Recipes are not sent over the network here");
        }
        @Override public void m_6178_(FriendlyByteBuf buffer, ShapedRecipe recipe) {
            // Throws in this stub, whereas Minecraft writes the recipe to the packet.
            throw new UnsupportedOperationException("Recipes are not sent over the network here");
        }
    }
}
