// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.StackedContents;

/** A crafting grid: width by height slots. */
public interface CraftingContainer extends Container {
    int m_39347_();
    int m_39346_();
    void m_5809_(StackedContents contents);
}
