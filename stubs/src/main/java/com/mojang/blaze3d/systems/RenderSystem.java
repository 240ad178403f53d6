// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** GL state calls do nothing here; the projection matrix and the shader are kept as plain state. */
public final class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }

    public static void activeTexture(int texture) {
    }

    public static void bindTexture(int texture) {
    }
}
