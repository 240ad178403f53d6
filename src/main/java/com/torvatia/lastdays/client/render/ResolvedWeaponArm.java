/*
 * Places a model arm so its final transform matches a target matrix given in pixels. extend
 * post-multiplies an extension sampled from the data.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.WeaponArmExtension;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class ResolvedWeaponArm {
    private ResolvedWeaponArm() {}

    static Matrix4f extend(Matrix4fc pixels, JsonObject data) {
        return new Matrix4f(pixels).mul(WeaponArmExtension.sample(pixels, data));
    }

    /**
     * Reads the arm's own local transform and strips it from the target (scaled by 16) to get the
     * required parent. It then multiplies stack⁻¹·parent onto the stack, so the stack becomes that
     * parent. When the arm later applies its own transform, the total equals the target.
     */
    static void apply(PoseStack pose,
            ModelPart arm,
            Matrix4fc pixels) {
        PoseStack local = new PoseStack();
        arm.m_104299_(local);
        Matrix4f parent = new Matrix4f(pixels).scale(16F).mul(
                new Matrix4f(local.m_85850_().m_252922_()).invert());
        LegacyWeaponPose.applyMatrix(pose, new Matrix4f(pose.m_85850_().m_252922_())
                .invert().mul(parent));
    }
}
