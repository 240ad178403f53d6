/*
 * Draws the weapon in the player's back-weapon accessory slot, plus its installed attachments,
 * placed from the player model's f_102810_ part. The constructor joins LegacyWeaponCatalog entries
 * with LegacyBackWeaponCatalog rows into a map keyed by Item, and builds attachment models keyed
 * by code. Each frame, m_6494_ finds the slot item's entry and applies the back rotation, the
 * backpack-dependent translation and the scale. It then either hands the weapon to
 * CrossbowWeaponRenderer or draws the gun model itself, and both paths end in renderAttachments.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the weapon worn in the back accessory slot, with its attachments.
 */
public final class LegacyBackWeaponLayer extends RenderLayer<Player, PlayerModel<Player>> {
    /**
     * Holds only weapons that have a LegacyBackWeaponCatalog row, so any other item in the back
     * slot finds no entry and nothing is drawn.
     */
    private final Map<Item, WeaponEntry> weapons;
    private final Map<String, AttachmentEntry> attachments;

    public LegacyBackWeaponLayer(RenderLayerParent<Player, PlayerModel<Player>> renderer, EntityModelSet modelSet) {
        super(renderer);
        // Collectors.toMap without a merge function throws when two catalog entries resolve to the
        // same Item, which fails construction of the layer.
        this.weapons = LegacyWeaponCatalog.entries().stream()
                .filter(entry -> LegacyBackWeaponCatalog.byItem(entry.item()) != null)
                .collect(Collectors.toMap(
                        entry -> LDItems.ITEMS_BY_NAME.get(entry.item()).get(),
                        entry -> new WeaponEntry(
                                entry.item(),
                                modelSet.m_171103_(entry.layer()),
                                entry.texture(),
                                entry.transform(),
                                LegacyBackWeaponCatalog.byItem(entry.item())
                        )
                ));
        // Keyed by attachment code, the same values renderAttachments reads back from
        // WeaponAttachmentCatalog.attachments; a repeated code makes toMap throw.
        this.attachments = LegacyWeaponAttachmentCatalog.entries().stream()
                .collect(Collectors.toMap(
                        LegacyWeaponAttachmentCatalog.Entry::code,
                        entry -> new AttachmentEntry(modelSet.m_171103_(entry.layer()), entry.texture(), entry)
                ));
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            Player player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (player.m_20145_()) {
            return;
        }

        ItemStack backStack = ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_BACK_WEAPON);
        WeaponEntry entry = weapons.get(backStack.m_41720_());
        PlayerModel<Player> model = m_117386_();
        // Also skipped while part f_102810_'s f_104207_ flag is false, since the whole placement
        // starts from that part.
        if (entry == null || !model.f_102810_.f_104207_) {
            return;
        }

