/*
 * Draws a crossbow whose limbs, string parts and serving are posed by a JSON "bow" rig sampled at
 * a draw value, followed by the loaded or hand-carried arrow. The BOW and CYCLE rigs and the two
 * extra part models are read once, when the class loads. render chooses where state and draw come
 * from: first-person views use the client handling classes, and other views derive draw from the
 * stored magazine tag through CYCLE. renderBody draws the static body with every rig part switched
 * off, then redraws each rig part under its solved transform.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.CrossbowBowPose;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** Renders the crossbow with its limbs, strings and serving posed by the draw amount. */
public final class CrossbowWeaponRenderer {
    private static final JsonObject BOW = LegacyJsonModel.readJson(WeaponAnimationCatalog.mechanismPath("weapon_crossbow", "bow"));
    private static final JsonObject CYCLE = LegacyJsonModel.readJson(WeaponAnimationCatalog.mechanismPath("weapon_crossbow", "cycle"));
    private static final ModelPart SERVING = LegacyJsonModel.createLayer("weapon/crossbow_serving").m_171564_().m_171324_("body");
    private static final ModelPart HANDGRIP_ADAPTER = LegacyJsonModel.createLayer("weapon/crossbow_handgrip_adapter").m_171564_().m_171324_("body");

    public static void renderHandgripAdapter(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        HANDGRIP_ADAPTER.m_104301_(pose, buffer, light, overlay);
    }
    private CrossbowWeaponRenderer() {}

    /**
     * Rig matrices are in pixel units, and conjugating by a 1/16 scale turns them into model
     * units. For a pixel translation of (8,0,0), a point p becomes 16p, then 16p+8, then p+0.5.
     * Rotations pass through unchanged.
     */
    static void applyLocal(PoseStack pose, org.joml.Matrix4f pixels) {
        LegacyWeaponPose.applyMatrix(pose, new org.joml.Matrix4f().scaling(0.0625F).mul(pixels).scale(16.0F));
    }

    public static void renderBody(ModelPart root, float draw, PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        CrossbowBowPose.Pose solved = CrossbowBowPose.sample(BOW, draw);
        // Records each rig part's f_104207_ before it is changed, so the original values can be
        // put back. Repeated names are all read before any change, so a duplicate put stores the
        // same value.
        Map<ModelPart, Boolean> hidden = new LinkedHashMap<>();

        for (com.google.gson.JsonElement raw : BOW.getAsJsonArray("limbs")) {
            JsonObject limb = raw.getAsJsonObject();
            for (com.google.gson.JsonElement name : limb.getAsJsonArray("parts")) {
                ModelPart part = LegacyJsonModel.weaponPart(root, name.getAsString());
                hidden.put(part, part.f_104207_);
            }
            ModelPart string = LegacyJsonModel.weaponPart(root, limb.get("stringPart").getAsString());
            hidden.put(string, string.f_104207_);
        }
        // With every limb and string part set false, the body pass below leaves them out, and they
        // are drawn again posed in the second pass. The finally block restores the recorded values
        // even if rendering throws, so the next frame or model sees the parts unchanged.
        hidden.keySet().forEach(part -> part.f_104207_ = false);
        try {
            root.m_171324_("body").m_104301_(pose, buffer, light, overlay);
        } finally {
            hidden.forEach((part, visible) -> part.f_104207_ = visible);
        }

        // solved.matrices() must hold an entry for every limb id, every stringPart name and
        // "serving". A limb's parts share the matrix keyed by its id, while its string uses the
        // matrix keyed by the string's own part name.
        for (com.google.gson.JsonElement raw : BOW.getAsJsonArray("limbs")) {
            JsonObject limb = raw.getAsJsonObject();
            // Each transform sits between m_85836_ and an m_85849_ in finally, so one limb's
            // matrix does not carry over to the next part.
            pose.m_85836_();
            try {
                applyLocal(pose, solved.matrices().get(limb.get("id").getAsString()));
                for (com.google.gson.JsonElement name : limb.getAsJsonArray("parts")) {
                    LegacyJsonModel.weaponPart(root, name.getAsString()).m_104301_(pose, buffer, light, overlay);
                }
            } finally {
                pose.m_85849_();
            }
            pose.m_85836_();
            try {
                applyLocal(pose, solved.matrices().get(limb.get("stringPart").getAsString()));
                LegacyJsonModel.weaponPart(root, limb.get("stringPart").getAsString()).m_104301_(pose, buffer, light, overlay);
            } finally {
                pose.m_85849_();
            }
        }
        pose.m_85836_();
        try {
            applyLocal(pose, solved.matrices().get("serving"));
            SERVING.m_104301_(pose, buffer, light, overlay);
        } finally {
            pose.m_85849_();
        }
    }

