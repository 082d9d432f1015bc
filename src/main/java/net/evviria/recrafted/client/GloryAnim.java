/*
 * Turns a glory move's timeline into additive pose deltas for the player model. Both third and
 * first read the move id and elapsed seconds from PlayerAnim.In, take an overall weight from
 * weight, and stop when it is zero; Glory tick values are divided by 20 to compare with that time.
 * third sums stance, hop, kick-off, per-beat and flourish contributions built from bump, spring,
 * whip and coil, scales them into o, then calls hands. hands writes IK targets into in.ik and sets
 * in's ikSwing, ikTwoHand and ikGrip flags. The static volatile fields are only raised, through
 * Math.max.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.moves.Glory;

/** Glory-move choreography: the body deltas and the IK hands, in third and first
 *  person. Both read {@code gloryMove}/{@code gloryT} from the pose input. */
public final class GloryAnim {

    // Diagnostic peaks, written each frame.
    static volatile float maxGrab;
    static volatile float maxFlourish;
    static volatile float maxChoke;
    static volatile float cocked;
    static volatile float held;
    static volatile float landed;
    static volatile float maxGlance;

    private GloryAnim() {}

    /**
     * Example: a move 40 ticks long gives len 2.0; at t 0.03 the in-ramp is smooth(0.5), and from
     * t 1.78 the out-ramp falls to zero at 2.0. Move 0, times outside 0..len and moves flagged
     * Glory.low get 0, which makes third and first return early.
     */
    static float weight(byte move, float t) {
        float len = Glory.length(move) / 20f;
        // Eases in over 0.06 s and out over the last 0.22 s of the move.
        if (move == 0 || t < 0 || t > len || Glory.low(move)) return 0f;
        return PlayerAnim.smooth(t / 0.06f) * (1f - PlayerAnim.smooth((t - (len - 0.22f)) / 0.22f));
    }

    /** Smooth hit envelope around d = 0 s: rises over {@code anticipation} before the
     *  hit and decays over {@code follow} after it. */
    static float bump(float d, float anticipation, float follow) {
        // Before -anticipation the envelope is 0; with anticipation 0.14, d -0.07 gives
        // smooth(0.5). After the hit the argument d/follow grows from 0, so follow 0.22 puts the
        // decay's midpoint at d 0.11.
        if (d < 0) return d < -anticipation ? 0f : PlayerAnim.smooth(1f + d / anticipation);
        return 1f - PlayerAnim.smooth(d / follow);
    }

    /** Impact spring: rises over {@code anticipation} before the hit, then rings out
     *  as a damped cosine that is cut off 0.6 s after it. */
    static float spring(float d, float anticipation) {
        if (d < 0) return d < -anticipation ? 0f : PlayerAnim.smooth(1f + d / anticipation);
        // After the hit the value swings negative: at d 0.1, exp(-0.8)·cos(1.3) is about 0.12, and
        // at d 0.2 it is about -0.17, giving a recoil overshoot. The hard 0 past 0.6 s is what
        // lets third's skip test treat a past beat as finished.
        return d > 0.6f ? 0f : (float) (Math.exp(-8 * d) * Math.cos(13 * d));
    }

    /** Shoulder-whip of a blow: from +1 before the hit to -1 after it, crossing over
     *  {@code span} on either side. */
    static float whip(float d, float span) {
        // With span 0.08, d -0.04 gives +0.5 and d +0.04 gives -0.5; beyond ±span the clamp holds
        // ±1, so callers multiply it by a bump to bring it back to zero away from the beat.
        return -PlayerAnim.clamp(d / span, -1f, 1f);
    }

    /** Pre-strike coil: a wind-up envelope between 0.22 s and 0.02 s before the blow,
     *  zero at and after the hit itself. */
    static float coil(float d) {
        if (d > -0.02f || d < -0.22f) return 0f;
        // The first factor ramps up from d -0.22 to -0.10 and the second ramps down from -0.08 to
        // -0.02, leaving the plateau between them.
        return PlayerAnim.smooth((d + 0.22f) / 0.12f) * (1f - PlayerAnim.smooth((d + 0.08f) / 0.06f));
    }

