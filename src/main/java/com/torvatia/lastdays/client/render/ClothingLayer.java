/*
 * Draws each visual equipment slot of a player as extra geometry over the player model. The render
 * call walks the slot catalog, reads the stack worn in each visual slot and maps its registry name
 * and slot type to a clothing catalog entry. It then draws the entry's base model and each overlay
 * pass in turn. Clothing models are built lazily and kept per layer instance, keyed by model and
 * texture size.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.client.model.LegacyClothingModel;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

/** Renders worn equipment as a layer of the player model. */
public final class ClothingLayer extends RenderLayer<Player, PlayerModel<Player>> {
	/**
	 * Cache of built clothing geometry, keyed by model id plus texture size, such as "vest@64x32",
	 * so one model drawn with two texture sizes gets two entries.
	 */
	private final Map<String, LegacyClothingModel> models = new HashMap<>();

	public ClothingLayer(RenderLayerParent<Player, PlayerModel<Player>> parent, boolean slim) {
		super(parent);
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, Player player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// Invisible players get no clothing at all.
		if (player.m_20145_())
			return;
		for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
			if (entry.visual())
				renderSlot(player, poseStack, bufferSource, packedLight, entry.index(), entry.type());
		}
	}

	/**
	 * Empty slots and items with no catalog entry for this slot type draw nothing; otherwise the
	 * base pass comes first and overlays follow in list order, so later passes are drawn over
	 * earlier ones.
	 */
	private void renderSlot(Player player, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int slot, EquipmentSlotType type) {
		ItemStack stack = ClientPlayerData.equipment(player, slot);
		if (stack.m_41619_())
			return;
		String itemId = itemId(stack);
		LegacyClothingCatalog.Entry entry = LegacyClothingCatalog.resolve(itemId, type);
		if (entry == null)
			return;
		renderPass(entry.model(), entry.texture(), entry.textureSize(), entry.translucent(), player, poseStack, bufferSource, packedLight);
		for (LegacyClothingCatalog.RenderPass overlay : entry.overlays()) {
			renderPass(overlay.model(), overlay.texture(), overlay.textureSize(), overlay.translucent(), player, poseStack, bufferSource, packedLight);
		}
	}

	/**
	 * The translucent flag chooses between the two entity render types, and the clothing is posed
	 * from the parent player model so it follows its limbs.
	 */
	private void renderPass(String modelId, String textureId, LegacyClothingCatalog.TextureSize textureSize, boolean translucent, Player player, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		LegacyClothingModel model = models.computeIfAbsent(modelId + '@' + textureSize.width() + 'x' + textureSize.height(),
			key -> new LegacyClothingModel(modelId, textureSize.width(), textureSize.height()));
		ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("lastdays",
			"textures/models/" + textureId + ".png");
		VertexConsumer consumer = bufferSource.m_6299_(translucent ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture));
		model.render((HumanoidModel<Player>) m_117386_(), poseStack, consumer, packedLight, OverlayTexture.f_118083_);
	}

	/**
	 * Finds the registry name by scanning every registered item and comparing item identity, so
	 * the cost grows with the item count; an item not in the map resolves as "t_shirt".
	 */
	private static String itemId(ItemStack stack) {
		Item item = stack.m_41720_();
		for (Map.Entry<String, RegistryObject<Item>> entry : LDItems.ITEMS_BY_NAME.entrySet()) {
			if (entry.getValue().get() == item)
				return entry.getKey();
		}
		return "t_shirt";
	}
}
