/*
 * Adds up to four accessory models to a rendered player: a flask, a shovel, and a left and a right
 * grenade. Each is drawn only when ClientPlayerData returns a stack for its slot whose m_41619_
 * check is false. Every draw is anchored to a part of the parent player model and is skipped when
 * that part's f_104207_ is false. Otherwise it applies a fixed offset, angle and factor between
 * the pose stack's m_85836_ and m_85849_ calls, then draws with a fixed texture. Nothing is drawn
 * when the player's m_20145_ check is true.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.client.model.LegacyItemModelLayers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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

public final class LegacyCarriedItemLayer extends RenderLayer<Player, PlayerModel<Player>> {
    /**
     * Each accessory model has one fixed texture under lastdays:textures/models/items, whatever
     * stack fills the slot.
     */
    private static final ResourceLocation FLASK_TEXTURE = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/items/model_flask.png");
    private static final ResourceLocation SHOVEL_TEXTURE = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/items/model_shovel.png");
    private static final ResourceLocation GRENADE_TEXTURE = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/items/model_grenade.png");

    /**
     * Baked once from the entity model set in the constructor; the same grenade part serves both
     * sides.
     */
    private final ModelPart grenade;
    private final ModelPart flask;
    private final ModelPart shovel;

    public LegacyCarriedItemLayer(RenderLayerParent<Player, PlayerModel<Player>> parent, EntityModelSet models) {
        super(parent);
        this.grenade = models.m_171103_(LegacyItemModelLayers.layer("grenade"));
        this.flask = models.m_171103_(LegacyItemModelLayers.layer("flask"));
        this.shovel = models.m_171103_(LegacyItemModelLayers.layer("shovel"));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, Player player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.m_20145_()) {
            return;
        }

        // Slots are checked independently, so any combination can appear; the order here only sets
        // draw order.
        if (!ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_FLASK).m_41619_()) {
            renderFlask(poseStack, bufferSource, packedLight);
        }
        if (!ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_SHOVEL).m_41619_()) {
            renderShovel(player, poseStack, bufferSource, packedLight);
        }
        if (!ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_GRENADE_LEFT).m_41619_()) {
            // Left and right grenades differ only in the sign of their first offset, -0.16 or 0.16
            // from the anchor part.
            renderGrenade(poseStack, bufferSource, packedLight, -0.16F);
        }
        if (!ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_GRENADE_RIGHT).m_41619_()) {
            renderGrenade(poseStack, bufferSource, packedLight, 0.16F);
        }
    }

    private void renderGrenade(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float side) {
        // Grenades and shovel anchor to f_102810_ and the flask to f_102814_. When that part's
        // f_104207_ is false, the accessory is skipped as well.
        if (!this.m_117386_().f_102810_.f_104207_) {
            return;
        }
        poseStack.m_85836_();
        this.m_117386_().f_102810_.m_104299_(poseStack);
        poseStack.m_252880_(side, 0.54F, -0.18F);
        poseStack.m_85841_(0.1F, 0.1F, 0.1F);
        // The layer callback supplies no overlay value, so OverlayTexture.f_118083_ is passed for
        // every accessory.
        grenade.m_104301_(poseStack, bufferSource.m_6299_(RenderType.m_110458_(GRENADE_TEXTURE)), packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    private void renderFlask(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        PlayerModel<Player> playerModel = this.m_117386_();
        if (!playerModel.f_102814_.f_104207_) {
            return;
        }
        poseStack.m_85836_();
        playerModel.f_102814_.m_104299_(poseStack);
        // The flask sits 0.175 across and 0.05 down the anchor, turned 90 degrees about
        // Axis.f_252436_, at factor 0.125 against the grenade's 0.1.
        poseStack.m_252880_(0.175F, 0.05F, 0.0F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        poseStack.m_85841_(0.125F, 0.125F, 0.125F);
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(FLASK_TEXTURE));
        flask.m_104301_(poseStack, consumer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    private void renderShovel(Player player, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        PlayerModel<Player> playerModel = this.m_117386_();
        if (!playerModel.f_102810_.f_104207_) {
            return;
        }

        poseStack.m_85836_();
        playerModel.f_102810_.m_104299_(poseStack);
        poseStack.m_252880_(0.3F, 0.6F, 0.0F);
        // The 180-degree turn about Axis.f_252529_ comes before the 90 degrees about
        // Axis.f_252436_; swapping them would change the resulting orientation.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        // Tilt the shovel aside when a flask is carried as well
        if (!ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_FLASK).m_41619_()) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(25.0F));
        }
        // The shovel is drawn at 0.225, the largest of the three accessories.
        poseStack.m_85841_(0.225F, 0.225F, 0.225F);
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(SHOVEL_TEXTURE));
        shovel.m_104301_(poseStack, consumer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