    /** Finishing-hold keyframes for the grabbing hand: {closeStart, pullHit, releaseStart, end}. */
    static float[] grab(byte mv) {
        // Silent moves key the hold off the pull beat and end it just after the kill.
        if (Glory.silent(mv) && Glory.pull(mv) >= 0) {
            // Example: pull tick 20 and last beat 40 give {0.9, 1.0, 1.12, 2.25}. Callers divide
            // by g[1]-g[0] and g[3]-g[2], so the entries must increase; null means no hold, and
            // every caller then skips its grab code.
            int[] at = Glory.beats(mv);
            float pullBase = Glory.pull(mv) / 20f;
            return new float[] {pullBase - 0.1f, pullBase, pullBase + 0.12f, at[at.length - 1] / 20f + 0.25f};
        }
        // Fixed keyframes in seconds for moves 1, 4 and 6; every other move outside the
        // silent-pull case gets null.
        return switch (mv) {
            case 1 -> new float[] {0.50f, 0.60f, 0.75f, 0.95f};
            case 4 -> new float[] {0.05f, 0.12f, 0.60f, 0.80f};
            case 6 -> new float[] {0.42f, 0.50f, 0.55f, 0.75f};
            default -> null;
        };
    }

    /** Adds the third-person body and hand deltas to {@code o}. */
    static void third(PlayerAnim.In in, float[] o) {
        byte mv = in.gloryMove;
        float t = in.gloryT;
        float w = weight(mv, t);
        // Zero weight means outside the move or a low move, so nothing is added and hands is not
        // reached either.
        if (w <= 0) return;

        int[] at = Glory.beats(mv);
        byte[] ks = Glory.kinds(mv);
        // Channel accumulators: every branch below adds into them and the flourish may blend them
        // toward fixed targets. Only at the end are they scaled by w and intensity and written
        // into o.
        float hm = 0, vm = 0, tw = 0, rl = 0, pt = 0, rackWind = 0, rackKick = 0;
        // at[0] and the final entry are read directly, so beats is expected to hold at least one
        // entry whenever weight is positive.
        float firstBeat = at[0] / 20f, last = at[at.length - 1] / 20f;
        boolean bareKill = Glory.silent(mv);
        // A negative Glory.pull stays negative here, and the later pull >= 0 tests treat that as
        // no pull beat.
        float pull = Glory.pull(mv) / 20f;
        // The approach branches are exclusive and tested in this order. Move 23 gets its landing
        // even if it is also silent or leaps, and the generic approach runs only for moves no
        // earlier test caught.
        if (mv == 23) {
            // Leap onto the enemy: tuck on the way up, then land front-leg-first.
            float d = t - firstBeat;
            // jump rises over the first 0.12 s and falls over 0.12 s after the first beat. land
            // starts at the beat, peaks after about 0.08 s and fades between 0.55 and 0.85 s after
            // it.
            float jump = d < 0 ? PlayerAnim.smooth(t / 0.12f) : (1f - PlayerAnim.smooth(d / 0.12f));
            rackWind += -1.2f * jump;
            rackKick += -0.7f * jump;
            pt += -10f * (d < 0 ? jump : 0);
            float land = d < 0 ? 0f : PlayerAnim.smooth(d / 0.08f) * (1f - PlayerAnim.smooth((d - 0.55f) / 0.30f));
            rackWind += -1.45f * land;     // leg-whip forward at the strike
            rackKick += 0.35f * land;      // leg-whip back through the kick
            vm += -0.32f * land;           // pelvis drops as the contact reads
            pt += 28f * land;              // body tilts forward onto the enemy
            hm += 0.30f * land;            // head snaps forward
            landed = Math.max(landed, land * w);
        } else if (bareKill && pull >= 0f && t < pull + 0.05f) {
            // Silent finisher: a running approach into the grab.
            float d = t - pull;
            // a ramps in at the start and drops over 0.05 s after the pull. This matches the
            // branch condition t < pull + 0.05, so the run ends as its envelope reaches zero.
            float a = t < pull ? PlayerAnim.smooth(t / 0.06f) : (1f - PlayerAnim.smooth(d / 0.05f));
            // Alternating stride on top of the lean.
            float run = (float) Math.sin(t * 34f) * 0.45f * a;
            pt += 20f * a;
            vm += -0.12f * a;
            rackKick += 0.3f * a + run;
            rackWind += -0.35f * a - run;
            hm += -0.18f * a;
        } else if (Glory.leaps(mv)) {
            // Charging leap: crouch and tuck the legs while airborne, untuck after
            // the first beat.
            float d = t - firstBeat;
            float jump = d < 0 ? PlayerAnim.smooth(t / 0.15f) : (1f - PlayerAnim.smooth(d / 0.20f));
            rackWind += -1.1f * jump;
            rackKick += -0.6f * jump;
            pt += -16f * (d < 0 ? jump : 0);
            hm += -0.25f * (d < 0 ? jump : 0);
        } else if (mv == 8) {
            // The legs tuck and settle out after the first beat.
            float d = t - firstBeat;
            float coil = 1f - PlayerAnim.smooth(d / 0.20f);
            rackWind += -0.8f * coil;
            rackKick += -0.45f * coil;
            pt += 8f * coil;
        } else if (t < firstBeat + 0.10f && !bareKill) {
            // Every other non-silent move front-loads its approach, so the legs
            // answer the input instead of waiting on the first beat.
            float ap = t < firstBeat ? PlayerAnim.smooth(t / 0.06f) : (1f - PlayerAnim.smooth((t - firstBeat) / 0.10f));
            // The same opposite-phase stride as the silent run, at a faster rate and larger
            // amplitude.
            float drive = (float) Math.sin(t * 42f) * 0.75f * ap;
            pt += 15f * ap;
            vm += -0.05f * ap;
            rackKick += 0.25f * ap + drive;
            rackWind += -0.25f * ap - drive;
            hm += -0.12f * ap;
        }
        // Runs on top of whichever approach branch fired; move 23 is excluded and keeps only its
        // landing.
        if (bareKill && mv != 23 && pull >= 0f) {
            // Finisher stance held from the pull through the killing blow.
            float rise = PlayerAnim.smooth((t - pull) / 0.10f) * (1f - PlayerAnim.smooth((t - last - 0.10f) / 0.20f));
            if (rise > 0) {
                // The choke (22) leans forward, move 20 leans back, the rest dip slightly.
                boolean over = mv == 22;
                boolean back = mv == 20;
                pt += (over ? -15f : (back ? 10f : -5f)) * rise;
                vm += (over ? -0.14f : -0.08f) * rise;
                rackWind += -0.4f * rise;
                rackKick += 0.4f * rise;
                tw += (over ? 0f : 0.12f) * rise;
                hm += (over ? -0.10f : 0.12f) * rise;
                // Choke: the body shakes behind the grip until the kill.
                if (over && t < last) {
                    float shake = (float) Math.sin(t * 26f) * rise;
                    tw += 0.09f * shake;
                    rl += 3.5f * shake;
                    pt += 2.5f * (float) Math.sin(t * 19f) * rise;
                }
                held = Math.max(held, rise * w);
            }
        }

        // Hops: tuck the legs around each hop beat.
        for (int h : Glory.hops(mv)) {
            float d = t - h / 20f;
            if (d > -0.08f && d < 0.6f) {
                // c ramps in over 0.08 s before the hop, holds until 0.30 s after it, then fades
                // to zero at 0.60 s, where the window tested above ends.
                float c = d < 0 ? PlayerAnim.smooth(1f + d / 0.08f) : (1f - PlayerAnim.smooth((d - 0.30f) / 0.30f));
                rackWind += -1.2f * c;
                rackKick += -0.8f * c;
                pt += 8f * c;
            }
        }
        // Kick-off beat: push off with the front leg, then land and settle.
        int koBeat = Glory.kickOff(mv);
        if (koBeat >= 0) {
            float d = t - koBeat / 20f;
            if (d > -0.1f && d < 0.7f) {
                float launch = d < 0 ? PlayerAnim.smooth(1f + d / 0.1f) : (1f - PlayerAnim.smooth(d / 0.35f));
                // plant starts 0.2 s after the kick-off, peaks near 0.4 s and fades out by 0.7 s
                // as the window closes. launch has decayed by 0.35 s, so pt swings from -26 toward
                // +12 as the leg lands.
                float plant = d < 0.2f ? 0f : PlayerAnim.smooth((d - 0.2f) / 0.2f) * (1f - PlayerAnim.smooth((d - 0.45f) / 0.25f));
                rackWind += -1.7f * launch - 0.5f * plant;
                rackKick += 0.4f * launch - 0.3f * plant;
                pt += -26f * launch + 12f * plant;
                hm += -0.25f * launch;
                vm += -0.14f * plant;
            }
        }

        // Per-beat flinch: each hit lands in the body. The envelopes depend only on
        // the distance to the beat, so they vanish outside their window.
        for (int i = 0; i < at.length; i++) {
            float d = t - at[i] / 20f;
            byte k = ks[i];
            boolean lastBeat = i == at.length - 1;
            // The final beat hits harder: sw scales several kinds by 1.35, and its bump decays
            // over 0.35 s instead of 0.22 s.
            float sw = lastBeat ? 1.35f : 1.0f;
            float bp = bump(d, 0.14f, lastBeat ? 0.35f : 0.22f);
            float sp = spring(d, 0.12f);
            float wn = coil(d);
            // A beat is skipped only once it is past and all three envelopes are zero, which
            // spring's cut at 0.6 s guarantees. Beats still far ahead fall through and add zeros.
            if (bp <= 0f && wn <= 0f && d > 0f && sp == 0f) continue;
            // Alternate the lead leg from beat to beat.
            float alt = (i % 2 == 0) ? 1f : -1f;
            // Torso drive: each beat steps the legs, less so for silent moves.
            float drive = bp * (lastBeat ? 0.5f : 0.32f) * (bareKill ? 0.4f : 1.0f);
            rackWind += -drive * alt;
            rackKick += drive * alt;
            // The kind byte picks which channels react; kinds not listed add only the leg drive
            // above.
            switch (k) {
                case 2 -> { // deep forward pitch into the blow, coil pulls back first.
                    pt += +19f * sp * sw - 13f * wn;
                    vm += -0.18f * bp * sw - 0.03f * wn;
                    rackWind += -0.45f * bp;
                    rackKick += 0.5f * bp;
                    hm += 0.28f * bp - 0.15f * wn;
                }
                case 5 -> { // forward thrust with a twist into the blow.
                    pt += 12f * sp * sw - 5f * wn;
                    vm += -0.15f * bp * sw - 0.05f * wn;
                    rackWind += -0.6f * bp;
                    rackKick += 0.55f * bp + 0.20f * wn;
                    tw += -0.26f * bp + 0.30f * wn;
                    rl += -3.0f * bp;
                }
                case 9 -> { // horizontal whip sweep.
                    // whip gets its own wider bump, so its ±1 plateau fades out away from the
                    // beat.
                    float s = bump(d, 0.18f, 0.28f);
                    tw += 0.50f * whip(d, 0.07f) * s;
                    rl += -6.0f * whip(d, 0.08f) * s;
                    pt += 5.0f * bp;
                }
                case 0 -> { // swipe: twist whip; the wind-up coils the shoulders first.
                    float s = bump(d, 0.20f, 0.32f);
                    tw += 0.48f * sw * whip(d, 0.08f) * s + 0.15f * wn;
                    rl += -8.0f * whip(d, 0.10f) * s;
                    pt += 7.0f * sp;
                    vm += -0.07f * bp - 0.05f * wn;
                    rackWind += -0.25f * bp;
                }
                case 1 -> { // backhand: coil (turn away), then horizontal whip.
                    float s = bump(d, 0.20f, 0.32f);
                    tw += -0.44f * sw * whip(d, 0.08f) * s - 0.15f * wn;
                    rl += 7.0f * whip(d, 0.10f) * s;
                    // Before the hit pt leans in with bp; after it, pt swings back with the
                    // spring's ringing.
                    pt += d < 0 ? +8f * bp : -8f * sp;
                    vm += d < 0 ? -0.13f * bp : 0.03f * bp;
                }
                case 3 -> { // diagonal body turn; coil winds into the strike.
                    tw += -0.20f * bp + 0.12f * wn;
                    pt += 7.0f * sp;
                    rackWind += -0.3f * bp;
                }
                case 11 -> { // crouch before the hit, recoil after it
                    vm += d < 0 ? -0.18f * bp : 0.05f * bp;
                    pt += d < 0 ? +10f * bp : -12f * sp * sw;
                    hm += d < 0 ? 0.12f * bp : -0.24f * bp;
                    tw += -0.18f * bp;
                }
                case -2 -> { // stomp: the rear leg stamps, with a coil-up before it.
                    float b = bump(d, 0.15f, 0.20f);
                    rackKick += -1.95f * b + 0.5f * wn;
                    pt += -17f * b + 4f * wn;
                    hm += 0.14f * b;
                    vm += 0.02f * b - 0.06f * wn;
                    rl += 5f * b;
                }
                case -3 -> { // last beat whips and rolls; earlier beats only flinch.
                    if (lastBeat) {
                        float s = bump(d, 0.12f, 0.30f);
                        tw += 0.55f * whip(d, 0.06f) * s;
                        rl += -7.0f * whip(d, 0.07f) * s;
                        pt += -8.0f * sp;
                        hm += -0.20f * bp;
                    } else {
                        pt += -7.0f * sp;
                        vm += -0.04f * bp;
                        hm += -0.08f * bp;
                    }
                }
                default -> {}
            }
        }

        // Flourish after the final strike: the body blends into a closing pose.
        float fl = flourish(mv, t, last);
        if (fl > 0 && bareKill) {
            float d = t - (last + 0.30f);
            // Lean forward and hold it, then straighten again.
            float fade = PlayerAnim.k(d, 0, 0, 0.10f, 1, 0.30f, 1, 0.45f, 0);
            // Glance to one side and then the other.
            float sweep = PlayerAnim.k(d, 0, 0, 0.30f, 0, 0.42f, 1, 0.56f, 1, 0.7f, -1, 0.84f, -1, 0.95f, 0);
            pt = PlayerAnim.mix(pt, 8f + 20f * fade, fl);
            vm = PlayerAnim.mix(vm, -0.08f - 0.12f * fade, fl);
            tw = PlayerAnim.mix(tw, 0.05f, fl);
            rl = PlayerAnim.mix(rl, 0.0f, fl);
            hm = PlayerAnim.mix(hm, 0.10f + 0.30f * fade, fl);
            rackWind = PlayerAnim.mix(rackWind, -0.35f, fl);
            rackKick = PlayerAnim.mix(rackKick, 0.3f, fl);
            float aim = in.mainLeft ? -1f : 1f;
            o[1] += 0.6f * sweep * fl * w * aim;
            // Records the glance only on frames near either end of the sweep.
            if (Math.abs(sweep) > 0.9f) maxGlance = Math.max(maxGlance, Math.abs(sweep) * fl * w);
        } else if (fl > 0) {
            // Upright closing stance.
            pt = PlayerAnim.mix(pt, -2f, fl);
            vm = PlayerAnim.mix(vm, 0.0f, fl);
            tw = PlayerAnim.mix(tw, 0.12f, fl);
            rl = PlayerAnim.mix(rl, 0.0f, fl);
            hm = PlayerAnim.mix(hm, 0.28f, fl);
            rackWind = PlayerAnim.mix(rackWind, -0.12f, fl);
            rackKick = PlayerAnim.mix(rackKick, 0.12f, fl);
        }

        // Mirror the sideways channels and swap the legs for a left main hand; the
        // drop fades out in the air.
        float sg = in.mainLeft ? -1f : 1f;
        // gate fades only vm as in.air goes from 0 to 1, while s lets intensity scale every
        // channel up to 1.5 times.
        float gate = 1f - PlayerAnim.clamp(in.air, 0f, 1f);
        float s = PlayerAnim.clamp(in.intensity, 0f, 1.5f);
        o[14] += pt * w * s;
        o[15] += rl * sg * w * s;
        o[16] += vm * w * gate * s;
        o[3] += tw * sg * w * s;
        // o[1] takes a share of the twist in the opposite direction, on top of any glance added
        // above.
        o[1] += -tw * 0.45f * sg * w * s;
        o[0] += hm * w * s;
        // The output slots for rackWind and rackKick swap with the main hand, so the lead leg
        // follows it.
        int leadLeg = in.mainLeft ? 10 : 12;
        int rearLeg = in.mainLeft ? 12 : 10;
        o[leadLeg] += rackWind * w * s;
        o[rearLeg] += rackKick * w * s;

        // Runs after o holds the body deltas and writes only IK targets, o[17], o[21] and in's IK
        // flags.
        hands(in, o, mv, t, w, last, fl);
    }

