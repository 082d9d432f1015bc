package net.evviria.recrafted.client;

/**
 * Procedural life layer: idle breathing and glances, nervousness, fatigue, sneaking, hurt,
 * death, mounts, gliding and kick recoil, driven by the counters in {@link PlayerAnim.In}.
 */
final class Extra {
    private Extra() {
    }

    static final float PI = 3.1415927f;

    /** Third-person overlay applied to the full-body offset vector o. */
    static void third(PlayerAnim.In in, float[] o) {
        float t = in.age;
        // Blend factor that fades idle-only effects out as limbs move, while airborne, mounted
        // (any ride value other than 0) or climbing; any one of those drives it to 0.
        float still = (1f - Math.min(1f, in.limbAmount)) * (1f - in.air) * (in.ride == 0 ? 1 : 0) * (in.climb > 0 ? 0 : 1);

        // ---- 1) MICRO-LIFE: breathing + weight shift after idle goes long ----
        if (still > 0 && in.idleT > 1.5f) {
            // Breathing ramps in over 1.5 to 3 seconds of idle time, so a brief pause never shows
            // it; e.g. idleT 2.25 gives smooth(0.5) before scaling by still.
            float w = PlayerAnim.smooth((in.idleT - 1.5f) / 1.5f) * still;
            float s = (float) Math.sin(t * 0.021f);
            o[15] += s * 1.6f * w;                                   // torso breathing
            // Chest and back offsets only take the positive or negative half of the sine, so one
            // side lifts on inhale and the other on exhale instead of both moving together.
            o[10] += Math.max(0, s) * -0.06f * w;                    // chest up on inhale…
            o[12] += Math.max(0, -s) * -0.06f * w;
            o[11] += s * 0.03f * w;                                  // upper arms ride along
            o[13] += s * 0.03f * w;
            float shift = (float) Math.sin(t * 0.013f + 1.3f);       // occasional weight shift
            // Only the peaks of the slow sine count: |shift| below 0.75 gives no hold and 0.95 or
            // more gives the full hold, so the weight shift sits still most of the time and then
            // leans to one side.
            float hold = PlayerAnim.smooth((Math.abs(shift) - 0.75f) / 0.2f) * Math.signum(shift);
            o[1]  += hold * 0.32f * w;
            o[0]  += Math.abs(hold) * 0.05f * w;
            o[3]  += hold * 0.05f * w;
        }

        // ---- 2) ALERTNESS when nervous: hunched, strained ----
        float n = in.nervous;
        if (n > 0) {
            o[6]  -= 0.06f * n;
            o[9]  += 0.06f * n;
            o[4]  -= 0.12f * n;                                      // arms closer to body
            o[7]  -= 0.10f * n;
            o[0]  += 0.08f * n;                                      // slight forward lean
            float glance = (float) Math.sin(t * 0.045f + 2.1f);      // frequent short glances
            // Same peak gating with a narrower band, 0.86 to 0.96, so glances are short and rare;
            // the sign picks the direction and nervous scales the whole turn.
            float g = PlayerAnim.smooth((Math.abs(glance) - 0.86f) / 0.1f) * Math.signum(glance) * n;
            o[1]  += g * 0.95f;
            o[3]  += g * 0.22f;
            o[15] += g * 1.5f;
        }

        // ---- 3) FATIGUE: slouch + heavy breathing ----
        float f = in.fatigue;
        if (f > 0) {
            // Breathing frequency grows with fatigue: 0.07 at rest rising to 0.23 at full fatigue,
            // about three times faster.
            float breath = (float) Math.sin(t * (0.07f + 0.16f * f)); // breathing speeds up
            o[2]  += (0.07f + breath * 0.035f) * f;                  // heavy breathing lean
            o[0]  += (0.12f - breath * 0.05f) * f;
            o[6]  += -0.05f * f + breath * 0.03f * f;
            o[9]  -= -0.05f * f + breath * 0.03f * f;
            o[4]  += 0.06f * f;
            o[7]  += 0.06f * f;
            // The head sink is cancelled in the air so a tired jump does not look like the head is
            // falling off.
            o[14] += (3.0f + breath * 1.2f) * f * (1f - in.air);     // head sinks
            o[16] += breath * 0.012f * f;                            // chest heaves
        }

        // ---- 4) SNEAK: sway with the step ----
        if (in.sneak) {
            // 0.6662 matches the usual limb swing cadence so the sneak sway stays in step with the
            // legs.
            float tap = in.limbSwing * 0.6662f;
            o[15] += (float) Math.sin(tap) * 2.2f * Math.min(1f, in.limbAmount);
            o[0]  -= 0.06f;
        }

        // ---- 5) HURT / KNOCKBACK: staggering recoil + arms guard ----
        float h = in.hurt;
        if (h > 0) {
            o[14] += -7f * h;                                        // head back
            // hurtSide sets the stagger direction; with a zero side the lateral parts drop out and
            // only the straight recoil is left.
            o[15] += -in.hurtSide * 6f * h;                          // lateral stagger
            o[16] -= 0.04f * h;                                      // flinch in
            o[0]  += -0.25f * h;                                     // jolt back
            o[1]  += in.hurtSide * 0.25f * h;
            o[6]  += 0.35f * h;                                      // knees buckle
            o[9]  -= 0.35f * h;
            o[4]  += -0.30f * h;                                     // arms fly up to guard
            o[7]  += -0.30f * h;
            o[3]  += in.hurtSide * 0.18f * h;
            o[10] += 0.15f * h;
            o[12] -= 0.10f * h;
        }

        // ---- 6) DEATH: buckle → sprawl → stillness ----
        float d = in.death;
        if (d > 0) {
            // Limb sprawl reaches full strength halfway through the death value and holds there.
            float s = PlayerAnim.smooth(d / 0.5f);
            // Keyframed head curve over d: level at 0, back by 10 at 0.2, forward to 6 at 0.6,
            // settling at 4 at 1.
            o[14] += PlayerAnim.k(d, 0f, 0f, 0.2f, -10f, 0.6f, 6f, 1f, 4f);
            o[16] -= 0.10f * s;                                      // body drops
            // sprawl the limbs
            o[0]  += 0.4f * s;   o[1] += 0.2f * s;
            o[6]  += 0.9f * s;   o[9] -= 0.5f * s;
            o[4]  += -0.6f * s;  o[7] += 0.3f * s;
            o[10] += -0.7f * s;  o[12] += 0.25f * s;
            o[11] += 0.12f * s;
        }

        // ---- 7) MOUNTED poses/motion ----
        if (in.ride == 1) { // gait bob
            float p = in.ridePhase, s = in.rideSpeed;
            float bob = (float) Math.sin(p);
            o[16] += Math.abs(bob) * 0.08f * s - 0.02f * s;          // up/down
            o[14] += 6f * s + bob * 4.0f * s;                        // chin down, head bob
            o[0]  += -bob * 0.06f * s;                               // forward/back
            // The -0.25 arm offset is applied at any ride speed; only the pumping part scales with
            // speed.
            o[4]  += -0.25f - bob * 0.08f * s;                       // arms pump
            o[7]  += -0.25f - bob * 0.08f * s;
            o[6]  += -0.12f;
            o[9]  += 0.12f;
        } else if (in.ride == 3) { // slow sway over time
            o[15] += (float) Math.sin(t * 0.19f) * 2.2f * in.rideSpeed;
            o[1]  += (float) Math.sin(t * 0.11f) * 0.08f;
            o[6]  += 0.20f;
            o[9]  -= 0.20f;
        } else if (in.ride == 2) { // surfing: head rocks with the ride phase
            o[14] += (float) Math.sin(in.ridePhase) * 5.0f * in.rideSpeed;
        }

        // ---- 8) GLIDE: spread, banking ----
        float g = in.glide;
        if (g > 0) {
            o[6]  += 0.32f * g;                                      // splay legs
            o[9]  -= 0.32f * g;
            o[4]  += 0.28f * g;                                      // arms wide
            o[7]  += 0.28f * g;
            o[11] += -0.03f * g;
            o[13] += 0.03f * g;
            // gentle banking sway
            float bank = (float) Math.sin(t * 0.9f) * 0.03f * g;
            o[6]  += bank;
            o[9]  -= bank;
            o[10] += bank;
            o[12] -= bank;
            o[0]  -= 0.12f * g;                                      // lean forward
        }

        // ---- 9) KICK RECOIL ----
        if (in.use == 3) { // kick recoil: head snaps back, body kick
            // Recoil reaches full strength within 0.15 of use time and stays there while use is 3.
            float r = PlayerAnim.smooth(in.useT / 0.15f);
            o[14] += -5.0f * r;
            o[16] -= 0.04f * r;
            o[10] += 0.18f * r;
            o[12] -= 0.25f * r;
            // The side twist follows the kicking arm, so a left kick mirrors a right one.
            o[3]  += (in.useLeft ? 0.2f : -0.2f) * r;
        }
    }

