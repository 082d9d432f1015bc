/*
 * Computes procedural pose adjustments for turning in place, skid stops, limping, deep footing,
 * wall climbing, shaking and block interactions, all read from one PlayerAnim.In snapshot. root
 * edits the whole-body values in b and then hands them to BodyIK.root. parts edits per-part angles
 * in q in a fixed order, so later beats such as climb, shake and interact blend over what earlier
 * ones set. first layers matching offsets onto the first-person array h, where h[18] is a weight
 * that the strongest active beat claims together with the off-hand pose in h[19..22]. A negative
 * skidT, shakeT or interactT means that beat is off, and the class keeps no state of its own.
 */
package net.evviria.recrafted.client;

/**
 * Vanilla moments: interaction reaches, skids, climbing and shaking. Shapes the
 * visible body in third person and the hands and held items in first person.
 */
public final class ImmersionAnim {

    /**
     * Interaction kinds, as compared against a.interact in the switches below; a value with no
     * case here adds no reach pose.
     */
    public static final byte I_DOOR = 1, I_LEVER = 2, I_BUTTON = 3, I_CHEST = 4, I_BELL = 5;
    /**
     * Per-kind lengths indexed by the kind bytes above, so slot 0 belongs to no kind.
     */
    public static final float[] I_LEN = { 0f, 0.6f, 0.7f, 0.38f, 0.85f, 0.5f };

    private static final float PI = (float) Math.PI;

    private ImmersionAnim() {}

    // ---------------- body: trunk groove + whole-body beats ----------------
    static void root(PlayerAnim.In a, float[] b) {
        // abs(sin) dips twice per phase cycle, so the body drops once for each foot of the
        // shuffle, scaled down as turnStep fades.
        if (a.turnStep > 0.001f)
            b[16] -= Math.abs((float) Math.sin(a.turnPhase)) * 0.025f * a.turnStep; // weight mid-shuffle

        if (a.skidT >= 0f) {
            // At skidT 0.07 the envelope is 1, so the body pitches b[14] by -16, rolls 12 toward
            // skidSide and sinks 0.12.
            float k = skid(a.skidT);
            b[14] -= 16f * k;
            b[15] += a.skidSide * 12f * k;
            b[16] -= 0.12f * k;
        }
        if (a.limp > 0.001f) { // favoring one leg: hip drop each gait cycle
            // The positive half of the sine sets the hip drop, so the body sinks on only half of
            // each gait cycle, while the full sine swings the roll both ways.
            float w = a.limbSwing * 0.6662f;
            float drop = Math.max(0f, (float) Math.sin(w));
            b[16] -= 0.07f * drop * a.limp;
            b[15] += 5f * (float) Math.sin(w) * a.limp;
            b[14] += 6f * a.limp;
        }
        if (a.footSink > 0.001f) b[16] -= a.footSink; // stepping in something deep
        float c = a.wallClimb;
        // Climb values are blended in with mix rather than added, so at full climb weight they
        // replace the skid, limp and turn values set above.
        if (c > 0.001f) { // hugging the wall, climbing
            float p = a.wallClimbPhase;
            b[14] = PlayerAnim.mix(b[14], 4f, c);
            b[15] = PlayerAnim.mix(b[15], (float) Math.sin(p) * 3.5f + a.wallClimbSide * 6f, c);
            b[16] = PlayerAnim.mix(b[16], Math.abs((float) Math.sin(p)) * 0.04f, c);
            // Weights b[26] and b[27] toward zero as climbing takes over.
            b[26] = PlayerAnim.mix(b[26], 0f, c); b[27] = PlayerAnim.mix(b[27], 0f, c); // body faces the wall
        }
        // Shake runs after the climb blend, so the tremor still shows while hugging a wall.
        if (a.shakeT >= 0f) {
            float k = shake(a.shakeT);
            b[15] += 3f * k * (float) Math.sin(a.shakeT * 20f);
        }
        // Called last so the IK pass sees every adjustment made above.
        BodyIK.root(a, b);
    }

