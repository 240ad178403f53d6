/*
 * Draws the heavy infected with HeavyInfectedModel baked from the legacy infected layer, the
 * shared infected texture, and a uniform 1.5 scale.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.HeavyInfectedModel;
import com.torvatia.lastdays.client.model.LegacyInfectedModel;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class HeavyInfectedRenderer extends HumanoidMobRenderer<HeavyInfectedEntity, HeavyInfectedModel> {

    public HeavyInfectedRenderer(EntityRendererProvider.Context context) {
        // The 0.75F passed to the superclass is 1.5 times the 0.5F that CorpseRenderer passes.
        super(context, new HeavyInfectedModel(context.m_174023_(LegacyInfectedModel.LAYER)), 0.75F);
    }

    @Override
    public ResourceLocation m_5478_(HeavyInfectedEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("lastdays", "textures/entities/infected.png");
    }

    @Override
    protected void m_7546_(HeavyInfectedEntity entity, PoseStack poseStack, float partialTick) {
        // The only transform this override adds is a uniform scale of 1.5 on all three axes.
        poseStack.m_85841_(1.5F, 1.5F, 1.5F);
    }
}
