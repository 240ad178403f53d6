/*
 * Draws the muzzle flash for a held weapon item. It gates on handling state and looks up the
 * item's presentation profile. It then gets a Frame from WeaponFlashPresentation using flash age,
 * suppression and shot serial from ClientWeaponMotion, and passes the frame to WeaponFlashGeometry
 * when visible. The texture comes from shotFlash.texture in one fixed viewmodel JSON, read at
 * class load, so every weapon uses it while anchors and timing come from each profile.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

final class WeaponFlashRenderer {
	private static final JsonObject PROFILE = LegacyJsonModel.readJson("viewmodels/ak74m.json");
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"lastdays", PROFILE.getAsJsonObject("shotFlash").get("texture").getAsString());

	private WeaponFlashRenderer() {
	}

	static void render(final ItemStack stack, final PoseStack modelPose, final Matrix4f initial,
				final MultiBufferSource buffers) {
		// While the weapon is busy, the flash stays visible only during a manual bolt cycle.
		if (ClientWeaponHandling.busy(stack) && (!(stack.m_41720_() instanceof final WeaponItem i) ||
				!WeaponAnimationCatalog.manualBoltEnabled(i.itemId()) ||
				!ClientWeaponHandling.state(stack).m_128461_("Action").equals("cycle_bolt"))) return;
		final WeaponItem weaponItem = (WeaponItem) stack.m_41720_();
		final WeaponPresentationProfile profile = WeaponPresentationProfile.forItem(weaponItem.itemId());
		if (profile == null) return;
		final var data = profile.data();
		final var frame = WeaponFlashPresentation.frame(data,
				new Matrix4f(modelPose.m_85850_().m_252922_()).scale(1F / 16F),
				initial,
				WeaponAttachmentCatalog.attachments(stack).getOrDefault("Barrel", ""),
				ClientWeaponMotion.flashAge(), ClientWeaponMotion.flashSuppressed(),
				ClientWeaponMotion.shotSerial());
		// An invisible flash returns before any buffer is requested.
		if (frame.alpha() <= 0F) return;
		final VertexConsumer vertices = buffers.m_6299_(RenderType.m_234338_(TEXTURE));
		WeaponFlashGeometry.emit(frame, vertices);
	}
}
