/*
 * Supplies layer locations and definitions for weapon models, weapon attachments and one shared
 * support arm. Weapon and attachment layers are read through LegacyJsonModel from
 * legacy_models/weapon/ and legacy_models/weapon_attachment/, each sized by its own file's texture
 * pair, while the support arm is built directly in code. The distinct path prefixes keep a weapon
 * and an attachment with the same id on separate locations.
 */
package com.torvatia.lastdays.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class LegacyWeaponModelLayers {
    public static final ModelLayerLocation SUPPORT_ARM = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("lastdays", "legacy_weapon_support_arm"), "main");

    private LegacyWeaponModelLayers() {
    }

    public static ModelLayerLocation layer(String modelId) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("lastdays", "legacy_weapon_" + modelId), "main");
    }

    public static ModelLayerLocation attachmentLayer(String modelId) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("lastdays", "legacy_weapon_attachment_" + modelId), "main");
    }

    public static LayerDefinition createLayer(String modelId) {
        return LegacyJsonModel.createLayer("weapon/" + modelId);
    }

    public static LayerDefinition createAttachmentLayer(String modelId) {
        return LegacyJsonModel.createLayer("weapon_attachment/" + modelId);
    }

    /**
     * Builds one "arm" part from box arguments (-3, -2, -2, 4, 12, 4) at texture offset (40, 16)
     * with PartPose.m_171419_(-5, 2, 0), on a 64 by 32 texture; no JSON is read.
     */
    public static LayerDefinition createSupportArmLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("arm", CubeListBuilder.m_171558_()
                        .m_171514_(40, 16)
                        .m_171481_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
