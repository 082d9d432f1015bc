/*
 * Turns the rummage inputs that RummageState.fill writes into PlayerAnim.In (the opening in body
 * space, the running grab, the focused slot, the held item and the resting hands) into hand targets.
 * Points are body-local: x to the body's right, y up from the feet, z forward, turned by rumYaw.
 * openingPoint places (u, v, depth) on the opening: u along its axis A (scaled by rumHA), v along D
 * (scaled by rumHD), depth along the inward normal N in steps of DEPTH blocks. Boxes rustle on
 * per-hand cycles with seeded pauses; a grab reaches its slot, dips in at its contact time
 * (G_SOUND) and pulls back; stations hand their idle and work cycles to Stations. The first-person
 * variants keep the hands near the rim and project them into camera space for the fists.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.moves.Rummage;
import net.minecraft.util.Mth;

/** The rummage pose solver: hand targets on the opening, grab timing, first-person fists and camera drop. */
final class RummageAnim {
    private RummageAnim() {}

    /** One unit of opening depth, in blocks. */
    static final float DEPTH = 0.2f;

    /**
     * Seconds into a grab when the hand meets its slot, by grab kind: 1 take, 2 put, 3 scoop take,
     * 4 scoop put, 5 pick, 6 place, 7 put the held item down, 8 pick an item up, 9 dab, 10 work.
     * Sounds play and items change hands at this time.
     */
    static final float[] G_SOUND = { 0f, 0.38f, 0.42f, 0.45f, 0.48f, 0.36f, 0.42f, 0.22f, 0.22f, 0.40f, 0.35f };

    /** Grab lengths in seconds by grab kind (index 10 is replaced by the station's work length). */
    private static final float[] G_LEN = { 0f, 0.75f, 0.80f, 1.0f, 1.0f, 0.70f, 0.75f, 0.45f, 0.45f, 0.60f, 0.80f };

    /** How long a grab of this kind lasts at an opening of this kind, in seconds. */
    static float grabLen(byte openKind, byte grabKind) {
        if (grabKind <= 0 || grabKind >= G_LEN.length) return 0.5f;
        if (grabKind != 10) return G_LEN[grabKind];
        // A station's work runs as long as its cycle in Stations.work.
        return switch (openKind) {
            case Rummage.K_ENCHANT -> 1.8f;
            case Rummage.K_ANVIL -> 1.65f;
            case Rummage.K_CRAFT -> 0.8f;
            case Rummage.K_BREW -> 1.2f;
            case Rummage.K_GRIND -> 1.5f;
            case Rummage.K_CUTTER -> 1.1f;
            case Rummage.K_BENCH -> 0.9f;
            default -> G_LEN[10];
        };
    }

    /** Whether a grab of this kind shows its item in the hand at time {@code t}: taken items after contact, given ones before. */
    static boolean showsItem(byte grabKind, float t) {
        if (grabKind <= 0 || grabKind >= G_SOUND.length || grabKind == 10) return false;
        boolean takes = grabKind == 1 || grabKind == 3 || grabKind == 5 || grabKind == 8;
        return takes ? t >= G_SOUND[grabKind] : t < G_SOUND[grabKind];
    }

    /** Rustle cycles a hand has done by {@code t} seconds; the hands run at different rates. */
    static float cycles(float t, boolean left) {
        return left ? t * 1.45f + 0.37f : t * 1.7f;
    }

    /** 0..1 weight of an idle pause: every few seconds, at times set by the seed, the hands stop rummaging for a moment. */
    static float pause(float t, int seed) {
        float period = 3.2f + (seed & 7) * 0.2f;
        float off = ((seed >>> 3) & 15) / 15f * period;
        // No pause before the hands have settled in.
        return IdleActs.bell((t + off) % period, 0f, 0.2f, 0.75f, 1.0f) * IdleActs.ramp(t, 1.0f, 1.4f);
    }

