// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.crafting;

/** A kind of recipe (crafting, smelting, ...), known by its id. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting");
    RecipeType<Recipe<?>> f_44108_ = m_44119_("smelting");
    RecipeType<Recipe<?>> f_44109_ = m_44119_("blasting");
    RecipeType<Recipe<?>> f_44110_ = m_44119_("smoking");
    RecipeType<StonecutterRecipe> f_44112_ = m_44119_("stonecutting");

    static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) {
        return new RecipeType<>() {
            @Override public String toString() { return id; }
        };
    }
}
