/*
 * Checks that BendMesh turns a model part's box into flat quad data and draws it bent at a knee,
 * using the inner armour's right leg as the sample. BendMesh.quads is read as six quads of QUAD
 * floats, with five floats per corner, the first three being the position. draw sends
 * BendMesh.render's output into a VertexConsumer built by recorder, which keeps only each vertex's
 * position. has then looks corners up by y and z within E. The leg's pose is cleared before
 * drawing, so the recorded corners sit in the part's own frame.
 */
package net.evviria.recrafted.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

class BendMeshTest {
    /**
     * Tolerance for every float comparison in this class, in block units.
     */
    private static final float E = 1e-5f;
    // The inner armour's right leg: a 4x12x4 px box grown by 0.4, hanging from its pivot.
    private static final float H = 2.4f / 16, TOP = -0.4f / 16, BOTTOM = 12.4f / 16, KNEE = 6f / 16;

    private static ModelPart leg() {
        return new EntityModelSet().m_171103_(ModelLayers.f_171164_).m_171324_("right_leg");
    }

    /** The corners BendMesh sends for the leg drawn at its pivot, bent at the knee. */
    static List<float[]> draw(ModelPart part, float bend) {
        List<float[]> out = new ArrayList<>();
        BendMesh.render(part, 6f, bend, new PoseStack(), recorder(out), 0, 0, 1, 1, 1, 1);
        return out;
    }

    static VertexConsumer recorder(List<float[]> out) {
        return new VertexConsumer() {
            @Override
            public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                                int overlay, int light, float nx, float ny, float nz) {
                // Colour, texture, overlay, light and normal are dropped, so the tests compare
                // positions only.
                out.add(new float[] {x, y, z});
            }
        };
    }

    private static boolean has(List<float[]> vs, float y, float z) {
        // x is ignored because the bend turns corners in the y-z plane, and the corners at +H and
        // -H in x share their y and z.
        return vs.stream().anyMatch(v -> Math.abs(v[1] - y) < E && Math.abs(v[2] - z) < E);
    }

    @Test
    void quadsAreThePartsOwnBoxWithItsPoseLeftOutAndKept() {
        ModelPart leg = leg();
        float[] q = BendMesh.quads(leg);
        // One quad for each face of the box.
        assertEquals(6 * BendMesh.QUAD, q.length);
        float maxX = 0, minY = 1, maxY = -1;
        for (int i = 0; i < q.length; i += BendMesh.QUAD)
            for (int c = 0; c < 4; c++) {
                // Corners are five floats apart and start at the position, so these indices read x
                // and y; x is symmetric about zero, which is why its absolute value is taken.
                maxX = Math.max(maxX, Math.abs(q[i + c * 5]));
                minY = Math.min(minY, q[i + c * 5 + 1]);
                maxY = Math.max(maxY, q[i + c * 5 + 1]);
            }
        assertEquals(H, maxX, E);
        assertEquals(TOP, minY, E);
        assertEquals(BOTTOM, maxY, E);
        // quads must leave the part as it found it; -1.9 and 12 are the leg's pivot from its
        // layer.
        assertEquals(-1.9f, leg.f_104200_, E, "the part's pose is put back");
        assertEquals(12f, leg.f_104201_, E);
    }

    @Test
    void aBentBoxKeepsItsUpperEndMitresTheJointAndTurnsTheLowerEnd() {
        ModelPart leg = leg();
        // The pose is cleared so the corners are measured from the pivot, matching the constants
        // above.
        leg.m_171322_(PartPose.f_171404_);
        // With a bend of 1 radian, the mitre slope is tan(0.5), about 0.546, so the joint corner
        // at z = +H rises to KNEE - H * 0.546.
        float bend = 1.0f, mitre = (float) Math.tan(bend / 2);
        List<float[]> straight = draw(leg, 0f), bent = draw(leg, bend);
        // Two end quads plus four sides, each cut in two at the knee, give 10 quads of 4 corners.
        assertEquals(10 * 4, bent.size(), "the four sides are split at the knee");
        for (float z : new float[] {-H, H}) {
            assertTrue(has(bent, TOP, z), "upper end stays");
            assertTrue(has(straight, KNEE, z) && !has(bent, KNEE, z), "joint corners moved");
            assertTrue(has(bent, KNEE - z * mitre, z), "joint corners on the mitre");
            // d = (12.4 - 6) / 16 = 0.4 blocks, the distance from the knee to the lower end.
            float d = BOTTOM - KNEE;
            // The lower end's corner (d, z) is rotated by the bend angle about the knee, in the
            // y-z plane.
            float y = KNEE + d * (float) Math.cos(bend) - z * (float) Math.sin(bend);
            float zz = d * (float) Math.sin(bend) + z * (float) Math.cos(bend);
            assertTrue(has(bent, y, zz), "lower end turned about the knee");
        }
        assertTrue(bent.stream().allMatch(v -> v[1] >= TOP - E), "nothing rises above the upper end");
    }
}
