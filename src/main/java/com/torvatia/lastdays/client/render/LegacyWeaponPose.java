/*
 * Builds the first-person transforms for legacy-format weapons and samples each item's handling
 * rig into a pose. equipmentPose reads the stack's magazine NBT to get the current action, its
 * elapsed time, whether the weapon is open and its hammer state. It then samples a rig that is
 * cached per item path in a static map, which clearEquipmentRigs empties. weaponMatrix chains the
 * vanilla first-person pose, the Forge equipped wrapper, the first-person base and the model pose
 * in that fixed order, then scales by 1/16. applyMatrix and premultiply push arbitrary matrices
 * onto a PoseStack while keeping its normal matrix consistent.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.BeltFeedState;
import com.torvatia.lastdays.animation.WeaponHammerPose;
import com.torvatia.lastdays.animation.WeaponHandlingRig;
import com.torvatia.lastdays.client.ClientWeaponVisuals;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class LegacyWeaponPose {
    private LegacyWeaponPose() {}

    /**
     * Rigs keyed by item path. equipmentRig creates each one lazily from the profile's handling
     * data. The profile is read only the first time a key is seen, so a changed profile for the
     * same item has no effect until clearEquipmentRigs runs.
     */
    private static final Map<String, WeaponHandlingRig> EQUIPMENT_RIGS = new HashMap<>();

    static void clearEquipmentRigs() {
        EQUIPMENT_RIGS.clear();
    }


    static WeaponHandlingRig equipmentRig(String item, WeaponPresentationProfile profile) {
        return EQUIPMENT_RIGS.computeIfAbsent(item, ignored -> new WeaponHandlingRig(profile.handlingData()));
    }

    /**
     * Returns null when the item has no registry key or no presentation profile. Otherwise it
     * returns the rig's clip or idle pose, passed through the hammer overlay when the handling
     * data enables it.
     */
    static WeaponHandlingRig.Pose equipmentPose(ItemStack stack) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        WeaponPresentationProfile profile = key == null ? null : WeaponPresentationProfile.forItem(key.m_135815_());
        if (profile == null) return null;
        JsonObject data = profile.handlingData();
        CompoundTag state = WeaponMagazineState.read(stack);
        String action = state.m_128461_("Action");
        Minecraft mc = Minecraft.m_91087_();
        // Elapsed action time in seconds: game time minus the stored StartTick plus the partial
        // tick, divided by 20 ticks per second and clamped at zero. For example, game time 1050,
        // StartTick 1000 and partial 0.5 give 2.525 s. With no action or no loaded level the time
        // is 0.
        float time = !action.isEmpty() && mc.f_91073_ != null
                ? Math.max(0.0F, (mc.f_91073_.m_46467_() - state.m_128454_("StartTick") + mc.m_91296_()) / 20.0F)
                : 0.0F;
        WeaponHandlingRig rig = equipmentRig(key.m_135815_(), profile);
        WeaponHandlingDefinition definition = WeaponHandlingDefinition.forWeapon(stack);
        // The weapon counts as open when either the break-open flag is set or the belt-feed state
        // reports open.
        boolean open = state.m_128471_("BreakOpen")
                || BeltFeedState.open(state.m_128451_("FeedState"));
        // A clip is sampled only when an action is recorded and the definition has a clip with
        // that name. Otherwise the idle pose is built from 35 when open, from BoltResumeTicks in
        // seconds for manual-bolt weapons (10 ticks gives 0.5), and from 0 in all other cases.
        WeaponHandlingRig.Pose pose = !action.isEmpty() && definition.clip(action) != null
                ? rig.sample(action, time, open)
                : WeaponHandlingRig.idle(open ? 35.0F
                : definition.manualBolt ? state.m_128451_("BoltResumeTicks") / 20.0F : 0.0F);
        if (!WeaponHammerPose.enabled(data)) return pose;
        boolean shotgun = BreakActionWeaponMechanics.supports(stack);
        // Break-action weapons use the computed hammer mask at rest and the stored
        // BreakVisualHammerMask during an action. Other weapons get 1 or 0: at rest from
        // HammerCocked when that key exists, falling back to Chamber, and during an action from
        // HadHammerCocked.
        int mask = shotgun
                ? action.isEmpty() ? BreakActionWeaponMechanics.hammerMask(state)
                : state.m_128451_("BreakVisualHammerMask")
                : (action.isEmpty()
                ? state.m_128441_("HammerCocked") ? state.m_128471_("HammerCocked")
                        : state.m_128471_("Chamber")
                : state.m_128471_("HadHammerCocked")) ? 1 : 0;
        return WeaponHammerPose.apply(data, pose, mask, action, time);
    }

    /**
     * The normal matrix is the inverse transpose of the 3x3 part, rescaled by the cube root of the
     * absolute determinant so that uniform scale cancels out. For a uniform scale of 2, the
     * inverse transpose gives 0.5, the determinant is 8 and its cube root is 2, so normals keep
     * unit length.
     */
    static void applyMatrix(PoseStack pose, Matrix4f matrix) {
        Matrix3f normal = new Matrix3f(matrix).invert().transpose();
        normal.scale((float) Math.cbrt(Math.abs(matrix.determinant())));
        pose.m_85850_().m_252943_().mul(normal);
        pose.m_252931_(matrix);
    }

    /**
     * Multiplies by current⁻¹·delta·current, so the stack ends up as delta·current. In effect,
     * cameraDelta is applied in the space in front of everything already on the stack rather than
     * in local space.
     */
    static void premultiply(PoseStack pose, Matrix4f cameraDelta) {
        Matrix4f current = new Matrix4f(pose.m_85850_().m_252922_());
        applyMatrix(pose, new Matrix4f(current).invert().mul(cameraDelta).mul(current));
    }

    /**
     * Each step multiplies onto the same stack, so the call order is part of the result. The
     * vanilla pose is taken with zero swing and equip, which yields the rest pose; any motion is
     * supplied separately by firstPersonMotionDelta.
     */
    static Matrix4f weaponMatrix(LegacyWeaponCatalog.Transform transform, String item, String sight, float aim) {
        PoseStack pose = new PoseStack();
        applyLegacyVanillaFirstPersonItemPose(pose, 0.0F, 0.0F);
        applyLegacyForgeEquippedItemWrapper(pose);
        applyLegacyFirstPersonBase(pose, item, sight, transform, aim);
        applyLegacyWeaponModelPose(pose, transform);
        pose.m_85841_(0.0625F, 0.0625F, 0.0625F);
        return new Matrix4f(pose.m_85850_().m_252922_());
    }

    /**
     * Returns full·idle⁻¹, the transform that carries the rest pose onto the swung or equipping
     * pose. Premultiplying it onto a rest-based stack therefore reproduces the full motion. With
     * swing 0 and equip 0 it is the identity.
     */
    static Matrix4f firstPersonMotionDelta(float swing, float equip) {
        PoseStack full = new PoseStack(), idle = new PoseStack();
        applyLegacyVanillaFirstPersonItemPose(full, swing, equip);
        applyLegacyVanillaFirstPersonItemPose(idle, 0.0F, 0.0F);
        return new Matrix4f(full.m_85850_().m_252922_())
                .mul(new Matrix4f(idle.m_85850_().m_252922_()).invert());
    }

    static void applyLegacyVanillaFirstPersonItemPose(PoseStack poseStack, float swingProgress, float equipProgress) {
        float swingSin = (float) Math.sin(swingProgress * Math.PI);
        float swingSqrtSin = (float) Math.sin(Math.sqrt(swingProgress) * Math.PI);
        // Every swing term is built from sin(…π), so at swing 0 all offsets are 0. Equip only
        // lowers Y: an equip of 1 drops the item a further 0.6.
        poseStack.m_85837_(-swingSqrtSin * 0.4F, Math.sin(Math.sqrt(swingProgress) * Math.PI * 2.0D) * 0.20000000298023224D, -swingSin * 0.2F);
        poseStack.m_252880_(0.56F, -0.52F - equipProgress * 0.6F, -0.72F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(45.0F));
        float swingSquaredSin = (float) Math.sin(swingProgress * swingProgress * Math.PI);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-swingSquaredSin * 20.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-swingSqrtSin * 20.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-swingSqrtSin * 80.0F));
        poseStack.m_85841_(0.4F, 0.4F, 0.4F);
    }

    static void applyLegacyForgeEquippedItemWrapper(PoseStack poseStack) {
        poseStack.m_252880_(0.0F, -0.3F, 0.0F);
        poseStack.m_85841_(1.5F, 1.5F, 1.5F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(50.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(335.0F));
        poseStack.m_252880_(-0.9375F, -0.0625F, 0.0F);
    }

    static void applyLegacyWeaponModelPose(PoseStack poseStack, LegacyWeaponCatalog.Transform transform) {
        poseStack.m_85841_(transform.scale(), transform.scale(), transform.scale());
        translate(poseStack, transform.improveTranslation(), 1.0F);
        rotate(poseStack, transform.improveRotation());
    }

    /**
     * The weapon's left-hand rotation (X, then Y, then Z), translation and per-axis scale sit
     * between two fixed rotations and a fixed final offset.
     */
    static void applyLegacySupportArmPose(PoseStack poseStack, LegacyWeaponCatalog.Transform transform) {
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-25.0F));
        rotate(poseStack, transform.leftHandRotation());
        translate(poseStack, transform.leftHandTranslation(), 1.0F);
        poseStack.m_85841_(transform.leftHandScale().x(), transform.leftHandScale().y(), transform.leftHandScale().z());
        poseStack.m_252880_(-0.75F, 0.0F, 0.0F);
    }

    /**
     * The weapon's right-hand values are applied first, then a fixed 180° flip about X and a fixed
     * offset.
     */
    static void applyLegacyGripArmPose(PoseStack poseStack, LegacyWeaponCatalog.Transform transform) {
        rotate(poseStack, transform.rightHandRotation());
        translate(poseStack, transform.rightHandTranslation(), 1.0F);
        poseStack.m_85841_(transform.rightHandScale().x(), transform.rightHandScale().y(), transform.rightHandScale().z());
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        poseStack.m_252880_(0.0F, -0.75F, 0.05F);
    }

    /**
     * Blends the hip pose with the aim pose using normalProgress = 1 − aim. Hip rotation,
     * translation and the final tilt and offset are weighted by normalProgress, the sight
     * transform by aimProgress, and the scale moves linearly toward 1. At aim 0.25 the hip parts
     * carry 0.75 weight. At aim 1 only the aim transform and unit scale remain.
     */
    static void applyLegacyFirstPersonBase(PoseStack poseStack, String itemId, String sightCode, LegacyWeaponCatalog.Transform transform, float aimProgress) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(30.0F));
        float normalProgress = 1.0F - aimProgress;
        if (normalProgress > 0.0F) {
            rotateScaled(poseStack, transform.firstPersonRotation(), normalProgress);
            translateScaled(poseStack, transform.firstPersonTranslation(), normalProgress);
        }
        if (aimProgress > 0.0F) {
            ClientWeaponVisuals.applyLegacyAimTransform(poseStack, itemId, sightCode, aimProgress);
        }
        poseStack.m_85841_(blendedScale(transform.firstPersonScale().x(), normalProgress), blendedScale(transform.firstPersonScale().y(), normalProgress), blendedScale(transform.firstPersonScale().z(), normalProgress));
        if (normalProgress > 0.0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-4.5F * normalProgress));
            poseStack.m_252880_(-0.25F * normalProgress, 0.0F, 0.0F);
        }
    }

    /**
     * Applies rotations in X, Y, Z order. Zero components are skipped, which leaves the result
     * unchanged.
     */
    private static void rotate(PoseStack poseStack, LegacyWeaponCatalog.Vec3f rotation) {
        if (rotation.x() != 0.0F) poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x()));
        if (rotation.y() != 0.0F) poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y()));
        if (rotation.z() != 0.0F) poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z()));
    }

    private static void rotateScaled(PoseStack poseStack, LegacyWeaponCatalog.Vec3f rotation, float scale) {
        if (rotation.x() != 0.0F) poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x() * scale));
        if (rotation.y() != 0.0F) poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y() * scale));
        if (rotation.z() != 0.0F) poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z() * scale));
    }

    private static void translate(PoseStack poseStack, LegacyWeaponCatalog.Vec3f translation, float scale) {
        poseStack.m_252880_(translation.x() * scale, translation.y() * scale, translation.z() * scale);
    }

    private static void translateScaled(PoseStack poseStack, LegacyWeaponCatalog.Vec3f translation, float progress) {
        poseStack.m_252880_(translation.x() * progress, translation.y() * progress, translation.z() * progress);
    }

    /**
     * Linear blend from 1 toward legacyScale. A legacy scale of 0.8 at progress 0.5 gives 1 +
     * (−0.2 × 0.5) = 0.9.
     */
    private static float blendedScale(float legacyScale, float normalProgress) {
        return 1.0F + (legacyScale - 1.0F) * normalProgress;
    }
}
