package net.evviria.recrafted.client;

public final class ThirdCam {
    private ThirdCam() {}

    /** Everything that drives the framing. All in [0,1] unless noted. */
    public static final class In {
        public float sprint, aim, glide, swim, ride, sneak;
        /** Raw shoulder, [-1,1]. */
        public float shoulder = 1f;
        /** 0 level, 1 pitched down; drives the look-down correction. */
        public float lookDown;
    }

    // ── offsets and smoothing ───────────────────────────────────────
    public static float SIDE = 0.85f, UP = 0.20f, DIST = 3.0f;
    public static float AIM_SIDE = 0.78f, AIM_UP = 0.08f, AIM_DIST = 2.05f;

    /** Target (side, up, dist) for a frame. */
    public static float[] target(final In in) {
        // Flight mixes glide, swim and 60% of riding; at full flight the side offset is zero, so
        // the camera sits centred behind.
        final float a = clamp(in.aim, 0, 1);
        final float flight = clamp(Math.max(in.glide, Math.max(in.swim, in.ride * 0.6f)), 0, 1);
        // Shoulder is signed, so a negative value mirrors the offset to the left side.
        float side = mix(SIDE, AIM_SIDE, a) * (1f - flight) * in.shoulder;
        final float up = mix(UP, AIM_UP, a) - 0.10f * in.sneak + 0.45f * in.ride + 0.25f * in.glide;
        float dist = mix(DIST + 0.35f * in.sprint, AIM_DIST, a);
        // Widen the side offset when looking down, only while aiming.
        side *= 1f + 0.45f * clamp(in.lookDown, 0, 1) * a;
        // Gliding, or swimming at half weight, pulls distance toward 3.6 before the riding bonus
        // of up to 1.1 is added.
        dist = mix(dist, 3.6f, clamp(in.glide + in.swim * 0.5f, 0, 1));
        dist += 1.1f * in.ride;
        return new float[] { side, up, dist };
    }

    /** Exponential ease. {@code k} is a rate per second; frame-rate independent. */
    public static float ease(final float cur, final float tgt, final float k, final float dt) {
        // With dt = 0 the value is unchanged; e.g. k = 6, dt = 1/60 moves about 9.5% of the gap.
        return cur + (tgt - cur) * (1f - (float) Math.exp(-k * dt));
    }

    /** Pivot response rates per second, and the maximum horizontal and vertical lag. */
    public static float K_H = 22f, K_V = 11f, LAG_H = 0.18f, LAG_V = 0.32f;

    public static void follow(final double[] piv, final double ex, final double ey, final double ez, final float dt) {
        // Snap on a teleport or when the pivot is unset.
        final double gapX = ex - piv[0], gapY = ey - piv[1], gapZ = ez - piv[2];
        // A squared gap over 16 means more than 4 blocks; a NaN in piv[0] is the unset marker.
        if (gapX * gapX + gapY * gapY + gapZ * gapZ > 16.0 || Double.isNaN(piv[0])) {
            piv[0] = ex; piv[1] = ey; piv[2] = ez;
            return;
        }
        // Different axes, different rates.
        final float kh = 1f - (float) Math.exp(-K_H * dt), kv = 1f - (float) Math.exp(-K_V * dt);
        piv[0] += gapX * kh; piv[2] += gapZ * kh; piv[1] += gapY * kv;
        // Hard lag caps keep the pivot from trailing the eye too far.
        final double hx = ex - piv[0], hz = ez - piv[2], hd = Math.sqrt(hx * hx + hz * hz);
        // Pulls the pivot back onto a circle of radius LAG_H around the eye, keeping its
        // direction.
        if (hd > LAG_H) { final double s = (hd - LAG_H) / hd; piv[0] += hx * s; piv[2] += hz * s; }
        final double vy = ey - piv[1];
        // Vertical cap is per sign: the pivot ends exactly LAG_V above or below the eye.
        if (Math.abs(vy) > LAG_V) piv[1] += vy - Math.signum(vy) * LAG_V;
    }

