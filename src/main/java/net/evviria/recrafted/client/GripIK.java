/*
 * Solves one arm so that the end of a held item reaches a target point and its held line points
 * along a target aim, and can also map a solved pose back out. solve measures the pivot-to-target
 * vector from the pivot position at p[at+3..at+5] and sweeps elbow bends through cost, which calls
 * local to place the hand end and line. It then builds orthonormal frames for the chosen hand pose
 * and for the target with frameTwistAxes and joins them into a rotation. angles turns that
 * rotation into Euler angles kept close to the current angles at p[at..at+2]. world runs the
 * forward direction. Every method writes into the same static scratch arrays, so calls must not
 * overlap.
 */
package net.evviria.recrafted.client;

/**
 * Arm solve for a weapon grip. A sweep over the elbow bend picks the bend whose hand end keeps
 * the arm's reach ({@link #UPPER} + {@link #FORE} chain) closest to the wanted distance while
 * the held line points along the wanted aim, then the shoulder rotation that maps the hand's
 * frame onto the target frame is turned into Euler angles near the stored pose.
 */
public final class GripIK {

    /**
     * With the elbow straight the hand end sits at (±1, UPPER + FORE, 0), so the longest reach is
     * sqrt(1 + 9.2²), about 9.254.
     */
    public static final float UPPER = 4.0f;
    public static final float FORE = 5.2f;
    static final float DIR_Y = 0.174f; // sin 10 deg
    static final float DIR_Z = -0.985f; // -cos 10 deg
    /** Furthest elbow bend, in radians, the sweep may choose; 0 is straight. */
    static final float MIN_BEND = -2.2f;

    /** Weight of the aim error against the reach error in the cost. */
    static final float LINE_WEIGHT = 30f;

    private GripIK() {}

    // Scratch buffers shared by every call; not thread-safe.
    private static final float[] G = new float[3];
    private static final float[] B = new float[3];
    private static final float[] U = new float[9];
    private static final float[] V = new float[9];
    private static final float[] R = new float[9];
    private static final float[] REF = new float[9];

    /** The hand end {@code g} and the held line's direction {@code b} in the pivot's frame,
     * for a bend and a shoulder x. */
    public static void local(float bend, float lx, float[] g, float[] b) {
        // The forearm and the held line are both turned about the x axis by bend, so the line
        // stays fixed relative to the forearm. At bend 0, g = (lx, 9.2, 0) and b = (0, DIR_Y,
        // DIR_Z).
        float c = (float) Math.cos(bend), s = (float) Math.sin(bend);
        g[0] = lx;
        g[1] = UPPER + FORE * c;
        g[2] = FORE * s;
        b[0] = 0;
        b[1] = DIR_Y * c - DIR_Z * s;
        b[2] = DIR_Y * s + DIR_Z * c;
    }

