/*
 * Draws the clock and radio accessory models on a player, each only when ClientPlayerData reports
 * a non-empty stack in that accessory slot, and skips players for whom m_20145_ is true. m_6494_
 * dispatches to renderClock and renderRadio. Each of these places its model from one part of the
 * parent PlayerModel, offsets and scales it, and draws it through the shared renderModel helper.
 * The clock also draws a digital time string built by clockText from the client level.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.client.model.LegacyItemModelLayers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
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
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Renders the clock and radio accessories on the player model.
 */
public final class LegacyAccessoryLayer extends RenderLayer<Player, PlayerModel<Player>> {
    private static final ResourceLocation CLOCK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "lastdays",
            "textures/models/items/model_clock.png"
    );
    private static final ResourceLocation RADIO_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "lastdays",
            "textures/models/items/model_radio.png"
    );
    /**
     * Passed unchanged as the colour argument of the text draw in renderClockText.
     */
    private static final int CLOCK_TEXT_COLOR = 21_199_000;

    /**
     * Both parts are looked up once in the constructor from LegacyItemModelLayers and reused for
     * every player and frame.
     */
    private final ModelPart clock;
    private final ModelPart radio;

    public LegacyAccessoryLayer(RenderLayerParent<Player, PlayerModel<Player>> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.clock = modelSet.m_171103_(LegacyItemModelLayers.layer("clock"));
        this.radio = modelSet.m_171103_(LegacyItemModelLayers.layer("radio"));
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

        // The two slots are checked independently, so a player can show both accessories, one, or
        // neither.
        if (!ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_CLOCK).m_41619_()) {
            renderClock(poseStack, bufferSource, packedLight);
        }
        if (!ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_RADIO).m_41619_()) {
            renderRadio(poseStack, bufferSource, packedLight);
        }
    }

    private void renderClock(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        PlayerModel<Player> model = m_117386_();
        // The clock is drawn only while the f_104207_ flag of part f_102812_ is set, since its
        // placement starts from that part via m_104299_.
        if (!model.f_102812_.f_104207_) {
            return;
        }

        // Opens a bracket that the m_85849_ at the end closes; the offset and 0.825 scale set
        // inside apply to both the clock model and its text.
        poseStack.m_85836_();
        model.f_102812_.m_104299_(poseStack);
        poseStack.m_252880_(-0.25F, 0.0F, 0.0F);
        poseStack.m_85841_(0.825F, 0.825F, 0.825F);
        renderModel(clock, CLOCK_TEXTURE, poseStack, bufferSource, packedLight);
        // Called after the model and inside the same bracket, so the text starts from the clock's
        // placement and scale before adding its own.
        renderClockText(poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    private void renderRadio(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        PlayerModel<Player> model = m_117386_();
        // The radio follows part f_102810_ instead, and is skipped while that part's f_104207_
        // flag is false.
        if (!model.f_102810_.f_104207_) {
            return;
        }

        poseStack.m_85836_();
        model.f_102810_.m_104299_(poseStack);
        // These offsets and the 0.2 scale belong to the radio alone and are undone by the m_85849_
        // below.
        poseStack.m_252880_(-0.225F, 0.1F, -0.175F);
        poseStack.m_85841_(0.2F, 0.2F, 0.2F);
        renderModel(radio, RADIO_TEXTURE, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    private static void renderModel(
            ModelPart model,
            ResourceLocation texture,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // The buffer is requested per call with the given texture, so the clock and the radio each
        // draw with their own texture.
        VertexConsumer vertices = bufferSource.m_6299_(RenderType.m_110458_(texture));
        model.m_104301_(poseStack, vertices, packedLight, OverlayTexture.f_118083_);
    }

    private static void renderClockText(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // With no client level loaded the text is skipped, although the clock model has already
        // been drawn by then.
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        poseStack.m_85836_();
        // Offset, 180-degree turn and 0.004 scale place the text relative to the clock model; the
        // matrix is read only after all three, so the font call receives the combined result.
        poseStack.m_252880_(0.32F, 0.67F, -0.215F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        poseStack.m_85841_(0.004F, 0.004F, 0.004F);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Draws clockText(level) at the matrix origin with CLOCK_TEXT_COLOR, a fixed false flag
        // and the caller's packedLight.
        Minecraft.m_91087_().f_91062_.m_271703_(
                clockText(level),
                0.0F,
                0.0F,
                CLOCK_TEXT_COLOR,
                false,
                matrix,
                bufferSource,
                Font.DisplayMode.NORMAL,
                0,
                packedLight
        );
        poseStack.m_85849_();
    }

    private static String clockText(Level level) {
        // Adding 8,000 before wrapping at 24,000 shifts the reading: a time of 0 shows 08:00, and
        // 16,000 wraps to 0 and shows 00:00.
        long time = (level.m_46468_() + 8_000L) % 24_000L;
        // Each 1,000 units is one hour; for example, time 13,500 gives hours 13 and minutes 500 *
        // 60 / 1000 = 30, shown as 13:30.
        long hours = time / 1_000L;
        // Minutes stay within 0–59, since the largest remainder, 999, times 60 divided by 1000 is 59.
        long minutes = (time % 1_000L) * 60L / 1_000L;
        // Locale.ROOT keeps the output independent of the user's locale, and %02d pads both fields
        // to two digits.
        return String.format(Locale.ROOT, "%02d:%02d", hours, minutes);
    }
}