    /** 0..1 weight of the running grab on this hand; scoops and station work use both hands. */
    static float grabWeight(PlayerAnim.In in, boolean left) {
        if (in.grab <= 0 || in.grab >= G_SOUND.length || in.grabT < 0f) return 0f;
        boolean both = in.grab == 3 || in.grab == 4 || in.grab == 10;
        if (!both && in.grabLeft != left) return 0f;
        float len = grabLen(in.rumKind, in.grab);
        float a = G_SOUND[in.grab];
        return IdleActs.ramp(in.grabT, 0f, Math.min(0.18f, a)) * (1f - IdleActs.ramp(in.grabT, len - 0.22f, len));
    }

    /** How much a hand follows the focused slot: the hand on the slot's side, or a hand working alone ({@code solo}). */
    static float follows(float side, float focusU, float focusW, float solo) {
        float mine = PlayerAnim.clamp(0.5f + side * focusU * 2.5f, 0f, 1f);
        return focusW * 0.85f * Math.max(mine, PlayerAnim.clamp(solo, 0f, 1f));
    }

    /** 0..1 flinch of a hand that put something low into a lit furnace, just after it touched the fire. */
    static float flinchWeight(PlayerAnim.In in) {
        if (in.rumKind != Rummage.K_FURNACE || in.grabT < 0f || in.grabV >= -0.3f
                || !(in.grab == 2 || in.grab == 4 || in.grab == 6 || in.grab == 9)) return 0f;
        float a = G_SOUND[in.grab];
        return PlayerAnim.clamp(in.rumLit, 0f, 1f) * IdleActs.bell(in.grabT, a, a + 0.05f, a + 0.2f, a + 0.4f);
    }

    /** A point on the opening: {@code u} along its axis, {@code v} across it, {@code depth} inward (negative is out). */
    static void openingPoint(PlayerAnim.In in, float u, float v, float depth, float[] out) {
        float a = u * in.rumHA, d = v * in.rumHD, n = depth * DEPTH;
        out[0] = in.rumX + in.rumAX * a + in.rumDX * d + in.rumNX * n;
        out[1] = in.rumY + in.rumAY * a + in.rumDY * d + in.rumNY * n;
        out[2] = in.rumZ + in.rumAZ * a + in.rumDZ * d + in.rumNZ * n;
    }

    /** Where this hand is, body-local (x right, y up from the feet, z forward). */
    static void handTarget(PlayerAnim.In in, boolean left, float[] out) {
        target(in, left, false, out);
    }

    /** The first-person version: the hands stay near the rim, where the view can see them. */
    static void fpHandTarget(PlayerAnim.In in, boolean left, float[] out) {
        target(in, left, true, out);
    }

    private static final float[] P = new float[3], Q = new float[3];
    private static final float[] IDLE = new float[4];

