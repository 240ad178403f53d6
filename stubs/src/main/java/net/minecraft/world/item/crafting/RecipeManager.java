// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** Every loaded recipe by id; finds the ones of a type that match a container. */
public class RecipeManager {
    static final ShapedRecipe.Serializer SHAPED = new ShapedRecipe.Serializer();
    static final ShapelessRecipe.Serializer SHAPELESS = new ShapelessRecipe.Serializer();
    static final StonecutterRecipe.Serializer STONECUTTING = new StonecutterRecipe.Serializer();
    private static final Map<String, RecipeSerializer<?>> BUILT_IN = Map.of(
            "minecraft:crafting_shaped", SHAPED, "minecraft:crafting_shapeless", SHAPELESS, "minecraft:stonecutting", STONECUTTING);
    private final Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    /** Replaces every recipe with the given ones. */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        byName.clear();
        for (Recipe<?> recipe : recipes) {
            if (byName.put(recipe.m_6423_(), recipe) != null) throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
        }
    }

    /** Reads a recipe file: its type names the serializer (built-in or registered). */
    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        String type = json.get("type").getAsString();
        // Only shaped, shapeless and stonecutting are built in here; other vanilla types such as
        // smelting resolve only if the Forge registry holds them, while Minecraft's serializer
        // registry holds them all.
        RecipeSerializer<?> serializer = BUILT_IN.get(new ResourceLocation(type).toString());
        if (serializer == null) serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(type));
        if (serializer == null) throw new IllegalArgumentException("Invalid or unsupported recipe type '" + type + "'");
        return serializer.m_6729_(id, json);
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<T> m_44013_(RecipeType<T> type) {
        List<T> list = new ArrayList<>();
        for (Recipe<?> recipe : byName.values()) if (recipe.m_6671_() == type) list.add((T) recipe);
        return list;
    }

    public <T extends Recipe<?>> Optional<T> m_44015_(RecipeType<T> type, Container container, Level level) {
        return m_44013_(type).stream().filter(recipe -> recipe.m_5818_(container, level)).findFirst();
    }

    /** The matching recipes, ordered by their result's description id. */
    public <T extends Recipe<?>> List<T> m_44056_(RecipeType<T> type, Container container, Level level) {
        List<T> list = new ArrayList<>(m_44013_(type).stream().filter(recipe -> recipe.m_5818_(container, level)).toList());
        list.sort(Comparator.comparing(recipe -> recipe.m_8043_(level.m_9598_()).m_41720_().m_5524_()));
        return list;
    }

    /** Leftovers after crafting; with no matching recipe every stack stays as it is. */
    public NonNullList<ItemStack> m_44069_(RecipeType<?> type, Container container, Level level) {
        Optional<? extends Recipe<?>> recipe = m_44015_(type, container, level);
        if (recipe.isPresent()) return recipe.get().m_7457_(container);
        NonNullList<ItemStack> copy = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < copy.size(); i++) copy.set(i, container.m_8020_(i));
        return copy;
    }
}
