// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/** Poses the model and runs it and every layer against the buffers; the buffers draw nothing here. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        float age = entity.f_19797_ + partialTick;
        float pitch = entity.m_146909_();
        // Yaws are read as they stand, not blended from the previous tick's by partialTick as in
        // Minecraft.
        float bodyYaw = entity.f_20883_;
        float headYaw = ((entity.f_20885_ - bodyYaw) % 360.0F + 540.0F) % 360.0F - 180.0F;
        float swing = entity.walkAnimation.position();
        float amount = Math.min(entity.walkAnimation.speed(), 1.0F);
        if (m_5936_(entity)) bodyYaw += (float) (Math.cos(entity.f_19797_ * 3.25D) * Math.PI * 0.4D);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        f_115290_.m_6839_(entity, swing, amount, partialTick);
        f_115290_.m_6973_(entity, swing, amount, age, headYaw, pitch);
        if (!entity.m_20145_()) {
            // The overlay is always the no-overlay value, so hurt or dying mobs get no red tint as
            // in Minecraft.
            f_115290_.m_7695_(pose, buffers.m_6299_(f_115290_.m_103119_(m_5478_(entity))), light,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        // Layers run for spectators too, unlike Minecraft.
        for (RenderLayer<T, M> layer : f_115291_) {
            layer.m_6494_(pose, buffers, light, entity, swing, amount, partialTick, age, headYaw, pitch);
        }
        pose.m_85849_();
        // No RenderLivingEvent.Post follows, unlike Minecraft.
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    protected boolean m_5936_(T entity) {
        return false;
    }

    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
    }
}
