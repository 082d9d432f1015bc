/*
 * Builds per-move pose offsets for the player model and writes them into the shared float array o
 * at fixed indices: third does the third-person body, while first does the first-person body,
 * camera, hand and g* values. Both read moveKind, moveT and related fields from the PlayerAnim.In
 * argument and pick a branch by move kind, building channels from k curves at moveT or from smooth
 * envelopes. third then offsets one leg and hx/hz against body tilt, wraps angles and mirrors
 * kinds 9 and 10 for in.left. On the ground it also lifts ry using lowest, which poses six boxes
 * and returns the lowest corner height. Both methods mix, scale or add to values already in o, so
 * their output depends on what o holds on entry.
 */
package net.evviria.recrafted.client;

import static net.evviria.recrafted.client.PlayerAnim.clamp;
import static net.evviria.recrafted.client.PlayerAnim.k;
import static net.evviria.recrafted.client.PlayerAnim.mix;
import static net.evviria.recrafted.client.PlayerAnim.smooth;

import net.evviria.recrafted.moves.Moves;

/** Built-in move animations layered on top of the procedural base. */
final class MoveAnim {

    /**
     * Static-only holder; never instantiated.
     */
    private MoveAnim() {}

    /**
     * Degrees-to-radians factor (pi/180). Body pitch, roll and yaw are in degrees here, while limb
     * channels are radians and go straight into sin and cos.
     */
    static final float D = 0.017453292f;
    /**
     * Default pivot height, written through o[28]. The leg compensation in third runs only while
     * piv still equals this exact value, so any move that assigns another piv turns it off.
     */
    static final float HIP = 0.70f;
    /**
     * Alternative pivot height used by kinds 1 and 11.
     */
    static final float CENTRE = 0.55f;

    /**
     * Mutable, not final. It scales the roll term added to hz in third: at 0 that term vanishes,
     * and at 1 it gets the full 0.9 factor.
     */
    static float HROLL = 1.0f;