    public static void render(ItemStack stack, ModelPart root, PoseStack pose, VertexConsumer buffer,
            int light, int overlay, boolean firstPerson, float partialTick) {
        // Passes a null delta, so this overload never takes the carried-arrow branch.
        render(stack, root, pose, buffer, light, overlay, firstPerson, partialTick, null);
    }

    public static void render(ItemStack stack, ModelPart root, PoseStack pose, VertexConsumer buffer,
            int light, int overlay, boolean firstPerson, float partialTick, org.joml.Matrix4f carriedDelta) {
        // First person takes presentation seconds times 20 as ticks, so 0.75 s gives 15. Other
        // views read ElapsedTicks from the stored tag.
        net.minecraft.nbt.CompoundTag state = firstPerson ? ClientWeaponHandling.state(stack)
                : WeaponMagazineState.read(stack);
        float ticks = firstPerson
                ? ClientWeaponHandling.presentationSeconds(stack, partialTick) * 20.0F
                : state.m_128451_("ElapsedTicks");
        renderBody(root, firstPerson ? ClientCrossbowHandling.displayedDraw()
                : CrossbowBowPose.drawForAction(CYCLE,
                        state.m_128471_("CrossbowCocked"),
                        state.m_128461_("Action"), ticks), pose, buffer, light, overlay);

        boolean loaded = !WeaponMagazineState.stack(state, "ArrowLoaded").m_41619_();
        String action = state.m_128461_("Action");
        JsonObject starts = ClientCrossbowHandling.HANDS.getAsJsonObject("heldArrowStartTick");
        // The carried arrow is chosen only when all of these hold: first person, a delta is given,
        // no arrow is loaded, the action has an entry in heldArrowStartTick, ticks have reached
        // it, and an ArrowReserved stack is present. With a start of 6 and ticks at 4, renderArrow
        // runs with loaded false and draws no arrow.
        if (firstPerson && carriedDelta != null && !loaded
                && starts.has(action) && ticks >= starts.get(action).getAsFloat()
                && !WeaponMagazineState.stack(state, "ArrowReserved").m_41619_()) {
            renderCarriedArrow(root, pose, buffer, light, overlay, carriedDelta);
        } else {
            renderArrow(root, pose, buffer, light, overlay, loaded);
        }
    }

    public static void renderCarriedArrow(ModelPart root, PoseStack pose, VertexConsumer buffer,
            int light, int overlay, org.joml.Matrix4f pixelDelta) {
        pose.m_85836_();
        try {
            // The arrow is drawn as if it were resting on the bow, then offset by pixelDelta.
            applyLocal(pose, pixelDelta);
            renderArrow(root, pose, buffer, light, overlay, true);
        } finally {
            pose.m_85849_();
        }
    }

    public static void renderArrow(ModelPart root, PoseStack pose, VertexConsumer buffer,
            int light, int overlay, boolean loaded) {
        if (loaded) {
            pose.m_85836_();
            try {
            JsonObject rest = BOW.getAsJsonObject("arrowRest");
            com.google.gson.JsonArray p = rest.getAsJsonArray("pivot");
            float x = p.get(0).getAsFloat(), y = p.get(1).getAsFloat(), z = p.get(2).getAsFloat();
            // Builds translate(pivot)·rotateY(π)·translate(−pivot), a half turn that keeps the
            // arrowRest pivot fixed. With pivot (0,2,5), the point (0,2,6) maps to (0,2,4).
            applyLocal(pose, new org.joml.Matrix4f().translation(x, y, z)
                    .rotateY((float) Math.PI).translate(-x, -y, -z));
            root.m_171324_("arrow").m_104301_(pose, buffer, light, overlay);
            } finally {
                pose.m_85849_();
            }
        }
    }
}
