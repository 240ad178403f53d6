package com.torvatia.lastdays.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.Animal;

/**
 * Animal model over a tree baked from a legacy JSON mesh. A part named "head" turns with the look,
 * and the four vanilla-named legs swing in diagonal pairs while walking; any other part keeps its
 * authored pose.
 */
public class LegacyAnimalModel<T extends Animal> extends EntityModel<T> {
    private static final float DEGREES_TO_RADIANS = (float) Math.PI / 180F;
    /** Hind right and front left move together, as do the other two. */
    private static final String[] LEGS = {"right_hind_leg", "left_front_leg", "left_hind_leg", "right_front_leg"};

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart[] legs = new ModelPart[LEGS.length];

    public LegacyAnimalModel(ModelPart root) {
        this.root = root;
        // Meshes without a head or legs are valid; those parts are simply not animated.
        this.head = root.m_233562_("head") ? root.m_171324_("head") : null;
        for (int i = 0; i < LEGS.length; i++) legs[i] = root.m_233562_(LEGS[i]) ? root.m_171324_(LEGS[i]) : null;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Every part starts from its authored pose, so one animal's pose never leaks into the
        // next one drawn with this shared model.
        root.m_171331_().forEach(ModelPart::m_233569_);
        if (head != null) {
            head.f_104204_ += netHeadYaw * DEGREES_TO_RADIANS;
            head.f_104203_ += headPitch * DEGREES_TO_RADIANS;
        }
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] == null) continue;
            float phase = i < 2 ? 0F : (float) Math.PI;
            legs[i].f_104203_ += (float) Math.cos(limbSwing * 0.6662F + phase) * 1.4F * limbSwingAmount;
        }
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green,
            float blue, float alpha) {
        root.m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
    }
}
