/*
 * Draws a vehicle entity as a set of scaled block models listed by VehicleGeometry.parts(), all
 * turned together by an Axis.f_252436_ rotation of the negated yaw, and then hands off to the base
 * renderer. The block dispatcher is taken from the provider context once, in the constructor, and
 * reused for every part of every vehicle.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.entity.VehicleGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public final class UtilityVehicleRenderer extends EntityRenderer<UtilityVehicleEntity> {
	private final BlockRenderDispatcher blocks;

	public UtilityVehicleRenderer(final EntityRendererProvider.Context context) {
		super(context);
		blocks = context.m_234597_();
		f_114477_ = 1.25f;
	}

	@Override
	public ResourceLocation m_5478_(final UtilityVehicleEntity car) {
		return InventoryMenu.f_39692_;
	}

	@Override
	public void m_7392_(final UtilityVehicleEntity car, final float yaw, final float partialTick, final PoseStack pose,
					   final MultiBufferSource buffers, final int light) {
		pose.m_85836_();
		pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
		for (final VehicleGeometry.Part part : VehicleGeometry.parts()) {
			// Only wheel parts with negative x are dropped when car.wheels() is false. Wheels at x
			// >= 0 and all non-wheel parts are still drawn, so a wheel at x = -0.8 vanishes while
			// one at x = 0.8 stays.
			if (part.wheel() && !car.wheels() && part.x() < 0.0) {
				continue;
			}
			// Each part gets its own inner m_85836_/m_85849_ pair so that its translate and scale
			// do not carry into the next part, while the shared rotation stays in the outer pair.
			pose.m_85836_();
			pose.m_85837_(part.x(), part.y(), part.z());
			pose.m_85841_(part.w(), part.h(), part.d());
			blocks.m_110912_(part.block(), pose, buffers, light, OverlayTexture.f_118083_);
			pose.m_85849_();
		}
		pose.m_85849_();
		// The base call comes after the outer pair is closed, so it sees the pose without the yaw
		// rotation.
		super.m_7392_(car, yaw, partialTick, pose, buffers, light);
	}
}
