// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.blaze3d.platform;

/** The window's size and GUI scale as plain numbers; no real window is opened. */
public final class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 1.0D;

    public void m_166447_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public double m_85449_() {
        return guiScale;
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
    }

    /** The largest scale up to the requested one (0 = automatic) that keeps at least 320x240 GUI units. */
    public int m_85385_(int requested, boolean unicode) {
        int scale = 1;
        while (scale != requested && scale < width && scale < height && width / (scale + 1) >= 320
                && height / (scale + 1) >= 240) {
            scale++;
        }
        return unicode && scale % 2 != 0 ? scale + 1 : scale;
    }

    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }
}
