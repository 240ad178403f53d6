/*
 * Keeps WolfRenderer's geometry but swaps in a model that multiplies the incoming colour by a coat
 * tint. The tint is stored on the model in m_6839_ and used later by m_7695_.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.entity.DogEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.world.entity.animal.Wolf;

/** Vanilla's wolf geometry, tinted by the dog's coat. */
public final class DogRenderer extends WolfRenderer {
    public DogRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_115290_ = new CoatModel(context.m_174023_(ModelLayers.f_171221_));
    }

    private static final class CoatModel extends WolfModel<Wolf> {
        private float red = 1, green = 1, blue = 1;
        CoatModel(ModelPart part) { super(part); }

        @Override public void m_6839_(Wolf wolf, float stride, float amount, float tick) {
            super.m_6839_(wolf, stride, amount, tick);
            // A wolf that is not a DogEntity counts as coat 0. Coat 0 gives (0.86, 0.64, 0.43),
            // coat 1 gives (0.4, 0.43, 0.46), and any other value gives (1, 0.88, 0.65).
            int coat = wolf instanceof DogEntity dog ? dog.coat() : 0;
            red = coat == 0 ? 0.86F : coat == 1 ? 0.4F : 1.0F;
            green = coat == 0 ? 0.64F : coat == 1 ? 0.43F : 0.88F;
            blue = coat == 0 ? 0.43F : coat == 1 ? 0.46F : 0.65F;
        }

        /**
         * The tint lives on one shared model, so m_6839_ must run for a wolf before that wolf is
         * drawn. A white input with coat 1 becomes 0.4, 0.43, 0.46.
         */
        @Override public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                float r, float g, float b, float alpha) {
            super.m_7695_(pose, buffer, light, overlay, r * red, g * green, b * blue, alpha);
        }
    }
}