    /** Rate the camera may travel toward a farther free distance (units per second). */
    public static float OUT_SPEED = 3.5f;

    /**
     * Moves toward the free distance: closer distances apply immediately, moving
     * back out is eased and speed-limited.
     */
    public static float clip(final float cur, final float free, final float dt) {
        // Obstruction is never eased, so the camera never sits inside a wall for a frame.
        if (free <= cur) return free;
        // Both caps apply: the eased step and OUT_SPEED × dt, e.g. at dt 0.1 at most 0.35 per
        // frame.
        return Math.min(free, cur + Math.min((free - cur) * (1f - (float) Math.exp(-3.5f * dt)), OUT_SPEED * dt));
    }

    // ── basis for the crosshair projection ──────────────────────────────

    /** Yaw/pitch to a {forward, right, up} basis. */
    public static float[][] basis(final float yaw, final float pitch) {
        final float yw = yaw * (float) Math.PI / 180f, pt = pitch * (float) Math.PI / 180f;
        final float cy = (float) Math.cos(yw), sy = (float) Math.sin(yw);
        final float cp = (float) Math.cos(pt), sp = (float) Math.sin(pt);
        // Forward for the given yaw and pitch; positive pitch looks down, hence -sp.
        final float[] f = { -sy * cp, -sp, cy * cp };
        final float[] r = { -cy, 0, -sy };
        // up = right × forward.
        final float[] u = { r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0] };
        return new float[][] { f, r, u };
    }

    /** Yaw and pitch, in degrees, that look along the offset: the inverse of {@link #basis}. */
    public static float[] angles(final double dx, final double dy, final double dz) {
        final double h = Math.sqrt(dx * dx + dz * dz);
        return new float[] { (float) Math.toDegrees(Math.atan2(-dx, dz)), (float) Math.toDegrees(Math.atan2(-dy, h)) };
    }

    /** World point to screen pixels, or null when behind the camera. */
    public static float[] project(final double[] cam, final float[][] b, final double px, final double py, final double pz,
                                  final float fovY, final int w, final int h) {
        final double dx = px - cam[0], dy = py - cam[1], dz = pz - cam[2];
        final double cz = dx * b[0][0] + dy * b[0][1] + dz * b[0][2];
        // Points less than 0.05 ahead of the camera plane would divide by near zero or flip, so
        // they give no screen position.
        if (cz < 0.05) return null;
        final double cx = dx * b[1][0] + dy * b[1][1] + dz * b[1][2];
        final double cu = dx * b[2][0] + dy * b[2][1] + dz * b[2][2];
        // Focal length in pixels from the vertical FOV; e.g. h = 1080, fov 70 gives about 771.
        final double f = (h / 2.0) / Math.tan(Math.toRadians(fovY) / 2.0);
        return new float[] { (float) (w / 2.0 + cx / cz * f), (float) (h / 2.0 - cu / cz * f) };
    }

    // ── lock-on helpers ─────────────────────────────────────────────

    /** Degrees wrapped into [-180, 180). */
    public static float wrap(final float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /**
     * Lock-on ranking: degrees off-centre plus two per block, enemies preferred; lower is better,
     * NaN outside the cone.
     */
    public static float lockScore(final float off, final float dist, final boolean enemy, final float cone) {
        if (!(off <= cone)) return Float.NaN;
        return off + dist * 2f + (enemy ? 0f : 15f);
    }

    /** Holding pitch on a target: softened for close targets so the view doesn't dive. */
    public static float lockPitch(final float pitch, final float dist) {
        return pitch * mix(0.6f, 1f, clamp(dist / 12f, 0, 1));
    }

    /** Smoothstep on [0,1]. */
    public static float ss(final float x) {
        return PlayerAnim.smooth(x);
    }

    static float mix(final float a, final float b, final float t) { return a + (b - a) * t; }
    static float clamp(final float v, final float lo, final float hi) { return v < lo ? lo : Math.min(v, hi); }

}
