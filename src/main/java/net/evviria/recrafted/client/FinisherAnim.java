/*
 * Poses a player for a timed execution strike in both third and first person, driven by a style
 * byte from 1 to 5 and an elapsed time in seconds. Per-style tables give the wind-up end, hold end
 * and total length, and the impact always falls 0.05 s after the wind-up. weight turns the time
 * into a blend factor that both pose methods use to mix their key-framed values into the shared
 * array o. When that factor is zero they return before posing the strike. third also writes IK
 * targets and flags onto its input, while first offsets the arms and the camera.
 */
package net.evviria.recrafted.client;

import static java.lang.Math.sin;
import static net.evviria.recrafted.client.PlayerAnim.clamp;
import static net.evviria.recrafted.client.PlayerAnim.k;
import static net.evviria.recrafted.client.PlayerAnim.mix;

/**
 * Execution (finisher) animation shared by both perspectives.
 *
 * <p>Each style is key-framed over a shared wind-up → impact → hold → recover timeline.
 * {@link #third} poses the third-person body and IK arms; {@link #first} poses the
 * first-person arms and camera.</p>
 */
public final class FinisherAnim {
    /** Wind-up end per style (s), indexed by style. */
    static final float[] WIND = {0, 0.25f, 0.40f, 0.20f, 0.15f, 0.30f}; // idx = style
    /** Total execution length per style (s). */
    static final float[] LEN = {0, 0.70f, 1.00f, 0.75f, 0.50f, 0.75f};
    /** Strike hold end per style (s) — impact lands at wind+0.05. */
    static final float[] HOLD = {0, 0.50f, 0.70f, 0.55f, 0.35f, 0.50f};

    private FinisherAnim() {}

    /** Execution length in seconds, or 0 for an unknown style. */
    public static float length(byte style) {
        // Index 0 and any negative or too-large style give 0. That makes weight return 0, which
        // keeps third and first from indexing the tables with that style.
        return (style > 0 && style < LEN.length) ? LEN[style] : 0f;
    }

    /** Impact instant in seconds, or 0 for an unknown style. */
    public static float impact(byte style) {
        // Example: style 2 winds up until 0.40 s, so its impact lands at 0.45 s.
        return (style > 0 && style < WIND.length) ? WIND[style] + 0.05f : 0f;
    }

    /** Execution weight — eased in over 0.05 s and eased out over the last 0.16 s. */
    static float weight(byte style, float t) {
        final float len = length(style);
        // Returns 0 before the start, after the end and for any unknown style. The style tables
        // are indexed only after this check passes, so this is what keeps those indices in bounds.
        if (t < 0f || t > len || len <= 0f) return 0f;
        // The ease-in argument reaches 1 at t = 0.05 s; for example it is 0.5 at 0.025 s.
        final float in = PlayerAnim.smooth(t / 0.05f);
        // The ease-out argument stays negative until len - 0.16 and reaches 1 at len. For style 1
        // (len 0.70) it starts at 0.54 s and is 0.5 at 0.62 s.
        final float out = 1f - PlayerAnim.smooth((t - (len - 0.16f)) / 0.16f);
        return in * out;
    }

    // ============================= THIRD PERSON =============================

