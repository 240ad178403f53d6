/*
 * Lets an entity type have a renderer that produces nothing. The render override is empty, and the
 * texture query returns one fixed location.
 */
package com.torvatia.lastdays.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Renderer that draws nothing for its entity. */
public final class EmptyEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    /**
     * This is only returned from m_5478_, since the empty m_7392_ draws nothing with it.
     */
    private static final ResourceLocation EMPTY_TEXTURE = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/entity/empty.png");

    public EmptyEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        // Intentionally no model, equipment, or nameplate pass.
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return EMPTY_TEXTURE;
    }
}
