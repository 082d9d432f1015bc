/*
 * Computes procedural leg, pelvis and arm offsets for third-person walking and running from a gait
 * phase and a limb amplitude. weight turns the movement state into a blend factor that is zero
 * unless gait and leg bending are on and no air, hang, wall, emote or rummage state is active.
 * third then adds its results into the pose array o, scaled by that factor, and writes bend, drop
 * and squash values back into the input. Each frame, footZ and footLift place both feet on their
 * stride cycle, stand and the reach limit find the pelvis height, and leg solves hip pitch and
 * knee bend through TwoBoneIK.
 */
package net.evviria.recrafted.client;

/**
 * Gait procedurals for the third-person legs: stance IK plants the feet, the pelvis drops
 * by what the stance needs, the knees bend, the planted foot shifts the body's weight and
 * the arms counter-swing against the legs, with a walk-to-run crossfade.
 */
public final class GaitAnim {
    private GaitAnim() {}

    // Leg length in pixels and blocks travelled per gait cycle
    static final float LEG = 12f;
    static final float CYCLE_BLOCKS = 2.357845f;
    private static final float TAU = (float) (Math.PI * 2);

    /** Cadence multiplier at a given [0..1] limb amplitude: 1.6x at the stroll floor down to
     *  1.0x at full speed, smoothstepped in between. */
    public static float cadence(float limbAmount) {
        // The amplitude is mapped onto 0..1 over the range 0.25 to 0.75, smoothstepped, and 0.6 of
        // it is subtracted: at limbAmount 0.5, a is 0.5, the smoothstep is 0.5 and the cadence is
        // 1.3.
        float a = PlayerAnim.clamp((limbAmount - 0.25f) / 0.5f, 0f, 1f);
        return 1.6f + -0.6f * a * a * (3f - 2f * a);
    }

    // Behavior-gated weight: only walking/running animates the legs
    static float weight(PlayerAnim.In in, float landMove, float sn) {
        if (!in.gait || !in.bendLegs) return 0f;
        float la = Math.min(1f, in.limbAmount);
        // Legs fade in between limb amounts 0.04 and 0.26, so tiny drift does not animate them;
        // every state factor below multiplies the result down, and any one of them at 1 zeroes it.
        float mv = PlayerAnim.clamp((la - 0.04f) / 0.22f, 0f, 1f);
        mv = mv * mv * (3f - 2f * mv);
        return mv * landMove * (1f - sn) * (1f - in.air) * (1f - in.hang)
                * (1f - in.wallRun) * (1f - in.wallClimb)
                * (1f - in.emoteW) * (1f - in.rummage) * (1f - in.wallSlide);
    }

    // ---------- 3rd person ----------

    private static final float[] FOOT = new float[4]; // scratch for leg(): {hipPitch, knee}

