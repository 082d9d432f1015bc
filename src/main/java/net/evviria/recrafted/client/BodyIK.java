/*
 * Adds procedural pose corrections to shared float arrays. root() folds slope lean, pelvis drop
 * and rig sway into the o slots. legs() bends the knees and re-solves each ankle onto the sampled
 * ground, and arms() writes elbow bends for the main, gripping and free arms. Pose input comes
 * from in and the p array, and results go back into p, o and the four-slot bends array indexed by
 * KNEE_R..ELBOW_L. Inside arms() the main-arm bend must be written before supportHand reads it,
 * and free() then skips any arm already claimed.
 */
package net.evviria.recrafted.client;

/**
 * Procedural body IK: pelvis root offsets, knee bends with ground planting, and elbow bends for the
 * free, gripping and bracing arms.
 */
public final class BodyIK {
    private BodyIK() {}

    /**
     * Scale between the solver's px and the units of ground samples and drops: legs() multiplies
     * px by it and divides heights by it, so a 0.1 height becomes about 1.71 px.
     */
    public static final float PX = 0.05859375f;
    /** Max legs-only root drop. */
    public static final float MAX_DROP = 0.30f;
    /**
     * Upper bound on the pelvis drop that root() takes from in.pelvisDrop minus in.stepLag; only
     * the top is clamped, so a negative difference adds to o[16].
     */
    public static final float MAX_LOW = 0.38f;

    // -----------------------------------------------------------------------
    // Root: slope lean, drop, rig sway -> pelvis
    // -----------------------------------------------------------------------

    static void root(PlayerAnim.In in, float[] o) {
        // Weight left for root motion; once o[29] reaches about 1 the method changes nothing, and
        // free() also counts o[29] as arm ownership.
        float free = 1f - o[29];
        if (free <= 0.001f) return;
        // Slope lean and pelvis drop, scaled by ground weight.
        float g = in.groundW * free;
        if (g > 0.001f) {
            // Example: pelvisDrop 0.5, stepLag 0 and g 1 clamp to 0.38, so o[16] falls by 0.38.
            o[16] -= Math.min(MAX_LOW, in.pelvisDrop - in.stepLag) * g;
            o[14] += in.slopePitch * g;
            o[15] += in.slopeRoll * g;
        }
        o[14] += in.rigPitch * free;
        o[15] += in.rigRoll * free;
        o[3] += in.rigTwist * free;
        o[0] += in.rigHead * free;
        // Arm sway applies only when the arms are not busy and drawT is negative, and it goes into
        // o[6] and o[9] with opposite signs.
        float arms = !in.busyArms && !(in.drawT >= 0f) ? free : 0f;
        o[6] += in.rigArms * arms;
        o[9] -= in.rigArms * arms;

        float c = in.corridor * free;
        if (c > 0.001f) {
            // A left main hand mirrors the 0.42 corridor twist on o[3].
            float sg = in.mainLeft ? -1f : 1f;
            o[3] -= 0.42f * sg * c;
            o[6] -= 0.06f * c * arms;
            o[9] += 0.06f * c * arms;
        }
    }

    // -----------------------------------------------------------------------
    // Legs: knee bend + ground planting + root drop
    // -----------------------------------------------------------------------

    public static final int GROUND_N = 7;
    /**
     * With 7 samples 0.2 apart centred on the foot, the samples cover forward distances from -0.6
     * to +0.6.
     */
    public static final float GROUND_STEP = 0.2f;
    /** A ground sample below this means no reading. */
    public static final float NO_GROUND = -0.55f;
    /** Scratch: ideal end point of the current limb chain. */
    private static final float[] E = new float[3];
    /**
     * Receives three angles, which are copied into p, plus the bend in slot 3; legs, free and
     * supportHand share it, so each solve overwrites it, as it does E.
     */
    private static final float[] OUT = new float[4];

    /** Which {@code bends} slot is the right/left knee vs elbow. */
    public static final int KNEE_R = 0, KNEE_L = 1, ELBOW_R = 2, ELBOW_L = 3;

    /**
     * Samples a row at forward distance fwd and clamps past either end. Example: fwd 0 gives f 3
     * and row[3]; fwd 0.1 gives f 3.5, halfway between row[3] and row[4]; fwd -0.7 gives f -0.5
     * and returns row[0].
     */
    static float ground(float[] row, float fwd) {
        float f = fwd / GROUND_STEP + (GROUND_N - 1) / 2f;
        if (f <= 0f) return row[0];
        if (f >= GROUND_N - 1) return row[GROUND_N - 1];
        int i = (int) f;
        float a = row[i];
        float b = row[i + 1];
        // Don't interpolate into a missing sample; take the nearer one instead.
        if (a < NO_GROUND || b < NO_GROUND) return f - i < 0.5f ? a : b;
        return a + (b - a) * (f - i);
    }