    // ---------------- parts: beats that reshape the body ----------------
    static void parts(PlayerAnim.In a, float[] q) {
        float turn = a.turnStep;
        // A positive sine lifts q[24] and twists it by turnDir, a negative one does the same to
        // q[30], so the two legs take turns; q[7] adds a steady twist in turnDir.
        if (turn > 0.001f) { // toe-pivot shuffle: planted leg leads, swinging leg trails, torso counter-twists
            float s = (float) Math.sin(a.turnPhase);
            q[24] -= 0.35f * turn * Math.max(0f, s);
            q[30] -= 0.35f * turn * Math.max(0f, -s);
            q[25] += a.turnDir * 0.3f * turn * Math.max(0f, s);
            q[31] += a.turnDir * 0.3f * turn * Math.max(0f, -s);
            q[7] += a.turnDir * 0.07f * turn;
        }

        if (a.skidT >= 0f) {
            float k = skid(a.skidT);
            q[24] = PlayerAnim.mix(q[24], -0.75f, k); q[30] = PlayerAnim.mix(q[30], 0.35f, k);
            q[26] = PlayerAnim.mix(q[26], 0.12f, k);  q[32] = PlayerAnim.mix(q[32], -0.12f, k);
            q[6]  = PlayerAnim.mix(q[6], -0.22f, k);
            // With busy arms only the legs and torso brace; the arm poses are left untouched.
            if (!a.busyArms) {
                q[12] = PlayerAnim.mix(q[12], -0.55f, k); q[14] = PlayerAnim.mix(q[14], 0.95f, k);
                q[18] = PlayerAnim.mix(q[18], -0.4f, k);  q[20] = PlayerAnim.mix(q[20], -0.95f, k);
            }
        }

        if (a.limp > 0.001f) { // favoring one leg
            float l = a.limp;
            // At limp 1 this halves whatever swing q[24] already had.
            q[24] *= 1f - 0.5f * l;          // hurt leg commits halfway
            q[0] += 0.18f * l;
            if (!a.busyArms) { // arm on the hurt side trails
                q[12] = PlayerAnim.mix(q[12], -0.3f, 0.85f * l);
                // The target includes q[7], so the trailing arm follows the torso twist instead of
                // fighting it.
                q[13] = PlayerAnim.mix(q[13], -0.5f + q[7], 0.85f * l);
                q[14] = PlayerAnim.mix(q[14], -0.05f, 0.85f * l);
            }
        }

        if (a.footLiftR > 0.001f || a.footLiftL > 0.001f) { // stepping over a block
            // Foot lifts are subtracted straight from the leg pitch, so a lift of 0.5 raises that
            // leg by 0.5.
            q[24] -= a.footLiftR; q[30] -= a.footLiftL;
            q[26] += 0.06f * a.footLiftR;  q[32] -= 0.06f * a.footLiftL; // lifted knee angles out
        }

        float wc = a.wallClimb;
        if (wc > 0.001f) climb(a, q, wc);

        if (a.shakeT >= 0f) shake(a, q);

        // Interaction runs last, so a reach overrides the arm poses from skid, limp, climb and
        // shake.
        if (a.interact >= 0 && a.interactT >= 0f) interact(a, q);
    }

    // ---------------- skid: the snap stop ----------------
    private static float skid(float t) {
        // Skid envelope: from 0 it reaches 1 at t 0.07, 0.8 at 0.25 and 0 at 0.45.
        return PlayerAnim.k(t, 0f, 0f, 0.07f, 1f, 0.25f, 0.8f, 0.45f, 0f);
    }

    private static float shake(float t) {
        // Shake envelope: 1 at t 0.15, still 0.8 at 0.75, gone by 1.1, so it lasts far longer than
        // the skid.
        return PlayerAnim.k(t, 0f, 0f, 0.15f, 1f, 0.75f, 0.8f, 1.1f, 0f);
    }

