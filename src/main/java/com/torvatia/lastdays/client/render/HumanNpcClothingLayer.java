/*
 * Draws clothing geometry for items an entity wears. It covers the four vanilla armour slots and,
 * for HumanNpc only, extra equipment slots 4, 5 and 8. Each item is resolved by registry path and
 * slot type through LegacyClothingCatalog. The entry's base pass is drawn first and its overlays
 * after, all posed by the parent model. Geometry is built lazily and cached in this layer
 * instance.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyClothingModel;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Renders legacy clothing models for worn items over a humanoid body. */
public final class HumanNpcClothingLayer<T extends LivingEntity> extends RenderLayer<T, HumanoidModel<T>> {
    /**
     * Keyed by model name plus texture size, such as "name@64x32". Entries are added and never
     * removed.
     */
    private final Map<String, LegacyClothingModel> models = new HashMap<>();

    public HumanNpcClothingLayer(RenderLayerParent<T, HumanoidModel<T>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T npc, float swing,
            float amount, float partial, float age, float yaw, float pitch) {
        // When npc.m_20145_() is true, no slot is drawn at all.
        if (npc.m_20145_()) return;
        renderSlot(npc, EquipmentSlot.HEAD, EquipmentSlotType.HEADWEAR, pose, buffers, light);
        renderSlot(npc, EquipmentSlot.CHEST, EquipmentSlotType.OUTWEAR, pose, buffers, light);
        renderSlot(npc, EquipmentSlot.LEGS, EquipmentSlotType.PANTS, pose, buffers, light);
        renderSlot(npc, EquipmentSlot.FEET, EquipmentSlotType.BOOTS, pose, buffers, light);
        if (npc instanceof HumanNpc human) {
            // These extra slots take their EquipmentSlotType from EquipmentSlotCatalog rather than
            // from a vanilla slot.
            for (int slot : new int[]{4, 5, 8}) {
                renderItem(human.extraEquipment(slot), EquipmentSlotCatalog.entry(slot).type(), pose, buffers, light);
            }
        }
    }

    private void renderSlot(T npc, EquipmentSlot vanillaSlot, EquipmentSlotType type,
            PoseStack pose, MultiBufferSource buffers, int light) {
        renderItem(npc.m_6844_(vanillaSlot), type, pose, buffers, light);
    }

    private void renderItem(ItemStack stack, EquipmentSlotType type,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Empty stacks, items with no registry key, and items outside the lastdays namespace are
        // skipped. The catalog lookup uses only the id's path.
        if (stack.m_41619_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !id.m_135827_().equals("lastdays")) return;
        LegacyClothingCatalog.Entry entry = LegacyClothingCatalog.resolve(id.m_135815_(), type);
        if (entry == null) return;

        // The base pass runs before the overlays in list order, so overlays are drawn over it.
        renderPass(entry.model(), entry.texture(), entry.textureSize(), entry.translucent(),
                pose, buffers, light);
        for (LegacyClothingCatalog.RenderPass overlay : entry.overlays()) {
            renderPass(overlay.model(), overlay.texture(), overlay.textureSize(), overlay.translucent(),
                    pose, buffers, light);
        }
    }

    private void renderPass(String model, String texture, LegacyClothingCatalog.TextureSize size, boolean translucent,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // The same model at two texture sizes gets two separate geometry instances.
        LegacyClothingModel geometry = models.computeIfAbsent(model + "@" + size.width() + "x" + size.height(), id ->
                new LegacyClothingModel(model, size.width(), size.height()));
        ResourceLocation skin = ResourceLocation.parse("lastdays:textures/models/" + texture + ".png");
        // m_117386_ passes the parent's model to the geometry. Translucent passes use m_110473_
        // and the others use m_110458_, both on the texture at
        // lastdays:textures/models/<texture>.png.
        geometry.render(m_117386_(), pose,
                buffers.m_6299_(translucent ? RenderType.m_110473_(skin) : RenderType.m_110458_(skin)),
                light, OverlayTexture.f_118083_);
    }
}
