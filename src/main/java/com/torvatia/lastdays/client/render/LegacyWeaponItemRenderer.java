/*
 * Draws the mod's legacy weapon models in every item display context, and through separate entry
 * points draws the first-person viewmodel together with the player's arms, a wrist clock,
 * attachments and firing effects. Models, textures and transforms are baked from the weapon and
 * attachment catalogs into two lookup maps on each resource reload, so every render path depends
 * on reloadEntries having run. First-person drawing captures the pose on entry and expresses
 * weapon and arm frames relative to it. Grip and handling solvers turn those frames into deltas,
 * which are mapped back onto the pose stack before the arms, weapon and attachments are drawn.
 * Magazine-aware weapons go through renderPilotModel, which hides, moves and restores model parts
 * around each drawing pass.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.animation.CrossbowHandPose;
import com.torvatia.lastdays.animation.WeaponEquipTransition;
import com.torvatia.lastdays.animation.WeaponHandlingRig;
import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.client.ClientWeaponVisuals;
import com.torvatia.lastdays.client.model.LegacyItemModelLayers;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.client.model.LegacyWeaponModelLayers;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponHands;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Vanilla item rendering reaches this class through the by-item render call for held, dropped,
 * framed and inventory stacks. The first-person viewmodel comes through renderFirstPerson and
 * renderOneHanded instead, which return false when they draw nothing.
 */