    /** Flourish envelope: eases in 0.3 s after the killing beat; moves 16 and 9
     *  have none. */
    static float flourish(byte mv, float t, float last) {
        // With last 2.0 the envelope is 0 until 2.30 and full by 2.42.
        if (mv == 16 || mv == 9) return 0f;
        float start = last + 0.30f;
        return t < start ? 0f : PlayerAnim.smooth((t - start) / 0.12f);
    }

    /** IK hand targets for the glory move: the cocked weapon, the grab hold and the
     *  flourish. */
    private static void hands(PlayerAnim.In in, float[] o, byte mv, float t, float w, float last, float fl) {
        // Mirrors with in.left, where third mirrors the body with in.mainLeft.
        if (!in.ikEnabled) return;
        float[] k = in.ik;
        float sg = in.left ? -1f : 1f;
        float[] g = grab(mv);
        boolean bareKill = Glory.silent(mv);

        // Choke: both hands go to the throat instead of the usual grab.
        if (mv == 22) {
            // Move 22 returns here, so neither the cocked hand, the generic grab nor the item
            // flourish below runs for it.
            choke(in, o, t, w, last, g, sg);
            if (fl > 0) silentFlourish(in, o, t, w, last, fl, sg);
            return;
        }

        // Silent finisher: cock the main hand up behind the enemy from the grab
        // until the kill, unless a swing already owns the hand.
        if (bareKill && g != null && !in.ikSwing && t > g[0] && t < last) {
            // cw eases in over 0.10 s after the hold starts. The pose targets are written at full
            // value every frame, and cw only reaches o[17] and the cocked peak.
            float cw = PlayerAnim.smooth((t - g[0]) / 0.10f);
            float bx = 0, by, bz, ox, oy, oz;
            if (in.item == 2) {
                ox = -4.0f; oy = -5.0f; oz = 1.5f; by = -0.85f; bz = 0.5f;
            } else if (in.item == 5) {
                ox = -3.0f; oy = 6.5f; oz = 2.5f; by = -0.08f; bz = -1.0f;
            } else {
                ox = -4.2f; oy = 7.0f; oz = 2.0f; by = -0.25f; bz = -1.0f;
            }
            CombatPose3.set(k, CombatPose3.M_P, ox * sg, oy, oz);
            CombatPose3.blade(k, CombatPose3.M_B, bx * sg, by, bz);
            // Setting ikSwing here is what lets the grab block below run on the same frame, since
            // that block requires an active swing.
            in.ikSwing = true; in.ikTwoHand = false; in.ikGrip = in.item != 0;
            o[17] = Math.max(o[17], cw * w);
            cocked = Math.max(cocked, cw * w);
        }

        // Off-hand grab held across the finishing hold: blends from its current
        // target to the move's apex and hauls it in between pullHit and releaseStart.
        if (g != null && in.ikSwing && t > g[0] && t < g[3]) {
            // gw rises from closeStart to pullHit and falls from releaseStart to end. haul runs
            // from pullHit across the gap to releaseStart, with the gap floored at 0.05 s so it
            // never divides by zero.
            float gw = PlayerAnim.smooth((t - g[0]) / (g[1] - g[0]))
                    * (1f - PlayerAnim.smooth((t - g[2]) / (g[3] - g[2])));
            float haul = PlayerAnim.smooth((t - g[1]) / Math.max(0.05f, g[2] - g[1]));
            boolean spin = mv == 6;
            float ox = spin ? 1.5f : 2.5f, oy = PlayerAnim.mix(spin ? -2.5f : 0.5f, spin ? -1.0f : 2.0f, haul), oz = PlayerAnim.mix(-11.5f, -7.5f, haul);
            // Moves 18 to 21 replace the apex with their own values, while move 6 only changes the
            // defaults.
            if (mv == 18 || mv == 19) { ox = 0.5f; oy = PlayerAnim.mix(-3.5f, -2.5f, haul); oz = PlayerAnim.mix(-10.5f, -7.0f, haul); }
            else if (mv == 20) { ox = 1.0f; oy = PlayerAnim.mix(-0.5f, 2.5f, haul); oz = PlayerAnim.mix(-11.5f, -10.5f, haul); }
            else if (mv == 21) { ox = 2.0f; oy = PlayerAnim.mix(0.0f, 1.0f, haul); oz = PlayerAnim.mix(-12.0f, -11.0f, haul); }
            // The current off-hand target is read before it is overwritten, so gw blends from
            // whatever earlier code set toward the apex.
            float cx = k[6], cy = k[7], cz = k[8]; // current off-hand target
            CombatPose3.set(k, CombatPose3.O_P, PlayerAnim.mix(cx, ox * sg, gw), PlayerAnim.mix(cy, oy, gw), PlayerAnim.mix(cz, oz, gw));
            CombatPose3.set(k, CombatPose3.O_B, 0, 0, 0);
            o[21] = Math.max(o[21], 0.97f * gw * w);
            // Above 0.2 the off hand belongs to the grab, so two-handed IK is switched off.
            if (gw > 0.2f) in.ikTwoHand = false;
            maxGrab = Math.max(maxGrab, gw * w);
        }
        // Silent moves hand off to silentFlourish and return; only the remaining moves pick an
        // item flourish below.
        if (fl <= 0) return;
        if (bareKill) { silentFlourish(in, o, t, w, last, fl, sg); return; }

        // The flourish begins after the final strike.
        float d = t - (last + 0.30f);
        // d is seconds since the flourish start; each PlayerAnim.k curve repeats its final value
        // at key 1.
        float x, y, z, bx = 0, by = 0, bz = 0;
        if (in.item == 0) {
            // Empty hands: the main hand settles in front, the off hand is posed beside it.
            x = PlayerAnim.k(d, 0,-2.5f, .15f,-1.2f, 1,-1.2f);
            y = PlayerAnim.k(d, 0, 3.0f, .15f, 3.5f, 1, 3.5f);
            z = PlayerAnim.k(d, 0,-6.0f, .15f,-6.5f, 1,-6.5f);
            CombatPose3.set(k, CombatPose3.O_P, 1.0f * sg, 3.5f, -6.2f);
            CombatPose3.set(k, CombatPose3.O_B, 0, 0, 0);
            o[21] = Math.max(o[21], 0.9f * fl * w);
        } else if (in.item == 2) {
            x = PlayerAnim.k(d, 0,-4.0f, .20f,-3.5f, 1,-3.5f);
            y = PlayerAnim.k(d, 0, 2.0f, .20f,-1.5f, 1,-1.5f);
            z = PlayerAnim.k(d, 0,-5.0f, .20f, 1.5f, 1, 1.5f);
            bx = 0.10f; by = PlayerAnim.k(d, 0, 0.20f, .20f,-0.55f, 1,-0.55f); bz = PlayerAnim.k(d, 0,-0.90f, .20f, 0.83f, 1, 0.83f);
        } else if (in.item == 5) {
            x = PlayerAnim.k(d, 0,-4.0f, .18f,-5.0f, 1,-5.0f);
            y = PlayerAnim.k(d, 0, 5.0f, .18f, 6.0f, 1, 6.0f);
            z = PlayerAnim.k(d, 0,-6.0f, .18f,-3.0f, 1,-3.0f);
            by = -1.0f; bz = PlayerAnim.k(d, 0,-0.40f, .18f,-0.05f, 1,-0.05f);
        } else { // whip forward, then gather back up to the shoulder
            x = PlayerAnim.k(d, 0,-5.0f, .08f,-6.0f, .16f,-9.0f, 1,-8.5f);
            y = PlayerAnim.k(d, 0, 3.0f, .08f, 1.0f, .16f, 8.5f, 1, 8.0f);
            z = PlayerAnim.k(d, 0,-6.0f, .08f,-7.0f, .16f,-1.5f, 1,-2.0f);
            bx = PlayerAnim.k(d, 0, 0.10f, .16f, -0.35f, 1, -0.30f);
            by = PlayerAnim.k(d, 0,-0.40f, .16f, 0.80f, 1, 0.85f);
            bz = PlayerAnim.k(d, 0,-0.90f, .16f,-0.45f, 1,-0.40f);
        }
        float cx = k[0], cy = k[1], cz = k[2];
        // Without an active swing, the blend starts from a fixed settle pose instead of k[0..2].
        if (!in.ikSwing) { cx = -3.5f * sg; cy = 6.0f; cz = -5.0f; } // settle pose
        CombatPose3.set(k, CombatPose3.M_P, PlayerAnim.mix(cx, x * sg, fl), PlayerAnim.mix(cy, y, fl), PlayerAnim.mix(cz, z, fl));
        CombatPose3.blade(k, CombatPose3.M_B, bx * sg, by, bz);
        in.ikSwing = true; in.ikTwoHand = false; in.ikGrip = in.item != 0;
        o[17] = Math.max(o[17], fl * w);
        maxFlourish = Math.max(maxFlourish, fl * w);
    }

