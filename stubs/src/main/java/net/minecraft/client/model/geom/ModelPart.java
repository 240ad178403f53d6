// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A node of a model tree: pivot, rotation, scale and visibility, its cubes and named children. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1F;
    public float f_233554_ = 1F;
    public float f_233555_ = 1F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public PartPose m_233566_() {
        return initialPose;
    }

    public void m_233560_(PartPose pose) {
        this.initialPose = pose;
    }

    public void m_233569_() {
        m_171322_(initialPose);
    }

    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_;
        f_104201_ = pose.f_171406_;
        f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_;
        f_104204_ = pose.f_171409_;
        f_104205_ = pose.f_171410_;
    }

    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    public boolean m_233562_(String name) {
        return children.containsKey(name);
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16F, f_104201_ / 16F, f_104202_ / 16F);
        if (f_104203_ != 0F || f_104204_ != 0F || f_104205_ != 0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1F || f_233554_ != 1F || f_233555_ != 1F) {
            pose.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) {
        m_104306_(pose, out, light, overlay, 1F, 1F, 1F, 1F);
    }

    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        if (!f_233556_) {
            for (Cube cube : cubes) cube.m_171332_(pose.m_85850_(), out, light, overlay, r, g, b, a);
        }
        for (ModelPart child : children.values()) child.m_104306_(pose, out, light, overlay, r, g, b, a);
        pose.m_85849_();
    }

    public void m_171309_(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        for (int i = 0; i < cubes.size(); i++) visitor.m_171341_(pose.m_85850_(), path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.m_85849_();
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box of six textured quads, in model pixels. */
    public static final class Cube {
        private final float[][][] faces = new float[6][][];
        private final float[][] normals = new float[6][];

        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float growX, float growY,
                float growZ, boolean mirror, float texWidth, float texHeight, float uScale, float vScale) {
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = x + w + growX, y1 = y + h + growY, z1 = z + d + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            float[] p000 = {x0, y0, z0}, p100 = {x1, y0, z0}, p110 = {x1, y1, z0}, p010 = {x0, y1, z0};
            float[] p001 = {x0, y0, z1}, p101 = {x1, y0, z1}, p111 = {x1, y1, z1}, p011 = {x0, y1, z1};
            float sw = w * uScale, sh = h * vScale, sd = d * uScale, sdv = d * vScale;
            float u0 = u, u1 = u + sd, u2 = u + sd + sw, u3 = u + sd + sw + sw, u4 = u + sd + sw + sd, u5 = u + sd + sw + sd + sw;
            float v0 = v, v1 = v + sdv, v2 = v + sdv + sh;
            // This stub always builds all six faces, whereas the game's cube takes a set of
            // visible faces and builds quads only for the faces in that set.
            face(0, new float[][] {p101, p001, p000, p100}, u1, v0, u2, v1, texWidth, texHeight, mirror, 0, -1, 0);
            face(1, new float[][] {p110, p010, p011, p111}, u2, v1, u3, v0, texWidth, texHeight, mirror, 0, 1, 0);
            face(2, new float[][] {p000, p001, p011, p010}, u0, v1, u1, v2, texWidth, texHeight, mirror, -1, 0, 0);
            face(3, new float[][] {p100, p000, p010, p110}, u1, v1, u2, v2, texWidth, texHeight, mirror, 0, 0, -1);
            face(4, new float[][] {p101, p100, p110, p111}, u2, v1, u4, v2, texWidth, texHeight, mirror, 1, 0, 0);
            face(5, new float[][] {p001, p101, p111, p011}, u4, v1, u5, v2, texWidth, texHeight, mirror, 0, 0, 1);
        }

        private void face(int index, float[][] corners, float ua, float va, float ub, float vb, float tw, float th,
                boolean mirror, float nx, float ny, float nz) {
            float[][] vertices = new float[4][];
            float[][] uv = {{ub, va}, {ua, va}, {ua, vb}, {ub, vb}};
            for (int i = 0; i < 4; i++) {
                int k = mirror ? 3 - i : i;
                vertices[i] = new float[] {corners[k][0], corners[k][1], corners[k][2], uv[k][0] / tw, uv[k][1] / th};
            }
            faces[index] = vertices;
            normals[index] = new float[] {mirror ? -nx : nx, ny, nz};
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float r, float g, float b,
                float a) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (int f = 0; f < 6; f++) {
                Vector3f n = normalMatrix.transform(new Vector3f(normals[f]));
                for (float[] vertex : faces[f]) {
                    Vector4f p = matrix.transform(new Vector4f(vertex[0] / 16F, vertex[1] / 16F, vertex[2] / 16F, 1F));
                    out.m_5483_(p.x(), p.y(), p.z()).m_85950_(r, g, b, a).m_7421_(vertex[3], vertex[4]).m_86008_(overlay)
                            .m_85969_(light).m_5601_(n.x(), n.y(), n.z()).m_5752_();
                }
            }
        }
    }
}
