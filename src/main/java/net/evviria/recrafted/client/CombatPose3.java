/*
 * Builds combat arm poses. Swing, guard and hold routines write hand points and blade directions
 * into float arrays. The drive methods then solve each target into three rotation angles per arm
 * and blend them into the pose array. swing tries a swing variant first, then the alternative set,
 * then the per-kind curves, and every one of these paths ends in finish, which mirrors right-hand
 * data for a left hand and fills the twelve-float ik block. drive and driveGrip read the shoulder
 * position from the pose array, optionally turn the target by a yaw, solve, and blend by a weight
 * clamped to 1. The static scratch arrays are filled and used up within a single call, so nothing
 * is kept in them between calls.
 */
package net.evviria.recrafted.client;

/**
 * Arm poses given as targets: a hand point <b>P</b>, a blade direction <b>B</b> and an off-hand point
 * <b>O</b>, solved into the three rotation angles the arm drivers apply.<br>
 * No Minecraft imports.
 */
public final class CombatPose3 {

    /** Target start offsets: main-P(0..2), main-B(3..5), off-P(6..8), off-B(9..11). */
    public static final int M_P = 0, M_B = 3, O_P = 6, O_B = 9;

    /** Below this length a blade direction counts as absent. */
    static final float NO_BLADE = 1e-4f;

    /**
     * Scratch output for solve inside drive, which fills it and reads it back through mixAngles in
     * the same call.
     */
    private static final float[] TMP = new float[3];

    private CombatPose3() {}

    /**
     * Solves the arm angles for a shoulder at (sx, sy, sz), a hand target P and a blade direction B,
     * writing {alpha, beta, gamma} into {@code out} at {@code off}. {@code ref} (nullable) holds the
     * previous angles: of the two equivalent angle triples, the one nearer to it is kept.
     */
    public static void solve(float sx, float sy, float sz,
                             float px, float py, float pz,
                             float bx, float by, float bz,
                             float[] out, int off, float[] ref, int refOff) {
        // A degenerate shoulder→hand axis falls back to +y rather than producing NaN.
        float dx = px - sx, dy = py - sy, dz = pz - sz;
        // l is the shoulder-to-hand distance; only the direction is used from here on, so how far
        // the target is never changes the angles.
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A hand target within 0.001 of the shoulder has no usable direction, so the arm axis
        // becomes +y instead of a division by nearly zero.
        if (l < 1e-3f) { dx = 0; dy = 1; dz = 0; } else { dx /= l; dy /= l; dz /= l; }
        // bl below NO_BLADE marks "no blade"; blade() and the guard routines write all-zero blade
        // vectors for exactly this case.
        float bl = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        // The fallback (0, dz, −dy) is the arm axis crossed with +x, so it is perpendicular to the
        // arm by construction.
        if (bl < NO_BLADE) {
            // no blade: pick a direction perpendicular to the arm axis in the y/z plane
            bx = 0; by = dz; bz = -dy;
            // by² + bz² under 0.04 means the fallback is shorter than 0.2, because the arm lies
            // almost along x; −z is then used unnormalised.
            if (by * by + bz * bz < 0.04f) { by = 0; bz = -1; }
        } else { bx /= bl; by /= bl; bz /= bl; }

        // blade component perpendicular to the arm axis
        float dot = bx * dx + by * dy + bz * dz;
        // q is B with its component along the arm removed; only this perpendicular part decides
        // how the hand rolls about the arm.
        float qx = bx - dot * dx, qy = by - dot * dy, qz = bz - dot * dz;
        float ql = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
        // A blade nearly parallel to the arm (perpendicular part under 0.05) gives an unstable
        // roll, so the roll reference switches to the arm crossed with +x.
        if (ql < 0.05f) {
            qx = 0; qy = dz; qz = -dy;
            // (0, dz, −dy)·d is dz·dy − dy·dz = 0, so this projection removes nothing and only
            // keeps the vector in plane with the arm for numerical noise.
            float d2 = qy * dy + qz * dz;
            qy -= d2 * dy; qz -= d2 * dz; qx -= d2 * dx;
            ql = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
            // When even that vector vanishes, (0,0,−1) with ql = 1 is taken as the roll reference.
            if (ql < 1e-4f) { qx = 0; qy = 0; qz = -1; ql = 1f; }
        }
        // hand frame: y = arm axis, z = −perpendicular blade, x = y × z
        float zx = -qx / ql, zy = -qy / ql, zz = -qz / ql;
        // x = y × z completes a right-handed frame whose columns are x, the arm axis d and z. The
        // three angles below are read from this frame's entries.
        float xx = dy * zz - dz * zy, xy = dz * zx - dx * zz, xz = dx * zy - dy * zx;
        // β comes from −x.z, clamped so rounding slightly past ±1 cannot make asin return NaN.
        float beta = (float) Math.asin(PlayerAnim.clamp(-xz, -1f, 1f));
        float alpha, gamma;
        // When |x.z| is near 1, cos β is near zero and α and γ cannot be told apart. α is fixed at
        // 0 and the whole turn goes into γ.
        if (Math.abs(xz) > 0.99999f) {
            alpha = 0; gamma = (float) Math.atan2(-dx, dy);
        } else {
            // Example: shoulder at the origin, P = (0,−10,0), B = (0,0,−1). Then d = (0,−1,0), z =
            // (0,0,1) and x = (−1,0,0), which gives β = 0, α = atan2(0,1) = 0 and γ = atan2(0,−1)
            // = π.
            alpha = (float) Math.atan2(dz, zz);
            gamma = (float) Math.atan2(xy, xx);
        }

        // Without ref the raw triple is written, with α and γ in (−π, π] and β in [−π/2, π/2].
        if (ref != null) {
            float ra = ref[refOff], rb = ref[refOff + 1], rg = ref[refOff + 2];
            // Each angle of both triples is wrapped to within π of its reference. For example,
            // near(3.5, 0) gives 3.5 − 2π ≈ −2.78. The triple with the smaller squared distance to
            // the reference is kept, so successive solves do not flip or spin the arm.
            float a1 = near(alpha, ra), b1 = near(beta, rb), g1 = near(gamma, rg);
            float a2 = near(alpha + (float) Math.PI, ra), b2 = near((float) Math.PI - beta, rb),
                  g2 = near(gamma + (float) Math.PI, rg);   // the equivalent triple (α+π, π−β, γ+π)
            float e1 = sq(a1 - ra) + sq(b1 - rb) + sq(g1 - rg);
            float e2 = sq(a2 - ra) + sq(b2 - rb) + sq(g2 - rg);
            // On a tie the first triple is kept.
            if (e2 < e1) { alpha = a2; beta = b2; gamma = g2; }
            else { alpha = a1; beta = b1; gamma = g1; }
        }
        // The result may lie outside (−π, π] once it has been wrapped towards ref. This is what
        // lets mixAngles blend continuously.
        out[off] = alpha; out[off + 1] = beta; out[off + 2] = gamma;
    }

    private static float sq(float v) { return v * v; }
    /**
     * Adds or subtracts whole turns until a is within π of ref; the angle itself is unchanged. For
     * example, near(−3, 3) gives −3 + 2π ≈ 3.28.
     */
    static float near(float a, float ref) {
        while (a - ref > Math.PI) a -= 2 * (float) Math.PI;
        while (a - ref < -Math.PI) a += 2 * (float) Math.PI;
        return a;
    }

    /** Angular lerp of three angles towards a target, each taking the shortest way around. */
    static void mixAngles(float[] p, int at, float[] t, int to, float w) {
        // Blends in place. With w = 1 each angle lands exactly on the wrapped target. For example,
        // p = 3.0, t = −3.0 and w = 0.5: the target wraps to 3.28, so p becomes 3.14 instead of
        // swinging through 0.
        for (int i = 0; i < 3; i++) {
            float target = near(t[to + i], p[at + i]);   // shortest way around, then blend
            p[at + i] += (target - p[at + i]) * w;
        }
    }

    /**
     * Writes one three-float slot of a target array. The ik block is laid out as the M_P, M_B, O_P
     * and O_B offsets describe.
     */
    static void set(float[] ik, int at, float x, float y, float z) {
        ik[at] = x; ik[at + 1] = y; ik[at + 2] = z;
    }
    /**
     * Stores a unit blade direction, or all zeros when the input is shorter than NO_BLADE. solve
     * reads zeros as "pick a perpendicular roll itself".
     */
    static void blade(float[] ik, int at, float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        if (l < NO_BLADE) set(ik, at, 0, 0, 0); else set(ik, at, x / l, y / l, z / l);
    }

