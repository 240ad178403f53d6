// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its id, parent and the named criteria that must all be done. */
public class Advancement {
    private final ResourceLocation id;
    private final Advancement parent;
    private final List<String> criteria;

    public Advancement(ResourceLocation id, Advancement parent, List<String> criteria) { this.id = id; this.parent = parent; this.criteria = List.copyOf(criteria); }
    public List<String> criteria() { return criteria; }
    @Override public String toString() { return "Advancement{" + id + "}"; }
}
