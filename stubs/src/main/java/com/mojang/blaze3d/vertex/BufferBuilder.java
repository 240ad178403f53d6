// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Collects vertex positions between begin and end; nothing is uploaded anywhere. */
public class BufferBuilder implements VertexConsumer {
    private final List<double[]> vertices = new ArrayList<>();
    private double x, y, z;
    private VertexFormat.Mode mode;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        vertices.clear();
    }

    public RenderedBuffer m_231175_() {
        RenderedBuffer out = new RenderedBuffer(mode, List.copyOf(vertices));
        vertices.clear();
        mode = null;
        return out;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    /**
     * Only the position is kept; the real builder also writes the colour, texture, light and
     * normal set before this call.
     */
    @Override
    public void m_5752_() {
        vertices.add(new double[] {x, y, z});
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    public record RenderedBuffer(VertexFormat.Mode mode, List<double[]> vertices) {
    }
}
