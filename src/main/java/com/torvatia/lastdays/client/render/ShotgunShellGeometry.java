/*
 * Writes the shell mesh from JSON loaded once at class load, then a 12-segment disc in the live or
 * spent mouth colour. The "vertices" array is read in groups of four as quads, each entry being x,
 * y, z followed by r, g, b. face computes one normal per quad and writes all four vertices with
 * fixed UV 0.5, full alpha, no overlay and the given light.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Emits the shotgun shell mesh described by JSON data, plus a coloured mouth disc. */
final class ShotgunShellGeometry {
    static final JsonObject DATA = LegacyJsonModel.readJson("viewmodels/shotgun-shell-mesh.json");

    static void emit(Matrix4f matrix, boolean spent, VertexConsumer out, int light) {
        JsonArray vertices = DATA.getAsJsonArray("vertices");
        for (int q = 0; q < vertices.size(); q += 4) {
            float[][] p = new float[4][3]; float[] c = new float[3];
            for (int i = 0; i < 4; i++) {
                JsonArray v = vertices.get(q + i).getAsJsonArray();
                // c is overwritten for each vertex, so the whole quad takes the fourth vertex's
                // colour.
                for (int j = 0; j < 3; j++) { p[i][j] = v.get(j).getAsFloat(); c[j] = v.get(j + 3).getAsFloat(); }
            }
            face(matrix, p, c, out, light);
        }
        JsonArray colour = DATA.getAsJsonArray(spent ? "spentMouthColor" : "liveMouthColor");
        float[] rgb = {colour.get(0).getAsFloat(), colour.get(1).getAsFloat(), colour.get(2).getAsFloat()};
        // Twelve wedges of π/6 (30°) at height 1.001 and radius 0.62. Each wedge is a quad whose
        // centre point is repeated. Its normal comes out as +Y, because (cos b, 0, sin b) × (cos
        // a, 0, sin a) has a Y component of sin(b − a) = 0.5, which is positive.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6.0, b = (i + 1) * Math.PI / 6.0;
            face(matrix, new float[][]{{0, 1.001F, 0}, {(float) Math.cos(b) * 0.62F, 1.001F,
                            (float) Math.sin(b) * 0.62F}, {(float) Math.cos(a) * 0.62F, 1.001F,
                            (float) Math.sin(a) * 0.62F}, {0, 1.001F, 0}}, rgb, out, light);
        }
    }

    /**
     * The normal is (p1 − p0) × (p2 − p0). A zero-length result, as in a fully degenerate quad,
     * falls back to +Y. The normal is then mapped by the inverse transpose of the matrix's 3x3
     * part and renormalised, and all four vertices share it.
     */
    private static void face(Matrix4f matrix, float[][] p, float[] c, VertexConsumer out, int light) {
        Vector3f n = new Vector3f(p[1]).sub(new Vector3f(p[0])).cross(new Vector3f(p[2]).sub(new Vector3f(p[0])));
        if (n.lengthSquared() == 0F) n.set(0, 1, 0); else n.normalize();
        new Matrix3f(matrix).invert().transpose().transform(n).normalize();
        for (float[] v : p) out.m_252986_(matrix, v[0], v[1], v[2]).m_85950_(c[0], c[1], c[2], 1).m_7421_(.5F, .5F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_5601_(n.x, n.y, n.z).m_5752_();
    }
}