    private static void target(PlayerAnim.In in, boolean left, boolean fp, float[] out) {
        float s = left ? -1f : 1f;
        float t = Math.max(0f, in.rummageT);
        boolean station = Stations.is(in.rumKind) || in.rumKind == Rummage.K_FURNACE;
        // A hand works alone while the other one rests or holds the item.
        float solo = Math.max(left ? in.restR : in.restL, in.holdLeft != left ? in.holdW : 0f);
        float dMax = fp ? 0.8f : 99f;

        if (station) {
            Stations.idle(in, t, left, solo, IDLE);
            openingPoint(in, IDLE[0], IDLE[1], Math.min(IDLE[2], dMax), P);
            Stations.steady(in, left, out);
            // The idle lift carries the hand from its resting spot to the idle target.
            lerp(out, P, PlayerAnim.clamp(IDLE[3], 0f, 1f));
            // The hands come in over the work spot first.
            Stations.workSpot(in, P);
            lerp(P, out, IdleActs.ramp(t, 0.3f, 0.8f));
            System.arraycopy(P, 0, out, 0, 3);
            if (in.grab == 10 && in.grabT >= 0f) {
                Stations.work(in, left, cycles(t, left), in.grabT, P);
                if (fp) clampDepth(in, P, dMax);
                lerp(out, P, grabWeight(in, left));
            }
        } else {
            // Rustling inside the box, still while the hands pause.
            float calm = 1f - pause(t, in.seed);
            float ph = cycles(t, left) * (float) (Math.PI * 2);
            float depth = (1.2f + 0.9f * (0.5f - 0.5f * Mth.m_14089_(ph))) * calm - 0.3f * (1f - calm);
            openingPoint(in, s * (0.42f + 0.18f * Mth.m_14031_(ph) * calm), 0.3f * Mth.m_14089_(ph * 0.5f + s) * calm,
                    Math.min(depth, dMax), out);
            // The lead-in: both hands come to the front rim, the main hand lifting a lid.
            float enter = IdleActs.ramp(t, 0.35f, 0.7f);
            if (enter < 1f) {
                openingPoint(in, s * 0.3f, -0.9f, -0.5f, P);
                if (in.rumLid > 0f && left == in.mainLeft) lid(in, IdleActs.ramp(t, 0.1f, 0.45f), P);
                lerp(P, out, enter);
                System.arraycopy(P, 0, out, 0, 3);
            }
        }
        // Following the focused slot, hovering over it.
        float follow = follows(s, in.focusU, in.focusW, solo);
        if (follow > 0f) {
            openingPoint(in, in.focusU, in.focusV, -0.8f + in.focusD, P);
            lerp(out, P, follow);
        }
        // The held item is lifted over the front corner.
        if (in.holdLeft == left && in.holdW > 0f) {
            openingPoint(in, s * 0.62f, -0.75f, -1.8f, P);
            lerp(out, P, in.holdW);
        }
        // A grab reaches its slot, dips in at contact and pulls back out.
        float gw = in.grab == 10 ? 0f : grabWeight(in, left);
        if (gw > 0f) {
            grabPoint(in, s, station, P);
            if (fp) clampDepth(in, P, dMax);
            lerp(out, P, gw);
        }
        // A hand flinches back from a lit furnace.
        float flinch = flinchWeight(in);
        if (flinch > 0f && in.grabLeft == left) {
            out[0] -= in.rumNX * flinch * 1.5f * DEPTH;
            out[1] -= in.rumNY * flinch * 1.5f * DEPTH;
            out[2] -= in.rumNZ * flinch * 1.5f * DEPTH;
        }
        // A resting hand hangs by the hip (in first person, low before the chest).
        float rest = left ? in.restL : in.restR;
        if (rest > 0f) {
            if (fp) { P[0] = s * 0.3f; P[1] = 1.1f; P[2] = 0.35f; }
            else { P[0] = s * 0.32f; P[1] = 0.75f; P[2] = 0.12f; }
            lerp(out, P, rest);
        }
        // Closing: the main hand brings a lid down, the hands come back to the body.
        if (in.rummageClose >= 0f) {
            if (in.rumLid > 0f && left == in.mainLeft) {
                lid(in, 1f - IdleActs.ramp(in.rummageClose, 0f, 0.4f), P);
                lerp(out, P, 1f - IdleActs.ramp(in.rummageClose, 0.4f, 0.6f));
            }
            P[0] = s * 0.32f; P[1] = fp ? 1.1f : 0.75f; P[2] = fp ? 0.35f : 0.12f;
            lerp(out, P, IdleActs.ramp(in.rummageClose, 0.2f, 0.6f));
        }
    }

