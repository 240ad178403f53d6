// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final EntityModelSet models;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    public BlockEntityRenderDispatcher(EntityModelSet models) {
        this.models = models;
    }

    /** Builds one renderer per registered block-entity type. */
    public void m_6213_() {
        renderers = BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context(models));
    }

    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers() {
        return renderers;
    }
}
