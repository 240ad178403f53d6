// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final BlockRenderDispatcher blocks;
        private final ItemInHandRenderer itemInHand;
        private final ModelManager models;
        private final EntityModelSet modelSet;

        /**
         * Only four parts are held, unlike Minecraft's context, which also carries the entity
         * dispatcher, item renderer, resource manager and font.
         */
        public Context(BlockRenderDispatcher blocks, ItemInHandRenderer itemInHand, ModelManager models,
                EntityModelSet modelSet) {
            this.blocks = blocks;
            this.itemInHand = itemInHand;
            this.models = models;
            this.modelSet = modelSet;
        }

        public BlockRenderDispatcher m_234597_() {
            return blocks;
        }

        public ItemInHandRenderer m_234598_() {
            return itemInHand;
        }

        public ModelManager m_266367_() {
            return models;
        }

        public EntityModelSet m_174027_() {
            return modelSet;
        }

        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }
    }
}
