/*
 * Draws a corpse lying flat, choosing one of three humanoid bodies on every frame: the legacy
 * infected body when the appearance has no profile id, or a wide-armed or slim-armed player body.
 * The choice of body and the texture both come from CorpseSkins, fed by entity.appearance(). Both
 * model classes here drop the swing, amount, yaw and pitch inputs and apply oldPose afterwards, so
 * corpses never animate limbs or head. The constructor swaps the default layers for clothing,
 * held-item and armor layers, which all render against whichever body was chosen for the current
 * frame.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyInfectedModel;
import com.torvatia.lastdays.entity.CorpseEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** Renders corpses lying down, using a player body when the appearance carries a player profile. */
public final class CorpseRenderer extends HumanoidMobRenderer<CorpseEntity, HumanoidModel<CorpseEntity>> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ResourceLocation.parse("lastdays:corpse"), "main");
    public static final ModelLayerLocation PLAYER_LAYER = new ModelLayerLocation(ResourceLocation.parse("lastdays:corpse_player"), "main");
    public static final ModelLayerLocation SLIM_LAYER = new ModelLayerLocation(ResourceLocation.parse("lastdays:corpse_player_slim"), "main");
    /**
     * Field initializers run after the super(...) call, so this captures the Model built from
     * LAYER before m_7392_ starts reassigning f_115290_. Without it the legacy body would be
     * unreachable once a player-profile corpse had been drawn.
     */
    private final HumanoidModel<CorpseEntity> legacy = f_115290_;
    private final HumanoidModel<CorpseEntity> wide;
    private final HumanoidModel<CorpseEntity> slim;

    /** Legacy infected body with a 0.1 cube inflation. */
    public static LayerDefinition layer() { return LegacyInfectedModel.layer(0.1F); }

    /** Player body (wide or slim arms) with a 0.1 cube inflation on a 64x64 texture. */
    public static LayerDefinition playerLayer(boolean slim) {
        return LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(0.1F), slim), 64, 64);
    }

    public CorpseRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(context.m_174023_(LAYER)), 0.5F);
        // Both player bodies are baked once and reused for every corpse this renderer draws.
        wide = new PlayerBody(context.m_174023_(PLAYER_LAYER), false);
        slim = new PlayerBody(context.m_174023_(SLIM_LAYER), true);
        f_115291_.clear(); // Replace the default layers with the ones added below.
        // The clothing layer is given the same appearance accessor that selects the skin, so
        // clothing and body read one tag.
        m_115326_(new CorpseClothingLayer<>(this, CorpseEntity::appearance, 1.05F));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)), context.m_266367_()));
    }

    @Override
    public void m_7392_(CorpseEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // resolve returns null when the Profile tag has no Id, which selects the legacy body. For
        // example, a profile cached with slim true selects slim, and a corpse without a profile
        // then goes back to legacy.
        CorpseSkins.Entry skin = CorpseSkins.resolve(entity.appearance());
        // f_115290_ is shared by all corpses, so it must be set on every call before
        // super.m_7392_. Otherwise a corpse would be drawn with the body chosen for the one before
        // it.
        f_115290_ = skin == null ? legacy : skin.slim ? slim : wide;
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    @Override protected boolean m_5936_(CorpseEntity entity) { return entity.imminentRise(); }

    /**
     * No super call is made, so these fixed transforms are the only ones applied here. The
     * translation comes after both rotations, so its offsets act along the rotated axes.
     */
    @Override protected void m_7546_(CorpseEntity entity, PoseStack pose, float partial) {
        // Lay the body flat and shift it down onto the ground.
        pose.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        pose.m_252880_(0.0F, 1.15F, -0.25F);
    }

    @Override public ResourceLocation m_5478_(CorpseEntity entity) {
        return CorpseSkins.texture(entity.appearance());
    }

    /**
     * This is called after the superclass setup in both model classes, so these constants
     * overwrite whatever angles that setup produced.
     */
    private static void oldPose(HumanoidModel<CorpseEntity> model) {
        // Fixed limb and head angles for the lifeless pose.
        model.f_102813_.f_104205_ = 0.2F;
        model.f_102814_.f_104205_ = -0.2F;
        model.f_102811_.f_104205_ = .3F;
        model.f_102812_.f_104205_ = -.5F;
        model.f_102811_.f_104204_ = .46F;
        model.f_102812_.f_104204_ = .5F;
        model.f_102811_.f_104203_ = model.f_102812_.f_104203_ = 0.0F;
        model.f_102808_.f_104205_ = model.f_102809_.f_104205_ = -.15F;
    }

    private static final class Model extends HumanoidModel<CorpseEntity> {
        Model(ModelPart part) { super(part); }
        /**
         * Swing, amount, yaw and pitch are passed as zero while age is kept, and oldPose then
         * fixes the limbs.
         */
        @Override public void m_6973_(CorpseEntity entity, float swing, float amount, float age, float yaw, float pitch) {
            super.m_6973_(entity, 0.0F, 0.0F, age, 0.0F, 0.0F); oldPose(this);
        }
    }

    private static final class PlayerBody extends PlayerModel<CorpseEntity> {
        PlayerBody(ModelPart part, boolean slim) { super(part, slim); }
        @Override public void m_6973_(CorpseEntity entity, float swing, float amount, float age, float yaw, float pitch) {
            super.m_6973_(entity, 0.0F, 0.0F, age, 0.0F, 0.0F); oldPose(this);
            // Each f_1033xx_ part is paired with a posed part through m_104315_. This runs after
            // oldPose so the pairing sees the final fixed angles rather than the superclass ones.
            f_103374_.m_104315_(f_102812_); f_103375_.m_104315_(f_102811_);
            f_103376_.m_104315_(f_102814_); f_103377_.m_104315_(f_102813_);
            f_103378_.m_104315_(f_102810_);
        }
    }
}