        poseStack.m_85836_();
        model.f_102810_.m_104299_(poseStack);
        applyBackRotation(poseStack, entry.backTransform);
        // With a backpack, backpackTranslation is used; for common rows this shifts the gun by the
        // back offsets, for example weapon_ak74m's x moves from -0.175 to -0.675.
        LegacyBackWeaponCatalog.Vec3f translation = hasBackpack(player) ? entry.backTransform.backpackTranslation() : entry.backTransform.translation();
        poseStack.m_252880_(translation.x(), translation.y(), translation.z());
        // The extra 65-degree turn about Axis.f_252403_ applies only to non-crossbow weapons while
        // a backpack is worn.
        if (hasBackpack(player) && !entry.backTransform.crossbow()) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(65.0F));
        }
        // The back scale is set here, and on the gun path applyGunBackModelPose then passes
        // entityScale to the same call, so both apply one after the other.
        poseStack.m_85841_(entry.backTransform.scale(), entry.backTransform.scale(), entry.backTransform.scale());

        if (entry.backTransform.crossbow()) {
            renderCrossbowBack(backStack, entry, poseStack, bufferSource, packedLight);
        } else {
            // Gun path: the weapon's own entityScale and improveRotation from LegacyWeaponCatalog
            // come after the back placement and before the root part is drawn.
            applyGunBackModelPose(poseStack, entry.weaponTransform);
            VertexConsumer vertices = bufferSource.m_6299_(RenderType.m_110452_(entry.texture));
            entry.root.m_104301_(poseStack, vertices, packedLight, OverlayTexture.f_118083_);
            renderAttachments(backStack, entry, poseStack, bufferSource, packedLight);
        }
        poseStack.m_85849_();
    }

    private void renderCrossbowBack(
            ItemStack backStack,
            WeaponEntry entry,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // The nested bracket keeps the CROSSBOW pose from reaching anything drawn after this
        // method returns; the outer bracket in m_6494_ still closes the back placement.
        poseStack.m_85836_();
        applyBackModelPose(poseStack, entry.backTransform.modelPose());
        VertexConsumer vertices = bufferSource.m_6299_(RenderType.m_110452_(entry.texture));
        // Passes the same false and 0.0F arguments for every back-worn crossbow.
        CrossbowWeaponRenderer.render(
                backStack,
                entry.root,
                poseStack,
                vertices,
                packedLight,
                OverlayTexture.f_118083_,
                false,
                0.0F
        );
        // Attachments here are drawn under the CROSSBOW pose as well as the back placement, unlike
        // on the gun path.
        renderAttachments(backStack, entry, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    private static void applyBackModelPose(PoseStack poseStack, LegacyBackWeaponCatalog.BackModelPose modelPose) {
        // GUN does nothing here because gun poses are applied by applyGunBackModelPose on the
        // other path.
        switch (modelPose) {
            case CROSSBOW -> {
                poseStack.m_85841_(0.23F, 0.23F, 0.23F);
                poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
                poseStack.m_252880_(0.0F, -0.5F, 0.0F);
            }
            case GUN -> {
            }
        }
    }

    private void renderAttachments(
            ItemStack backStack,
            WeaponEntry weaponEntry,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // Only the values of this map, the attachment codes, are used; the keys are ignored.
        Map<String, String> installed = WeaponAttachmentCatalog.attachments(backStack);
        if (installed.isEmpty()) {
            return;
        }
        for (String code : installed.values()) {
            // Codes with no loaded model, and attachments with no transform for this weapon's item
            // id, are skipped instead of being drawn with a default placement.
            AttachmentEntry attachment = attachments.get(code);
            if (attachment == null) {
                continue;
            }
            LegacyWeaponAttachmentCatalog.Transform transform = attachment.catalog.transform(weaponEntry.item);
            if (transform == null) {
                continue;
            }
            // Each attachment gets its own bracket, so its rotation, translation and per-axis
            // scale start from the weapon frame and never build up across attachments.
            poseStack.m_85836_();
            rotate(poseStack, transform.rotation());
            translate(poseStack, transform.translation());
            poseStack.m_85841_(transform.scale().x(), transform.scale().y(), transform.scale().z());
            VertexConsumer vertices = bufferSource.m_6299_(RenderType.m_110452_(attachment.texture));
            // Only the child named body of the attachment root is drawn.
            attachment.root.m_171324_("body").m_104301_(poseStack, vertices, packedLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
    }

    private static boolean hasBackpack(Player player) {
        // A negative slot index is treated as no backpack, and so is an empty stack in that slot.
        int backpackSlot = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.BACKPACK);
        return backpackSlot >= 0 && !ClientPlayerData.equipment(player, backpackSlot).m_41619_();
    }

    private static void applyBackRotation(PoseStack poseStack, LegacyBackWeaponCatalog.Entry transform) {
        rotate(poseStack, transform.rotation());
    }

    private static void applyGunBackModelPose(PoseStack poseStack, LegacyWeaponCatalog.Transform transform) {
        poseStack.m_85841_(transform.entityScale(), transform.entityScale(), transform.entityScale());
        rotate(poseStack, transform.improveRotation());
    }

    /**
     * Angles are applied in x, y, z order and zero angles are skipped; the order matters because
     * rotations do not commute. The two rotate overloads have identical bodies because the two
     * Vec3f records are distinct types.
     */
    private static void rotate(PoseStack poseStack, LegacyWeaponCatalog.Vec3f rotation) {
        if (rotation.x() != 0.0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x()));
        }
        if (rotation.y() != 0.0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y()));
        }
        if (rotation.z() != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z()));
        }
    }

    private static void rotate(PoseStack poseStack, LegacyBackWeaponCatalog.Vec3f rotation) {
        if (rotation.x() != 0.0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x()));
        }
        if (rotation.y() != 0.0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y()));
        }
        if (rotation.z() != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z()));
        }
    }

    private static void translate(PoseStack poseStack, LegacyWeaponCatalog.Vec3f translation) {
        poseStack.m_252880_(translation.x(), translation.y(), translation.z());
    }

    /**
     * Pairs the root part and texture with the weapon's general transform and its back row; item
     * is the id used to look up attachment transforms.
     */
    private record WeaponEntry(
            String item,
            ModelPart root,
            ResourceLocation texture,
            LegacyWeaponCatalog.Transform weaponTransform,
            LegacyBackWeaponCatalog.Entry backTransform
    ) {
    }

    /**
     * catalog keeps the full attachment entry so the per-weapon transform can be looked up at draw
     * time.
     */
    private record AttachmentEntry(ModelPart root, ResourceLocation texture, LegacyWeaponAttachmentCatalog.Entry catalog) {
    }
}
