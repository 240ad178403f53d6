// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Bakes model layers from the vanilla and mod-registered definitions, re-read on reload. */
public class EntityModelSet implements ResourceManagerReloadListener {
    private Map<ModelLayerLocation, LayerDefinition> roots = Map.of();

    @Override
    public void m_6213_(ResourceManager manager) {
        roots = LayerDefinitions.m_171110_();
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        // A layer registered after the last reload is picked up by reloading once.
        if (!roots.containsKey(location)) m_6213_(null);
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.m_171564_();
    }
}
