/*
 * Draws one clothing mesh on a humanoid model by hanging its named children from the wearer's body
 * parts. The constructor builds the mesh from the clothing/ JSON model, fetches the attachment
 * list for the lower-cased id from a catalog read once, and picks a RenderTransform by id. render
 * walks that list and calls renderChild, which copies the parent part's pose, applies scale and
 * translation in the order the flags select, and draws the child. The first-person sleeve methods
 * apply the same scale and translation to a pose the caller has already placed.
 */
package com.torvatia.lastdays.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public final class LegacyClothingModel {
    public record SleeveTransform(
        float scaleX,
        float scaleY,
        float scaleZ,
        float translateX,
        float translateY,
        float translateZ
    ) {
    }

    /**
     * A whole-model transform chosen per id. applyGlobal runs first inside renderChild's pushed
     * pose, and the flag moves the attachment scale ahead of the parent part's pose.
     */
    private record RenderTransform(
        float globalTranslateX,
        float globalTranslateY,
        float globalTranslateZ,
        float globalScaleX,
        float globalScaleY,
        float globalScaleZ,
        boolean attachmentScaleBeforeParent
    ) {
        /**
         * Leaves the pose unchanged and keeps the attachment scale after the parent pose.
         */
        private static final RenderTransform IDENTITY = new RenderTransform(
            0F, 0F, 0F,
            1F, 1F, 1F,
            false
        );

        /**
         * Applies the attachment scale before the parent part's pose instead
         * of after it.
         */
        private static final RenderTransform LEGACY_1710_SCALE_BEFORE_PARENT = new RenderTransform(
            0F, 0F, 0F,
            1F, 1F, 1F,
            true
        );

        /**
         * Receives the id as passed to the constructor, not lower-cased, so the prefix checks are
         * case-sensitive: "hoodie_red" matches but "Hoodie_red" gets IDENTITY.
         */
        private static RenderTransform forModel(String modelId) {
            if (is1710Outwear(modelId) || is1710Vest(modelId)) {
                return LEGACY_1710_SCALE_BEFORE_PARENT;
            }
            return IDENTITY;
        }

        private static boolean is1710Outwear(String modelId) {
            return modelId.startsWith("t_shirt")
                || modelId.startsWith("shirt_")
                || modelId.startsWith("down_jacket")
                || modelId.startsWith("tactical_shirt")
                || modelId.startsWith("hoodie_")
                || modelId.startsWith("raincoat_")
                || modelId.equals("butan_shirt");
        }

        private static boolean is1710Vest(String modelId) {
            return modelId.startsWith("vest_black")
                || modelId.startsWith("vest_blue")
                || modelId.startsWith("vest_butan")
                || modelId.startsWith("vest_green")
                || modelId.startsWith("vest_improved")
                || modelId.equals("vest_6sh112");
        }

        /**
         * Translates, then scales, so the global translation itself is not scaled.
         */
        private void applyGlobal(PoseStack poseStack) {
            poseStack.m_252880_(globalTranslateX, globalTranslateY, globalTranslateZ);
            poseStack.m_85841_(globalScaleX, globalScaleY, globalScaleZ);
        }

        private boolean scaleBeforeParent() {
            return attachmentScaleBeforeParent;
        }
    }

    /**
     * Names the wearer part an attachment hangs from. parse upper-cases the JSON string, so
     * "right_arm" gives RIGHT_ARM and an unknown name throws IllegalArgumentException.
     */
    private enum ParentPart {
        BODY,
        HEAD,
        RIGHT_ARM,
        LEFT_ARM,
        RIGHT_LEG,
        LEFT_LEG;

        private static ParentPart parse(String id) {
            return valueOf(id.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Because the catalog sits in a nested class, model_parts.json is read when the catalog is
     * first used (the first constructor call) and only once. An exception while loading shows up
     * there as a class initialization error, and the catalog stays unusable afterwards.
     */
    private static final class AttachmentCatalog {
        private static final Map<String, List<Attachment>> ATTACHMENTS = load();

        /**
         * Ids without a catalog entry get an empty list, so render draws nothing for them.
         */
        private static List<Attachment> attachments(String modelId) {
            return ATTACHMENTS.getOrDefault(modelId, List.of());
        }

        private static Map<String, List<Attachment>> load() {
            JsonObject root = LegacyJsonModel.readJson(
                "legacy_models/clothing/model_parts.json"
            );

            Map<String, List<Attachment>> attachments = new HashMap<>();
            // Each key is a model id. Its value must be an array of objects with parent and part
            // strings, plus optional scale, translate and order.
            for (Map.Entry<String, JsonElement> modelEntry : root.entrySet()) {
                JsonArray array = modelEntry.getValue().getAsJsonArray();
                List<Attachment> entries = new ArrayList<>();
                for (JsonElement element : array) {
                    JsonObject object = element.getAsJsonObject();
                    float[] scale = vector(object, "scale", 1F);
                    float[] translate = vector(object, "translate", 0F);
                    entries.add(new Attachment(
                        ParentPart.parse(object.get("parent").getAsString()),
                        object.get("part").getAsString(),
                        scale[0],
                        scale[1],
                        scale[2],
                        translate[0],
                        translate[1],
                        translate[2],
                        object.has("order")
                            && object.get("order").getAsString().equals("translate_scale")
                    ));
                }
                // Keys are lower-cased here; the constructor looks them up with its lower-cased id.
                attachments.put(
                    modelEntry.getKey().toLowerCase(Locale.ROOT),
                    List.copyOf(entries)
                );
            }
            // The map and every list are unmodifiable copies. If two keys differ only in case, the
            // one put later replaces the earlier one.
            return Map.copyOf(attachments);
        }

        /**
         * A missing key gives the fallback on all three axes (scale 1, translate 0). A present
         * array must hold at least three numbers, and anything past the third is ignored.
         */
        private static float[] vector(JsonObject object, String name, float fallback) {
            if (!object.has(name)) {
                return new float[] {fallback, fallback, fallback};
            }
            JsonArray array = object.getAsJsonArray(name);
            return new float[] {
                array.get(0).getAsFloat(),
                array.get(1).getAsFloat(),
                array.get(2).getAsFloat()
            };
        }
    }

    /**
     * One catalog entry: draw the mesh child named part in the frame of parent, with per-axis
     * scale and translation.
     */
    private record Attachment(
        ParentPart parent,
        String part,
        float scaleX,
        float scaleY,
        float scaleZ,
        float translateX,
        float translateY,
        float translateZ,
        boolean translateBeforeScale
    ) {
    }

    /**
     * The lower-cased id, used for the catalog lookup and for the cloth_jacket and abibas checks.
     */
    private final String modelId;
    private final ModelPart root;
    private final List<Attachment> attachments;
    private final RenderTransform renderTransform;

    public LegacyClothingModel(String modelId, int textureWidth, int textureHeight) {
        // The layer and RenderTransform.forModel receive the id in its original case, while the
        // catalog lookup uses this lower-cased copy.
        this.modelId = modelId.toLowerCase(Locale.ROOT);
        root = LegacyJsonModel.createLayer(
            "clothing/" + modelId,
            textureWidth,
            textureHeight
        ).m_171564_();
        attachments = AttachmentCatalog.attachments(this.modelId);
        renderTransform = RenderTransform.forModel(modelId);
    }

    public void render(
        HumanoidModel<? extends LivingEntity> parent,
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay
    ) {
        // Attachments are drawn in catalog order; a child listed under two parents is drawn once
        // for each.
        for (Attachment attachment : attachments) {
            // Slim player arms sit at a lower initial pivot; narrow arm
            // attachments to match them.
            boolean slimArm = parent instanceof PlayerModel
                && (attachment.parent() == ParentPart.LEFT_ARM
                    || attachment.parent() == ParentPart.RIGHT_ARM)
                && parentPart(parent, attachment.parent()).m_233566_().f_171406_ > 2.25F;
            renderChild(
                parentPart(parent, attachment.parent()),
                attachment.part(),
                poseStack,
                consumer,
                light,
                overlay,
                slimArm
            );
        }
    }

    /**
     * For abibas models "left_arm" is checked as "right_arm", because sourceChildName maps it that
     * way.
     */
    public boolean hasFirstPersonSleeve(String side) {
        return root.m_233562_(sourceChildName(side));
    }

    /**
     * Places the sleeve by the arm's own pose, then draws it locally; the push and pop leave the
     * caller's pose as it was.
     */
    public void renderFirstPersonSleeve(
        ModelPart armPart,
        String side,
        PoseStack pose,
        VertexConsumer consumer,
        int light,
        int overlay,
        SleeveTransform ignored
    ) {
        // Hide the sleeve together with a hidden arm.
        if (!armPart.f_104207_) {
            return;
        }
        pose.m_85836_();
        armPart.m_104299_(pose);
        renderSleeveLocal(side, pose, consumer, light, overlay);
        pose.m_85849_();
    }

    public void renderSleeveLocal(
        String side,
        PoseStack pose,
        VertexConsumer consumer,
        int light,
        int overlay
    ) {
        // Draws with the given buffer, light and overlay; visitSleeveLocal runs the same
        // transforms but hands the part to a visitor instead.
        sleeveLocal(side, pose, part -> part.m_104301_(pose, consumer, light, overlay));
    }

    public void visitSleeveLocal(String side, PoseStack pose, ModelPart.Visitor visitor) {
        sleeveLocal(side, pose, part -> part.m_171309_(pose, visitor));
    }

    /**
     * Does nothing for a side the mesh lacks. Unlike renderChild, it applies no RenderTransform,
     * no slim narrowing and no parent pose, so the caller's pose must already be in the arm's
     * frame.
     */
    private void sleeveLocal(
        String side,
        PoseStack pose,
        Consumer<ModelPart> draw
    ) {
        if (!hasFirstPersonSleeve(side)) return;
        pose.m_85836_();
        // Attachments ordered "translate_scale" are moved before they are scaled.
        boolean translateFirst = attachments.stream()
            .anyMatch(a -> a.part().equals(side) && a.translateBeforeScale());
        if (translateFirst) {
            applyAttachmentTransform(side, pose);
        }
        // Scale comes from the first attachment whose part equals side, or 1 on each axis when
        // none does.
        pose.m_85841_(
            attachmentScaleX(side),
            attachmentScaleY(side),
            attachmentScaleZ(side)
        );
        if (!translateFirst) {
            applyAttachmentTransform(side, pose);
        }
        ModelPart sleeve = root.m_171324_(sourceChildName(side));
        draw.accept(sleeve);
        pose.m_85849_();
    }

    /**
     * Default order is: global transform, parent pose, optional slim narrowing, attachment scale,
     * attachment translation. Scale-before-parent applies the scale ahead of the parent pose, so
     * it also scales the parent's pivot offset. translate_scale puts the translation first, so a
     * translate of 0.1 with scale 2 moves 0.1 instead of 0.2.
     */
    private void renderChild(
        ModelPart parentPart,
        String childName,
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        boolean slimArm
    ) {
        String sourceChildName = sourceChildName(childName);
        // Skips hidden parent parts and children the mesh lacks, so a catalog entry naming a
        // missing child draws nothing instead of failing.
        if (!parentPart.f_104207_ || !root.m_233562_(sourceChildName)) {
            return;
        }
        poseStack.m_85836_();
        renderTransform.applyGlobal(poseStack);
        boolean scaleBeforeParent = renderTransform.scaleBeforeParent();
        if (scaleBeforeParent) {
            poseStack.m_85841_(
                attachmentScaleX(childName),
                attachmentScaleY(childName),
                attachmentScaleZ(childName)
            );
        }
        parentPart.m_104299_(poseStack);
        if (slimArm) {
            // Narrows only the first axis to 80 percent. It comes after the parent pose, so it
            // acts in the arm's frame, and the attachment scale multiplies with it.
            poseStack.m_85841_(0.8F, 1F, 1F);
        }
        // anyMatch means one flagged attachment with this part name changes the order for every
        // attachment sharing that name.
        boolean translateBeforeScale = attachments.stream()
            .anyMatch(a -> a.part().equals(childName) && a.translateBeforeScale());
        if (translateBeforeScale) {
            applyAttachmentTransform(childName, poseStack);
        }
        if (!scaleBeforeParent) {
            poseStack.m_85841_(
                attachmentScaleX(childName),
                attachmentScaleY(childName),
                attachmentScaleZ(childName)
            );
        }
        if (!translateBeforeScale) {
            applyAttachmentTransform(childName, poseStack);
        }
        ModelPart child = root.m_171324_(sourceChildName);
        child.m_104301_(poseStack, consumer, light, overlay);
        poseStack.m_85849_();
    }

    private String sourceChildName(String childName) {
        // The abibas left sleeve reuses the right arm mesh and is placed at
        // render time.
        if (is18Abibas() && childName.equals("left_arm")) {
            return "right_arm";
        }
        return childName;
    }

    /**
     * The fixed cloth_jacket and abibas cases return early and ignore the catalog translation, but
     * the caller still applies the catalog scale.
     */
    private void applyAttachmentTransform(String childName, PoseStack poseStack) {
        if (is18Jacket() && childName.equals("body")) {
            // Jacket body: stretch by 1.0265 and 1.03 on the second and third axes, then move 0.02
            // (0.32/16) on the second axis; because this follows the scale, the net move is about
            // 0.0205.
            poseStack.m_85841_(1F, 1.0265F, 1.03F);
            poseStack.m_252880_(0F, 0.32F / 16F, 0F);
            return;
        }
        if (is18Jacket() && childName.equals("right_arm")) {
            // Scales by 15.2/16 = 0.95 on all axes, then moves -0.01 on the first axis, which is
            // -0.0095 after the scale.
            poseStack.m_85841_(15.2F / 16F, 15.2F / 16F, 15.2F / 16F);
            poseStack.m_252880_(-0.16F / 16F, 0F, 0F);
            return;
        }
        if (is18Jacket() && childName.equals("left_arm")) {
            // The left arm reverses the order: the 0.125 (2/16) move comes first and is unscaled,
            // then the 0.95 scale.
            poseStack.m_252880_(2F / 16F, 0F, 0F);
            poseStack.m_85841_(15.2F / 16F, 15.2F / 16F, 15.2F / 16F);
            return;
        }
        if (is18Abibas() && childName.equals("right_arm")) {
            // The abibas offset is (-0.4375, -0.125, 0), that is -7/16 and -2/16.
            poseStack.m_252880_(-7F / 16F, -2F / 16F, 0F);
            return;
        }
        if (is18Abibas() && childName.equals("left_arm")) {
            // Turn the reused right arm mesh around before placing it.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180F));
            // The offset comes after the half turn, so it runs along the rotated axes rather than
            // the original ones.
            poseStack.m_252880_(-7F / 16F, -2F / 16F, 0F);
            return;
        }
        poseStack.m_252880_(
            attachmentTranslateX(childName),
            attachmentTranslateY(childName),
            attachmentTranslateZ(childName)
        );
    }

    /**
     * Tests the prefix on the lower-cased id, so "Cloth_Jacket_x" matches too.
     */
    private boolean is18Jacket() {
        return modelId.startsWith("cloth_jacket");
    }

    private boolean is18Abibas() {
        return modelId.startsWith("abibas");
    }

    private static ModelPart parentPart(
        HumanoidModel<? extends LivingEntity> parent,
        ParentPart part
    ) {
        // Maps each ParentPart to its field on the humanoid model; the switch covers every
        // constant.
        return switch (part) {
            case BODY -> parent.f_102810_;
            case HEAD -> parent.f_102808_;
            case RIGHT_ARM -> parent.f_102811_;
            case LEFT_ARM -> parent.f_102812_;
            case RIGHT_LEG -> parent.f_102813_;
            case LEFT_LEG -> parent.f_102814_;
        };
    }

    /**
     * Each lookup scans the list and uses the first attachment with this part name, so if the
     * catalog lists a child twice, only the first entry's scale counts; with no match the scale is
     * 1.
     */
    private float attachmentScaleX(String childName) {
        return attachments.stream()
            .filter(attachment -> attachment.part().equals(childName))
            .findFirst()
            .map(Attachment::scaleX)
            .orElse(1F);
    }

    private float attachmentScaleY(String childName) {
        return attachments.stream()
            .filter(attachment -> attachment.part().equals(childName))
            .findFirst()
            .map(Attachment::scaleY)
            .orElse(1F);
    }

    private float attachmentScaleZ(String childName) {
        return attachments.stream()
            .filter(attachment -> attachment.part().equals(childName))
            .findFirst()
            .map(Attachment::scaleZ)
            .orElse(1F);
    }

    /**
     * Translation follows the same first-match rule and defaults to 0 when no entry matches.
     */
    private float attachmentTranslateX(String childName) {
        return attachments.stream()
            .filter(attachment -> attachment.part().equals(childName))
            .findFirst()
            .map(Attachment::translateX)
            .orElse(0F);
    }

    private float attachmentTranslateY(String childName) {
        return attachments.stream()
            .filter(attachment -> attachment.part().equals(childName))
            .findFirst()
            .map(Attachment::translateY)
            .orElse(0F);
    }

    private float attachmentTranslateZ(String childName) {
        return attachments.stream()
            .filter(attachment -> attachment.part().equals(childName))
            .findFirst()
            .map(Attachment::translateZ)
            .orElse(0F);
    }
}
