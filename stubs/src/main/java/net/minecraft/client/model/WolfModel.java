// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.animal.Wolf;

public class WolfModel<T extends Wolf> extends EntityModel<T> {
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart tail;
    private final ModelPart upperBody;

    public WolfModel(ModelPart root) {
        head = root.m_171324_("head");
        body = root.m_171324_("body");
        upperBody = root.m_171324_("upper_body");
        rightHindLeg = root.m_171324_("right_hind_leg");
        leftHindLeg = root.m_171324_("left_hind_leg");
        rightFrontLeg = root.m_171324_("right_front_leg");
        leftFrontLeg = root.m_171324_("left_front_leg");
        tail = root.m_171324_("tail");
    }

    /**
     * Puts the head and tail cubes directly on those parts, where the real mesh uses child parts.
     */
    public static LayerDefinition m_170796_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3F, -3F, -2F, 6F, 6F, 4F)
                .m_171514_(16, 14).m_171481_(-3F, -5F, 0F, 2F, 2F, 1F).m_171481_(1F, -5F, 0F, 2F, 2F, 1F)
                .m_171514_(0, 10).m_171481_(-1.5F, -0.001F, -5F, 3F, 3F, 4F), PartPose.m_171419_(-1F, 13.5F, -7F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(18, 14).m_171481_(-3F, -2F, -3F, 6F, 9F, 6F),
                PartPose.m_171423_(0F, 14F, 2F, (float) Math.PI / 2F, 0F, 0F));
        root.m_171599_("upper_body", CubeListBuilder.m_171558_().m_171514_(21, 0).m_171481_(-3F, -3F, -3F, 8F, 6F, 7F),
                PartPose.m_171423_(-1F, 14F, -3F, (float) Math.PI / 2F, 0F, 0F));
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(0, 18).m_171488_(0F, 0F, -1F, 2F, 8F, 2F, CubeDeformation.f_171458_);
        root.m_171599_("right_hind_leg", leg, PartPose.m_171419_(-2.5F, 16F, 7F));
        root.m_171599_("left_hind_leg", leg, PartPose.m_171419_(0.5F, 16F, 7F));
        root.m_171599_("right_front_leg", leg, PartPose.m_171419_(-2.5F, 16F, -4F));
        root.m_171599_("left_front_leg", leg, PartPose.m_171419_(0.5F, 16F, -4F));
        root.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(9, 18).m_171481_(0F, 0F, -1F, 2F, 8F, 2F),
                PartPose.m_171423_(-1F, 12F, 8F, (float) Math.PI / 5F, 0F, 0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * Always walks: unlike the real model, this stub has no sitting pose, keeps wagging when angry
     * and never rolls the head.
     */
    @Override
    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        float walk = limbSwing * 0.6662F;
        rightHindLeg.f_104203_ = (float) Math.cos(walk) * 1.4F * limbSwingAmount;
        leftHindLeg.f_104203_ = (float) Math.cos(walk + Math.PI) * 1.4F * limbSwingAmount;
        rightFrontLeg.f_104203_ = (float) Math.cos(walk + Math.PI) * 1.4F * limbSwingAmount;
        leftFrontLeg.f_104203_ = (float) Math.cos(walk) * 1.4F * limbSwingAmount;
        tail.f_104204_ = (float) Math.cos(walk) * 1.4F * limbSwingAmount;
    }

    /**
     * Leaves the tail's pitch unset; the real model takes it from ageInTicks, which the wolf
     * renderer fills with the tail angle.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.f_104203_ = headPitch * (float) Math.PI / 180F;
        head.f_104204_ = netHeadYaw * (float) Math.PI / 180F;
    }

    /**
     * Draws babies at full size, unlike the real model.
     */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float red, float green, float blue,
            float alpha) {
        for (ModelPart part : List.of(head, body, upperBody, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg, tail)) {
            part.m_104306_(pose, out, light, overlay, red, green, blue, alpha);
        }
    }
}