    /** Climb, charge and surf target locks on the player pose p. */
    static void apply(PlayerAnim.In in, float[] o, float[] p) {
        // Climbing overrides the arm and leg pitches of the pose by blending toward fixed targets
        // with weight climb, so at climb 1 the incoming pose values for those slots are dropped.
        if (in.climb > 0) { // arms reach up, legs brace
            float c = in.climb, cp = in.climbPhase, sw = (float) Math.sin(cp), pulse = (float) Math.cos(cp);
            float reach = -2.55f;
            float armDip = 0.35f * sw;                                 // one side forward, one back
            // The arms get opposite dips from the same sine, so one reaches higher while the other
            // drops.
            p[12] = PlayerAnim.mix(p[12], reach - armDip, c);
            p[18] = PlayerAnim.mix(p[18], reach + armDip, c);
            p[14] = PlayerAnim.mix(p[14], 0.12f, c);                   // tiny elbow bend
            p[20] = PlayerAnim.mix(p[20], -0.12f, c);
            p[13] = PlayerAnim.mix(p[13], 0.0f, c);
            p[19] = PlayerAnim.mix(p[19], 0.0f, c);
            // legs alternate with the climb phase
            float leg = -0.55f, bend = 0.55f * sw;
            p[24] = PlayerAnim.mix(p[24], leg + bend - 0.10f * Math.max(0, pulse), c);   // right
            p[30] = PlayerAnim.mix(p[30], leg - bend - 0.10f * Math.max(0, -pulse), c);  // left
            p[0]  = PlayerAnim.mix(p[0],  p[0] - 0.2f, c);
        }

        // ---- TARGET LOCKS ----
        if (in.use == 1 || in.use == 2) {       // CHARGING — cock the arm
            boolean left = in.useLeft;
            // Indices 12 and 18 start the right and left arm triplets; arm + 1 and arm + 2 reach
            // the following two slots of the same arm.
            int arm = left ? 18 : 12;
            float side = left ? -1 : 1, w = PlayerAnim.smooth(in.useT / 0.22f);
            // Use 1 trembles fast and wide, use 2 slowly and faintly, so the two charge kinds read
            // differently.
            float tense = in.use == 1 ? (float) Math.sin(in.useT * 25f) * 0.12f
                                      : (float) Math.sin(in.useT * 6f) * 0.04f;
            float fx = in.use == 1 ? -2.05f + tense : -2.4f + tense;
            float fy = -0.5f * side;
            // The target follows p[0] and p[7], so this must run after the climb block, which can
            // change p[0].
            p[arm]     = PlayerAnim.mix(p[arm],     fx + p[0] * 0.5f, w);
            p[arm + 1] = PlayerAnim.mix(p[arm + 1], fy + p[7], w);
            p[arm + 2] = PlayerAnim.mix(p[arm + 2], 0.05f * side, w);
            if (in.use == 2) { p[0] = PlayerAnim.mix(p[0], p[0] - 0.35f, w); }
            else { p[0] += (float) Math.sin(in.useT * 25f) * 0.04f * w; }        // effort tremble
        }

        if (in.ride == 2) { // surfing: arms out to balance, swaying with the wave
            float ph = in.ridePhase, bk = (float) Math.sin(ph), bw = (float) Math.cos(ph);
            // Speed is floored at 0.25 so a stalled surf still sways a little.
            float s = Math.max(0.25f, in.rideSpeed);
            float hip = -1.0f - 0.45f * bw * s;
            p[12] = PlayerAnim.mix(p[12], hip, 0.9f);
            p[18] = PlayerAnim.mix(p[18], hip, 0.9f);
            p[13] = PlayerAnim.mix(p[13], -0.3f + 0.2f * bk * s, 0.9f);
            p[19] = PlayerAnim.mix(p[19], 0.3f - 0.2f * bk * s, 0.9f);
            // Elbows are set outright, not blended, so surfing always overrides earlier elbow
            // values, including those from the charge lock.
            p[14] = 0.2f; p[20] = -0.2f;                        // elbows slightly out to balance
            p[6] += 0.08f * bw * s;                             // bank with the wave
        }
    }