    /** Writes the swing targets for the current swing kind into {@code in.ik}. Returns false for kinds
     *  without an authored swing. */
    static boolean swing(PlayerAnim.In in, float p) {
        // A variant that has no form for this swing kind returns false and falls through, so
        // variants override the standard set only where they define a curve.
        if (in.swingVariant != 0 && variant(in, p)) return true;
        // The alternative set handles every swing kind, so nothing below runs while
        // PlayerAnim.zelda(in) is true.
        if (PlayerAnim.zelda(in)) { zelda(in, p); return true; }
        float[] k = in.ik;
        // The larger of the two guard values decides how far the rest pose moves towards the armed
        // stance.
        float stance = Math.max(in.bladeStance, in.weaponGuard);
        // box plays the same role for the fist-only kinds 3, 9 and 11.
        float box = Math.max(in.boxStance, in.boxingGuard);
        float x, y, z, bx, by, bz, ox, oy, oz;
        boolean twoHanded;
        // Every authored case assigns all nine target floats and twoHanded; the default returns
        // before finish, leaving in.ik as it was.
        switch (in.swingKind) {
            case 0 -> {
                float restX = PlayerAnim.mix(-4f, -3f, stance), restY = PlayerAnim.mix(7f, 5f, stance), restZ = PlayerAnim.mix(-4f, -7f, stance);
                // Each PlayerAnim.k call passes the swing time followed by ascending time/value
                // pairs. The first and last values equal the rest point, so the hand leaves from
                // and returns to rest by time 0.40.
                x = PlayerAnim.k(p, 0f, restX, 0.09f, -8.5f, 0.125f, -5.5f, 0.15f, -1.5f, 0.20f, 2.5f, 0.27f, 4f, 0.40f, restX);
                y = PlayerAnim.k(p, 0f, restY, 0.09f, -6.5f, 0.125f, -3f, 0.15f, 0.5f, 0.20f, 4.5f, 0.27f, 7.5f, 0.40f, restY);
                z = PlayerAnim.k(p, 0f, restZ, 0.09f, 0.5f, 0.125f, -7.5f, 0.15f, -9f, 0.20f, -7f, 0.27f, -4.5f, 0.40f, restZ);
                bx = PlayerAnim.k(p, 0f, 0.15f, 0.09f, 0.25f, 0.125f, -0.55f, 0.15f, 0.25f, 0.20f, 0.75f, 0.27f, 0.75f, 0.40f, 0.15f);
                by = PlayerAnim.k(p, 0f, -0.62f, 0.09f, -0.55f, 0.125f, -0.75f, 0.15f, 0.05f, 0.20f, 0.35f, 0.27f, 0.5f, 0.40f, -0.62f);
                bz = PlayerAnim.k(p, 0f, -0.75f, 0.09f, 0.8f, 0.125f, -0.35f, 0.15f, -0.95f, 0.20f, -0.40f, 0.27f, 0.25f, 0.40f, -0.75f);
                ox = PlayerAnim.k(p, 0f, 5.5f, 0.09f, 6.5f, 0.15f, 6f, 0.27f, 7f, 0.40f, 5.5f); oy = PlayerAnim.k(p, 0f, 7f, 0.09f, 1.5f, 0.15f, 5f, 0.27f, 7.5f, 0.40f, 7f);
                oz = PlayerAnim.k(p, 0f, -3.5f, 0.09f, -8f, 0.15f, -2f, 0.27f, 3.5f, 0.40f, -3.5f); twoHanded = false; }
            case 1 -> {
                float restX = PlayerAnim.mix(-4f, -3f, stance), restY = PlayerAnim.mix(7f, 5f, stance), restZ = PlayerAnim.mix(-4f, -7f, stance);
                // Kind 1 runs the hand from positive x to −8 x at 0.27, the mirror direction of
                // kind 0's sweep, and ends at the same rest pose.
                x = PlayerAnim.k(p, 0f, restX, 0.09f, 3.5f, 0.135f, 1f, 0.18f, -3f, 0.27f, -8f, 0.40f, restX);
                y = PlayerAnim.k(p, 0f, restY, 0.09f, 7f, 0.135f, 3f, 0.18f, -0.5f, 0.27f, -4.5f, 0.40f, restY);
                z = PlayerAnim.k(p, 0f, restZ, 0.09f, -4f, 0.135f, -8.5f, 0.18f, -9f, 0.27f, -4f, 0.40f, restZ);
                bx = PlayerAnim.k(p, 0f, 0.15f, 0.09f, 0.7f, 0.135f, 0.15f, 0.18f, -0.6f, 0.27f, -0.55f, 0.40f, 0.15f);
                by = PlayerAnim.k(p, 0f, -0.62f, 0.09f, 0.45f, 0.135f, -0.1f, 0.18f, -0.35f, 0.27f, -0.75f, 0.40f, -0.62f);
                bz = PlayerAnim.k(p, 0f, -0.75f, 0.09f, 0.45f, 0.135f, -0.95f, 0.18f, -0.65f, 0.27f, 0.35f, 0.40f, -0.75f);
                ox = PlayerAnim.k(p, 0f, 5.5f, 0.09f, 6.5f, 0.18f, 7f, 0.27f, 6.5f, 0.40f, 5.5f); oy = PlayerAnim.k(p, 0f, 7f, 0.09f, 4f, 0.18f, 6f, 0.27f, 3f, 0.40f, 7f);
                oz = PlayerAnim.k(p, 0f, -3.5f, 0.09f, 3f, 0.18f, -1f, 0.27f, -6.5f, 0.40f, -3.5f); twoHanded = false; }
            case 2 -> {
                // The bash is two-handed when the off hand is empty and the item code is 1, 2 or
                // 5, or when twoHand allows it. The main hand then keeps a smaller negative x.
                twoHanded = (in.offHeld == 0 && (in.item == 1 || in.item == 2 || in.item == 5)) || twoHand(in);
                float bashX = twoHanded ? -1.5f : -3.5f;
                x = PlayerAnim.k(p, 0f, -3.5f, 0.14f, bashX - 0.5f, 0.20f, bashX, 0.23f, bashX + 0.5f, 0.31f, bashX + 1f, 0.46f, -3.5f);
                y = PlayerAnim.k(p, 0f, 6f, 0.14f, -10f, 0.20f, -4.5f, 0.23f, 1f, 0.31f, 6.5f, 0.46f, 6f);
                z = PlayerAnim.k(p, 0f, -5f, 0.14f, 1.5f, 0.20f, -7f, 0.23f, -9f, 0.31f, -6.5f, 0.46f, -5f);
                bx = PlayerAnim.k(p, 0f, 0.15f, 0.14f, 0.12f, 0.23f, 0.04f, 0.31f, 0.04f, 0.46f, 0.15f);
                by = PlayerAnim.k(p, 0f, -0.62f, 0.14f, -0.25f, 0.20f, -0.95f, 0.23f, 0.2f, 0.31f, 0.70f, 0.46f, -0.62f);
                bz = PlayerAnim.k(p, 0f, -0.75f, 0.14f, 0.97f, 0.20f, -0.25f, 0.23f, -0.98f, 0.31f, -0.70f, 0.46f, -0.75f);
                // Zero off-hand targets here are placeholders. With ikTwoHand set, callers can
                // place the support hand from the main grip instead, as twoHandGrip does.
                if (twoHanded) { ox = 0f; oy = 0f; oz = 0f; }      // off hand joins the grip
                else {
                    ox = PlayerAnim.k(p, 0f, 5.5f, 0.14f, 7f, 0.23f, 6f, 0.31f, 6.5f, 0.46f, 5.5f);
                    oy = PlayerAnim.k(p, 0f, 7f, 0.14f, 0f, 0.23f, 5.5f, 0.31f, 7f, 0.46f, 7f);
                    oz = PlayerAnim.k(p, 0f, -3.5f, 0.14f, -6f, 0.23f, 1.5f, 0.31f, 3f, 0.46f, -3.5f); } }
            case 3 -> {    // boxing guard based
                float gx = PlayerAnim.mix(-3.5f, -2.5f, box), gy = PlayerAnim.mix(4f, -1f, box), gz = PlayerAnim.mix(-5f, -6f, box);
                // The strike starts and ends at the guard point gx, gy, gz. Around 0.10 it reaches
                // z = −10, the farthest forward point of this kind.
                x = PlayerAnim.k(p, 0f, gx, 0.045f, gx - 0.5f, 0.10f, -1f, 0.16f, -1.2f, 0.26f, gx);
                y = PlayerAnim.k(p, 0f, gy, 0.045f, gy + 0.8f, 0.10f, -2f, 0.16f, -1.6f, 0.26f, gy);
                z = PlayerAnim.k(p, 0f, gz, 0.045f, gz + 2f, 0.10f, -10f, 0.16f, -9.6f, 0.26f, gz);
                // An all-zero blade marks a bare fist, so solve chooses the roll. The off hand
                // stays at a fixed covering point that follows box and does not move with the
                // swing.
                bx = 0f; by = 0f; bz = 0f; ox = 2.6f; oy = PlayerAnim.mix(1f, -1.5f, box); oz = PlayerAnim.mix(-5f, -6.5f, box); twoHanded = false; }
            case 5 -> {
                // Kind 5 keeps the hand high (y about 9) with a short forward thrust in z. The
                // blade stays close to (0.05, −0.4, −0.92) throughout.
                x = PlayerAnim.k(p, 0f, -4.5f, 0.07f, -5.0f, 0.09f, -4.5f, 0.11f, -3.5f, 0.16f, -3.5f, 0.24f, -3.7f, 0.42f, -4.5f);
                y = PlayerAnim.k(p, 0f, 9f, 0.07f, 8.5f, 0.09f, 9.2f, 0.11f, 9f, 0.16f, 9f, 0.24f, 8.8f, 0.42f, 9f);
                z = PlayerAnim.k(p, 0f, -3f, 0.07f, 2.5f, 0.09f, -1f, 0.11f, -4f, 0.16f, -4.4f, 0.24f, -4f, 0.42f, -3f);
                bx = PlayerAnim.k(p, 0f, 0.12f, 0.07f, 0.05f, 0.11f, 0.05f, 0.24f, 0.05f, 0.42f, 0.12f);
                by = PlayerAnim.k(p, 0f, -0.25f, 0.07f, -0.36f, 0.11f, -0.40f, 0.24f, -0.38f, 0.42f, -0.25f);
                bz = PlayerAnim.k(p, 0f, -0.96f, 0.07f, -0.93f, 0.11f, -0.92f, 0.24f, -0.92f, 0.42f, -0.96f);
                ox = PlayerAnim.k(p, 0f, 5.5f, 0.07f, 6f, 0.11f, 7.5f, 0.24f, 7.5f, 0.42f, 5.5f); oy = PlayerAnim.k(p, 0f, 7f, 0.07f, 3f, 0.11f, 4.5f, 0.24f, 4.5f, 0.42f, 7f);
                oz = PlayerAnim.k(p, 0f, -3.5f, 0.07f, -7f, 0.11f, 6f, 0.24f, 6f, 0.42f, -3.5f); twoHanded = false;
                // Whether the grip solver bends the elbow for this kind follows the player's
                // bendArms setting.
                in.ikGrip = in.bendArms; }
            case 9 -> {    // boxing guard based
                float gx = PlayerAnim.mix(-3.5f, -2.5f, box), gy = PlayerAnim.mix(4f, -1f, box), gz = PlayerAnim.mix(-5f, -6f, box);
                // A hook-like path for the fist: x goes out to −9 and back across to +2 before
                // returning to the guard by 0.30.
                x = PlayerAnim.k(p, 0f, gx, 0.06f, -9f, 0.10f, -6.5f, 0.13f, -1f, 0.20f, 2f, 0.30f, gx);
                y = PlayerAnim.k(p, 0f, gy, 0.06f, -0.5f, 0.13f, -1.5f, 0.20f, -1f, 0.30f, gy);
                z = PlayerAnim.k(p, 0f, gz, 0.06f, -3.5f, 0.10f, -7.5f, 0.13f, -8.5f, 0.20f, -7f, 0.30f, gz);
                bx = 0f; by = 0f; bz = 0f; ox = 2.6f; oy = PlayerAnim.mix(1f, -1.5f, box); oz = PlayerAnim.mix(-5f, -6.5f, box); twoHanded = false; }
            case 11 -> {   // boxing guard based
                float gx = PlayerAnim.mix(-3.5f, -2.5f, box), gy = PlayerAnim.mix(4f, -1f, box), gz = PlayerAnim.mix(-5f, -6f, box);
                // The fist dips to y = 8 early and then rises to −5, ending back at the guard by
                // 0.34.
                x = PlayerAnim.k(p, 0f, gx, 0.06f, -5f, 0.14f, -1f, 0.22f, -1f, 0.34f, gx);
                y = PlayerAnim.k(p, 0f, gy, 0.06f, 8f, 0.10f, 3f, 0.14f, -5f, 0.22f, -4.5f, 0.34f, gy);
                z = PlayerAnim.k(p, 0f, gz, 0.06f, -4f, 0.10f, -7f, 0.14f, -6.5f, 0.22f, -6f, 0.34f, gz);
                bx = 0f; by = 0f; bz = 0f; ox = 2.6f; oy = PlayerAnim.mix(1f, -1.5f, box); oz = PlayerAnim.mix(-5f, -6.5f, box); twoHanded = false; }
            default -> { return false; }  // unauthored kind: the layers keep whatever they had
        }
        // A two-handed grip in the main hand turns these swings two-handed as well.
        if (!twoHanded && in.left == in.mainLeft
                && (in.swingKind == 0 || in.swingKind == 1 || in.swingKind == 5)
                && twoHand(in))
            twoHanded = true;
        // Half-swording with a free off hand.
        if (in.swingKind == 5 && in.halfSword > 0.01f && in.stance == 1
                && in.offHeld == 0 && in.left == in.mainLeft)
            twoHanded = true;
        // By this point twoHanded may have been raised from false: by a two-handed grip for kinds
        // 0, 1 and 5 on the main hand, or by half-swording with an empty off hand.
        finish(in, x, y, z, bx, by, bz, ox, oy, oz, twoHanded);
        return true;
    }

