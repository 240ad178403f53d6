// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The recipes a player has unlocked. */
public class RecipeBook {
    protected final Set<ResourceLocation> f_12680_ = new HashSet<>();

    public boolean m_12711_(ResourceLocation id) {
        return f_12680_.contains(id);
    }
}
