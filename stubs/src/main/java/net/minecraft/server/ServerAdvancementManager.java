// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

// The advancements of the classpath's data (data/<ns>/advancements/**.json): id, parent and criterion names.
public class ServerAdvancementManager {
    private Map<ResourceLocation, Advancement> advancements;

    public Advancement m_136041_(ResourceLocation id) {
        if (advancements == null) {
            Map<ResourceLocation, JsonObject> json = WorldLoader.read("advancements");
            advancements = new HashMap<>();
            for (ResourceLocation key : json.keySet()) build(key, json);
        }
        return advancements.get(id);
    }

    private Advancement build(ResourceLocation id, Map<ResourceLocation, JsonObject> json) {
        Advancement done = advancements.get(id);
        if (done != null || !json.containsKey(id)) return done;
        JsonObject body = json.get(id);
        Advancement parent = body.has("parent") ? build(new ResourceLocation(body.get("parent").getAsString()), json) : null;
        List<String> criteria = body.has("criteria") ? new ArrayList<>(body.getAsJsonObject("criteria").keySet()) : List.of();
        Advancement made = new Advancement(id, parent, criteria);
        advancements.put(id, made);
        return made;
    }
}