    /** First-person life: breathing sway, recoil kick, hurt jolt, glide sway, mount roll. */
    static void first(PlayerAnim.In in, float[] f) {
        float t = in.age;
        // fatigue: breathing sway, quickening with fatigue
        if (in.fatigue > 0) {
            float breath = (float) Math.sin(t * (0.07f + 0.16f * in.fatigue));
            f[1] += breath * 0.014f * in.fatigue - 0.020f * in.fatigue;
            f[3] += breath * 1.2f * in.fatigue;
            f[6] += breath * 0.5f * in.fatigue;
        }
        // hurt: view jolt toward the hit side
        if (in.hurt > 0) {
            f[1] -= 0.06f * in.hurt;
            f[3] -= 8f * in.hurt;
            f[5] += in.hurtSide * 6f * in.hurt;
            f[7] += in.hurtSide * 2.2f * in.hurt;
        }
        // climb: rhythmic sway with the climb phase
        if (in.climb > 0) {
            float sway = (float) Math.sin(in.climbPhase);
            f[1] += (0.060f + sway * 0.050f) * in.climb;
            f[3] += (-12f - sway * 8f) * in.climb;
        }
        // glide: raised, tilted pose
        if (in.glide > 0) {
            f[1] -= 0.12f * in.glide;
            f[2] += 0.08f * in.glide;
            f[3] += 18f * in.glide;
        }
        // mount: gait sway
        if (in.ride == 1) {
            float p = (float) Math.sin(in.ridePhase) * in.rideSpeed;
            f[1] += Math.abs(p) * 0.035f;
            f[6] += p * 0.9f;                                  // rocks with the gait
        }
        // Not an else-if; ride values are distinct, so at most one mount branch runs.
        if (in.ride == 2) {
            // surf rock with the wave
            float surf = (float) Math.cos(in.ridePhase) * Math.max(0.25f, in.rideSpeed);
            f[2] += surf * 0.05f;
            f[1] += -0.05f;
            f[3] += surf * 6f;
        }
        // CHARGING: pulled back and rising
        if (in.use == 1) {
            float w = PlayerAnim.smooth(in.useT / 0.25f);
            float twitch = (float) Math.sin(in.useT * 25f);   // effort tremble
            f[0] -= 0.10f * w;
            f[1] += 0.06f * w + twitch * 0.02f * w;
            f[3] -= 14f * w;
            f[6] += twitch * 0.25f * w;
        } else if (in.use == 2) {
            float w = PlayerAnim.smooth(in.useT / 0.25f);
            // Tip-up builds over 1.6 of hold time, far slower than the 0.25 pull-back, so a long
            // hold keeps raising the view.
            float tip = PlayerAnim.smooth(in.useT / 1.6f);     // extra tip-up over the full hold
            f[0] -= 0.08f * w;
            f[1] += 0.05f * w;
            f[3] -= (10f + 22f * tip) * w;
            f[6] -= 2.2f * tip * w;
        } else if (in.use == 3) {
            // kick: quick recoil snap
            float w = PlayerAnim.smooth(in.useT / 0.15f);
            f[0] -= 0.14f * w;
            f[2] += 0.06f * w;
            f[4] -= 10f * w;
            f[6] += 0.6f * w;
        }
    }
}
