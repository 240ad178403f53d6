/*
 * Draws the clothing in the first OUTWEAR equipment slot over the first-person arms. For each arm
 * it resolves the item's catalog entry, then renders the base pass and each overlay pass through
 * WeaponSleevePresentation with a sleeve transform chosen per item. One LegacyClothingModel is
 * cached per model and texture size. hasSleeves lets callers check ahead of time whether the
 * current outwear item would be drawn at all.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.client.model.LegacyClothingModel;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyFirstPersonSleeveRenderer {
    /**
     * These transforms differ only in the fourth argument, a sideways offset: the default is
     * ±0.30, narrow shirts use 0.26 right and -0.32 left, and hoodies use ±0.27.
     */
    private static final LegacyClothingModel.SleeveTransform DEFAULT_RIGHT = new LegacyClothingModel.SleeveTransform(0.9F, 1.0F, 0.9F, 0.30F, -0.15F, 0.0F);
    private static final LegacyClothingModel.SleeveTransform DEFAULT_LEFT = new LegacyClothingModel.SleeveTransform(0.9F, 1.0F, 0.9F, -0.30F, -0.15F, 0.0F);
    private static final LegacyClothingModel.SleeveTransform NARROW_RIGHT = new LegacyClothingModel.SleeveTransform(0.9F, 1.0F, 0.9F, 0.26F, -0.15F, 0.0F);
    private static final LegacyClothingModel.SleeveTransform NARROW_LEFT = new LegacyClothingModel.SleeveTransform(0.9F, 1.0F, 0.9F, -0.32F, -0.15F, 0.0F);
    private static final LegacyClothingModel.SleeveTransform HOODIE_RIGHT = new LegacyClothingModel.SleeveTransform(0.9F, 1.0F, 0.9F, 0.27F, -0.15F, 0.0F);
    private static final LegacyClothingModel.SleeveTransform HOODIE_LEFT = new LegacyClothingModel.SleeveTransform(0.9F, 1.0F, 0.9F, -0.27F, -0.15F, 0.0F);

    /**
     * Keyed as "model@WIDTHxHEIGHT", the same form as the catalog's modelCacheKey, so each model
     * is built once per texture size and reused every frame.
     */
    private final Map<String, LegacyClothingModel> models = new HashMap<>();

    public void renderRightArm(ModelPart arm, ModelPart sleeve, PoseStack poseStack,
                               MultiBufferSource bufferSource, int packedLight) {
        render("right_arm", arm, sleeve, poseStack, bufferSource, packedLight);
    }

    public void renderLeftArm(ModelPart arm, ModelPart sleeve, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight) {
        render("left_arm", arm, sleeve, poseStack, bufferSource, packedLight);
    }

    /**
     * Uses the same slot lookup and supportsSleeve check as render. Returns false when no OUTWEAR
     * slot exists or the slot is empty.
     */
    public boolean hasSleeves() {
        int slot = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.OUTWEAR);
        if (slot < 0) {
            return false;
        }
        ItemStack stack = ClientPlayerData.equipment(slot);
        return !stack.m_41619_() && supportsSleeve(itemId(stack));
    }

    private void render(String sleevePart, ModelPart arm, ModelPart sleeve, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // A negative index means no equipment slot of type OUTWEAR is defined.
        int outwearSlot = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.OUTWEAR);
        if (outwearSlot < 0) {
            return;
        }
        ItemStack stack = ClientPlayerData.equipment(outwearSlot);
        if (stack.m_41619_()) {
            return;
        }
        String itemId = itemId(stack);
        LegacyClothingCatalog.Entry entry = LegacyClothingCatalog.resolve(itemId, EquipmentSlotType.OUTWEAR);
        // Both a catalog entry and a sleeve-capable stats entry are needed; if either is missing,
        // nothing is drawn.
        if (entry == null || !supportsSleeve(itemId)) {
            return;
        }
        // The base pass is drawn before the overlays, so overlay passes are submitted after it.
        renderPass(itemId, entry.model(), entry.texture(), entry.textureSize(), entry.translucent(),
                sleevePart, arm, sleeve, poseStack, bufferSource, packedLight);
        for (LegacyClothingCatalog.RenderPass overlay : entry.overlays()) {
            renderPass(itemId, overlay.model(), overlay.texture(), overlay.textureSize(), overlay.translucent(),
                    sleevePart, arm, sleeve, poseStack, bufferSource, packedLight);
        }
    }

    private void renderPass(String itemId, String modelId, String textureId,
                            LegacyClothingCatalog.TextureSize textureSize, boolean translucent, String sleevePart,
                            ModelPart arm, ModelPart sleeve, PoseStack poseStack,
                            MultiBufferSource bufferSource, int packedLight) {
        // textureSize must be non-null here; entries returned by LegacyClothingCatalog.resolve
        // always have one.
        LegacyClothingModel model = models.computeIfAbsent(modelId + "@" + textureSize.width() + "x" + textureSize.height(), ignored -> new LegacyClothingModel(
                modelId,
                textureSize.width(),
                textureSize.height()
        ));
        // Texture ids map into the lastdays namespace, so "hoodie_red" becomes
        // lastdays:textures/models/hoodie_red.png.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/" + textureId + ".png");
        VertexConsumer consumer = bufferSource.m_6299_(translucent ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture));
        // Models with no part for this arm are skipped, so a pass may draw on one arm only.
        if (!model.hasFirstPersonSleeve(sleevePart)) {
            return;
        }
        WeaponSleevePresentation.render(
                model,
                arm,
                sleeve,
                sleevePart,
                poseStack,
                consumer,
                packedLight,
                OverlayTexture.f_118083_,
                sleeveTransform(itemId, sleevePart),
                true
        );
    }

    /**
     * Chosen by item id prefix, checked in order. For example, "shirt_plaid" on "left_arm" gives
     * NARROW_LEFT, "hoodie_grey" on "right_arm" gives HOODIE_RIGHT, and any other id gets the
     * default pair. Any part name other than "right_arm" is treated as the left arm.
     */
    static LegacyClothingModel.SleeveTransform sleeveTransform(String itemId, String sleevePart) {
        if (itemId.startsWith("t_shirt") || itemId.startsWith("shirt_")) {
            return sleevePart.equals("right_arm") ? NARROW_RIGHT : NARROW_LEFT;
        }
        if (itemId.startsWith("hoodie_")) {
            return sleevePart.equals("right_arm") ? HOODIE_RIGHT : HOODIE_LEFT;
        }
        return sleevePart.equals("right_arm") ? DEFAULT_RIGHT : DEFAULT_LEFT;
    }

    /**
     * True only when the item's clothing stats put it in the OUTWEAR slot and the catalog resolves
     * an entry for it.
     */
    static boolean supportsSleeve(String itemId) {
        ItemStatCatalog.ClothingStats clothing = ItemStatCatalog.clothing().get(itemId);
        return clothing != null
                && clothing.slot() == EquipmentSlotType.OUTWEAR
                && LegacyClothingCatalog.resolve(itemId, EquipmentSlotType.OUTWEAR) != null;
    }

    /**
     * Unregistered items and items outside the "lastdays" namespace give an empty id, which then
     * goes through the same stats and catalog lookups.
     */
    private static String itemId(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null || !id.m_135827_().equals("lastdays") ? "" : id.m_135815_();
    }
}