    /** Choke hold: both hands blend from the grab into the throat, squeeze on each
     *  beat, shake until the kill and twist on it. */
    private static void choke(PlayerAnim.In in, float[] o, float t, float w, float last,
            float[] g, float sg) {
        // Outside closeStart..end nothing is written, so both hands keep whatever targets they
        // had.
        if (g == null || t <= g[0] || t >= g[3]) return;
        float[] k = in.ik;
        // cw eases in from closeStart to pullHit and out from the kill to the end, with that span
        // floored at 0.05 s.
        float cw = PlayerAnim.smooth((t - g[0]) / (g[1] - g[0]))
                * (1f - PlayerAnim.smooth((t - last) / Math.max(0.05f, g[3] - last)));
        float haul = PlayerAnim.smooth((t - g[1]) / Math.max(0.05f, g[2] - g[1]));

        // Squeeze pulses ride every beat before the kill.
        float squeeze = 0f;
        // The loop stops one short of the last beat, so the kill gets the twist instead of a
        // squeeze.
        int[] at = Glory.beats((byte) 22);
        for (int i = 0; i < at.length - 1; i++)
            squeeze = Math.max(squeeze, bump(t - at[i] / 20f, 0.08f, 0.25f));
        // The killing twist: the two hands drive in opposite directions.
        float twist = PlayerAnim.clamp((t - last + 0.04f) / 0.08f, 0f, 1f);
        float shake = t < last ? (float) Math.sin(t * 31f) * 0.35f : 0f; // grip tremor

        // Main hand.
        float mx = PlayerAnim.mix(1.0f, 3.0f, haul);
        float my = PlayerAnim.mix(-2.0f, -1.0f, haul) - 2.5f * twist + shake;
        float mz = PlayerAnim.mix(-10.0f, -8.0f, haul) + 1.2f * squeeze;
        // Off hand, moving against the main hand.
        float fx = 0.5f, fy = PlayerAnim.mix(-3.0f, -3.8f, haul) + 2.5f * twist - shake;
        float fz = PlayerAnim.mix(-10.0f, -8.8f, haul) + 1.0f * squeeze;

        CombatPose3.set(k, CombatPose3.M_P, mx * sg, my, mz);
        CombatPose3.set(k, CombatPose3.M_B, 0, 0, 0);
        CombatPose3.set(k, CombatPose3.O_P, fx * sg, fy, fz);
        CombatPose3.set(k, CombatPose3.O_B, 0, 0, 0);
        in.ikSwing = true; in.ikTwoHand = false; in.ikGrip = false;
        o[17] = Math.max(o[17], 0.97f * cw * w);
        o[21] = Math.max(o[21], 0.97f * cw * w);
        maxChoke = Math.max(maxChoke, cw * w);
        maxGrab = Math.max(maxGrab, cw * w);
    }

