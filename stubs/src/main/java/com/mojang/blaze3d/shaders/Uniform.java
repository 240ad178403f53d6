// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private float[] values = new float[0];

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float x) {
        values = new float[] {x};
    }

    public void m_7971_(float x, float y) {
        values = new float[] {x, y};
    }

    @Override
    public String toString() {
        return name + java.util.Arrays.toString(values);
    }
}