    // ---------------- climbing: alternate reaches, feet resting on the wall ----------------
    private static void climb(PlayerAnim.In a, float[] q, float c) {
        float p = a.wallClimbPhase;
        // s2 maps the sine into 0..1, and the arms use s2 and 1 - s2 so one hand is high while the
        // other is low; at s = 1 the right arm goes to -3.0 and the left to -2.35.
        float s = (float) Math.sin(p), s2 = 0.5f + 0.5f * s;
        // Hands alternate up the wall: arm over the head, elbow tucked.
        q[12] = PlayerAnim.mix(q[12], -2.35f - 0.65f * s2, c); q[13] = PlayerAnim.mix(q[13], 0f, c);
        q[14] = PlayerAnim.mix(q[14], -0.3f + 0.12f * s2, c);
        q[18] = PlayerAnim.mix(q[18], -2.35f - 0.65f * (1 - s2), c); q[19] = PlayerAnim.mix(q[19], 0f, c);
        q[20] = PlayerAnim.mix(q[20], 0.3f - 0.12f * (1 - s2), c);
        // Extra swing of the arms while easing in or out of the climb.
        float dip = 4f * c * (1f - c);
        q[13] += 1.25f * dip; q[19] -= 1.25f * dip;
        q[14] += 0.35f * dip; q[20] -= 0.35f * dip;
        // Feet: push up in turn; knees bent toward the wall, toes on blocks.
        q[24] = PlayerAnim.mix(q[24], -0.15f - 0.6f * (1 - s2), c); q[30] = PlayerAnim.mix(q[30], -0.15f - 0.6f * s2, c);
        q[25] = PlayerAnim.mix(q[25], 0f, c); q[31] = PlayerAnim.mix(q[31], 0f, c);
        q[26] = PlayerAnim.mix(q[26], 0.14f, c); q[32] = PlayerAnim.mix(q[32], -0.14f, c);
        // Torso faces the wall: lean in, hips cock back against it.
        q[6] = PlayerAnim.mix(q[6], 0.08f, c);
        q[7] = PlayerAnim.mix(q[7], s * 0.08f, c);
        q[0] = PlayerAnim.mix(q[0], -0.45f, c); q[1] = PlayerAnim.mix(q[1], a.wallClimbSide * 0.4f, c);
    }

    // ---------------- trouble: flinch and shiver ----------------
    private static void shake(PlayerAnim.In a, float[] q) {
        float t = a.shakeT;
        float k = shake(t);
        // Two tremor waves at 20 rad per unit of t, 1.2 rad apart, so twist and roll never peak
        // together.
        float tr = (float) Math.sin(t * 20f), tr2 = (float) Math.sin(t * 20f + 1.2f);
        q[7] += 0.4f * k * tr;  q[1] += 0.55f * k * tr2; q[2] += 0.12f * k * tr;
        // Arms guard the body, forearms flex (explicit absolutes).
        q[12] = PlayerAnim.mix(q[12], -0.25f + 0.15f * tr, k);  q[14] = PlayerAnim.mix(q[14], 0.55f + 0.25f * tr2, k);
        q[18] = PlayerAnim.mix(q[18], -0.25f - 0.15f * tr, k);  q[20] = PlayerAnim.mix(q[20], -0.55f - 0.25f * tr2, k);
    }

