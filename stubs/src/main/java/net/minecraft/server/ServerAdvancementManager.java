// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

// The advancements of the classpath's data (data/<ns>/advancements/**.json): id, parent, criteria, requirements and recipe rewards.
public class ServerAdvancementManager {
    private Map<ResourceLocation, Advancement> advancements;

    public Advancement m_136041_(ResourceLocation id) {
        return loaded().get(id);
    }

    public Collection<Advancement> all() { return loaded().values(); }

    private Map<ResourceLocation, Advancement> loaded() {
        // Read once on first use and never reloaded; Minecraft's manager rebuilds on each data
        // reload.
        if (advancements == null) {
            Map<ResourceLocation, JsonObject> json = WorldLoader.read("advancements");
            advancements = new HashMap<>();
            for (ResourceLocation key : json.keySet()) build(key, json);
        }
        return advancements;
    }

    private Advancement build(ResourceLocation id, Map<ResourceLocation, JsonObject> json) {
        Advancement done = advancements.get(id);
        if (done != null || !json.containsKey(id)) return done;
        JsonObject body = json.get(id);
        // A parent absent from the data yields a root here; Minecraft leaves such an advancement
        // out.
        Advancement parent = body.has("parent") ? build(new ResourceLocation(body.get("parent").getAsString()), json) : null;
        Map<String, JsonObject> criteria = new LinkedHashMap<>();
        if (body.has("criteria")) body.getAsJsonObject("criteria").entrySet().forEach(e -> criteria.put(e.getKey(), e.getValue().getAsJsonObject()));
        List<List<String>> requirements = new ArrayList<>();
        if (body.has("requirements")) body.getAsJsonArray("requirements").forEach(group -> requirements.add(group.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
        List<ResourceLocation> recipes = new ArrayList<>();
        if (body.has("rewards") && body.getAsJsonObject("rewards").has("recipes"))
            body.getAsJsonObject("rewards").getAsJsonArray("recipes").forEach(recipe -> recipes.add(new ResourceLocation(recipe.getAsString())));
        Advancement made = new Advancement(id, parent, criteria, requirements, recipes);
        advancements.put(id, made);
        return made;
    }
}
