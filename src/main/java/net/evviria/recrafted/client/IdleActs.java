/*
 * Procedural idle emotes, driven entirely by elapsed time t. Each act combines small shaping
 * curves (eased ramps, plateau bells, damped rings, drift and breathing), scales them by a weight
 * w and adds the result onto arrays the caller owns. body layers an act onto third-person offsets
 * and pose channels, and uses reach to turn an arm toward a point placed in head or body space.
 * first rebuilds a first-person pose array from zero, using the same timing curves. Every method
 * shares five static scratch vectors, so calls rely on running one at a time.
 */
package net.evviria.recrafted.client;

import java.util.Arrays;

/**
 * The player's idle emotes (ids 21–32). {@link #body} layers an act onto the third-person body
 * offsets and pose; {@link #first} builds the matching first-person hand pose.
 */
final class IdleActs {
    /**
     * One full turn in radians; multiplying an eased 0..1 ramp by it gives exactly one cycle of
     * sin or cos, as in the neck roll.
     */
    private static final float TAU = (float) (Math.PI * 2.0);
    /**
     * Scratch vectors shared by all methods: reach overwrites axis, dir and ref on every call,
     * while the act methods fill target and point just before they pass them to reach, so a value
     * left in them only lasts until the next fill.
     */
    private static final float[] axis = new float[3], target = new float[3], point = new float[3], ref = new float[3],
        dir = new float[3];

    // Channels of the first-person pose filled by first().
    static final int X = 0, Y = 1, Z = 2, RX = 3, RY = 4, RZ = 5;
    static final int CAM = 6, ROLL = 7;
    // Grip weight and grip channels of the same array.
    static final int GW = 8, GX = 9, GY = 10, GZ = 11, GT = 12;

    private IdleActs() {
    }

    // ── Primitives ──────────────────────────────────────────────────────────────────────────────