    // ---------------- interaction: each one reads differently ----------------
    private static void interact(PlayerAnim.In a, float[] q) {
        float t = a.interactT;
        // Index of the reaching arm's three angles in q: 12 on the right, 18 on the left.
        int arm = a.interactLeft ? 18 : 12;
        float side = a.interactLeft ? -1f : 1f;
        // Aim the reach at the block actually under the crosshair (client feel).
        float pitch = -(PI * 0.5f + PlayerAnim.clamp(a.interactPitch, -1.2f, 1.3f));
        float yaw = a.interactYaw;

        switch (a.interact) {
            case I_DOOR: { // lean the shoulder and push
                float reach = PlayerAnim.k(t, 0f, 0f, 0.14f, 1f, 0.34f, 1f, 0.6f, 0f);
                float lean = PlayerAnim.k(t, 0.12f, 0f, 0.24f, 1f, 0.42f, 0f);
                reach(q, arm, pitch - 0.1f * lean, yaw, reach);
                q[6] += 0.12f * lean;
                break;
            }
            case I_LEVER: { // grab, back up a step, haul
                float reach = PlayerAnim.k(t, 0f, 0f, 0.16f, 1f, 0.5f, 1f, 0.7f, 0f);
                float pull = PlayerAnim.k(t, 0.18f, 0f, 0.42f, 1f);
                reach(q, arm, pitch + 0.55f * pull, yaw, reach);
                // The step back scales with reach, so it fades as soon as the arm lets go.
                q[6] += 0.1f * pull * reach;
                break;
            }
            case I_BUTTON: { // quick reach and tap
                float reach = PlayerAnim.k(t, 0f, 0f, 0.08f, 1f, 0.2f, 1f, 0.38f, 0f);
                reach(q, arm, pitch, yaw, reach);
                q[6] += 0.06f * reach;
                break;
            }
            case I_CHEST: { // two hands, look inside, torso after it
                float reach = PlayerAnim.k(t, 0f, 0f, 0.15f, 1f, 0.6f, 1f, 0.85f, 0f);
                float lift = PlayerAnim.k(t, 0.15f, 0f, 0.45f, 1f);
                float rx = pitch - 0.55f * lift;
                // Both arms share the pitch but split the yaw by ±0.12 so the hands land apart on
                // the lid.
                reach(q, 12, rx, yaw - 0.12f, reach);
                reach(q, 18, rx, yaw + 0.12f, reach);
                // As lift goes 0 to 1 the lean target eases from 0.35 to 0.1, and reach weights
                // the whole blend.
                q[6] = PlayerAnim.mix(q[6], 0.35f - 0.25f * lift, reach);  // lean over it
                q[0] = PlayerAnim.mix(q[0], 0.35f - 0.2f * lift, reach);   // hips follow
                break;
            }
            case I_BELL: { // swing the arm across, let it fall back
                float reach = PlayerAnim.k(t, 0f, 0f, 0.1f, 1f, 0.32f, 1f, 0.5f, 0f);
                // hit starts at -0.9, returns to 0 by t 0.16 and overshoots to 0.15 at 0.3 before
                // settling.
                float hit = PlayerAnim.k(t, 0f, -0.9f, 0.16f, 0f, 0.3f, 0.15f); // out, back, settle
                reach(q, arm, pitch + hit, yaw, reach);
                // side flips the twist so the torso turns with whichever arm swings.
                q[7] += side * 0.15f * reach;
                break;
            }
        }
    }

    private static void reach(float[] q, int arm, float pitch, float yaw, float w) {
        // A zero or negative weight returns at once and leaves the arm as it was.
        if (w <= 0f) return;
        q[arm] = PlayerAnim.mix(q[arm], pitch, w);
        q[arm + 1] = PlayerAnim.mix(q[arm + 1], yaw, w);
        // The third angle is drawn to zero, so the reach is pitch and yaw only.
        q[arm + 2] = PlayerAnim.mix(q[arm + 2], 0f, w);
    }

    // ==========================================================
    // First person: matching beats for your own hands and held items.
    // ==========================================================
    static void first(PlayerAnim.In a, float[] h) {
        if (a.skidT >= 0f && !a.busyArms) {
            float k = skid(a.skidT);
            h[0] += 0.055f * k;  h[1] -= 0.045f * k;  h[2] -= 0.048f * k;
            h[3] += 10f * k;     h[5] += 12f * k;                            // arms back in a brake
            h[6] -= 2.2f * k;    h[7] += a.skidSide * 3.2f * k;              // catch yourself
            // The off-hand pose is taken only if this beat's weight matches or beats the one
            // already in h[18]; at k = 1 it claims 0.88.
            if (0.88f * k >= h[18]) {
                h[18] = 0.88f * k;
                h[19] = -0.44f; h[20] = -0.34f; h[21] = -0.6f; h[22] = -18f;
            }
        }

        float wc = a.wallClimb;    // holding on: reaches dominate
        if (wc > 0.001f) {
            float p = a.wallClimbPhase;
            float s = (float) Math.sin(p), c = (float) Math.cos(p);
            float side = a.wallClimbSide * 0.045f;
            h[0] += (-0.05f + side + 0.025f * c) * wc;  h[1] += (0.14f + 0.095f * s) * wc;
            // max(0, c) only pushes the hand forward on the half of the cycle where cos is
            // positive.
            h[2] += (-0.08f - 0.055f * Math.max(0f, c)) * wc;
            h[3] += (-26f - 14f * s) * wc;              h[4] += (-6f + 5f * c) * wc;
            h[5] += (-10f + 6f * s) * wc;               h[6] += (-2.5f + 1.4f * s) * wc;
            h[7] += (1.8f * c + a.wallClimbSide * 2.2f) * wc; // look the wall over
            // At full climb weight 0.95 outranks the skid's 0.88, so the climb's off-hand pose
            // wins while both run.
            if (0.95f * wc >= h[18]) {
                h[18] = 0.95f * wc;
                h[19] = -0.32f - side + 0.025f * c;
                h[20] = -0.22f - 0.095f * s;
                h[21] = -0.6f - 0.055f * Math.max(0f, -c);
                h[22] = -22f + 14f * s;
            }
        }

        if (a.shakeT >= 0f) {
            float t = a.shakeT;
            float k = shake(t);
            float tr = (float) Math.sin(t * 20f), tr2 = (float) Math.sin(t * 20f + 1.2f);
            h[0] += 0.045f * k * tr;  h[1] += (0.03f + 0.032f * tr2) * k;  h[2] += -0.035f * k;
            h[3] += (-10f + 12f * tr) * k;  h[4] += 14f * k * tr2;  h[5] += 22f * k * tr;
            h[6] += 0.9f * k * tr2;  h[7] += 2.2f * k * tr;                  // whole-body shiver
            // With busy arms the shiver still moves the view and main hand but never claims the
            // off-hand.
            if (!a.busyArms && 0.92f * k >= h[18]) {
                h[18] = 0.92f * k;
                h[19] = -0.35f - 0.045f * tr;  h[20] = -0.32f - 0.032f * tr2;  h[21] = -0.58f;
                h[22] = -14f - 24f * tr;                                    // off-hand flinches up
            }
        }

        // First-person reaches play only when no swing is active and moveKind is negative, so they
        // never fight an attack or move animation.
        if (a.interact > 0 && a.interactT >= 0f && a.swingKind == -1 && a.moveKind < 0) {
            interact1(a, h);
        }
    }

