/*
 * Keeps the client-side look of weapons in static fields: fire kick, hit marker and aim progress
 * are stepped once per tick, and the previous value is kept so render calls can interpolate with
 * partialTick. handleShot turns a ShotVisualPacket into a local kick and muzzle particles, and
 * handleHitMarker starts the marker fade. renderWeaponCrosshair draws either a sight overlay or a
 * crosshair sized by spread, plus a compact ammo and action readout. While a WeaponItem is aimed,
 * tick scales mouse sensitivity by sight type; the original value sits in baseSensitivity until
 * restoreMouseSensitivity or reset puts it back.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.animation.BreakActionState;
import com.torvatia.lastdays.animation.WeaponAimTransition;
import com.torvatia.lastdays.client.render.ClientWeaponHandling;
import com.torvatia.lastdays.client.render.ClientWeaponMotion;
import com.torvatia.lastdays.client.render.LegacyWeaponItemRenderer;
import com.torvatia.lastdays.client.render.WeaponLiveRegression;
import com.torvatia.lastdays.client.render.WeaponScopePresentation;
import com.torvatia.lastdays.client.render.WeaponScopeRenderer;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponAccuracy;
import com.torvatia.lastdays.combat.WeaponHands;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.network.ShotVisualPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ClientWeaponVisuals {
    private static final ResourceLocation HIT_MARKER_TEXTURE = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/gui_crosshair_1.png");
    private static final ResourceLocation CROSSHAIR_TEXTURE = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/gui_crosshair_0.png");
    private static final ResourceLocation SIGHT_PSO = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/sights/sight_pso.png");
    private static final ResourceLocation SIGHT_ACOG = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/sights/sight_acog.png");
    private static final ResourceLocation SIGHT_1P70 = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/sights/sight_1p70.png");
    private static final ResourceLocation SIGHT_USP1 = ResourceLocation.fromNamespaceAndPath("lastdays", "textures/gui/sights/sight_usp1.png");
    /**
     * Square source size shared by the crosshair and hit-marker textures; it serves as both the
     * region size and the full texture size in every blit here.
     */
    private static final int HIT_MARKER_SIZE = 65;
    /**
     * Set to 1 by a local shot and lowered by 0.18 per tick, so it reaches 0 on the sixth tick (1
     * - 5*0.18 = 0.1, then clamped to 0).
     */
    private static float fireKick;
    private static float previousFireKick;
    /**
     * Starts at 1 for a headshot and 0.75 otherwise, and fades by 0.10 per tick: ten ticks for a
     * headshot, eight for a body hit.
     */
    private static float hitMarker;
    private static float previousHitMarker;
    /**
     * Tick-stepped aim value read by scopedFovModifier and updateMouseSensitivity; it is separate
     * from aimProgress(), which samples AIM_TRANSITION against wall-clock time.
     */
    private static float aimProgress;
    private static final WeaponAimTransition AIM_TRANSITION = new WeaponAimTransition();
    private static float previousAimProgress;
    /**
     * Raw aim request from setAiming; isAiming further gates it on the held stack not being busy.
     */
    private static boolean aiming;
    /**
     * Null means sensitivity is untouched; non-null holds the user's value while an aim multiplier
     * is applied.
     */
    private static Double baseSensitivity;
    private ClientWeaponVisuals() {}
    public static void tick() {
        if (!ClientWeaponMotion.active()) {
            ClientWeaponMotion.reset();
        }
        // Previous values are captured before stepping so lerp can blend between the last tick and
        // this one.
        previousFireKick = fireKick;
        previousHitMarker = hitMarker;
        previousAimProgress = aimProgress;
        fireKick = Math.max(0, fireKick - 0.18F);
        hitMarker = Math.max(0, hitMarker - 0.10F);
        if (isAiming()) {
            // Rises 0.18 per tick (full after six ticks) and falls 0.22 per tick (zero after
            // five), so releasing aim is slightly faster than entering it.
            aimProgress = Math.min(1, aimProgress + 0.18F);
        } else {
            aimProgress = Math.max(0, aimProgress - 0.22F);
        }
        // Motion and sensitivity both run after aimProgress is stepped, so they see this tick's
        // value.
        ClientWeaponMotion.tick(aimProgress);
        updateMouseSensitivity();
    }
    /**
     * Drops the packet when there is no level, the shooter id is unknown, the entity is not
     * living, or its held stack in the packet's hand fails matchesHeld; otherwise the local player
     * gets the kick and motion, and every shooter except crossbows gets muzzle particles.
     */
    public static void handleShot(ShotVisualPacket packet) {
        int shooterId = packet.shooterId();
        boolean silenced = packet.silenced();
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        Entity entity = level.m_6815_(shooterId);
        if (entity == null) {
            return;
        }
        // Local means the shooter's entity id equals the local player's id.
        boolean local = minecraft.f_91074_ != null && entity.m_19879_() == minecraft.f_91074_.m_19879_();
        if (!(entity instanceof LivingEntity living) || !packet.matchesHeld(living.m_21120_(packet.hand()), local)) {
            return;
        }
        if (local) {
            fireKick = 1f;
            // Akimbo shots go to the legacy renderer's one-handed recoil with the weapon id,
            // instead of the two-handed ClientWeaponMotion kick.
            if (WeaponHands.akimbo(minecraft.f_91074_)) {
                LegacyWeaponItemRenderer.oneHandedShot(packet.weaponId());
            } else {
                ClientWeaponMotion.shot(aimProgress(), silenced);
            }
            WeaponLiveRegression.shot();
        }
        // Crossbow shots still kick the local view but never spawn particles.
        if (packet.itemId().m_135815_().equals("weapon_crossbow")) return;
        // Particles are skipped only for a local, non-akimbo shot while ClientWeaponMotion is
        // active and the options check passes; remote shooters always get them.
        boolean nativeFlash = local && !WeaponHands.akimbo(minecraft.f_91074_)
                && ClientWeaponMotion.active() && minecraft.f_91066_.m_92176_().m_90612_();
        if (!nativeFlash) spawnMuzzleParticles(level, entity, silenced, true, packet.hand());
    }
    public static void setAiming(boolean aim) {
        aiming = aim;
    }
    public static void handleHitMarker(boolean headshot) {
        hitMarker = headshot ? 1f : 0.75f;
    }
    public static boolean isAiming() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player the request stands; with one, a busy held stack cancels aiming
        // without clearing the stored request.
        return aiming && (player == null || !ClientWeaponHandling.busy(player.m_21205_()));
    }
    public static float aimProgress() {
        Minecraft mc = Minecraft.m_91087_();
        // Passes the current nanoTime, so the result depends on wall-clock time and not on tick
        // count.
        return AIM_TRANSITION.sample(mc.f_91074_, mc.f_91073_, isAiming(), System.nanoTime(), mc.m_91104_());
    }
    /**
     * partialTick is ignored; the time-based sample already changes smoothly between ticks.
     */
    public static float aimProgress(float partialTick) {
        return aimProgress();
    }
    public static void renderWeaponCrosshair(GuiGraphics graphics, int width, int height, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        ItemStack stack = minecraft.f_91074_.m_21205_();
        if (!(stack.m_41720_() instanceof WeaponItem weapon)) {
            return;
        }
        float renderedAim = aimProgress(partialTick);
        // When the sight overlay is drawn, the crosshair is skipped and the hit marker uses the
        // fixed-size centred form.
        if (renderScopeOverlay(graphics, stack, width, height, renderedAim)) {
            if (hitMarker > 0) {
                renderHitMarker(graphics, width, height, partialTick);
            }
            renderPilotStatus(graphics, stack, width, height);
            return;
        }
        // The spread is computed as aimed once rendered aim passes 0.5, so the crosshair shrinks
        // halfway through the transition.
        int size = WeaponAccuracy.crosshairSize(weapon.adjustedSpread(minecraft.f_91074_, renderedAim > 0.5F));
        // Centres the square; for example size 20 on a 320-wide screen gives x = 150.
        int x = width / 2 - size / 2;
        int y = height / 2 - size / 2;
        // The crosshair disappears as soon as aim passes 0.05, but the hit marker can still flash
        // in the same rectangle.
        if (renderedAim <= 0.05F)
            graphics.m_280411_(CROSSHAIR_TEXTURE, x, y, size, size, 0, 0,
                    HIT_MARKER_SIZE, HIT_MARKER_SIZE, HIT_MARKER_SIZE, HIT_MARKER_SIZE);
        float renderedHitMarker = hitMarker(partialTick);
        if (renderedHitMarker > 0) {
            // Alpha comes from the interpolated marker, and the tint is reset to opaque afterwards
            // so later GUI draws are not faded.
            graphics.m_280246_(1f, 1f, 1f, renderedHitMarker);
            graphics.m_280411_(HIT_MARKER_TEXTURE, x, y, size, size, 0, 0,
                    HIT_MARKER_SIZE, HIT_MARKER_SIZE, HIT_MARKER_SIZE, HIT_MARKER_SIZE);
            graphics.m_280246_(1f, 1f, 1f, 1f);
        }
        renderPilotStatus(graphics, stack, width, height);
    }
    /**
     * Builds the ammo text: crossbows show "1 / 1" or "0 / 1" from ArrowLoaded, break actions
     * count LIVE entries in BreakChambers out of 2, and everything else shows magazine rounds plus
     * the chamber flag, such as "30 + 1".
     */
    private static void renderPilotStatus(GuiGraphics graphics, ItemStack stack, int w, int h) {
        if (!WeaponMagazineState.handlesActions(stack)) return;
        CompoundTag state = ClientWeaponHandling.state(stack);
        int rounds = WeaponMagazineState.rounds(WeaponMagazineState.stack(state, "Magazine"));
        boolean breakAction = BreakActionWeaponMechanics.supports(stack);
        int live = 0;
        if (breakAction) for (int chamber : state.m_128465_("BreakChambers")) live += chamber == BreakActionState.LIVE ? 1 : 0;
        boolean crossbow = CrossbowWeaponMechanics.supports(stack);
        String ammo = crossbow
                ? (!WeaponMagazineState.stack(state, "ArrowLoaded").m_41619_() ? "1 / 1" : "0 / 1")
                : (breakAction ? live + " / 2" : rounds + " + " + (state.m_128471_("Chamber") ? 1 : 0));
        String secondAmmo = null;
        // Akimbo adds a second line for the off-hand state above the first and prefixes the main
        // line with "1: ".
        if (WeaponHands.akimbo(Minecraft.m_91087_().f_91074_)) {
            CompoundTag off = ClientWeaponHandling.state(Minecraft.m_91087_().f_91074_.m_21206_());
            int offRounds = WeaponMagazineState.rounds(WeaponMagazineState.stack(off, "Magazine"));
            secondAmmo = "2: " + offRounds + " + " + (off.m_128471_("Chamber") ? 1 : 0);
            ammo = "1: " + ammo;
        }
        int left = 8;
        // Line width is w/2 - 104 clamped to 24..80: w = 427 gives 109, so 80; w = 200 gives -4,
        // so 24.
        int available = Math.max(24, Math.min(80, w / 2 - 104));
        int ammoY = h - 21;
        compactWeaponLine(graphics, ammo, left, ammoY, available, 0xFFE7ECEF);
        if (secondAmmo != null) compactWeaponLine(graphics, secondAmmo, left, ammoY - 12, available, 0xFFE7ECEF);
        String action = state.m_128461_("Action");
        // A non-empty Action string wins; otherwise a jam shows "misfire", and with neither no
        // message line is drawn.
        String key = !action.isEmpty() ? action : state.m_128471_("Jammed") ? "misfire" : "";
        if (!key.isEmpty()) {
            MutableComponent message = Component.m_237115_("hud.lastdays.weapon." + key);
            // The message sits one line above the ammo, or at h - 76 when the akimbo second line
            // already takes that row.
            compactWeaponLine(graphics, message.getString(), left, secondAmmo == null ? ammoY - 12 : h - 76, available,
                    state.m_128471_("Jammed") ? 0xFFE3A076 : 0xFF85C5AD);
        }
    }
    /**
     * Draws one line at 0.85 scale over a translucent backing box sized to the truncated text.
     */
    private static void compactWeaponLine(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        float scale = 0.85F;
        // The limit is divided by scale because the text is later drawn at 0.85 size: maxWidth 80
        // allows 94 unscaled pixels.
        String visible = font.m_92834_(text, (int) (maxWidth / scale));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280509_(-3, -2, font.m_92895_(visible) + 3, font.f_92710_ + 1, 0xA0141B1D);
        graphics.m_280056_(font, visible, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }
    /**
     * Fixed-size variant used under a sight overlay, centred by offsetting 32 from the screen
     * middle.
     */
    public static void renderHitMarker(GuiGraphics graphics, int width, int height, float partialTick) {
        float renderedHitMarker = hitMarker(partialTick);
        if (renderedHitMarker <= 0) {
            return;
        }
        int x = width / 2 - 32;
        int y = height / 2 - 32;
        graphics.m_280246_(1f, 1f, 1f, renderedHitMarker);
        graphics.m_280163_(HIT_MARKER_TEXTURE, x, y, 0, 0, HIT_MARKER_SIZE, HIT_MARKER_SIZE,
                HIT_MARKER_SIZE, HIT_MARKER_SIZE);
        graphics.m_280246_(1f, 1f, 1f, 1f);
    }
    /**
     * Returns 1, meaning no change, until the tick-stepped aimProgress is positive with a
     * WeaponItem held; otherwise WeaponScopePresentation maps sight code and progress to a
     * multiplier.
     */
    public static float scopedFovModifier(ItemStack stack) {
        if (aimProgress <= 0 || !(stack.m_41720_() instanceof WeaponItem)) {
            return 1f;
        }
        return WeaponScopePresentation.fovMultiplier(sightCode(stack), aimProgress);
    }
    /**
     * The one-argument form uses partialTick 1, which is the current tick's kick with no blending.
     */
    public static void applyFireKick(PoseStack poseStack) { applyFireKick(poseStack, 1f); }
    public static void applyFireKick(PoseStack poseStack, float partialTick) {
        float renderedFireKick = lerp(previousFireKick, fireKick, partialTick);
        if (renderedFireKick <= 0) {
            return;
        }
        // At full kick the weapon moves up 0.018 and back 0.055 and tilts -2.25 degrees, all
        // scaled down linearly as the kick fades.
        poseStack.m_252880_(0.0F, 0.018F * renderedFireKick, -0.055F * renderedFireKick);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-2.25F * renderedFireKick));
    }
    public static boolean shouldHideWeaponInScope(ItemStack stack, float partialTick) {
        if (WeaponScopeRenderer.supports(stack)) {
            return WeaponScopeRenderer.shouldHide(stack, aimProgress(partialTick));
        }
        // Uses the same 0.95 threshold and sight check as renderScopeOverlay, so the weapon model
        // hides in the same frames the overlay covers the screen.
        return !ClientWeaponHandling.busy(stack) && scopeTexture(stack) != null && aimProgress(partialTick) >= 0.95F;
    }
    public static void reset() {
        AIM_TRANSITION.reset();
        // Sensitivity is restored here, before the aim fields are zeroed.
        ClientWeaponHandling.reset(); restoreMouseSensitivity();
        ClientWeaponMotion.reset();
        fireKick = 0;
        previousFireKick = 0;
        hitMarker = 0;
        previousHitMarker = 0;
        aimProgress = 0;
        previousAimProgress = 0;
        aiming = false;
    }
    private static void spawnMuzzleParticles(ClientLevel level, Entity entity, boolean silenced, boolean muzzleFlash, InteractionHand hand) {
        Vec3 look = entity.m_20252_(1f).m_82541_();
        // Horizontal vector perpendicular to the look direction, (-z, 0, x), normalised to unit
        // length.
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        int handSign = hand == InteractionHand.OFF_HAND ? -1 : 1;
        // Multiplying hand and arm signs mirrors the offset; for example the off hand of a
        // left-handed entity gives (-1)(-1) = +1, the same side as a right-handed main hand.
        int arm = entity instanceof LivingEntity living && living.m_5737_() == HumanoidArm.LEFT ? -1 : 1;
        // The muzzle point is 0.65 along the look, 0.20 to the side and 0.12 down.
        Vec3 muzzle = entity.m_20299_(1f)
                .m_82549_(look.m_82490_(0.65D))
                .m_82549_(right.m_82490_(handSign * arm * 0.20D))
                .m_82520_(0, -0.12D, 0);
        Vec3 velocity = look.m_82490_(0.03D);
        // Silenced shots drop the flash particle and the second, slower smoke particle, but always
        // keep one particle that drifts with a slight upward bias.
        if (!silenced && muzzleFlash) {
            level.m_7106_(ParticleTypes.f_123744_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        }
        level.m_7106_(ParticleTypes.f_123762_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                velocity.f_82479_, velocity.f_82480_ + 0.01D, velocity.f_82481_);
        if (!silenced) {
            level.m_7106_(ParticleTypes.f_123762_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    velocity.f_82479_ * 0.5D, velocity.f_82480_ + 0.015D, velocity.f_82481_ * 0.5D);
        }
    }
    /**
     * First applies the sight-specific offset, then the per-weapon rotations and translations, all
     * scaled by progress, so progress 0 leaves only the final 0.2 shift; ids not listed get only
     * the sight offset and that shift. Order matters because each step works in the frame left by
     * the previous one.
     */
    public static void applyLegacyAimTransform(PoseStack poseStack, String itemId, String sightCode, float progress) {
        applyLegacySightAimTransform(poseStack, itemId, sightCode, progress);
        switch (itemId) {
            case "weapon_ak74m", "weapon_ak74n", "weapon_akm", "weapon_aks74u" -> {
                rotateAxis(poseStack, -5.0F * progress, 10, -2, 0);
                poseStack.m_252880_(-0.6665F * progress, -0.18F * progress, 0.4F * progress);
            }
            case "weapon_m4a1", "weapon_m4a1_legend" -> {
                rotateAxis(poseStack, -5.0F * progress, 1, 0, 0);
                poseStack.m_252880_(-0.65F * progress, -0.15F * progress, 0.1F * progress);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
                poseStack.m_252880_(0, 0, -0.275F * progress);
            }
            case "weapon_acr" -> {
                rotateAxis(poseStack, -5.0F * progress, 10, 3, 0);
                poseStack.m_252880_(-0.8025F * progress, -0.295F * progress, 0);
                rotateAxis(poseStack, 5.0F * progress, 0, 1.5F, 0);
            }
            case "weapon_an94" -> {
                rotateAxis(poseStack, -5.0F * progress, 1, -1.5F, 0);
                poseStack.m_252880_(-1.155F * progress, -0.25F * progress, 0.07F * progress);
            }
            case "weapon_9a91" -> {
                rotateAxis(poseStack, -5.2F * progress, 0.6F, -1.8F, 0);
                rotateAxis(poseStack, -3.0F * progress, 7, 0, 0);
                poseStack.m_252880_(-0.87F * progress, -0.43F * progress, 0);
            }
            case "weapon_svd" -> {
                rotateAxis(poseStack, -5.5F * progress, 5, 0, 0);
                poseStack.m_252880_(-0.89F * progress, -0.625F * progress, 0.1F * progress);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
            }
            case "weapon_pkp" -> {
                poseStack.m_252880_(-0.6725F * progress, -0.57F * progress, -0.25F * progress);
                rotateAxis(poseStack, -6.0F * progress, 1, 0, 0);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
            }
            case "weapon_jng90" -> {
                rotateAxis(poseStack, -5.5F * progress, 5, 0, 0);
                poseStack.m_252880_(-0.9F * progress, -0.465F * progress, 1.0F * progress);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
            }
            case "weapon_mp7" -> {
                rotateAxis(poseStack, -5.0F * progress, 1, 0, 0);
                poseStack.m_252880_(-0.8F * progress, -0.7F * progress, 1.0F * progress);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
                poseStack.m_252880_(0, 0, -1.0F * progress);
            }
            case "weapon_desert_eagle" -> {
                rotateAxis(poseStack, -5.0F * progress, 1, 0, 0);
                poseStack.m_252880_(-0.875F * progress, -0.125F * progress, -0.2F * progress);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
                poseStack.m_252880_(0, -0.05F * progress, 0.75F * progress);
            }
            case "weapon_glock17" -> {
                rotateAxis(poseStack, -5.0F * progress, 1, 0, 0);
                poseStack.m_252880_(-0.88375F * progress, -0.5425F * progress, 0.1F * progress);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
                poseStack.m_252880_(0, 0, 0.15F * progress);
            }
            case "weapon_pm", "weapon_bm16" -> {
                rotateAxis(poseStack, -5.0F * progress, 1, 0, 0);
                poseStack.m_252880_(-0.88375F * progress, -0.5425F * progress, 0.1F * progress);
                rotateAxis(poseStack, 5.0F * progress, 0, 1, 0);
            }
            default -> { }
        }
        // Sideways shift of 0.2 at rest that goes to -0.125 at full aim.
        poseStack.m_252880_(0.2F - 0.325F * progress, 0.0F, 0.0F);
    }
    /**
     * Returns true only when an overlay was drawn, which tells renderWeaponCrosshair to skip the
     * crosshair; stacks handled by WeaponScopeRenderer are delegated to it entirely.
     */
    private static boolean renderScopeOverlay(GuiGraphics graphics, ItemStack stack, int w, int h, float a) {
        if (WeaponScopeRenderer.supports(stack)) {
            ResourceLocation scopeTexture = scopeTexture(stack);
            return scopeTexture != null && WeaponScopeRenderer.render(graphics, stack, scopeTexture, w, h, a);
        }
        if (a < 0.95F || ClientWeaponHandling.busy(stack)) {
            return false;
        }
        ResourceLocation texture = scopeTexture(stack);
        if (texture == null) {
            return false;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280246_(1f, 1f, 1f, a);
        WeaponScopePresentation.Layout layout = WeaponScopePresentation.layout(
                stack.m_41720_() instanceof WeaponItem weapon ? weapon.itemId() : "", sightCode(stack), w, h);
        if (layout == null) {
            // Without a layout, the 256x256 sight texture is stretched over the whole screen.
            graphics.m_280411_(texture, 0, 0, w, h, 0, 0, 256, 256, 256, 256);
        } else {
            // Black bars around the sight texture, faded with the aim progress
            int black = ((int) (0xff * a)) << 24;
            // Bars fill the screen outside the layout rectangle; ceil and floor make them overlap
            // partial pixels so no gap shows beside the sight.
            if (layout.x() > 0) graphics.m_280509_(0, 0, (int) Math.ceil(layout.x()), h, black);
            if (layout.right() < w) graphics.m_280509_((int) Math.floor(layout.right()), 0, w, h, black);
            if (layout.y() > 0) graphics.m_280509_(0, 0, w, (int) Math.ceil(layout.y()), black);
            if (layout.bottom() < h) graphics.m_280509_(0, (int) Math.floor(layout.bottom()), w, h, black);
            graphics.m_280168_().m_85836_();
            // The texture is drawn at its own size and then placed and scaled by the layout
            // transform.
            graphics.m_280168_().m_85837_(layout.x(), layout.y(), 0);
            graphics.m_280168_().m_85841_((float) layout.scale(), (float) layout.scale(), 1);
            graphics.m_280411_(texture, 0, 0, layout.textureWidth(), layout.textureHeight(), 0, 0,
                    layout.textureWidth(), layout.textureHeight(), layout.textureWidth(), layout.textureHeight());
            graphics.m_280168_().m_85849_();
        }
        graphics.m_280246_(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        return true;
    }
    /**
     * Only four sight codes have an overlay; every other code, including an empty one, yields
     * null, so those sights keep the normal crosshair.
     */
    private static ResourceLocation scopeTexture(ItemStack stack) {
        return switch (sightCode(stack)) {
            case "PSO" -> SIGHT_PSO;
            case "ACOG" -> SIGHT_ACOG;
            case "1P70" -> SIGHT_1P70;
            case "USP1" -> SIGHT_USP1;
            default -> null;
        };
    }
    private static String sightCode(ItemStack stack) {
        // Reads the "Sight1" attachment slot; an empty string for no sight makes every switch here
        // fall to its default branch.
        return WeaponAttachmentCatalog.attachments(stack).getOrDefault("Sight1", "");
    }
    /**
     * Adds a small per-weapon offset for each sight so the aimed view lines up with that sight;
     * unlisted pairs get no offset.
     */
    private static void applyLegacySightAimTransform(PoseStack poseStack, String weaponId, String sightCode, float progress) {
        switch (sightCode) {
            case "PSO" -> {
                switch (weaponId) {
                    case "weapon_ak74m" -> poseStack.m_252880_(0, 0.15F * progress, 0.2F * progress);
                    case "weapon_ak74n" -> poseStack.m_252880_(0, 0.15F * progress, 0.1F * progress);
                    case "weapon_m4a1", "weapon_m4a1_legend" -> poseStack.m_252880_(0, 0.02F * progress, 0);
                    case "weapon_9a91" -> poseStack.m_252880_(0.2F * progress, 0.175F * progress, 0);
                    case "weapon_svd" -> poseStack.m_252880_(0, 0.115F * progress, -0.1F * progress);
                    default -> { }
                }
            }
            case "ACOG" -> {
                switch (weaponId) {
                    case "weapon_m4a1", "weapon_m4a1_legend" -> poseStack.m_252880_(0, 0.21F * progress, -0.1F * progress);
                    case "weapon_acr" -> {
                        poseStack.m_252880_(-0.075F * progress, 0.15F * progress, -0.75F * progress);
                        rotateAxis(poseStack, 2.0F * progress, 1, 0, 0);
                    }
                    case "weapon_jng90" -> poseStack.m_252880_(0, 0.135F * progress, -0.2F * progress);
                    default -> { }
                }
            }
            case "1P70" -> {
                switch (weaponId) {
                    case "weapon_ak74m", "weapon_ak74n" -> poseStack.m_252880_(0, 0.235F * progress, -0.1F * progress);
                    case "weapon_9a91" -> poseStack.m_252880_(0, 0.25F * progress, 0);
                    case "weapon_svd" -> poseStack.m_252880_(0, 0.15F * progress, -0.2F * progress);
                    case "weapon_jng90" -> poseStack.m_252880_(0, 0.05F * progress, -0.1F * progress);
                    default -> { }
                }
            }
            case "USP1" -> {
                switch (weaponId) {
                    case "weapon_ak74m" -> poseStack.m_252880_(0, 0.135F * progress, 0);
                    case "weapon_ak74n" -> poseStack.m_252880_(0, 0.1F * progress, 0);
                    case "weapon_9a91" -> poseStack.m_252880_(0, 0.135F * progress, 0);
                    case "weapon_svd" -> poseStack.m_252880_(0, 0.15F * progress, 0);
                    default -> { }
                }
            }
            case "KOBRA" -> {
                switch (weaponId) {
                    case "weapon_ak74m", "weapon_ak74n" -> poseStack.m_252880_(0.01F * progress, 0.14F * progress, 0);
                    case "weapon_9a91" -> poseStack.m_252880_(0, 0.16F * progress, 0);
                    case "weapon_svd" -> poseStack.m_252880_(0, 0.15F * progress, -0.2F * progress);
                    default -> { }
                }
            }
            case "HOLO" -> {
                if ("weapon_acr".equals(weaponId)) {
                    poseStack.m_252880_(-0.03F * progress, 0.01F * progress, -0.25F * progress);
                }
            }
            case "REFLEX" -> {
                if ("weapon_acr".equals(weaponId)) {
                    poseStack.m_252880_(-0.05F * progress, 0.01F * progress, -0.5F * progress);
                }
            }
            default -> { }
        }
    }
    private static void rotateAxis(PoseStack poseStack, float degrees, float x, float y, float z) {
        Vector3f axis = new Vector3f(x, y, z);
        // A zero axis is skipped because normalising it would produce NaN components; other axes
        // such as (10, -2, 0) only set a direction, since they are normalised first.
        if (axis.lengthSquared() == 0) return;
        axis.normalize();
        poseStack.m_252781_(new Quaternionf().fromAxisAngleDeg(axis, degrees));
    }
    private static float hitMarker(float partialTick) {
        return lerp(previousHitMarker, hitMarker, partialTick);
    }
    private static float lerp(float start, float end, float progress) {
        // Clamping progress keeps out-of-range partialTick values from extrapolating past either
        // end.
        return start + (end - start) * Math.max(0, Math.min(1, progress));
    }
    /**
     * Runs every tick: with no WeaponItem held, or aim at 0, the saved sensitivity is restored;
     * otherwise it is scaled by a sight multiplier blended by aimProgress.
     */
    private static void updateMouseSensitivity() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof WeaponItem)) {
            restoreMouseSensitivity();
            return;
        }
        if (aimProgress <= 0) {
            restoreMouseSensitivity();
            return;
        }

        // Saved only once per aim session, so later ticks scale from the user's value and not from
        // an already lowered one.
        if (baseSensitivity == null) {
            baseSensitivity = minecraft.f_91066_.m_231964_().m_231551_();
        }

        double multiplier = switch (sightCode(minecraft.f_91074_.m_21205_())) {
            case "PSO", "1P70", "USP1" -> 0.18D;
            case "ACOG" -> 0.28D;
            case "KOBRA", "HOLO", "REFLEX" -> 0.45D;
            default -> 0.60D;
        };
        // Linear blend from base to base * multiplier: base 0.5 with PSO (0.18) at progress 0.5
        // gives 0.5 * (1 - 0.41) = 0.295.
        minecraft.f_91066_.m_231964_().m_231514_(baseSensitivity * (1.0D + ((multiplier - 1.0D) * aimProgress)));
    }
    private static void restoreMouseSensitivity() {
        if (baseSensitivity == null) {
            return;
        }
        Minecraft.m_91087_().f_91066_.m_231964_().m_231514_(baseSensitivity);
        // Clearing the saved value makes the next aim read the option again, so changes the user
        // makes between aims are kept.
        baseSensitivity = null;
    }
}