    /** The alternative swing set, scaled to the swing length of the current kind. */
    private static void zelda(PlayerAnim.In in, float p) {
        // Same rest blend as swing, except the stance moves the rest point and rest blade further,
        // towards x −6.5 and blade x −0.29.
        float st = Math.max(in.bladeStance, in.weaponGuard);
        float restX = PlayerAnim.mix(-4f, -6.5f, st), restY = PlayerAnim.mix(7f, 8f, st), restZ = PlayerAnim.mix(-4f, -3.6f, st);
        float blx = PlayerAnim.mix(0.15f, -0.29f, st), bly = PlayerAnim.mix(-0.62f, -0.45f, st), blz = PlayerAnim.mix(-0.75f, -0.85f, st);
        float olx = PlayerAnim.mix(5.5f, 4.5f, st), oly = PlayerAnim.mix(7f, 4.5f, st), olz = PlayerAnim.mix(-3.5f, -6.8f, st);
        // len is used as the final key time of every curve below, so the return to rest finishes
        // exactly at the current kind's swing length.
        float len = PlayerAnim.swingLen(in.swingKind);
        float x, y, z, bx, by, bz, ox, oy, oz; boolean two = false;
        // Kinds 0, 1 and 2 have their own curves; every other kind, including the fist kinds, uses
        // the thrust in the default branch.
        switch (in.swingKind) {
            case 0 -> {
                // These keys are spaced more tightly than the standard set's: the cut runs from
                // 0.09 to 0.21 and is then held until 0.3 before the return.
                x = PlayerAnim.k(p, 0f, restX, 0.05f, -7.8f, 0.09f, -9.5f, 0.115f, -8.5f, 0.135f, -2.5f, 0.165f, 2f, 0.21f, 5.5f, 0.3f, 5f, len, restX);
                y = PlayerAnim.k(p, 0f, restY, 0.05f, 2f, 0.09f, -0.5f, 0.115f, 1.5f, 0.135f, 2.8f, 0.165f, 4f, 0.21f, 5f, 0.3f, 5.5f, len, restY);
                z = PlayerAnim.k(p, 0f, restZ, 0.05f, -2.5f, 0.09f, 2.5f, 0.115f, -5.5f, 0.135f, -10.2f, 0.165f, -9f, 0.21f, -6.5f, 0.3f, -6f, len, restZ);
                bx = PlayerAnim.k(p, 0f, blx, 0.05f, 0.1f, 0.09f, 0.35f, 0.115f, 0.3f, 0.135f, 0.97f, 0.165f, 0.75f, 0.21f, 0.3f, 0.3f, 0.25f, len, blx);
                by = PlayerAnim.k(p, 0f, bly, 0.05f, -0.8f, 0.09f, -0.4f, 0.115f, -0.9f, 0.135f, 0.05f, 0.165f, 0.12f, 0.21f, 0.25f, 0.3f, 0.3f, len, bly);
                bz = PlayerAnim.k(p, 0f, blz, 0.05f, 0.1f, 0.09f, 0.85f, 0.115f, 0.3f, 0.135f, 0.22f, 0.165f, 0.62f, 0.21f, 0.92f, 0.3f, 0.92f, len, blz);
                ox = PlayerAnim.k(p, 0f, olx, 0.09f, 5.5f, 0.135f, 7f, 0.21f, 8.5f, 0.3f, 8f, len, olx);
                oy = PlayerAnim.k(p, 0f, oly, 0.09f, 1f, 0.135f, 4f, 0.21f, 6f, 0.3f, 6.5f, len, oly);
                oz = PlayerAnim.k(p, 0f, olz, 0.09f, -9.5f, 0.135f, -3f, 0.21f, 3f, 0.3f, 2f, len, olz); }
            case 1 -> {
                x = PlayerAnim.k(p, 0f, restX, 0.05f, 2f, 0.09f, 5f, 0.115f, 1.5f, 0.135f, -2f, 0.165f, -6.5f, 0.21f, -11f, 0.3f, -10f, len, restX);
                y = PlayerAnim.k(p, 0f, restY, 0.05f, 6f, 0.09f, 6f, 0.115f, 4f, 0.135f, 1.5f, 0.165f, -0.5f, 0.21f, -2f, 0.3f, -1.5f, len, restY);
                z = PlayerAnim.k(p, 0f, restZ, 0.05f, -6f, 0.09f, -3.5f, 0.115f, -9f, 0.135f, -9.8f, 0.165f, -7.5f, 0.21f, -2.5f, 0.3f, -3f, len, restZ);
                bx = PlayerAnim.k(p, 0f, blx, 0.05f, 0.4f, 0.09f, 0.2f, 0.115f, 0.1f, 0.135f, -0.96f, 0.165f, -0.85f, 0.21f, -0.6f, 0.3f, -0.55f, len, blx);
                by = PlayerAnim.k(p, 0f, bly, 0.05f, 0.2f, 0.09f, 0.35f, 0.115f, 0.95f, 0.135f, -0.2f, 0.165f, -0.35f, 0.21f, -0.5f, 0.3f, -0.5f, len, bly);
                bz = PlayerAnim.k(p, 0f, blz, 0.05f, 0.5f, 0.09f, 0.92f, 0.115f, 0.2f, 0.135f, -0.15f, 0.165f, 0.3f, 0.21f, 0.62f, 0.3f, 0.65f, len, blz);
                ox = PlayerAnim.k(p, 0f, olx, 0.09f, 6f, 0.135f, 7.5f, 0.21f, 9f, 0.3f, 8.5f, len, olx);
                oy = PlayerAnim.k(p, 0f, oly, 0.09f, 3f, 0.135f, 4f, 0.21f, 5f, 0.3f, 5.5f, len, oly);
                oz = PlayerAnim.k(p, 0f, olz, 0.09f, -6f, 0.135f, -2f, 0.21f, 2.5f, 0.3f, 2f, len, olz); }
            case 2 -> {
                // Unlike the standard bash, any free off hand makes this bash two-handed; the item
                // and grip are not checked.
                two = in.offHeld == 0;                // free off hand → two-handed
                x = PlayerAnim.k(p, 0f, restX, 0.08f, -3f, 0.15f, -2.5f, 0.18f, -2.2f, 0.20f, -2f, 0.215f, -2f, 0.26f, -2f, 0.36f, -2.5f, len, restX);
                y = PlayerAnim.k(p, 0f, restY, 0.08f, -4f, 0.15f, -8.5f, 0.18f, -8f, 0.20f, -7f, 0.215f, -6f, 0.26f, 7.5f, 0.36f, 8f, len, restY);
                z = PlayerAnim.k(p, 0f, restZ, 0.08f, -1f, 0.15f, 1f, 0.18f, -4.5f, 0.20f, -7f, 0.215f, -8.5f, 0.26f, -8f, 0.36f, -7.5f, len, restZ);
                bx = PlayerAnim.k(p, 0f, blx, 0.08f, 0.05f, 0.15f, 0.05f, 0.18f, -0.55f, 0.20f, -0.97f, 0.215f, -0.15f, 0.26f, 0.05f, 0.36f, 0.05f, len, blx);
                by = PlayerAnim.k(p, 0f, bly, 0.08f, -0.35f, 0.15f, 0.35f, 0.18f, -0.35f, 0.20f, -0.2f, 0.215f, 0.6f, 0.26f, 0.75f, 0.36f, 0.78f, len, bly);
                bz = PlayerAnim.k(p, 0f, blz, 0.08f, 0.93f, 0.15f, 0.94f, 0.18f, 0.75f, 0.20f, 0.1f, 0.215f, -0.78f, 0.26f, 0.66f, 0.36f, 0.62f, len, blz);
                if (two) { ox = 0f; oy = 0f; oz = 0f; }
                else { ox = PlayerAnim.k(p, 0f, olx, 0.15f, 5f, 0.215f, 7f, 0.26f, 8.5f, 0.36f, 8f, len, olx);
                       oy = PlayerAnim.k(p, 0f, oly, 0.15f, -1f, 0.215f, 3f, 0.26f, 6f, 0.36f, 6.5f, len, oly);
                       oz = PlayerAnim.k(p, 0f, olz, 0.15f, -7f, 0.215f, -2f, 0.26f, 3f, 0.36f, 2.5f, len, olz); } }
            default -> {
                // Only a half-sword stance 1 thrust, on the main hand with an empty off hand, is
                // two-handed.
                two = in.halfSword > 0.01f && in.stance == 1 && in.offHeld == 0 && in.left == in.mainLeft;
                x = PlayerAnim.k(p, 0f, restX, 0.04f, -6.5f, 0.07f, -7.5f, 0.09f, -5f, 0.11f, -2f, 0.16f, -2f, 0.24f, -2.2f, len, restX);
                y = PlayerAnim.k(p, 0f, restY, 0.04f, -0.5f, 0.07f, -3f, 0.09f, -5f, 0.11f, -7f, 0.16f, -6.8f, 0.24f, -6.4f, len, restY);
                z = PlayerAnim.k(p, 0f, restZ, 0.04f, -1f, 0.07f, 2f, 0.09f, -3.5f, 0.11f, -7.5f, 0.16f, -8f, 0.24f, -7.6f, len, restZ);
                bx = PlayerAnim.k(p, 0f, blx, 0.04f, 0.15f, 0.07f, 0.25f, 0.09f, 0.1f, 0.11f, 0f, 0.24f, 0f, len, blx);
                by = PlayerAnim.k(p, 0f, bly, 0.04f, 0.2f, 0.07f, 0.35f, 0.09f, 0.35f, 0.11f, 0.25f, 0.16f, 0.26f, 0.24f, 0.28f, len, bly);
                bz = PlayerAnim.k(p, 0f, blz, 0.04f, -0.97f, 0.07f, -0.9f, 0.09f, -0.93f, 0.11f, -0.97f, 0.16f, -0.96f, 0.24f, -0.96f, len, blz);
                ox = PlayerAnim.k(p, 0f, olx, 0.07f, 5f, 0.09f, 6f, 0.11f, 8f, 0.24f, 8f, len, olx);
                oy = PlayerAnim.k(p, 0f, oly, 0.07f, 0.5f, 0.09f, 3f, 0.11f, 7f, 0.24f, 7f, len, oly);
                oz = PlayerAnim.k(p, 0f, olz, 0.07f, -9f, 0.09f, -4f, 0.11f, 5.5f, 0.24f, 5f, len, olz);
                // The off-hand curve is computed first and then cleared when the grip is
                // two-handed.
                if (two) { ox = 0f; oy = 0f; oz = 0f; }
            }
        }
        // finish sets ikTwoHand before ikGrip is copied from bendArms, so both flags always come
        // from the same call.
        finish(in, x, y, z, bx, by, bz, ox, oy, oz, two);
        in.ikGrip = in.bendArms;
    }

