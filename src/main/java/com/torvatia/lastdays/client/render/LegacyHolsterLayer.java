/*
 * Player render layer that draws a holster on one player model part. When the holstered-pistol
 * accessory slot holds a supported pistol, it also draws that pistol inside the holster. The
 * constructor bakes the holster model and one model per pistol listed in LegacyWeaponCatalog. Each
 * frame the layer moves into the part's space and draws the shell, then the pistol, all within one
 * push/pop so no transforms leak into later layers.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.client.model.LegacyWeaponModelLayers;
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

public final class LegacyHolsterLayer extends RenderLayer<Player, PlayerModel<Player>> {
    private static final ResourceLocation HOLSTER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "lastdays",
            "textures/models/weapons/kobura.png"
    );

    private final ModelPart holster;
    /**
     * Keyed by registered Item. Collectors.toMap throws on duplicate keys, so the catalog may list
     * each pistol only once.
     */
    private final Map<Item, PistolEntry> pistols;

    public LegacyHolsterLayer(RenderLayerParent<Player, PlayerModel<Player>> parent, EntityModelSet models) {
        super(parent);
        this.holster = models.m_171103_(LegacyWeaponModelLayers.attachmentLayer("holster"));
        // Only the weapon_pm, weapon_glock17 and weapon_desert_eagle entries are kept; other
        // catalog weapons get no holster model.
        this.pistols = LegacyWeaponCatalog.entries().stream()
                .filter(entry -> isPistolItem(entry.item()))
                .collect(Collectors.toMap(
                        entry -> LDItems.ITEMS_BY_NAME.get(entry.item()).get(),
                        entry -> new PistolEntry(
                                models.m_171103_(entry.layer()),
                                entry.texture(),
                                entry.transform()
                        )
                ));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, Player player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Accessory slot 4 holds the holstered pistol
        ItemStack holsteredPistol = ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_HOLSTERED_PISTOL);
        // Invisible players and an empty accessory slot get nothing drawn, not even the empty
        // holster.
        if (player.m_20145_() || holsteredPistol.m_41619_()) {
            return;
        }
        PlayerModel<Player> playerModel = this.m_117386_();
        // Skips drawing when this model part is hidden, so the holster is hidden along with it.
        if (!playerModel.f_102813_.f_104207_) {
            return;
        }

        poseStack.m_85836_();
        // Applies the part's current pose so the holster follows it as it moves.
        playerModel.f_102813_.m_104299_(poseStack);
        renderHolsterShell(poseStack, bufferSource, packedLight);
        renderHolsteredPistol(holsteredPistol, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    private void renderHolsterShell(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // The shell offset and its slight 0.975 scale sit inside their own push/pop, so they do
        // not affect the pistol.
        poseStack.m_252880_(0.1F, -0.75F, 0.0F);
        poseStack.m_85841_(0.975F, 0.975F, 0.975F);
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(HOLSTER_TEXTURE));
        this.holster.m_104301_(poseStack, consumer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    private void renderHolsteredPistol(ItemStack stack, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A stack whose item has no baked pistol model leaves the holster shell drawn but empty.
        PistolEntry entry = this.pistols.get(stack.m_41720_());
        if (entry == null) {
            return;
        }
        poseStack.m_85836_();
        // The Desert Eagle is shifted 0.15 along z and later scaled by 0.45 instead of 0.5; the
        // other pistols get no z shift.
        poseStack.m_252880_(-0.2F, 0.2F, stack.m_150930_(LDItems.ITEMS_BY_NAME.get("weapon_desert_eagle").get()) ? 0.15F : 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        // These fixed rotations (180 degrees about X, 180 about Z, then -90 about X) are applied
        // before the catalog's own rotation.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        float holsterScale = stack.m_150930_(LDItems.ITEMS_BY_NAME.get("weapon_desert_eagle").get()) ? 0.45F : 0.5F;
        poseStack.m_85841_(holsterScale, holsterScale, holsterScale);
        // The scales compound: a pistol with entityScale 0.8 ends at 0.5 × 0.8 = 0.4.
        poseStack.m_85841_(entry.transform.entityScale(), entry.transform.entityScale(), entry.transform.entityScale());
        rotate(poseStack, entry.transform.improveRotation());
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110452_(entry.texture));
        entry.root.m_104301_(poseStack, consumer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    private static boolean isPistol(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return stack.m_150930_(LDItems.ITEMS_BY_NAME.get("weapon_pm").get())
                || stack.m_150930_(LDItems.ITEMS_BY_NAME.get("weapon_glock17").get())
                || stack.m_150930_(LDItems.ITEMS_BY_NAME.get("weapon_desert_eagle").get());
    }

    private static boolean isPistolItem(String item) {
        return item.equals("weapon_pm")
                || item.equals("weapon_glock17")
                || item.equals("weapon_desert_eagle");
    }

    /**
     * Applies X, then Y, then Z in degrees, skipping zero components. The order matters because
     * rotations do not commute.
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

    private record PistolEntry(ModelPart root, ResourceLocation texture, LegacyWeaponCatalog.Transform transform) {
    }
}
