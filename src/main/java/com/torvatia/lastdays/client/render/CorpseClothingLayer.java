/*
 * Draws clothing from an entity's stored appearance tag, not from live equipment, on any humanoid
 * model. Each compound in the tag's "Clothes" list holds a slot index and a saved item. Entries
 * with an out-of-range slot, an empty item or an item outside the mod's namespace are skipped. The
 * rest go through the same clothing catalog and lazily cached clothing models as the live player
 * layer, all under one uniform scale.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyClothingModel;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Renders the clothing stored in an entity's appearance tag on any humanoid model. */
public final class CorpseClothingLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
	private final Map<String, LegacyClothingModel> models = new HashMap<>();
	/**
	 * Supplies the appearance tag for each rendered entity; the layer only reads its "Clothes"
	 * list.
	 */
	private final Function<T, CompoundTag> appearance;
	private final float scale;

	public CorpseClothingLayer(RenderLayerParent<T, M> parent, Function<T, CompoundTag> appearance, float scale) {
		super(parent);
		this.appearance = appearance;
		this.scale = scale;
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float swing, float amount,
		float partial, float age, float yaw, float pitch) {
		if (entity.m_20145_())
			return;
		pose.m_85836_();
		// One uniform scale wraps every clothing pass for the entity, and the push and pop keep it
		// off later layers.
		pose.m_85841_(scale, scale, scale);
		for (Tag value : appearance.apply(entity).m_128437_("Clothes", Tag.TAG_COMPOUND)) {
			CompoundTag data = (CompoundTag) value;
			int slot = data.m_128451_("EquipmentSlot");
			// A slot index below 0 or equal to or above the slot count is skipped, so with ten
			// slots an index of 10 draws nothing.
			if (slot < 0 || slot >= EquipmentSlotCatalog.slotCount())
				continue;
			ItemStack item = ItemStack.m_41712_(data.m_128469_("Item"));
			ResourceLocation id = ForgeRegistries.ITEMS.getKey(item.m_41720_());
			// Only items whose registry namespace is "lastdays" are looked up, by registry path
			// together with the slot's type.
			if (item.m_41619_() || id == null || !id.m_135827_().equals("lastdays"))
				continue;
			LegacyClothingCatalog.Entry entry = LegacyClothingCatalog.resolve(id.m_135815_(),
				EquipmentSlotCatalog.entry(slot).type());
			if (entry == null)
				continue;
			draw(entry.model(), entry.texture(), entry.textureSize(), entry.translucent(),
				pose, buffers, light);
			for (LegacyClothingCatalog.RenderPass overlay : entry.overlays())
				draw(overlay.model(), overlay.texture(), overlay.textureSize(), overlay.translucent(), pose, buffers,
					light);
		}
		pose.m_85849_();
	}

	private void draw(String model, String texture, LegacyClothingCatalog.TextureSize size, boolean translucent,
		PoseStack pose, MultiBufferSource buffers, int light) {
		// Built geometry is cached per layer instance by model id and texture size, so each
		// renderer that adds this layer builds its own copies.
		LegacyClothingModel geometry = models.computeIfAbsent(model + '@' + size.width() + 'x' + size.height(),
			ignored -> new LegacyClothingModel(model, size.width(), size.height()));
		ResourceLocation skin = ResourceLocation.parse("lastdays:textures/models/" + texture + ".png");
		geometry.render(m_117386_(), pose, buffers.m_6299_(translucent ? RenderType.m_110473_(skin)
			: RenderType.m_110458_(skin)), light, OverlayTexture.f_118083_);
	}
}
