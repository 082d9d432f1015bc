package net.evviria.recrafted.client;

import java.util.Arrays;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A model part's boxes drawn bent at one joint, for limbs that have a knee or an elbow. Faces that
 * cross the joint are split there; the lower half turns about the joint's x axis by the bend (a
 * positive bend swings the lower end toward +z, as TwoBoneIK's chains do), and the joint edge sits
 * on the mitre between the halves, so the surface stays closed. The upper end never moves.
 */
final class BendMesh {
    private BendMesh() {}

    /** Floats per quad: four corners of (x, y, z, u, v), then the face normal. */
    static final int QUAD = 23;

    /** The part's quads in its own space (blocks), its pose left out. */
    static float[] quads(ModelPart part) {
        // The part is drawn with its pose cleared into a recorder, then the pose is put back.
        PartPose pose = part.m_171308_();
        float sx = part.f_233553_, sy = part.f_233554_, sz = part.f_233555_;
        part.m_171322_(PartPose.f_171404_);
        Recorder rec = new Recorder();
        try {
            part.m_104306_(new PoseStack(), rec, 0, 0, 1f, 1f, 1f, 1f);
        } finally {
            part.m_171322_(pose);
            part.f_233553_ = sx; part.f_233554_ = sy; part.f_233555_ = sz;
        }
        return rec.out();
    }

    /** Draws the part under its pose with its boxes bent {@code bend} radians at {@code upperLenPx} below its pivot. */
    static void render(ModelPart part, float upperLenPx, float bend, PoseStack ps, VertexConsumer vc,
                       int light, int overlay, float r, float g, float b, float a) {
        if (!part.f_104207_) return;
        float[] q = quads(part);
        Bend k = new Bend(upperLenPx / 16f, bend);
        ps.m_85836_();
        part.m_104299_(ps);
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f nm = ps.m_85850_().m_252943_();
        float[] up = new float[30], low = new float[30];
        for (int i = 0; i + QUAD <= q.length; i += QUAD) {
            int nu = k.clip(q, i, true, up), nl = k.clip(q, i, false, low);
            if (nu > 0) emit(up, nu, q, i, false, k, m, nm, vc, light, overlay, r, g, b, a);
            if (nl > 0) emit(low, nl, q, i, true, k, m, nm, vc, light, overlay, r, g, b, a);
        }
        ps.m_85849_();
    }

    /** Sends a clipped polygon as quads (a fan; an odd corner is doubled), each corner bent. */
    private static void emit(float[] poly, int n, float[] q, int at, boolean lower, Bend k, Matrix4f m, Matrix3f nm,
                             VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
        Vector3f nrm = new Vector3f(q[at + 20], q[at + 21], q[at + 22]);
        if (lower) nrm.set(nrm.x, nrm.y * k.cos - nrm.z * k.sin, nrm.y * k.sin + nrm.z * k.cos);
        nm.transform(nrm);
        float[] p = new float[3];
        for (int s = 1; s < n - 1; s += 2) {
            for (int c : new int[] {0, s, s + 1, Math.min(s + 2, n - 1)}) {
                int o = c * 5;
                k.point(poly[o], poly[o + 1], poly[o + 2], p);
                Vector4f w = m.transform(new Vector4f(p[0], p[1], p[2], 1f));
                vc.m_5954_(w.x, w.y, w.z, r, g, b, a, poly[o + 3], poly[o + 4], overlay, light, nrm.x, nrm.y, nrm.z);
            }
        }
    }

    /** One joint: its height in the part's space and the bend. */
    private static final class Bend {
        final float joint, cos, sin, mitre;

        Bend(float joint, float bend) {
            this.joint = joint;
            this.cos = (float) Math.cos(bend);
            this.sin = (float) Math.sin(bend);
            this.mitre = (float) Math.tan(bend * 0.5f);
        }

        /**
         * The corners of quad {@code at} on one side of the joint (upper: y at or above it, in a
         * y-down space), with corners made where an edge crosses it; returns their count.
         */
        int clip(float[] q, int at, boolean upper, float[] out) {
            int n = 0;
            for (int c = 0; c < 4; c++) {
                int o = at + c * 5, o2 = at + ((c + 1) & 3) * 5;
                float y = q[o + 1], y2 = q[o2 + 1];
                boolean in = upper ? y <= joint : y >= joint, in2 = upper ? y2 <= joint : y2 >= joint;
                if (in) { System.arraycopy(q, o, out, n * 5, 5); n++; }
                if (in != in2 && y != joint && y2 != joint) {
                    float t = (joint - y) / (y2 - y);
                    for (int f = 0; f < 5; f++) out[n * 5 + f] = q[o + f] + (q[o2 + f] - q[o + f]) * t;
                    out[n * 5 + 1] = joint;
                    n++;
                }
            }
            return n < 3 ? 0 : n;
        }

        /** Where a corner goes: above the joint it stays, on it it takes the mitre, below it it turns with the lower half. */
        void point(float x, float y, float z, float[] out) {
            out[0] = x;
            if (y < joint) {
                out[1] = y; out[2] = z;
            } else if (y == joint) {
                out[1] = joint - z * mitre; out[2] = z;
            } else {
                float d = y - joint;
                out[1] = joint + d * cos - z * sin;
                out[2] = d * sin + z * cos;
            }
        }
    }

    /** Collects the vertices a part sends, four to a quad. */
    private static final class Recorder implements VertexConsumer {
        private float[] out = new float[QUAD * 6];
        private int n, corner;

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                            int overlay, int light, float nx, float ny, float nz) {
            if (n + QUAD > out.length) out = Arrays.copyOf(out, out.length * 2);
            int at = n + corner * 5;
            out[at] = x; out[at + 1] = y; out[at + 2] = z; out[at + 3] = u; out[at + 4] = v;
            if (++corner == 4) {
                out[n + 20] = nx; out[n + 21] = ny; out[n + 22] = nz;
                n += QUAD;
                corner = 0;
            }
        }

        float[] out() { return Arrays.copyOf(out, n); }
    }
}
