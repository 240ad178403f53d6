/*
 * Draws shot smoke puffs from the client's current smoke state. Each call passes the weapon's
 * scaled pose and a camera frame into the state, then draws every frame the state returns as a
 * translucent textured quad through the flash geometry.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.animation.WeaponSmokeState;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class WeaponSmokeRenderer {
    /**
     * Loaded once from the "ak545" family's motion JSON (shotSmoke.textures) and shared by all
     * weapons; a frame's sprite value indexes into this array.
     */
    private static final ResourceLocation[] TEXTURES = LegacyJsonModel.readJson(
                    WeaponAnimationCatalog.family("ak545").motion())
            .getAsJsonObject("shotSmoke").getAsJsonArray("textures").asList().stream()
            .map(value -> new ResourceLocation(value.getAsString())).toArray(ResourceLocation[]::new);
    /**
     * Camera position at the start of a puff sequence; positions are expressed relative to it.
     */
    private static Vec3 origin;

    private WeaponSmokeRenderer() {
    }

    static void render(ItemStack stack, PoseStack pose, MultiBufferSource buffers) {
        WeaponSmokeState state = ClientWeaponMotion.smoke();
        if (state == null) {
            return;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        // Re-anchored when there is no anchor yet or the state has no puffs.
        if (origin == null || state.puffCount() == 0) {
            origin = camera.m_90583_();
        }
        // The camera offset from the anchor, plus the camera rotation, form the eye frame used to
        // place puffs.
        Vec3 eye = camera.m_90583_().m_82546_(origin);
        Matrix4f eyeFrame = new Matrix4f()
                .translation((float) eye.f_82479_, (float) eye.f_82480_, (float) eye.f_82481_)
                .rotate(camera.m_253121_());
        // The pose is scaled by 0.0625. The barrel attachment code ("" when none) and a flag that
        // is false while handling is busy also go into the state.
        state.capture(new Matrix4f(pose.m_85850_().m_252922_()).scale(0.0625f), eyeFrame,
                WeaponAttachmentCatalog.attachments(stack).getOrDefault("Barrel", ""), !ClientWeaponHandling.busy(stack));
        for (var frame : state.frames(eyeFrame)) {
            WeaponFlashGeometry.emit(new WeaponFlashPresentation.Frame(frame.matrix(), frame.alpha()),
                    buffers.m_6299_(RenderType.m_234338_(TEXTURES[frame.sprite()])));
        }
    }
}