    /**
     * Computes the knee bends (written into {@code bends}) and plants each foot on the sampled ground
     * ahead of it. Returns the root drop needed so the lower foot can reach the ground.
     */
    public static float legs(PlayerAnim.In in, float[] o, float[] p, float sn, float freeMove, float[] bends) {
        // Both knee slots are cleared first, so every early return leaves straight knees.
        bends[KNEE_R] = bends[KNEE_L] = 0f;
        if (!in.bendLegs) return 0f;
        // Hanging, wall running or wall climbing at full weight brings w to 0, so no bend and no
        // drop.
        float w = freeMove * (1f - in.hang) * (1f - in.wallRun) * (1f - in.wallClimb);
        if (w <= 0.001f) return 0f;

        float la = Math.min(1f, in.limbAmount);
        float sp = in.sprint;
        float bk = in.back * (1f - sp);
        float walk = PlayerAnim.clamp(la * 1.45f, 0f, 1f) * (1f - sp) * (1f - sn);
        float snWalk = PlayerAnim.clamp(la * 2.85f, 0f, 1f) * (1f - sp) * sn;
        float run = sp * la;
        float s = (float) Math.sin(in.limbSwing * 0.6662f);
        float rs = Math.max(0f, s);
        float ls = Math.max(0f, -s);
        // in.back swaps which half of the sine drives each leg, and sprinting cancels that swap
        // through bk.
        float rSw = rs * (1f - bk) + ls * bk;
        float lSw = ls * (1f - bk) + rs * bk;
        float gait = 0.80f * walk + 0.55f * snWalk + 1.25f * run;
        float moving = PlayerAnim.clamp(walk + snWalk + run, 0f, 1f);
        float air = in.air * (1f - in.wallSlide);
        float st = in.sprintStop;
        // Base flex from airtime and sprint stop.
        float flexR = 0.90f * air * w, flexL = (0.50f * air + 0.45f * st) * w;
        // Add idle and swing knee deltas; a gait bend, when weighted, blends over the result.
        flexR += in.idleKneeR * w;
        flexL += in.idleKneeL * w;
        flexR += in.swingKneeR * w;
        flexL += in.swingKneeL * w;
        if (in.gaitW > 0.001f) {
            flexR = PlayerAnim.mix(flexR, in.gaitBendR * w, in.gaitW);
            flexL = PlayerAnim.mix(flexL, in.gaitBendL * w, in.gaitW);
        }

        // Ground weight is zero in the air, in an emote or while rummaging, so only the flex bend
        // remains.
        float gW = in.groundW * w * (1f - in.air) * (1f - in.emoteW) * (1f - in.rummage);
        float lowR = 0f, lowL = 0f;

        for (int i = 0; i < 2; i++) {
            int at = i == 0 ? 24 : 30;
            float flex = i == 0 ? flexR : flexL;
            float bend = flex;
            if (gW > 0.001f) {
                // Where the foot would end up with this flex, then the ground height just ahead of it.
                TwoBoneIK.end(p[at], p[at + 1], p[at + 2], 6f, 6f, flex, E, 0);
                // The foot's forward px from the flexed end point is negated into sample units;
                // the ground is then read 0.04 further ahead.
                float fwd = -(p[at + 5] + E[2]) * PX;
                float h = ground(i == 0 ? in.groundR : in.groundL, fwd + 0.04f);
                if (h < NO_GROUND) h = 0f;
                // A swinging foot counts less of a hole: at full swing and full movement only 15%
                // of the depth feeds the root drop.
                float low = Math.max(0f, -h) * (1f - 0.85f * (i == 0 ? rSw : lSw) * moving);
                if (i == 0) lowR = low; else lowL = low;

                // Example: h 0.1, o[16] 0, gaitDrop 0 and gW 1 give a rise of about 1.71 px.
                float rise = (h - o[16] - in.gaitDrop) * gW / PX;   // px the ankle must lift
                float plant = (i == 0 ? in.swingPlantR : in.swingPlantL) * gW;
                // A plant of 1 pulls the target height to 12 minus rise; a plant of 0 keeps E[1]
                // minus rise.
                float ty = E[1] - rise + (12f - E[1]) * Math.min(1f, plant);

                // Without a lift or plant the solve is skipped and the plain flex stays the bend.
                if (Math.abs(rise) > 0.01f || plant > 0.01f) {
                    TwoBoneIK.solve(p, at, 6f, 6f, flex, E[0], ty, E[2], 1f, 2.2f, OUT, 0);
                    p[at] = OUT[0];
                    p[at + 1] = OUT[1];
                    p[at + 2] = OUT[2];
                    bend = OUT[3];
                }
            }
            bends[i] = bend;   // KNEE_R / KNEE_L
        }
        // No root drop when both feet are low; otherwise drop toward the lower foot.
        float want = Math.min(lowR, lowL) > 0.25f ? 0f : Math.max(lowR, lowL);
        return Math.min(want, MAX_DROP);
    }

    // -----------------------------------------------------------------------
    // Arms: main-arm bend, support-hand grip, free-arm bend
    // -----------------------------------------------------------------------