    /** Mirrors a right-hand target onto the live hand (x negates), writes the main and off targets, and
     *  gives the off hand a blade direction only when it holds a weapon and the swing is not two-handed. */
    private static void finish(PlayerAnim.In in, float x, float y, float z, float bx, float by, float bz,
                               float ox, float oy, float oz, boolean two) {
        // All curves are authored for a right hand. For a left hand, negating x mirrors both
        // points and directions across the body's y–z plane.
        float[] k = in.ik;
        // Example: in.left true and x = −4 gives a stored main x of +4; blade x 0.15 becomes
        // −0.15.
        float sg = in.left ? -1f : 1f;
        set(k, M_P, x * sg, y, z);
        blade(k, M_B, bx * sg, by, bz);
        set(k, O_P, ox * sg, oy, oz);
        // The other hand's item is offHeld when the live hand is the main hand, and otherwise
        // held.
        boolean otherWep = in.left == in.mainLeft ? SwingIntent.weapon(in.offHeld) : SwingIntent.weapon(in.held);
        // The fixed off-hand blade (−0.22, −0.55, −0.8) is normalised and mirrored like the main
        // blade. Zeros are stored otherwise, so an empty or supporting hand gets a roll chosen by
        // solve.
        if (otherWep && !two)
            blade(k, O_B, -0.22f * sg, -0.55f, -0.8f);
        else
            set(k, O_B, 0f, 0f, 0f);
        // Consumers decide from ikTwoHand whether to use O_P or a grip-derived support point.
        in.ikTwoHand = two;
    }