    /** Solves one arm. {@code (tx,ty,tz)} is the wanted hand end, {@code (bx,by,bz)} the wanted
     * aim, and the result lands in {@code out[outAt..+3]} as {@code (rx,ry,rz,bend)}. Returns
     * how far the solved reach misses the wanted distance. */
    public static float solve(float[] p, int at, boolean left, float tx, float ty, float tz,
            float bx, float by, float bz, float[] out, int outAt) {
        // The hand end sits one unit to +x for the left arm and to -x for the right.
        float lx = left ? 1f : -1f;
        float dx = tx - p[at + 3], dy = ty - p[at + 4], dz = tz - p[at + 5];
        float wantLength = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float bl = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        // These guards also keep the later divisions by wantLength and bl, and the normalising in
        // frameTwistAxes, away from zero.
        if (wantLength < 1e-3f || bl < 1e-4f) {
            // Target on the pivot or no aim: keep the current angles with a straight elbow.
            out[outAt] = p[at];
            out[outAt + 1] = p[at + 1];
            out[outAt + 2] = p[at + 2];
            out[outAt + 3] = 0;
            return 0;
        }
        bx /= bl;
        by /= bl;
        bz /= bl;
        // want is the cosine of the angle between the pivot-to-target direction and the aim. This
        // angle does not change when the shoulder turns, so the bend can be chosen before the
        // orientation is.
        float want = (dx * bx + dy * by + dz * bz) / wantLength;
        float best = 0, bestCost = Float.MAX_VALUE;
        // Coarse sweep over the whole bend range, then a finer one around the best sample.
        final int N = 24;
        // The samples run 0, -0.0917, …, -2.2, which is 25 values. Because the test is strict, a
        // tie keeps the earlier and straighter sample.
        for (int i = 0; i <= N; i++) {
            float bend = MIN_BEND * i / N;
            float cost = cost(bend, lx, wantLength, want);
            if (cost < bestCost) {
                bestCost = cost;
                best = bend;
            }
        }
        float step = -MIN_BEND / N;
        // This refines in steps of about 0.0153 across one coarse step on each side of best,
        // clamped to [MIN_BEND, 0].
        for (int i = -6; i <= 6; i++) {
            float bend = Math.max(MIN_BEND, Math.min(0f, best + i * step / 6));
            float cost = cost(bend, lx, wantLength, want);
            if (cost < bestCost) {
                bestCost = cost;
                best = bend;
            }
        }
        // G and B are recomputed because cost left them at the last sampled bend, not at best.
        local(best, lx, G, B);
        // Both frames are built in the same way, so R sends the hand's reach direction exactly
        // onto the target direction. The line lands on the aim only as closely as the chosen bend
        // matched want.
        frameTwistAxes(G[0], G[1], G[2], B[0], B[1], B[2], U);
        frameTwistAxes(dx, dy, dz, bx, by, bz, V);
        // R = V . U^T maps the hand's frame onto the target's.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                R[r * 3 + c] = V[r * 3] * U[c * 3] + V[r * 3 + 1] * U[c * 3 + 1] + V[r * 3 + 2] * U[c * 3 + 2];
        // angles reads R as a row-major matrix.
        angles(R, p[at], p[at + 1], p[at + 2], out, outAt);
        out[outAt + 3] = best;
        float gl = (float) Math.sqrt(G[0] * G[0] + G[1] * G[1] + G[2] * G[2]);
        // Rotation cannot change the reach, so the bend alone decides this miss. For example, a
        // target 10 away gives about 0.746 at bend 0.
        return Math.abs(gl - wantLength);
    }

    /** Cost of one bend: squared reach error, plus the weighted squared error between the held
     * line's and the wanted aim's angle to the pivot-to-hand direction, with a small bias toward
     * bending. */
    private static float cost(float bend, float lx, float wantLength, float want) {
        local(bend, lx, G, B);
        // G[0] is ±1, so gl is at least 1 and the division below is safe.
        float gl = (float) Math.sqrt(G[0] * G[0] + G[1] * G[1] + G[2] * G[2]);
        float have = (G[0] * B[0] + G[1] * B[1] + G[2] * B[2]) / gl;
        float e = gl - wantLength, a = have - want;
        // bend is never positive, so this term adds up to 0.11 at MIN_BEND. Among costs that are
        // nearly equal, the straighter bend wins.
        return e * e + LINE_WEIGHT * a * a - bend * 0.05f;
    }

    /** Orthonormal frame with columns {@code a}, the part of {@code b} orthogonal to it, and their
     * cross product. Falls back to a fixed axis when {@code b} is parallel to {@code a}. */
    private static void frameTwistAxes(float ax, float ay, float az, float bx, float by, float bz, float[] f) {
        float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        float dot = bx * ax + by * ay + bz * az;
        float qx = bx - dot * ax, qy = by - dot * ay, qz = bz - dot * az;
        float ql = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
        // When b is nearly parallel to a, the x axis is used instead, or the y axis when a points
        // mostly along x.
        if (ql < 1e-3f) {
            qx = Math.abs(ax) < 0.9f ? 1 : 0;
            qy = Math.abs(ax) < 0.9f ? 0 : 1;
            qz = 0;
            dot = qx * ax + qy * ay + qz * az;
            qx -= dot * ax;
            qy -= dot * ay;
            qz -= dot * az;
            ql = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
        }
        qx /= ql;
        qy /= ql;
        qz /= ql;
        // Taking c as a × q makes the frame right-handed, so V·Uᵀ has determinant +1.
        float cx = ay * qz - az * qy;
        float cy = az * qx - ax * qz;
        float cz = ax * qy - ay * qx;
        f[0] = ax;
        f[3] = ay;
        f[6] = az;
        f[1] = qx;
        f[4] = qy;
        f[7] = qz;
        f[2] = cx;
        f[5] = cy;
        f[8] = cz;
    }

