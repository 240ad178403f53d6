/*
 * Draws an entity as one model part taken from a given layer, with a fixed texture, an offset and
 * a uniform scale passed to the constructor. Every entity rendered by one instance shares the same
 * part, texture and settings.
 */
package com.torvatia.lastdays.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class LegacyThrownModelRenderer<T extends Entity> extends EntityRenderer<T> {
    private final ModelPart root;
    private final ResourceLocation texture;
    private final float yOffset;
    private final float scale;

    public LegacyThrownModelRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer,
            ResourceLocation texture, float yOffset, float scale) {
        super(context);
        this.root = context.m_174023_(layer);
        this.texture = texture;
        this.yOffset = yOffset;
        this.scale = scale;
        this.f_114477_ = 0.15F;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // The offset comes before the 180 degree turn and the scale, so it is in unscaled units:
        // with yOffset 0.25 and scale 2, the model still rises exactly 0.25.
        poseStack.m_252880_(0.0F, yOffset, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        poseStack.m_85841_(scale, scale, scale);
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(texture));
        // Uses the constant OverlayTexture.f_118083_ for every entity, not an overlay that varies
        // per entity.
        root.m_104301_(poseStack, buffer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
        // Called after m_85849_, so the base renderer gets the pose without this model's
        // transforms.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // Gives the same texture for every entity, the one drawn above.
        return texture;
    }
}