    /**
     * Two-handed only for grip 1 with an empty off hand in stance 2 or 3. Half-swording is checked
     * separately by its callers.
     */
    static boolean twoHand(PlayerAnim.In in) {
        return in.grip == 1 && in.offHeld == 0 && (in.stance == 2 || in.stance == 3);
    }

    /** Distance of the supporting hand along the blade from the main grip. */
    static float supportAlong(PlayerAnim.In in, float t) {
        // Half-swording moves the support hand linearly from −2.6 to 5.5 as halfSword goes from 0
        // to 1. For example, 0.5 gives 2.75 − 1.3 = 1.45.
        if (in.swingKind == 5 && in.stance == 1 && in.halfSword > 0.01f) {
            // Negative values put the support hand on the side opposite the blade direction,
            // behind the main grip.
            return 5.5f * in.halfSword - 2.6f * (1f - in.halfSword);
        }
        switch (in.stance) {
            // Only variant 5 of kind 5 in stance 2 slides the support hand: it moves from 6.5 to
            // 7.5, in to 2.5, and back to 6.5 by 0.38.
            case 2: return in.swingVariant == 5 && in.swingKind == 5
                    ? PlayerAnim.k(t, 0f, 6.5f, 0.07f, 7.5f, 0.15f, 2.5f, 0.27f, 2.5f, 0.38f, 6.5f) : 6.5f;
            case 3: return 3.5f;
            // −2.6 matches the default support offset used by the short twoHandGrip overload.
            default: return -2.6f;
        }
    }

    /**
     * Byte codes 1 to 6 under fixed names; this class only declares them.
     */
    static final class ComboGraphV {
        static final byte SWEEP = 1;
        static final byte STAB = 2;
        static final byte HEAVY = 3;
        static final byte RIP = 4;
        static final byte LUNGE = 5;
        static final byte SHAFT = 6;
    }

    /**
     * Speed factor per swing variant, with 1 for codes not listed. For example, variant 3 gives
     * 0.74 and variant 4 gives 1.15.
     */
    static float variantSpeed(byte variant) {
        switch (variant) {
            case 1: case 5: return 0.85f;
            case 2: return 1.1f;
            case 3: return 0.74f;
            case 4: return 1.15f;
            default: return 1f;
        }
    }

