/*
 * Draws the bandit commander by forwarding both texture lookup and rendering to a HumanNpcRenderer
 * built from the same context, so the commander looks like the shared human NPCs.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws the commander through the shared human NPC renderer. */
public final class BanditCommanderRenderer extends EntityRenderer<BanditCommanderEntity> {
	/**
	 * Built once per renderer from the same context; every call below is forwarded to it
	 * unchanged.
	 */
	private final HumanNpcRenderer delegate;

	public BanditCommanderRenderer(EntityRendererProvider.Context context) {
		super(context);
		delegate = new HumanNpcRenderer(context);
		// Sets the inherited f_114477_ field to 0.0625, one sixteenth.
		f_114477_ = 0.0625F;
	}

	@Override
	public ResourceLocation m_5478_(BanditCommanderEntity entity) {
		return delegate.m_5478_(entity);
	}

	@Override
	public void m_7392_(BanditCommanderEntity entity, float yaw, float partialTick, PoseStack pose,
					   MultiBufferSource buffer, int packedLight) {
		delegate.m_7392_(entity, yaw, partialTick, pose, buffer, packedLight);
	}
}
