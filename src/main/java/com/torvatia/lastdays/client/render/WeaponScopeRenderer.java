/*
 * Draws a scope overlay through a custom shader that blends a copy of the rendered world with a
 * scope texture. capture runs after the level stage and blits the main target's colour into the
 * `world` texture; render later draws a GUI-sized quad that samples that copy. beginFrame clears
 * `frameReady` each frame, capture sets it again, and render and shouldHide both require it, so a
 * copy left over from an earlier frame is never drawn. release frees the copy when there is
 * nothing to draw, when no world is loaded and when the shader reloads.
 */
package com.torvatia.lastdays.client.render;

import com.torvatia.lastdays.client.ClientWeaponVisuals;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponItem;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public final class WeaponScopeRenderer {
    /**
     * Set by the registration callback; until then capture releases and render returns false.
     */
    private static ShaderInstance shader;
    /**
     * Offscreen colour copy of the main target, created or resized to its size on demand and
     * deleted by release.
     */
    private static TextureTarget world;
    /**
     * True only after a successful capture in the current frame, and cleared by beginFrame and
     * release.
     */
    private static boolean frameReady;

    private WeaponScopeRenderer() {
    }

    /**
     * The load callback also releases the old capture, so a copy taken before the shader reloaded
     * is never sampled with the new shader.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("lastdays", "weapon_scope"),
                        DefaultVertexFormat.f_85817_),
                loaded -> {
                    shader = loaded;
                    release();
                });
    }

    /**
     * Must run before capture each frame; frees the copy outright when the world field is null.
     */
    public static void beginFrame() {
        frameReady = false;
        if (Minecraft.m_91087_().f_91073_ == null) {
            release();
        }
    }

    /**
     * The 1 by 1 size only tests whether a layout exists for this weapon and sight; a null layout
     * means no scope for this combination.
     */
    public static boolean supports(ItemStack stack) {
        return stack.m_41720_() instanceof WeaponItem weapon && WeaponScopePresentation.layout(weapon.itemId(),
                sight(stack), 1, 1) != null;
    }

    /**
     * Returns 0 while customization is active, for unsupported stacks and when the camera-type
     * check fails; otherwise the presentation maps the aim progress to an opacity.
     */
    public static float opacity(ItemStack stack, float aim) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (ClientWeaponCustomization.active() || !supports(stack) || !minecraft.f_91066_.m_92176_().m_90612_()) {
            return 0;
        }
        return WeaponScopePresentation.opacity(((WeaponItem) stack.m_41720_()).itemId(), sight(stack), aim);
    }

    /**
     * True only when the overlay is fully opaque, a frame is ready, the shader is loaded and
     * weapon handling is not busy.
     */
    public static boolean shouldHide(ItemStack stack, float aim) {
        return frameReady && shader != null && !ClientWeaponHandling.busy(stack) && opacity(stack, aim) >= 1;
    }

    public static void capture(RenderLevelStageEvent event) {
        // Only the after-level stage is used, so the copy holds the finished world image.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing will be drawn, so the GPU copy is freed rather than kept.
        if (shader == null || minecraft.f_91074_ == null || opacity(minecraft.f_91074_.m_21205_(),
                ClientWeaponVisuals.aimProgress(event.getPartialTick())) <= 0) {
            release();
            return;
        }
        RenderTarget main = minecraft.m_91385_();
        // Overwrites the previous copy, or allocates a new one when the size changed.
        world = captureColourFrame(main, world, Minecraft.f_91002_);
        frameReady = true;
    }

    /**
     * Saves the read and draw framebuffer bindings every time; creating or resizing a target can
     * also change depth test, viewport, clear colour and texture binding, so those are saved only
     * when allocating. The finally block restores them even if the copy throws. With a 1920x1080
     * target and a 1920x1080 source, allocate is false and only the two bindings are saved.
     */
    static TextureTarget captureColourFrame(RenderTarget source, TextureTarget target, boolean osx) {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // A new or resized target is needed when there is none yet or its width or height differs
        // from the source.
        boolean allocate = target == null || target.f_83915_ != source.f_83915_ || target.f_83916_ != source.f_83916_;
        boolean depth = false;
        int[] viewport = new int[4];
        float[] clear = new float[4];
        int activeTexture = 0;
        int texture = 0;
        if (allocate) {
            depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        try {
            if (target == null) {
                // The third argument false creates the target without a depth buffer; only colour
                // is copied.
                target = new TextureTarget(source.f_83915_, source.f_83916_, false, osx);
            } else if (allocate) {
                target.m_83941_(source.f_83915_, source.f_83916_, osx);
            }
            copyColour(source, target);
            return target;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            if (allocate) {
                if (depth) {
                    RenderSystem.enableDepthTest();
                } else {
                    RenderSystem.disableDepthTest();
                }
                RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
                RenderSystem.activeTexture(activeTexture);
                RenderSystem.bindTexture(texture);
            }
        }
    }

    /**
     * Blits the colour buffer over the full rectangle of both targets; the sizes match after
     * captureColourFrame, so the copy is one to one and NEAREST filtering avoids blurring. The
     * caller's bindings are restored in finally.
     */
    static void copyColour(RenderTarget source, RenderTarget target) {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
        try {
            GL30.glBlitFramebuffer(0, 0, source.f_83915_, source.f_83916_, 0, 0, target.f_83915_, target.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        }
    }

    /**
     * Returns false when nothing was drawn: zero opacity, no shader, no ready frame or a size
     * mismatch.
     */
    public static boolean render(GuiGraphics graphics, ItemStack stack, ResourceLocation texture, int width, int height,
            float aim) {
        float alpha = opacity(stack, aim);
        if (alpha <= 0 || shader == null || !frameReady || world == null) {
            return false;
        }
        // Cannot be null here, because a positive opacity means supports returned true.
        WeaponScopePresentation.Layout layout = WeaponScopePresentation.layout(((WeaponItem) stack.m_41720_()).itemId(),
                sight(stack), width, height);
        Minecraft minecraft = Minecraft.m_91087_();
        // If the main target was resized after capture, the copy no longer matches the screen, so
        // drawing is skipped.
        if (world.f_83915_ != minecraft.m_91385_().f_83915_ || world.f_83916_ != minecraft.m_91385_().f_83916_) {
            return false;
        }
        graphics.m_280262_();
        shader.m_173350_("WorldScene", world.m_83975_());
        shader.m_173350_("ScopeImage", minecraft.m_91097_().m_118506_(texture).m_117963_());
        shader.m_173356_("GuiSize").m_7971_((float) width, height);
        shader.m_173356_("ScopeOrigin").m_7971_((float) layout.x(), (float) layout.y());
        // Extent is the scope texture size times the layout scale; a 256x128 texture at scale 2
        // gives 512x256.
        shader.m_173356_("ScopeExtent").m_7971_((float) (layout.textureWidth() * layout.scale()),
                (float) (layout.textureHeight() * layout.scale()));
        shader.m_173356_("Transition").m_5985_(alpha);
        // Depth test, blend, depth mask and the active shader are saved so the GUI state can be
        // restored afterwards.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        ShaderInstance previousShader = RenderSystem.getShader();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        try {
            BufferBuilder vertices = Tesselator.m_85913_().m_85915_();
            vertices.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            // One quad covers the whole GUI from (0,0) to (width,height); v is 1 on the bottom
            // edge at y = height and 0 on the top edge.
            vertices.m_252986_(matrix, 0, height, 0).m_7421_(0, 1).m_5752_();
            vertices.m_252986_(matrix, width, height, 0).m_7421_(1, 1).m_5752_();
            vertices.m_252986_(matrix, width, 0, 0).m_7421_(1, 0).m_5752_();
            vertices.m_252986_(matrix, 0, 0, 0).m_7421_(0, 0).m_5752_();
            BufferUploader.m_231202_(vertices.m_231175_());
        } finally {
            RenderSystem.depthMask(depthMask);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            // Blend is turned off again only if it was off before this call.
            if (!blend) {
                RenderSystem.disableBlend();
            }
            // The shader is put back only if one was set before.
            if (previousShader != null) {
                RenderSystem.setShader(() -> previousShader);
            }
        }
        return true;
    }

    /**
     * Reads the "Sight1" attachment slot, with an empty string when the stack has none.
     */
    private static String sight(ItemStack stack) {
        return WeaponAttachmentCatalog.attachments(stack).getOrDefault("Sight1", "");
    }

    /**
     * Deleting the target's framebuffer would leave a dangling binding if that framebuffer was
     * bound for reading or drawing, so such a binding is replaced with 0. `world` becomes null
     * only after a successful delete.
     */
    private static void release() {
        frameReady = false;
        if (world != null) {
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int deleted = world.f_83920_;
            try {
                world.m_83930_();
                world = null;
            } finally {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read == deleted ? 0 : read);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw == deleted ? 0 : draw);
            }
        }
    }
}
