/*
 * Draws the combat helicopter with the combat layer of the helicopter model and a flat white
 * texture. The pose is turned to the entity's yaw and then tilted: a fixed 8 degrees in phase 3
 * while alive, and a growing tilt once dead. The model's animation time is passed in as well, so
 * its moving parts stop once the helicopter dies.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.RescueHelicopterModel;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the combat helicopter with the helicopter model's combat layer, tilting it while in phase 3 and
 * when it goes down.
 */
public final class CombatHelicopterRenderer extends EntityRenderer<CombatHelicopterEntity> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft",
		"textures/block/white_concrete.png");
	private final RescueHelicopterModel model;

	public CombatHelicopterRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.model = new RescueHelicopterModel(context.m_174023_(RescueHelicopterModel.COMBAT_LAYER), true);
		// Shadow radius of 2.7 blocks under the helicopter.
		this.f_114477_ = 2.7F;
	}

	@Override
	public ResourceLocation m_5478_(CombatHelicopterEntity entity) {
		return TEXTURE;
	}

	@Override
	public void m_7392_(CombatHelicopterEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		// The push and pop keep the yaw and tilt rotations off the pose that the base renderer
		// uses afterwards.
		pose.m_85836_();
		pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
		if (entity.m_6084_() && entity.phase() == 3)
			pose.m_252781_(Axis.f_252403_.m_252977_(8.0F));
		// The death tilt grows by 0.6 degrees per death tick and is capped at 45, reached at a
		// death tick count of 75; at 20 ticks it is 12 degrees.
		if (!entity.m_6084_())
			pose.m_252781_(Axis.f_252403_.m_252977_(Math.min(45.0F, entity.f_20919_ * 0.6F)));
		// Animation time: tick count plus partial tick while alive, frozen at the tick of death afterwards.
		model.render(pose, buffers.m_6299_(RenderType.m_110446_(TEXTURE)),
			buffers.m_6299_(RenderType.m_110473_(TEXTURE)), light, OverlayTexture.f_118083_,
			entity.m_6084_() ? entity.f_19797_ + partialTick : entity.f_19797_ - entity.f_20919_, 0.0F);
		pose.m_85849_();
		super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
	}
}