    /** The slot point of the running grab at its time, with the dip at contact and the pull back after. */
    private static void grabPoint(PlayerAnim.In in, float s, boolean station, float[] out) {
        byte k = in.grab;
        float a = G_SOUND[k], len = grabLen(in.rumKind, k), t = in.grabT;
        if (k == 7 || k == 8) {
            // The held item goes to or comes from the cursor: over the front of the opening.
            openingPoint(in, s * 0.4f, -0.5f, -1.2f, out);
            return;
        }
        // Scoops spread the two hands around the slot.
        float u = in.grabU + (k == 3 || k == 4 ? s * 0.25f : 0f);
        float dip = (station || Rummage.atFront(in.rumKind) ? 0.35f : 1.4f)
                * IdleActs.bell(t, a * 0.55f, a, a + 0.06f, a + 0.3f);
        float lift = 1.2f * IdleActs.ramp(t, a + 0.1f, len);
        openingPoint(in, u, in.grabV, in.grabD - 0.6f * (1f - IdleActs.ramp(t, 0f, a)) + dip - lift, out);
    }

    /** The free edge of a lid opened by {@code open} (0 shut, 1 up), body-local. */
    private static void lid(PlayerAnim.In in, float open, float[] out) {
        float half = in.rumLid * 0.5f;
        float th = open * 1.35f;
        // The hinge runs along the back; the edge swings up from the front around it.
        float hx = in.rumX + in.rumLX * half, hz = in.rumZ + in.rumLZ * half;
        float back = in.rumLid * Mth.m_14089_(th), up = in.rumLid * Mth.m_14031_(th);
        out[0] = hx - in.rumLX * back;
        out[1] = in.rumY + up;
        out[2] = hz - in.rumLZ * back;
    }

    /** Keeps a first-person target from going deeper into the opening than {@code max}. */
    private static void clampDepth(PlayerAnim.In in, float[] p, float max) {
        float d = ((p[0] - in.rumX) * in.rumNX + (p[1] - in.rumY) * in.rumNY + (p[2] - in.rumZ) * in.rumNZ) / DEPTH;
        if (d <= max) return;
        float back = (d - max) * DEPTH;
        p[0] -= in.rumNX * back;
        p[1] -= in.rumNY * back;
        p[2] -= in.rumNZ * back;
    }

    /**
     * A body-local point in camera space (x right, y up, z toward the viewer), scaled so that a fist
     * drawn with the 70° hand projection lands where the point is seen at the current field of view.
     */
    static void toCamera(float[] local, float yaw, double px, double py, double pz, double cx, double cy, double cz,
            float[] look, float[] up, float[] left, float fovK, float[] out) {
        float c = Mth.m_14089_(yaw), s = Mth.m_14031_(yaw);
        float dx = (float) (px - c * local[0] - s * local[2] - cx);
        float dy = (float) (py + local[1] - cy);
        float dz = (float) (pz - s * local[0] + c * local[2] - cz);
        out[0] = -(dx * left[0] + dy * left[1] + dz * left[2]) * fovK;
        out[1] = (dx * up[0] + dy * up[1] + dz * up[2]) * fovK;
        out[2] = -(dx * look[0] + dy * look[1] + dz * look[2]);
    }

    /** Distance of the fists in front of the eye, in blocks. */
    static final float REACH = 0.78f;

    /** The fist for a camera-space target: on the ray to it at arm's reach, a little out to its side and below. */
    static void fpFist(float[] cam, boolean left, float[] out) {
        float z = Math.min(cam[2], -0.15f);
        float k = REACH / -z;
        out[0] = cam[0] * k + (left ? -0.03f : 0.03f);
        out[1] = cam[1] * k - 0.04f;
        out[2] = -REACH;
    }

    /** How far the eye lowers while rummaging, in blocks: more for low openings and deep grabs. */
    static float eyeDrop(PlayerAnim.In in) {
        float low = PlayerAnim.clamp((1.35f - in.rumY) * 0.5f, 0f, 0.85f);
        float reach = Math.max(grabWeight(in, false), grabWeight(in, true));
        return low + 0.1f * reach;
    }

    private static void lerp(float[] out, float[] to, float w) {
        out[0] += (to[0] - out[0]) * w;
        out[1] += (to[1] - out[1]) * w;
        out[2] += (to[2] - out[2]) * w;
    }
}
