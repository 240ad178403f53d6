/*
 * Renders infected entities. Each frame it picks the legacy infected model, a wide player-skin
 * model or a slim player-skin model, based on the entity's corpse appearance. The texture follows
 * the same appearance data and falls back to a fixed infected texture. The head-item layer is
 * dropped, and corpse clothing and armor layers are added.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyInfectedModel;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class LegacyInfectedRenderer<T extends InfectedEntity> extends HumanoidMobRenderer<T, LegacyInfectedModel<T>> {
    private final LegacyInfectedModel<T> legacy;
    private final LegacyInfectedModel<T> wide;
    private final LegacyInfectedModel<T> slim;
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("lastdays:textures/entities/infected.png");

    public LegacyInfectedRenderer(EntityRendererProvider.Context context) {
        super(context, new LegacyInfectedModel<>(context.m_174023_(LegacyInfectedModel.LAYER)), LegacyInfectedModel.shadow());
        // Keeps the model the superclass was built with, so render can switch back to it after a
        // skin model was used.
        this.legacy = this.f_115290_;
        this.wide = new PlayerSkinModel<>(context.m_174023_(CorpseRenderer.PLAYER_LAYER));
        this.slim = new PlayerSkinModel<>(context.m_174023_(CorpseRenderer.SLIM_LAYER));

        // Drops the custom head layer before the corpse clothing and armor layers are added.
        this.f_115291_.removeIf(layer -> layer instanceof CustomHeadLayer<?, ?>);
        this.m_115326_(new CorpseClothingLayer<>(this, InfectedEntity::corpseAppearance, 1F));
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The model field is reassigned before delegating, so the body and any layer reading the
        // parent model use the chosen one this frame. With no resolved skin the legacy model is
        // used; a skin with slim set gives the slim model, and any other skin gives the wide one.
        var skin = CorpseSkins.resolve(entity.corpseAppearance());
        this.f_115290_ = skin == null ? this.legacy : skin.slim ? this.slim : this.wide;
        super.m_7392_(entity, entityYaw, partialTicks, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // An empty appearance tag gives the fixed infected texture. Otherwise the texture comes
        // from CorpseSkins, even when resolve found no skin and the legacy model is drawn.
        return entity.corpseAppearance().m_128456_()
                ? TEXTURE
                : CorpseSkins.texture(entity.corpseAppearance());
    }

    /**
     * The legacy infected body, extended with a player skin's outer layers (sleeves, pants, jacket)
     * that follow their base parts.
     */
    private static final class PlayerSkinModel<T extends InfectedEntity> extends LegacyInfectedModel<T> {
        private final ModelPart leftSleeve;
        private final ModelPart rightSleeve;
        private final ModelPart leftPants;
        private final ModelPart rightPants;
        private final ModelPart jacket;

        /**
         * Each lookup needs the named child to exist in the baked player layer.
         */
        PlayerSkinModel(ModelPart root) {
            super(root);
            leftSleeve = root.m_171324_("left_sleeve");
            rightSleeve = root.m_171324_("right_sleeve");
            leftPants = root.m_171324_("left_pants");
            rightPants = root.m_171324_("right_pants");
            jacket = root.m_171324_("jacket");
        }

        @Override
        public void m_6973_(T entity, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            // The outer layers copy their base parts after the base animation runs, so they take
            // this frame's pose rather than the previous one.
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            leftSleeve.m_104315_(f_102812_);
            rightSleeve.m_104315_(f_102811_);
            leftPants.m_104315_(f_102814_);
            rightPants.m_104315_(f_102813_);
            jacket.m_104315_(f_102810_);
        }

        @Override
        protected Iterable<ModelPart> m_5608_() {
            // The five outer layers are listed alongside the body and limbs so they are drawn with
            // them.
            return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_,
                    leftSleeve, rightSleeve, leftPants, rightPants, jacket);
        }
    }
}