    /** Swing variants; false when the variant has no form for the current swing kind. */
    private static boolean variant(PlayerAnim.In in, float t) {
        // Variants are two-handed only when the live hand is the main hand and twoHand allows it.
        // They never check for half-swording.
        boolean two = twoHand(in) && in.left == in.mainLeft;
        // The off hand keeps its rest point for every variant except 2.
        float ox = 5.5f, oy = 7f, oz = -3.5f;
        float x, y, z, bx, by, bz;
        // Each case checks the swing kind first and returns false if it does not match, which
        // sends swing on to the alternative or standard curves.
        switch (in.swingVariant) {
            case 1 -> {
                // Variant 1 only reshapes kind 1: the hand stays high (y about 9) while the blade
                // turns from −0.75 to +0.75 in x.
                if (in.swingKind != 1) return false;
                x = PlayerAnim.k(t, 0f, -4.5f, 0.09f, -7f, 0.18f, -5.5f, 0.27f, -4f, 0.4f, -4.5f);
                y = PlayerAnim.k(t, 0f, 9f, 0.09f, 8f, 0.18f, 9f, 0.27f, 9f, 0.4f, 9f);
                z = PlayerAnim.k(t, 0f, -3f, 0.09f, 1.5f, 0.18f, 2.5f, 0.27f, 2f, 0.4f, -3f);
                bx = PlayerAnim.k(t, 0f, 0.12f, 0.09f, -0.75f, 0.18f, 0f, 0.27f, 0.75f, 0.4f, 0.12f);
                by = PlayerAnim.k(t, 0f, -0.25f, 0.09f, 0.15f, 0.18f, 0.3f, 0.27f, 0.3f, 0.4f, -0.25f);
                bz = PlayerAnim.k(t, 0f, -0.96f, 0.09f, -0.65f, 0.18f, -0.95f, 0.27f, -0.6f, 0.4f, -0.96f); }
            case 2 -> {
                // Variant 2 needs kind 5 and a reverse grip. The blade points along +z, the
                // opposite way to the other forward thrusts.
                if (!(in.swingKind == 5 && in.reverseGrip)) return false;
                x = PlayerAnim.k(t, 0f, -3.5f, 0.05f, -4.5f, 0.11f, -1.5f, 0.2f, -1.5f, 0.32f, -3.5f);
                y = PlayerAnim.k(t, 0f, 3f, 0.05f, -5f, 0.11f, 5.5f, 0.2f, 8f, 0.32f, 3f);
                z = PlayerAnim.k(t, 0f, -6f, 0.05f, -1f, 0.11f, -8.5f, 0.2f, -7f, 0.32f, -6f);
                bx = 0f;
                by = PlayerAnim.k(t, 0f, -0.3f, 0.05f, -0.3f, 0.11f, -0.75f, 0.2f, -0.95f, 0.32f, -0.3f);
                bz = PlayerAnim.k(t, 0f, 0.95f, 0.05f, 0.95f, 0.11f, 0.65f, 0.2f, 0.3f, 0.32f, 0.95f);
                // The off hand moves in to cover (2.6, 1.5, −6).
                ox = 2.6f; oy = 1.5f; oz = -6f; }
            case 3 -> {
                // Variant 3 has a longer bash (0.52) and a longer sweep (0.48) than the standard
                // curves, and no form for other kinds.
                if (in.swingKind == 2) {
                    x = PlayerAnim.k(t, 0f, -3f, 0.15f, -1.5f, 0.19f, -1.5f, 0.215f, -1f, 0.27f, -0.5f, 0.36f, -0.8f, 0.52f, -3f);
                    y = PlayerAnim.k(t, 0f, 6f, 0.15f, -11f, 0.19f, -5.5f, 0.215f, 2f, 0.27f, 8.5f, 0.36f, 9f, 0.52f, 6f);
                    z = PlayerAnim.k(t, 0f, -5f, 0.15f, 3.5f, 0.19f, -6.5f, 0.215f, -9f, 0.27f, -7f, 0.36f, -6.8f, 0.52f, -5f);
                    bx = PlayerAnim.k(t, 0f, 0.15f, 0.15f, 0.1f, 0.215f, 0.04f, 0.27f, 0.04f, 0.36f, 0.04f, 0.52f, 0.15f);
                    by = PlayerAnim.k(t, 0f, -0.62f, 0.15f, 0.15f, 0.19f, -0.95f, 0.215f, 0.35f, 0.27f, 0.85f, 0.36f, 0.87f, 0.52f, -0.62f);
                    bz = PlayerAnim.k(t, 0f, -0.75f, 0.15f, 0.98f, 0.19f, -0.3f, 0.215f, -0.93f, 0.27f, -0.5f, 0.36f, -0.48f, 0.52f, -0.75f);
                } else if (in.swingKind == 0) {
                    x = PlayerAnim.k(t, 0f, -3.5f, 0.09f, -9.5f, 0.115f, -6.5f, 0.135f, -2f, 0.165f, 2.5f, 0.21f, 5.5f, 0.3f, 5f, 0.48f, -3.5f);
                    y = PlayerAnim.k(t, 0f, 6f, 0.09f, -5f, 0.115f, -2f, 0.135f, 1.5f, 0.165f, 4.5f, 0.21f, 7.5f, 0.3f, 8.5f, 0.48f, 6f);
                    z = PlayerAnim.k(t, 0f, -5f, 0.09f, 2.5f, 0.115f, -6f, 0.135f, -8.5f, 0.165f, -7.5f, 0.21f, -5f, 0.3f, -4f, 0.48f, -5f);
                    bx = PlayerAnim.k(t, 0f, 0.15f, 0.09f, 0.2f, 0.115f, -0.7f, 0.135f, 0.1f, 0.165f, 0.75f, 0.21f, 0.85f, 0.3f, 0.8f, 0.48f, 0.15f);
                    by = PlayerAnim.k(t, 0f, -0.62f, 0.09f, -0.4f, 0.115f, -0.55f, 0.135f, 0f, 0.165f, 0.25f, 0.21f, 0.45f, 0.3f, 0.55f, 0.48f, -0.62f);
                    bz = PlayerAnim.k(t, 0f, -0.75f, 0.09f, 0.9f, 0.115f, 0f, 0.135f, -0.99f, 0.165f, -0.6f, 0.21f, 0.2f, 0.3f, 0.25f, 0.48f, -0.75f);
                } else {
                    // Variant 3 on any kind other than 2 or 0 returns false.
                    return false;
                } }
            case 5 -> {
                // Variant 5 is a smaller kind-5 thrust whose blade direction barely moves.
                if (in.swingKind != 5) return false;
                x = PlayerAnim.k(t, 0f, -4.5f, 0.07f, -5f, 0.15f, -4.5f, 0.27f, -4.5f, 0.38f, -4.5f);
                y = PlayerAnim.k(t, 0f, 9f, 0.07f, 9f, 0.15f, 9.3f, 0.27f, 9.3f, 0.38f, 9f);
                z = PlayerAnim.k(t, 0f, -3f, 0.07f, 3f, 0.15f, -1.5f, 0.27f, -1f, 0.38f, -3f);
                bx = PlayerAnim.k(t, 0f, 0.12f, 0.07f, 0.05f, 0.15f, 0.05f, 0.27f, 0.05f, 0.38f, 0.12f);
                by = PlayerAnim.k(t, 0f, -0.25f, 0.07f, -0.3f, 0.15f, -0.42f, 0.27f, -0.4f, 0.38f, -0.25f);
                bz = PlayerAnim.k(t, 0f, -0.96f, 0.07f, -0.98f, 0.15f, -0.93f, 0.27f, -0.94f, 0.38f, -0.96f); }
            case 6 -> {
                if (in.swingKind != 1) return false;
                x = PlayerAnim.k(t, 0f, -4.5f, 0.09f, -5.5f, 0.18f, -4.5f, 0.27f, -4.5f, 0.4f, -4.5f);
                y = PlayerAnim.k(t, 0f, 9f, 0.09f, 6f, 0.18f, 6.5f, 0.27f, 7f, 0.4f, 9f);
                z = PlayerAnim.k(t, 0f, -3f, 0.09f, 0.5f, 0.18f, -6f, 0.27f, -5f, 0.4f, -3f);
                bx = PlayerAnim.k(t, 0f, 0.12f, 0.09f, 0.95f, 0.18f, 0.97f, 0.27f, 0.9f, 0.4f, 0.12f);
                by = PlayerAnim.k(t, 0f, -0.25f, 0.09f, -0.15f, 0.18f, -0.2f, 0.27f, -0.1f, 0.4f, -0.25f);
                bz = PlayerAnim.k(t, 0f, -0.96f, 0.09f, 0.1f, 0.18f, 0.05f, 0.27f, -0.4f, 0.4f, -0.96f); }
            // Variant 4 and codes above 6 have no case here and always fall through.
            default -> { return false; }
        }
        finish(in, x, y, z, bx, by, bz, ox, oy, oz, two);
        // Every variant uses the grip solver, whatever bendArms says.
        in.ikGrip = true;
        return true;
    }

    /** Boxing guard target for the lead or rear fist; no blade direction. */
    static void boxGuard(boolean leadHand, boolean mainLeft, float stance, float guard, float rec, float bob,
                         float weave, float[] out) {
        // The lead fist sits on +x and the rear fist on −x before any mirroring; the stance
        // parameter is not read.
        float x = leadHand ? PlayerAnim.mix(2.4f, 2f, guard) : PlayerAnim.mix(-2.4f, -1.8f, guard);
        float y = leadHand ? PlayerAnim.mix(-0.5f, -2.5f, guard) : PlayerAnim.mix(0f, -2f, guard);
        float z = leadHand ? PlayerAnim.mix(-7.5f, -7.5f, guard) : PlayerAnim.mix(-6f, -6.5f, guard);
        // Worked numbers: bob 0.1 and rec 0.5 add 0.6 + 1.0 = 1.6 to y, add 1.5 to z and leave x
        // to weave.
        y += bob * 6f + rec * 2f;
        z += rec * 3f;
        x += weave * 8f;
        // Only x is mirrored for a left main hand.
        out[0] = mainLeft ? -x : x; out[1] = y; out[2] = z;
        // A zero blade lets solve choose the fist's roll.
        out[3] = 0f; out[4] = 0f; out[5] = 0f;
    }

    /**
     * Main-hand blade guard. rec raises the hand and pulls it back, and also lifts the blade's y
     * by up to 0.25 before it is normalised.
     */
    static void bladeGuard(boolean mainLeft, float stance, float guard, float rec, float bob, float weave, float[] out) {
        float sg = mainLeft ? -1f : 1f;
        float x = PlayerAnim.mix(-5.5f, -2f, guard) + weave * 6f;
        float y = PlayerAnim.mix(8f, -1f, guard) + bob * 5f + rec * 2.5f;
        float z = PlayerAnim.mix(-5f, -8f, guard) + rec * 3f;
        float bx = PlayerAnim.mix(-0.08f, 0.62f, guard);
        float by = PlayerAnim.mix(-0.45f, -0.76f, guard) + rec * 0.25f;
        float bz = PlayerAnim.mix(-0.89f, -0.2f, guard);
        // The blade is normalised after blending, so the stored direction is always unit length
        // even though the blended components are not.
        float l = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        out[0] = x * sg; out[1] = y; out[2] = z;
        // Mirroring negates both the point x and the blade x, as finish does.
        out[3] = bx / l * sg; out[4] = by / l; out[5] = bz / l;
    }

    /**
     * Short form with no off-hand weapon, no recoil and no weave.
     */
    static void bladeOffhand(boolean mainLeft, float stance, float guard, boolean support, float bob, float[] out) {
        bladeOffhand(mainLeft, stance, guard, support, false, 0f, bob, 0f, out);
    }

