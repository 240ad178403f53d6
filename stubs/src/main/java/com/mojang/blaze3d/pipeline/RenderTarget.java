// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.blaze3d.pipeline;

/** Only the size and ids are held; no framebuffer exists here. */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83920_ = -1;
    protected int colorTextureId = -1;

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    public void m_83941_(int width, int height, boolean onOsx) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    public int m_83975_() {
        return colorTextureId;
    }

    public void m_83930_() {
        f_83915_ = 0;
        f_83916_ = 0;
    }
}