    /**
     * Blends the active move's pose into o with weight w. It returns without writing when the move
     * is invalid, out of time range, weighted zero or below, or has no case.
     */
    static void third(PlayerAnim.In in, float[] o) {
        final byte m = in.moveKind;
        final float t = in.moveT;
        final float len = Moves.len(m);
        // t may pass len only for kind 3, which holds its pose. Every kind is cut off at t > 4, so
        // kind 3 ends there.
        if (!Moves.valid(m) || t < 0f || (t > len && m != 3) || t > 4.0f) return;

        // Kinds 4 and 13 start at full weight instead of ramping in. Their curves already begin
        // away from rest at t = 0: pitch 20 for kind 4 and 18 for kind 13.
        final boolean continuous = m == 4 || m == 13;
        // The smooth argument t / 0.05 reaches 1 at t = 0.05, so other kinds fade in over their
        // first 0.05 of move time; at t = 0.025 the argument is 0.5.
        final float win = continuous ? 1f : smooth(t / 0.05f);
        // The fade-out argument is 0 at t = len - 0.18 and 1 at t = len, so weight drops over the
        // last 0.18. Kind 3 never fades, since it may run past len.
        final float wout = m == 3 ? 1f
                : (1f - smooth((t - (len - 0.18f)) / 0.18f));
        final float w = win * wout;
        // With zero or negative combined weight nothing is written, so o keeps its incoming pose.
        if (w <= 0f) return;

        float hx = 0, hy = 0, hz = 0;
        float bx = 0, by = 0, bz = 0;
        // Rest arm and leg angles in radians, with z mirrored between sides. A case overwrites
        // only the channels it animates; the rest keep these values.
        float rax = -0.2f, ray = 0, raz = 0.1f, lax = -0.2f, lay = 0, laz = -0.1f;
        float rlx = 0, rly = 0, rlz = 0.03f, llx = 0, lly = 0, llz = -0.03f;

        // pitch, roll and yaw are degrees. ry, rz and rx go to o[16], o[27] and o[26] later, and
        // ry is also adjusted by the ground lift step.
        float pitch = 0, roll = 0, yaw = 0, ry = 0, rz = 0, rx = 0;
        float piv = HIP;
        // airmode picks which leg takes the body pitch and roll after the switch: 0 none, 1 the ll
        // channels, 2 the rl channels.
        int airmode = 0;

        // moveDir 2 gives -1 and every other direction +1. Only kind 7's sideways branch reads it.
        final float side = in.moveDir == 2 ? -1f : 1f;
        switch (m) {
            case 0 -> {
                // Kind 0 drives the rl channels, body pitch, yaw and both arms from k curves.
                // airmode 1 makes the ll channels absorb the body tilt.
                rlx = k(t, 0, 0, 0.05f, 0.28f, 0.12f, -0.95f, 0.21f, -1.62f, 0.29f, -1.52f, 0.40f, -0.7f, 0.50f, 0.22f, 0.62f, 0f);
                rlz = k(t, 0, 0.03f, 0.19f, -0.06f, 0.62f, 0.03f);

                pitch = k(t, 0, 0, 0.07f, 4f, 0.21f, -16f, 0.30f, -13f, 0.50f, -3f, 0.62f, 0f);
                yaw = k(t, 0, 0f, 0.07f, 8f, 0.21f, -16f, 0.32f, -12f, 0.62f, 0f);
                ry = k(t, 0, 0, 0.05f, 0.02f, 0.14f, -0.03f, 0.22f, -0.06f, 0.34f, -0.04f, 0.50f, -0.03f, 0.62f, 0f);
                rz = k(t, 0, 0, 0.07f, -0.03f, 0.21f, 0.10f, 0.40f, 0.05f, 0.50f, -0.03f, 0.62f, 0f);

                rax = k(t, 0, -0.6f, 0.07f, -0.85f, 0.21f, 0.55f, 0.32f, 0.4f, 0.62f, -0.30f);
                ray = 0f;
                raz = k(t, 0, 0.3f, 0.07f, 0.35f, 0.21f, 0.55f, 0.62f, 0.1f);
                lax = k(t, 0, -0.7f, 0.07f, -0.95f, 0.21f, -1.05f, 0.62f, -0.30f);
                lay = 0f;
                laz = k(t, 0, -0.3f, 0.07f, -0.25f, 0.21f, -0.35f, 0.62f, -0.1f);

                by = k(t, 0, 0, 0.07f, 0.15f, 0.20f, -0.22f, 0.62f, 0f);
                airmode = 1;
                hx = k(t, 0, 0, 0.20f, 0.10f, 0.62f, 0f);
            }
            case 1 -> {
                // Kind 1 pivots at CENTRE rather than HIP, and its two legs follow separate curves
                // s1 and s2.
                piv = CENTRE;
                float s1 = k(t, 0, 0, 0.10f, 0.50f, 0.26f, -1.55f, 0.40f, -1.45f, 0.58f, -0.4f, 0.82f, 0f);
                float s2 = k(t, 0, 0, 0.10f, -0.6f, 0.26f, -1.25f, 0.40f, -1.2f, 0.58f, -0.9f, 0.82f, 0f);
                rlx = s1;
                llx = s2;
                float lift = k(t, 0, 0.03f, 0.26f, -0.08f, 0.82f, 0.03f);
                float tuck = k(t, 0, -0.03f, 0.26f, 0.12f, 0.82f, -0.03f);
                rlz = lift;
                llz = tuck;

                pitch = k(t, 0, 0, 0.10f, 10f, 0.28f, -48f, 0.42f, -44f, 0.58f, 12f, 0.70f, 8f, 0.82f, 0f);
                ry = k(t, 0, 0, 0.12f, 0.18f, 0.30f, 0.10f, 0.52f, -0.05f, 0.62f, -0.22f, 0.82f, 0f);
                rax = k(t, 0, -0.8f, 0.10f, -1.50f, 0.28f, 0.9f, 0.58f, 0.40f, 0.70f, -0.90f, 0.82f, -0.3f);
                // Both arms share one x curve while z is mirrored, keeping the arms symmetric.
                lax = rax;
                raz = k(t, 0, 0.1f, 0.28f, 0.5f, 0.82f, 0.1f);
                laz = -raz;

                hx = k(t, 0, 0, 0.28f, 0.55f, 0.50f, 0.25f, 0.62f, 0.05f, 0.82f, 0f);
                // A second curve is added on top of the ry set above, not in place of it.
                ry += k(t, 0, 0, 0.14f, 0.12f, 0.28f, 0.34f, 0.44f, 0.30f, 0.58f, 0.02f, 0.82f, 0f);
            }
            case 2 -> {
                // Kind 2 yaws a full -360 degrees by its end. wrap later folds -360 to 0 and
                // in-between values such as -300 to 60.
                piv = 0.20f;
                ry = k(t, 0, 0, 0.08f, -0.36f, 0.55f, -0.38f, 0.72f, 0f);
                yaw = k(t, 0, 0, 0.10f, 30f, 0.45f, -300f, 0.55f, -340f, 0.66f, -360f, 0.72f, -360f);

                rlx = k(t, 0, 0, 0.10f, -0.30f, 0.20f, -0.25f, 0.55f, -0.30f, 0.72f, 0f);
                rlz = k(t, 0, 0.03f, 0.10f, 0.40f, 0.20f, 1.45f, 0.50f, 1.40f, 0.66f, 0.03f);
                llx = k(t, 0, 0, 0.10f, -1.35f, 0.60f, -1.30f, 0.72f, 0f);
                llz = k(t, 0, -0.03f, 0.10f, -0.20f, 0.72f, -0.03f);

                pitch = k(t, 0, 0, 0.10f, 14f, 0.55f, 12f, 0.72f, 0f);
                lax = k(t, 0, -0.3f, 0.10f, 0.15f, 0.55f, 0.10f, 0.72f, -0.3f);
                laz = k(t, 0, -0.1f, 0.10f, -0.6f, 0.72f, -0.1f);
                rax = k(t, 0, -0.3f, 0.10f, -0.5f, 0.72f, -0.3f);
                raz = k(t, 0, 0.1f, 0.10f, 1.10f, 0.55f, 1.00f, 0.72f, 0.1f);
                airmode = 0;
                hx = k(t, 0, 0, 0.10f, -0.15f, 0.72f, 0f);
            }
            case 3 -> {
                // Kind 3 uses smooth envelopes of t so it can hold past len. tuck rises over 0.18
                // and shot rises from 0.12 to 0.34. curl = tuck * (1 - shot) grows with tuck and
                // falls back as shot completes.
                float tuck = smooth(t / 0.18f);
                float shot = smooth((t - 0.12f) / 0.22f);
                float curl = tuck * (1f - shot);

                rlx = -1.25f * curl - 0.30f * shot;
                llx = -1.10f * curl + 0.22f * shot;
                float lift = 0.02f + 0.10f * shot;
                rlz = lift;
                llz = -lift;
                rax = -2.85f * tuck - 0.2f;
                lax = -2.85f * tuck - 0.2f;
                raz = 0.25f * tuck;
                laz = -0.25f * tuck;
                pitch = 6f * curl + 16f * shot;
                hx = 0.5f * tuck;
                ry = 0.18f * curl;
                // Sine jitter driven by in.age and scaled by tuck. It is added to one arm and
                // subtracted from the other, so the two arms move opposite ways.
                float jit = (float) Math.sin(in.age * 1.7f) * 0.03f * tuck;
                rax += jit;
                lax -= jit;
                airmode = 0;
            }
            case 4 -> {
                // Kind 4 starts pitched at 20 degrees and returns its channels to rest by 0.55. It
                // counts as a flip in the ground lift step.
                pitch = k(t, 0, 20f, 0.14f, 13f, 0.55f, 0f);
                float seal = k(t, 0, -0.3f, 0.14f, -0.24f, 0.55f, 0f);
                ry = seal;
                float rr = k(t, 0, -0.5f, 0.06f, -0.25f, 0.30f, -0.40f, 0.55f, -0.3f);
                rax = rr;
                lax = rr;
                raz = k(t, 0, 0.90f, 0.30f, 0.60f, 0.55f, 0.10f);
                laz = -raz;
                rlx = k(t, 0, -1.05f, 0.30f, -0.75f, 0.55f, 0f);
                llx = k(t, 0, 0.95f, 0.30f, 0.70f, 0.55f, 0f);

                float spread = k(t, 0, 0.25f, 0.55f, 0.03f);
                rlz = spread;
                llz = -spread;
                hx = k(t, 0, 0.3f, 0.55f, 0f);
            }
            case 5 -> {
                pitch = k(t, 0f, 0f, 0.12f, 6f, 0.44f, -22f, 0.50f, -24f, 0.58f, 12f, 0.72f, 8f, 1.05f, 0f);
                rlx = k(t, 0, 0, 0.12f, 0.35f, 0.42f, -2.45f, 0.50f, -2.58f, 0.58f, 0.05f, 0.70f, -0.1f, 1.05f, 0f);
                ry = k(t, 0, 0f, 0.4f, 0.10f, 0.50f, 0.14f, 0.58f, -0.10f, 0.75f, -0.12f, 1.05f, 0f);
                rax = k(t, 0, -0.6f, 0.44f, -0.20f, 0.58f, 0.45f, 0.80f, -0.20f, 1.05f, -0.3f);
                raz = k(t, 0, 0.20f, 0.44f, 0.95f, 0.58f, 0.45f, 1.05f, 0.10f);
                hx = k(t, 0, 0f, 0.44f, 0.25f, 0.58f, 0.45f, 0.80f, 0.30f, 1.05f, 0f);
                lax = k(t, 0, -0.6f, 0.44f, -0.5f, 0.58f, -1.2f, 0.80f, -0.8f, 1.05f, -0.3f);
                laz = k(t, 0, -0.2f, 0.44f, -0.8f, 0.58f, -0.3f, 1.05f, -0.1f);
                airmode = 1;
            }
            case 6 -> {
                float wind = k(t, 0, -0.4f, 0.07f, -0.7f, 0.16f, -1.62f, 0.24f, -1.55f, 0.32f, -1.2f, 0.50f, -0.3f);
                rax = wind;
                lax = wind;
                float spread = k(t, 0, 0.1f, 0.07f, 0.55f, 0.16f, -0.08f, 0.50f, 0.1f);
                raz = spread;
                laz = -spread;
                ray = k(t, 0, 0, 0.07f, 0.30f, 0.16f, -0.10f, 0.50f, 0f);
                lay = -ray;
                llx = k(t, 0, 0, 0.07f, 0.10f, 0.16f, -0.55f, 0.34f, -0.5f, 0.50f, 0f);
                rlx = k(t, 0, 0f, 0.07f, -0.10f, 0.16f, 0.40f, 0.30f, 0.35f, 0.42f, 0.05f, 0.50f, 0f);
                pitch = k(t, 0f, 0f, 0.07f, -5f, 0.17f, 14f, 0.26f, 10f, 0.36f, -3f, 0.50f, 0f);
                rz = k(t, 0, 0f, 0.07f, -0.05f, 0.17f, 0.15f, 0.50f, 0.05f);
                ry = k(t, 0, 0, 0.07f, -0.03f, 0.17f, -0.06f, 0.36f, -0.02f, 0.50f, 0f);
                hx = k(t, 0, 0, 0.17f, -0.14f, 0.50f, 0f);
                piv = 0f;
                airmode = 0;
            }
            case 7 -> {
                // moveDir 0 takes the forward branch and 1 the backward branch. Any other value
                // takes the sideways branch, which uses side.
                boolean back = in.moveDir == 1;
                // a is the shared envelope: the forward and backward branches scale every channel
                // by it.
                float a = k(t, 0, 0, 0.06f, 1.0f, 0.26f, 0.80f, 0.40f, 0.0f);
                ry = k(t, 0, 0, 0.05f, -0.12f, 0.15f, 0.10f, 0.24f, 0.02f, 0.31f, -0.16f, 0.40f, 0f);
                if (in.moveDir == 0) {
                    pitch = 14f * a;
                    ry -= 0.08f * a;
                    rlx = -0.60f * a;
                    llx = 0.45f * a;
                    rax = -1.10f * a - 0.2f;
                    lax = -1.30f * a - 0.2f;
                    raz = 0.15f * a;
                    laz = -0.25f * a;
                    hx = -0.10f * a;
                } else if (back) {
                    pitch = -16f * a;
                    rlx = -0.55f * a;
                    llx = -0.35f * a;
                    rax = -0.9f * a - 0.2f;
                    lax = rax;
                    raz = 0.40f * a;
                    laz = -0.40f * a;
                    hx = 0.25f * a;
                } else {
                    roll = 15f * side * a;
                    rx = 0.10f * side * a;
                    // The leg on the side of travel lifts more. With side = 1 and a = 1, rLift =
                    // 0.58 and lLift = 0.15; llz is negated to mirror the left side.
                    float rLift = (side > 0 ? 0.55f : 0.12f) * a + 0.03f;
                    float lLift = (side > 0 ? 0.12f : 0.55f) * a + 0.03f;
                    rlz = rLift;
                    llz = -lLift;
                    // lead is a separate curve ending at 0.34 that drives only the leading leg's x
                    // swing: rlx when side > 0, llx otherwise.
                    float lead = k(t, 0, 0, 0.08f, 1.0f, 0.22f, 0.60f, 0.34f, 0.0f);
                    if (side > 0) {
                        rlx = -0.38f * lead;
                        llx = 0.12f * a;
                    } else {
                        llx = -0.38f * lead;
                        rlx = 0.12f * a;
                    }
                    rax = -0.9f * a - 0.2f;
                    lax = -1.0f * a - 0.2f;
                    raz = (side > 0 ? 0.55f : 0.15f) * a + 0.10f;
                    laz = -(side > 0 ? 0.15f : 0.55f) * a - 0.10f;
                    hx = 0.10f * a;
                }
                // piv 0 turns off airmode compensation for all three kind 7 branches.
                piv = 0f;
            }
            case 8, 13 -> {
                // Kind 13 shares kind 8's somersault curves but uses later keys c0 and c1 and
                // nonzero start values, so it begins part way into the tuck at full weight.
                boolean cheat = m == 13;
                float c0 = cheat ? 0.08f : 0.04f;
                float c1 = cheat ? 0.56f : 0.48f;
                // dl equals len. The pitch curve reaches 360 at c1 and stays there to dl.
                float dl = Moves.len(m);
                piv = 1.25f;
                pitch = k(t, 0, cheat ? 18f : 0f, c0, 40f, c1, 360f, dl, 360f);
                float tuck = k(t, 0, cheat ? 0.5f : 0f, c0, 1f, c1 - 0.06f, 1f, c1 + 0.08f, 0.4f, dl, 0f);
                ry = -0.62f * tuck - k(t, 0, cheat ? 0.1f : 0f, c0, 0.08f, c1, 0f, dl, 0f);
                float corkR = k(t, 0, 0f, c0, 0.10f, c1, 0.35f, dl, 0.30f);
                // The smooth argument is 0 at c1 and 1 at dl, so rz loses up to 0.30 after the
                // turn ends. For example, if dl were 0.8 with c1 = 0.48, t = 0.64 gives 0.16 /
                // 0.32 = 0.5.
                float settle = smooth((t - c1) / (dl - c1));
                rz = corkR - 0.30f * settle;

                rlx = -2.10f * tuck;
                llx = -2.00f * tuck;
                rlz = 0.03f + tuck * 0.10f;
                llz = -rlz;

                rax = -1.70f * tuck - 0.2f;
                lax = rax;
                raz = -0.35f * tuck;
                laz = 0.35f * tuck;
                hx = 0.70f * tuck;
                // A finished turn is snapped to 0 so the held 360 reads as upright. Any value from
                // 359.9 up becomes exactly 0 before wrap.
                if (pitch >= 359.9f) pitch = 0;
            }
            case 9 -> {
                // Kind 9 holds a at 1 from 0.06 to 0.40, then eases to 0.85 by 0.45 rather than to
                // 0. The reach therefore stays mostly applied, and the weight fade removes it.
                float a = k(t, 0, 0, 0.06f, 1.0f, 0.40f, 1.00f, 0.45f, 0.85f);
                rax = -1.55f * a - 0.2f * (1f - a);
                ray = -0.80f * a;
                raz = -0.15f * a;
                lax = -1.05f * a;
                laz = 0.10f * a;
                lay = 0.55f * a;
                by = -0.38f * a;
                ry = -0.10f * a;
                rlx = 0.25f * a;
                llx = -0.35f * a;
                rlz = 0.03f + a * 0.10f;
                llz = -rlz;
                pitch = -4f * a;
                hy = 0.25f * a;
                // Jitter of amplitude 0.02 * a at rate age * 2.3, added to rax only.
                float jit = (float) Math.sin(in.age * 2.3f) * 0.02f * a;
                rax += jit;
            }
            case 10 -> {
                float aim = k(t, 0, -1.55f, 0.07f, -2.05f, 0.18f, -0.85f, 0.30f, -0.60f, 0.52f, -0.3f);
                rax = aim;
                ray = k(t, 0, -0.80f, 0.07f, 0.35f, 0.18f, -0.90f, 0.30f, -1.00f, 0.52f, 0f);
                raz = k(t, 0, -0.15f, 0.07f, 0.75f, 0.18f, 0.25f, 0.30f, 0.50f, 0.52f, 0.1f);
                by = k(t, 0, -0.25f, 0.07f, 0.30f, 0.18f, -0.45f, 0.52f, 0f);
                llx = k(t, 0, -0.35f, 0.18f, -0.60f, 0.52f, 0f);
                rlx = k(t, 0, 0.25f, 0.18f, 0.35f, 0.52f, 0f);
                pitch = k(t, 0, -4f, 0.18f, 10f, 0.52f, 0f);
                rz = k(t, 0, 0f, 0.18f, 0.20f, 0.52f, 0f);
                piv = 0f;
                // The left arm is fixed for kind 10 rather than animated.
                lax = -0.6f;
                laz = -0.4f;
            }
            case 11 -> {
                piv = CENTRE;
                float ws = k(t, 0, 0.70f, 0.10f, 0.90f, 0.20f, -0.40f, 0.46f, 0f);
                rlx = ws;
                llx = k(t, 0, 0.50f, 0.10f, 0.80f, 0.22f, -0.80f, 0.46f, 0f);
                pitch = k(t, 0, 12f, 0.10f, 16f, 0.22f, -24f, 0.46f, 0f);
                float cock = k(t, 0, -1.4f, 0.12f, -2.70f, 0.46f, -0.4f);
                rax = cock;
                lax = cock;
                raz = k(t, 0, 0.2f, 0.12f, 0.6f, 0.46f, 0.1f);
                laz = -raz;
                hx = k(t, 0, 0.3f, 0.20f, -0.4f, 0.46f, 0f);
            }
            case 12 -> {
                float up = k(t, 0, -2.40f, 0.10f, -2.95f, 0.32f, -1.6f, 0.48f, -0.60f, 0.62f, -0.2f);
                rax = up;
                lax = up;

                raz = k(t, 0, 0.25f, 0.10f, 0.10f, 0.32f, 0.45f, 0.62f, 0.1f);
                laz = -raz;

                float stomp = k(t, 0, 0f, 0.25f, 0.2f, 0.40f, -1.55f, 0.52f, -0.8f, 0.62f, 0.0f);
                rlx = stomp;
                llx = k(t, 0, 0f, 0.30f, 0.35f, 0.45f, 0.30f, 0.62f, 0.0f);
                pitch = k(t, 0, 0f, 0.10f, 4f, 0.32f, 18f, 0.48f, 14f, 0.62f, 0f);

                piv = 0.9f;
                ry = k(t, 0, -0.25f, 0.10f, -0.22f, 0.26f, -0.04f, 0.40f, 0.02f, 0.62f, 0f);
                hx = k(t, 0, -0.4f, 0.30f, 0.2f, 0.62f, 0.0f);
            }
            case 15 -> {
                // Kind 15 yaws through a full -360 turn and is the only kind using airmode 2. The
                // rl channels absorb body pitch and roll while the ll channels carry the animated
                // kick.
                yaw = k(t, 0, 0f, 0.10f, 25f, 0.26f, -90f, 0.42f, -245f, 0.55f, -330f, 0.70f, -360f, 0.80f, -360f);
                ry = k(t, 0, 0f, 0.10f, -0.05f, 0.30f, -0.07f, 0.55f, -0.06f, 0.78f, 0f);

                llx = k(t, 0, 0f, 0.14f, -0.30f, 0.34f, -1.00f, 0.48f, -0.85f, 0.66f, 0f);
                llz = k(t, 0, -0.03f, 0.14f, -0.50f, 0.34f, -1.45f, 0.48f, -1.30f, 0.66f, -0.03f);

                roll = k(t, 0, 0f, 0.14f, 10f, 0.38f, 22f, 0.55f, 14f, 0.78f, 0f);
                pitch = k(t, 0, 0f, 0.38f, -8f, 0.78f, 0f);

                rax = k(t, 0, -0.6f, 0.30f, -0.2f, 0.78f, -0.3f);
                raz = k(t, 0, 0.2f, 0.30f, 1.25f, 0.60f, 1.0f, 0.78f, 0.1f);
                lax = k(t, 0, -0.8f, 0.30f, -0.4f, 0.78f, -0.3f);
                laz = k(t, 0, -0.2f, 0.30f, -0.7f, 0.78f, -0.1f);

                hy = k(t, 0, 0f, 0.25f, -0.6f, 0.55f, 0.3f, 0.78f, 0f);
                airmode = 2;
            }
            case 16 -> {
                // Kind 16 yaws out to 70 degrees and back to 0 by 0.60.
                yaw = k(t, 0, 0f, 0.08f, 20f, 0.20f, 70f, 0.36f, 62f, 0.60f, 0f);
                float kickR = k(t, 0, 0f, 0.08f, -0.9f, 0.20f, -1.5f, 0.34f, -1.4f, 0.50f, -0.4f, 0.60f, 0f);
                float kickL = k(t, 0, 0f, 0.10f, -1.15f, 0.36f, -1.05f, 0.60f, 0f);
                rlx = kickR;
                rlz = k(t, 0f, 0.03f, 0.20f, 0.25f, 0.60f, 0.03f);
                llx = kickL;
                llz = k(t, 0, -0.03f, 0.20f, -0.3f, 0.45f, -0.2f, 0.60f, -0.03f);
                pitch = k(t, 0, 0f, 0.20f, -12f, 0.40f, -6f, 0.60f, 0f);
                roll = k(t, 0, 0f, 0.20f, -14f, 0.40f, -8f, 0.60f, 0f);

                rax = k(t, 0, -0.8f, 0.20f, 0.7f, 0.45f, 0.3f, 0.60f, -0.3f);
                lax = k(t, 0, -0.8f, 0.20f, -1.4f, 0.45f, -1.1f, 0.60f, -0.3f);
                raz = k(t, 0, 0.20f, 0.20f, 0.70f, 0.60f, 0.1f);
                laz = k(t, 0, -0.2f, 0.60f, -0.1f);

                hy = k(t, 0, 0f, 0.20f, -1.0f, 0.40f, -0.9f, 0.60f, 0f);
            }
            case 14 -> {
                float dn = k(t, 0, -1.00f, 0.06f, -0.75f, 0.14f, -1.62f, 0.26f, -1.52f, 0.46f, -0.9f);
                lax = dn;
                lay = k(t, 0f, 0.40f, 0.06f, 0.75f, 0.14f, -0.05f, 0.30f, 0.10f, 0.46f, 0.40f);
                laz = k(t, 0, 0f, 0.14f, 0.10f, 0.46f, 0f);
                float slideR = k(t, 0, 0f, 0.06f, -0.40f, 0.14f, 0.45f, 0.30f, 0.35f, 0.46f, 0f);
                rax = -0.5f;
                raz = 0.3f;
                by = slideR;

                ry = k(t, 0, 0f, 0.06f, -0.04f, 0.14f, -0.07f, 0.30f, -0.04f, 0.46f, 0f);
                rz = k(t, 0, 0f, 0.15f, 0.14f, 0.46f, 0f);

                llx = k(t, 0, 0f, 0.14f, -0.5f, 0.30f, -0.45f, 0.46f, 0f);
                rlx = k(t, 0, 0f, 0.14f, 0.35f, 0.46f, 0f);
                pitch = k(t, 0, 0f, 0.06f, -4f, 0.15f, 12f, 0.46f, 0f);
                piv = 0f;
            }
            // A valid kind with no case returns here, leaving o untouched.
            default -> {
                return;
            }
        }

        // Runs only while piv is still exactly HIP. Body pitch and roll in radians are subtracted
        // from and added to one leg's x and z, turning that leg against the tilt. Example: kind 0
        // at t = 0.21 has pitch -16, so llx grows by about 0.279.
        if (airmode != 0 && piv == HIP) {
            float pr = pitch * D, rr = roll * D;
            if (airmode == 1) {
                llx -= pr;
                llz += rr;
            } else {
                rlx -= pr;
                rlz += rr;
            }
        }

        // Kinds 8 and 13 skip this step. Other kinds offset hx and hz against body pitch and roll,
        // first bounded to ±50 and ±40 degrees; pitch -16 adds about 0.154 to hx.
        final boolean somer = m == 8 || m == 13;
        if (!somer) {
            hx -= clamp(pitch, -50f, 50f) * D * 0.55f;
            hz += HROLL * clamp(roll, -40f, 40f) * D * 0.9f;
        }

        // Angles fold into (-180, 180] only after the steps above used the unwrapped pitch and
        // roll.
        pitch = wrap(pitch);
        yaw = wrap(yaw);

        // sg = -1 mirrors kinds 9 and 10 when in.left is set: by is negated in the lowest call and
        // in the pose array, and the arm triples are swapped below.
        final float sg = in.left && (m == 9 || m == 10) ? -1f : 1f;

        if (m != 3 && m != 11 && m != 12) {
            // Kinds 3, 11 and 12 skip ground lift. grounded falls from 1 at in.air = 0 to 0 at
            // in.air = 1, so fully airborne poses keep their own ry.
            float grounded = 1f - clamp(in.air, 0f, 1f);
            // Flip kinds 8, 13, 2 and 4 target exactly -low; the rest only raise ry to at least
            // -low. Example: ry = -0.10 and low = 0.05 give prop = -0.05, and ry is moved toward
            // prop by grounded.
            boolean flips = m == 8 || m == 13 || m == 2 || m == 4;
            float low = lowest(pitch, roll, piv, hx, hy, hz, bx, by * sg, bz,
                    rax, ray, raz, lax, lay, laz, rlx, rly, rlz, llx, lly, llz);
            float prop = flips ? -low : Math.max(ry, -low);
            ry = mix(ry, prop, grounded);
        }

        // o[29] carries the weight. o[30..47] receive the 18 channels in the order h, b, ra, la,
        // rl, ll, each as x, y, z.
        o[29] = w;
        float[] pose = {hx, hy, hz, bx, by * sg, bz,
                rax, ray, raz, lax, lay, laz, rlx, rly, rlz, llx, lly, llz};
        // With sg = -1 the ra and la triples swap places (pose indices 6 to 8 and 9 to 11) and
        // their y and z values are negated, mirroring the arms.
        if (sg < 0) {
            swapPair(pose, 6, 9);
        }
        System.arraycopy(pose, 0, o, 30, 18);
        // pitch, roll and ry are mixed into the existing o values by w. yaw, rz, rx and piv are
        // written as plain products with w, replacing whatever o held.
        o[14] = mix(o[14], pitch, w);
        o[15] = mix(o[15], roll, w);
        o[25] = yaw * w;
        o[16] = mix(o[16], ry, w);
        o[27] = rz * w;
        o[26] = rx * w;
        o[28] = piv * w;

        // o[3] and o[1] shrink by 1 - w, so at full weight both become 0.
        o[3] *= (1f - w);
        o[1] *= (1f - w);
    }