    /**
     * Off-hand guard target: a blade guard when offWep is set, otherwise a bare hand.
     */
    static void bladeOffhand(boolean mainLeft, float stance, float guard, boolean support, boolean offWep, float rec,
                             float bob, float weave, float[] out) {
        // Off-hand points are authored on +x, the opposite side to bladeGuard's main hand.
        float sg = mainLeft ? -1f : 1f;
        if (offWep) {
            // Weave moves the off hand the opposite way to the main hand, which adds weave·6 in
            // bladeGuard.
            float x = PlayerAnim.mix(5.2f, 2.2f, guard) - weave * 5f;
            float y = PlayerAnim.mix(5.8f, -0.4f, guard) + bob * 4.5f + rec * 2.2f;
            float z = PlayerAnim.mix(-6.2f, -7.2f, guard) + rec * 2.8f;
            float bx = PlayerAnim.mix(-0.22f, -0.62f, guard);
            float by = PlayerAnim.mix(-0.58f, -0.74f, guard) + rec * 0.22f;
            float bz = PlayerAnim.mix(-0.78f, -0.24f, guard);
            float l = (float) Math.sqrt(bx * bx + by * by + bz * bz);
            out[0] = x * sg; out[1] = y; out[2] = z;
            out[3] = bx / l * sg; out[4] = by / l; out[5] = bz / l;
            return;
        }
        // A non-supporting empty hand stays at the fixed point (7, 7, 2) and is moved only by bob.
        float x = support ? PlayerAnim.mix(6f, 3f, guard) : 7f;
        float y = support ? PlayerAnim.mix(4.5f, 2.5f, guard) : 7f;
        float z = support ? PlayerAnim.mix(-5.5f, -7f, guard) : 2f;
        // Bob moves the bare hand by 3 per unit, less than the 4.5 used for an armed off hand.
        out[0] = x * sg; out[1] = y + bob * 3f; out[2] = z;
        // Zero blade: solve picks the roll for the empty hand.
        out[3] = 0f; out[4] = 0f; out[5] = 0f;
    }

    /** Solves one arm towards a six-float target (optionally turned by {@code yaw}) and blends it in by w. */
    static void drive(float[] p, int armAt, float[] src, int srcOff, float w, float yaw) {
        // A weight of zero or less leaves the arm's current angles untouched.
        if (w <= 0f) return;
        // Only x and z are read here: the yaw turns about the vertical axis, so y of the point and
        // of the blade pass through unchanged.
        float px = src[srcOff], pz = src[srcOff + 2];
        float bx = src[srcOff + 3], bz = src[srcOff + 5];
        // Example: yaw = π/2 gives c = 0 and sn = 1, so a target at (1, y, 0) becomes (0, y, −1).
        if (yaw != 0f) {
            float c = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
            float rpx = c * px + sn * pz;
            pz = -sn * px + c * pz;
            px = rpx;
            float rbx = c * bx + sn * bz;
            bz = -sn * bx + c * bz;
            bx = rbx;
        }
        // Each arm's slot holds three angles followed by the shoulder position, and its current
        // angles serve as ref. The solution is therefore the equivalent triple nearest the present
        // pose.
        solve(p[armAt + 3], p[armAt + 4], p[armAt + 5], px, src[srcOff + 1], pz, bx, src[srcOff + 4], bz,
                TMP, 0, p, armAt);
        // Weights above 1 are clamped, so the arm never overshoots the solved angles.
        mixAngles(p, armAt, TMP, 0, Math.min(1f, w));
    }

    /**
     * Same as drive with no yaw turn.
     */
    static void drive(float[] p, int armAt, float[] src, int srcOff, float w) {
        drive(p, armAt, src, srcOff, w, 0f);
    }

    /**
     * Scratch for GripIK.solve: three angles followed by a bend value, filled and used in the same
     * call.
     */
    private static final float[] GRIP4 = new float[4];

    /** Like {@link #drive} through the grip solver; the strongest-weighted call records the elbow bend. */
    static void driveGrip(PlayerAnim.In in, float[] p, int armAt, boolean left, float[] src, int srcOff, float w,
                          float yaw) {
        // A zero weight returns before mainBend is touched, so it cannot claim the elbow bend.
        if (w <= 0f) return;
        float px = src[srcOff], pz = src[srcOff + 2];
        float bx = src[srcOff + 3], bz = src[srcOff + 5];
        if (yaw != 0f) {
            float c = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
            float rpx = c * px + sn * pz;
            pz = -sn * px + c * pz;
            px = rpx;
            float rbx = c * bx + sn * bz;
            bz = -sn * bx + c * bz;
            bx = rbx;
        }
        // Same yaw turn as drive; the grip solver receives the arm side, and its fourth output is
        // the bend.
        GripIK.solve(p, armAt, left, px, src[srcOff + 1], pz, bx, src[srcOff + 4], bz, GRIP4, 0);
        // mainBendW is only ever raised in this class. Among calls in one pass, the strongest
        // weight, or the last of equal weights, sets mainBend and mainBendLeft.
        float ww = Math.min(1f, w);
        mixAngles(p, armAt, GRIP4, 0, ww);
        if (ww >= in.mainBendW) {
            in.mainBend = GRIP4[3];
            in.mainBendW = ww;
            in.mainBendLeft = left;
        }
    }

    private static final float[] G_LEAD = new float[6];
    private static final float[] G_REAR = new float[6];
    private static final float[] HIT = new float[6];
    static final float GRIP = 9.2f;

    /** Boxing strike: one fist follows the strike curve, the other covers from its guard. */
    static void boxMove(PlayerAnim.In in, float[] p, float mw) {
        // Strike curves are authored for a right-handed body; sg mirrors them for a left one.
        float t = in.moveT;
        boolean mirror = in.left;
        float sg = mirror ? -1f : 1f;
        // Pose slots 12 and 18 swap roles when mirrored, so the lead arm is always the mirrored
        // side's lead.
        int leadAt = mirror ? 12 : 18;
        int rearAt = mirror ? 18 : 12;
        // p[7] is read as the yaw that turns the guard points into the model frame.
        float yaw = p[7];
        // A small idle bob (amplitude 0.035) from the age counter; the guards receive half of it.
        float bob = (float) Math.sin(in.age * 0.24f) * 0.035f;
        // Both guards are built as if the main hand were right (mainLeft false) with full guard,
        // and then mirrored by sg below.
        boxGuard(true, false, 1f, 1f, 0f, bob * 0.5f, 0f, G_LEAD);
        boxGuard(false, false, 1f, 1f, 0f, bob * 0.5f, 0f, G_REAR);
        G_LEAD[0] *= sg;
        G_REAR[0] *= sg;
        // Guards are turned by yaw here, so the later drive calls pass a yaw of 0 and the guards
        // are not turned twice.
        toModel(G_LEAD, yaw);
        toModel(G_REAR, yaw);
        boolean leadStrikes;
        float x, y, z;
        // moveKind 21 is always a rear-fist strike with its own curve, whatever moveDir is.
        if (in.moveKind == 21) {
            leadStrikes = false;
            // Multiplying by sg again undoes the mirroring (sg·sg = 1). The curve is authored
            // right-handed and mirrored only once, into HIT.
            float gx = G_REAR[0] * sg, gy = G_REAR[1], gz = G_REAR[2];
            x = PlayerAnim.k(t, 0f, gx, 0.06f, -4.5f, 0.1f, -3f, 0.13f, -1.2f, 0.22f, -0.8f, 0.32f, -1.5f, 0.44f, gx);
            y = PlayerAnim.k(t, 0f, gy, 0.06f, 7.5f, 0.1f, 2.5f, 0.13f, -3.5f, 0.22f, -5f, 0.32f, -3f, 0.44f, gy);
            z = PlayerAnim.k(t, 0f, gz, 0.06f, -4f, 0.1f, -7.5f, 0.13f, -8f, 0.22f, -7f, 0.32f, -6.5f, 0.44f, gz);
        } else {
            byte d = in.moveDir;
            // Directions 0 and 2 strike with the lead fist; 1 and any other value strike with the
            // rear fist.
            leadStrikes = d == 0 || d == 2;
            float[] g = leadStrikes ? G_LEAD : G_REAR;
            float gx = g[0] * sg, gy = g[1], gz = g[2];
            switch (d) {
                case 0 -> {
                    x = PlayerAnim.k(t, 0f, gx, 0.03f, gx + 0.3f, 0.08f, 1.5f, 0.14f, 1.7f, 0.28f, gx);
                    y = PlayerAnim.k(t, 0f, gy, 0.03f, gy + 0.8f, 0.08f, -1f, 0.14f, -0.8f, 0.28f, gy);
                    z = PlayerAnim.k(t, 0f, gz, 0.03f, gz + 1.2f, 0.08f, -14f, 0.14f, -13.5f, 0.28f, gz); }
                case 1 -> {
                    x = PlayerAnim.k(t, 0f, gx, 0.03f, gx - 0.4f, 0.085f, 0.8f, 0.15f, 0.6f, 0.28f, gx);
                    y = PlayerAnim.k(t, 0f, gy, 0.03f, gy + 1f, 0.085f, -1f, 0.15f, -0.8f, 0.28f, gy);
                    z = PlayerAnim.k(t, 0f, gz, 0.03f, gz + 1.5f, 0.085f, -14f, 0.15f, -13.5f, 0.28f, gz); }
                case 2 -> {
                    x = PlayerAnim.k(t, 0f, gx, 0.04f, 9.5f, 0.07f, 7f, 0.095f, 2.5f, 0.17f, -1.5f, 0.28f, gx);
                    y = PlayerAnim.k(t, 0f, gy, 0.04f, -0.5f, 0.095f, -1.5f, 0.17f, -1f, 0.28f, gy);
                    z = PlayerAnim.k(t, 0f, gz, 0.04f, -3.5f, 0.07f, -7.5f, 0.095f, -9f, 0.17f, -7f, 0.28f, gz); }
                default -> {
                    x = PlayerAnim.k(t, 0f, gx, 0.04f, gx - 0.8f, 0.095f, 0.4f, 0.18f, 0.3f, 0.28f, gx);
                    y = PlayerAnim.k(t, 0f, gy, 0.04f, gy + 2f, 0.095f, -3.5f, 0.18f, -3.2f, 0.28f, gy);
                    z = PlayerAnim.k(t, 0f, gz, 0.04f, gz + 2.5f, 0.095f, -11.5f, 0.18f, -11f, 0.28f, gz); }
            }
        }
        // The strike target is mirrored here and is not turned by yaw; only its start and end
        // points come from the turned guard.
        HIT[0] = x * sg; HIT[1] = y; HIT[2] = z;
        HIT[3] = 0f; HIT[4] = 0f; HIT[5] = 0f;
        // The fist that is not striking holds its guard, moved 0.3 up and 0.8 back.
        float[] cover = leadStrikes ? G_REAR : G_LEAD;
        // This changes the shared guard arrays in place. Both are rebuilt at the top of every
        // call, so the offset never builds up.
        cover[1] -= 0.3f;
        cover[2] += 0.8f;
        // Both fists use the same weight mw and have no blade, so solve chooses their roll.
        drive(p, leadStrikes ? leadAt : rearAt, HIT, 0, mw, 0f);
        drive(p, leadStrikes ? rearAt : leadAt, cover, 0, mw, 0f);
    }

