// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.stats;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** The recipes a player has unlocked. */
public class RecipeBook {
    protected final Set<ResourceLocation> f_12680_ = new HashSet<>();

    public boolean m_12711_(ResourceLocation id) {
        return f_12680_.contains(id);
    }

    public void addRecipes(Collection<ResourceLocation> ids) { f_12680_.addAll(ids); }

    /** Takes the other book's recipes (a new life keeps them; the client's book is sent the server's). */
    public void copyOverData(RecipeBook other) { f_12680_.addAll(other.f_12680_); }

    public CompoundTag toNbt() {
        ListTag recipes = new ListTag();
        for (ResourceLocation id : f_12680_) recipes.add(StringTag.m_129297_(id.toString()));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("recipes", recipes);
        return tag;
    }

    public void fromNbt(CompoundTag tag) {
        ListTag recipes = tag.m_128437_("recipes", Tag.TAG_STRING);
        for (int i = 0; i < recipes.size(); i++) f_12680_.add(new ResourceLocation(recipes.m_128778_(i)));
    }
}