    /** Smooth 0..1 ramp — zero velocity at the ends. */
    static float ss(float x) {
        // The polynomial 6x^5 − 15x^4 + 10x^3 has zero first and second derivatives at both ends,
        // and the input is clamped first, so anything below 0 gives 0 and anything above 1 gives
        // 1. Example: x = 0.5 gives 0.125 × (0.5 × (3 − 15) + 10) = 0.125 × 4 = 0.5.
        x = PlayerAnim.clamp(x, 0f, 1f);
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    static float ramp(float t, float a, float b) {
        // Eased step from 0 at time a to 1 at time b, flat outside that window; for example
        // ramp(1.0, 0.5, 1.5) = ss(0.5) = 0.5. Every call here passes a < b, so the division never
        // has a zero denominator.
        return ss((t - a) / (b - a));
    }

    /** 0 → 1 → 0 — a bell between {@code a}..{@code d} with a flat plateau between {@code b} and {@code c}. */
    static float bell(float t, float a, float b, float c, float d) {
        // Product of a rising ramp over a..b and a falling one over c..d, so it reaches 1 only on
        // the plateau b..c and is 0 before a and after d; with b > c the ramps would overlap and
        // the peak would stay below 1. Example: bell(0.3, 0, 0.6, 3, 4) = ss(0.5) × 1 = 0.5.
        return ramp(t, a, b) * (1f - ramp(t, c, d));
    }

    /** A damped oscillation starting at {@code at}, faded in smoothly — the recoil after a strike. */
    static float ring(float t, float at, float freq, float damp) {
        // Nothing moves before the strike time. After it, the sine decays exponentially and is
        // faded in by ss(10·d), which reaches 1 after 0.1 s, so the ring starts with zero slope
        // instead of a jolt. Example: at d = 0.05 the fade factor is ss(0.5) = 0.5.
        if (t <= at) return 0f;
        float d = t - at;
        return (float) (Math.exp(-d * damp) * Math.sin(d * freq)) * ss(d * 10f);
    }

    /** Smooth aperiodic drift in about [-1, 1]. */
    static float drift(float t, float s) {
        // The amplitudes 0.5, 0.3 and 0.2 sum to 1, so the result never leaves [-1, 1]; the three
        // unrelated frequencies keep the pattern from repeating visibly, and s shifts the phases
        // so that different seeds give different wobbles.
        return 0.5f * sin(t * 1.9f + s) + 0.3f * sin(t * 3.1f + s * 1.7f + 1.1f)
            + 0.2f * sin(t * 4.7f + s * 2.3f + 2.0f);
    }

    /**
     * Breathing cycle: rises over the first 40% of each period and falls over the rest; the rate
     * changes linearly from {@code r0} to {@code r1} over {@code len}.
     */
    static float breath(float t, float r0, float r1, float len) {
        // ph integrates a rate that changes linearly from r0 at t = 0 to r1 at t = len, since its
        // derivative is r0 + (r1 − r0)·t/len; with r0 = r1 it is simply r0·t. Example:
        // catch-breath's rate of 1.5 falling to 0.7 over 5.6 gives ph = 3 − 0.8·4/11.2 ≈ 2.71 at t
        // = 2.
        float ph = r0 * t + (r1 - r0) * t * t / (2f * len);
        // The fractional part gives the position inside the current cycle, always in 0..1 because
        // Math.floor rounds toward negative infinity.
        float f = ph - (float) Math.floor(ph);
        // Continuing the example, f ≈ 0.71 is past 0.4, so the curve is on its falling part: 1 −
        // ss(0.31/0.6) ≈ 0.45.
        return f < 0.4f ? ss(f / 0.4f) : 1f - ss((f - 0.4f) / 0.6f);
    }

    /** A short high-frequency tremble starting at {@code at}. */
    static float shiver(float t, float at) {
        if (t <= at) return 0f;
        float d = t - at;
        // The two sines at 83 and 59 rad/s, weighted 0.6 and 0.4, stay within [-1, 1]. The bell
        // opens over 0.05 s, holds until 0.2 s and is closed by 0.5 s after at, so each shiver
        // lasts half a second.
        return (0.6f * sin(d * 83f) + 0.4f * sin(d * 59f + 0.7f)) * bell(t, at, at + 0.05f, at + 0.2f, at + 0.5f);
    }

    /** Pulse: up to 1 within {@code out} seconds after {@code at}, then back to 0 over {@code back} seconds. */
    static float snap(float t, float at, float out, float back) {
        return PlayerAnim.k(t, at, 0f, at + out, 1f, at + out + 0.04f, 0.94f, at + out + back, 0f);
    }

    private static float sin(float x) {
        return (float) Math.sin(x);
    }

    private static float cos(float x) {
        return (float) Math.cos(x);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static void pt(float[] vec, float x, float y, float z) {
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
    }

    private static void toward(float[] vec, float x, float y, float z, float t) {
        vec[0] = lerp(vec[0], x, t);
        vec[1] = lerp(vec[1], y, t);
        vec[2] = lerp(vec[2], z, t);
    }

    /** Rotates a head-local point by the head rotation (pose[0..2]) and offsets it by pose[3..5]. */
    static void headPoint(float[] pose, float x, float y, float z, float[] out) {
        // rotate applies the X angle first, then Y, then Z, so pose[0] tilts the point before
        // pose[1] turns it. The head offset is added afterwards, so it moves the point without
        // itself being rotated.
        rotate(pose[0], pose[1], pose[2], x, y, z, out);
        out[0] += pose[3];
        out[1] += pose[4];
        out[2] += pose[5];
    }

    /** Rotates a body-local point by the body yaw in pose[7]. */
    static void bodyPoint(float[] pose, float x, float y, float z, float[] out) {
        // Only the yaw is applied: y passes through and no offset is added, so the result is
        // relative to the body origin. Example: a yaw of π/2 turns (1, 0, 0) into (0, 0, −1).
        float c = cos(pose[7]), s = sin(pose[7]);
        out[0] = x * c + z * s;
        out[1] = y;
        out[2] = -x * s + z * c;
    }

    private static void rotate(float xr, float yr, float zr, float x, float y, float z, float[] out) {
        // Rotates (x, y, z) about X by xr, then about Y by yr, then about Z by zr. Example: xr =
        // π/2 with the other angles 0 sends (0, 1, 0) to (0, 0, 1), because y1 = 0 and z1 = 1.
        float cx = cos(xr), sx = sin(xr), cy = cos(yr), sy = sin(yr), cz = cos(zr), sz = sin(zr);
        float y1 = y * cx - z * sx, z1 = y * sx + z * cx;
        float x2 = x * cy + z1 * sy, z2 = -x * sy + z1 * cy;
        out[0] = x2 * cz - y1 * sz;
        out[1] = x2 * sz + y1 * cz;
        out[2] = z2;
    }

    // ── Reaching toward a target point ───────────────────────────────────────────────────────────

    /** {@link #reach(float[], int, float[], float, float, float)} with the default forward bow. */
    static void reach(float[] pose, int at, float[] vec, float w) {
        // Passes the bow (0, −0.35), which pushes the midway direction toward −z.
        reach(pose, at, vec, w, 0f, -0.35f);
    }

    /**
     * Turns the arm stored at {@code at..at+5} toward the point {@code vec} by weight {@code w}. The
     * direction moves along the arc between the current and the desired one, bowed by
     * {@code (bx, bz)} at mid-way; the palm twist follows the swing and settles at full weight.
     */
    static void reach(float[] pose, int at, float[] vec, float w, float bx, float bz) {
        // Zero or negative weight leaves the arm untouched, and weights above 1 are cut to 1, so
        // from here on w lies in (0, 1].
        if (w <= 0f) return;
        w = Math.min(1f, w);
        // The arm's own axis is local +Y; rotating it by the three stored angles puts it in the
        // same space as vec. at+3..at+5 act as the origin of the reach.
        rotate(pose[at], pose[at + 1], pose[at + 2], 0f, 1f, 0f, axis); // current arm direction
        // direction from the shoulder to the target
        float dx = vec[0] - pose[at + 3], dy = vec[1] - pose[at + 4], dz = vec[2] - pose[at + 5];
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A target within 0.001 of the shoulder has no usable direction, so the arm keeps its
        // pose.
        if (l < 0.001f) return;
        dx /= l;
        dy /= l;
        dz /= l;
        // th is the whole angle between the current and the wanted direction. The dot product is
        // clamped because rounding can push it slightly outside [-1, 1], where acos returns NaN.
        float th = (float) Math.acos(PlayerAnim.clamp(axis[0] * dx + axis[1] * dy + axis[2] * dz, -1f, 1f));
        float ax = axis[0], ay = axis[1], az = axis[2];
        // dir now holds the direction a fraction w of the way along the arc. Its length is not
        // fixed yet; the code normalises it after the bow is added.
        slerp(ax, ay, az, dx, dy, dz, w, dir);
        // reaching bow: deviate sideways, peak at mid-way
        float bow = sin((float) Math.PI * w);
        float rx = dir[0] + bx * bow, ry = dir[1], rz = dir[2] + bz * bow;
        // 2.35 rad is about 135°. Past it, the plain arc is replaced, with weight k, by a two-leg
        // path through the waypoint m = current + target + unit bow (−z when no bow is given): the
        // first half of w travels to m and the second half goes on to the target. k = ss((th −
        // 2.35)/0.45) grows from 0 at 2.35 to 1 at 2.8 rad; at th = 2.575, k = 0.5 and the two
        // paths are averaged.
        if (th > 2.35f) {
            // near-opposite target: the arc is ill-defined, so pass through a waypoint on the bow side
            float bl = (float) Math.sqrt(bx * bx + bz * bz);
            float mx = ax + dx + (bl > 1e-4f ? bx / bl : 0f);
            float my = ay + dy;
            float mz = az + dz + (bl > 1e-4f ? bz / bl : -1f);
            float ml = (float) Math.sqrt(mx * mx + my * my + mz * mz);
            mx /= ml;
            my /= ml;
            mz /= ml;
            if (w < 0.5f) slerp(ax, ay, az, mx, my, mz, w * 2f, dir);
            else slerp(mx, my, mz, dx, dy, dz, w * 2f - 1f, dir);
            float k = ss((th - 2.35f) / 0.45f);
            rx = lerp(rx, dir[0], k);
            ry = lerp(ry, dir[1], k);
            rz = lerp(rz, dir[2], k);
        }
        // dir is about to be reused for the palm, so the chosen direction moves into dx..dz first.
        dx = rx;
        dy = ry;
        dz = rz;
        // The bow and the linear parts of slerp both change the length, so this normalisation
        // makes d the final unit direction of the arm.
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= dl;
        dy /= dl;
        dz /= dl;
        // carry the palm direction along with the swing of the arm
        rotate(pose[at], pose[at + 1], pose[at + 2], 0f, 0f, -1f, dir);
        float bl2 = (float) Math.sqrt(bx * bx + bz * bz);
        float fx = bl2 > 1e-4f ? bx / bl2 : 0f;
        float fz = bl2 > 1e-4f ? bz / bl2 : -1f;
        // k is the cross product current × new plus 0.05 × (current × unit bow), the axis that
        // swings the arm from its old direction to the new one. The small bow term still gives an
        // axis when the two directions are parallel or opposite and the plain cross product
        // vanishes; if even that is near zero, the palm direction is left as it was.
        float kx = ay * dz - az * dy + 0.05f * (ay * fz);
        float ky = az * dx - ax * dz + 0.05f * (az * fx - ax * fz);
        float kz = ax * dy - ay * dx + 0.05f * (-ay * fx);
        float kl = (float) Math.sqrt(kx * kx + ky * ky + kz * kz);
        float tx = dir[0], ty = dir[1], tz = dir[2];
        if (kl > 1e-5f) {
            kx /= kl;
            ky /= kl;
            kz /= kl;
            // Rodrigues' rotation of the old palm direction by the arm's swing angle an about k,
            // so the palm keeps its relation to the arm while it swings.
            float an = (float) Math.acos(PlayerAnim.clamp(ax * dx + ay * dy + az * dz, -1f, 1f));
            float ca = cos(an), sa = sin(an), kd = kx * dir[0] + ky * dir[1] + kz * dir[2];
            tx = dir[0] * ca + (ky * dir[2] - kz * dir[1]) * sa + kx * kd * (1f - ca);
            ty = dir[1] * ca + (kz * dir[0] - kx * dir[2]) * sa + ky * kd * (1f - ca);
            tz = dir[2] * ca + (kx * dir[1] - ky * dir[0]) * sa + kz * kd * (1f - ca);
        }
        // settle the palm into its resting twist as the weight grows
        float nl = (float) Math.sqrt(dz * dz + dy * dy);
        float nx = 0f, ny = nl > 0.2f ? dz / nl : 0f, nz = nl > 0.2f ? -dy / nl : -1f;
        float nw = ss(w / 0.4f);
        tx = lerp(tx, nx, nw);
        ty = lerp(ty, ny, nw);
        tz = lerp(tz, nz, nw);
        // ref holds −1.6 followed by the arm's current second and third angles. It goes to
        // CombatPose3.solve along with the shoulder, a point ten units along d and the palm
        // direction. The answer lands in axis and replaces the three rotation channels, so
        // anything added to them before reach only affects the starting direction; the shoulder
        // channels are left unchanged.
        ref[0] = -1.6f;
        ref[1] = pose[at + 1];
        ref[2] = pose[at + 2];
        CombatPose3.solve(pose[at + 3], pose[at + 4], pose[at + 5],
            // a far point along the chosen direction
            pose[at + 3] + dx * 10f, pose[at + 4] + dy * 10f, pose[at + 5] + dz * 10f,
            tx, ty, tz, axis, 0, ref, 0);
        pose[at] = axis[0];
        pose[at + 1] = axis[1];
        pose[at + 2] = axis[2];
    }

    /** Interpolates between two unit vectors; falls back to a plain linear blend near parallel ones. */
    private static void slerp(float ax, float ay, float az, float bx, float by, float bz, float w, float[] out) {
        // sl mixes plain linear weights with spherical ones: sin θ ≤ 0.1 gives purely linear
        // weights, sin θ ≥ 0.35 purely spherical ones, and 0.225 half of each. This avoids
        // dividing by a near-zero sin θ. The linear result is shorter than unit length, and reach
        // normalises it afterwards.
        float th = (float) Math.acos(PlayerAnim.clamp(ax * bx + ay * by + az * bz, -1f, 1f));
        float sn = sin(th);
        float sl = ss((sn - 0.1f) / 0.25f); // 0 → plain linear blend when sin(θ) is too small
        float k0 = 1f - w, k1 = w;
        if (sl > 0f) {
            k0 = lerp(k0, sin((1f - w) * th) / sn, sl);
            k1 = lerp(k1, sin(w * th) / sn, sl);
        }
        out[0] = k0 * ax + k1 * bx;
        out[1] = k0 * ay + k1 * by;
        out[2] = k0 * az + k1 * bz;
    }

    // ── Third-person body layer ──────────────────────────────────────────────────────────────────

    /**
     * Adds act {@code id} at time {@code t}, scaled by {@code w}, to the body offsets and the pose.
     * Either array may be null.
     */
    static void body(PlayerAnim.In in, int id, float t, float w, float[] offset, float[] pose) {
        // mainLeft mirrors the act. sg flips every sideways sign, and the slots swap: arms start
        // at 12 and 18 and legs at 24 and 30, so a left-handed player's main side uses 18 and 30.
        // Each arm slot holds three rotation angles followed by the shoulder position, so pose[16]
        // and pose[22] are the y channels of both shoulders.
        boolean left = in.mainLeft;
        float sg = left ? -1f : 1f;
        int mainArm = left ? 18 : 12, farArm = left ? 12 : 18;
        int mainLeg = left ? 30 : 24, farLeg = left ? 24 : 30;
        float L = IdleAnim.len(id);
        // life rises over the first 0.6 s and falls over the last 0.7 s before L, the value from
        // IdleAnim.len, so the breathing layer fades in and out with the act.
        float life = bell(t, 0f, 0.6f, L - 0.7f, L);
        // shared slow breathing layer
        float br = breath(t + 0.3f, 0.32f, 0.32f, L) * life;
        // Apart from reach replacing arm rotations, every change here and in the act methods is
        // added, not assigned, so both arrays must already hold the base pose. Each act checks for
        // null arrays on its own.
        if (pose != null) {
            pose[16] -= 0.25f * br * w;
            pose[22] -= 0.25f * br * w;
            pose[0] -= 0.02f * br * w;
        }
        // Ids outside 21..32 add nothing beyond the breathing layer.
        switch (id) {
            case 21 -> lookAround(t, w, sg, mainArm, farArm, mainLeg, offset, pose);
            case 22 -> stretch(t, w, sg, mainArm, farArm, offset, pose);
            case 23 -> sigh(t, w, sg, mainArm, farArm, mainLeg, farLeg, offset, pose);
            case 24 -> neckRoll(t, w, sg, mainArm, farArm, offset, pose);
            case 25 -> warmHands(t, w, sg, mainArm, farArm, offset, pose);
            case 26 -> rain(t, w, sg, farArm, offset, pose);
            case 27 -> yawn(t, w, sg, mainArm, farArm, offset, pose);
            case 28 -> rubArms(t, w, sg, mainArm, farArm, mainLeg, farLeg, offset, pose);
            case 29 -> catchBreath(t, w, sg, mainArm, farArm, offset, pose);
            case 30 -> shadowBox(t, w, sg, mainArm, farArm, mainLeg, farLeg, offset, pose);
            case 31 -> reactWave(in, t, w, sg, mainArm, offset, pose);
            case 32 -> reactNod(in, t, w, offset, pose);
            default -> {
            }
        }
    }

    // ── 21 look around ──

    /** Head yaw track of the look-around act. */
    static float lookYaw(float t) {
        return PlayerAnim.k(t,
            0f, 0f, 0.30f, 0.62f, 0.50f, 0.56f, 0.95f, 0.40f, 1.30f, 0.36f, 1.85f, -0.04f,
            2.10f, -0.10f, 2.65f, -0.56f, 2.95f, -0.60f, 3.35f, -0.30f, 3.80f, 0.03f, 4.20f, 0f);
    }

    private static void lookAround(float t, float w, float sg, int mainArm, int farArm, int mainLeg,
                                   float[] offset, float[] pose) {
        float e = bell(t, 0f, 0.45f, 3.70f, 4.50f);
        // look is the keyed head yaw plus a drift of at most 0.035 rad while e is up; lag below
        // reads the same track 0.18 s earlier, so the body-side offsets follow the head with a
        // delay.
        float look = lookYaw(t) + 0.035f * drift(t, 1f) * e;
        float lag = lookYaw(t - 0.18f);                     // the body lags behind the head
        float snapUp = bell(t, 0.05f, 0.28f, 0.40f, 0.90f);
        float peer = bell(t, 0.90f, 1.40f, 2.90f, 3.30f);
        float hmm = bell(t, 2.95f, 3.20f, 3.45f, 3.80f);
        float shrug = bell(t, 3.25f, 3.45f, 3.55f, 3.95f);
        if (offset != null) {
            // Sideways offsets are multiplied by sg, so the turn mirrors for a left main hand;
            // offset[14] moves only during the peer window.
            offset[3] += sg * 0.30f * lag * w;
            offset[15] += sg * 1.30f * lag * w;
            offset[14] += 2.5f * peer * w;
            offset[16] += (0.010f * snapUp + 0.008f * shrug) * w;
            offset[26] += sg * 0.012f * lag * w;
        }
        if (pose != null) {
            pose[0] += (-0.12f * snapUp + 0.07f * peer + 0.04f * drift(t, 4f) * peer) * w;
            pose[1] += sg * look * w;
            pose[2] -= sg * 0.16f * hmm * w;
            // the main hand shades the eyes while peering
            float vis = bell(t, 0.35f, 0.95f, 3.00f, 3.50f);
            if (vis > 0f) {
                // aim from a limited head yaw so the hand doesn't follow the head all the way
                float hy = pose[1];
                pose[1] = sg * PlayerAnim.clamp(sg * pose[1], -0.25f, 0.30f);
                // headPoint must see the limited yaw, which is why the restore comes after it.
                headPoint(pose, sg * -3f, -6f, -10f, target);
                pose[1] = hy;
                // vis is 0 outside 0.35..3.50 s, and reach returns at once for zero weight, so the
                // if only saves the head-point work.
                reach(pose, mainArm, target, vis * w);
            }
            // This recoil comes after reach, since reach replaces the arm's rotation channels and
            // would otherwise reduce it to a change of starting direction.
            pose[mainArm] += 0.10f * ring(t, 3.50f, 11f, 4.5f) * w;
            // the far hand on the hip
            float hip = bell(t, 0.20f, 0.80f, 3.60f, 4.20f);
            // The hip point is turned by the body yaw so that it follows the torso; point is
            // filled just before the reach that reads it.
            bodyPoint(pose, sg * 8.4f, 11.4f, 1.6f, point);
            reach(pose, farArm, point, hip * w);
            pose[mainLeg] -= 0.07f * e * w;
            // shrug
            pose[16] -= 1.0f * shrug * w;
            pose[22] -= 1.0f * shrug * w;
            pose[farArm + 2] -= sg * 0.10f * shrug * w;
            pose[0] += 0.08f * shrug * w;
        }
    }

    // ── 22 stretch ──

    private static void stretch(float t, float w, float sg, int mainArm, int farArm,
                                float[] offset, float[] pose) {
        // Each curve is a bell over its own window: prep is a short wind-up, arch and tip hold
        // from about 1.1 to 2.9 s, bend runs from 2.0 to 3.05 s and exhale comes near the end.
        // tremble is two fast sines that are active only during 1.6..2.55 s.
        float prep = bell(t, 0f, 0.30f, 0.40f, 0.80f);
        float arch = bell(t, 1.10f, 1.60f, 2.40f, 2.90f);
        float tip = bell(t, 1.20f, 1.65f, 2.50f, 2.95f);
        float bend = bell(t, 2.00f, 2.45f, 2.60f, 3.05f);
        float exhale = bell(t, 3.10f, 3.35f, 3.50f, 3.95f);
        float tremble = (0.6f * sin(t * 29f) + 0.4f * sin(t * 41f + 1f))
            * bell(t, 1.60f, 1.80f, 2.25f, 2.55f);
        if (offset != null) {
            offset[16] += (-0.014f * prep + 0.036f * tip + 0.002f * tremble) * w;
            offset[14] -= 3.0f * arch * w;
            offset[15] -= sg * 7.0f * bend * w;
        }
        if (pose == null) return;
        // Both arms follow the same path; s gives the main arm the opposite sign from the far arm,
        // so the hands sit on opposite sides, and d delays the far arm by 0.08 s.
        for (int side = 0; side < 2; side++) {
            int at = side == 0 ? mainArm : farArm;
            float s = side == 0 ? -sg : sg;
            float d = side == 0 ? 0f : 0.08f; // the hands move a beat apart
            float carry = bell(t, 0.10f + d, 0.50f + d, 3.45f + d, 3.95f + d);
            float up = ramp(t, 1.20f + d, 1.55f + d);
            float out = ramp(t, 2.80f + d, 3.10f + d);
            // The target is built as a chain. It starts at a fixed point, and each toward call
            // pulls it toward the next keypoint by its own ramp: once a ramp completes, the target
            // sits exactly on that keypoint and the following ramp carries it on. Every ramp is 0
            // before its window, so later keypoints have no effect early in the act.
            pt(target, s * 0.7f, 8.5f, -6.5f);
            toward(target, s * 2.5f, -1f, -10.5f, ramp(t, 0.70f + d, 1.00f + d));
            toward(target, s * 5.6f, -11f, -7f, ramp(t, 0.95f + d, 1.25f + d));
            toward(target, s * 6.4f, -12f, -1f, up);
            // out pulls the target back to the keypoint reached before up, so the lowering
            // retraces the raise.
            toward(target, s * 5.6f, -11f, -7f, out);
            toward(target, s * 3f, 3f, -10f, ramp(t, 3.05f + d, 3.35f + d));
            toward(target, s * 6f, 12f, -1.5f, ramp(t, 3.30f + d, 3.70f + d));
            reach(pose, at, target, carry * w);
            // Tweaks to the arm rotation come after reach so that reach does not absorb them.
            pose[at] -= 0.10f * bell(t, 1.30f + d, 1.48f + d, 1.55f + d, 1.85f + d) * w;
            pose[at + 2] += s * -0.03f * tremble * w;
            // shake out after lowering
            pose[at + 2] -= s * -0.16f * ring(t, 3.75f + d, 18f, 4.5f) * w;
            pose[at] += 0.10f * ring(t, 3.85f + d, 13f, 4.0f) * w;
            // pose[at+4] is this arm's shoulder y. It moves with up until out takes over, and in
            // the other direction during prep and exhale.
            pose[at + 4] -= (1.10f * up * (1f - out) - 0.45f * prep - 0.50f * exhale) * w;
        }
        // Channels that belong to the whole body are applied once, after the loop, so the two
        // sides do not double them.
        pose[6] -= 0.10f * arch * w;
        pose[0] += (0.12f * prep - 0.42f * arch + 0.16f * exhale) * w;
        pose[1] += sg * 0.12f * ring(t, 3.80f, 15f, 5f) * w;
    }

    // ── 23 sigh ──

    /** Sigh breath curve: positive while inhaling, negative while exhaling. */
    static float sighBreath(float t) {
        return PlayerAnim.k(t,
            0f, 0f, 0.95f, 1.00f, 1.10f, 0.96f, 1.55f, -0.40f, 1.90f, -0.30f, 3.40f, -0.22f,
            4.00f, -0.04f, 4.40f, 0f);
    }

    private static void sigh(float t, float w, float sg, int mainArm, int farArm, int mainLeg, int farLeg,
                             float[] offset, float[] pose) {
        // s is positive while inhaling and negative while exhaling; splitting it into in and out
        // lets each phase drive channels with its own gain.
        float s = sighBreath(t);
        float in = Math.max(0f, s), out = Math.max(0f, -s);
        float shift = PlayerAnim.k(t, 0f, 0f, 1.30f, 0f, 2.00f, 1.06f, 2.30f, 1.00f,
            3.40f, 0.95f, 4.05f, 0f, 4.40f, 0f); // weight shift onto one leg
        // three foot taps
        float taps = 0f;
        // Each tap is a bell 0.26 s wide, and each window ends no later than the next one starts,
        // so taps stays within 0..1. Example: at t = 2.64 the first bell is on its plateau and the
        // others are still 0, so taps = 1.
        for (float a : new float[]{2.55f, 2.86f, 3.12f}) {
            taps += bell(t, a - 0.02f, a + 0.08f, a + 0.10f, a + 0.24f);
        }
        // A fixed glance of −0.38 during 2.3..3.8 s, plus a small drift that grows with the weight
        // shift.
        float look = -0.38f * bell(t, 2.30f, 2.80f, 3.30f, 3.80f) + 0.05f * drift(t, 2f) * shift;

        if (offset != null) {
            offset[16] += (0.008f * in - 0.012f * out - 0.008f * shift) * w;
            offset[14] += (-1.5f * in + 1.5f * out) * w;
            offset[26] += sg * 0.07f * shift * w;
            offset[15] -= sg * 2.2f * shift * w;
        }
        if (pose == null) return;
        pose[16] -= (1.1f * in - 0.5f * out) * w;
        pose[22] -= (1.1f * in - 0.5f * out) * w;
        pose[6] += (-0.06f * in + 0.07f * out) * w;
        pose[0] += (-0.15f * in + 0.20f * out) * w;
        pose[1] += sg * look * w;
        pose[2] -= sg * 0.08f * shift * w;
        pose[mainArm] -= (0.06f * out + 0.05f * ring(t, 1.55f, 6.5f, 1.8f)) * w;
        // the far hand on the hip
        float hip = bell(t, 1.50f, 2.00f, 3.50f, 4.00f);
        bodyPoint(pose, sg * 8.4f, 11.4f, 1.6f, point);
        reach(pose, farArm, point, hip * w);
        // The far leg carries both the weight shift and the taps, so the taps ride on the shifted
        // stance.
        pose[farLeg] -= (0.16f * shift + 0.15f * taps) * w;
        pose[farLeg + 2] += sg * 0.06f * shift * w;
        pose[mainLeg + 2] += sg * 0.035f * shift * w;
    }

    // ── 24 neck roll ──

    private static void neckRoll(float t, float w, float sg, int mainArm, int farArm,
                                 float[] offset, float[] pose) {
        float rub = bell(t, 0.10f, 0.60f, 3.10f, 3.75f);
        // one full circle of the head
        float e = bell(t, 0.75f, 1.20f, 2.75f, 3.15f);
        // ph runs once from 0 to 2π between 0.95 and 2.95 s on an eased ramp, so the circle starts
        // and ends slowly; e fades the whole roll in and out around it.
        float ph = TAU * ramp(t, 0.95f, 2.95f);
        float down = 0.32f * cos(ph) * e;
        // down follows cos and tilt follows sin, which traces the circle. The extra −0.09·(1 −
        // cos) is 0 at the start and −0.18 halfway round. Example: ph = π gives down = −0.32·e and
        // tilt = −0.18·e.
        float tilt = (0.25f * sin(ph) - 0.09f * (1f - cos(ph))) * e;
        // A fast, heavily damped ring that starts just as the circle ends and is added to the head
        // yaw.
        float crack = ring(t, 2.95f, 26f, 9f);
        if (offset != null) {
            offset[15] += sg * 1.6f * tilt * w;
            offset[14] += 1.5f * down * w;
        }
        if (pose == null) return;
        pose[0] += down * w;
        pose[2] -= sg * tilt * w;
        pose[1] += sg * 0.07f * crack * w;
        // the main hand rubs the neck
        float r = sin(t * 8.5f + 0.6f * sin(t * 3f));
        // These points do not go through headPoint or bodyPoint, so they do not follow the head or
        // body rotation.
        pt(target, sg * -6f, -4.5f, -8f);
        toward(target, sg * -4.6f, -3f + 0.7f * r * rub, 6f,
            bell(t, 0.55f, 1.15f, 2.85f, 3.40f));
        reach(pose, mainArm, target, rub * w);
        pose[mainArm] += 0.08f * ring(t, 3.80f, 11f, 4.5f) * w;
        // After the roll, each shoulder moves in y and then in z, the far one 0.15 s later.
        for (int side = 0; side < 2; side++) {
            int at = side == 0 ? mainArm : farArm;
            float d = side == 0 ? 0f : 0.15f;
            pose[at + 4] -= 0.9f * bell(t, 3.45f + d, 3.65f + d, 3.75f + d, 4.05f + d) * w;
            pose[at + 5] += 0.8f * bell(t, 3.60f + d, 3.80f + d, 3.90f + d, 4.20f + d) * w;
        }
    }

    // ── 25 warm hands ──

    private static void warmHands(float t, float w, float sg, int mainArm, int farArm,
                                  float[] offset, float[] pose) {
        float lean = bell(t, 0f, 0.60f, 4.60f, 5.30f);
        float blowIn = bell(t, 3.00f, 3.22f, 3.30f, 3.50f);
        float blowOut = bell(t, 3.35f, 3.45f, 3.60f, 3.85f);
        if (offset != null) {
            offset[14] += (4.5f * lean + 1.5f * blowOut) * w;
            offset[16] -= (0.020f * lean - 0.004f * blowIn) * w;
        }
        if (pose == null) return;
        float turn = bell(t, 1.05f, 1.30f, 1.50f, 1.75f);
        float rubW = bell(t, 1.85f, 2.15f, 2.85f, 3.10f);
        // A chirp: the phase rate is 2.7 + 0.5·(t − 1.9) cycles per second, so the strokes speed
        // up from 2.7 Hz at t = 1.9 to 3.1 Hz at t = 2.7.
        float stroke = sin(TAU * (2.7f * (t - 1.90f) + 0.25f * (t - 1.90f) * (t - 1.90f)))
            * bell(t, 2.00f, 2.15f, 2.70f, 2.95f);          // rubbing strokes
        float blow = bell(t, 2.90f, 3.20f, 3.75f, 4.05f);   // hands brought up to the mouth
        for (int side = 0; side < 2; side++) {
            int at = side == 0 ? mainArm : farArm;
            float s = side == 0 ? -sg : sg;
            float d = side == 0 ? 0f : 0.10f;
            float carry = bell(t, 0.25f + d, 0.85f + d, 4.45f + d, 5.00f + d);
            float dr = drift(t, side * 2f + 1f);
            // Each hand's start point gets its own drift, seeded by side, so the two hands do not
            // hover in sync.
            pt(target, s * (1.4f + 0.4f * dr), 5.2f + 0.6f * dr, -10.5f); // in front of the stomach
            // During the rub both targets move to the middle and are offset in z by +1.2·stroke
            // and −1.2·stroke, so the hands slide against each other.
            toward(target, s * 0.10f, 6.6f, -9.2f + (side == 0 ? 1.2f : -1.2f) * stroke, rubW);
            // The mouth point uses the head rotation as it stands inside the loop; the lean and
            // blow pitch are added to pose[0] only after the loop.
            headPoint(pose, s * 1.0f, 1.2f, -9.5f, point);           // in front of the mouth
            toward(target, point[0], point[1], point[2], blow);
            reach(pose, at, target, carry * w);
            // The third rotation channel of each arm twists in opposite directions during
            // 1.05..1.75 s, because s differs by side.
            pose[at + 2] += s * -0.5f * turn * w;
            pose[at] += 0.07f * ring(t, 5.00f + d, 10f, 4f) * w;
        }
        pose[0] += (0.20f * lean - 0.08f * blow) * w;
        // A sharp shoulder rise just before the blow; blowOut then drives the lean and pose[6].
        pose[16] -= 0.30f * blowIn * w;
        pose[22] -= 0.30f * blowIn * w;
        pose[6] += 0.05f * blowOut * w;
    }

    // ── 26 rain ──

    private static void rain(float t, float w, float sg, int farArm, float[] offset, float[] pose) {
        float sky = bell(t, 0f, 0.60f, 1.10f, 1.50f);
        float palm = bell(t, 1.20f, 1.55f, 2.75f, 3.10f);
        float wipeLook = bell(t, 3.20f, 3.50f, 4.00f, 4.30f);
        float again = bell(t, 4.30f, 4.60f, 4.75f, 5.10f);
        float hold = bell(t, 0.50f, 1.20f, 4.10f, 4.75f);

        if (offset != null) {
            offset[15] -= sg * 1.2f * hold * w;
            offset[14] -= 2.0f * sky * w;
        }
        if (pose == null) return;
        // The four head phases follow one another in time with alternating signs, and the drift
        // acts only while the hand is held out.
        pose[0] += (-0.55f * sky + 0.28f * palm + 0.30f * wipeLook - 0.32f * again + 0.04f * drift(t, 3f) * hold) * w;
        pose[1] -= sg * (0.30f * palm + 0.20f * wipeLook) * w;
        pose[2] += sg * 0.10f * sky * w;
        pose[6] -= 0.05f * sky * w;
        // the far hand held out palm-up, then wiped on the side
        float wipe = ramp(t, 3.20f, 3.55f);
        // The palm starts out in front; wipe moves it toward the side point, where a 13 rad/s sine
        // bounces its y during 3.5..4.05 s.
        pt(target, sg * 6.0f, 4.8f, -9.8f);
        toward(target, sg * 3.4f, 12.5f + 1.1f * sin((t - 3.50f) * 13f) * bell(t, 3.50f, 3.6f, 3.9f, 4.05f), -3.2f,
            wipe);
        reach(pose, farArm, target, hold * w);
        // Each drop is a separate ring added to the first rotation channel, so overlapping drops
        // simply sum.
        for (float a : new float[]{1.42f, 1.71f, 1.93f, 2.27f, 2.49f}) { // raindrops hitting the palm
            pose[farArm] += 0.06f * ring(t, a, 24f, 9f) * w;
        }
        // A single flick ring on the third channel at 2.75 s, as the palm window starts to close.
        pose[farArm + 2] -= sg * 0.24f * ring(t, 2.75f, 21f, 4f) * w;
        pose[farArm] += 0.08f * ring(t, 4.75f, 10f, 4f) * w;
    }

    // ── 27 yawn ──

    /** Yawn inhale curve. */
    static float yawnBreath(float t) {
        return PlayerAnim.k(t,
            0f, 0f, 0.90f, 1.00f, 1.60f, 1.08f, 2.10f, 1.00f, 2.55f, 0f);
    }

    private static void yawn(float t, float w, float sg, int mainArm, int farArm,
                             float[] offset, float[] pose) {
        float in = yawnBreath(t);
        float lean = bell(t, 1.0f, 1.4f, 2.0f, 2.5f);
        float exhale = bell(t, 2.30f, 2.55f, 2.70f, 3.05f);
        if (offset != null) {
            offset[14] -= 3.0f * in * w;
            offset[15] -= sg * 2.5f * lean * w;
            offset[16] += 0.008f * in * w;
        }
        if (pose == null) return;
        pose[0] += (-0.36f * in + 0.20f * exhale) * w;
        pose[2] -= sg * 0.12f * lean * w;
        pose[1] += sg * 0.20f * ring(t, 2.75f, 15f, 3.5f) * w;
        pose[6] -= 0.07f * in * w;
        pose[16] -= (0.90f * in - 0.40f * exhale) * w;
        pose[22] -= (0.90f * in - 0.40f * exhale) * w;
        // the main hand covers the mouth, then rubs the eye
        float carry = bell(t, 0.45f, 0.95f, 3.75f, 4.15f);
        // The guard skips the two headPoint calls when the hand has no weight; reach would ignore
        // a zero weight anyway.
        if (carry > 0f) {
            // target starts at the mouth. point is the eye, circling with radius 0.5 at 9 rad/s
            // while rub is up. The target detours to a point off the face around 2.4..3.05 s and
            // is pulled to the eye from 2.85 to 3.2 s.
            headPoint(pose, sg * -0.6f, -1.8f, -8f, target);
            float rub = bell(t, 3.00f, 3.30f, 3.60f, 3.80f);
            headPoint(pose, sg * (-2.0f + 0.5f * cos(t * 9f) * rub), -4.6f + 0.5f * sin(t * 9f) * rub, -7.8f, point);
            toward(target, sg * -3.5f, 6f, -6f, bell(t, 2.40f, 2.70f, 2.75f, 3.05f));
            toward(target, point[0], point[1], point[2], ramp(t, 2.85f, 3.20f));
            reach(pose, mainArm, target, carry * w);
        }
        pose[mainArm] += 0.08f * ring(t, 4.15f, 11f, 4.5f) * w;
        // the far arm stretches up and comes back down
        float up = bell(t, 0.30f, 1.00f, 1.95f, 3.10f);
        // The far arm's chain: a start point, a second point reached by 1.0 s, then a third from
        // 2.1 to 2.95 s; up fades the whole reach out by 3.1 s.
        pt(target, sg * 7.5f, 0f, -8f);
        toward(target, sg * 10.5f, -8f, -3f, ramp(t, 0.55f, 1.00f));
        toward(target, sg * 9.0f, 9f, -2.5f, ramp(t, 2.10f, 2.95f));
        reach(pose, farArm, target, up * w);
        // A small two-sine tremble of the far arm during 1.2..2.1 s, then a ring as it comes down.
        pose[farArm + 2] -= sg * 0.04f * (sin(t * 27f) + 0.6f * sin(t * 39f))
            * bell(t, 1.20f, 1.40f, 1.90f, 2.10f) * w;
        pose[farArm + 2] -= sg * 0.12f * ring(t, 3.00f, 12f, 4f) * w;
    }

    // ── 28 rub arms ──

    private static void rubArms(float t, float w, float sg, int mainArm, int farArm,
                                int mainLeg, int farLeg, float[] offset, float[] pose) {
        float hunch = bell(t, 0.00f, 0.25f, 4.00f, 4.50f);
        // Three shivers of falling strength (1, 0.8, 0.6) at 0, 2.2 and 3.55 s, each lasting 0.5
        // s.
        float sh = shiver(t, 0.00f) + 0.8f * shiver(t, 2.20f) + 0.6f * shiver(t, 3.55f);
        float step = bell(t, 1.00f, 1.30f, 3.20f, 3.60f);
        float stepPh = 11.309733f * t; // TAU * 1.8 steps per second

        if (offset != null) {
            offset[15] += sg * 1.6f * sh * w;
            // cos(2·stepPh) makes two bobs per step cycle, one for each foot.
            offset[16] -= (0.015f * hunch + 0.004f * (0.5f + 0.5f * cos(2f * stepPh)) * step) * w;
            offset[14] += 2.5f * hunch * w;
        }
        if (pose == null) return;
        pose[16] -= 1.1f * hunch * w;
        pose[22] -= 1.1f * hunch * w;
        pose[0] += (0.15f * hunch + 0.03f * sh) * w;
        // arms crossed, rubbing the upper arms
        float hug = bell(t, 0.25f, 0.75f, 3.85f, 4.30f);
        float t0 = t - 0.8f;
        // A chirp starting at t = 0.8: 1.6 cycles per second, plus 0.36 for every second elapsed.
        // The hands use −1.9·stroke and +1.9·stroke in y, so they rub in opposite directions.
        float stroke = sin(TAU * (1.60f * t0 + 0.18f * t0 * t0)) * bell(t, 0.80f, 1.00f, 3.30f, 3.70f);
        float squeeze = bell(t, 3.45f, 3.60f, 3.75f, 3.95f);
        // Each hand aims at the opposite side, the main hand at sg·5.6 and the far hand at
        // −sg·5.6, so the arms cross; squeeze narrows both by 8% near the end.
        bodyPoint(pose, sg * 5.6f * (1f - 0.08f * squeeze), 3.4f - 1.9f * stroke, -5.4f, target);
        reach(pose, mainArm, target, hug * w);
        bodyPoint(pose, sg * -5.6f * (1f - 0.08f * squeeze), 5.0f + 1.9f * stroke, -4.2f, point);
        // The far weight uses two ramps that start 0.08 s later and end 0.05 s later than hug, so
        // the arms fold and unfold one after the other.
        reach(pose, farArm, point, ramp(t, 0.33f, 0.83f) * (1f - ramp(t, 3.90f, 4.35f)) * w);
        pose[mainArm + 2] -= sg * 0.14f * ring(t, 4.30f, 17f, 6f) * w;
        pose[farArm + 2] += sg * 0.14f * ring(t, 4.35f, 17f, 6f) * w;
        // stepping in place
        float alt = sin(stepPh);
        pose[mainLeg] -= 0.06f * (0.5f + 0.5f * alt) * step * w;
        pose[farLeg] -= 0.06f * (0.5f - 0.5f * alt) * step * w;
        pose[mainLeg + 2] -= sg * 0.04f * hunch * w;
        pose[farLeg + 2] += sg * 0.04f * hunch * w;
    }

    // ── 29 catch breath ──

    /** Forward bend curve of the catch-breath act. */
    static float catchBend(float t) {
        return PlayerAnim.k(t,
            0f, 0f, 0.75f, 1.06f, 1.00f, 1.00f, 3.85f, 0.96f, 4.60f, -0.06f, 5.10f, 0f);
    }

    private static void catchBreath(float t, float w, float sg, int mainArm, int farArm,
                                    float[] offset, float[] pose) {
        float bend = catchBend(t);
        // b drops any negative part of bend, which its keys allow (−0.06), so that part only
        // reaches the channels that use bend directly.
        float b = Math.max(0f, bend);
        // panting that slows down
        float br = breath(t, 1.5f, 0.7f, 5.6f) * bell(t, 0.5f, 0.9f, 4.3f, 4.9f);
        float check = bell(t, 2.20f, 2.45f, 2.75f, 3.05f);
        if (offset != null) {
            offset[16] -= (0.045f * b - 0.006f * br) * w;
            offset[14] += 3.0f * bend * w;
        }
        if (pose == null) return;
        pose[6] += (0.5f * bend - 0.06f * br * b) * w;
        pose[0] += (0.12f * b - 0.08f * br - 0.42f * check) * w;
        pose[16] -= 0.7f * br * w;
        pose[22] -= 0.7f * br * w;
        // hands on the knees; the main one then wipes the brow
        pt(target, sg * -2.6f, 17f - 0.4f * br, -4f);
        headPoint(pose, sg * lerp(-4.2f, -0.6f, ramp(t, 4.45f, 4.85f)), -6.0f, -11.5f, point);
        toward(target, point[0], point[1], point[2], ramp(t, 3.80f, 4.45f));
        reach(pose, mainArm, target, bell(t, 0.20f, 0.75f, 4.85f, 5.25f) * w);
        pt(target, sg * 2.6f, 17f - 0.4f * br, -4f);
        // the far hand moves from the knee to the hip
        bodyPoint(pose, sg * 8.0f, 9.8f, -1f, point);
        toward(target, point[0], point[1], point[2], ramp(t, 4.00f, 4.60f));
        reach(pose, farArm, target, bell(t, 0.25f, 0.8f, 5.0f, 5.5f) * w);
        pose[mainArm] += 0.06f * ring(t, 5.25f, 11f, 6f) * w;
    }

    // ── 30 shadow box ──

    /** Pulse curves of the five punches. */
    static float[] punches(float t) {
        // body and first share these windows, so both views strike at the same instant: the jabs
        // take 0.085 s to reach their peak, and the later punches take 0.09 to 0.12 s.
        return new float[]{
            snap(t, 0.70f, 0.085f, 0.26f), snap(t, 0.98f, 0.085f, 0.26f), snap(t, 1.30f, 0.090f, 0.30f),
            snap(t, 2.25f, 0.120f, 0.30f), snap(t, 2.70f, 0.120f, 0.32f)};
    }

    private static void shadowBox(float t, float w, float sg, int mainArm, int farArm,
                                  int mainLeg, int farLeg, float[] offset, float[] pose) {
        float g = bell(t, 0f, 0.40f, 3.65f, 4.25f); // guard up
        // Indices 0 and 1 are the far hand's jabs, 2 the main cross, 3 the far hook and 4 the main
        // uppercut, matching the targets below.
        float[] pu = punches(t);
        float jab = pu[0] + pu[1];
        float slip = bell(t, 1.62f, 1.75f, 1.85f, 2.05f);
        // The bounce's angular rate is exactly twice that of the footwork sine alt, so the body
        // bobs once for each step.
        float bounce = (0.5f + 0.5f * cos(30.159292f * t)) * bell(t, 0.20f, 0.50f, 3.10f, 3.50f);
        // The jabs and the hook twist the torso one way, and the cross and uppercut twist it the
        // other.
        float twist = 0.15f * jab - 0.30f * pu[2] + 0.38f * pu[3] - 0.25f * pu[4];

        if (offset != null) {
            offset[16] += (0.016f * bounce - 0.030f * slip - 0.020f * pu[4]) * w;
            offset[3] += sg * twist * w;
            offset[1] -= sg * 0.70f * twist * w;
            offset[15] += sg * (4.0f * slip + 2.0f * pu[3]) * w;
            offset[26] += sg * 0.03f * slip * w;
            offset[14] += (3.0f * g + 2.0f * pu[2] - 3.0f * pu[4]) * w;
        }
        if (pose == null) return;
        // hookPath sweeps the hook's x from 7.5 across to −0.5 while pu[3] carries the hand out.
        float hookPath = ramp(t, 2.20f, 2.40f);
        float upPath = ramp(t, 2.62f, 2.85f);
        // main hand: cross, pull back, uppercut
        pt(target, sg * -2.7f, -0.2f, -8.8f);
        toward(target, sg * -0.8f, 0.6f, -15f, pu[2]);
        toward(target, sg * -2.6f, 7f, -7f, bell(t, 2.35f, 2.60f, 2.62f, 2.80f));
        // The uppercut's pull is multiplied by upPath, so it starts only as upPath ramps in from
        // 2.62 s.
        toward(target, sg * -3.3f, -4f, -11.5f, pu[4] * upPath);
        // g gates both arms, so the guard and every punch fade in and out together.
        reach(pose, mainArm, target, g * w);
        // far hand: two jabs and a hook
        pt(point, sg * 2.2f, 0.2f, -9.4f);
        toward(point, sg * 1.6f, 0.6f, -15f, jab);
        toward(point, sg * lerp(7.5f, -0.5f, hookPath), -1f,
            lerp(-6f, -9.5f, hookPath), pu[3]);
        reach(pose, farArm, point, g * w);
        // Each punch pushes its own shoulder in z; the uppercut uses a quarter and the hook half
        // of a straight punch's push.
        pose[mainArm + 5] -= 2.4f * (pu[2] + 0.25f * pu[4]) * w;
        pose[farArm + 5] -= 2.4f * (jab + 0.50f * pu[3]) * w;
        pose[0] += 0.06f * g * w;
        // stance and footwork
        float alt = sin(15.079646f * t) * bell(t, 0.20f, 0.50f, 3.10f, 3.50f);
        pose[farLeg] -= (0.22f * g + 0.05f * alt) * w;
        pose[mainLeg] += (0.18f * g - 0.05f * alt) * w;
        pose[mainArm + 2] -= sg * 0.15f * ring(t, 3.30f, 18f, 4.5f) * w;
        pose[farArm + 2] += sg * 0.15f * ring(t, 3.38f, 18f, 4.5f) * w;
        // Both shoulders rise briefly together near the end of the act.
        pose[16] += 0.50f * bell(t, 3.05f, 3.25f, 3.35f, 3.60f) * w;
        pose[22] += 0.50f * bell(t, 3.05f, 3.25f, 3.35f, 3.60f) * w;
    }

    // ── 31 react wave ──

    static float waveUp(float t) {
        return bell(t, 0.05f, 0.72f, 1.60f, 2.10f);
    }

    static float waveOver(float t) {
        return bell(t, 0.45f, 0.70f, 0.75f, 1.00f);
    }

    private static void reactWave(PlayerAnim.In in, float t, float w, float sg, int mainArm,
                                  float[] offset, float[] pose) {
        float up = waveUp(t);
        float face = bell(t, 0f, 0.40f, 1.80f, 2.20f);
        // A 12.5 rad/s sine whose amplitude factor falls from 1.2 at t = 0.6 to 0.8 at t = 1.5;
        // the bell confines it to 0.55..1.60 s.
        float wave = sin((t - 0.55f) * 12.5f)
            * bell(t, 0.55f, 0.80f, 1.35f, 1.60f) * (1.2f - 0.4f * ramp(t, 0.60f, 1.50f));
        if (offset != null) {
            // emoteFace is clamped to ±50 and then faded in by face; the nod uses the same clamp.
            offset[25] += PlayerAnim.clamp(in.emoteFace, -50f, 50f) * face * w;
            offset[15] -= sg * 1.5f * up * w;
        }
        if (pose == null) return;
        pose[0] -= 0.12f * face * w;
        pose[2] -= sg * 0.12f * bell(t, 0.30f, 0.55f, 1.40f, 1.80f) * w;
        // raise the main hand and wave
        pt(target, sg * -8f, 0f, -8f);
        toward(target, sg * -11f, -8.5f, -2.5f, bell(t, 0.22f, 0.78f, 1.40f, 1.80f));
        reach(pose, mainArm, target, up * w);
        // The wave is added after reach, so it wiggles the solved arm rather than its target.
        pose[mainArm + 2] -= sg * (0.06f * waveOver(t) + 0.30f * wave) * w;
        pose[mainArm + 1] += sg * 0.12f * wave * w;
        pose[mainArm] += 0.12f * ring(t, 1.95f, 11f, 5f) * w;
    }

    // ── 32 react nod ──

    /** Nod curve: a small lift, a dip, a smaller rebound dip, then rest. */
    static float nod(float t) {
        return PlayerAnim.k(t,
            0f, 0f, 0.10f, -0.15f, 0.32f, 1.00f, 0.58f, -0.12f, 0.78f, 0.45f, 1.02f, 0f, 1.40f, 0f);
    }

    private static void reactNod(PlayerAnim.In in, float t, float w, float[] offset, float[] pose) {
        float n = nod(t);
        float face = bell(t, 0f, 0.25f, 1.00f, 1.40f);
        if (offset != null) {
            offset[25] += PlayerAnim.clamp(in.emoteFace, -50f, 50f) * face * w;
            offset[14] += 2.5f * n * w;
        }
        if (pose == null) return;
        // One nod curve drives head pitch, pose[6] and both shoulder y channels at different
        // gains, so they move together.
        pose[0] += 0.42f * n * w;
        pose[6] += 0.05f * n * w;
        pose[16] += 0.20f * n * w;
        pose[22] += 0.20f * n * w;
    }

    // ── First-person pose ──

    /** Fills {@code rest} with the first-person pose of act {@code id} at time {@code t}. */
    static void first(int id, float t, float[] rest) {
        // The array is rebuilt from zero on every call, so nothing carries over between frames,
        // and rest must hold at least GT + 1 = 13 entries. The grip position defaults to (−0.30,
        // −0.42, −0.60) with GW left at 0; acts that never set GW keep that default with no grip.
        Arrays.fill(rest, 0f);
        rest[GX] = -0.30f;
        rest[GY] = -0.42f;
        rest[GZ] = -0.60f;
        // The same envelope and breathing as body, so the first-person bob stays in phase with the
        // third-person shoulders.
        float L = IdleAnim.len(id);
        float life = bell(t, 0f, 0.6f, L - 0.7f, L);
        float br = breath(t + 0.3f, 0.32f, 0.32f, L) * life;
        rest[Y] += 0.008f * br;
        rest[CAM] -= 0.25f * br;
        switch (id) {
            case 21 -> {
                // Same windows as body's look-around: the hand rises toward the brow with vis,
                // while CAM and ROLL carry the snap-up, peer, shrug and lagging yaw.
                float vis = bell(t, 0.35f, 0.95f, 3.00f, 3.50f);
                float lag = lookYaw(t - 0.18f);
                float peer = bell(t, 0.90f, 1.40f, 2.90f, 3.30f);
                float shrug = bell(t, 3.25f, 3.45f, 3.55f, 3.95f);
                float snapUp = bell(t, 0.05f, 0.28f, 0.40f, 0.90f);
                rest[X] += 0.10f * vis + 0.03f * lookYaw(t) * vis;
                rest[Y] += 0.60f * vis + 0.008f * drift(t, 1f) * vis + 0.03f * shrug;
                rest[Z] += 0.12f * vis;
                rest[RX] += -55f * vis;
                rest[RZ] += 10f * vis;
                rest[CAM] += -1.4f * snapUp + 1.2f * peer + 0.8f * shrug;
                rest[ROLL] += 1.6f * lag + 0.9f * bell(t, 2.95f, 3.20f, 3.45f, 3.80f);
            }
            case 22 -> {
                float prep = bell(t, 0f, 0.30f, 0.40f, 0.80f);
                float arch = bell(t, 1.10f, 1.60f, 2.40f, 2.90f);
                float bend = bell(t, 2.00f, 2.45f, 2.60f, 3.05f);
                float carry = bell(t, 0.10f, 0.50f, 3.45f, 3.95f);
                // up is a single ramp product here, not body's chain of targets; the grip's y ramp
                // lags it by 0.08 s, the same delay body gives the far hand.
                float up = ramp(t, 0.75f, 1.45f) * (1f - ramp(t, 2.85f, 3.15f));
                float out = bell(t, 2.85f, 3.15f, 3.20f, 3.70f);
                float front = bell(t, 0.10f, 0.50f, 0.80f, 1.20f);
                float tremble = (0.6f * sin(t * 29f) + 0.4f * sin(t * 41f + 1f))
                    * bell(t, 1.60f, 1.80f, 2.25f, 2.55f);
                // The shake-out ring is faded out between 4.2 and 4.6 s.
                float shake = ring(t, 3.75f, 18f, 4.5f) * (1f - ramp(t, 4.20f, 4.60f));
                rest[X] += -0.12f * front - 0.05f * up + 0.32f * out;
                rest[Y] += -0.05f * front + 0.56f * up + 0.18f * out - 0.05f * prep + 0.006f * tremble;
                rest[Z] += 0.05f * up;
                rest[RX] += -38f * up;
                rest[RZ] += -8f * up - 30f * out + 10f * shake;
                rest[CAM] += 1.0f * prep - 5.0f * arch + 1.5f * bell(t, 3.10f, 3.35f, 3.50f, 3.95f);
                rest[ROLL] += -3.0f * bend + 1.2f * ring(t, 3.80f, 15f, 5f);
                // GW follows carry, so the grip is fully applied only while the hands are up.
                rest[GW] = carry;
                rest[GX] = -0.30f + 0.16f * front - 0.08f * up - 0.32f * out;
                rest[GY] = -0.42f + 0.95f * up * ramp(t, 0.83f, 1.53f) + 0.30f * out - 0.05f * prep;
                rest[GT] = 18f * up - 10f * shake;
            }
            case 23 -> {
                // The sigh moves only camera, roll and a slight hand drift and never sets GW, so
                // there is no grip.
                float s = sighBreath(t), in = Math.max(0f, s), out = Math.max(0f, -s);
                float shift = PlayerAnim.k(t, 0f, 0f, 1.30f, 0f, 2.00f, 1.06f, 2.30f, 1.00f,
                    3.40f, 0.95f, 4.05f, 0f, 4.40f, 0f);
                float taps = 0f;
                for (float a : new float[]{2.55f, 2.86f, 3.12f}) {
                    taps += bell(t, a - 0.02f, a + 0.08f, a + 0.10f, a + 0.24f);
                }
                rest[X] += 0.03f * shift;
                rest[Y] += 0.025f * in - 0.050f * out;
                rest[RZ] += 4.0f * shift;
                rest[CAM] += -1.6f * in + 2.6f * out + 0.3f * taps;
                rest[ROLL] += 1.4f * shift - 1.2f * bell(t, 2.30f, 2.80f, 3.30f, 3.80f);
            }
            case 24 -> {
                float rub = bell(t, 0.10f, 0.60f, 3.25f, 3.80f);
                float e = bell(t, 0.75f, 1.20f, 2.75f, 3.15f);
                float ph = TAU * ramp(t, 0.95f, 2.95f);
                rest[X] += 0.25f * rub;
                rest[Y] += 0.62f * rub - 0.04f * bell(t, 3.45f, 3.65f, 3.80f, 4.20f);
                rest[Z] += 0.15f * rub;
                rest[RX] += -60f * rub;
                // The neck circle shows as camera pitch following cos and roll following sin, in
                // the same phase as body's head circle.
                rest[CAM] += 4.0f * cos(ph) * e;
                rest[ROLL] += 3.2f * sin(ph) * e + 1.2f * ring(t, 2.95f, 26f, 9f); // neck crack
            }
            case 25 -> {
                float lean = bell(t, 0f, 0.60f, 4.60f, 5.30f);
                float carry = bell(t, 0.25f, 0.85f, 4.45f, 5.00f);
                float turn = bell(t, 1.05f, 1.30f, 1.50f, 1.75f);
                float rubW = bell(t, 1.85f, 2.15f, 2.85f, 3.10f);
                float stroke = sin(TAU * (2.7f * (t - 1.90f) + 0.25f * (t - 1.90f) * (t - 1.90f)))
                    * bell(t, 2.00f, 2.15f, 2.70f, 2.95f);
                float blow = bell(t, 2.90f, 3.20f, 3.75f, 4.05f);
                // Every hand channel is scaled by carry, so the pose returns to rest as the hands
                // come down.
                rest[X] += (-0.22f - 0.08f * rubW - 0.06f * blow) * carry;
                rest[Y] += (0.26f + 0.12f * blow + 0.004f * drift(t, 1f)) * carry;
                rest[Z] += (-0.06f + 0.04f * stroke + 0.20f * blow) * carry;
                rest[RX] += -12f * carry - 20f * blow;
                rest[RY] += -18f * carry;
                rest[RZ] += 8f * carry + 30f * turn;
                rest[CAM] += 1.5f * lean + 2.5f * blow;
                rest[GW] = carry;
                rest[GX] = -0.10f + 0.08f * rubW + 0.05f * blow;
                rest[GY] = -0.15f + 0.12f * blow;
                rest[GZ] = -0.66f - 0.04f * stroke + 0.20f * blow;
                // The grip twist falls by 30 during turn, in the same window as body's forearm
                // turn.
                rest[GT] = 10f - 30f * turn;
            }
            case 26 -> {
                float sky = bell(t, 0f, 0.60f, 1.10f, 1.50f);
                float palm = bell(t, 1.20f, 1.55f, 2.75f, 3.10f);
                float wipeLook = bell(t, 3.20f, 3.50f, 4.00f, 4.30f);
                float again = bell(t, 4.30f, 4.60f, 4.75f, 5.10f);
                float hold = bell(t, 0.50f, 1.20f, 4.10f, 4.75f);
                float wipe = ramp(t, 3.20f, 3.55f);
                float dips = 0f;
                for (float a : new float[]{1.42f, 1.71f, 1.93f, 2.27f, 2.49f}) {
                    dips += ring(t, a, 24f, 9f);
                }
                float flick = ring(t, 2.75f, 21f, 4f);
                rest[Y] -= 0.04f * hold;
                // The camera follows the same four head phases as body, in the same order of
                // signs.
                rest[CAM] += -10f * sky + 4f * palm + 6f * wipeLook - 7f * again;
                rest[ROLL] += 1.0f * sky;
                rest[GW] = hold;
                rest[GX] = -0.20f + 0.03f * flick;
                // The grip drops from y −0.10 to −0.80 over the wipe, and each raindrop ring dips
                // it by a further 0.02.
                rest[GY] = lerp(-0.10f, -0.80f, wipe) - 0.02f * dips;
                rest[GZ] = -0.72f;
                // A twist of −70 holds while the hand is out and shrinks to 0 as wipe completes;
                // the flick ring adds on top.
                rest[GT] = -70f * (1f - wipe) + 25f * flick;
            }
            case 27 -> {
                float in = yawnBreath(t);
                float lean = bell(t, 1.0f, 1.4f, 2.0f, 2.5f);
                float mouth = bell(t, 0.45f, 0.95f, 2.40f, 2.75f);
                float eye = bell(t, 2.90f, 3.25f, 3.75f, 4.15f);
                float rub = bell(t, 3.00f, 3.30f, 3.60f, 3.80f);
                float up = bell(t, 0.30f, 1.00f, 2.05f, 2.60f);
                rest[X] += -0.30f * mouth - 0.30f * eye + 0.02f * cos(t * 9f) * rub;
                rest[Y] += 0.04f * mouth + 0.38f * eye + 0.02f * sin(t * 9f) * rub;
                rest[Z] += 0.30f * mouth + 0.28f * eye;
                rest[RX] += -40f * mouth - 30f * eye;
                rest[CAM] += -7f * in + 2.5f * bell(t, 2.30f, 2.55f, 2.70f, 3.05f);
                rest[ROLL] += -1.5f * lean + 2.4f * ring(t, 2.75f, 15f, 3.5f);
                // GW uses a stretch-up bell like body's far arm, and the tremble in GY uses that
                // arm's sines and window; the mouth and eye motion go to X..RX instead.
                rest[GW] = up;
                rest[GX] = -0.62f;
                rest[GY] = 0.05f + 0.004f * (sin(t * 27f) + 0.6f * sin(t * 39f)) * bell(t, 1.20f, 1.40f, 1.90f, 2.10f);
                rest[GZ] = -0.60f;
                rest[GT] = 30f;
            }
            case 28 -> {
                float hunch = bell(t, 0f, 0.25f, 4.00f, 4.50f);
                float hug = bell(t, 0.25f, 0.75f, 3.90f, 4.45f);
                float sh = shiver(t, 0f) + 0.8f * shiver(t, 2.20f) + 0.6f * shiver(t, 3.55f);
                float t0 = t - 0.8f;
                float stroke = sin(TAU * (1.60f * t0 + 0.18f * t0 * t0)) * bell(t, 0.80f, 1.00f, 3.30f, 3.70f);
                // The grip's y moves against the stroke that the free hand channels follow, so the
                // two hands rub in opposite directions.
                rest[X] += -0.28f * hug;
                rest[Y] += (0.10f + 0.04f * stroke) * hug;
                rest[Z] += 0.06f * hug;
                rest[RZ] += 25f * hug;
                rest[CAM] += 1.5f * hunch;
                rest[ROLL] += 0.9f * sh;
                rest[GW] = hug;
                rest[GX] = -0.02f;
                rest[GY] = -0.28f - 0.04f * stroke;
                rest[GZ] = -0.56f;
                rest[GT] = -25f;
            }
            case 29 -> {
                float bend = catchBend(t);
                float b = Math.max(0f, bend);
                float br2 = breath(t, 1.5f, 0.7f, 5.6f) * bell(t, 0.5f, 0.9f, 4.3f, 4.9f);
                float check = bell(t, 2.20f, 2.45f, 2.75f, 3.05f);
                float knees = bell(t, 0.20f, 0.75f, 3.75f, 4.15f);
                float wipe = bell(t, 4.15f, 4.45f, 4.85f, 5.20f);
                float across = ramp(t, 4.45f, 4.85f);
                // While wipe is up, X runs from 0.02 to −0.42 across the brow as across ramps in.
                rest[X] += 0.02f * knees + lerp(0.02f, -0.42f, across) * wipe;
                rest[Y] += (0.02f + 0.015f * br2) * knees + 0.42f * wipe;
                rest[Z] += 0.10f * wipe;
                rest[RX] += 10f * knees - 60f * wipe;
                rest[CAM] += 16f * bend - 1.8f * br2 - 11f * check;
                // GX is never set for this act, so the grip keeps its default x of −0.30.
                rest[GW] = bell(t, 0.25f, 0.80f, 3.95f, 4.40f);
                rest[GY] = -0.40f + 0.015f * br2;
            }
            case 30 -> {
                float g = bell(t, 0f, 0.40f, 3.65f, 4.25f);
                float[] pu = punches(t);
                float jab = pu[0] + pu[1];
                float slip = bell(t, 1.62f, 1.75f, 1.85f, 2.05f);
                float bounce = (0.5f + 0.5f * cos(30.159292f * t))
                    * bell(t, 0.20f, 0.50f, 3.10f, 3.50f);
                // X..RX follow the main cross and uppercut, and the grip channels follow the far
                // hand's jabs and hook, as in body.
                rest[X] += -0.08f * g - 0.06f * pu[2] + 0.04f * slip;
                rest[Y] += 0.14f * g + 0.02f * pu[2] + 0.16f * pu[4] - 0.01f * bounce;
                rest[Z] += 0.06f * g - 0.30f * pu[2] - 0.12f * pu[4];
                rest[RX] += -6f * pu[2] - 25f * pu[4];
                rest[RZ] += 10f * ring(t, 3.30f, 18f, 4.5f) * (1f - ramp(t, 3.9f, 4.35f));
                rest[CAM] += 0.5f * (pu[2] + pu[3]) - 0.6f * pu[4] + 1.5f * slip + 0.4f * bounce;
                rest[ROLL] += 3.0f * slip + 1.2f * pu[3] - 0.8f * pu[2];
                rest[GW] = g;
                rest[GX] = -0.24f + 0.06f * jab + 0.25f * pu[3];
                rest[GY] = -0.18f + 0.02f * jab - 0.01f * bounce;
                rest[GZ] = -0.60f - 0.30f * jab - 0.10f * pu[3];
                rest[GT] = -20f - 30f * pu[3];
            }
            case 31 -> {
                // up includes a small share of waveOver, which body sends to the twist channel
                // instead.
                float up = waveUp(t) + 0.08f * waveOver(t);
                float wave = sin((t - 0.55f) * 12.5f)
                    * bell(t, 0.55f, 0.80f, 1.35f, 1.60f) * (1.2f - 0.4f * ramp(t, 0.60f, 1.50f));
                rest[X] += -0.04f * up;
                rest[Y] += 0.24f * up;
                rest[Z] += 0.05f * up;
                rest[RX] += -20f * up;
                rest[RZ] += -15f * up + 16f * wave;
                rest[CAM] -= 0.8f * bell(t, 0f, 0.40f, 1.80f, 2.20f);
            }
            case 32 -> {
                float n = nod(t);
                rest[CAM] += 5.0f * n;
                rest[Y] -= 0.02f * n;
            }
            default -> {
            }
        }
        // Every act writes GW from a bell or a ramp product; the clamp still bounds the grip
        // weight to 0..1 whatever an act wrote.
        rest[GW] = PlayerAnim.clamp(rest[GW], 0f, 1f);
    }
}
