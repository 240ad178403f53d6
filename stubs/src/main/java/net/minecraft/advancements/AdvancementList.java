// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Advancements by id (on a client here: whatever the server sent, which is nothing without a connection). */
public class AdvancementList {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public Advancement m_139337_(ResourceLocation id) { return advancements.get(id); }
}