    /** Flourish pose of a silent move: the held item settles into a fixed pose per
     *  item type. Empty hands are left alone. */
    private static void silentFlourish(PlayerAnim.In in, float[] o, float t, float w, float last, float fl, float sg) {
        // Empty hands return before any target or flag is touched.
        if (in.item == 0) return;
        float[] k = in.ik;
        float x, y, z, by, bz;
        if (in.item == 2) { x = -5.5f; y = 9.0f; z = -1.0f; by = 1.00f; bz = -0.15f; }
        else if (in.item == 5) { x = -4.5f; y = 8.0f; z = -2.0f; by = 0.45f; bz = -0.90f; }
        else { x = -5.00f; y = 8.5f; z = -2.50f; by = 0.35f; bz = 0.95f; }
        // Uses the same start-from-current-or-settle blend as the item flourish in hands.
        float cx = k[0], cy = k[1], cz = k[2];
        if (!in.ikSwing) { cx = -3.5f * sg; cy = 6.0f; cz = -5.0f; }
        CombatPose3.set(k, CombatPose3.M_P, PlayerAnim.mix(cx, x * sg, fl), PlayerAnim.mix(cy, y, fl), PlayerAnim.mix(cz, z, fl));
        CombatPose3.blade(k, CombatPose3.M_B, 0, by, bz);
        in.ikSwing = true; in.ikTwoHand = false; in.ikGrip = true;
        o[17] = Math.max(o[17], fl * w);
        maxFlourish = Math.max(maxFlourish, fl * w);
    }