    /** Decomposes {@code m} into Euler angles, wrapped near {@code (rx,ry,rz)}, choosing whichever
     * of the two equivalent solutions lies closer to them. */
    static void angles(float[] m, float rx, float ry, float rz, float[] out, int outAt) {
        // The reads match m = Rz(gamma)·Ry(beta)·Rx(alpha), with m stored row-major, so m[6] =
        // -sin beta.
        float sb = -m[6];
        float beta = (float) Math.asin(Math.max(-1, Math.min(1, sb)));
        float alpha, gamma;
        if (Math.abs(sb) > 0.99999f) {
            alpha = rx;
            // Near gimbal lock: keep the current x angle and solve the remaining one from
            // the second column.
            float sa = (float) Math.sin(alpha), ca = (float) Math.cos(alpha);
            float yx = m[1], yy = m[4];
            gamma = (float) Math.atan2(sb * sa * yy - ca * yx, ca * yy + sb * sa * yx);
        } else {
            alpha = (float) Math.atan2(m[7], m[8]);
            gamma = (float) Math.atan2(m[3], m[0]);
        }
        // Both angle sets build the same rotation; the stored pose decides which one to use.
        float a1 = CombatPose3.near(alpha, rx);
        float b1 = CombatPose3.near(beta, ry);
        float g1 = CombatPose3.near(gamma, rz);
        // (alpha+π, π-beta, gamma+π) builds the same matrix: the cos beta factor and both sines of
        // alpha and gamma change sign, and these changes cancel in pairs.
        float a2 = CombatPose3.near(alpha + (float) Math.PI, rx);
        float b2 = CombatPose3.near((float) Math.PI - beta, ry);
        float g2 = CombatPose3.near(gamma + (float) Math.PI, rz);
        // This is the squared distance from the current angles. On a tie the first set is kept.
        float e1 = (a1 - rx) * (a1 - rx) + (b1 - ry) * (b1 - ry) + (g1 - rz) * (g1 - rz);
        float e2 = (a2 - rx) * (a2 - rx) + (b2 - ry) * (b2 - ry) + (g2 - rz) * (g2 - rz);
        if (e2 < e1) {
            out[outAt] = a2;
            out[outAt + 1] = b2;
            out[outAt + 2] = g2;
        } else {
            out[outAt] = a1;
            out[outAt + 1] = b1;
            out[outAt + 2] = g1;
        }
    }

    /**
     * Maps the point {@code along} past the hand end on the held line, and the line's direction,
     * from the pivot's frame into the space the pivot's position is given in. Writes the point to
     * {@code out[0..2]} and the direction to {@code out[3..5]}.
     */
    public static void world(float[] p, int at, boolean left, float bend, float along, float[] out) {
        local(bend, left ? 1f : -1f, G, B);
        TwoBoneIK.euler(p[at], p[at + 1], p[at + 2], REF);
        // The point lies along units past the hand end on the held line, still in the pivot's
        // frame.
        float lx = G[0] + B[0] * along, ly = G[1] + B[1] * along, lz = G[2] + B[2] * along;
        out[0] = p[at + 3] + REF[0] * lx + REF[1] * ly + REF[2] * lz;
        out[1] = p[at + 4] + REF[3] * lx + REF[4] * ly + REF[5] * lz;
        out[2] = p[at + 5] + REF[6] * lx + REF[7] * ly + REF[8] * lz;
        // The direction is only rotated by REF. Unlike the point, it gets no pivot offset.
        out[3] = REF[0] * B[0] + REF[1] * B[1] + REF[2] * B[2];
        out[4] = REF[3] * B[0] + REF[4] * B[1] + REF[5] * B[2];
        out[5] = REF[6] * B[0] + REF[7] * B[1] + REF[8] * B[2];
    }
}