public final class LegacyWeaponItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * One model pixel in block units (1/16). It scales pixel-unit translations, so an equipped
     * translation of 8 becomes 0.5. It is also the final scale that lets model geometry be drawn
     * in pixel units.
     */
    private static final float LEGACY_UNIT = 0.0625F;
    /**
     * Packed colour handed straight to the font when the clock digits are drawn.
     */
    private static final int CLOCK_TEXT_COLOR = 21199000;
    private static final ResourceLocation CLOCK_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/items/model_clock.png");

    /**
     * Single renderer, created lazily by getInstance. Building it needs the game client's block
     * entity dispatcher and entity models to exist already.
     */
    private static LegacyWeaponItemRenderer instance;

    /**
     * Baked weapon models keyed by registered item and replaced wholesale on each reload. A stack
     * whose item has no catalog entry renders nothing.
     */
    private Map<Item, Entry> entries;
    /**
     * Baked attachment meshes keyed by model name rather than by attachment code, because an
     * attachment code can resolve to a different model for each weapon.
     */
    private Map<String, AttachmentEntry> attachmentEntries;
    /**
     * Shared player models whose arms are reposed on every draw. Each use runs the animation setup
     * and zeroes arm pitch first, so no state from a previous draw carries over.
     */
    private PlayerModel<AbstractClientPlayer> playerModel;
    private PlayerModel<AbstractClientPlayer> slimPlayerModel;
    private ModelPart clockModel;
    private LegacyFirstPersonSleeveRenderer sleeveRenderer;

    /**
     * Baking happens in the constructor, so the first getInstance call also loads every catalog
     * entry.
     */
    private LegacyWeaponItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        reloadEntries();
    }

    public static LegacyWeaponItemRenderer getInstance() {
        if (instance == null) {
            instance = new LegacyWeaponItemRenderer();
        }
        return instance;
    }

    /**
     * A resource reload rebuilds all baked models and clears the pose and part caches that depend
     * on them.
     */
    @Override
    public void m_6213_(ResourceManager resourceManager) {
        reloadEntries();
    }

    /**
     * Renders a stack in any display context, and an item with no entry draws nothing.
     * First-person contexts apply the legacy first-person base at partial tick 1 and then the
     * weapon model pose; all other contexts go through applyDisplayTransform. The push here is
     * matched by the pop at the end, so every branch, attachments included, draws inside one
     * isolated frame.
     */
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                          MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Entry entry = entries.get(stack.m_41720_());
        if (entry == null) {
            return;
        }

        poseStack.m_85836_();
        if (displayContext.m_269069_()) {
            applyLegacyFirstPersonBase(poseStack, stack, entry, 1.0F);
            LegacyWeaponPose.applyLegacyWeaponModelPose(poseStack, entry.transform);
        } else {
            applyDisplayTransform(poseStack, displayContext, entry.transform);
        }

        // Fetched before a path is chosen. Only the crossbow and plain branches draw into it; the
        // other branches request their own buffers.
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(entry.texture));
        // Magazine-state weapons are checked before break-action and crossbow weapons, and
        // renderPilotModel forwards break-action weapons itself. The null handling result and null
        // initial frame mark this as a non-viewmodel draw, so the equipment pose and the installed
        // magazine are used.
        if (WeaponMagazineState.enabled(stack)) {
            renderPilotModel(stack, entry, poseStack, bufferSource, packedLight, packedOverlay, LegacyWeaponPose.equipmentPose(stack), null, null);
        } else if (BreakActionWeaponMechanics.supports(stack)) {
            BreakActionWeaponRenderer.render(stack, entry.root, entry.texture, poseStack, bufferSource, packedLight, packedOverlay, false);
        } else if (CrossbowWeaponMechanics.supports(stack)) {
            CrossbowWeaponRenderer.render(stack, entry.root, poseStack, buffer, packedLight, packedOverlay, false, 0F);
        } else {
            entry.root.m_104301_(poseStack, buffer, packedLight, packedOverlay);
        }
        renderAttachments(stack, entry, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    /**
     * Wall-clock time in milliseconds of the latest one-handed shot for each weapon id. Insertion
     * order makes the first key the oldest inserted, and oneHandedShot evicts that key to keep the
     * map at 32 ids or fewer.
     */
    private static final Map<UUID, Long> ONE_HAND_SHOTS = new java.util.LinkedHashMap<>();

    /**
     * Records a shot for the one-handed recoil kick and ignores a null id. Putting an id that is
     * already present updates its time but keeps its original position, so eviction follows the
     * first recording rather than the last shot. Adding a 33rd distinct id drops the id recorded
     * earliest.
     */
    public static void oneHandedShot(UUID id) {
        if (id == null) {
            return;
        }
        ONE_HAND_SHOTS.put(id, System.currentTimeMillis());
        while (ONE_HAND_SHOTS.size() > 32) {
            ONE_HAND_SHOTS.remove(ONE_HAND_SHOTS.keySet().iterator().next());
        }
    }

    /**
     * Draws a pistol held in one hand and returns true. It returns false without drawing when
     * there is no local player, no catalog entry, or the stack is not a pistol. Recoil comes from
     * the shot map. The camera delta passes the hip matrix for both the hip and current weapon
     * matrices at aim 0, so the pistol is never aimed down sights here. A pistol in the left hand
     * is mirrored.
     */
    public boolean renderOneHanded(ItemStack stack, InteractionHand hand, PoseStack pose, MultiBufferSource buffers, int light, float partial) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Entry entry = entries.get(stack.m_41720_());
        if (player == null || entry == null || !WeaponHands.pistol(stack)) {
            return false;
        }
        // True when the hand holding the stack is the left arm: either the main hand with a left
        // main arm, or the off hand with a right main arm.
        boolean left = (hand == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.LEFT);
        // A stack with no recorded shot gets time 0, so the elapsed time is far past 160 ms and
        // there is no kick.
        long fired = ONE_HAND_SHOTS.getOrDefault(WeaponMagazineState.id(stack), 0L);
        // The kick fades linearly from 1 at the shot to 0 after 160 ms. For example, 40 ms after a
        // shot it is 0.75, which pushes the weapon 0.75 × 0.055 ≈ 0.041 along z and tilts it -4.5
        // degrees about X.
        float kick = Math.max(0F, 1F - (System.currentTimeMillis() - fired) / 160F);
        pose.m_85836_();
        if (left) {
            // Mirrors X so the same right-hand offsets place the pistol on the left side;
            // renderMirroredGrip draws the matching arm.
            pose.m_85841_(-1F, 1F, 1F);
        }
        pose.m_85837_(0.16D, -0.03D, kick * 0.055D);
        pose.m_252781_(Axis.f_252529_.m_252977_(-kick * 6F));
        String sight = WeaponAttachmentCatalog.attachments(stack).getOrDefault("Sight1", "");
        WeaponPresentationProfile profile = WeaponPresentationProfile.forItem(entry.item);
        if (profile != null) {
            profile.userPose(PlayerViewmodelPreferences.weaponPose(entry.item));
            org.joml.Matrix4f hip = LegacyWeaponPose.weaponMatrix(entry.transform, entry.item, sight, 0F);
            LegacyWeaponPose.applyMatrix(pose, profile.cameraDelta(
                    LegacyWeaponPose.weaponMatrix(entry.transform, entry.item, sight, 1F),
                    hip, hip, 0F, sight, PlayerViewmodelPreferences.position(profile.defaultPosition())));
        }
        // Swing and equip are passed as zero, so the vanilla bob and equip drop never apply to
        // one-handed pistols.
        LegacyWeaponPose.applyLegacyVanillaFirstPersonItemPose(pose, 0F, 0F);
        LegacyWeaponPose.applyLegacyForgeEquippedItemWrapper(pose);
        LegacyWeaponPose.applyLegacyFirstPersonBase(pose, entry.item, sight, entry.transform, 0F);
        // The arm is drawn before the weapon model pose is applied. It therefore sits in the hand
        // frame, while the model pose moves only the pistol and its attachments.
        if (left) {
            renderMirroredGrip(stack, entry, pose, buffers, light);
        } else {
            renderLegacyGripArm(pose, buffers, light, entry.transform, null, null, stack);
        }
        LegacyWeaponPose.applyLegacyWeaponModelPose(pose, entry.transform);
        if (WeaponMagazineState.enabled(stack)) {
            renderPilotModel(stack, entry, pose, buffers, light, OverlayTexture.f_118083_, LegacyWeaponPose.equipmentPose(stack), null, null);
        } else {
            entry.root.m_104301_(pose, buffers.m_6299_(RenderType.m_110452_(entry.texture)), light, OverlayTexture.f_118083_);
        }
        renderAttachments(stack, entry, pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
        return true;
    }

    /**
     * Draws the player's left arm as a mirror image of the right grip arm, for a pistol held in
     * the left hand. A null player or missing model draws nothing.
     */
    private void renderMirroredGrip(ItemStack stack, Entry entry, PoseStack pose, MultiBufferSource buffers, int light) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        PlayerModel<AbstractClientPlayer> model = playerModel(player);
        if (model == null) {
            return;
        }
        pose.m_85836_();
        LegacyWeaponPose.applyLegacyGripArmPose(pose, entry.transform);
        // Resetting the animation and the pitch of both arms gives each arm a rest frame that does
        // not depend on earlier draws of the shared model.
        model.m_6973_(player, 0F, 0F, 0F, 0F, 0F);
        model.f_102811_.f_104203_ = 0F;
        model.f_102812_.f_104203_ = 0F;
        PoseStack right = new PoseStack();
        model.f_102811_.m_104299_(right);
        // The transform the right arm's own offset and rotation apply. It is captured on an empty
        // stack so it holds only the arm-local part.
        org.joml.Matrix4f rightFrame = new org.joml.Matrix4f(right.m_85850_().m_252922_());
        WeaponPresentationProfile profile = WeaponPresentationProfile.forItem(entry.item);
        // The profile's arm correction is conjugated by the right-arm frame (frame × correction ×
        // frame⁻¹). This makes the correction act in the arm's local axes even though it is
        // applied to the outer pose.
        if (profile != null) {
            LegacyWeaponPose.applyMatrix(pose, new org.joml.Matrix4f(rightFrame)
                    .mul(profile.armLocalCorrection(false,
                            new org.joml.Matrix4f(pose.m_85850_().m_252922_()).mul(rightFrame)))
                    .mul(new org.joml.Matrix4f(rightFrame).invert()));
        }
        PoseStack left = new PoseStack();
        model.f_102812_.m_104299_(left);
        // The right frame mirrored in X, times the inverse of the left arm's own frame. When the
        // left arm's render then applies its own frame, the two cancel and the arm lands on the
        // mirrored right-arm frame.
        LegacyWeaponPose.applyMatrix(pose, new org.joml.Matrix4f(rightFrame)
                .scale(-1F, 1F, 1F).mul(new org.joml.Matrix4f(left.m_85850_().m_252922_()).invert()));
        ModelPart arm = model.f_102812_;
        ModelPart sleeve = model.f_103374_;
        // The sleeve copies the arm pose only after the arm is final, and its visibility follows
        // the player's left-sleeve skin setting.
        sleeve.m_104315_(arm);
        sleeve.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        // The arm uses the solid skin render type and the sleeve overlay the translucent one, both
        // with the same skin texture.
        arm.m_104301_(pose, buffers.m_6299_(RenderType.m_110446_(SurvivorSkin.texture(player))), light, OverlayTexture.f_118083_);
        sleeve.m_104301_(pose, buffers.m_6299_(RenderType.m_110473_(SurvivorSkin.texture(player))), light, OverlayTexture.f_118083_);
        sleeveRenderer.renderLeftArm(arm, sleeve, pose, buffers, light);
        pose.m_85849_();
    }

    /**
     * Persists across frames. sample receives the player, the level, the vanilla equip progress,
     * the current nano time and the paused flag, and its result drives the equip motion for
     * profiled weapons.
     */
    private final WeaponEquipTransition equipTransition = new WeaponEquipTransition();

    /**
     * Draws the first-person viewmodel and returns false without drawing when the stack, possibly
     * swapped for a preview, has no catalog entry. Weapons with a presentation profile take their
     * equip motion, customization motion and camera deltas from it; other weapons use vanilla
     * swing, vanilla equip and the fire kick. The arms are drawn before the weapon model pose is
     * applied, and the weapon, attachments and effects after it.
     */
    public boolean renderFirstPerson(ItemStack stack, PoseStack poseStack, MultiBufferSource bufferSource,
                                     int packedLight, float swingProgress, float equipProgress, float partialTick) {
        // The customization preview may swap the stack, so every later lookup, including the
        // entry, uses the previewed stack.
        stack = ClientWeaponCustomization.previewStack(stack);
        float customizationAim = ClientWeaponVisuals.aimProgress(partialTick);
        Entry entry = entries.get(stack.m_41720_());
        if (entry == null) {
            return false;
        }

        poseStack.m_85836_();
        // Copy of the pose on entry. Later frames are expressed relative to it (inverse × world),
        // and solver deltas are mapped back through it. It must therefore be taken after the push
        // and before any motion is applied.
        org.joml.Matrix4f initialFrame = new org.joml.Matrix4f(poseStack.m_85850_().m_252922_());
        WeaponLiveRegression.beginFrame(initialFrame);
        // Only magazine-state weapons have a handling pose. It is passed on to the transition
        // solver and the pilot model, and null means neither of them uses one.
        WeaponHandlingRig.Pose handling = WeaponMagazineState.enabled(stack)
                ? ClientWeaponHandling.pose(stack, partialTick) : null;
        WeaponHandlingRig.Result solved = null;
        org.joml.Matrix4f supportCorrection = null, gripCorrection = null;
        org.joml.Matrix4f carriedArrowDelta = null, resolvedSupport = null, resolvedGrip = null;
        boolean crossbow = CrossbowWeaponMechanics.supports(stack);
        WeaponPresentationProfile presentation = WeaponPresentationProfile.forItem(entry.item);
        if (presentation != null) {
            Minecraft mc = Minecraft.m_91087_();
            float visibleEquip = equipTransition.sample(mc.f_91074_, mc.f_91073_, equipProgress,
                    System.nanoTime(), mc.m_91104_());
            // A zero sample skips the motion matrix entirely.
            if (visibleEquip != 0F) {
                LegacyWeaponPose.applyMatrix(poseStack,
                        LegacyWeaponPose.firstPersonMotionDelta(0F, visibleEquip));
            }
            presentation.userPose(PlayerViewmodelPreferences.weaponPose(entry.item));
            ClientWeaponMotion.apply(poseStack, customizationAim, stack);
            String sight = WeaponAttachmentCatalog.attachments(stack).getOrDefault("Sight1", "");
            // The last argument blends the player position. When the profile's
            // customization.normalizePlayerPosition flag is true, it is 1 minus the customization
            // layout blend, for example 0.25 at a layout blend of 0.75. Otherwise it is 1.
            LegacyWeaponPose.applyMatrix(poseStack, presentation.cameraDelta(
                    LegacyWeaponPose.weaponMatrix(entry.transform, entry.item, sight, 1F),
                    LegacyWeaponPose.weaponMatrix(entry.transform, entry.item, sight, 0F),
                    LegacyWeaponPose.weaponMatrix(entry.transform, entry.item, sight, customizationAim),
                    customizationAim, sight, PlayerViewmodelPreferences.position(presentation.defaultPosition()),
                    presentation.data().has("customization")
                            && presentation.data().getAsJsonObject("customization").has("normalizePlayerPosition")
                            && presentation.data().getAsJsonObject("customization")
                                    .get("normalizePlayerPosition").getAsBoolean()
                            ? 1F - ClientWeaponMotion.customizationLayoutBlend() : 1F));
        }
        // With a profile, vanilla swing and equip are zeroed because the equip transition has
        // already been applied above.
        LegacyWeaponPose.applyLegacyVanillaFirstPersonItemPose(poseStack,
                presentation == null ? swingProgress : 0F, presentation == null ? equipProgress : 0F);
        LegacyWeaponPose.applyLegacyForgeEquippedItemWrapper(poseStack);
        applyLegacyFirstPersonBase(poseStack, stack, entry, partialTick);
        // The fire kick applies only to weapons without a profile.
        if (presentation == null) {
            ClientWeaponVisuals.applyFireKick(poseStack, partialTick);
        }

        // Attachment code in the Handgrip2 slot, or empty when there is none; it is handed to the
        // support-grip solver.
        String supportModule = WeaponAttachmentCatalog.attachments(stack).getOrDefault("Handgrip2", "");
        // Arm solving runs for every profiled weapon, and for unprofiled weapons whose item and
        // grip module the support-grip solver accepts. Without a player model no correction is
        // computed; the arm renderers then find no model either and draw nothing.
        if (presentation != null || WeaponSupportGrip.supports(entry.item, supportModule)) {
            // Copy carrying the weapon model frame at pixel scale, used only to measure where the
            // weapon sits.
            PoseStack w = copyPose(poseStack);
            LegacyWeaponPose.applyLegacyWeaponModelPose(w, entry.transform);
            w.m_85841_(LEGACY_UNIT, LEGACY_UNIT, LEGACY_UNIT);
            // Copy carrying the support (left) arm frame after the arm's own transform and any
            // profile correction.
            PoseStack h = copyPose(poseStack);
            LegacyWeaponPose.applyLegacySupportArmPose(h, entry.transform);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            PlayerModel<AbstractClientPlayer> model = playerModel(player);
            if (model != null) {
                model.m_6973_(player, 0F, 0F, 0F, 0F, 0F);
                model.f_102812_.f_104203_ = 0F;
                model.f_102812_.m_104299_(h);
                if (presentation != null) {
                    LegacyWeaponPose.applyMatrix(h, presentation.armLocalCorrection(true,
                            h.m_85850_().m_252922_()));
                }
                h.m_85841_(LEGACY_UNIT, LEGACY_UNIT, LEGACY_UNIT);
                // The inverse of the entry frame turns each measured world matrix into one local
                // to the viewmodel start. This lets the solvers work independently of the camera
                // pose.
                org.joml.Matrix4f inverseFrame = new org.joml.Matrix4f(initialFrame).invert();
                org.joml.Matrix4f localWeapon = new org.joml.Matrix4f(inverseFrame).mul(w.m_85850_().m_252922_());
                org.joml.Matrix4f localSupport = new org.joml.Matrix4f(inverseFrame).mul(h.m_85850_().m_252922_());
                // The slim flag tells the solver which of the two player models is in use.
                org.joml.Matrix4f mountedSupport = WeaponSupportGrip.solve(entry.item, localWeapon,
                        localSupport, supportModule, model == slimPlayerModel);
                // Delta that moves the unmounted support frame onto the solved mounted one
                // (mounted × support⁻¹). It is folded into the support correction only.
                org.joml.Matrix4f moduleDelta = new org.joml.Matrix4f(mountedSupport)
                        .mul(new org.joml.Matrix4f(localSupport).invert());

                // Copy carrying the grip (right) arm frame, built the same way as the support
                // copy.
                PoseStack g = copyPose(poseStack);
                LegacyWeaponPose.applyLegacyGripArmPose(g, entry.transform);
                model.f_102811_.f_104203_ = 0F;
                model.f_102811_.m_104299_(g);
                if (presentation != null) {
                    LegacyWeaponPose.applyMatrix(g, presentation.armLocalCorrection(false,
                            g.m_85850_().m_252922_()));
                }
                g.m_85841_(LEGACY_UNIT, LEGACY_UNIT, LEGACY_UNIT);
                org.joml.Matrix4f localGrip = new org.joml.Matrix4f(inverseFrame).mul(g.m_85850_().m_252922_());
                // Crossbows take their arm and weapon frames from crossbow handling sampling,
                // which also yields fully resolved arm matrices and the carried-arrow offset.
                // Other weapons use the handling transition, which yields the solved rig that the
                // pilot model and attachments use.
                if (crossbow) {
                    var frame = ClientCrossbowHandling.sample(stack, partialTick, localWeapon, mountedSupport, localGrip);
                    // Resolved arm matrices are mapped back to world space by the entry frame and
                    // extended by the profile's inspectionArmExtension data. When they are set,
                    // the arm renderers use them instead of the profile arm correction.
                    resolvedSupport = ResolvedWeaponArm.extend(
                            new org.joml.Matrix4f(initialFrame).mul(frame.support()),
                            presentation.data().getAsJsonObject("inspectionArmExtension"));
                    resolvedGrip = ResolvedWeaponArm.extend(
                            new org.joml.Matrix4f(initialFrame).mul(frame.grip()),
                            presentation.data().getAsJsonObject("inspectionArmExtension"));
                    carriedArrowDelta = CrossbowHandPose.carriedArrowDelta(
                            ClientCrossbowHandling.HANDS, frame.weapon(), frame.grip());
                    gripCorrection = WeaponAttachmentPresentation.supportCorrection(
                            initialFrame, frame.gripDelta(), new org.joml.Matrix4f(), frame.weaponDelta());
                    supportCorrection = WeaponAttachmentPresentation.supportCorrection(
                            initialFrame, frame.supportDelta(), moduleDelta, frame.weaponDelta());
                    // The weapon delta is conjugated by the entry frame (frame × delta × frame⁻¹)
                    // and premultiplied. It therefore moves everything drawn afterwards in
                    // viewmodel-local terms: both arms, the clock, the weapon and its attachments.
                    LegacyWeaponPose.premultiply(poseStack, new org.joml.Matrix4f(initialFrame)
                            .mul(frame.weaponDelta()).mul(new org.joml.Matrix4f(initialFrame).invert()));
                } else {
                    var transition = ClientWeaponHandling.transition(stack, handling, localWeapon,
                            mountedSupport, localGrip);
                    gripCorrection = WeaponAttachmentPresentation.supportCorrection(
                            initialFrame, transition.gripDelta(), new org.joml.Matrix4f(), transition.weaponDelta());
                    solved = transition.solved();
                    supportCorrection = WeaponAttachmentPresentation.supportCorrection(
                            initialFrame, transition.supportDelta(), moduleDelta, transition.weaponDelta());
                    LegacyWeaponPose.premultiply(poseStack, new org.joml.Matrix4f(initialFrame)
                            .mul(transition.weaponDelta()).mul(new org.joml.Matrix4f(initialFrame).invert()));
                }
            }
        }
        renderLegacyGripArm(poseStack, bufferSource, packedLight, entry.transform, gripCorrection,
                resolvedGrip, stack);
        // The support arm is left out while WeaponHands.supportBusy reports the support hand busy.
        if (!WeaponHands.supportBusy(Minecraft.m_91087_().f_91074_)) {
            renderLegacySupportArm(poseStack, bufferSource, packedLight, entry.transform,
                    supportCorrection, resolvedSupport, stack);
        }
        // The clock is placed from the right arm, so it is drawn before the weapon model pose is
        // applied.
        renderLegacyFirstPersonClock(poseStack, bufferSource, packedLight);
        LegacyWeaponPose.applyLegacyWeaponModelPose(poseStack, entry.transform);
        // Captures the weapon model matrix for the customization screen after all motion and
        // before any drawing.
        ClientWeaponCustomization.capture(entry.item, poseStack.m_85850_().m_252922_());
        if (presentation != null) {
            WeaponViewmodelDiagnostics.weaponMatrix(poseStack.m_85850_().m_252922_(), presentation);
            WeaponLiveRegression.frame(stack, poseStack.m_85850_().m_252922_(), presentation);
        }
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(entry.texture));
        // Same dispatch as the item path, but it passes the handling pose, solved rig and entry
        // frame so the pilot model treats this as first person.
        if (WeaponMagazineState.enabled(stack)) {
            renderPilotModel(stack, entry, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, handling, solved, initialFrame);
        } else if (BreakActionWeaponMechanics.supports(stack)) {
            BreakActionWeaponRenderer.render(stack, entry.root, entry.texture, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, true);
        } else if (CrossbowWeaponMechanics.supports(stack)) {
            CrossbowWeaponRenderer.render(stack, entry.root, poseStack, buffer, packedLight, OverlayTexture.f_118083_, true, partialTick, carriedArrowDelta);
        } else {
            entry.root.m_104301_(poseStack, buffer, packedLight, OverlayTexture.f_118083_);
        }
        // Attachments receive the solved rig, so those parented to an assembly follow its motion.
        renderAttachments(stack, entry, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, solved);
        // Flash, smoke and casings are drawn only for profiled weapons that are not crossbows; the
        // flash also receives the entry frame.
        if (presentation != null && !crossbow) {
            WeaponFlashRenderer.render(stack, poseStack, initialFrame, bufferSource);
            WeaponSmokeRenderer.render(stack, poseStack, bufferSource);
            WeaponCasingRenderer.render(stack, poseStack, bufferSource, packedLight);
        }
        poseStack.m_85849_();
        return true;
    }

    /**
     * Rebuilds all baked data. Caches are cleared first so nothing keyed to old models is reused.
     * The player, slim player and clock models are baked next, then the weapon and attachment maps
     * are filled, and the warm-up calls run last, once the maps exist.
     */
    private void reloadEntries() {
        LegacyWeaponPose.clearEquipmentRigs();
        LegacyJsonModel.clearWeaponPartCache();
        WeaponMagazinePresentation.clearSources();
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        this.playerModel = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
        this.slimPlayerModel = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
        this.clockModel = models.m_171103_(LegacyItemModelLayers.layer("clock"));
        this.sleeveRenderer = new LegacyFirstPersonSleeveRenderer();
        // Keyed by the registered item looked up by catalog name. Two catalog entries for the same
        // item make toMap throw, and every name must resolve through item().
        this.entries = LegacyWeaponCatalog.entries().stream()
                .collect(Collectors.toMap(entry -> item(entry.item()), entry -> new Entry(
                        entry.item(),
                        models.m_171103_(entry.layer()),
                        entry.texture(),
                        entry.transform()
                )));
        // Every model name listed by an attachment entry gets its own baked mesh; a name listed by
        // two entries keeps the later one.
        this.attachmentEntries = new HashMap<>();
        for (LegacyWeaponAttachmentCatalog.Entry entry : LegacyWeaponAttachmentCatalog.entries()) {
            for (String model : entry.models()) {
                this.attachmentEntries.put(model, new AttachmentEntry(
                        models.m_171103_(LegacyWeaponModelLayers.attachmentLayer(model)),
                        entry.texture(),
                        entry
                ));
            }
        }
        ClientWeaponMotion.warmUp();
        ClientWeaponHandling.warmUp();
        WeaponMagazinePresentation.warmUp();
    }

    /**
     * Starts from identity, multiplies in the source pose, then copies the normal matrix
     * separately because the multiply call only updates the pose matrix. The copy lets arm and
     * weapon frames be measured without pushing onto the live stack.
     */
    private static PoseStack copyPose(PoseStack pose) {
        PoseStack copy = new PoseStack();
        copy.m_252931_(pose.m_85850_().m_252922_());
        copy.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
        return copy;
    }

    /**
     * Draws a magazine-aware weapon in passes: the body with bolt parts hidden, the body
     * assemblies with optic-cover parts hidden, the bolt parts on their own transform, the
     * magazine, and then the remaining assemblies. A non-null initial frame marks first person; a
     * null handling pose or solved rig is replaced by defaults.
     */
    private void renderPilotModel(ItemStack stack, Entry entry, PoseStack pose,
                                  MultiBufferSource buffers, int light, int overlay,
                                  WeaponHandlingRig.Pose handling, WeaponHandlingRig.Result solved,
                                  org.joml.Matrix4f initialFrame) {
        // Break-action weapons have their own renderer, which is told it is in first person when
        // an initial frame is present.
        if (BreakActionWeaponMechanics.supports(stack)) {
            BreakActionWeaponRenderer.render(stack, entry.root, entry.texture, pose, buffers, light, overlay,
                    initialFrame != null, solved, initialFrame);
            return;
        }
        entry.root.m_171324_("body");
        // Bolt parts are hidden for the body pass and drawn separately so they can move with bolt
        // travel.
        var names = ClientWeaponHandling.boltParts(entry.item);
        VertexConsumer bodyBuffer = buffers.m_6299_(RenderType.m_110452_(entry.texture));
        WeaponPresentationProfile assemblyProfile = WeaponPresentationProfile.forItem(entry.item);
        com.google.gson.JsonObject assemblyRig = assemblyProfile == null ? null
                : assemblyProfile.handlingData().getAsJsonObject("rig");
        // hideBody records the visibility it changes so restore can put it back. The try/finally
        // restores both assembly and bolt visibility even if rendering throws, leaving the cached
        // model parts intact for the next draw.
        var assemblyVisibility = WeaponAssemblyRenderer.hideBody(entry.root, assemblyRig);
        try {
            names.forEach(name -> LegacyJsonModel.weaponPart(entry.root, name).f_104207_ = false);
            WeaponPresentationProfile profile = WeaponPresentationProfile.forItem(entry.item);
            WeaponRestMechanisms.render(entry.root, profile == null ? null : profile.data(),
                    pose, bodyBuffer, light, overlay);
        } finally {
            names.forEach(name -> LegacyJsonModel.weaponPart(entry.root, name).f_104207_ = true);
            WeaponAssemblyRenderer.restore(assemblyVisibility);
        }
        // When the Sight1 attachment appears in the profile's opticCoverHiddenParts sights list,
        // each listed part is hidden. Its previous visibility is remembered in insertion order for
        // restoring.
        java.util.Map<ModelPart, Boolean> opticVisibility = new java.util.LinkedHashMap<>();
        com.google.gson.JsonObject opticParts = assemblyProfile == null ? null
                : assemblyProfile.data().getAsJsonObject("opticCoverHiddenParts");
        String optic = WeaponAttachmentCatalog.attachments(stack).getOrDefault("Sight1", "");
        if (opticParts != null && java.util.stream.StreamSupport.stream(
                opticParts.getAsJsonArray("sights").spliterator(), false)
                .anyMatch(v -> v.getAsString().equals(optic))) {
            for (com.google.gson.JsonElement name : opticParts.getAsJsonArray("parts")) {
                ModelPart part = LegacyJsonModel.weaponPart(entry.root, name.getAsString());
                opticVisibility.put(part, part.f_104207_);
                part.f_104207_ = false;
            }
        }
        // Without a solved rig, profiles with the hammer pose enabled still get a rig result. It
        // uses identity matrices for the frames and assembly transforms from the equipment rig,
        // posed from the equipment pose outside first person or from the handling pose at partial
        // 0 in first person.
        WeaponHandlingRig.Result bodyAssemblies = solved;
        if (bodyAssemblies == null && assemblyProfile != null
                && com.torvatia.lastdays.animation.WeaponHammerPose.enabled(assemblyProfile.handlingData())) {
            WeaponHandlingRig rig = LegacyWeaponPose.equipmentRig(entry.item, assemblyProfile);
            WeaponHandlingRig.Pose hammerPose = initialFrame == null
                    ? LegacyWeaponPose.equipmentPose(stack) : ClientWeaponHandling.pose(stack, 0F);
            bodyAssemblies = new WeaponHandlingRig.Result(new org.joml.Matrix4f(),
                    new org.joml.Matrix4f(), new org.joml.Matrix4f(), new org.joml.Matrix4f(),
                    rig.assemblies(hammerPose, new org.joml.Matrix4f(), new org.joml.Matrix4f()));
        }
        // The true flag marks the body pass; optic-cover parts are restored in the finally block
        // whether or not drawing succeeds.
        try {
            WeaponAssemblyRenderer.render(entry.root, assemblyRig, bodyAssemblies, true,
                    pose, bodyBuffer, light, overlay);
        } finally {
            WeaponAssemblyRenderer.restore(opticVisibility);
        }
        pose.m_85836_();
        // Bolt travel comes from the handling pose, otherwise from first-person motion, otherwise
        // 0 for draws outside first person.
        float boltTravel = handling != null ? handling.bolt()
                : initialFrame != null ? ClientWeaponMotion.boltTravel() : 0F;
        // With a solved rig and a boltTurn rig entry, the pose is replaced outright. Multiplying
        // by current⁻¹ × wanted leaves exactly entry frame × solved bolt, scaled by 16 back into
        // model pixel units.
        if (solved != null && assemblyRig != null && assemblyRig.has("boltTurn")) {
            org.joml.Matrix4f wanted = new org.joml.Matrix4f(initialFrame)
                    .mul(solved.bolt()).scale(16F);
            LegacyWeaponPose.applyMatrix(pose, new org.joml.Matrix4f(
                    pose.m_85850_().m_252922_()).invert().mul(wanted));
        } else {
            // Otherwise the bolt transform is wrapped as (1/16) × bolt × 16, so a transform
            // written in block units is applied to geometry in pixel units.
            LegacyWeaponPose.applyMatrix(pose, new org.joml.Matrix4f().scaling(LEGACY_UNIT)
                    .mul(ClientWeaponHandling.boltTransform(entry.item, boltTravel)).scale(16F));
        }
        for (String name : names) {
            LegacyJsonModel.weaponPart(entry.root, name).m_104301_(pose, bodyBuffer, light, overlay);
        }
        pose.m_85849_();

        // First person asks handling which magazine to show for the current pose; other draws use
        // the installed magazine.
        ItemStack magazine = initialFrame == null
                ? WeaponMagazineState.installed(stack) : ClientWeaponHandling.magazine(stack, handling);
        // An empty or unregistered magazine returns here, which also skips the final non-body
        // assembly pass.
        if (magazine.m_41619_()) {
            return;
        }
        ResourceLocation magazineKey = ForgeRegistries.ITEMS.getKey(magazine.m_41720_());
        if (magazineKey == null) {
            return;
        }
        var magazineSource = com.torvatia.lastdays.client.render.WeaponMagazinePresentation
                .source(magazineKey.m_135815_(), entry.item);
        pose.m_85836_();
        // With a solved rig, the magazine is placed absolutely in the same way as the turned bolt.
        if (solved != null) {
            org.joml.Matrix4f wanted = new org.joml.Matrix4f(initialFrame)
                    .mul(solved.magazine()).scale(16F);
            LegacyWeaponPose.applyMatrix(pose, new org.joml.Matrix4f(
                    pose.m_85850_().m_252922_()).invert().mul(wanted));
        }
        // A per-magazine, per-weapon offset is applied last, and then the magazine's own mesh is
        // drawn with its own texture.
        com.torvatia.lastdays.client.render.WeaponMagazinePresentation
                .applyWeaponPose(pose, magazineKey.m_135815_(), entry.item);
        magazineSource.mesh().m_104301_(pose, buffers.m_6299_(RenderType.m_110452_(magazineSource.texture())),
                light, overlay);
        pose.m_85849_();
        // Second assembly pass, with the false flag and only the solved rig, not the hammer
        // fallback result.
        WeaponAssemblyRenderer.render(entry.root, assemblyRig, solved, false, pose, bodyBuffer, light, overlay);
    }

    /**
     * Places the model for a display context, starting at the block centre. Third-person hands are
     * delegated wholesale and return early, skipping the shared tail. Every other context applies
     * its own rotation and scale, then the catalog's improve rotation and translation, and finally
     * the 1/16 scale so model pixels map to block units.
     */
    private static void applyDisplayTransform(PoseStack poseStack, ItemDisplayContext displayContext, LegacyWeaponCatalog.Transform transform) {
        poseStack.m_252880_(0.5F, 0.5F, 0.5F);
        if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            LegacyWeaponThirdPersonPose.apply(poseStack, displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND, transform);
            return;
        } else if (displayContext == ItemDisplayContext.GUI) {
            // Inventory view: 22.5 degrees about X, then 225 about Y, then the catalog scale.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(22.5F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(225.0F));
            poseStack.m_85841_(transform.scale(), transform.scale(), transform.scale());
        } else if (displayContext.m_269069_()) {
            rotate(poseStack, transform.firstPersonRotation());
            translate(poseStack, transform.firstPersonTranslation(), 1.0F);
            poseStack.m_85841_(transform.scale(), transform.scale(), transform.scale());
        } else if (displayContext == ItemDisplayContext.GROUND) {
            translate(poseStack, transform.entityTranslation(), LEGACY_UNIT);
            // Ground items use 0.55 of the entity scale, so 1.0 becomes 0.55.
            poseStack.m_85841_(transform.entityScale() * 0.55F, transform.entityScale() * 0.55F, transform.entityScale() * 0.55F);
        } else if (displayContext == ItemDisplayContext.FIXED) {
            // Framed items turn 225 degrees about Y and use 0.75 of the equipped scale.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(225.0F));
            poseStack.m_85841_(transform.equippedScale() * 0.75F, transform.equippedScale() * 0.75F, transform.equippedScale() * 0.75F);
        } else {
            // Remaining contexts, such as head and none, use the equipped translation in pixels
            // and the equipped scale.
            translate(poseStack, transform.equippedTranslation(), LEGACY_UNIT);
            poseStack.m_85841_(transform.equippedScale(), transform.equippedScale(), transform.equippedScale());
        }
        rotate(poseStack, transform.improveRotation());
        translate(poseStack, transform.improveTranslation(), LEGACY_UNIT);
        poseStack.m_85841_(LEGACY_UNIT, LEGACY_UNIT, LEGACY_UNIT);
    }

    /**
     * Applies the legacy first-person base driven by the Sight1 attachment and the aim progress at
     * the given partial tick; the item path passes 1.
     */
    private static void applyLegacyFirstPersonBase(PoseStack poseStack, ItemStack stack, Entry entry, float partialTick) {
        LegacyWeaponPose.applyLegacyFirstPersonBase(poseStack, entry.item,
                WeaponAttachmentCatalog.attachments(stack).getOrDefault("Sight1", ""),
                entry.transform, ClientWeaponVisuals.aimProgress(partialTick));
    }

    /**
     * Overload for paths that have no solved rig.
     */
    private void renderAttachments(ItemStack stack, Entry weaponEntry, PoseStack poseStack,
                                   MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        renderAttachments(stack, weaponEntry, poseStack, bufferSource, packedLight, packedOverlay, null);
    }

    /**
     * Draws every attachment on the stack under the current weapon pose. Codes with no catalog
     * entry, no baked model for this weapon, or no transform for this weapon are skipped silently.
     * Each attachment gets its own push and pop, so transforms do not accumulate between
     * attachments.
     */
    private void renderAttachments(ItemStack stack, Entry weaponEntry, PoseStack poseStack,
                                   MultiBufferSource bufferSource, int packedLight, int packedOverlay,
                                   WeaponHandlingRig.Result solved) {
        Map<String, String> attachments = WeaponAttachmentCatalog.attachments(stack);
        if (attachments.isEmpty()) {
            return;
        }
        for (String code : attachments.values()) {
            LegacyWeaponAttachmentCatalog.Entry catalog = LegacyWeaponAttachmentCatalog.byCode(code);
            AttachmentEntry attachment = catalog == null ? null
                    : attachmentEntries.get(catalog.modelFor(weaponEntry.item));
            if (attachment == null) {
                continue;
            }
            LegacyWeaponAttachmentCatalog.Transform transform = attachment.catalog.transform(weaponEntry.item);
            if (transform == null) {
                continue;
            }
            // The crossbow handgrip adapter is drawn with the weapon's texture in the weapon's
            // pose, outside the attachment's push and before the handgrip itself.
            if (weaponEntry.item.equals("weapon_crossbow") && code.equals("HANDGRIP")) {
                CrossbowWeaponRenderer.renderHandgripAdapter(poseStack,
                        bufferSource.m_6299_(RenderType.m_110452_(weaponEntry.texture)),
                        packedLight, packedOverlay);
            }
            poseStack.m_85836_();
            // An attachment with a parent assembly first follows that assembly in the solved rig,
            // then applies its own placement.
            if (!transform.parentAssembly().isEmpty()) {
                WeaponAssemblyRenderer.apply(poseStack, solved, transform.parentAssembly());
            }
            WeaponAttachmentPresentation.apply(poseStack, transform);
            VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(attachment.texture));
            attachment.root.m_171324_("body").m_104301_(poseStack, buffer, packedLight, packedOverlay);
            // The laser beam is drawn only when the stack's tag has laser set true. It is scaled
            // by the transform's beam scale after the body is drawn and reuses the attachment
            // buffer.
            if ("LASER".equals(code) && laserEnabled(stack)) {
                poseStack.m_85841_(transform.beamScale().x(), transform.beamScale().y(), transform.beamScale().z());
                attachment.root.m_171324_("beam").m_104301_(poseStack, buffer, packedLight, packedOverlay);
            }
            poseStack.m_85849_();
        }
    }

    /**
     * The support arm is the left model arm with the left sleeve. A supplied correction is
     * premultiplied, so it applies on the world side of the current pose rather than inside it. A
     * null player draws nothing.
     */
    private void renderLegacySupportArm(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                        LegacyWeaponCatalog.Transform transform, org.joml.Matrix4f correction,
                                        org.joml.Matrix4f resolved, ItemStack renderedStack) {
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer player = minecraft.f_91074_;
        PlayerModel<AbstractClientPlayer> model = playerModel(player);
        if (model == null) {
            return;
        }

        poseStack.m_85836_();
        if (correction != null) LegacyWeaponPose.premultiply(poseStack, correction);
        LegacyWeaponPose.applyLegacySupportArmPose(poseStack, transform);
        renderPlayerArm(poseStack, bufferSource, packedLight, player, model, model.f_102812_, model.f_103374_, resolved, renderedStack);
        sleeveRenderer.renderLeftArm(model.f_102812_, model.f_103374_, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * The clock is attached to the right model arm; without a player no clock is drawn.
     */
    private void renderLegacyFirstPersonClock(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer player = minecraft.f_91074_;
        PlayerModel<AbstractClientPlayer> model = playerModel(player);
        if (model == null) {
            return;
        }
        renderFirstPersonClock(poseStack, bufferSource, packedLight, player, model.f_102811_);
    }

    /**
     * Drawn only when the player's clock accessory is non-empty. Offsets and a 180-degree Y turn
     * move it to the wrist, and the arm's fixed legacy rest frame is applied. The model is then
     * shifted, scaled to 0.825, and the time text is drawn on it.
     */
    private void renderFirstPersonClock(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                        AbstractClientPlayer player, ModelPart arm) {
        if (ClientPlayerData.accessory(player, ClientPlayerData.ACCESSORY_CLOCK).m_41619_()) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_252880_(-0.63F, -0.2F, 0.025F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180F));
        translateLegacyClockArm(arm, poseStack);
        poseStack.m_252880_(-0.25F, 0F, 0F);
        poseStack.m_85841_(0.825F, 0.825F, 0.825F);
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(CLOCK_TEXTURE));
        clockModel.m_104301_(poseStack, buffer, packedLight, OverlayTexture.f_118083_);
        renderClockText(poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Applies the arm frame for a fixed offset (-5, 2, 0) with no rotation, then restores all six
     * fields. The clock thus ignores the arm's current pose, and the shared model is left as it
     * was found.
     */
    private static void translateLegacyClockArm(ModelPart arm, PoseStack poseStack) {
        float oldX = arm.f_104200_;
        float oldY = arm.f_104201_;
        float oldZ = arm.f_104202_;
        float oldXRot = arm.f_104203_;
        float oldYRot = arm.f_104204_;
        float oldZRot = arm.f_104205_;

        arm.f_104200_ = -5.0F;
        arm.f_104201_ = 2.0F;
        arm.f_104202_ = 0.0F;
        arm.f_104203_ = 0.0F;
        arm.f_104204_ = 0.0F;
        arm.f_104205_ = 0.0F;
        arm.m_104299_(poseStack);
        arm.f_104200_ = oldX;
        arm.f_104201_ = oldY;
        arm.f_104202_ = oldZ;
        arm.f_104203_ = oldXRot;
        arm.f_104204_ = oldYRot;
        arm.f_104205_ = oldZRot;
    }

    /**
     * Draws nothing without a loaded level. The translate puts the text on the clock face and the
     * 0.004 scale shrinks font pixels to fit; the text is drawn without shadow in normal mode.
     */
    private static void renderClockText(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_252880_(0.435F, 0.675F, -0.213F);
        poseStack.m_85841_(0.004F, 0.004F, 0.004F);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Minecraft.m_91087_().f_91062_.m_271703_(clockText(level), 0.0F, 0.0F, CLOCK_TEXT_COLOR,
                false, matrix, bufferSource, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Formats day time as a 24-hour HH:MM reading shifted by 8000 ticks. Day time 0 shows 08:00,
     * and 17500 gives 25500 % 24000 = 1500, shown as 01:30.
     */
    private static String clockText(Level level) {
        long shiftedTime = (level.m_46468_() + 8000L) % 24000L;
        long hours = shiftedTime / 1000L;
        // Minutes split each 1000-tick hour into 60 parts, giving 0 to 59. Time 1000 gives 0, so
        // the clock reads "09:00".
        long minutes = (shiftedTime % 1000L) * 60L / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d", hours, minutes);
    }

    /**
     * The grip arm is the right model arm with the right sleeve, placed the same way as the
     * support arm.
     */
    private void renderLegacyGripArm(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                     LegacyWeaponCatalog.Transform transform, org.joml.Matrix4f correction,
                                     org.joml.Matrix4f resolved, ItemStack renderedStack) {
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer player = minecraft.f_91074_;
        PlayerModel<AbstractClientPlayer> model = playerModel(player);
        if (model == null) {
            return;
        }

        poseStack.m_85836_();
        if (correction != null) LegacyWeaponPose.premultiply(poseStack, correction);
        LegacyWeaponPose.applyLegacyGripArmPose(poseStack, transform);
        renderPlayerArm(poseStack, bufferSource, packedLight, player, model, model.f_102811_, model.f_103375_, resolved, renderedStack);
        sleeveRenderer.renderRightArm(model.f_102811_, model.f_103375_, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Returns null for a null player, which every arm and clock path treats as draw nothing;
     * otherwise returns the slim or wide model according to the survivor skin.
     */
    @SuppressWarnings("unchecked")
    private PlayerModel<AbstractClientPlayer> playerModel(AbstractClientPlayer player) {
        if (player == null) {
            return null;
        }
        return SurvivorSkin.slim(player) ? slimPlayerModel : playerModel;
    }

    /**
     * Poses and draws one arm and its sleeve. A resolved matrix overrides any profile correction.
     * Otherwise a profiled weapon's correction is conjugated by the arm's own frame so it works in
     * arm-local axes. The left-arm flag comes from comparing the part with the model's left arm.
     */
    private static void renderPlayerArm(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                        AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                        ModelPart arm, ModelPart sleeve,
                                        org.joml.Matrix4f resolved, ItemStack renderedStack) {
        // Animation setup with all-zero inputs, plus zeroed pitch on the arm and sleeve, gives a
        // still arm and clears any pose left in the shared model.
        model.m_6973_(player, 0F, 0F, 0F, 0F, 0F);
        arm.f_104203_ = 0F;
        sleeve.f_104203_ = 0F;
        if (resolved != null) {
            ResolvedWeaponArm.apply(poseStack, arm, resolved);
        } else if (renderedStack.m_41720_() instanceof WeaponItem weapon) {
            WeaponPresentationProfile presentation = WeaponPresentationProfile.forItem(weapon.itemId());
            if (presentation != null) {
                PoseStack local = new PoseStack();
                arm.m_104299_(local);
                org.joml.Matrix4f frame = new org.joml.Matrix4f(local.m_85850_().m_252922_());
                org.joml.Matrix4f correction = new org.joml.Matrix4f(frame)
                        .mul(presentation.armLocalCorrection(arm == model.f_102812_,
                                new org.joml.Matrix4f(poseStack.m_85850_().m_252922_()).mul(frame)))
                        .mul(new org.joml.Matrix4f(frame).invert());
                LegacyWeaponPose.applyMatrix(poseStack, correction);
            }
        }
        // When live regression is on, the arm's final world matrix is measured on a copy so the
        // live stack is untouched.
        if (com.torvatia.lastdays.client.render.WeaponLiveRegression.enabled()) {
            PoseStack measured = copyPose(poseStack);
            arm.m_104299_(measured);
            com.torvatia.lastdays.client.render.WeaponLiveRegression.arm(
                    renderedStack, arm == model.f_102812_, measured.m_85850_().m_252922_());
        }
        sleeve.m_104315_(arm);
        // Sleeve visibility follows the matching left or right sleeve skin setting.
        sleeve.f_104207_ = player.m_36170_(arm == model.f_102812_ ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE);

        VertexConsumer baseBuffer = bufferSource.m_6299_(RenderType.m_110446_(SurvivorSkin.texture(player)));
        arm.m_104301_(poseStack, baseBuffer, packedLight, OverlayTexture.f_118083_);

        VertexConsumer sleeveBuffer = bufferSource.m_6299_(RenderType.m_110473_(SurvivorSkin.texture(player)));
        sleeve.m_104301_(poseStack, sleeveBuffer, packedLight, OverlayTexture.f_118083_);
    }

    /**
     * Applies degrees about X, then Y, then Z, skipping zero components. The order matters because
     * reordering changes the result for combined angles.
     */
    private static void rotate(PoseStack poseStack, LegacyWeaponCatalog.Vec3f rotation) {
        if (rotation.x() != 0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x()));
        }
        if (rotation.y() != 0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y()));
        }
        if (rotation.z() != 0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z()));
        }
    }

    /**
     * Same as rotate but multiplies each angle by scale; for example, (90, 0, 0) at 0.5 turns 45
     * degrees about X.
     */
    private static void rotateScaled(PoseStack poseStack, LegacyWeaponCatalog.Vec3f rotation, float scale) {
        if (rotation.x() != 0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x() * scale));
        }
        if (rotation.y() != 0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y() * scale));
        }
        if (rotation.z() != 0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z() * scale));
        }
    }

    /**
     * Component-wise scaled translation; with LEGACY_UNIT, (8, 0, 16) moves (0.5, 0, 1).
     */
    private static void translate(PoseStack poseStack, LegacyWeaponCatalog.Vec3f translation, float scale) {
        poseStack.m_252880_(translation.x() * scale, translation.y() * scale, translation.z() * scale);
    }

    /**
     * Same arithmetic as translate, with the factor named as progress; 0.5 moves half the vector.
     */
    private static void translateScaled(PoseStack poseStack, LegacyWeaponCatalog.Vec3f translation, float progress) {
        poseStack.m_252880_(translation.x() * progress, translation.y() * progress, translation.z() * progress);
    }

    /**
     * Linear blend from 1 at progress 0 to legacyScale at progress 1; legacyScale 0.8 at progress
     * 0.5 gives 0.9.
     */
    private static float blendedScale(float legacyScale, float normalProgress) {
        return 1.0F + (legacyScale - 1.0F) * normalProgress;
    }

    /**
     * False when the stack has no tag; otherwise the tag's laser boolean.
     */
    private static boolean laserEnabled(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("laser");
    }

    /**
     * Resolves a catalog name through the item registry map; every name looked up is expected to
     * be registered.
     */
    private static Item item(String name) {
        return LDItems.ITEMS_BY_NAME.get(name).get();
    }

    /**
     * Baked weapon: catalog item name, root model part, texture and catalog transform.
     */
    private record Entry(String item, ModelPart root, ResourceLocation texture, LegacyWeaponCatalog.Transform transform) {
    }

    /**
     * Baked attachment mesh with its texture and the catalog entry that supplies per-weapon
     * transforms.
     */
    private record AttachmentEntry(ModelPart root, ResourceLocation texture, LegacyWeaponAttachmentCatalog.Entry catalog) {
    }

}