    /** First-person: a camera kick on each beat. Gated on hand == main hand so the
     *  off hand is untouched. */
    static void first(PlayerAnim.In in, float[] o) {
        byte mv = in.gloryMove;
        float t = in.gloryT;
        float w = weight(mv, t);
        // Only the main hand's view gets the kick, and only while weight is positive.
        if (w <= 0 || in.left != in.mainLeft) return;
        int[] at = Glory.beats(mv);
        byte[] ks = Glory.kinds(mv);
        float rl = 0;
        for (int i = 0; i < at.length; i++) {
            float d = t - at[i] / 20f;
            // Stomps and kinds 1 and 11 roll the view the other way; other kinds roll it positive,
            // 1.4 times as much on the last beat.
            float b = bump(d, 0.12f, i == at.length - 1 ? 0.30f : 0.18f);
            rl += switch (ks[i]) {
                case -2 -> -2.0f * b;
                case 1, 11 -> -1.2f * b;
                default -> 2.6f * b * (i == at.length - 1 ? 1.4f : 1.0f);
            };
        }
        if (Glory.leaps(mv)) { // the camera dips before the leap lands
            float d = t - at[0] / 20f;
            // The dip grows over 0.15 s and drops away at once at the first beat.
            rl += d < 0 ? -2.5f * PlayerAnim.smooth(t / 0.15f) : 0f;
        }
        // The shake runs only strictly between the pull and the last beat.
        if (mv == 22 && t > Glory.pull(mv) / 20f && t < at[at.length - 1] / 20f)
            rl += (float) Math.sin(t * 40) * 0.6f; // the view shakes while the choke is held
        o[6] += rl * w;
    }
}
