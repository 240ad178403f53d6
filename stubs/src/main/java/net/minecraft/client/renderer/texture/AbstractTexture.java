// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int f_117950_ = -1;

    /** Hands out a fresh id the first time; no GL texture is made here. */
    public int m_117963_() {
        if (f_117950_ == -1) f_117950_ = nextId++;
        return f_117950_;
    }

    @Override
    public void close() {
        f_117950_ = -1;
    }
}
