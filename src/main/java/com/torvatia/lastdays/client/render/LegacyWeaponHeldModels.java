/*
 * Once model baking finishes, swaps in a wrapper for the inventory model of each weapon in
 * LegacyWeaponCatalog and each id in LegacyObjWeaponRenderer.ITEM_IDS, listening on the client mod
 * bus. The wrapper keeps the original model for all display contexts except the two third-person
 * hands. For those it returns a second wrapper whose m_7521_ returns true.
 */
package com.torvatia.lastdays.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LegacyWeaponHeldModels {
    private LegacyWeaponHeldModels() {
    }

    @SubscribeEvent
    public static void wrapWeapons(ModelEvent.ModifyBakingResult event) {
        for (LegacyWeaponCatalog.Entry entry : LegacyWeaponCatalog.entries()) {
            ModelResourceLocation key = new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("lastdays", entry.item()), "inventory");
            // computeIfPresent leaves the map unchanged for ids with no baked inventory model, so
            // such items are skipped without error.
            event.getModels().computeIfPresent(key, (id, original) -> new HandSelector(original));
        }
        // An id that is in both lists is wrapped twice, with the second HandSelector around the
        // first.
        for (String item : LegacyObjWeaponRenderer.ITEM_IDS) {
            ModelResourceLocation key = new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("lastdays", item), "inventory");
            event.getModels().computeIfPresent(key, (id, original) -> new HandSelector(original));
        }
    }

    private static final class HandSelector extends BakedModelWrapper<BakedModel> {
        /**
         * Built once for each wrapped model and returned for both hand contexts. It passes
         * everything to the original except m_7521_.
         */
        private final BakedModel heldModel;

        private HandSelector(BakedModel original) {
            super(original);
            this.heldModel = new BakedModelWrapper<>(original) {
                @Override
                public boolean m_7521_() {
                    return true;
                }
            };
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
            if (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
                // Returned without calling the original's applyTransform, so the original's
                // transform for these two contexts is never applied to the pose.
                return heldModel;
            }
            // Every other context keeps the original model's own transform and result.
            return this.originalModel.applyTransform(context, pose, leftHand);
        }
    }
}
