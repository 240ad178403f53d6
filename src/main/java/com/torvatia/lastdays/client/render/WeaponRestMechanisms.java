/*
 * Draws a weapon's body with every rest-mechanism part's f_104207_ flag set to false, then draws
 * those parts again, each mechanism's group rotated about its pivot by its angle. The original
 * flags are saved in the visibility map and restored even if the body draw throws. Setting the
 * flags before the body draw is what keeps the moving parts from also showing in their unrotated
 * place.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders a weapon model with its rest-mechanism parts rotated about their pivots. */
final class WeaponRestMechanisms {
    /**
     * Rotates about the pivot as translate, rotate, translate back; the axis is normalized, so [0,
     * 0, 2] acts like [0, 0, 1].
     */
    static Matrix4f transform(JsonObject mechanism) {
        JsonArray pivotValues = mechanism.getAsJsonArray("pivot");
        JsonArray axisValues = mechanism.getAsJsonArray("axis");
        Vector3f pivot = new Vector3f(
                pivotValues.get(0).getAsFloat(),
                pivotValues.get(1).getAsFloat(),
                pivotValues.get(2).getAsFloat());
        Vector3f axis = new Vector3f(
                axisValues.get(0).getAsFloat(),
                axisValues.get(1).getAsFloat(),
                axisValues.get(2).getAsFloat()).normalize();
        return new Matrix4f()
                .translation(pivot)
                .rotate((float) Math.toRadians(mechanism.get("angleDegrees").getAsDouble()), axis)
                .translate(new Vector3f(pivot).negate());
    }

    static void render(ModelPart root, JsonObject profile, PoseStack pose,
            VertexConsumer buffer, int light, int overlay) {
        // With no profile or no restMechanisms array, the body is drawn as it is.
        JsonArray mechanisms = profile == null ? null : profile.getAsJsonArray("restMechanisms");
        if (mechanisms == null) {
            root.m_171324_("body").m_104301_(pose, buffer, light, overlay);
            return;
        }

        Map<ModelPart, Boolean> visibility = new LinkedHashMap<>();
        for (JsonElement raw : mechanisms) {
            for (JsonElement name : raw.getAsJsonObject().getAsJsonArray("parts")) {
                ModelPart part = LegacyJsonModel.weaponPart(root, name.getAsString());
                // putIfAbsent returns a value when a part is already claimed; every saved flag is
                // restored before throwing, so the model is not left with parts switched off.
                if (visibility.putIfAbsent(part, part.f_104207_) != null) {
                    visibility.forEach((hidden, visible) -> hidden.f_104207_ = visible);
                    throw new IllegalArgumentException("Rest mechanism parts overlap");
                }
                part.f_104207_ = false;
            }
        }
        try {
            root.m_171324_("body").m_104301_(pose, buffer, light, overlay);
        } finally {
            // Restoring in finally brings the flags back even when drawing fails.
            visibility.forEach((part, visible) -> part.f_104207_ = visible);
        }

        for (JsonElement raw : mechanisms) {
            JsonObject mechanism = raw.getAsJsonObject();
            pose.m_85836_();
            try {
                // The mechanism matrix is in pixel units, so it is wrapped as scale(1/16) · M ·
                // scale(16); a pivot at 16 pixels then acts at 1 pose unit.
                LegacyWeaponPose.applyMatrix(pose, new Matrix4f()
                        .scaling(0.0625F)
                        .mul(transform(mechanism))
                        .scale(16.0F));
                for (JsonElement name : mechanism.getAsJsonArray("parts")) {
                    LegacyJsonModel.weaponPart(root, name.getAsString()).m_104301_(pose, buffer, light, overlay);
                }
            } finally {
                pose.m_85849_();
            }
        }
    }
}