    /**
     * Writes the elbow bends: the main arm's authored bend, the support hand's grip IK, then the free
     * arms' bend for any arm not already taken.
     */
    public static void arms(PlayerAnim.In in, float[] o, float[] p, float sn, float[] bends) {
        // Cleared first so an early return leaves straight elbows.
        bends[ELBOW_R] = bends[ELBOW_L] = 0f;
        if (!in.bendArms) return;

        if (in.mainBendW > 0.01f) {
            bends[in.mainBendLeft ? ELBOW_L : ELBOW_R] = in.mainBend * Math.min(1f, in.mainBendW);
        }

        // Must run after the main bend is written, because supportHand reads that elbow slot to
        // place the grip.
        if (in.gripW > 0.01f) supportHand(in, p, bends);
        free(in, o, p, sn, bends);
    }

    /**
     * Elbow bend for arms not held by the grip or main bend. Fades out while other systems own the
     * arms, or while a melee swing uses that arm; a bracing hand is solved toward the brace point.
     */
    private static void free(PlayerAnim.In in, float[] o, float[] p, float sn, float[] bends) {
        // How much other systems already own the arms; the free bend fades toward 0 as this grows.
        float act = o[29] + in.execW * 2f + in.throwCharge * 4f + in.boxStance + in.boxingGuard + in.weaponGuard
                + in.bladeStance + in.xbAim + in.xbLoad + in.emoteW + in.rummage + in.hang + in.wallRun + in.wallClimb + in.wallSlide
                + in.glide + in.paraglide + in.swim + in.crawl + in.climb + in.shaftBrace;
        // Any one of these flags adds a full 1, which alone drives aw to 0.
        if (in.busyArms || in.drawT >= 0f || in.use != 0 || in.ride != 0 || in.inspectScene >= 0 || in.interact >= 0) act += 1f;

        float aw = PlayerAnim.clamp(1f - act, 0f, 1f);
        if (aw <= 0.001f) return;

        float la = Math.min(1f, in.limbAmount);
        float sp = in.sprint;
        float walk = PlayerAnim.clamp(la * 1.45f, 0f, 1f) * (1f - sp) * (1f - sn);
        float snWalk = PlayerAnim.clamp(la * 2.85f, 0f, 1f) * (1f - sp) * sn;
        // Elbow flex grows with walking, sneaking, sprinting, airtime and landing.
        float flex = 0.08f + 0.16f * walk + 0.22f * snWalk + 0.95f * sp * la + 0.35f * in.air + 0.25f * in.land;

        for (int i = 0; i < 2; i++) {
            boolean leftArm = i == 1;
            // Arms already bent by the grip or the main-arm bend are left alone.
            if ((in.gripW > 0.01f && in.gripLeft == leftArm) || (in.mainBendW > 0.01f && in.mainBendLeft == leftArm)) continue;
            int at = leftArm ? 18 : 12;
            // A melee swing on this arm takes it over.
            float swing = in.swingKind == -1 ? 0f : (in.left == leftArm ? o[17] : o[21]);
            float w = aw * (1f - PlayerAnim.clamp(swing, 0f, 1f));
            // Arms holding an item bend less.
            byte held = in.mainLeft == leftArm ? in.held : in.offHeld;
            // Example: flex 0.08, an item held and w 1 give a bend of -0.036.
            float bend = -flex * (held != 0 ? 0.45f : 1f) * w;

            if (in.brace > 0.01f && in.braceLeft == leftArm && w > 0.01f) {   // reach toward the brace point
                float bw = in.brace * w;
                TwoBoneIK.solve(p, at, 4f, 6f, bend,
                        in.braceX - p[at + 3], in.braceY - p[at + 4], in.braceZ - p[at + 5], -1f, 2.2f, OUT, 0);
                // The angles and the bend are blended toward the brace solution by the same weight
                // bw.
                CombatPose3.mixAngles(p, at, OUT, 0, bw);
                bend += (OUT[3] - bend) * bw;
            }
            bends[leftArm ? ELBOW_L : ELBOW_R] = bend;
        }
    }

    /** Scratch: grip point computed by {@link GripIK}. */
    private static final float[] GP = new float[6];

    /**
     * at is the support arm's slot and ma the main arm's, using the same 12 right, 18 left layout
     * as free().
     */
    private static void supportHand(PlayerAnim.In in, float[] p, float[] bends) {
        int at = in.gripLeft ? 18 : 12, ma = in.gripLeft ? 12 : 18;
        // Grip point on the main arm, which depends on that arm's bend.
        float mainBend = bends[in.gripLeft ? ELBOW_R : ELBOW_L];
        GripIK.world(p, ma, !in.gripLeft, mainBend, in.gripAlong, GP);
        // The grip point is written back into in, so later readers of gripX/Y/Z see this frame's
        // value.
        in.gripX = GP[0]; in.gripY = GP[1]; in.gripZ = GP[2];
        // Solve the support arm toward the grip point, relative to its shoulder.
        TwoBoneIK.solve(p, at, 4f, 6f, 0f,
                GP[0] - p[at + 3], GP[1] - p[at + 4], GP[2] - p[at + 5], -1f, 2.2f, OUT, 0);
        float w = Math.min(1f, in.gripW);
        CombatPose3.mixAngles(p, at, OUT, 0, w);
        // The grip solution's bend is scaled by the same capped weight as the angle mix.
        bends[in.gripLeft ? ELBOW_L : ELBOW_R] = OUT[3] * w;
    }

}