    /**
     * Same rotation about y as drive, applied in place to a point's x and z only.
     */
    private static void toModel(float[] v, float yaw) {
        float c = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
        float x = c * v[0] + sn * v[2];
        v[2] = -sn * v[0] + c * v[2];
        v[0] = x;
    }

    /**
     * Support hand 2.6 behind the main grip, against the blade direction.
     */
    static void twoHandGrip(float[] p, int mainAt, float[] ik, float[] out) {
        twoHandGrip(p, mainAt, ik, -2.6f, out);
    }

    /** Support-hand target: the main grip at {@link #GRIP} from the shoulder, moved {@code along} the blade. */
    static void twoHandGrip(float[] p, int mainAt, float[] ik, float along, float[] out) {
        // The shoulder comes from the main arm's pose slot, at angle offset +3, as in drive.
        float sx = p[mainAt + 3], sy = p[mainAt + 4], sz = p[mainAt + 5];
        float dx = ik[0] - sx, dy = ik[1] - sy, dz = ik[2] - sz;
        // The distance is kept at 0.001 or more so a target on the shoulder cannot divide by zero.
        float l = Math.max(0.001f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        // The main grip is placed GRIP units from the shoulder towards the target, however far
        // away the target is. For example, with the shoulder at the origin and target (0,−20,0),
        // the grip is at (0,−9.2,0).
        float gx = sx + dx / l * GRIP, gy = sy + dy / l * GRIP, gz = sz + dz / l * GRIP;
        // Moving along the blade by along: with blade (0,0,−1) and along −2.6, the grip above
        // gives a support point of (0,−9.2,2.6).
        out[0] = gx + ik[3] * along; out[1] = gy + ik[4] * along; out[2] = gz + ik[5] * along;
        out[3] = ik[3]; out[4] = ik[4]; out[5] = ik[5];
    }

    static void twoHandHold(boolean mainLeft, byte stance, float charge, float brace, float guard, float bob,
                            float[] out) {
        float sg = mainLeft ? -1f : 1f;
        // Charge is remapped so 0.35 and below gives 0 and 0.95 and above gives 1. For example,
        // 0.65 gives 0.5 before smoothing.
        float c = PlayerAnim.smooth(PlayerAnim.clamp((charge - 0.35f) / 0.6f, 0f, 1f));
        float x, y, z, bx, by, bz;
        // Stance 3 and every other stance have separate hold shapes. Both take the charge blend
        // and then the guard blend.
        if (stance == 3) {
            x = PlayerAnim.mix(-2.5f, -1.5f, c); y = PlayerAnim.mix(9.5f, 7.5f, c) + bob * 4f; z = PlayerAnim.mix(-5f, -4f, c);
            bx = PlayerAnim.mix(-0.1f, -0.3f, c); by = PlayerAnim.mix(0.35f, -0.85f, c); bz = PlayerAnim.mix(-0.93f, -0.45f, c);
            // The guard is blended last, so a full guard replaces the charged hold entirely.
            x = PlayerAnim.mix(x, -2f, guard); y = PlayerAnim.mix(y, 3f, guard); z = PlayerAnim.mix(z, -6.5f, guard);
            bx = PlayerAnim.mix(bx, 0.95f, guard); by = PlayerAnim.mix(by, -0.25f, guard); bz = PlayerAnim.mix(bz, 0.1f, guard);
        } else {
            x = -4.5f; y = PlayerAnim.mix(9f, 9.5f, c) + bob * 3f; z = PlayerAnim.mix(-4.5f, 0.5f, c);
            bx = 0.1f; by = -0.2f; bz = -0.97f;
            // For the other stances, brace is applied between charge and guard, so a full guard
            // still overrides a full brace.
            y = PlayerAnim.mix(y, 10.5f, brace); z = PlayerAnim.mix(z, -2f, brace);
            by = PlayerAnim.mix(by, -0.6f, brace); bz = PlayerAnim.mix(bz, -0.8f, brace);
            x = PlayerAnim.mix(x, -3.5f, guard); y = PlayerAnim.mix(y, 5.5f, guard); z = PlayerAnim.mix(z, -6.5f, guard);
            bx = PlayerAnim.mix(bx, 0.9f, guard); by = PlayerAnim.mix(by, -0.4f, guard); bz = PlayerAnim.mix(bz, -0.15f, guard);
        }
        // Normalised after all blends, then mirrored in x for a left main hand.
        float l = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        out[0] = x * sg; out[1] = y; out[2] = z;
        out[3] = bx / l * sg; out[4] = by / l; out[5] = bz / l;
    }

    /**
     * Fixed dagger guard: only the hand point moves with guard and bob.
     */
    static void daggerGuard(boolean mainLeft, float guard, float bob, float[] out) {
        float sg = mainLeft ? -1f : 1f;
        out[0] = PlayerAnim.mix(-2.5f, -2f, guard) * sg;
        out[1] = PlayerAnim.mix(-0.5f, -1.5f, guard) + bob * 5f;
        out[2] = PlayerAnim.mix(-5.5f, -6f, guard);
        // The blade's z is positive, unlike the negative-z blades of the other guards here.
        float bx = -0.1f, by = -0.5f, bz = 0.86f;
        // The length is sqrt(0.01 + 0.25 + 0.7396) ≈ 0.9998, so normalising changes the direction
        // only slightly.
        float l = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        out[3] = bx / l * sg; out[4] = by / l; out[5] = bz / l;
    }
}