    /**
     * Third-person execution pose: key-framed IK arm targets per style, plus body pitch,
     * drop, twist, head and leg kneel blended in by the execution weight, which is also
     * published in {@code In.execW}.
     *
     * @param in animation input; {@code execStyle} and {@code execT} select the pose
     * @param o  pose channels, blended in place
     */
    static void third(PlayerAnim.In in, float[] o) {
        // Cleared first, so a finished or unknown execution publishes a zero weight instead of the
        // previous frame's value.
        in.execW = 0f;
        final byte style = in.execStyle;
        final float t = in.execT;
        final float w = weight(style, t);
        if (w <= 0f) return;
        in.execW = w;

        final float wind = WIND[style];
        final float impact = wind + 0.05f;
        final float hold = HOLD[style];
        final float len = LEN[style];
        // The recover phase gets an extra key 60% of the way from hold to end; for style 2 that is
        // 0.70 + 0.30 × 0.6 = 0.88 s.
        final float look = hold + (len - hold) * 0.60f;

        // Tremble through the strike hold, fading out toward its end.
        float grip = 0f;
        // Applies only between impact and hold. burst falls linearly from 1 at impact to 0 at
        // hold, so for style 1 (impact 0.30, hold 0.50) at t = 0.40 the sine is scaled by 0.35 ×
        // 0.5.
        if (t > impact && t < hold) {
            final float burst = 1f - (t - impact) / (hold - impact);
            grip = (float) sin(t * 55f) * 0.35f * burst;
        }
        // Off-hand target and weight defaults, overridden by single-handed styles.
        float ox = 5.5f, oy = 7f, oz = -3.5f, ow = 0f, twist = 0f;
        float ax, ay, az, bx, by, bz, pitch, drop, head, rearLeg, frontLeg;
        boolean two;
        switch (style) {
            case 2 -> {
                // Two-handed only when the off-hand holds nothing. The off-hand then gets a zero
                // target and weight 0.98 below, overriding ow.
                two = in.offHeld == 0;
                ax = k(t, 0f, -3.5f, wind*.5f, -2.5f, wind, -1.5f, impact, -1f, hold, -1f, look, -2f, len, -3.5f);
                ay = k(t, 0f, 6f, wind*.5f, -6f, wind, -11f, impact, 3f, hold, 3.5f, look, 6f, len, 6f);
                az = k(t, 0f, -5f, wind*.5f, -1f, wind, 2.5f, impact, -12.5f, hold, -12f, look, -7f, len, -5f);
                bx = k(t, 0f, .15f, wind, .1f, impact, 0f, hold, 0f, len, .15f);
                by = k(t, 0f, -.62f, wind*.5f, -.75f, wind, -.3f, impact, .95f, hold, .95f, look, .4f, len, -.62f);
                bz = k(t, 0f, -.75f, wind*.5f, .4f, wind, .95f, impact, -.3f, hold, -.28f, look, -.9f, len, -.75f);
                pitch = k(t, 0f, 0f, wind, -12f, impact, 20f, hold, 21f, look, 6f, len, 0f);
                drop = k(t, 0f, 0f, wind, .05f, impact, -.22f, hold, -.24f, look, -.06f, len, 0f);
                twist = k(t, 0f, 0f, wind, .18f, impact, -.12f, hold, -.1f, len, 0f);
                head = k(t, 0f, 0f, wind, -.2f, impact, .3f, hold, .32f, len, 0f);
                rearLeg = .4f;
                frontLeg = -.35f;
            }
            case 3 -> {
                two = in.offHeld == 0;
                ax = k(t,0f,-4.5f,wind,-1.5f,impact,-1.5f,hold,-1.5f,look,-3f,len,-4.5f);
                ay = k(t,0f,9f,wind,-6f,impact,2.5f,hold,3f,look,6f,len,9f);
                az = k(t,0f,-3f,wind,-5f,impact,-11.5f,hold,-11.5f,look,-5f,len,-3f);
                bx = k(t,0f,.12f,wind,0f,hold,0f,len,.12f);
                by = k(t,0f,-.25f,wind,.95f,impact,1f,hold,1f,look,.3f,len,-.25f);
                bz = k(t,0f,-.96f,wind,-.3f,impact,-.12f,hold,-.1f,look,-.95f,len,-.96f);
                pitch = k(t,0f,0f,wind,-5f,impact,14f,hold,15f,look,5f,len,0f);
                drop = k(t,0f,0f,wind,.03f,impact,-.15f,hold,-.16f,look,-.04f,len,0f);
                // Style 3 has no keyed twist; it carries only the grip tremble, scaled down to a
                // fifth.
                twist = grip * 0.2f;
                head = k(t,0f,0f,wind,-.1f,impact,.28f,hold,.3f,len,0f);
                rearLeg = .3f;
                frontLeg = -.3f;
            }
            case 4 -> {
                // Styles 4 and 5 are always one-handed and key their own off-hand target, weighted
                // by ow.
                two = false;
                ax = k(t, 0f, -3.5f, wind, -2.5f, impact, -1.5f, hold, -1.5f, look, -3f, len, -3.5f);
                ay = k(t, 0f, 3f, wind, -6f, impact, 5f, hold, 5f, look, 4f, len, 3f);
                az = k(t, 0f, -6f, wind, -3f, impact, -10f, hold, -10f, look, -6f, len, -6f);
                bx = 0f;
                by = k(t, 0f, -.3f, wind, -.75f, impact, -.95f, hold, -.95f, len, -.3f);
                bz = k(t, 0f, .95f, wind, .65f, impact, .25f, hold, .25f, len, .95f);
                ox = k(t, 0f, 5.5f, wind, 6f, impact, 4.5f, hold, 4.5f, len, 5.5f);
                oy = k(t, 0f, 7f, wind, 6f, impact, 12f, hold, 12f, len, 7f);
                oz = k(t, 0f, -3.5f, wind, -2f, impact, -8f, hold, -8f, len, -3.5f);
                ow = .85f;
                pitch = k(t, 0f, 0f, wind, 4f, impact, 16f, hold, 16f, look, 5f, len, 0f);
                drop = k(t, 0f, 0f, wind, -.12f, impact, -.3f, hold, -.3f, look, -.1f, len, 0f);
                head = k(t, 0f, 0f, impact, .3f, hold, .3f, len, 0f);
                rearLeg = .75f;
                frontLeg = -.45f;
            }
            case 5 -> {
                two = false;
                // Style 5 has no blade keys, and its IK grip flag is also turned off below.
                bx = 0f; by = 0f; bz = 0f;
                ax = k(t, 0f, -3.5f, wind, -3f, impact, -1.5f, hold, -1.5f, look, -3f, len, -3.5f);
                ay = k(t, 0f, 4f, wind, -10f, impact, 13f, hold, 13f, look, 5f, len, 4f);
                az = k(t, 0f, -5f, wind, -1f, impact, -11f, hold, -11f, look, -5f, len, -5f);
                ox = k(t, 0f, 2.6f, wind, 5f, impact, 4f, hold, 4f, len, 2.6f);
                oy = k(t, 0f, 1f, wind, 4f, impact, 11f, hold, 11f, len, 1f);
                oz = k(t, 0f, -5f, wind, -3f, impact, -4f, hold, -4f, len, -5f);
                ow = .8f;
                pitch = k(t, 0f, 0f, wind, -8f, impact, 22f, hold, 23f, look, 6f, len, 0f);
                drop = k(t, 0f, 0f, wind, .04f, impact, -.26f, hold, -.26f, look, -.08f, len, 0f);
                twist = k(t, 0f, 0f, wind, .3f, impact, -.2f, hold, -.18f, len, 0f);
                head = k(t, 0f, 0f, wind, -.15f, impact, .3f, hold, .3f, len, 0f);
                rearLeg = .55f;
                frontLeg = -.4f;
            }
            // Reached only for style 1, the one valid style not listed, because weight has already
            // returned for every other value.
            default -> {
                two = in.offHeld == 0;
                ax = k(t, 0f, -3f, wind*.4f, -1.5f, wind, -1f, impact, -1f, hold, -1f, look, -2f, len, -3f);
                ay = k(t, 0f, 6f, wind*.4f, -5f, wind, -9f, impact, 3f, hold, 3.5f, look, 6f, len, 6f);
                az = k(t, 0f, -5f, wind*.4f, -5f, wind, -3f, impact, -12f, hold, -12f, look, -6f, len, -5f);
                bx = k(t, 0f, .15f, wind*.4f, .05f, wind, 0f, hold, 0f, look, .1f, len, .15f);
                by = k(t, 0f, -.62f, wind*.4f, .6f, wind, 1f, impact, 1f, hold, 1f, look, .2f, len, -.62f);
                bz = k(t, 0f, -.75f, wind*.4f, -.8f, wind, -.2f, impact, -.15f, hold, -.12f, look, -.95f, len, -.75f);
                pitch = k(t, 0f, 0f, wind, -6f, impact, 15f, hold, 16f, look, 6f, len, 0f);
                drop = k(t, 0f, 0f, wind, .03f, impact, -.18f, hold, -.2f, look, -.06f, len, 0f);
                twist = k(t, 0f, 0f, wind, .1f, impact, -.05f, len, 0f);
                head = k(t, 0f, 0f, wind, -.15f, impact, .25f, hold, .28f, len, 0f);
                rearLeg = .45f;
                frontLeg = -.35f;
            }
        }
        // The tremble is added only to the main-hand x target, after the style keys.
        ax += grip;

        // When in.left is set, the x targets, blade x and twist are negated so the pose is
        // mirrored. The y, z, pitch, drop and head values are not negated.
        final float mirror = in.left ? -1f : 1f;

        // Targets are written at offsets 0, 3, 6 and 9 of in.ik every frame, and offset 9 is
        // always zeroed here.
        CombatPose3.set(in.ik, CombatPose3.M_P, ax * mirror, ay, az);
        CombatPose3.blade(in.ik, CombatPose3.M_B, bx * mirror, by, bz);
        if (two) {
            CombatPose3.set(in.ik, CombatPose3.O_P, 0f, 0f, 0f);
            ow = 0.98f;
        } else CombatPose3.set(in.ik, CombatPose3.O_P, ox * mirror, oy, oz);
        CombatPose3.set(in.ik, CombatPose3.O_B, 0f, 0f, 0f);
        // The swing and grip flags follow in.ikEnabled, with grip forced off for style 5.
        in.ikSwing = in.ikEnabled;
        in.ikTwoHand = two;
        in.ikGrip = in.ikEnabled && style != 5;
        // IK blend weights: main arm at full execution weight, off-hand scaled by ow.
        o[17] = w;
        o[21] = ow * w;
        // Arm angle follows how low the main-hand target sits.
        final float handLow = clamp((ay + 6f) / 20f, 0f, 1f);
        final float plant = mix(-2.6f, -0.9f, handLow);
        o[18] = plant;
        o[19] = 0f; o[20] = 0f;
        o[22] = plant;
        o[23] = 0f; o[24] = 0f;
        // Body drop and kneel only apply on the ground; they fade out while airborne.
        final float ground = 1f - clamp(in.air, 0f, 1f);
        o[14] = mix(o[14], pitch, w);
        o[16] = mix(o[16], drop * ground, w);
        o[3] = mix(o[3], twist * mirror, w);
        o[1] = mix(o[1], -twist * 0.50f * mirror, w);
        o[0] = mix(o[0], head, w);
        // Kneel scales with how far the body drops. A drop of -0.3 or lower gives full kneel,
        // -0.15 gives half, and any upward drop gives none; the result is also scaled by w and by
        // ground.
        final float kneel = clamp(-drop / 0.3f, 0f, 1f) * w * ground;
        // The rear and front leg channels swap when mirrored, so the kneel follows the mirrored
        // stance.
        final int rear = in.left ? 12 : 10;
        final int front = in.left ? 10 : 12;
        // The kneel is added rather than blended because it already includes w.
        o[rear] += rearLeg * kneel;
        o[front] += frontLeg * kneel;
        // The stretch is keyed over a fixed 0.1 s after impact and multiplied by in.cartoon, so it
        // is zero whenever that value is zero.
        in.swingStretch = k(t, 0f, 0f, wind, 0.06f, impact, -0.1f, impact + 0.1f, 0.02f, len, 0f) * in.cartoon * w;
    }

