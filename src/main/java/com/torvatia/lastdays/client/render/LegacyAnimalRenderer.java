/*
 * Renders an Animal using the LegacyAnimalCatalog.Entry given at construction. The entry's layer
 * builds the model and its shadow goes to the superclass, while its texture, scale and yOffset are
 * copied into fields. For every entity this renderer draws, the same texture is returned, and
 * m_7546_ applies the scale and then the offset.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyAnimalModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Animal;

/**
 * Renders an animal with the model, texture, scale and vertical offset of its catalog entry.
 */
public final class LegacyAnimalRenderer<T extends Animal> extends MobRenderer<T, LegacyAnimalModel<T>> {
    private final ResourceLocation texture;
    private final float scale;
    private final float yOffset;

    public LegacyAnimalRenderer(EntityRendererProvider.Context context, LegacyAnimalCatalog.Entry entry) {
        super(context, new LegacyAnimalModel<>(context.m_174023_(entry.layer())), entry.shadow());
        this.texture = entry.texture();
        this.scale = entry.scale();
        this.yOffset = entry.yOffset();
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return texture;
    }

    @Override
    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
        // The entry's scale is passed for all three axes, and yOffset is then applied on the
        // vertical argument only, in that order.
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_252880_(0.0F, yOffset, 0.0F);
    }
}
