package net.evviria.recrafted.client;

import java.util.Arrays;

/**
 * First-person rig: poses the held item relative to the hand and solves the
 * arms and legs that reach it. All math works on plain float arrays
 * (column-major 4x4 matrices, 3-component points); no game types are used.
 */

public final class FpRig {
    private FpRig() {
    }

    static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final byte USE_NONE = 0;
    public static final byte USE_BOW = 1;
    public static final byte USE_SPEAR = 2;
    /**
     * Charged crossbow: held level, shifted toward the center.
     */
    public static final byte USE_CROSSBOW_CHARGED = 3;

    /**
     * Crossbow being loaded: laid across the hand while the free hand pulls
     * the string.
     */
    public static final byte USE_CROSSBOW_LOAD = 4;

    /**
     * Spear stance (SpearFp): the grip pivot on the shaft (at SpearFp.SUPPORT_ALONG), the yaw and
     * tilt in degrees about it, and the slide along the shaft afterwards.
     */
    public static final float[] SPEAR_PIVOT = {0f, 0.45f, 0f};
    public static final float SPEAR_YAW = 12f;
    public static final float SPEAR_TILT = -18f;
    public static final float SPEAR_SLIDE = 0.15f;

    public static float[] id() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1f;
        return m;
    }

    /**
     * Column-major product a*b: element (row r, column c) sits at c*4+r. Points are transformed by
     * b first, then by a.
     */
    public static float[] mul(float[] a, float[] b) {
        float[] o = new float[16];
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++) {
                float s = 0;
                for (int k = 0; k < 4; k++)
                    s += a[k * 4 + r] * b[c * 4 + k];
                o[c * 4 + r] = s;
            }
        return o;
    }

    /**
     * Like sc and the rotations, this returns m times the new transform, so it acts in m's local
     * frame. The input array is never modified.
     */
    public static float[] tr(float[] m, float x, float y, float z) {
        float[] t = id();
        t[12] = x;
        t[13] = y;
        t[14] = z;
        return mul(m, t);
    }

    public static float[] sc(float[] m, float x, float y, float z) {
        float[] t = id();
        t[0] = x;
        t[5] = y;
        t[10] = z;
        return mul(m, t);
    }

    /**
     * Angles are in degrees. A positive angle turns +y toward +z, so rx(id(), 90) maps (0,1,0) to
     * (0,0,1).
     */
    public static float[] rx(float[] m, float deg) {
        float a = deg * DEG_TO_RAD, c = (float) Math.cos(a), s = (float) Math.sin(a);
        float[] t = id();
        t[5] = c;
        t[6] = s;
        t[9] = -s;
        t[10] = c;
        return mul(m, t);
    }

    public static float[] ry(float[] m, float deg) {
        float a = deg * DEG_TO_RAD, c = (float) Math.cos(a), s = (float) Math.sin(a);
        float[] t = id();
        t[0] = c;
        t[2] = -s;
        t[8] = s;
        t[10] = c;
        return mul(m, t);
    }

    public static float[] rz(float[] m, float deg) {
        float a = deg * DEG_TO_RAD, c = (float) Math.cos(a), s = (float) Math.sin(a);
        float[] t = id();
        t[0] = c;
        t[1] = s;
        t[4] = -s;
        t[5] = c;
        return mul(m, t);
    }

    /**
     * Applies only the affine part and drops w, so m must have a bottom row of 0,0,0,1, as every
     * matrix built here does.
     */
    public static float[] pt(float[] m, float x, float y, float z) {
        return new float[]{m[0] * x + m[4] * y + m[8] * z + m[12],
                m[1] * x + m[5] * y + m[9] * z + m[13],
                m[2] * x + m[6] * y + m[10] * z + m[14]};
    }

    /**
     * The item in the hand: body pose around the hand, optional hold
     * offset, swing or use pose, then the item's display transform, with
     * the origin moved to the item's corner so (0.5, 0.5, 0.5) is its
     * center.
     */
    public static float[] itemFrame(
        float[] pose, boolean left, float equip, float[] disp,
        float punchIn, byte use, float charge
    ) {
        return itemFrame(pose, left, equip, disp, punchIn, use, charge, true);
    }

    /**
     * @param hold true to apply the HOLD grip offset and rotation around
     * the hand.
     */
    public static float[] itemFrame(
        float[] pose, boolean left, float equip, float[] disp,
        float punchIn, byte use, float charge, boolean hold
    ) {
        float side = left ? -1f : 1f;
        // Hand anchor. equip pushes it down, so equip 1 gives hy = -0.52 - 0.6 = -1.12.
        float hx = side * 0.56f, hy = -0.52f + equip * -0.6f, hz = -0.72f;

        float[] m = id();
        // Translating to the anchor plus the pose offset, rotating, then translating back by the
        // bare anchor makes the pose rotations pivot at the hand. pose[0..2] are offsets and
        // pose[3..5] are x, y, z angles, applied in y, x, z order.
        m = tr(m, hx + pose[0], hy + pose[1], hz + pose[2]);
        m = ry(m, pose[4]);
        m = rx(m, pose[3]);
        m = rz(m, pose[5]);
        m = tr(m, -hx, -hy, -hz);

        // hold offset and rotations (mirrored for the left hand)
        if (hold) {
            m = tr(m, side * HOLD[0], HOLD[1], HOLD[2]);
            m = ry(m, side * HOLD[3]);
            m = rx(m, HOLD[4]);
            m = rz(m, side * HOLD[5]);
        }

        boolean forward = use == USE_BOW || use == USE_SPEAR
            || use == USE_CROSSBOW_LOAD;
        if (forward) {
            // The use poses are expressed relative to the hand anchor, so the anchor is reapplied
            // here.
            m = tr(m, hx, hy, hz);
            if (use == USE_CROSSBOW_LOAD) {
                //loading crossbow: laid across the hand
                m = tr(m, side * -0.4785682f, -0.094387f, 0.05731531f);
                m = rx(m, -11.935f);
                m = ry(m, side * 65.3f);
                m = rz(m, side * -9.785f);
            } else if (use == USE_BOW) {
                //bow pose
                m = tr(m, side * -0.2785682f, 0.18344387f, 0.15731531f);
                m = rx(m, -13.935f);
                m = ry(m, side * 35.3f);
                m = rz(m, side * -9.785f);

            } else {
                m = tr(m, side * -0.5f, 0.7f, 0.1f);
                //spear: lifted so the tip is in view
                m = rx(m, -55f);
                m = ry(m, side * 35.3f);
                m = rz(m, side * -9.785f);
            }
            float c = charge;
            if (c > 0.1f) {
                m = tr(m, 0f, 0f, 0f);
            }
            // charge pushes the item along z and stretches it along z. For example, a spear at
            // charge 1 moves 0.2 and scales z by 1.2.
            m = tr(m, 0, 0, c * (use == USE_SPEAR ? 0.2f : 0.04f));
            m = sc(m, 1, 1, 1 + c * (use == USE_BOW ? 0.2f : 0.2f));
            //turn the item 45 degrees about y (mirrored for the left hand)
            m = ry(m, side * -45f);

        } else {

            // swing: offset the hand, then arc the item
            if (punchIn > 0) {
                // With punchIn 0.25, sq is 0.5, so f5 = -0.4, f6 = 0 and f10 = -0.2 * sin(pi/4),
                // about -0.141. All three are 0 at both ends of the swing.
                float sq = (float) Math.sqrt(punchIn);
                float f5 = -0.4f * (float) Math.sin(
                    sq * Math.PI
                );
                float f6 = 0.2f * (float) Math.sin(
                    sq * Math.PI * 2
                );
                float f10 = -0.2f * (float) Math.sin(
                    punchIn
                        * Math.PI
                );
                m = tr(m,
                    side * f5,
                    f6,
                    f10
                );
            }
            m = tr(m, hx, hy, hz);
            if (use == USE_CROSSBOW_CHARGED) {
                m = tr(m, side * -0.641864f, 0, 0);
                m = ry(m, side * 10);
            }

            if (punchIn > 0) {
                // f peaks at punchIn about 0.707 and f1 at 0.25. Both return to 0 at 1, so the arc
                // ends in the rest rotation.
                float f = (float) Math.sin(
                    punchIn * punchIn
                        * Math.PI
                );
                float f1 = (float) Math.sin(
                    Math.sqrt(
                        punchIn
                    )
                        * Math.PI
                );
                m = ry(m,
                    side * (45.0f
                        + f
                        * -20.0f)
                );

                m = rz(m,
                    side * f1
                        * -20.0f
                );
                m = rx(m,
                    f1
                        * -80.0f
                );

                m = ry(m,
                    side * -45.0f
                );
            }
        }
        //item display transform: translate, rotate, scale, then move the
        //origin to the item's corner
        m = tr(m, side * disp[3], disp[4], disp[5]);
        m = rx(m, disp[0]);
        m = ry(m, side * disp[1]);
        m = rz(m, side * disp[2]);
        m = sc(m, disp[6], disp[7], disp[8]);
        return tr(m, -0.5f, -0.5f, -0.5f);
    }

    /**
     * The crossbow in the hand: a weighted blend of the rest, loading and
     * aiming poses, weighted by load and aim progress.
     */
    public static float[] crossbowHand(
        float[] pose, boolean left, float equip, float load, float aim,
        float pull, boolean hold
    ) {
        float side = left ? -1f : 1f;
        float hx = side * 0.56f, hy = -0.52f + equip * -0.6f, hz = -0.72f;

        float[] m = id();
        m = tr(m, hx + pose[0], hy + pose[1], hz + pose[2]);
        m = ry(m, pose[4]);
        m = rx(m, pose[3]);
        m = rz(m, pose[5]);
        m = tr(m, -hx, -hy, -hz);

        // The three weights always sum to 1. load and aim share w in proportion, and rest takes
        // the remainder. For example, load 0.6 with aim 0.6 gives wl = wa = 0.5 and wr = 0, while
        // load 0.3 with aim 0 gives wl = 0.3 and wr = 0.7. The 1e-4 guard avoids dividing by a
        // zero total.
        float tot = load + aim, w = Math.min(1f, tot);
        float wl = tot > 1e-4f ? load / tot * w : 0;
        float wa = tot > 1e-4f ? aim / tot * w : 0;
        float wr = 1 - wl - wa;

        // Rest is the only pose that applies HOLD. The load and aim poses are built from the hand
        // anchor alone.
        float[] rest = tr(id(), side * XB_REST_LIFT[0], XB_REST_LIFT[1], XB_REST_LIFT[2]);
        if (hold) {
            rest = tr(rest, side * HOLD[0], HOLD[1], HOLD[2]);
            rest = ry(rest, side * HOLD[3]);
            rest = rx(rest, HOLD[4]);
            rest = rz(rest, side * HOLD[5]);
        }
        rest = tr(rest, hx, hy, hz);

        float[] ld = tr(id(), hx, hy, hz);
        ld = tr(ld, side * (-0.641864f + XB_LOAD_POSE[0]), XB_LOAD_POSE[1], XB_LOAD_POSE[2]);
        ld = ry(ld, side * (10 + XB_LOAD_POSE[3]));
        ld = rx(ld, XB_LOAD_POSE[4]);
        ld = rz(ld, side * XB_LOAD_POSE[5]);

        float[] am = tr(id(), hx, hy, hz);
        am = tr(am, side * (-0.641864f + XB_AIM_LIFT[0]), XB_AIM_LIFT[1], XB_AIM_LIFT[2]);
        am = ry(am, side * 10);

        // The blended hand pose is applied inside the body pose, so body rotations still pivot at
        // the hand.
        m = mul(m, blend(rest, wr, ld, wl, am, wa));
        return m;
    }

    // weighted blend of three rigid transforms: rotations averaged as
    // quaternions (hemisphere-aligned to the first), translations linearly
    static float[] blend(float[] a, float wa, float[] b, float wb, float[] c, float wc) {
        // Translations are summed without dividing by the weight total, so callers must pass
        // weights that sum to 1. Rotations are renormalized below.
        float[][] ms = {a, b, c};
        float[] ws = {wa, wb, wc};
        float[] q0 = quat(a);
        float[] acc = new float[4];
        float tx = 0, ty = 0, tz = 0;
        for (int i = 0; i < 3; i++) {
            if (!(ws[i] <= 0)) {
                float[] q = quat(ms[i]);
                // q and -q are the same rotation. Flipping each quaternion into a's hemisphere
                // stops opposite signs from cancelling in the sum.
                float d = q[0] * q0[0] + q[1] * q0[1] + q[2] * q0[2] + q[3] * q0[3];
                float sg = d < 0 ? -1 : 1;
                for (int k = 0; k < 4; k++)
                    acc[k] += q[k] * ws[i] * sg;
                tx += ms[i][12] * ws[i];
                ty += ms[i][13] * ws[i];
                tz += ms[i][14] * ws[i];
            }
        }
        float n = (float) Math.sqrt(acc[0] * acc[0] + acc[1] * acc[1] + acc[2] * acc[2] + acc[3] * acc[3]);
        // The sum is near zero when every weight is 0 or negative. In that case a is returned
        // as-is, translation included.
        if (n < 1e-6f) {
            return a;
        }
        float x = acc[0] / n, y = acc[1] / n, z = acc[2] / n, w = acc[3] / n;
        float[] m = id();
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y + z * w);
        m[2] = 2 * (x * z - y * w);
        m[4] = 2 * (x * y - z * w);
        m[5] = 1 - 2 * (x * x + z * z);
        m[6] = 2 * (y * z + x * w);
        m[8] = 2 * (x * z + y * w);
        m[9] = 2 * (y * z - x * w);
        m[10] = 1 - 2 * (x * x + y * y);
        m[12] = tx;
        m[13] = ty;
        m[14] = tz;
        return m;
    }

    // rotation part of a matrix as a quaternion {x, y, z, w}
    static float[] quat(float[] m) {
        // Expects a pure rotation in the upper 3x3. Scale in the matrix would skew the result.
        // Each branch takes the largest of trace and the diagonal, which keeps s well away from
        // zero before the divisions.
        float m00 = m[0], m11 = m[5], m22 = m[10];
        float trace = m00 + m11 + m22;
        float w, x, y, z;
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1) * 2;
            w = 0.25f * s;
            x = (m[6] - m[9]) / s;
            y = (m[8] - m[2]) / s;
            z = (m[1] - m[4]) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            w = (m[6] - m[9]) / s;
            x = 0.25f * s;
            y = (m[4] + m[1]) / s;
            z = (m[8] + m[2]) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            w = (m[8] - m[2]) / s;
            x = (m[4] + m[1]) / s;
            y = 0.25f * s;
            z = (m[9] + m[6]) / s;
        } else {
            float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
            w = (m[1] - m[4]) / s;
            x = (m[8] + m[2]) / s;
            y = (m[9] + m[6]) / s;
            z = 0.25f * s;
        }
        return new float[]{x, y, z, w};
    }

    public static float[] crossbowDisplay() {
        return new float[]{-90, 0, -55, 0.070625f, 0.2f, 0.070625f,
            0.68f, 0.68f, 0.68f};
    }

    /**
     * The arm holding the crossbow: fist under the grip, shoulder carried
     * along the stock while resting or loading and moved to XB_SH_AIM
     * while aiming.
     */
    public static Ops crossbowArm(
        float[] frame, float[] pose, boolean left, boolean slim,
        float load, float aim
    ) {
        // The weights here match crossbowHand, so the arm follows the same blend as the crossbow.
        float tot = load + aim, w = Math.min(1f, tot);
        float wl = tot > 1e-4f ? load / tot * w : 0;
        float wa = tot > 1e-4f ? aim / tot * w : 0;
        float wr = 1 - wl - wa;
        float side = left ? -1 : 1;

        float[] butt = pt(frame, 0.94f, 0.1f, 0.5f);
        float[] prod = pt(frame, 0.47f, 0.55f, 0.5f);
        float[] c = pt(frame, 0.5f, 0.5f, 0.5f);
        float[] up = pt(frame, 0.5f, 0.5f, 1.5f);
        float[] back = nrm(sub(butt, prod));
        float[] dn = nrm(sub(c, up));
        float[] fist = crossbowFist(frame);

        float[] sh = new float[3];
        // XB_DIP, XB_OUT and XB_DROP bend the carry direction from plain "back along the stock".
        // side mirrors the outward push.
        float[] along = nrm(new float[]{back[0] + dn[0] * XB_DIP + side * XB_OUT,
            back[1] + dn[1] * XB_DIP - XB_DROP,
            back[2] + dn[2] * XB_DIP});
        for (int i = 0; i < 3; i++) {
            float carry = fist[i] + along[i] * 0.8f;
            // While resting or loading, the shoulder trails 0.8 units behind the fist along that
            // direction. Aiming blends it toward the fixed XB_SH_AIM, with x mirrored per side. sh
            // is then mirrored again into shR.
            sh[i] = carry * (wr + wl) + (i == 0 ? side * XB_SH_AIM[0] : XB_SH_AIM[i]) * wa;
        }
        // Body lean passes through at 35% when idle and 95% when fully aiming. z goes from 30% to
        // 100%.
        float f = 0.35f + 0.6f * wa;
        float[] body = {pose[0] * f, pose[1] * f, pose[2] * (0.3f + 0.7f * wa)};
        float[] shR = {side * sh[0], sh[1], sh[2]};
        return armOps(fist, left, slim, body,
            side * (XB_TWIST + 30 * wa + pose[5] * 0.35f), shR);
    }

    // fist position: the grip point pushed below the crossbow by XB_UNDER
    public static float[] crossbowFist(float[] frame) {
        float[] c = pt(frame, 0.5f, 0.5f, 0.5f);
        float[] up = pt(frame, 0.5f, 0.5f, 1.5f);
        float[] dn = nrm(sub(c, up));
        float[] g = pt(frame, XB_GRIP[0], XB_GRIP[1], 0.5f);
        return new float[]{g[0] + dn[0] * XB_UNDER, g[1] + dn[1] * XB_UNDER,
            g[2] + dn[2] * XB_UNDER};
    }

    static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    // normalized vector; straight down for a zero-length input
    static float[] nrm(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return l < 1e-6f
            ? new float[]{0, -1, 0}
            : new float[]{v[0] / l, v[1] / l, v[2] / l};
    }

    public static float XB_UNDER = 0.14f;
    public static float XB_DIP = 0.8f;
    public static float XB_OUT = 0.2f;
    public static float XB_DROP = 0.5f;
    public static float XB_TWIST = 12f;
    public static float[] XB_GRIP = {0.62f, 0.21f, 0.4f};
    public static float[] XB_AIM_LIFT = {0f, 0.06f, 0.06f};
    public static float[] XB_REST_LIFT = {-0.04f, 0.12f, 0.04f};
    public static float[] XB_LOAD_POSE = {0.16f, 0.06f, -0.18f, 25f, 40f, 0f};
    public static float[] XB_SH_LOAD = {0.95f, -0.85f, -0.15f};
    public static float[] XB_SH_AIM = {0.7f, -1.35f, -0.1f};

    public static Ops crossbowPullArm(float[] frame, boolean xbLeft, boolean slim, float load, float pull) {
        return crossbowFreeArm(frame, xbLeft, slim, load, 0, pull);
    }

    /**
     * The free arm: hand on the string while loading, moved to the
     * fore-end while aiming; with little progress the fist stays near the
     * shoulder.
     */
    public static Ops crossbowFreeArm(
        float[] frame, boolean xbLeft, boolean slim,
        float load, float aim, float pull
    ) {
        float tot = load + aim;
        // w starts rising only after the larger progress passes 0.55 and reaches 1 at 1.0. For
        // example, 0.775 maps to 0.5 before smoothing.
        float w = PlayerAnim.smooth(clamp((Math.max(load, aim) - 0.55f) / 0.45f, 0, 1));
        float wa = tot > 1e-4f ? aim / tot : 0;
        // Once any aim weight exists, the string is treated as fully drawn, whatever pull is.
        float d = CrossbowAnim.heaves(Math.max(pull, wa > 0.001f ? 1 : 0));
        float u = XB_STR0[0] + (XB_STR1[0] - XB_STR0[0]) * d;
        float v = XB_STR0[1] + (XB_STR1[1] - XB_STR0[1]) * d;
        float[] str = pt(frame, u, v, 0.5f + XB_HOOK);
        float[] c = pt(frame, 0.5f, 0.5f, 0.5f);
        float[] up = pt(frame, 0.5f, 0.5f, 1.5f);
        float[] dn = nrm(sub(c, up));
        float[] fe = pt(frame, XB_FORE[0], XB_FORE[1], 0.5f);
        float[] fist = new float[3];
        for (int i = 0; i < 3; i++)
            fist[i] = str[i] * (1 - wa) + (fe[i] + dn[i] * XB_UNDER) * wa;

        // The free arm is always on the side opposite the crossbow.
        boolean left = !xbLeft;
        float side = left ? -1 : 1;
        float[] shp = new float[3];
        for (int i = 0; i < 3; i++)
            shp[i] = XB_SH_PULL[i] * (1 - wa) + XB_SH_SUPPORT[i] * wa;

        // e = (1-w)^2 pulls the fist back toward the shoulder at low progress. At w 0 it applies
        // the full pull, scaled per axis by 0.6, 1 and 0.5. At w 1 it has no effect.
        float e = (1 - w) * (1 - w);
        fist[0] += (side * shp[0] - fist[0]) * e * 0.6f;
        fist[1] += (shp[1] - 0.25f - fist[1]) * e;
        fist[2] += (shp[2] - fist[2]) * e * 0.5f;
        return armOps(fist, left, slim, new float[]{0, 0, 0},
            side * (XB_PULL_TWIST * (1 - wa) + 25 * wa), shp);
    }

    public static float[] XB_FORE = {0.56f, 0.44f};
    public static float[] XB_SH_SUPPORT = {-0.1f, -1.3f, -0.15f};
    public static float[] XB_STR0 = {0.47f, 0.53f};
    public static float[] XB_STR1 = {0.78f, 0.22f};
    public static float XB_HOOK = 0.25f;
    public static float XB_PULL_TWIST = -20f;
    public static float[] XB_SH_PULL = {-0.3f, -0.6f, 0.5f};

    public static float[] crossbowFrame(
        float[] pose, boolean left, float equip, float load, float aim,
        float pull, boolean hold, float[] disp
    ) {
        float side = left ? -1f : 1f;
        float[] m = crossbowHand(pose, left, equip, load, aim, pull, hold);
        m = tr(m, side * disp[3], disp[4], disp[5]);
        m = rx(m, disp[0]);
        m = ry(m, side * disp[1]);
        m = rz(m, side * disp[2]);
        m = sc(m, disp[6], disp[7], disp[8]);
        return tr(m, -0.5f, -0.5f, -0.5f);
    }

    // hold offset: x, y, z, then y, x, z rotations in degrees
    public static float[] HOLD = {-0.03f, 0.09f, -0.06f, 6f, -6f, -2f};

    /**
     * Display transform for handheld items: rotation x/y/z, translation
     * x/y/z, scale x/y/z.
     */
    public static float[] handheldDisplay() {
        return new float[]{0, -90, 25, 0.070625f, 0.2f, 0.070625f,
            0.68f, 0.68f, 0.68f};
    }

    /**
     * The point the hand holds for each grip kind, in the item's 0..1
     * display box.
     */
    public static float[] gripPoint(byte grip) {
        switch (grip) {

            case GRIP_BOW:
                return new float[]{0.44f, 0.44f, 0.5f};
            case GRIP_BLOCK:
                return new float[]{0.5f, 0.02f, 0.5f};
            case GRIP_FLAT:
                return new float[]{0.36f, 0.14f, 0.5f};
            case GRIP_CROSSBOW:
                return new float[]{0.7f, 0.29f, 0.5f};
            default: // handle
                return new float[]{0.19f, 0.19f, 0.5f};
        }
    }

    /**
     * Grip kinds: where on the item the hand holds it.
     */
    public static final byte GRIP_HANDLE = 0,
        GRIP_BOW = 1, GRIP_BLOCK = 2,
        GRIP_FLAT = 3, GRIP_CROSSBOW = 4;
    public static float[] SH = {0.75f, -1.1f, -0.75f};
    public static final float HIP_Y = -0.84f, HIP_Z = -0.2f;

    // Ops opcodes: translate, rotate x/y/z, scale
    public static final int T = 0, RX = 1, RY = 2, RZ = 3, S = 4;

    // =================== angle inverse kinematics =======================
    // Aim the arm from the shoulder at a grip point, twist it on its own
    // axis, then place the arm root so the hand lands on the grip.

    /**
     * Solve the arm pose that puts the hand on a grip point. Returns
     * {x, y, z (in 1/16 units), yaw, pitch, twist (in degrees)}. When the
     * arm points straight up or down, yaw is 0.
     */
    public static float[] reach(
        float[] grip,
        boolean left, float handX, float[] body, float twist
    ) {
        return reach(grip, left, handX, body, twist, SH);
    }

    public static float[] reach(
        float[] grip,
        boolean left, float handX, float[] body, float twist,
        float[] sh
    ) {
        float side = left ? -1 : 1;
        // Shoulder position in view space, mirrored by side and offset by the body lean.
        float sx = side * sh[0] + body[0], sy = sh[1] + body[1],
            sz = sh[2] + body[2];

        // grip into the arm's model space (x and y flipped)
        float gx = -grip[0], gy = -grip[1], gz = grip[2];

        float ax = -sx, ay = -sy, az = sz, dx = gx - ax, dy = gy - ay,
            dz = gz - az, l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A grip on the shoulder gives no direction, so the arm points along +y instead.
        if (l < 1e-4f) {
            dx = 0;
            dy = 1;
            dz = 0;
            l = 1;
        }
        dx /= l;

        dy /= l;
        dz /= l;
        // acos keeps pitch in [-pi, 0], so sp is never positive. Dividing both atan2 arguments by
        // sp keeps yaw consistent with that sign. Near vertical, sp is about 0 and yaw is fixed at
        // 0.
        float pitch = -(float) Math.acos(clamp(dy, -1, 1)), sp = (float) Math
            .sin(pitch),
            yaw = Math.abs(sp) < 1e-4f
                ? 0
                : (float) Math.atan2(dx / sp, dz / sp);
        // twist the arm on its own axis, then place the arm root so the
        // hand's offset lands on the grip point
        float[] r = ry(id(), yaw / DEG_TO_RAD);
        r = rx(r, pitch / DEG_TO_RAD);
        r = ry(r, twist);
        // Hand offset in the rotated arm frame: handX in 1/16 units across, 0.5375 along the arm.
        // Subtracting it from the grip places the arm root so the hand lands exactly on the grip.
        float[] h = pt(r, handX / 16f, 0.5375f, 0);
        // Position is returned in 1/16 units, and armOps divides by 16 again.
        return new float[]{(gx - h[0]) * 16f, (gy - h[1]) * 16f,
            (gz - h[2]) * 16f, yaw / DEG_TO_RAD, pitch / DEG_TO_RAD,
            twist};
    }

    public static float[] grip(float[] itemFrame, byte grip) {

        float[] g = gripPoint(
            grip
        );

        return pt(
            itemFrame,
            g[0],
            g[1],
            g[2]
        );
    }

    /**
     * A list of (op, x, y, z) entries, replayed by matrix() into one
     * matrix. Rotations use x as the angle in degrees.
     */
    public static final class Ops {
        /**
         * Entries are 4 floats: the opcode and x, y, z. Opcodes are stored as floats, which is
         * exact for these small integers.
         */
        public float[] a = new float[48];
        public int n;

        public Ops add(int op, float x, float y, float z) {
            // Capacity doubles when full, so adding never fails for want of room.
            if (n + 4 > a.length)
                a = Arrays.copyOf(
                    a,
                    a.length * 2
                );
            a[n++] = op;
            a[n++] = x;
            a[n++] = y;
            a[n++] = z;
            return this;
        }

        public float[] matrix() {
            float[] m = id();

            for (int i = 0; i < n; i += 4) {

                int op = (int) a[i];
                float x = a[i + 1],
                    y = a[i + 2],
                    z = a[i + 3];
                // Any opcode other than T, RX, RY or RZ is replayed as a scale.
                m = op == T
                    ? tr(m, x, y, z)
                    : op == RX
                        ? rx(m, x)
                        : op == RY
                            ? ry(m, x)
                            : op == RZ
                                ? rz(m, x)
                                : sc(m, x, y, z);
            }
            return m;
        }
    }

    /**
     * Ops for an arm whose hand reaches the grip point: flip, place, yaw,
     * pitch, twist. Uses the default shoulder SH.
     */
    public static Ops armOps(
        float[] grip,
        boolean left, boolean slim,
        float[] body, float twist
    ) {
        return armOps(grip, left, slim, body, twist, SH);
    }

    // shoulder used by the guarding arm
    public static float[] SH_GUARD = {0.4f, -0.8f, -0.06f};

    public static Ops armOps(
        float[] grip,
        boolean left, boolean slim,
        float[] body, float twist,
        float[] sh
    ) {
        // handX is +1 for a left arm and -1 for a right one, halved for slim arms. This moves the
        // hand point across the arm's width.
        float handX = (left ? 1 : -1) * (slim ? 0.5f : 1.f);
        float[] r = reach(
            grip,
            left,
            handX,
            body,
            twist,
            sh
        );
        // The 180-degree z turn applies the x/y flip that reach assumes for the grip. The
        // translate and the yaw, pitch and twist rotations then follow reach's output in the same
        // order.
        return new Ops()
            .add(RZ, 180, 0, 0)
            .add(
                T,
                r[0] / 16,
                r[1] / 16,
                r[2] / 16
            )

            .add(RY, r[3], 0, 0)
            .add(RX, r[4], 0, 0)
            .add(RY, r[5], 0, 0);
    }

    /**
     * A leg seen in first person: view pitch, hip placement (dropping as
     * the leg weight fades), then the leg's rotations from the pose.
     */
    public static Ops legOps(
        float[] pose, float pitch,
        boolean leftLeg
    ) {
        // w is the leg weight. At w 0 the hip drops an extra 0.55, and pose[17] adds to that. The
        // leg's side comes from the sign passed in, not from pose[13], which is used only by
        // magnitude.
        float w = pose[10], x = Math.abs(pose[13]) * (leftLeg ? -1 : 1),
            drop = (1 - w) * 0.55f + pose[17];

        return new Ops()
            .add(RX, pitch, 0, 0)
            .add(
                T,
                x,
                HIP_Y - drop,
                HIP_Z

            )

            .add(RY, pose[12], 0, 0)
            .add(RX, pose[11], 0, 0)
            .add(RZ, pose[14], 0, 0)
            // 15/16 scale with the model's x/y flip
            .add(
                S,
                -0.9375f,
                -0.9375f,
                0.9375f
            );
    }

    /**
     * The arm holding the item: reaches the item's grip point, with part
     * of the pose's body lean and twist.
     */
    public static Ops holdingArm(
        float[] itemFrame, byte grip, float[] pose,
        boolean left, boolean slim
    ) {
        float[] g = grip(itemFrame, grip);

        float side = left ? -1 : 1;
        // The arm takes 35%, 45% and 30% of the body offsets. Twist is a base 12 degrees plus 35%
        // of pose z rotation, mirrored by side.
        return armOps(g, left, slim,
            new float[]{pose[0] * 0.35f,
                pose[1] * 0.45f,
                pose[2] * 0.3f},
            side * (12 + pose[5] * 0.35f)
        );
    }

    public static Ops guardArm(float[] pose, boolean mainLeft, boolean slim) {
        boolean left = !mainLeft;
        float sg = mainLeft ? -1 : 1;
        // Guard fist target comes from pose[19..21], with x mirrored when the main hand is left.
        float[] g = {pose[19] * sg, pose[20], pose[21]};

        float w = pose[18];
        // as the guard weight fades, the fist eases back toward the
        // shoulder
        float e = (1 - w) * (1 - w);
        // Same easing as the free crossbow arm. The fist drifts toward the mirrored SH_GUARD
        // shoulder, 0.25 below it, as pose[18] falls toward 0.
        g[0] += (-(mainLeft ? -1 : 1) * SH_GUARD[0] - g[0]) * e * 0.6f;
        g[1] += (SH_GUARD[1] - 0.25f - g[1]) * e;
        g[2] += (SH_GUARD[2] - g[2]) * e * 0.5f;
        return armOps(g, left, slim,
            new float[]{0, 0, 0}, (left ? -1 : 1) * pose[22], SH_GUARD);
    }

    /**
     * The first-person scene: item frame, holding arm, guard arm and leg;
     * the guard arm and leg are null while their weights are near zero.
     */
    public static float[][] scene(
        float[] pose, float pitch,
        boolean mainLeft, boolean slim,
        byte grip, float equip
    ) {
        float[] item = itemFrame(pose, mainLeft, equip, handheldDisplay(),
            0, USE_NONE, 0);
        // The layout is fixed as item, holding arm, guard arm and leg. Callers must handle null in
        // slots 2 and 3.
        float[][] r = new float[4][];
        r[0] = item;
        r[1] = holdingArm(item, grip, pose, mainLeft, slim).matrix();
        r[2] = pose[18] > 0.01f
            ? guardArm(pose, mainLeft, slim).matrix()
            : null;
        // The leg side is chosen by the sign of pose[13]: a negative value selects the left leg.
        r[3] = pose[10] > 0.01f
            ? legOps(pose, pitch, pose[13] < 0).matrix()
            : null;
        return r;
    }

    static float clamp(float v, float lo, float hi) {
        // A NaN v passes through, since v < lo is false and Math.min returns NaN.
        return v < lo ? lo : Math.min(v, hi);
    }
}
