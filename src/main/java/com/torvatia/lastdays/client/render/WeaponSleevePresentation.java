/*
 * Fits a clothing model's sleeve onto a player arm by computing a scale-and-translate correction
 * matrix. fit measures the sleeve in its own space, using only its largest cube. It then measures
 * the skin sleeve, or else the arm, in a rest pose and maps the sleeve's bounds onto the arm's
 * padded bounds. Results are cached per model and per arm, sleeve, side, transform and skin
 * visibility. render applies the arm's transform and then, when fitted is set, that correction
 * before drawing the sleeve.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.model.LegacyClothingModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;

final class WeaponSleevePresentation {
    /**
     * Padding added on each side in X and Z: 0.75 / 16 / 10 = 0.0046875 units.
     */
    private static final float GAP = 0.75f / 16f / 10f;
    /**
     * Weak keys let an unused model and its cached fits be collected; each inner map holds one fit
     * per Key.
     */
    private static final Map<LegacyClothingModel, Map<Key, Fit>> FITS = new WeakHashMap<>();

    private WeaponSleevePresentation() {
    }

    static Fit fit(
            LegacyClothingModel model,
            ModelPart arm,
            ModelPart skinSleeve,
            String side,
            LegacyClothingModel.SleeveTransform transform) {
        // The skin sleeve's flags are part of the key, so a change in them produces a separate
        // cached fit.
        return FITS.computeIfAbsent(model, ignored -> new HashMap<>()).computeIfAbsent(
                new Key(arm, skinSleeve, side, transform, skinSleeve.f_104207_ && !skinSleeve.f_233556_),
                key -> {
                    // Held in a one-element array so the lambda can replace it. Only a cube with a
                    // strictly larger bounding volume wins, so flat cubes with zero volume never
                    // define the envelope.
                    BoundsCapture[] envelope = {new BoundsCapture()};
                    model.visitSleeveLocal(side, new PoseStack(), (pose, path, index, cube) -> {
                        BoundsCapture candidate = new BoundsCapture();
                        // full-bright light, no overlay; only the positions are of interest
                        cube.m_171332_(pose, candidate, 15728880, 0, 1f, 1f, 1f, 1f);
                        if (candidate.volume() > envelope[0].volume()) {
                            envelope[0] = candidate;
                        }
                    });
                    var source = envelope[0];
                    var target = new BoundsCapture();
                    // Measured in a rest pose; the arm is used instead when the skin sleeve emits
                    // no vertices.
                    captureLocal(skinSleeve, target);
                    if (target.count == 0) {
                        captureLocal(arm, target);
                    }
                    // With no measurable source or target, the identity matrix leaves the sleeve
                    // unchanged.
                    if (source.count == 0 || target.count == 0) {
                        return new Fit(new Matrix4f(), source.bounds(), target.bounds());
                    }
                    var sourceBounds = source.bounds();
                    var targetBounds = target.bounds();
                    float height = sourceBounds.maxY - sourceBounds.minY;
                    // A zero-thick or zero-height source would divide by zero below, so the
                    // identity matrix is used.
                    if (sourceBounds.maxX - sourceBounds.minX < 1.0e-6f
                            || sourceBounds.maxZ - sourceBounds.minZ < 1.0e-6f
                            || height < 1.0e-6f) {
                        return new Fit(new Matrix4f(), sourceBounds, targetBounds);
                    }
                    // The target height minus 0.09375, floored at 0.01, is divided by the sleeve
                    // height, and the result is capped at 1, so the sleeve is only shortened. With
                    // a target of 0.75 and a sleeve of 1.0, sy is 0.65625; with a sleeve of 0.5,
                    // it is 1.3125 before the cap and 1 after.
                    float sy = Math.min(1f, Math.max(0.01f, targetBounds.maxY - targetBounds.minY - 0.09375f) / height);
                    // Widened by GAP in X and Z, bottom aligned with the target's bottom, top set
                    // to the scaled sleeve height.
                    var padded = new Bounds(
                            targetBounds.minX - GAP,
                            targetBounds.minY,
                            targetBounds.minZ - GAP,
                            targetBounds.maxX + GAP,
                            targetBounds.minY + height * sy,
                            targetBounds.maxZ + GAP);
                    // X and Z scale the sleeve width to the padded width and line up the centres,
                    // while Y lines up the bottoms. A sleeve spanning -0.1..0.1 in X against a
                    // padded span of -0.13..0.13 gives sx = 1.3 and x = 0.
                    float sx = (padded.maxX - padded.minX) / (sourceBounds.maxX - sourceBounds.minX);
                    float sz = (padded.maxZ - padded.minZ) / (sourceBounds.maxZ - sourceBounds.minZ);
                    float x = (padded.minX + padded.maxX) * 0.5f - sx * (sourceBounds.minX + sourceBounds.maxX) * 0.5f;
                    float y = padded.minY - sy * sourceBounds.minY;
                    float z = (padded.minZ + padded.maxZ) * 0.5f - sz * (sourceBounds.minZ + sourceBounds.maxZ) * 0.5f;
                    return new Fit(new Matrix4f().translation(x, y, z).scale(sx, sy, sz), sourceBounds, padded);
                });
    }

    static void render(
            LegacyClothingModel model,
            ModelPart arm,
            ModelPart skinSleeve,
            String side,
            PoseStack pose,
            VertexConsumer consumer,
            int light,
            int overlay,
            LegacyClothingModel.SleeveTransform transform,
            boolean fitted) {
        // A hidden arm draws no sleeve.
        if (!arm.f_104207_) {
            return;
        }
        // The push and pop keep the caller's pose unchanged.
        pose.m_85836_();
        arm.m_104299_(pose);
        if (fitted) {
            // The correction is applied in arm space, after the arm's own transform.
            LegacyWeaponPose.applyMatrix(pose, fit(model, arm, skinSleeve, side, transform).correction);
        }
        model.renderSleeveLocal(side, pose, consumer, light, overlay);
        pose.m_85849_();
    }

    /**
     * Renders the part in a fixed rest pose into the capture, then restores the saved pose and the
     * three scale fields in finally so the shared part is left as it was, even if rendering
     * throws.
     */
    private static void captureLocal(ModelPart part, BoundsCapture capture) {
        var saved = part.m_171308_();
        float sx = part.f_233553_, sy = part.f_233554_, sz = part.f_233555_;
        try {
            part.m_171322_(PartPose.f_171404_);
            part.m_104301_(new PoseStack(), capture, 15728880, 0);
        } finally {
            part.m_171322_(saved);
            part.f_233553_ = sx;
            part.f_233554_ = sy;
            part.f_233555_ = sz;
        }
    }

    private record Key(
            ModelPart arm,
            ModelPart sleeve,
            String side,
            LegacyClothingModel.SleeveTransform transform,
            boolean skinVisible) {
    }

    record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    record Fit(Matrix4f correction, Bounds source, Bounds target) {
    }

    /**
     * A vertex sink that ignores everything except positions: it grows min/max bounds per position
     * and counts each finished vertex. The infinite starting values let the first vertex set both
     * bounds.
     */
    private static final class BoundsCapture implements VertexConsumer {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        int count;

        /**
         * Returns 0 with no vertices, avoiding a product of infinities.
         */
        float volume() {
            return count == 0 ? 0f : (maxX - minX) * (maxY - minY) * (maxZ - minZ);
        }

        Bounds bounds() {
            // An empty capture yields all-zero bounds.
            return count == 0 ? new Bounds(0f, 0f, 0f, 0f, 0f, 0f) : new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
        }

        public VertexConsumer m_5483_(double x, double y, double z) {
            minX = Math.min(minX, (float) x);
            minY = Math.min(minY, (float) y);
            minZ = Math.min(minZ, (float) z);
            maxX = Math.max(maxX, (float) x);
            maxY = Math.max(maxY, (float) y);
            maxZ = Math.max(maxZ, (float) z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
            count++;
        }

        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        public void m_141991_() {
        }
    }
}
