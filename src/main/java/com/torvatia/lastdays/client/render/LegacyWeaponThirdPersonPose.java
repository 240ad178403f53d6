/*
 * Converts the native third-person hand transform into the legacy equipped-item pose.
 * undoNativeHand runs first. Fixed offsets, the shared Forge equipped wrapper and the weapon's
 * equipped scale, equipped translation and improve rotation follow. For the left hand, X is
 * mirrored before and after the chain, so one right-handed set of constants serves both hands.
 */
package com.torvatia.lastdays.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/** Non-aim world-hand wrapper used by legacy third-person item rendering. */
final class LegacyWeaponThirdPersonPose {
    private LegacyWeaponThirdPersonPose() {}

    static void apply(PoseStack pose, boolean leftHand, LegacyWeaponCatalog.Transform weapon) {
        undoNativeHand(pose, leftHand);
        if (leftHand) pose.m_85841_(-1.0F, 1.0F, 1.0F);
        pose.m_252880_(-0.0625F, 0.4375F, 0.0625F);
        pose.m_252880_(0.25F, 0.1875F, -0.1875F);
        pose.m_85841_(0.375F, 0.375F, 0.375F);
        pose.m_252781_(Axis.f_252403_.m_252977_(60.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(20.0F));
        LegacyWeaponPose.applyLegacyForgeEquippedItemWrapper(pose);
        pose.m_85841_(weapon.equippedScale(), weapon.equippedScale(), weapon.equippedScale());
        pose.m_252781_(Axis.f_252529_.m_252977_(15.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(15.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(10.0F));
        LegacyWeaponCatalog.Vec3f translation = weapon.equippedTranslation();
        pose.m_252880_(translation.x(), translation.y(), translation.z());
        // Same X, Y, Z rotation order as the first-person model pose, but zero components are not
        // skipped here, which gives the same matrix.
        LegacyWeaponCatalog.Vec3f rotation = weapon.improveRotation();
        pose.m_252781_(Axis.f_252529_.m_252977_(rotation.x()));
        pose.m_252781_(Axis.f_252436_.m_252977_(rotation.y()));
        pose.m_252781_(Axis.f_252403_.m_252977_(rotation.z()));
        if (leftHand) pose.m_85841_(-1.0F, 1.0F, 1.0F);
    }

    /**
     * The X offset's sign follows the hand side, followed by −180° about Y and 90° about X.
     */
    static void undoNativeHand(PoseStack pose, boolean leftHand) {
        pose.m_252880_(leftHand ? 0.0625F : -0.0625F, -0.125F, 0.625F);
        pose.m_252781_(Axis.f_252436_.m_252977_(-180.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
    }
}
