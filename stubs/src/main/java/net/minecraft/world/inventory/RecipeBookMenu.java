// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

/** A menu the recipe book can fill: result slot 0, then the grid (width m_6635_, height m_6656_) up to slot m_6653_ - 1, and how a recipe would be matched. */
public abstract class RecipeBookMenu<C extends Container> extends AbstractContainerMenu {
    public RecipeBookMenu(MenuType<?> type, int id) { super(type, id); }

    /**
     * Placing a recipe from the book: the grid goes back to the player's inventory, then one set of the recipe's
     * ingredients (with all, as many sets as the inventory holds) moves from the inventory into the grid in the recipe's shape.
     */
    public void m_6951_(boolean all, Recipe<?> recipe, ServerPlayer player) {
        int width = m_6635_(), height = m_6656_();
        if (!recipe.m_8004_(width, height)) return;
        Inventory inventory = player.m_150109_();
        for (int slot = 1; slot < m_6653_(); slot++) {
            ItemStack held = f_38839_.get(slot).m_7993_();
            if (held.m_41619_()) continue;
            f_38839_.get(slot).m_5852_(ItemStack.f_41583_);
            inventory.m_150079_(held);
        }
        int recipeWidth = recipe instanceof ShapedRecipe shaped ? shaped.m_44220_() : width;
        List<Ingredient> ingredients = recipe.m_7527_();
        for (int set = 0; set == 0 || all; set++) {
            int[] from = new int[ingredients.size()], taken = new int[inventory.f_35974_.size()];
            for (int i = 0; i < ingredients.size(); i++) {
                from[i] = -1;
                if (ingredients.get(i).m_43947_()) continue;
                for (int at = 0; at < taken.length && from[i] < 0; at++) {
                    ItemStack stack = inventory.f_35974_.get(at);
                    if (!stack.m_41619_() && stack.m_41613_() > taken[at] && ingredients.get(i).test(stack)) taken[from[i] = at]++;
                }
                ItemStack placed = from[i] < 0 ? ItemStack.f_41583_ : f_38839_.get(gridSlot(i, recipeWidth, width)).m_7993_();
                if (from[i] < 0 || placed.m_41613_() >= placed.m_41741_()) return;
            }
            for (int i = 0; i < ingredients.size(); i++) {
                if (from[i] < 0) continue;
                Slot slot = f_38839_.get(gridSlot(i, recipeWidth, width));
                ItemStack one = inventory.m_7407_(from[i], 1);
                if (slot.m_6657_()) one.m_41764_(slot.m_7993_().m_41613_() + 1);
                slot.m_5852_(one);
            }
        }
    }

    private static int gridSlot(int ingredient, int recipeWidth, int width) { return 1 + ingredient % recipeWidth + ingredient / recipeWidth * width; }

    public abstract void m_5816_(StackedContents contents);
    public abstract boolean m_6032_(Recipe<? super C> recipe);
    public abstract int m_6635_();
    public abstract int m_6656_();
    public abstract int m_6653_();
}