    /**
     * Full leg chain: per frame it places the foot targets along the stride cycle, finds the
     * pelvis height by stance IK, sets hip pitch and roll, adds the push-off lift, lowers
     * the body, shifts weight onto the planted foot and lets the arms counter-swing.
     * Fills in.gaitDrop/gaitBendR/gaitBendL/gaitSquash/gaitW for the parts that read them.
     */
    static void third(PlayerAnim.In in, float[] o, float w) {
        // The drop and bend outputs are cleared before the early return, so a zero weight leaves
        // nothing from the previous frame.
        in.gaitW = w;
        in.gaitDrop = 0f;
        in.gaitBendR = 0f;
        in.gaitBendL = 0f;
        if (w <= 0.001f) return;

        float la = Math.min(1f, in.limbAmount);
        float sp = in.sprint;
        // Pace blend from stroll to run.
        float pace = PlayerAnim.clamp((la - 0.30f) / 0.45f, 0f, 1f);
        pace = pace * pace * (3f - 2f * pace);

        float k = cadence(la);
        // beta is the share of the cycle a foot stays planted: 0.60 at a stroll, 0.27 at a run and
        // 0.24 sprinting. Below 0.5, both feet can be in the air at once.
        float beta = PlayerAnim.mix(PlayerAnim.mix(0.60f, 0.27f, pace), 0.24f, sp); // stance fraction
        // vr compares gaitV with a quarter of la (floored at 0.02) and clamps the ratio to
        // 0.75..1.3, lengthening the stride when actual speed outruns the limb amplitude.
        float vr = PlayerAnim.clamp(in.gaitV / Math.max(0.02f, la * 0.25f), 0.75f, 1.3f);
        float size = PlayerAnim.clamp(la * 2.2f, 0f, 1f);
        // The stride is in pixels: CYCLE_BLOCKS times the stance fraction over the cadence,
        // divided by the same factor that later turns the pelvis drop into blocks, then scaled by
        // size and a pace and sprint factor.
        float stride = CYCLE_BLOCKS * beta / k * vr / BodyIK.PX * size
                * PlayerAnim.mix(PlayerAnim.mix(1.00f, 1.10f, pace), 1.25f, sp);
        float dc = (float) Math.cos(in.gaitDir);
        float ds = (float) Math.sin(in.gaitDir);
        float dir = 1f;

        float lift = PlayerAnim.mix(PlayerAnim.mix(1.4f, 2.6f, pace), 4.2f, sp) * size;
        float sink = PlayerAnim.mix(PlayerAnim.mix(0.30f, 0.45f, pace), 0.60f, sp) * size;
        float fly = PlayerAnim.mix(0f, PlayerAnim.mix(0.45f, 0.80f, sp), pace) * size;

        // u addresses the right leg's place in the cycle, u+0.5 the left's.
        float uR = frac((in.gaitPhase - (float) Math.PI) / TAU);
        float uL = frac(uR + 0.5f);

        // Foot anchors: where each foot is asked to reach this frame (+forward, −back).
        float tR = footZ(uR, beta, stride, dir);
        float tL = footZ(uL, beta, stride, dir);
        float zR = tR * dc;
        float zL = tL * dc; // forward component along the heading
        // The sideways clamps are asymmetric and mirrored between the feet, allowing 5 on one side
        // but only 1.2 on the other.
        float xR = PlayerAnim.clamp(tR * ds, -1.2f, 5f);
        float xL = PlayerAnim.clamp(tL * ds, -5f, 1.2f);
        float hR = footLift(uR, beta, lift, sp);
        float hL = footLift(uL, beta, lift, sp);

        // Pelvis settles to what the most constraining foot allows.
        final float reach2 = 143.424f;
        float hip = Float.MAX_VALUE;
        boolean standR = uR < beta;
        boolean standL = uL < beta;
        if (standR) hip = Math.min(hip, stand((float) Math.sqrt(zR * zR + xR * xR), uR / beta, reach2, sink));
        if (standL) hip = Math.min(hip, stand((float) Math.sqrt(zL * zL + xL * xL), uL / beta, reach2, sink));
        // Every foot also caps the pelvis at its reach plus its current lift, which is 0 while
        // planted, so a raised foot permits a higher hip.
        hip = Math.min(hip, (float) Math.sqrt(Math.max(0f, reach2 - zR * zR - xR * xR)) + hR);
        hip = Math.min(hip, (float) Math.sqrt(Math.max(0f, reach2 - zL * zL - xL * xL)) + hL);

        // Flight (run): both clear the floor mid-swing and land together near the swing end.
        if (!standR && !standL) {
            float s = frac(2f * uR); // time since the right foot left
            // a runs from 0 to 1 over the part of the half cycle after the stance ends, blending
            // the hip from lift-off height to landing height; fly adds a bump that peaks at a =
            // 0.5. The 0.001 floor guards the division as beta nears 0.5.
            float a = (s - 2f * beta) / Math.max(0.001f, 1f - 2f * beta);
            a = PlayerAnim.clamp(a, 0f, 1f);
            float zOff = footZ(beta - 0.0001f, beta, stride, dir); // lifted just behind plant
            float zOn = footZ(0f, beta, stride, dir);              // landing at the plant
            float y0 = (float) Math.sqrt(Math.max(0f, reach2 - zOff * zOff));
            float y1 = (float) Math.sqrt(Math.max(0f, reach2 - zOn * zOn));
            hip = Math.min(hip, PlayerAnim.mix(y0, y1, a) + fly * 4f * a * (1f - a));
            in.gaitSquash += 0.18f * a * (1f - a) * pace * size * w;
        }
        hip = Math.min(hip, LEG); // never above full-reach rest

        float drop = (LEG - hip) * BodyIK.PX; // pelvis drop in blocks

        // Hips: pitch from the leg IK minus the body lean and vanilla's own leg swing, roll
        // toward the sideways foot offset.
        float lean = o[14] * 0.017453292f;
        // vanR follows the vanilla-style leg wave so it can be cancelled, subtracted for the right
        // leg and added for the left.
        float vanR = (float) Math.cos(in.limbSwing * 0.6662f) * 1.4f * la;
        float dR = hip - hR;
        float dL = hip - hL;
        // FOOT is overwritten by the next leg call, so the right knee bend is copied out before
        // the left leg is solved.
        leg(zR, (float) Math.sqrt(dR * dR + xR * xR), FOOT);
        o[10] += (FOOT[0] - lean - vanR) * w;
        o[11] += (float) Math.atan2(xR, dR) * w;
        in.gaitBendR = FOOT[1];
        leg(zL, (float) Math.sqrt(dL * dL + xL * xL), FOOT);
        o[12] += (FOOT[0] - lean + vanR) * w;
        o[13] += (float) Math.atan2(xL, dL) * w;
        in.gaitBendL = FOOT[1];

        o[16] -= drop * w;
        in.gaitDrop = drop * w;
        // Planted-foot weight transfer: a squash, a sway toward the planted side and a
        // sideways shift.
        float side = (standR == standL) ? 0f : standR ? 1f : -1f;
        // settle is sin(π·u/beta): 0 at plant and at lift-off, and 1 halfway through the stance.
        float settle = standR ? (float) Math.sin(Math.PI * uR / beta)
                : standL ? (float) Math.sin(Math.PI * uL / beta) : 0f;
        in.gaitSquash -= PlayerAnim.mix(0.015f, 0.05f, Math.max(pace, sp)) * settle * size * w;
        o[15] += side * settle * PlayerAnim.mix(2.2f, 3.4f, pace) * (1f - 0.4f * sp) * w;
        o[26] -= side * settle * 0.035f * (1f - 0.5f * sp) * w;

        // Arms counter-swing against the legs on top of the vanilla wave; an arm holding an
        // item swings less.
        float aw = in.gaitArms * w;
        if (aw > 0.001f) {
            float amp = PlayerAnim.mix(PlayerAnim.mix(0.32f, 0.62f, pace), 1f, sp) * size * (1f + 0.28f * in.cartoon);
            float pump = -0.12f * sp * size * (1f + 0.5f * in.cartoon);
            float cg = (float) Math.cos(in.gaitPhase);
            float vanA = (float) Math.cos(in.limbSwing * 0.6662f) * la;
            int ra = 4, lae = 7;
            // hr and hl halve an arm's vanilla swing when that arm's hand holds something, and
            // also cut its counter-swing to 0.6; mainLeft swaps which held flag belongs to which
            // arm.
            float hr = in.mainLeft ? (in.offHeld != 0 ? 0.5f : 1f) : (in.held != 0 ? 0.5f : 1f);
            float hl = in.mainLeft ? (in.held != 0 ? 0.5f : 1f) : (in.offHeld != 0 ? 0.5f : 1f);
            o[ra] += ((-amp * cg + pump) * (hr < 1f ? 0.6f : 1f) + vanA * hr) * aw;
            o[lae] += ((amp * cg + pump) * (hl < 1f ? 0.6f : 1f) - vanA * hl) * aw;
        }
    }

