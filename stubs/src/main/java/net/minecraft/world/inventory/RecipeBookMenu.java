// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.crafting.Recipe;

/** A menu the recipe book can fill: grid size and how a recipe would be matched. */
public abstract class RecipeBookMenu<C extends Container> extends AbstractContainerMenu {
    public RecipeBookMenu(MenuType<?> type, int id) { super(type, id); }

    /** Placing a recipe from the book: there is no recipe book here, so nothing is placed. */
    public void m_6951_(boolean all, Recipe<?> recipe, ServerPlayer player) { }

    public abstract void m_5816_(StackedContents contents);
    public abstract boolean m_6032_(Recipe<? super C> recipe);
    public abstract int m_6635_();
    public abstract int m_6656_();
    public abstract int m_6653_();
}
