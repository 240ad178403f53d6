/*
 * Replaces the normal drawing of eligible players, in the world and in first person, with a
 * private player renderer whose texture comes from SurvivorSkin and whose layers add clothing and
 * carried gear. initialize must run first; until it sets the renderer and the sleeve drawer, both
 * handlers leave every event alone. The world handler cancels the stock render and draws through
 * the private renderer, with a flag that blocks re-entry. The arm handler also serves players who
 * keep the stock skin whenever the sleeve drawer reports sleeves. It borrows their usual
 * renderer's model, poses one arm neutrally, draws it with sleeves, and then restores every model
 * field it touched.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.render.ClothingLayer;
import com.torvatia.lastdays.client.render.LegacyAccessoryLayer;
import com.torvatia.lastdays.client.render.LegacyBackWeaponLayer;
import com.torvatia.lastdays.client.render.LegacyCarriedItemLayer;
import com.torvatia.lastdays.client.render.LegacyFirstPersonSleeveRenderer;
import com.torvatia.lastdays.client.render.LegacyHolsterLayer;
import com.torvatia.lastdays.client.render.SurvivorSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class SurvivorSkinEvents {
    /**
     * Null until initialize runs, and use() treats null as "never replace".
     */
    private static PlayerRenderer renderer;
    /**
     * True only while player() is drawing through renderer, so a nested render that raises the
     * same event passes through untouched instead of recursing.
     */
    private static boolean rendering;
    private static LegacyFirstPersonSleeveRenderer sleeves;

    private SurvivorSkinEvents() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void initialize(EntityRendererProvider.Context context) {
        sleeves = new LegacyFirstPersonSleeveRenderer();
        // The anonymous subclass overrides the texture lookup, so both the world render and the
        // arm render in arm() draw SurvivorSkin.texture(player).
        renderer = new PlayerRenderer(context, false) {
            @Override
            public ResourceLocation m_5478_(AbstractClientPlayer player) {
                return SurvivorSkin.texture(player);
            }
        };
        // Layers are added in this order, so clothing sits beneath the accessory, carried-item,
        // holster and back-weapon layers.
        // The raw type lets the Player-typed layers join the AbstractClientPlayer renderer.
        LivingEntityRenderer living = renderer;
        living.m_115326_(new ClothingLayer(living, false));
        living.m_115326_(new LegacyAccessoryLayer(living, context.m_174027_()));
        living.m_115326_(new LegacyCarriedItemLayer(living, context.m_174027_()));
        living.m_115326_(new LegacyHolsterLayer(living, context.m_174027_()));
        living.m_115326_(new LegacyBackWeaponLayer(living, context.m_174027_()));
    }

    /**
     * A player gets the replacement only when initialize has run, the mod is enabled on this
     * client, the player is not shown as a zombie and SurvivorSkin.fallback accepts them. The
     * zombie check keeps this class from competing with the zombie renderer's handlers.
     */
    private static boolean use(AbstractClientPlayer player) {
        return renderer != null && ClientPlayerData.enabled() && !ClientPlayerData.zombieVisual(player.m_20148_())
                && SurvivorSkin.fallback(player);
    }

    /**
     * LOW priority lets higher-priority handlers, such as the zombie replacement at HIGHEST, act
     * on the event first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void player(RenderPlayerEvent.Pre event) {
        if (!rendering && event.getEntity() instanceof AbstractClientPlayer player && use(player)) {
            // Cancelling drops the stock render so the player is not drawn twice.
            event.setCanceled(true);
            rendering = true;
            // The finally clears the flag even when rendering throws; a flag stuck at true would
            // block replacement in every later frame.
            try {
                renderer.m_7392_(player, Mth.m_14189_(event.getPartialTick(), player.f_19859_, player.m_146908_()),
                        event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            } finally {
                rendering = false;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void arm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // The stock arm is left in place for zombie visuals, before initialize, or when the player
        // keeps the stock skin and the sleeve drawer has no sleeves. For example, a stock-skinned
        // player with sleeves continues past this check and gets sleeves over their normal arm.
        if (ClientPlayerData.zombieVisual(player.m_20148_()) || sleeves == null || !use(player) && !sleeves.hasSleeves()) {
            return;
        }
        // Survivor-skinned players use the private renderer, and everyone else uses whatever
        // renderer the client's dispatcher normally assigns them.
        EntityRenderer<? extends Entity> actual = use(player)
                ? renderer
                : Minecraft.m_91087_().m_91290_().m_114382_(player);
        // Anything other than a player renderer is left to the stock path; the method returns
        // before the event is cancelled, so the arm is still drawn.
        if (!(actual instanceof PlayerRenderer playerRenderer)) {
            return;
        }
        event.setCanceled(true);
        PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.f_102811_ : model.f_102812_;
        ModelPart skin = right ? model.f_103375_ : model.f_103374_;
        // The model is shared with the renderer's world drawing, so the pose, scale and visibility
        // of both arm parts and both skin parts are saved here and put back in the finally.
        ModelPart[] parts = {model.f_102812_, model.f_102811_, model.f_103374_, model.f_103375_};
        var poses = new PartPose[parts.length];
        var scales = new float[parts.length][3];
        var visible = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) {
            poses[i] = parts[i].m_171308_();
            scales[i] = new float[] {parts[i].f_233553_, parts[i].f_233554_, parts[i].f_233555_};
            visible[i] = parts[i].f_104207_;
        }
        // The anonymous object bundles the other model fields that this method overwrites, so they
        // can be restored afterwards.
        var state = new Object() {
            float attack = model.f_102608_;
            float swim = model.f_102818_;
            boolean crouch = model.f_102817_;
            HumanoidModel.ArmPose left = model.f_102815_;
            HumanoidModel.ArmPose right = model.f_102816_;
        };
        try {
            // Held-item poses, attack, crouch and swim are cleared before the pose setup runs with
            // all-zero arguments, so the first-person arm does not inherit the player's current
            // animation.
            model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
            model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
            model.f_102608_ = 0.0F;
            model.f_102817_ = false;
            model.f_102818_ = 0.0F;
            model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            // The arm's rotations are then zeroed and it is forced visible, and the skin part
            // copies the arm so the overlay lines up with it.
            arm.f_104205_ = 0.0F;
            arm.f_104204_ = 0.0F;
            arm.f_104203_ = 0.0F;
            arm.f_104207_ = true;
            skin.m_104315_(arm);
            // The skin overlay follows the player's own sleeve setting for this side.
            skin.f_104207_ = player.m_36170_(right
                    ? PlayerModelPart.RIGHT_SLEEVE
                    : PlayerModelPart.LEFT_SLEEVE);
            // The arm and the overlay are drawn with different render types, both using this
            // renderer's texture for the player, and the sleeve drawer then adds its layer over
            // both parts.
            arm.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110446_(playerRenderer.m_5478_(player))),
                    event.getPackedLight(), OverlayTexture.f_118083_);
            skin.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110473_(playerRenderer.m_5478_(player))),
                    event.getPackedLight(), OverlayTexture.f_118083_);
            if (right) {
                sleeves.renderRightArm(arm, skin, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            } else {
                sleeves.renderLeftArm(arm, skin, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            }
        } finally {
            // The saved state is restored even if drawing throws, so the next world render sees
            // the model as its animation left it.
            for (int i = 0; i < parts.length; i++) {
                parts[i].m_171322_(poses[i]);
                parts[i].f_233553_ = scales[i][0];
                parts[i].f_233554_ = scales[i][1];
                parts[i].f_233555_ = scales[i][2];
                parts[i].f_104207_ = visible[i];
            }
            model.f_102608_ = state.attack;
            model.f_102817_ = state.crouch;
            model.f_102818_ = state.swim;
            model.f_102815_ = state.left;
            model.f_102816_ = state.right;
        }
    }
}