    /** Vertical reach once the foot is on the floor, sinking a little mid-stance. */
    private static float stand(float z, float a, float reach2, float sink) {
        return (float) Math.sqrt(Math.max(0f, reach2 - z * z)) - sink * (float) Math.sin(Math.PI * a);
    }

    /** Stance moves the foot linearly from front to back; the swing brings it forward again
     *  on a smoothstep. */
    static float footZ(float u, float beta, float stride, float dir) {
        // Front at 0.55 and back at -0.45 of the stride make the stance span exactly one stride.
        float front = stride * 0.55f; // stance starts a touch past centre
        float back = -stride * 0.45f; // ends a little behind it
        float z;
        if (u < beta) {
            // For example, with stride 10 and beta 0.5, u 0.25 gives 5.5 + (-4.5 - 5.5) * 0.5 =
            // 0.5.
            z = front + (back - front) * (u / beta);
        } else {
            float a = (u - beta) / (1f - beta);
            float e = a * a * (3f - 2f * a);
            z = back + (front - back) * e;
        }
        return z * dir;
    }

    /** Push-off lift: zero through the stance (planted = no lift), one clean arc through the
     *  swing. Sprint shifts the arc's peak earlier in the swing. */
    static float footLift(float u, float beta, float lift, float sp) {
        if (u < beta) return 0f;
        float a = (u - beta) / (1f - beta);
        // The exponent drops from 1 toward 0.6 with sprint. Because a^0.6 is larger than a inside
        // (0,1), shaped reaches 0.5, the peak of the sine, earlier in the swing.
        float shaped = (float) Math.pow(a, PlayerAnim.mix(1f, 0.6f, sp));
        return lift * (float) Math.sin(Math.PI * shaped);
    }

    /** Solve one leg (hip → toe): writes {hipPitch, knee}. hipPitch is MC convention
     *  (forward is negative). */
    static void leg(float fwd, float down, float[] out) {
        float d = (float) Math.sqrt(fwd * fwd + down * down);
        // The distance is clamped between TwoBoneIK's minimum reach and just under 12, the length
        // of the two 6-pixel bones, so the target is never past full extension.
        d = PlayerAnim.clamp(d, TwoBoneIK.reach(6f, 6f, 2.2f), 11.988f);
        float bend = TwoBoneIK.bendFor(6f, 6f, d);
        float alpha = (float) Math.atan2(fwd, down);
        // alpha is the foot's angle from straight down; adding the lead angle for the bend and
        // negating it gives the forward-negative pitch.
        out[0] = -(alpha + TwoBoneIK.lead(6f, 6f, bend));
        out[1] = bend;
    }

    /** Fractional part, always [0,1). */
    static float frac(float x) {
        // Floor rather than a cast keeps negative inputs in range: frac(-0.25) is 0.75.
        return x - (float) Math.floor(x);
    }
}
