// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<Cube> cubes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder m_171480_() {
        return m_171555_(true);
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return m_171496_(x, y, z, width, height, depth, CubeDeformation.f_171458_, 1F, 1F);
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        return m_171496_(x, y, z, width, height, depth, grow, 1F, 1F);
    }

    public CubeListBuilder m_171496_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow,
            float uScale, float vScale) {
        cubes.add(new Cube(u, v, x, y, z, width, height, depth, grow, mirror, uScale, vScale));
        return this;
    }

    List<ModelPart.Cube> bake(int textureWidth, int textureHeight) {
        List<ModelPart.Cube> out = new ArrayList<>();
        for (Cube c : cubes) {
            out.add(new ModelPart.Cube(c.u, c.v, c.x, c.y, c.z, c.w, c.h, c.d, c.grow.growX, c.grow.growY, c.grow.growZ,
                    c.mirror, textureWidth, textureHeight, c.uScale, c.vScale));
        }
        return out;
    }

    private record Cube(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow,
            boolean mirror, float uScale, float vScale) {
    }
}
