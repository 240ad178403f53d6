// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its id, parent, named criteria (each a trigger with its conditions), requirements (one criterion of each group) and the recipes it rewards. */
public class Advancement {
    private final ResourceLocation id;
    private final Advancement parent;
    private final Map<String, JsonObject> criteria;
    private final List<List<String>> requirements;
    private final List<ResourceLocation> recipes;

    public Advancement(ResourceLocation id, Advancement parent, Map<String, JsonObject> criteria, List<List<String>> requirements, List<ResourceLocation> recipes) {
        this.id = id; this.parent = parent; this.criteria = Map.copyOf(criteria);
        this.requirements = requirements.isEmpty() ? criteria.keySet().stream().map(List::of).toList() : List.copyOf(requirements);
        this.recipes = List.copyOf(recipes);
    }
    public List<String> criteria() { return requirements.stream().flatMap(List::stream).distinct().toList(); }
    public JsonObject criterion(String name) { return criteria.get(name); }
    public List<List<String>> requirements() { return requirements; }
    public List<ResourceLocation> recipes() { return recipes; }
    @Override public String toString() { return "Advancement{" + id + "}"; }
}