    // ============================= FIRST PERSON =============================

    /**
     * First-person execution pose: the main arm [0..5] winds back and strikes down, the
     * camera kicks on impact, and the off-hand grips when it is free.
     */
    static void first(PlayerAnim.In in, float[] o) {
        // Only the arm on the main-hand side performs the strike; the other arm drops away below.
        final boolean mainArm = in.left == in.mainLeft;

        // Ready pose while an execution is armed but has not started yet.
        if (in.execReady > 0.001f && in.execT < 0f && mainArm) {
            final float r = PlayerAnim.smooth(in.execReady);
            o[1] += 0.06f * r; o[2] += 0.03f * r; o[3] -= 15f * r; o[5] += 4f * r;
        }

        final byte style = in.execStyle;
        final float t = in.execT;
        final float w = weight(style, t);
        // Unlike third, this method publishes no weight or flags on in.
        if (w <= 0f) return;

        final float wind = WIND[style];
        final float impact = wind + 0.05f;
        final float hold = HOLD[style];
        final float len = LEN[style];
        final float look = hold + (len - hold) * 0.60f;

        // Per-style stroke amplitude.
        final float big = style == 2 ? 1.25f : style == 4 ? 0.8f : 1f;

        if (!mainArm) { o[1] = mix(o[1], -0.25f, w); return; } // off-arm drops away

        float dx = k(t, 0f, 0f,        wind, -.12f, impact, -.18f, hold, -.18f, look, -.06f, len, 0f);
        float dy = k(t, 0f, 0f,        wind,  .32f * big, impact, -.30f, hold, -.32f, look, -.10f, len, 0f);
        float dz = k(t, 0f, 0f,        wind,  .12f, impact, -.38f * big, hold, -.36f * big, look, -.10f, len, 0f);
        float rx = k(t, 0f, 0f,        wind, -58f * big, impact, 68f, hold, 70f, look, 20f, len, 0f);
        float ry = k(t, 0f, 0f,        wind,  8f, impact, -6f, len, 0f);
        float rz = k(t, 0f, 0f,        wind,-12f, impact, 10f, hold,  8f, len, 0f);

        // Style 4 halves the wind-up rotation and shortens the vertical stroke to 80%. Style 5
        // replaces dx with its own keys and scales rx to 40%.
        if (style == 4) { rx *= .5f; dy *= .8f; }
        else if (style == 5) { dx = k(t, 0f, 0f, wind, .05f, impact, -.22f, hold, -.22f, len, 0f); rx *= .4f; }

        if (t > impact && t < hold) { // impact tremble, fading over the hold
            // Uses the same timing as the third-person tremble but with a tiny amplitude of 0.006
            // at impact. It is applied fully to dx and at half strength to dy.
            final float v = (float) sin(t * 55f) * 0.006f * (1f - (t - impact) / (hold - impact));
            dx += v; dy += v * .5f;
        }
        o[0] = mix(o[0], dx, w); o[1] = mix(o[1], dy, w); o[2] = mix(o[2], dz, w);
        o[3] = mix(o[3], rx, w); o[4] = mix(o[4], ry, w); o[5] = mix(o[5], rz, w);

        // Camera pitch kick: pulls back on the wind-up, kicks on impact, settles to zero.
        final float back = (len - impact) * 0.6f;
        final float drop = k(t, 0f, 0f,        wind,-1.5f, impact, 4.0f * big, impact + back, 0.6f, len, 0f);
        // Added scaled by w rather than blended, so it stacks with whatever camera offset o[6]
        // already holds.
        o[6] += drop * w;
        // Slight camera dip through the strike.
        final float dip = k(t, 0f, 0f,        wind, .010f, impact, -.030f, impact + back * 0.7f, 0f, len, 0f);
        o[9] += dip * w;

        // Off-hand grip: only when the off-hand is empty and the style isn't 4 or 5.
        if (in.offHeld != 0 || style == 4 || style == 5) return;
        final float ow = 0.97f * w;
        // o[18] is only ever raised here. If a stronger value is already present it wins, and the
        // off-hand keys below are skipped.
        if (ow <= o[18]) return;
        o[18] = ow;
        o[19] = k(t, 0f,-0.28f,        wind,-0.08f, impact, -.12f, hold, -.12f, len, -0.28f);
        o[20] = k(t, 0f,-0.34f,        wind, 0.06f, impact,-0.48f, hold, -.50f, len, -0.34f);
        o[21] = k(t, 0f,-0.62f,        wind, -.50f, impact, -.70f, hold, -.70f, len, -0.62f);
        o[22] = k(t, 0f,-16f,          wind,-48f, impact, 24f, hold, 26f, len, -16f);
    }
}