    /**
     * Six boxes as {x, y, z, sizeX, sizeY, sizeZ} in model pixels, indexed like the parts array in
     * lowest. Larger y lies lower, since height is TOP minus y.
     */
    private static final float[][] CUBES = {
            {-4, -8, -4, 8, 8, 8},
            {-4, 0, -2, 8, 12, 4},
            {-3, -2, -2, 4, 12, 4},
            {-1, -2, -2, 4, 12, 4},
            {-2, 0, -2, 4, 12, 4},
            {-2, 0, -2, 4, 12, 4},
    };

    /**
     * The leg boxes pivot LEG_DY down and LEG_DX to either side. The arm boxes pivot 5 out and 2
     * down, turned by the body y angle.
     */
    private static final float LEG_DY = 12f;
    private static final float LEG_DX = 1.9f;
    /**
     * Scales model pixels into the units of TOP and piv.
     */
    private static final float PX = 0.05859375f;
    private static final float TOP = 1.4071876f;

    /** Height of the lowest corner of the posed model's cubes after body pitch and roll about the pivot. */
    static float lowest(float pitch, float roll, float piv,
                        float hx, float hy, float hz,
                        float bx, float by, float bz,
                        float rax, float ray, float raz,
                        float lax, float lay, float laz,
                        float rlx, float rly, float rlz,
                        float llx, float lly, float llz) {
        // sn and cs turn the arm pivots around the body y angle by. by is also added to each arm's
        // own y angle, so the arms follow the body twist.
        float sn = (float) Math.sin(by);
        float cs = (float) Math.cos(by);
        float[][] parts = {
                {0, 0, 0, hx, hy, hz},
                {0, 0, 0, bx, by, bz},
                {-cs * 5f, 2f, sn * 5f, rax, ray + by, raz},
                {cs * 5f, 2f, -sn * 5f, lax, lay + by, laz},
                {-LEG_DX, LEG_DY, 0f, rlx, rly, rlz},
                {LEG_DX, LEG_DY, 0f, llx, lly, llz},
        };

        // Body pitch and roll arrive in degrees and are converted with D; part angles are already
        // radians.
        float cp = (float) Math.cos(pitch * D), sp = (float) Math.sin(pitch * D);
        float cr = (float) Math.cos(roll * D), sr = (float) Math.sin(roll * D);
        // All 48 corners (six parts, eight each) are tested, so the result is always a real corner
        // height, never Float.MAX_VALUE.
        float min = Float.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            float[] q = parts[i];
            float[] c = CUBES[i];
            float ax = (float) Math.cos(q[3]), bxs = (float) Math.sin(q[3]);
            float ay = (float) Math.cos(q[4]), bys = (float) Math.sin(q[4]);
            float az = (float) Math.cos(q[5]), bzs = (float) Math.sin(q[5]);
            // Bits 0, 1 and 2 of n choose whether a corner adds the box size in x, y and z. For
            // example, n = 5 gives (x + sizeX, y, z + sizeZ).
            for (int n = 0; n < 8; n++) {
                float x = c[0] + ((n & 1) != 0 ? c[3] : 0);
                float y = c[1] + ((n & 2) != 0 ? c[4] : 0);
                float z = c[2] + ((n & 4) != 0 ? c[5] : 0);
                // Each corner turns about x by q[3], then about y by q[4], then about z by q[5],
                // and only then moves to the part pivot. Changing this order changes the result.
                float y1 = y * ax - z * bxs, z1 = y * bxs + z * ax;
                y = y1;
                z = z1;
                float x2 = x * ay + z * bys, z2 = -x * bys + z * ay;
                x = x2;
                z = z2;
                float x3 = x * az - y * bzs, y3 = x * bzs + y * az;
                x = x3;
                y = y3;
                x += q[0];
                y += q[1];
                z += q[2];
                // After scaling, x is mirrored and y becomes height relative to the pivot (TOP - y
                // - piv). Roll and then pitch act about the pivot before piv is added back.
                x *= PX;
                y *= PX;
                z *= PX;
                float wx = -x;
                float wy = TOP - y - piv;
                float wz = z;
                float ryw = -wx * sr + wy * cr;
                float rzw = wz;
                // With every angle zero, the lowest corners are the leg box bottoms at y = 12 + 12
                // = 24, so the method returns TOP - 24 * PX whatever piv is.
                float h = ryw * cp + rzw * sp + piv;
                if (h < min) min = h;
            }
        }
        return min;
    }

    /**
     * Folds degrees into (-180, 180]. Java's % keeps the sign of a, so -300 becomes 60 and 300
     * becomes -60, while 540 % 360 = 180 stays 180.
     */
    static float wrap(float a) {
        a %= 360f;
        if (a > 180f) a -= 360f;
        else if (a <= -180f) a += 360f;
        return a;
    }

    /**
     * Swaps the three floats at i and j, then negates the second and third of each, turning each
     * triple into its mirror for the other side.
     */
    private static void swapPair(float[] a, int i, int j) {
        for (int q = 0; q < 3; q++) {
            float tmp = a[i + q];
            a[i + q] = a[j + q];
            a[j + q] = tmp;
        }
        a[i + 1] = -a[i + 1];
        a[i + 2] = -a[i + 2];
        a[j + 1] = -a[j + 1];
        a[j + 2] = -a[j + 2];
    }

    /**
     * Adjusts first-person values in o for the active move. Unlike third it has no weight and no t
     * > 4 cut, and it writes o even for a valid kind without a case, using the defaults below.
     */
    static void first(PlayerAnim.In in, float[] o) {
        final byte m = in.moveKind;
        final float t = in.moveT;
        final float len = Moves.len(m);
        if (!Moves.valid(m) || t < 0f || (t > len && m != 3)) return;

        // Defaults kept when a case leaves them untouched: bodySide 0.16 and zero for the rest.
        float bodyRoll = 0, bodyYaw = 0, bodyFront = 0, bodySide = 0.16f,
                bodyBob = 0, bodyLunge = 0, camPitch = 0, camRoll = 0, fov = 0,
                hx = 0f, hy = 0f, hz = 0f,
                hrx = 0f, hrz = 0f;
        // gw weights the g* position written to o[18..21]. A case that leaves gw at 0 makes an
        // existing nonzero o[18] decay below instead of being replaced.
        float gw = 0f, gx = -0.30f, gy = -0.42f, gz = -0.62f;

        switch (m) {
            case 0 -> {
                bodyRoll = k(t, 0, 0, 0.05f, 0.7f, 0.12f, 1.0f, 0.46f, 1.0f, 0.60f, 0f);
                bodyFront = k(t, 0, 20f, 0.08f, 66f, 0.17f, 112f, 0.22f, 124f, 0.30f, 118f, 0.44f, 66f, 0.60f, 20f);
                bodySide = k(t, 0, 0.22f, 0.22f, 0.17f, 0.60f, 0.22f);
                bodyYaw = k(t, 0, 12f, 0.22f, -4f, 0.60f, 6f);
                bodyBob = k(t, 0, 0.1f, 0.10f, 0.06f, 0.22f, -0.04f, 0.32f, 0f, 0.60f, 0.2f);
                gw = k(t, 0, 0f, 0.06f, 1.0f, 0.44f, 1.0f, 0.60f, 0f);
                gx = -0.32f;
                gy = k(t, 0, -0.45f, 0.10f, -0.32f, 0.22f, -0.36f, 0.60f, -0.45f);
                gz = -0.66f;
                hx = k(t, 0, 0f, 0.10f, 0.06f, 0.22f, 0.1f, 0.44f, 0.06f, 0.62f, 0f);
                hy = k(t, 0, 0f, 0.10f, -0.06f, 0.22f, -0.12f, 0.62f, 0f);
                hrz = k(t, 0, 0f, 0.22f, -14f, 0.62f, 0f);
                float windUp = k(t, 0, 0f, 0.07f, -1.5f, 0.22f, 4.5f, 0.34f, 2f, 0.62f, 0f);
                camPitch = windUp;
                fov = k(t, 0, 0f, 0.19f, -0.04f, 0.40f, 0f);
            }
            case 1 -> {
                bodyRoll = k(t, 0, 0f, 0.14f, 1.0f, 0.50f, 1.0f, 0.64f, 0f);
                bodyFront = k(t, 0, 20f, 0.10f, 40f, 0.26f, 118f, 0.45f, 112f, 0.64f, 20f);
                bodySide = 0.20f;
                bodyBob = k(t, 0, 0f, 0.26f, -0.06f, 0.50f, 0f);

                hx = k(t, 0, 0f, 0.28f, 0.12f, 0.58f, 0.06f, 0.82f, 0f);
                hy = k(t, 0, 0f, 0.10f, 0.04f, 0.28f, -0.30f, 0.58f, -0.22f, 0.82f, 0f);
                hrx = k(t, 0, 0f, 0.28f, 30f, 0.82f, 0f);
                camPitch = k(t, 0, 0f, 0.10f, 3f, 0.28f, -9f, 0.45f, -6f, 0.62f, 6f, 0.82f, 0f);

                fov = k(t, 0, 0f, 0.28f, 0.07f, 0.55f, 0.03f, 0.82f, 0f);
            }
            case 2 -> {
                gw = k(t, 0, 0f, 0.10f, 1.0f, 0.55f, 1.0f, 0.70f, 0f);
                gx = -0.36f;
                gy = k(t, 0, -0.5f, 0.10f, -0.62f, 0.55f, -0.6f);
                gz = -0.62f;
                hx = k(t, 0, 0f, 0.10f, 0.1f, 0.55f, 0.12f, 0.72f, 0f);
                hy = k(t, 0, 0f, 0.10f, 0.04f, 0.72f, 0f);
                hrz = k(t, 0, 0f, 0.10f, -10f, 0.72f, 0f);
                camPitch = k(t, 0, 0f, 0.10f, 14f, 0.55f, 12f, 0.72f, 0f);
                camRoll = k(t, 0, 0f, 0.15f, -8f, 0.45f, 8f, 0.72f, 0f);
                fov = k(t, 0, 0f, 0.30f, 0.05f, 0.72f, 0f);

                // An extra dip on hy, built from a ramp ending at 0.10 and a fade from 0.55 to
                // 0.72, so it acts only between them.
                hy -= 0.12f * smooth(t / 0.10f) * (1f - smooth((t - 0.55f) / 0.17f));
            }
            case 3 -> {
                // Kind 3 has no ending curve: e rises over 0.20 and holds, matching third, which
                // lets kind 3 run past len.
                float e = smooth(t / 0.20f);
                gw = e;
                gx = -0.30f;
                gy = 0.02f + 0.06f * e;
                gz = -0.82f;
                hy = 0.16f * e;
                hx = -0.02f * e;
                hrx = -20f * e;
                camPitch = 18f * e;
                fov = 0.10f * smooth(t / 0.30f);
            }
            case 4 -> {
                gw = k(t, 0, 1f, 0.40f, 1f, 0.55f, 0f);
                gx = -0.38f;
                gy = k(t, 0, -0.65f, 0.30f, -0.60f, 0.55f, -0.50f);
                gz = -0.60f;
                camPitch = k(t, 0, 12f, 0.10f, 9f, 0.55f, 0f);
                fov = k(t, 0, -0.08f, 0.55f, 0f);

                hy = k(t, 0, -0.16f, 0.55f, 0f);
            }
            case 5 -> {
                bodyRoll = k(t, 0, 0f, 0.18f, 1.0f, 0.72f, 1.0f, 0.88f, 0f);
                bodySide = k(t, 0, 0.26f, 0.40f, 0.40f, 0.52f, 0.34f, 0.58f, 0.14f, 0.80f, 0.20f);
                bodyFront = k(t, 0, 10f, 0.12f, 40f, 0.40f, 150f, 0.50f, 160f, 0.58f, 70f, 0.75f, 25f, 1.05f, 10f);
                bodyLunge = k(t, 0, 0f, 0.40f, -22f, 0.52f, -18f, 0.58f, 0f);
                bodyBob = k(t, 0, 0.1f, 0.44f, -0.08f, 0.58f, 0f, 0.75f, 0.1f);
                gw = k(t, 0, 0f, 0.10f, 1.0f, 0.80f, 1.0f, 1.00f, 0f);
                gx = k(t, 0, -0.4f, 0.44f, -0.50f, 0.60f, -0.30f);
                gy = k(t, 0, -0.4f, 0.44f, -0.25f, 0.60f, -0.45f);
                gz = -0.55f;

                hx = k(t, 0, 0f, 0.44f, 0.16f, 0.60f, 0.08f, 1.00f, 0f);
                hy = k(t, 0, 0f, 0.44f, 0.02f, 0.60f, -0.12f, 1.00f, 0f);
                hrz = k(t, 0, 0f, 0.44f, -18f, 1.00f, 0f);
                float backLean = k(t, 0, 0f, 0.44f, -9f, 0.50f, -10f, 0.58f, 14f, 0.72f, 8f, 1.05f, 0f);
                camPitch = backLean;
                fov = k(t, 0, 0f, 0.44f, 0.05f, 0.58f, -0.08f, 0.90f, 0f);
            }
            case 6, 14 -> {
                // Kind 14 shares kind 6's hand and camera curves but skips the g* block, so gw
                // stays 0.
                boolean flick = m == 14;
                float wind = k(t, 0, 0f, 0.07f, 0.12f, 0.16f, -0.32f, 0.30f, -0.25f, 0.50f, 0f);
                hz = wind;
                hy = k(t, 0, 0f, 0.07f, -0.04f, 0.16f, 0.05f, 0.50f, 0f);
                if (!flick) {

                    gw = k(t, 0, 0f, 0.05f, 1.0f, 0.34f, 1.0f, 0.50f, 0f);
                    gx = k(t, 0, -0.26f, 0.16f, -0.18f, 0.50f, -0.26f);
                    gy = k(t, 0, -0.4f, 0.07f, -0.42f, 0.16f, -0.30f, 0.50f, -0.4f);
                    gz = k(t, 0, -0.45f, 0.07f, -0.38f, 0.16f, -0.78f, 0.30f, -0.72f, 0.50f, -0.5f);
                }
                float react = k(t, 0, 0f, 0.16f, 2.5f, 0.50f, 0f);
                camPitch = react;
                fov = k(t, 0, 0f, 0.16f, -0.04f, 0.40f, 0f);
            }
            case 7 -> {
                // side is -1 for moveDir 2, +1 for 3 and 0 otherwise, so forward and backward
                // moves get no camRoll, hx or hrz.
                float side = in.moveDir == 2 ? -1f : in.moveDir == 3 ? 1f : 0f;
                boolean backward = in.moveDir == 1;
                boolean forward = in.moveDir == 0;
                float lean = k(t, 0, 0f, 0.06f, 1.0f, 0.24f, 0.70f, 0.40f, 0f);
                float land = k(t, 0, 0f, 0.22f, 0f, 0.28f, 1.0f, 0.40f, 0f);
                camRoll = 5f * side * lean + 1.5f * side * land;
                camPitch = backward ? -4f * lean + 3f * land
                        : forward ? 3f * lean + 2f * land
                        : 1.2f * lean + 3.5f * land;
                hx = -0.16f * side * lean;
                hy = -0.04f * lean - 0.06f * land;
                hz = forward ? 0.08f * lean : backward ? -0.08f * lean : 0.02f * lean;
                hrz = 14f * side * lean;
                hrx = (backward ? 10 : forward ? -8 : 4) * lean;
                // gw follows lean only while lean is positive, and the smooth argument reaches 1
                // once lean is 0.5.
                gw = lean > 0f ? smooth(lean / 0.5f) : 0f;
                gx = -0.46f - 0.08f * side;
                gy = backward ? -0.36f : -0.50f;
                gz = backward ? -0.62f : -0.70f;
                fov = k(t, 0, 0f, 0.08f, 0.06f, 0.40f, 0f);
            }
            case 8, 13 -> {
                boolean cheat = m == 13;
                float c0 = cheat ? 0.08f : 0.04f;
                float c1 = cheat ? 0.56f : 0.48f;
                float dl = Moves.len(m);
                // pose drives every hand and g* channel. camPitch also keys at the midpoint (c0 +
                // c1) / 2, which is 0.26 for kind 8 and 0.32 for kind 13.
                float pose = k(t, 0, 0f, c0, 1f, c1 - 0.06f, 1f, c1 + 0.10f, 0f);
                gw = pose;
                gx = -0.22f;
                gy = -0.36f;
                gz = -0.42f;
                hx = -0.08f * pose;
                hy = -0.10f * pose;
                hz = 0.08f * pose;
                hrz = 24f * pose;
                hrx = -10f * pose;
                camPitch = k(t, 0, cheat ? 14f : 0f, c0, 18f, (c0 + c1) / 2f, 38f, c1, 10f, dl, 0f);
                camRoll = k(t, 0, 0f, (c0 + c1) / 2f, 10f, dl, 0f);
                fov = k(t, 0, 0f, c0, 0.08f, c1, 0.04f, dl, 0f);
                hy += k(t, 0, 0f, c0, -0.15f, c1, -0.15f, dl, 0f);
            }
            case 9 -> {
                // poke rises over 0.06 and then stays, so the hand holds its offset. Only gw
                // fades, from t = 0.38 to 0.45.
                float poke = smooth(t / 0.06f);
                hx = -0.22f * poke
                        + (float) Math.sin(in.age * 2.3f) * 0.004f * poke;
                hy = 0.10f * poke;
                hz = -0.02f * poke;
                hrz = 48f * poke;
                hrx = -6f * poke;
                gw = poke * (1f - smooth((t - 0.38f) / 0.07f));
                gx = -0.12f;
                gy = -0.30f;
                gz = -0.58f;
            }
            case 10 -> {
                hx = k(t, 0, -0.22f, 0.07f, 0.12f, 0.18f, -0.32f, 0.52f, 0f);
                hy = k(t, 0, 0.10f, 0.07f, 0.18f, 0.18f, -0.06f, 0.52f, 0f);
                hrz = k(t, 0, 48f, 0.07f, -20f, 0.18f, 70f, 0.30f, 60f, 0.52f, 0f);
                hrx = k(t, 0, -6f, 0.07f, -30f, 0.18f, 10f, 0.52f, 0f);
                gw = k(t, 0, 1f, 0.10f, 1f, 0.30f, 0f);
                gx = -0.20f;
                gy = -0.36f;
                gz = -0.60f;
                camPitch = k(t, 0, 0f, 0.18f, 2f, 0.52f, 0f);
            }
            case 11 -> {
                gw = k(t, 0, 0f, 0.06f, 1.0f, 0.30f, 1.0f, 0.46f, 0f);
                gx = -0.48f;
                gy = k(t, 0, -0.30f, 0.20f, -0.12f, 0.46f, -0.30f);
                gz = -0.45f;
                hy = k(t, 0, 0f, 0.20f, 0.08f, 0.46f, 0f);
                hx = k(t, 0, 0f, 0.20f, 0.06f, 0.46f, 0f);
                camPitch = k(t, 0, 4f, 0.20f, -7f, 0.46f, 0f);
                fov = k(t, 0, 0f, 0.20f, 0.06f, 0.46f, 0f);
            }
            case 12 -> {
                gw = k(t, 0, 1.0f, 0.48f, 1.0f, 0.60f, 0f);
                gx = -0.24f;
                gy = k(t, 0, -0.02f, 0.10f, -0.08f, 0.32f, -0.36f, 0.48f, -0.50f);
                gz = k(t, 0, -0.78f, 0.32f, -0.62f, 0.48f, -0.50f);
                hx = k(t, 0, -0.06f, 0.32f, -0.04f, 0.55f, 0.0f);
                hy = k(t, 0, -0.04f, 0.10f, -0.08f, 0.32f, -0.16f, 0.48f, -0.10f, 0.62f, 0.0f);
                hz = k(t, 0, -0.04f, 0.32f, 0.02f, 0.62f, 0.0f);
                hrx = k(t, 0, 10f, 0.32f, 20f, 0.55f, 0f);
                hrz = k(t, 0, -10f, 0.40f, 0f);
                camPitch = k(t, 0, -6f, 0.32f, 6f, 0.62f, 0f);
            }
            case 15 -> {
                bodySide = -0.20f;
                bodyRoll = k(t, 0, 0f, 0.20f, 1.0f, 0.52f, 1.0f, 0.66f, 0f);
                gw = k(t, 0, 0f, 0.10f, 1.0f, 0.60f, 1.0f, 0.78f, 0f);
                gx = k(t, 0, -0.42f, 0.30f, -0.50f, 0.55f, -0.20f, 0.78f, -0.30f);
                gy = -0.38f;
                gz = -0.50f;
                camPitch = k(t, 0, 0f, 0.42f, 3f, 0.80f, 0f);
                hy = k(t, 0, 0f, 0.30f, -0.08f, 0.80f, 0f);
                hx = k(t, 0, 0f, 0.30f, 0.14f, 0.55f, 0.10f, 0.80f, 0f);
                hrz = k(t, 0, 0f, 0.42f, -20f, 0.80f, 0f);
                float tuck = k(t, 0, 30f, 0.30f, 112f, 0.48f, 106f, 0.66f, 30f);
                bodyFront = tuck;
                float settle = k(t, 0, -85f, 0.30f, -55f, 0.42f, 10f, 0.55f, 65f, 0.66f, 85f);
                bodyYaw = settle;
                bodyLunge = k(t, 0, 0f, 0.30f, -25f, 0.50f, -20f, 0.66f, 0f);
                camRoll = k(t, 0, 0f, 0.15f, 6f, 0.42f, -9f, 0.70f, 0f);
            }

            case 16 -> {
                bodyRoll = k(t, 0, 0f, 0.10f, 1.0f, 0.42f, 1.0f, 0.56f, 0f);
                bodyFront = k(t, 0, 20f, 0.20f, 116f, 0.36f, 110f, 0.56f, 20f);
                bodyYaw = -18f;
                bodyLunge = -14f;
                bodySide = 0.22f;
                gw = k(t, 0, 0f, 0.08f, 1.0f, 0.45f, 1.0f, 0.60f, 0f);
                gx = -0.50f;
                gy = -0.30f;
                gz = -0.48f;
                hx = k(t, 0, 0f, 0.20f, 0.10f, 0.60f, 0f);
                hy = k(t, 0, 0f, 0.20f, 0.04f, 0.60f, 0f);
                camPitch = k(t, 0, 0f, 0.20f, -4f, 0.45f, 0f);
                camRoll = k(t, 0, 0f, 0.20f, -7f, 0.60f, 0f);
            }
            // A valid kind with no case falls through and still writes the defaults.
            default -> {
            }
        }

        // o[10..14] and o[17] are overwritten, not added to, on every call that passes the range
        // check.
        o[10] = bodyRoll;
        o[11] = bodyFront;
        o[12] = bodyYaw;
        o[13] = bodySide;
        o[14] = bodyLunge;
        o[17] = bodyBob;

        // When gw is positive or o[18] is already 0, the g* block is replaced and o[22] cleared.
        // Otherwise o[18] shrinks by 0.35 per call (1, 0.35, 0.1225) and o[19..21] keep their old
        // values.
        if (gw > 0f || o[18] == 0f) {
            o[18] = gw;
            o[19] = gx;
            o[20] = gy;
            o[21] = gz;
            o[22] = 0f;
        } else {
            o[18] *= 0.35f;
        }

        // Camera, fov and hand offsets are added onto what o already holds, so they stack on the
        // incoming values.
        o[15] += camPitch;
        o[16] += camRoll;
        o[9] += fov;

        o[0] += hx;
        o[1] += hy;
        o[2] += hz;
        o[3] += hrx;
        o[5] += hrz;
    }
}
