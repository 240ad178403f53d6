/*
 * Draws the rescue helicopter entity with its model, using the white concrete block texture. The
 * renderer builds the model from its baked layer and sets an inherited field to 2.7 at
 * construction. Each frame it rotates by the entity yaw, hands the model two buffers made from the
 * same texture, the animation time and a 0 or 1 value, then defers to the inherited render.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.RescueHelicopterModel;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class RescueHelicopterRenderer extends EntityRenderer<RescueHelicopterEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/block/white_concrete.png");
    private final RescueHelicopterModel model;
    public RescueHelicopterRenderer(EntityRendererProvider.Context context) {
        super(context); model = new RescueHelicopterModel(context.m_174023_(
                RescueHelicopterModel.LAYER)); f_114477_ = 2.7F;
    }
    @Override public ResourceLocation m_5478_(RescueHelicopterEntity entity) { return TEXTURE; }
    @Override public void m_7392_(RescueHelicopterEntity entity, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // The push and pop keep the yaw rotation from reaching the inherited render call.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        // The animation time is the tick count plus the partial tick, so it advances smoothly
        // between ticks. The last argument is 1 only when phase() is 1 and airframe health is
        // above zero, and 0 otherwise.
        model.render(pose, buffers.m_6299_(RenderType.m_110446_(TEXTURE)),
                buffers.m_6299_(RenderType.m_110473_(TEXTURE)), light, OverlayTexture.f_118083_,
                entity.f_19797_ + partial,
                entity.phase() == 1
                        && entity.airframeHealth() > 0 ? 1F : 0F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }
}
