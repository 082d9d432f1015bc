// Stand-in for Minecraft's ModelPart: real pose (offset, rotation, scale, visibility), children and cubes whose faces go to the vertex consumer; not the real game.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Unlike the game's cube, which takes a grow per axis and a set of faces to keep, this cube takes
 * one grow for all three axes and always builds all six faces.
 */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1, f_233554_ = 1, f_233555_ = 1;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(Map<String, ModelPart> children) {
        this(List.of(), children);
    }

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_; f_104201_ = pose.f_171406_; f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_; f_104204_ = pose.f_171409_; f_104205_ = pose.f_171410_;
        f_233553_ = f_233554_ = f_233555_ = 1;
    }

    public void m_233560_(PartPose pose) {
        initialPose = pose;
    }

    public void m_233569_() {
        m_171322_(initialPose);
    }

    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_; f_233554_ = other.f_233554_; f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_; f_104204_ = other.f_104204_; f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_; f_104201_ = other.f_104201_; f_104202_ = other.f_104202_;
    }

    public ModelPart m_171324_(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void m_104227_(float x, float y, float z) {
        f_104200_ = x; f_104201_ = y; f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot; f_104204_ = yRot; f_104205_ = zRot;
    }

    public void m_104299_(PoseStack ps) {
        ps.m_252880_(f_104200_ / 16f, f_104201_ / 16f, f_104202_ / 16f);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0)
            ps.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1 || f_233554_ != 1 || f_233555_ != 1)
            ps.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    public void m_104301_(PoseStack ps, VertexConsumer buffer, int packedLight, int packedOverlay) {
        m_104306_(ps, buffer, packedLight, packedOverlay, 1, 1, 1, 1);
    }

    // Hands every face of its cubes, then its children, to the consumer under this part's pose.
    public void m_104306_(PoseStack ps, VertexConsumer buffer, int packedLight, int packedOverlay, float r, float g, float b, float a) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) return;
        ps.m_85836_();
        m_104299_(ps);
        PoseStack.Pose pose = ps.m_85850_();
        for (Cube cube : cubes) cube.m_171332_(pose, buffer, packedLight, packedOverlay, r, g, b, a);
        for (ModelPart child : children.values()) child.m_104306_(ps, buffer, packedLight, packedOverlay, r, g, b, a);
        ps.m_85849_();
    }

    // A box of six textured faces, in pixels (1/16 block); its texture coordinates are fractions of the texture size.
    public static class Cube {
        // Per face: four corners of (x, y, z, u, v), then the outward normal.
        private final float[][] faces = new float[6][];
        // The box's corners in pixels, grown but not mirrored.
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;

        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float grow,
                    boolean mirror, float texW, float texH) {
            float x0 = x - grow, y0 = y - grow, z0 = z - grow, x1 = x + w + grow, y1 = y + h + grow, z1 = z + d + grow;
            f_104335_ = x0; f_104336_ = y0; f_104337_ = z0; f_104338_ = x1; f_104339_ = y1; f_104340_ = z1;
            if (mirror) { float t = x0; x0 = x1; x1 = t; }
            float u0 = texU, u1 = texU + d, u2 = texU + d + w, u3 = texU + d + w + d, u4 = texU + 2 * (d + w);
            float v0 = texV, v1 = texV + d, v2 = texV + d + h;
            // down (y low), up (y high), then west, north, east and south sides
            faces[0] = face(x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0, u1, v0, u2, v1, 0, -1, 0);
            faces[1] = face(x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1, u2, v1, u2 + w, v0, 0, 1, 0);
            faces[2] = face(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u0, v1, u1, v2, -1, 0, 0);
            faces[3] = face(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u1, v1, u2, v2, 0, 0, -1);
            faces[4] = face(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u2, v1, u3, v2, 1, 0, 0);
            faces[5] = face(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u3, v1, u4, v2, 0, 0, 1);
            for (float[] f : faces) {
                for (int i = 0; i < 4; i++) { f[i * 5 + 3] /= texW; f[i * 5 + 4] /= texH; }
                if (mirror) f[20] = -f[20];
            }
        }

        // Corners in order a, b, c, d; a and b take the first texture row, c and d the second.
        private static float[] face(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz,
                                    float dx, float dy, float dz, float ua, float va, float ub, float vb, float nx, float ny, float nz) {
            return new float[] {ax, ay, az, ub, va, bx, by, bz, ua, va, cx, cy, cz, ua, vb, dx, dy, dz, ub, vb, nx, ny, nz};
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
            Matrix4f m = pose.m_252922_();
            for (float[] f : faces) {
                Vector3f n = pose.m_252943_().transform(new Vector3f(f[20], f[21], f[22]));
                for (int i = 0; i < 4; i++) {
                    Vector4f p = m.transform(new Vector4f(f[i * 5] / 16f, f[i * 5 + 1] / 16f, f[i * 5 + 2] / 16f, 1));
                    buffer.m_5954_(p.x, p.y, p.z, r, g, b, a, f[i * 5 + 3], f[i * 5 + 4], overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