    private static void interact1(PlayerAnim.In a, float[] h) {
        float t = a.interactT;
        // The off-hand pose is used only when the interacting hand is not the main hand and the
        // off-hand holds nothing; the chest always uses the two-hand path below.
        boolean offHand = a.interact != I_CHEST && a.interactLeft != a.mainLeft && a.offHeld == 0;

        // Aim: steer toward the targeted block so reaches look intentional.
        float py = PlayerAnim.clamp(-a.interactPitch * 0.14f, -0.14f, 0.16f);
        float yw = PlayerAnim.clamp(-a.interactYaw * 0.14f, -0.14f, 0.14f);

        switch (a.interact) {
            case I_DOOR: {
                float r = PlayerAnim.k(t, 0f, 0f, 0.14f, 1f, 0.34f, 1f, 0.6f, 0f);
                float lean = PlayerAnim.k(t, 0.12f, 0f, 0.24f, 1f, 0.42f, 0f);
                h[6] += 0.85f * lean; // lean the camera with the push
                if (offHand) {
                    // A stronger claim on h[18] made earlier keeps its weight and its pose in
                    // h[19..22].
                    if (0.95f * r < h[18]) break;
                    h[18] = 0.95f * r;
                    // Each mix starts from a rest pose of -0.36, -0.38, -0.6 and -12, so at r 0
                    // the off-hand sits there.
                    h[19] = PlayerAnim.mix(-0.36f, -0.22f + yw, r);
                    h[20] = PlayerAnim.mix(-0.38f, -0.24f + py + 0.03f * lean, r);    // out, flat forearm
                    h[21] = PlayerAnim.mix(-0.6f, -0.78f - 0.1f * lean, r);
                    h[22] = PlayerAnim.mix(-12f, -28f - 10f * lean, r);
                } else if (a.left == a.interactLeft) {
                    h[0] += (-0.08f + yw) * r; h[1] += (0.09f + py + 0.03f * lean) * r;
                    h[2] += (-0.18f - 0.11f * lean) * r;
                    h[3] += (-16f - 10f * lean) * r; h[4] += -8f * r; h[5] += -14f * r;
                }
                break;
            }
            case I_LEVER: {
                float r = PlayerAnim.k(t, 0f, 0f, 0.16f, 1f, 0.5f, 1f, 0.7f, 0f);
                float pull = PlayerAnim.k(t, 0.18f, 0f, 0.42f, 1f);
                h[6] += 1.2f * pull * r;
                if (offHand) {
                    if (0.96f * r < h[18]) break;
                    h[18] = 0.96f * r;
                    h[19] = PlayerAnim.mix(-0.36f, -0.2f + yw, r);
                    h[20] = PlayerAnim.mix(-0.36f, -0.16f + py - 0.22f * pull, r);   // hauled back
                    h[21] = PlayerAnim.mix(-0.6f, -0.78f + 0.12f * pull, r);
                    h[22] = PlayerAnim.mix(-12f, -26f + 22f * pull, r);
                } else if (a.left == a.interactLeft) {
                    h[0] += (-0.09f + yw) * r; h[1] += (0.14f + py - 0.22f * pull) * r;
                    h[2] += (-0.2f + 0.12f * pull) * r;
                    h[3] += (-24f + 34f * pull) * r; h[4] += -8f * r; h[5] += (-12f + 16f * pull) * r;
                }
                break;
            }
            case I_BUTTON: {
                float r = PlayerAnim.k(t, 0f, 0f, 0.08f, 1f, 0.2f, 1f, 0.38f, 0f);
                float tap = PlayerAnim.k(t, 0.06f, 0f, 0.16f, 1f, 0.28f, 0f);
                h[6] += 0.45f * tap; // quick nod
                if (offHand) {
                    if (0.94f * r < h[18]) break;
                    h[18] = 0.94f * r;
                    h[19] = PlayerAnim.mix(-0.36f, -0.22f + yw, r);
                    h[20] = PlayerAnim.mix(-0.38f, -0.24f + py, r);
                    h[21] = PlayerAnim.mix(-0.6f, -0.78f - 0.08f * tap, r);
                    h[22] = PlayerAnim.mix(-12f, -24f, r);
                } else if (a.left == a.interactLeft) {
                    h[0] += (-0.08f + yw) * r; h[1] += (0.08f + py) * r;
                    h[2] += (-0.18f - 0.09f * tap) * r;
                    h[3] += (-14f - 6f * tap) * r; h[4] += -6f * r; h[5] += -10f * r;
                }
                break;
            }
            // Chest offsets apply without a hand check, and the off-hand pose appears only when it
            // holds nothing and its weight of up to 0.96 wins.
            case I_CHEST: { // two hands: the off-hand rides along, one appears if it was empty
                float r = PlayerAnim.k(t, 0f, 0f, 0.15f, 1f, 0.6f, 1f, 0.85f, 0f);
                float lift = PlayerAnim.k(t, 0.15f, 0f, 0.45f, 1f);
                h[0] += -0.08f * r;
                h[1] += (-0.04f + 0.18f * lift + py * 0.5f) * r;
                h[2] += (-0.16f - 0.06f * lift) * r;
                h[3] += (8f - 28f * lift) * r; h[4] += -8f * r; h[5] += (-12f + 8f * lift) * r;
                h[6] += (1.2f - 2.4f * lift) * r;
                if (a.offHeld == 0 && 0.96f * r >= h[18]) {
                    h[18] = 0.96f * r;
                    h[19] = -0.24f; h[20] = -0.34f + 0.18f * lift + py * 0.5f;
                    h[21] = -0.68f - 0.06f * lift; h[22] = -18f - 14f * lift;
                }
                break;
            }
            case I_BELL: {
                float r = PlayerAnim.k(t, 0f, 0f, 0.1f, 1f, 0.32f, 1f, 0.5f, 0f);
                // Opposite in sign to the third-person bell curve: strike at 1, -0.35 at t 0.16,
                // back to 0 at 0.3.
                float hit = PlayerAnim.k(t, 0f, 1f, 0.16f, -0.35f, 0.3f, 0f); // strike forward, settle back
                h[6] += -0.8f * hit * r; // recoil from the ring
                if (offHand) {
                    if (0.95f * r < h[18]) break;
                    h[18] = 0.95f * r;
                    h[19] = PlayerAnim.mix(-0.36f, -0.22f + yw, r);
                    h[20] = PlayerAnim.mix(-0.36f, -0.2f + py + 0.16f * hit, r);
                    h[21] = PlayerAnim.mix(-0.6f, -0.76f, r);
                    h[22] = PlayerAnim.mix(-12f, -24f - 16f * hit, r);
                } else if (a.left == a.interactLeft) {
                    h[0] += (-0.08f + yw) * r; h[1] += (0.1f + py + 0.16f * hit) * r;
                    h[2] += -0.18f * r;
                    h[3] += (-18f - 22f * hit) * r; h[5] += -12f * r;
                }
                break;
            }
        }
    }
}
