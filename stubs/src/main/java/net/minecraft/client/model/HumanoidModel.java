// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    private static final float PI = (float) Math.PI;
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    public boolean f_102817_;
    public float f_102818_;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    public static MeshDefinition m_170681_(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, grow),
                PartPose.m_171419_(0F, yOffset, 0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, grow.m_171469_(0.5F)), PartPose.m_171419_(0F, yOffset, 0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4F, 0F, -2F, 8F, 12F, 4F, grow),
                PartPose.m_171419_(0F, yOffset, 0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(-3F, -2F, -2F, 4F, 12F, 4F, grow), PartPose.m_171419_(-5F, 2F + yOffset, 0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                .m_171488_(-1F, -2F, -2F, 4F, 12F, 4F, grow), PartPose.m_171419_(5F, 2F + yOffset, 0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, grow), PartPose.m_171419_(-1.9F, 12F + yOffset, 0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_()
                .m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, grow), PartPose.m_171419_(1.9F, 12F + yOffset, 0F));
        return mesh;
    }

    protected Iterable<ModelPart> m_5607_() {
        return List.of(f_102808_);
    }

    protected Iterable<ModelPart> m_5608_() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    /**
     * Unlike the real model, this stub has no swimming, elytra-flight or crossbow poses.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        f_102808_.f_104204_ = netHeadYaw * PI / 180F;
        f_102808_.f_104203_ = headPitch * PI / 180F;
        f_102810_.f_104204_ = 0F;
        f_102811_.f_104202_ = 0F;
        f_102811_.f_104200_ = -5F;
        f_102812_.f_104202_ = 0F;
        f_102812_.f_104200_ = 5F;
        float walk = limbSwing * 0.6662F;
        f_102811_.f_104203_ = (float) Math.cos(walk + PI) * limbSwingAmount;
        f_102812_.f_104203_ = (float) Math.cos(walk) * limbSwingAmount;
        f_102811_.f_104205_ = 0F;
        f_102812_.f_104205_ = 0F;
        f_102813_.f_104203_ = (float) Math.cos(walk) * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = (float) Math.cos(walk + PI) * 1.4F * limbSwingAmount;
        f_102813_.f_104204_ = f_102814_.f_104204_ = 0F;
        f_102813_.f_104205_ = f_102814_.f_104205_ = 0F;
        if (f_102609_) {
            f_102811_.f_104203_ -= PI / 5F;
            f_102812_.f_104203_ -= PI / 5F;
            f_102813_.f_104203_ = f_102814_.f_104203_ = -1.4137167F;
            f_102813_.f_104204_ = PI / 10F;
            f_102814_.f_104204_ = -PI / 10F;
            f_102813_.f_104205_ = 0.07853982F;
            f_102814_.f_104205_ = -0.07853982F;
        }
        f_102811_.f_104204_ = 0F;
        f_102812_.f_104204_ = 0F;
        poseArm(f_102811_, f_102816_, -1F);
        poseArm(f_102812_, f_102815_, 1F);
        if (f_102608_ > 0F) attackSwing();
        if (f_102817_) {
            f_102810_.f_104203_ = 0.5F;
            f_102811_.f_104203_ += 0.4F;
            f_102812_.f_104203_ += 0.4F;
            f_102813_.f_104202_ = f_102814_.f_104202_ = 4F;
            f_102813_.f_104201_ = f_102814_.f_104201_ = 12.2F;
            f_102808_.f_104201_ = 4.2F;
            f_102810_.f_104201_ = 3.2F;
            f_102811_.f_104201_ = f_102812_.f_104201_ = 5.2F;
        } else {
            f_102810_.f_104203_ = 0F;
            f_102813_.f_104202_ = f_102814_.f_104202_ = 0.1F;
            f_102813_.f_104201_ = f_102814_.f_104201_ = 12F;
            f_102808_.f_104201_ = 0F;
            f_102810_.f_104201_ = 0F;
            f_102811_.f_104201_ = f_102812_.f_104201_ = 2F;
        }
        // Idle breathing sway on both arms.
        float sway = (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        float lift = (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
        f_102811_.f_104205_ += sway;
        f_102812_.f_104205_ -= sway;
        f_102811_.f_104203_ += lift;
        f_102812_.f_104203_ -= lift;
        f_102809_.m_104315_(f_102808_);
    }

    private void poseArm(ModelPart arm, ArmPose pose, float side) {
        switch (pose) {
            case EMPTY -> arm.f_104204_ = 0F;
            // Poses only this arm; in the real model a bow in either hand aims both arms along the
            // head.
            case BOW_AND_ARROW -> {
                arm.f_104204_ = f_102808_.f_104204_ - side * 0.1F + (side > 0F ? 0.4F : 0F);
                arm.f_104203_ = -PI / 2F + f_102808_.f_104203_;
            }
            default -> {
                arm.f_104203_ = arm.f_104203_ * 0.5F - PI / 10F;
                arm.f_104204_ = 0F;
            }
        }
    }

    /**
     * Always swings the right arm; the real model swings the entity's attacking arm and, for the
     * left arm, turns the body the other way.
     */
    private void attackSwing() {
        ModelPart arm = f_102811_;
        f_102810_.f_104204_ = (float) Math.sin(Math.sqrt(f_102608_) * PI * 2F) * 0.2F;
        float s = (float) Math.sin(f_102810_.f_104204_) * 5F, c = (float) Math.cos(f_102810_.f_104204_) * 5F;
        f_102811_.f_104202_ = s;
        f_102811_.f_104200_ = -c;
        f_102812_.f_104202_ = -s;
        f_102812_.f_104200_ = c;
        f_102811_.f_104204_ += f_102810_.f_104204_;
        f_102812_.f_104204_ += f_102810_.f_104204_;
        f_102812_.f_104203_ += f_102810_.f_104204_;
        float k = 1F - f_102608_;
        k = 1F - k * k * k * k;
        float lift = (float) Math.sin(k * PI);
        float reach = (float) Math.sin(f_102608_ * PI) * -(f_102808_.f_104203_ - 0.7F) * 0.75F;
        arm.f_104203_ -= lift * 1.2F + reach;
        arm.f_104204_ += f_102810_.f_104204_ * 2F;
        arm.f_104205_ += (float) Math.sin(f_102608_ * PI) * -0.4F;
    }

    /**
     * Draws every entity at full size; the real model scales the head and body down for young
     * entities.
     */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float red, float green, float blue,
            float alpha) {
        for (ModelPart part : m_5607_()) part.m_104306_(pose, out, light, overlay, red, green, blue, alpha);
        for (ModelPart part : m_5608_()) part.m_104306_(pose, out, light, overlay, red, green, blue, alpha);
    }

    /**
     * Holds three of the real enum's poses; the real one also has block, spear, crossbow,
     * spyglass, horn and brush poses.
     */
    public enum ArmPose { EMPTY, ITEM, BOW_AND_ARROW }
}
