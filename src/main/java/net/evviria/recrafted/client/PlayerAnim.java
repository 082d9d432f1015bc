/*
 * Builds per-frame procedural animation offsets for a player model from one sampled `In` state.
 * `third` zeroes a third-person overlay array and fills it. It first writes locomotion, airtime
 * and landing terms, then bow, swing, draw and carry layers. It then calls other animators in a
 * fixed order, with later stages overriding or adding to earlier ones. `apply` adds or blends that
 * overlay into a pose array of six floats per body part. `first` fills a separate first-person
 * hand and camera overlay and mirrors it at the end for the left hand. Every keyframed clip goes
 * through `k`, a monotone cubic Hermite curve, and swing clips first have their time retimed by
 * `snap`.
 */
package net.evviria.recrafted.client;

import java.util.Arrays;

/**
 * Procedural player animation: swing clips, the first-person hand, locomotion,
 * airtime, archery and item draws.  {@link In} carries the sampled state in;
 * {@link #third} and {@link #first} write overlay channels, and {@link #apply}
 * blends the third-person overlay into the model pose.
 */
public final class PlayerAnim {
    /**
     * Holds only static members and constants, so it is never instantiated.
     */
    private PlayerAnim() {}

    // ==== swing clips (held-item hand acts) ====
    public static final byte FIST = 0, SWORD = 1, AXE = 2, TOOL = 3, BOW = 4, SPEAR = 5, ITEM = 6, CROSSBOW = 7;

    /** Coarse hand class of a held item. */
    public static final byte H_FIST = 0, H_SWORD = 1, H_AXE = 2, H_PICK = 3, H_SHOVEL = 4, H_HOE = 5,
            H_BOW = 6, H_CROSSBOW = 7, H_SPEAR = 8, H_BLOCK = 9, H_TORCH = 10, H_FOOD = 11, H_POTION = 12,
            H_SHIELD = 13, H_ROD = 14, H_THROW = 15, H_MAP = 16, H_TOTEM = 17,
            H_INSTRUMENT = 18, H_OTHER = 19;

    /** Swing kinds. */
    public static final byte
            SW_NONE = -1, SW_SLASH = 0, SW_BACK = 1, SW_CHOP = 2, SW_JAB = 3, SW_USE = 4,
            SW_THRUST = 5, SW_DIG = 6, SW_THROW = 7, SW_CAST = 8, SW_HOOK = 9;

    /** Clip length in seconds, indexed by swing kind. */
    private static final float[] LEN = {0.40f, 0.40f, 0.46f, 0.26f, 0.24f, 0.32f, 0.26f, 0.40f, 0.46f, 0.30f};

    /**
     * Item-draw clip length in seconds. Every curve in `draw1` and `draw3` puts its last key at
     * this time with value 0, so past it they add nothing.
     */
    public static final float DRAW_LEN = 0.45f;

    // ---- Third-person overlay slots ----------------------------------------------------
    public static final int HEAD_X = 0, HEAD_Y = 1, BODY_X = 2, TWIST = 3;
    /**
     * Each arm's X, Y and Z slots are consecutive, so `bow3`, `draw3` and `offCarry3` pick the X
     * slot of an arm and reach Y and Z as +1 and +2.
     */
    public static final int RA_X = 4, RA_Y = 5, RA_Z = 6, LA_X = 7, LA_Y = 8, LA_Z = 9;
    public static final int RL_X = 10, RL_Z = 11, LL_X = 12, LL_Z = 13;
    public static final int ROOT_PITCH = 14, ROOT_ROLL = 15, ROOT_Y = 16;
    /**
     * `SW_X`..`SW_Z` hold absolute swing-arm angles that `apply` blends toward by `SW_W`; they are
     * not added to the pose.
     */
    public static final int SW_W = 17, SW_X = 18, SW_Y = 19, SW_Z = 20;
    /** Off-hand arm overlay. */
    public static final int OFF_W = 21, OFF_X = 22, OFF_Y = 23, OFF_Z = 24;
    /**
     * `apply` reads an 18-float block from `MV` onward: head deltas at +0..+2, body angles at
     * +3..+5, arms at +6..+11 and legs at +12..+17. The block ends at 30 + 17 = 47, the last slot
     * that fits in `N3`.
     */
    public static final int ROOT_YAW = 25, ROOT_X = 26, ROOT_Z = 27, PIVOT = 28, MV_W = 29, MV = 30;
    /**
     * Overlay array size for `third`; `MV`'s block is what needs slots up to 47, beyond the named
     * slots that end at 30.
     */
    public static final int N3 = 48;

    // ---- First-person overlay slots ----------------------------------------------------
    public static final int FP_X = 0, FP_Y = 1, FP_Z = 2, FP_RX = 3, FP_RY = 4, FP_RZ = 5,
            CAM_PITCH = 6, CAM_ROLL = 7, FP_SWING = 8, FOV = 9;
    public static final int LEG_W = 10, LEG_P = 11, LEG_YAW = 12, LEG_X = 13, LEG_ROLL = 14;
    public static final int MV_CP = 15, MV_CR = 16, LEG_DROP = 17;
    public static final int GH_W = 18, GH_X = 19, GH_Y = 20, GH_Z = 21, GH_T = 22;
    /**
     * First-person overlay size: one past `GH_T`, so 23 slots.
     */
    public static final int N1 = 23;

    // ---- Model pose layout: six floats per part ----------------------------------------
    public static final int P_HEAD = 0, P_BODY = 6, P_RARM = 12, P_LARM = 18, P_RLEG = 24, P_LLEG = 30;
    /**
     * Six parts times six floats. `apply` blends angles into each part's first three floats and
     * writes the arms' offsets into floats 3 and 5.
     */
    public static final int NP = 36;

    /**
     * Returns 0 for `SW_NONE` (-1) or any kind past the ten `LEN` entries, so callers get a
     * zero-length clip rather than an index error.
     */
    public static float swingLen(byte kind) {
        return kind >= 0 && kind < LEN.length ? LEN[kind] : 0;
    }

    /** Whether this clip-local time is inside the blade trail window. */
    public static boolean trailOn(byte kind, float t) {
        // The windows are tested in retimed time, not raw time. For a slash, the trail is on while
        // the snapped clock is between 0.09 and 0.27, which covers the fast sweep out of the
        // linger.
        t = snap(kind, t);
        return switch (kind) {
            case SW_SLASH, SW_BACK -> t > 0.09f && t < 0.27f;
            case SW_CHOP -> t > 0.15f && t < 0.31f;
            case SW_THRUST -> t > 0.05f && t < 0.16f;
            default -> false;
        };
    }

    /** Clip-local time of the strike frame. */
    public static float contactT(byte kind) {
        // Kinds without their own case (`SW_USE`, `SW_THROW`, `SW_CAST`) share 0.09 s.
        return switch (kind) {
            case SW_SLASH, SW_BACK -> 0.15f;
            case SW_CHOP -> 0.215f;
            case SW_JAB -> 0.10f;
            case SW_THRUST -> 0.110f;
            case SW_DIG -> 0.145f;
            case SW_HOOK -> 0.130f;
            default -> 0.090f;
        };
    }


    // ================================================================================
    // Public API
    // ================================================================================

    /** Retimes a clip so it lingers before the strike and rushes through to contact. */
    public static float snap(byte kind, float t) {
        // Only slash, back, chop, jab, thrust and hook are retimed; every other kind returns `t`
        // unchanged.
        final float hold, contact;
        switch (kind) {
            case SW_SLASH, SW_BACK -> { hold = 0.10f; contact = 0.19f; }
            case SW_CHOP    -> { hold = 0.15f; contact = 0.24f; }
            case SW_JAB     -> { hold = 0.05f; contact = 0.10f; }
            case SW_THRUST  -> { hold = 0.05f; contact = 0.11f; }
            case SW_HOOK    -> { hold = 0.06f; contact = 0.13f; }
            default -> { return t; }
        }
        // `q` sets the width of the linger around `hold`, capped at 0.035 s. For a slash, (0.19 -
        // 0.10) * 0.4 = 0.036, so it is capped to 0.035.
        float len = swingLen(kind), q = Math.min(0.035f, (contact - hold) * 0.4f);
        // Times at or before 0 and at or past the clip end pass through unchanged, so inactive
        // (-1) and finished clocks keep their meaning.
        if (t <= 0 || t >= len) return t;
        // Slash trace: the keys are (0,0), (0.086,0.097), (0.121,0.104), (0.1675,0.185) and
        // (0.40,0.40). Real time 0.086..0.121 advances the clip clock only 0.097..0.104, which is
        // the linger. The next 0.0465 s then covers 0.104..0.185, which is the rush into contact.
        // Both times and values rise at every key, so `k` keeps the result monotone, and `unsnap`
        // depends on that.
        return k(t, 0, 0, hold - q * 0.4f, hold - 0.003f, hold + q * 0.6f, hold + 0.004f,
                contact - (contact - hold) * 0.25f, contact - 0.005f, len, len);
    }

    /** Inverse of {@link #snap}: the clip-local time at which the snapped curve is {@code v}. */
    public static float unsnap(byte kind, float v) {
        // Bisects over the whole raw clip. A kind with zero length, such as `SW_NONE`, therefore
        // returns 0.
        float lo = 0, hi = swingLen(kind);
        // Eighteen halvings shrink a 0.40 s clip to an interval of about 1.5 microseconds. A `v`
        // outside the curve's range converges to 0 or to the clip end.
        for (int i = 0; i < 18; i++) {
            float m = 0.5f * (lo + hi);
            if (snap(kind, m) < v) lo = m; else hi = m;
        }
        return 0.5f * (lo + hi);
    }

    /** Items with an edge at the hand. */
    public static boolean bladed(byte item) { return item == SWORD || item == AXE || item == SPEAR; }


    // ================================================================================
    // State handed in by the renderer
    // ================================================================================

    /** Animation inputs sampled by the renderer. */
    public static final class In {
        // locomotion
        public float limbSwing, limbAmount, age;
        /**
         * Sprint weight; `third` and `first` use it as a 0..1 multiplier, and it cross-fades
         * walking sway into jogging sway.
         */
        public float sprint;
        // momentum
        public float air;
        /**
         * Vertical speed, negative when falling. Both views turn it into a fall weight as `-vy *
         * 2.2` before clamping.
         */
        public float vy;
        /**
         * Landing weight; it drives the root drop, the forward pitch and the camera dip.
         */
        public float land;
        /**
         * Clamped to -1..1 in first person; in third person it is scaled by 7 into a root roll
         * capped at 7.
         */
        public float strafe;
        /**
         * Scaled by 40 and clamped to -4..6 into root pitch; its sign flips once the backing
         * weight passes 0.5.
         */
        public float accel;
        /**
         * Clamped to ±25 in first person before it shifts and rolls the hand.
         */
        public float turnYaw;
        public float turnPitch;
        /**
         * Backing-up weight; its pitch and head effect fade out as sprint rises.
         */
        public float back;
        // one-shot timelines; -1 means inactive
        public float swingT = -1, drawT = -1, recoil;
        // impact
        public float hitT = -1, hitPow;
        public float pull;              // bow draw 0..1
        // crossbow
        public float loadedT = -1;
        /**
         * Above 0.01, either value keeps `offCarry3` from posing the off hand.
         */
        public float xbAim, xbLoad;
        public float xbShotT = -1;
        public boolean xbLeft;
        public byte xbVanilla;
        /**
         * In `swing3`, `loopIn` skips the fade-in ramp and `loopOut` skips the fade-out, so
         * chained clips keep full weight across the join.
         */
        public boolean loopIn, loopOut;
        // swing
        public byte swingKind = -1, item = 0;
        /**
         * `left` chooses which arm swings and mirrors the first-person overlay. `busyArms` cancels
         * the sprint arm pump, the first-person other hand, item draws and the off-hand carry.
         */
        public boolean left, sneak, busyArms;
        // movement arrangements, see MoveAnim; -1 is none
        public byte moveKind = -1;
        public byte moveDir;
        /**
         * Either a set `moveKind` (0 or more) or a busy arm stops the third-person item draw and
         * the off-hand carry.
         */
        public float moveT = -1;
        /**
         * Multiplies root pitch, roll and height in `third`, but only what has built up before the
         * parkour, move, immersion and emote stages.
         */
        public float intensity = 1;
        // damage and death
        public float hurt, hurtSide, death;
        // climbing, use, riding, gliding
        public float climb, climbPhase;
        /**
         * Any nonzero value stops the off-hand carry pose.
         */
        public byte use;
        public float useT;
        public boolean useLeft;
        public byte ride;
        public float rideSpeed, ridePhase;
        public float glide;
        // motor state
        public float fatigue, idleT, nervous;
        /**
         * Added straight onto the first-person hand after `MoveAnim` and before `CrossbowAnim` and
         * the left-hand mirror.
         */
        public float lagX, lagY, lagZ, lagRX, lagRZ;
        // items
        public byte held = 0, offHeld = 0;
        /**
         * Chooses which arm `bow3`, `draw3` and `offCarry3` treat as the main arm. The
         * first-person draw and idle layers run only when it matches `left`.
         */
        public boolean mainLeft;
        public int seed;
        public float idleHold;
        public float idleFade;
        /** Age of the current item draw; -1 when none. */
        public float drawItemT = -1;
        /** False to skip the idle scene layer. */
        public boolean scenes = true;
        // body state the elytra model reads: water, swim, crawl, paraglide and sneak weights, the
        // sprint-stop pulse, speed (blocks/tick), view pitch (degrees) and a rocket boost while gliding
        public float water, swim, crawl, paraglide, sneakW, sprintStop, airSpeed, pitch, glideBoost;
        // emotes (EmoteAnim) and sitting (SitAnim); emote -1 is none
        public int emote = -1;
        public float emoteT, emoteW, emoteFace;
        public int sitPose, sitPosePrev;
        public float sitSwitchT = 1, sitSeatY, sitStepX, sitStepZ;
        /** Idle scene of an item inspect; -1 when none. */
        public int inspectScene = -1;
        // parkour (ParkourAnim): weights 0..1 of the wall run, hang, dive and aerial aim; the run's
        // wall side (-1 left, 1 right); climb-up progress 0..1; shimmy -1..1; beam balance weight;
        // riding look, degrees from the body yaw to the head yaw
        public float wallRun, wallRunSide = 1, hang, hangClimb, hangShimmy, dive, airFocus, balance, rideLook;
        // executions (FinisherAnim) and glory moves (GloryAnim): style or move (0 none), clock in
        // seconds (-1 none), the published execution weight and the first-person ready weight
        public byte execStyle, gloryMove;
        public float execT = -1, gloryT = -1, execW, execReady;
        // combat IK targets (CombatPose3: main hand point, main blade, off hand point, off blade) and flags
        public final float[] ik = new float[12];
        public boolean ikEnabled, ikSwing, ikGrip, ikTwoHand, bendArms, reverseGrip, mainBendLeft;
        // weapon stance (CombatPose3): swing variant, stance and grip codes, guard weights, elbow bend
        public byte swingVariant, stance, grip;
        public float halfSword, bladeStance, weaponGuard, boxStance, boxingGuard, mainBend, mainBendW;
        // squash and stretch: overall weight and the swing's stretch
        public float cartoon, swingStretch;
        // rummage (RummageState.fill): weight, pack, clocks in seconds (-1 none), opening kind and lit furnace
        public float rummage, rumPack, rumPackT, rumPackClose, rummageT = -1, rummageClose = -1, rumLit, rumYaw;
        public byte rumKind;
        public boolean rumFp;
        // the opening in body space: centre, along axis and half-length, depth axis and half-depth, normal, lid hinge
        public float rumX, rumY, rumZ, rumAX, rumAY, rumAZ, rumHA, rumDX, rumDY, rumDZ, rumHD, rumNX, rumNY, rumNZ;
        public float rumLX, rumLZ, rumLid;
        // the body's step toward the box and its stride
        public float rumStepX, rumStepZ, rumStride, rumStrideW;
        // the running grab (kind 0 none, clock -1 none) and its spot on the opening; the focused slot
        public byte grab;
        public float grabT = -1, grabU, grabV, grabD;
        public boolean grabLeft;
        public float focusU, focusV, focusD, focusW;
        // the held item's hand and weight, and each hand resting
        public float holdW, restR, restL;
        public boolean holdLeft;
        // immersion (ImmersionState.fill): turn in place, skid (clock -1 none), limp, foot on a step, wall
        // climb, wetness and shake (clock -1 none), and the block reach (kind -1 none, clock in seconds)
        public float turnStep, turnPhase, turnDir, skidT = -1, skidSide, limp, footSink, footLiftR, footLiftL;
        public float wallClimb, wallClimbPhase, wallClimbSide, wet, shakeT = -1;
        public byte interact = -1;
        public float interactT = -1, interactYaw, interactPitch;
        public boolean interactLeft;
        // live rig (LiveRig.fill): bent limbs, ground rows under each foot (BodyIK.GROUND_N), pelvis, slope,
        // inertia springs, a hand braced on a wall (model px) and the corridor weight
        public boolean bendLegs, braceLeft;
        public float groundW, pelvisDrop, stepLag, slopePitch, slopeRoll;
        /**
         * Seven rows per foot, fixed at construction; any other row count needs both arrays
         * resized together.
         */
        public final float[] groundR = new float[7], groundL = new float[7];
        public float rigTwist, rigPitch, rigRoll, rigHead, rigArms, brace, braceX, braceY, braceZ, corridor;
        // body IK (BodyIK): wall slide, throw charge and shaft brace weights, knee deltas, planted swing feet,
        // the support hand's grip on the main weapon and its point (model px), written back by BodyIK
        public float wallSlide, throwCharge, shaftBrace, idleKneeR, idleKneeL, swingKneeR, swingKneeL, swingPlantR, swingPlantL;
        public float gripW, gripAlong, gripX, gripY, gripZ;
        public boolean gripLeft;
        // IK gait (GaitAnim): on, speed, heading and phase (rad), arm swing; written back: weight, knee bends,
        // pelvis drop and squash
        public boolean gait;
        public float gaitV, gaitDir, gaitPhase, gaitArms, gaitW, gaitBendR, gaitBendL, gaitDrop, gaitSquash;
        // squash and stretch (CartoonAnim): the rebound after a landing
        public float landRebound;
        // hand poses (TactileAnim): map held in both hands, glance at the hand, the free hand pulls a cork
        public float mapHold, glance;
        public boolean offFreeForCork;
    }


    // ================================================================================
    // Procedural third-person body
    // ================================================================================

    public static void third(In s, float[] o) {
        // The overlay is cleared first, so every term below either adds to a fresh zero or sets a
        // slot outright. Anything the caller left in `o` is lost.
        Arrays.fill(o, 0f);
        // `phase` is the stride angle. Its sine and cosine drive opposite left and right motions,
        // and `|sin|` peaks twice per cycle to give one bob per step.
        float phase = s.limbSwing * 0.6662f;
        // Limb amount is capped at 1, so fast running cannot exaggerate the gait beyond a full
        // stride.
        float A     = Math.min(1f, s.limbAmount);
        float sp    = s.sprint;
        // Gait amplitude: a full walk (A = 1, sp = 0) gives 0.35, and a full sprint gives 1.35.
        float gaitA = A * (0.35f + sp);
        float sw    = (float) Math.sin(phase);
        float cs    = (float) Math.cos(phase);
        // Backing weight that fades as sprint rises.
        float bk    = s.back * (1f - sp);

        // ---- root lean, bob and stride twist ----
        o[ROOT_PITCH] = (2.5f - 4.3f * bk) * A + 8.5f * sp * A + clamp(s.accel * 40.0f, -4f, 6f) * (1f - 2f * bk);
        o[ROOT_ROLL] = clamp(s.strafe * 7.0f, -7f, 7f);
        // `|sw| - 0.55` runs from -0.55 to 0.45. The hips therefore dip slightly more than they
        // rise, scaled by gait amplitude.
        o[ROOT_Y] = (Math.abs(sw) - 0.55f) * 0.07f * gaitA;
        o[TWIST] = sw * 0.16f * gaitA;
        // The head turns 80% against the torso twist so the gaze stays near forward.
        o[HEAD_Y] = -o[TWIST] * 0.8f;
        o[HEAD_X] = 0.06f * sp * A - 0.05f * bk * A;

        // ---- sprint arm pump; busy or drawing arms stay put ----
        float w = !s.busyArms && !(s.drawT >= 0) ? 1f : 0f;
        // Opposite cosine signs keep the two arms swinging out of phase.
        o[RA_X] = -cs * 0.22f * A * sp * w;
        o[LA_X] = cs * 0.22f * A * sp * w;
        o[RA_Z] = 0.12f * sp * A * w;
        o[LA_Z] = -0.12f * sp * A * w;
        // Sneaking damps only the pitch and bob built so far; the airtime and landing terms below
        // are added after this and are not damped.
        if (s.sneak) { o[ROOT_PITCH] *= 0.3f; o[ROOT_Y] *= 0.4f; }
        // Both legs bend by the same amount while sprinting, on top of the gait the caller
        // supplies.
        o[RL_X] = -0.12f * sp * A;
        o[LL_X] = -0.12f * sp * A;

        // ---- idle breathing ----
        float idle = 1f - A;
        // Breathing at rate 0.07 per age unit repeats about every 2π / 0.07 ≈ 90 age units.
        float br = (float) Math.sin(s.age * 0.07f);
        o[BODY_X] = br * 0.015f * idle;
        o[RA_Z] += br * 0.02f * idle;
        o[LA_Z] -= br * 0.02f * idle;

        // ---- airtime ----
        float a    = s.air;
        // Falling weight from 0 to 1: vy = -0.2 gives 0.44, any vy at or below about -0.455 gives
        // 1, and rising gives 0.
        float fall = clamp(-s.vy * 2.2f, 0f, 1f);
        // The legs tuck unevenly, so the right leg lifts more than twice as far as the left.
        o[RL_X] += -0.55f * a;
        o[LL_X] += 0.22f * a;
        o[RL_Z] += 0.06f * a;
        o[LL_Z] -= 0.06f * a;
        // The arms spread wider as the fall weight grows, from 0.28 up to 0.53 at full airtime.
        o[RA_Z] += (0.28f + 0.25f * fall) * a;
        o[LA_Z] -= (0.28f + 0.25f * fall) * a;
        o[RA_X] += -0.35f * fall * a;
        o[LA_X] += -0.25f * fall * a;
        // The body tips back while rising or hanging; the term falls to zero at full fall weight.
        o[ROOT_PITCH] += -3.0f * a * (1f - fall);

        // ---- landing squash ----
        float wL = s.land;
        o[ROOT_Y] -= 0.13f * wL;
        o[ROOT_PITCH] += 9.0f * wL;
        o[RA_Z] += 0.25f * wL;
        o[LA_Z] -= 0.25f * wL;
        o[RA_X] += -0.3f * wL;
        o[LA_X] += -0.3f * wL;

        // Bow layers add on top of locomotion, and `swing3` later runs over them.
        if (s.drawT >= 0) bow3(s, o);
        // Called on every frame; `CrossbowAnim` sees the slots written so far.
        CrossbowAnim.third(s, o);
        if (s.recoil > 0) {
            float r = s.recoil;
            o[RA_X] += 0.35f * r;
            o[LA_X] += 0.5f * r;
            o[ROOT_PITCH] -= 4f * r;
            o[TWIST] += 0.1f * r;
        }

        // A swing needs both a kind and a running clock; either one alone does nothing.
        if (s.swingKind != SW_NONE && s.swingT >= 0) swing3(s, o);
        // An execution or glory move takes the arms and body over the swing.
        FinisherAnim.third(s, o);
        GloryAnim.third(s, o);
        // Forced to zero after the finisher and glory layers and before `Extra`, so anything
        // written to it earlier in this pass is dropped.
        o[PIVOT] = 0f;
        Extra.third(s, o);
        // Runs after `Extra`, so the carry pose adds to whatever arm angles exist at this point.
        offCarry3(s, o);
        if (s.drawItemT >= 0) draw3(s, o);

        if (s.scenes) IdleAnim.third(s, o);

        // Only root pitch, roll and height are scaled, and only what has built up by now. The
        // stages below write unscaled values.
        o[ROOT_PITCH] *= s.intensity;
        o[ROOT_ROLL] *= s.intensity;
        o[ROOT_Y] *= s.intensity;
        // Parkour poses, like moves, come unscaled; the two never run at once.
        ParkourAnim.root(s, o);
        MoveAnim.third(s, o);
        // Immersion beats, then the body IK root (slope, pelvis, sway), which yields to the move weight.
        ImmersionAnim.root(s, o);
        // Emotes and sits pose the whole body last and unscaled, so a seat height lands as set.
        EmoteAnim.root(s, o);
    }

    /**
     * Whether swings use CombatPose3's alternative set. Nothing in this build selects that set
     * (no option or state names it), so the standard set plays.
     */
    static boolean zelda(In s) {
        return false;
    }

    /**
     * Writes the swing arm's absolute target, the off-arm target and the weight of each. It also
     * adds body twist, head counter-turn and root pitch for the current clip, then an impact
     * shudder.
     */
    private static void swing3(In s, float[] o) {
        // Keys are laid out in snapped time, so the hold and contact key times line up with
        // `snap`'s linger and contact points.
        float t = snap(s.swingKind, s.swingT), len = swingLen(s.swingKind);
        // Fades in over the first 0.04 s of snapped time: at t = 0.02, smooth(0.5) = 0.5. At t = 0
        // the ramp is 0 unless `loopIn` is set.
        float ramp = s.loopIn ? 1f : smooth(t / 0.04f);
        // Fades out over the last 0.11 s. For a slash (length 0.40) the fade starts at 0.29 and is
        // 0.5 at 0.345.
        float fade = s.loopOut ? 1f : 1f - smooth((t - (len - 0.11f)) / 0.11f);
        float w = ramp * fade;
        // Leaves before writing any slot, so `SW_W` and `OFF_W` keep their zero and `apply` skips
        // the arm blend.
        if (w <= 0) return;

        float pitch = 0;
        float armX = 0, armY = 0, armZ = 0, twist = 0;
        float offX = 0, offY = 0, offZ = 0, offW = 0;
        switch (s.swingKind) {
            case SW_SLASH -> {
                // The arm is raised furthest (-2.75) at 0.10, the hold key, then sweeps to -1.45
                // at 0.19, the contact key.
                armX = k(t, 0, -0.6f, 0.10f, -2.75f, 0.19f, -1.45f, 0.27f, -1.0f, 0.40f, -0.6f);
                armY = k(t, 0, 0, 0.10f, 0.55f, 0.19f, -0.65f, 0.27f, -1.0f, 0.40f, -0.4f);
                armZ = k(t, 0, 0, 0.10f, 0.55f, 0.19f, 1.05f, 0.27f, 1.20f, 0.40f, 0f);
                twist = k(t, 0, 0, 0.10f, 0.42f, 0.19f, -0.48f, 0.27f, -0.58f, 0.40f, 0f);
                pitch = k(t, 0, 0, 0.10f, -2.0f, 0.19f, 6f, 0.30f, 3f, 0.40f, 0f);
                offX = k(t, 0, 0, 0.10f, -0.35f, 0.19f, -0.15f, 0.40f, 0f);
                offZ = k(t, 0, 0, 0.10f, -0.35f, 0.19f, -0.55f, 0.40f, 0f);
                // The off arm follows the slash at 80% weight; the final weight is also multiplied
                // by the clip ramp below.
                offW = 0.8f;
            }
            case SW_BACK  -> {
                armX = k(t, 0, -0.6f, 0.10f, -0.85f, 0.19f, -2.20f, 0.27f, -2.45f, 0.40f, -0.6f);
                armY = k(t, 0, 0, 0.10f, -1.05f, 0.19f, 0.55f, 0.27f, 0.80f, 0.40f, 0f);
                armZ = k(t, 0, 0, 0.10f, -0.25f, 0.19f, 0.40f, 0.27f, 0.50f, 0.40f, 0f);
                twist = k(t, 0, 0, 0.10f, -0.50f, 0.19f, 0.38f, 0.27f, 0.48f, 0.40f, 0f);
                pitch = k(t, 0, 0, 0.10f, 4.0f, 0.19f, -2f, 0.40f, 0f);
                offX = k(t, 0, 0, 0.10f, -0.20f, 0.19f, -0.45f, 0.40f, 0f);
                offZ = k(t, 0, 0, 0.10f, -0.40f, 0.19f, -0.20f, 0.40f, 0f);
                offW = 0.8f;
            }
            case SW_CHOP  -> {
                // An axe chop raises the off arm almost as high as the main arm with full weight,
                // so both hands appear on the haft.
                boolean axe = s.item == AXE;   // axes swing two-handed
                armX = k(t, 0, -0.6f, 0.15f, -3.05f, 0.24f, -0.35f, 0.31f, -0.25f, 0.46f, -0.6f);
                armY = k(t, 0, 0, 0.15f, 0.12f, 0.24f, -0.18f, 0.46f, 0f);
                armZ = k(t, 0, 0, 0.15f, 0.22f, 0.24f, -0.05f, 0.46f, 0f);
                twist = k(t, 0, 0, 0.15f, 0.18f, 0.24f, -0.20f, 0.46f, 0f);
                pitch = k(t, 0, 0, 0.15f, -6f, 0.24f, 14f, 0.32f, 11f, 0.46f, 0f);
                if (axe) {
                    offX = k(t, 0, -0.4f, 0.15f, -2.95f, 0.24f, -0.45f, 0.46f, -0.4f);
                    offY = k(t, 0, 0, 0.15f, -0.45f, 0.24f, -0.55f, 0.46f, 0f);
                    offZ = k(t, 0, 0, 0.15f, -0.15f, 0.46f, 0f);
                    offW = 1f;
                } else {
                    offX = k(t, 0, 0, 0.15f, -0.60f, 0.24f, 0.25f, 0.46f, 0f);
                    offZ = k(t, 0, 0, 0.15f, -0.45f, 0.24f, -0.30f, 0.46f, 0f);
                    offW = 0.9f;
                }
            }
            case SW_JAB   -> {
                armX = k(t, 0, -0.3f, 0.05f, -0.15f, 0.10f, -1.62f, 0.16f, -1.50f, 0.26f, -0.4f);
                armY = k(t, 0, 0, 0.05f, 0.15f, 0.10f, -0.12f, 0.26f, 0f);
                armZ = k(t, 0, 0, 0.10f, 0.05f, 0.26f, 0f);
                twist = k(t, 0, 0, 0.05f, 0.20f, 0.10f, -0.42f, 0.16f, -0.38f, 0.26f, 0f);
                pitch = k(t, 0, 0, 0.10f, 4.0f, 0.26f, 0f);
                offX = k(t, 0, 0, 0.10f, -0.55f, 0.26f, 0f);
                offW = 0.6f;
            }
            // No off-arm keys, so `offW` stays 0 and `apply` leaves the off arm alone during a
            // thrust.
            case SW_THRUST-> {
                armX = k(t, 0, -0.8f, 0.05f, -1.25f, 0.11f, -1.6f, 0.20f, -1.55f, 0.32f, -0.8f);
                armY = k(t, 0, 0, 0.05f, 0.3f, 0.11f, -0.05f, 0.32f, 0f);
                armZ = k(t, 0, 0, 0.32f, 0f);
                twist = k(t, 0, 0, 0.05f, 0.4f, 0.11f, -0.35f, 0.32f, 0f);
                pitch = k(t, 0, 0, 0.05f, -3f, 0.11f, 9f, 0.32f, 0f);
            }
            case SW_DIG   -> {
                // Dig clips switch on the coarse hand class (`held`), not the swing item code.
                switch (s.held) {
                    case H_AXE -> {
                        armX = k(t, 0, -0.7f, 0.09f, -2.25f, 0.145f, -1.20f, 0.17f, -1.15f, 0.26f, -0.7f);
                        armY = k(t, 0, 0, 0.09f, 0.45f, 0.145f, -0.35f, 0.17f, -0.38f, 0.26f, 0f);
                        armZ = k(t, 0, 0, 0.09f, 0.35f, 0.145f, 0.10f, 0.26f, 0f);
                        twist = k(t, 0, 0, 0.09f, 0.32f, 0.145f, -0.26f, 0.17f, -0.28f, 0.26f, 0f);
                        pitch = k(t, 0, 0, 0.09f, -2f, 0.145f, 5f, 0.17f, 4.5f, 0.26f, 0f);
                        offX = k(t, 0, -0.4f, 0.09f, -2.0f, 0.145f, -1.15f, 0.26f, -0.4f);
                        offY = k(t, 0, 0, 0.09f, 0.2f, 0.145f, -0.55f, 0.26f, 0f);
                        offZ = k(t, 0, 0, 0.09f, 0.15f, 0.145f, -0.1f, 0.26f, 0f);
                        // Here the off-arm weight is itself keyed: it rises to 0.85 through
                        // contact and falls back to 0.4 at the end.
                        offW = k(t, 0, 0.4f, 0.06f, 0.85f, 0.20f, 0.85f, 0.26f, 0.4f);
                    }
                    case H_PICK -> {
                        armX = k(t, 0, -0.7f, 0.09f, -2.45f, 0.145f, -0.85f, 0.17f, -0.80f, 0.26f, -0.7f);
                        armY = k(t, 0, 0, 0.09f, 0.12f, 0.145f, -0.1f, 0.26f, 0f);
                        armZ = 0f;
                        twist = k(t, 0, 0, 0.09f, 0.15f, 0.145f, -0.18f, 0.26f, 0f);
                        pitch = k(t, 0, 0, 0.09f, -2.0f, 0.145f, 6f, 0.17f, 5.5f, 0.26f, 0f);
                        offX = k(t, 0, 0, 0.09f, -0.5f, 0.145f, -0.2f, 0.26f, 0f);
                        offW = 0.5f;
                    }
                    case H_SHOVEL -> {
                        armX = k(t, 0, -0.7f, 0.08f, -0.15f, 0.145f, -0.75f, 0.17f, -0.72f, 0.26f, -0.7f);
                        armY = k(t, 0, 0, 0.08f, 0.25f, 0.145f, 0.05f, 0.26f, 0f);
                        armZ = 0f;
                        twist = k(t, 0, 0, 0.08f, 0.22f, 0.145f, -0.12f, 0.26f, 0f);
                        pitch = k(t, 0, 0, 0.08f, -1f, 0.145f, 9f, 0.17f, 8.5f, 0.26f, 0f);
                        offX = k(t, 0, 0, 0.08f, -0.45f, 0.145f, -0.85f, 0.26f, 0f);
                        offY = k(t, 0, 0, 0.145f, 0.3f, 0.26f, 0f);
                        offW = 0.7f;
                    }
                    case H_HOE -> {
                        armX = k(t, 0, -0.7f, 0.08f, -1.55f, 0.17f, -0.6f, 0.26f, -0.7f);
                        armY = k(t, 0, 0, 0.08f, -0.1f, 0.17f, 0.05f, 0.26f, 0f);
                        armZ = 0f;
                        twist = k(t, 0, 0, 0.08f, -0.15f, 0.17f, 0.15f, 0.26f, 0f);
                        // The hoe keeps `offW` at 0, so only the main arm moves.
                        pitch = k(t, 0, 0, 0.08f, 7f, 0.17f, 2f, 0.26f, 0f);
                    }
                    default -> {
                        armX = k(t, 0, -0.7f, 0.08f, -1.85f, 0.15f, -0.75f, 0.26f, -0.7f);
                        armY = k(t, 0, 0, 0.08f, 0.1f, 0.15f, -0.15f, 0.26f, 0f);
                        armZ = 0f;
                        twist = k(t, 0, 0, 0.08f, 0.12f, 0.15f, -0.15f, 0.26f, 0f);
                        pitch = k(t, 0, 0, 0.15f, 3f, 0.26f, 0f);
                    }
                }
            }
            case SW_THROW -> {
                armX = k(t, 0, -0.6f, 0.14f, -2.85f, 0.22f, -1.35f, 0.30f, -0.9f, 0.40f, -0.6f);
                armY = k(t, 0, 0, 0.14f, 0.35f, 0.22f, -0.25f, 0.40f, 0f);
                armZ = k(t, 0, 0, 0.14f, 0.30f, 0.22f, 0f);
                twist = k(t, 0, 0, 0.14f, 0.40f, 0.22f, -0.42f, 0.30f, -0.35f, 0.40f, 0f);
                pitch = k(t, 0, 0, 0.14f, -3f, 0.22f, 7f, 0.40f, 0f);
                offX = k(t, 0, 0, 0.14f, -1.35f, 0.22f, -0.4f, 0.40f, 0f);
                offY = k(t, 0, 0, 0.14f, 0.25f, 0.40f, 0f);
                offW = 0.85f;
            }
            case SW_CAST  -> {
                armX = k(t, 0, -0.6f, 0.16f, -2.45f, 0.25f, -1.05f, 0.34f, -1.20f, 0.46f, -0.6f);
                armY = k(t, 0, 0, 0.16f, 0.15f, 0.25f, -0.1f, 0.46f, 0f);
                armZ = 0f;
                twist = k(t, 0, 0, 0.16f, 0.25f, 0.25f, -0.2f, 0.46f, 0f);
                pitch = k(t, 0, 0, 0.16f, -2f, 0.25f, 4f, 0.46f, 0f);
            }
            case SW_HOOK  -> {
                armX = k(t, 0, -0.4f, 0.06f, -1.15f, 0.13f, -1.45f, 0.20f, -1.40f, 0.30f, -0.4f);
                armY = k(t, 0, 0, 0.06f, 0.65f, 0.13f, -0.75f, 0.20f, -0.85f, 0.30f, 0f);
                armZ = k(t, 0, 0, 0.06f, 0.55f, 0.13f, 0.35f, 0.30f, 0f);
                twist = k(t, 0, 0, 0.06f, 0.35f, 0.13f, -0.60f, 0.20f, -0.55f, 0.30f, 0f);
                pitch = k(t, 0, 0, 0.13f, 4f, 0.30f, 0f);
                offX = k(t, 0, 0, 0.06f, -0.9f, 0.13f, -1.1f, 0.30f, 0f);
                offY = k(t, 0, 0, 0.13f, 0.35f, 0.30f, 0f);
                offW = 0.75f;
            }
            // Covers `SW_USE` and any unlisted kind; a held block gets a short placing push, and
            // anything else a plain reach.
            default -> {
                if (s.held == H_BLOCK) {
                    armX = k(t, 0, -0.5f, 0.08f, -1.45f, 0.15f, -1.15f, 0.24f, -0.6f);
                    armY = k(t, 0, 0, 0.08f, -0.15f, 0.24f, 0f);
                    armZ = 0f;
                    twist = k(t, 0, 0, 0.08f, -0.2f, 0.24f, 0f);
                    pitch = k(t, 0, 0, 0.08f, 3f, 0.24f, 0f);
                } else {
                    armX = k(t, 0, -0.5f, 0.09f, -1.25f, 0.24f, -0.6f);
                    armY = k(t, 0, 0, 0.09f, -0.2f, 0.24f, 0f);
                    armZ = 0f;
                    twist = k(t, 0, 0, 0.09f, -0.15f, 0.24f, 0f);
                }
            }
        }

        // mirror lateral channels for a left-handed swing
        float sg = s.left ? -1f : 1f;
        o[SW_W] = w;
        // Stored unweighted because `apply` blends toward these by `SW_W`; twist and pitch below
        // are added already weighted, since they join running sums.
        o[SW_X] = armX;
        o[SW_Y] = armY * sg;
        o[SW_Z] = armZ * sg;
        o[TWIST] += twist * w * sg;
        // The head turns back by 55% of the swing twist.
        o[HEAD_Y] -= twist * w * 0.55f * sg;
        o[ROOT_PITCH] += pitch * w;
        o[OFF_W] = offW * w;
        o[OFF_X] = offX;
        o[OFF_Y] = offY * sg;
        o[OFF_Z] = offZ * sg;

        // impact: a decaying shudder on the swinging arm and a push on the body
        if (s.hitT >= 0) {
            // A decaying shudder from `bite` and an exponential push. At hitT = 0.1 the push is
            // exp(-1.1) ≈ 0.33 of `hitPow`.
            float j = bite(s.hitT, 0, 90f) * s.hitPow;
            float push = (float) Math.exp(-s.hitT * 11f) * s.hitPow;
            o[SW_X] += j * 0.12f;
            o[SW_Z] += j * 0.06f * sg;
            o[TWIST] += -push * 0.07f * sg;
            o[ROOT_PITCH] += push * 2.5f;
        }
    }


    // ================================================================================
    // Procedural first-person hand
    // ================================================================================

    public static void first(In s, float[] o) {
        // Clears the overlay, then builds the hand pose from idle drift, gait, sneak, air, turn
        // lag, bow and swing. It mirrors the result last when the left hand is rendered.
        Arrays.fill(o, 0f);
        float phase = s.limbSwing * 0.6662f;
        float A     = Math.min(1f, s.limbAmount);
        float sp    = s.sprint;
        float sw    = (float) Math.sin(phase);
        float cs    = (float) Math.cos(phase);

        // idle drift
        float idle = 1f - A;
        // Two sines at rates 0.07 and 0.023 are added so the vertical drift does not repeat on a
        // single short period; drift fades out as the stride grows.
        o[FP_Y] = ((float) Math.sin(s.age * 0.07f) * 0.01f + (float) Math.sin(s.age * 0.023f) * 0.006f) * idle;
        o[FP_X] = (float) Math.sin(s.age * 0.017f + 1.1f) * 0.006f * idle;
        o[FP_RZ] = (float) Math.sin(s.age * 0.031f) * 0.8f * idle;

        // locomotion sway
        float step = A * (1f - sp);
        o[FP_X] += sw * 0.018f * step;
        o[FP_Y] += (Math.abs(cs) - 0.5f) * 0.03f * step;
        o[FP_Z] += cs * 0.01f * step;
        o[FP_RZ] += sw * 2.2f * step;
        o[FP_RX] += (Math.abs(cs) - 0.5f) * 2.5f * step;
        float jog = sp * A;
        // Sprinting sets a steady carried offset proportional to `sp`, plus a stride-driven jog on
        // top.
        o[FP_X] += 0.045f * sp + sw * 0.04f * jog;
        o[FP_Y] += -0.085f * sp + (Math.abs(cs) - 0.5f) * 0.075f * jog + cs * 0.02f * jog;
        o[FP_Z] += 0.05f * sp + cs * 0.055f * jog;
        o[FP_RX] += -10f * sp + cs * 9f * jog;
        o[FP_RY] += 6f * sp;
        o[FP_RZ] += -5f * sp + sw * 6f * jog;

        // Fixed offsets, not weighted by any sneak amount.
        if (s.sneak) {
            o[FP_Y] -= 0.05f;
            o[FP_Z] += 0.04f;
            o[FP_X] -= 0.02f;
            o[FP_RX] += 6f;
        }

        // airtime and landing
        float fall = clamp(-s.vy * 2.2f, -1f, 1f);
        o[FP_Y] += s.air * (0.05f * fall - 0.015f);
        o[FP_RX] += s.air * 7f * fall;
        // The forward push applies only while falling.
        o[FP_Z] += s.air * 0.02f * Math.max(0f, fall);
        o[FP_Y] -= 0.13f * s.land;
        o[FP_RX] -= 9f * s.land;
        o[FP_Z] += 0.04f * s.land;

        // strafe and turn lag
        o[FP_X] += clamp(s.strafe, -1f, 1f) * 0.03f - clamp(s.turnYaw, -25f, 25f) * 0.0026f;
        o[FP_Y] += clamp(s.turnPitch, -25f, 25f) * 0.0022f;
        o[FP_RZ] += clamp(s.strafe, -1f, 1f) * 5f + clamp(s.turnYaw, -25f, 25f) * 0.3f;
        o[CAM_ROLL] = clamp(s.strafe, -1f, 1f) * -1.3f + sw * (0.45f * sp + 0.18f * (1f - sp)) * A;
        o[CAM_PITCH] = 2.5f * s.land;

        // `d` eases in over the first second of the draw. `hold` stays 0 until 1.2 s and reaches 1
        // at 3.2 s: drawT = 2.2 gives 0.5.
        if (s.drawT >= 0) {
            float d = smooth(s.drawT);
            float hold = clamp(s.drawT - 1.2f, 0f, 2f) * 0.5f;
            o[FP_Z] += -0.03f * d;
            o[FP_X] += -0.015f * d;
            // hold tremor grows the longer the bow stays drawn
            o[FP_X] += hold * ((float) Math.sin(s.age * 2.9f) * 0.004f + (float) Math.sin(s.age * 5.1f) * 0.0025f);
            o[FP_Y] += hold * (float) Math.sin(s.age * 3.7f) * 0.004f;
            // As the draw settles, locomotion rotations are damped out; roll keeps 20%.
            o[FP_RX] *= 1f - d;
            o[FP_RY] *= 1f - d;
            o[FP_RZ] *= 1f - d * 0.8f;
            // Called after the damping, so `bow1`'s own rotations keep their full size.
            bow1(s, o);
        }
        if (s.recoil > 0) {
            float r = s.recoil;
            o[FP_Z] += 0.09f * r;
            o[FP_Y] += 0.03f * r;
            o[FP_RX] += 10f * r;
            o[CAM_PITCH] -= 2.2f * r;
        }

        // Like `third`, a swing needs both a kind and a running clock.
        if (s.swingKind != SW_NONE && s.swingT >= 0) swing1(s, o);
        FinisherAnim.first(s, o);
        GloryAnim.first(s, o);
        Extra.first(s, o);

        // sprinting with free arms brings the other hand into view
        float pump = sp * A * (!s.busyArms && !(s.drawT >= 0) ? 1 : 0);
        if (pump > 0.05f) {
            // The other hand starts showing at a pump weight of 0.05 and is fully in by 0.55; a
            // pump of 0.3 gives smooth(0.5) = 0.5.
            o[GH_W] = smooth((pump - 0.05f) / 0.5f);
            o[GH_X] = -0.46f - sw * 0.03f;
            o[GH_Y] = -0.47f + (Math.abs(cs) - 0.5f) * 0.04f - cs * 0.08f;
            o[GH_Z] = -0.6f - cs * 0.1f;
            o[GH_T] = -8f * cs;
        }

        // The wall run's free arm claims the ghost hand over the sprint pump at equal weight.
        ParkourAnim.first(s, o);
        // Skids, climbing, shaking and block reaches; the strongest claims the ghost hand.
        ImmersionAnim.first(s, o);

        // Draw and idle layers run only when the hand being rendered is the main hand.
        if (s.left == s.mainLeft) {
            if (s.drawItemT >= 0) draw1(s, o);
            if (s.scenes) IdleAnim.first(s, o);
        }
        MoveAnim.first(s, o);
        o[FP_X] += s.lagX;
        o[FP_Y] += s.lagY;
        o[FP_Z] += s.lagZ;
        o[FP_RX] += s.lagRX;
        o[FP_RZ] += s.lagRZ;
        // Crossbow runs after the lag and before the mirror, so its values are mirrored too.
        CrossbowAnim.first(s, o);
        // mirror for the left hand
        if (s.left) {
            o[FP_X] = -o[FP_X];
            o[FP_RY] = -o[FP_RY];
            o[FP_RZ] = -o[FP_RZ];
            o[CAM_ROLL] = -o[CAM_ROLL];
        }
    }

    /**
     * Adds a keyed first-person swing offset and a camera pitch kick, plus an impact shudder, then
     * marks `FP_SWING`.
     */
    private static void swing1(In s, float[] o) {
        // There is no fade-in or fade-out weight here. Every key list starts and ends at 0, so the
        // hand returns on its own, and past the clip nothing is written.
        float t = snap(s.swingKind, s.swingT), len = swingLen(s.swingKind);
        if (t > len) return;
        float x = 0, y = 0, z = 0, rx = 0, ry = 0, rz = 0, cam = 0;

        switch (s.swingKind) {
            case SW_SLASH -> {
                x  = k(t, 0, 0, 0.10f, -0.04f, 0.19f, -0.26f, 0.27f, -0.34f, 0.40f, 0f);
                y  = k(t, 0, 0, 0.10f, 0.30f, 0.19f, 0.17f, 0.27f, 0.13f, 0.40f, 0f);
                z  = k(t, 0, 0, 0.10f, 0.06f, 0.19f, -0.10f, 0.27f, -0.06f, 0.40f, 0f);
                rx = k(t, 0, 0, 0.10f, -42f, 0.19f, -10f, 0.27f, -4f, 0.40f, 0f);
                ry = k(t, 0, 0, 0.10f, -8f, 0.19f, 10f, 0.27f, 12f, 0.40f, 0f);
                rz = k(t, 0, 0, 0.10f, -14f, 0.19f, 46f, 0.27f, 56f, 0.40f, 0f);
                // The camera pitch kick peaks at 0.19 s, the same snapped contact time the slash
                // uses.
                cam = k(t, 0, 0, 0.19f, 0.9f, 0.40f, 0f);
            }
            case SW_BACK  -> {
                x  = k(t, 0, 0, 0.10f, -0.32f, 0.19f, -0.02f, 0.27f, 0.06f, 0.40f, 0f);
                y  = k(t, 0, 0, 0.10f, 0.13f, 0.19f, 0.20f, 0.27f, 0.22f, 0.40f, 0f);
                z  = k(t, 0, 0, 0.10f, -0.04f, 0.19f, -0.10f, 0.40f, 0f);
                rx = k(t, 0, 0, 0.10f, 4f, 0.19f, -24f, 0.27f, -32f, 0.40f, 0f);
                ry = k(t, 0, 0, 0.10f, 14f, 0.19f, -8f, 0.40f, 0f);
                rz = k(t, 0, 0, 0.10f, 50f, 0.19f, -2f, 0.27f, -18f, 0.40f, 0f);
                cam = k(t, 0, 0, 0.19f, -0.7f, 0.40f, 0f);
            }
            case SW_CHOP  -> {
                x  = k(t, 0, 0, 0.15f, -0.10f, 0.24f, -0.26f, 0.32f, -0.26f, 0.46f, 0f);
                y  = k(t, 0, 0, 0.15f, 0.28f, 0.24f, 0.10f, 0.32f, 0.07f, 0.46f, 0f);
                z  = k(t, 0, 0, 0.15f, 0.08f, 0.24f, -0.20f, 0.46f, 0f);
                rx = k(t, 0, 0, 0.15f, -50f, 0.24f, 14f, 0.32f, 10f, 0.46f, 0f);
                ry = k(t, 0, 0, 0.15f, -6f, 0.24f, 4f, 0.46f, 0f);
                rz = k(t, 0, 0, 0.15f, 8f, 0.24f, 22f, 0.46f, 0f);
                cam = k(t, 0, 0, 0.24f, 2.2f, 0.46f, 0f);
            }
            case SW_JAB -> {
                x  = k(t, 0, 0, 0.05f, 0.04f, 0.10f, -0.20f, 0.16f, -0.18f, 0.26f, 0f);
                y  = k(t, 0, 0, 0.05f, -0.03f, 0.10f, 0.17f, 0.16f, 0.15f, 0.26f, 0f);
                z  = k(t, 0, 0, 0.05f, 0.06f, 0.10f, -0.42f, 0.16f, -0.36f, 0.26f, 0f);
                rx = k(t, 0, 0, 0.05f, 6f, 0.10f, -8f, 0.26f, 0f);
                ry = k(t, 0, 0, 0.10f, -10f, 0.26f, 0f);
                rz = k(t, 0, 0, 0.10f, 6f, 0.26f, 0f);
                cam = k(t, 0, 0, 0.10f, 0.5f, 0.26f, 0f);
            }
            case SW_THRUST-> {
                x  = k(t, 0, 0, 0.05f, 0.04f, 0.11f, -0.12f, 0.32f, 0f);
                y  = k(t, 0, 0, 0.05f, 0.04f, 0.11f, 0.04f, 0.32f, 0f);
                z  = k(t, 0, 0, 0.05f, 0.14f, 0.11f, -0.50f, 0.20f, -0.44f, 0.32f, 0f);
                rx = k(t, 0, 0, 0.11f, 6f, 0.32f, 0f);
                ry = 0f;
                rz = 0f;
                cam = k(t, 0, 0, 0.11f, 0.8f, 0.32f, 0f);
            }
            case SW_DIG -> {
                switch (s.held) {
                    case H_AXE -> {
                        // Each tool's shudder starts at contact (0.145) at its own frequency: 70
                        // for an axe, 120 for a pick, 55 for a shovel and 60 otherwise.
                        float j = bite(t, 0.145f, 70f);
                        x  = k(t, 0, 0, 0.09f, -0.04f, 0.145f, -0.12f, 0.17f, -0.115f, 0.26f, 0f);
                        y  = k(t, 0, 0, 0.09f, 0.1f, 0.145f, -0.03f, 0.17f, -0.025f, 0.26f, 0f) + j * 0.005f;
                        z  = k(t, 0, 0, 0.09f, 0.03f, 0.145f, -0.08f, 0.26f, 0f);
                        rx = k(t, 0, 0, 0.09f, 22f, 0.145f, -20f, 0.17f, -17f, 0.26f, 0f) + j * 3f;
                        ry = k(t, 0, 0, 0.09f, -14f, 0.145f, 18f, 0.17f, 16f, 0.26f, 0f);
                        rz = k(t, 0, 0, 0.09f, -4f, 0.145f, 30f, 0.17f, 28f, 0.26f, 0f);
                        cam = k(t, 0, 0, 0.145f, 0f, 0.16f, 0.7f, 0.26f, 0f);
                    }
                    case H_PICK -> {
                        float j = bite(t, 0.145f, 120f);
                        x  = k(t, 0, 0, 0.09f, -0.05f, 0.145f, -0.08f, 0.17f, -0.085f, 0.26f, 0f);
                        y  = k(t, 0, 0, 0.09f, 0.12f, 0.145f, -0.05f, 0.17f, -0.045f, 0.26f, 0f) + j * 0.006f;
                        z  = k(t, 0, 0, 0.09f, 0.04f, 0.145f, -0.09f, 0.17f, -0.08f, 0.26f, 0f);
                        rx = k(t, 0, 0, 0.09f, 30f, 0.145f, -30f, 0.17f, -26f, 0.26f, 0f) + j * 4f;
                        ry = 0f;
                        rz = k(t, 0, 0, 0.09f, 12f, 0.145f, -2f, 0.26f, 0f);
                        cam = k(t, 0, 0, 0.145f, 0f, 0.16f, 0.9f, 0.26f, 0f);
                    }
                    case H_SHOVEL -> {
                        float j = bite(t, 0.145f, 55f);
                        x  = k(t, 0, 0, 0.08f, 0.02f, 0.145f, -0.06f, 0.17f, -0.06f, 0.26f, 0f);
                        y  = k(t, 0, 0, 0.08f, 0.04f, 0.145f, -0.06f, 0.17f, -0.055f, 0.26f, 0f) + j * 0.004f;
                        z  = k(t, 0, 0, 0.08f, 0.07f, 0.145f, -0.19f, 0.17f, -0.17f, 0.26f, 0f);
                        rx = k(t, 0, 0, 0.08f, -6f, 0.145f, -10f, 0.17f, -9f, 0.26f, 0f) + j * 2f;
                        ry = k(t, 0, 0, 0.145f, 14f, 0.26f, 0f);
                        rz = k(t, 0, 0, 0.145f, 16f, 0.26f, 0f);
                        cam = k(t, 0, 0, 0.145f, 0f, 0.16f, 0.5f, 0.26f, 0f);
                    }
                    case H_HOE -> {
                        x  = k(t, 0, 0, 0.08f, -0.04f, 0.17f, 0.01f, 0.26f, 0f);
                        y  = k(t, 0, 0, 0.08f, 0.02f, 0.17f, -0.05f, 0.26f, 0f);
                        z  = k(t, 0, 0, 0.08f, -0.18f, 0.17f, 0.03f, 0.26f, 0f);
                        rx = k(t, 0, 0, 0.08f, -10f, 0.17f, 8f, 0.26f, 0f);
                        ry = 0f;
                        rz = k(t, 0, 0, 0.08f, 14f, 0.17f, 4f, 0.26f, 0f);
                    }
                    default -> {
                        float j = bite(t, 0.145f, 60f);
                        x  = k(t, 0, 0, 0.08f, 0.03f, 0.145f, -0.09f, 0.17f, -0.085f, 0.26f, 0f);
                        y  = k(t, 0, 0, 0.08f, 0.05f, 0.145f, 0.03f, 0.17f, 0.02f, 0.26f, 0f) + j * 0.004f;
                        z  = k(t, 0, 0, 0.08f, 0.06f, 0.145f, -0.17f, 0.17f, -0.14f, 0.26f, 0f) + j * 0.01f;
                        rx = k(t, 0, 0, 0.08f, 10f, 0.145f, -6f, 0.26f, 0f);
                        ry = k(t, 0, 0, 0.08f, 4f, 0.145f, -10f, 0.26f, 0f);
                        rz = k(t, 0, 0, 0.08f, 6f, 0.145f, -4f, 0.26f, 0f);
                        cam = k(t, 0, 0, 0.145f, 0f, 0.16f, 0.4f, 0.26f, 0f);
                    }
                }
            }
            case SW_THROW -> {
                x  = k(t, 0, 0, 0.14f, 0.06f, 0.22f, -0.08f, 0.30f, -0.06f, 0.40f, 0f);
                y  = k(t, 0, 0, 0.14f, 0.20f, 0.22f, 0.06f, 0.30f, -0.08f, 0.40f, 0f);
                z  = k(t, 0, 0, 0.14f, 0.16f, 0.22f, -0.34f, 0.30f, -0.22f, 0.40f, 0f);
                rx = k(t, 0, 0, 0.14f, -38f, 0.22f, 24f, 0.30f, 16f, 0.40f, 0f);
                ry = k(t, 0, 0, 0.14f, 8f, 0.22f, -6f, 0.40f, 0f);
                rz = k(t, 0, 0, 0.14f, -10f, 0.40f, 0f);
                cam = k(t, 0, 0, 0.22f, 0.9f, 0.40f, 0f);
                // the other hand comes up with the throw
                o[GH_W] = Math.max(o[GH_W], k(t, 0, 0, 0.10f, 1.0f, 0.26f, 1.0f, 0.40f, 0f));
                o[GH_X] = -0.30f;
                o[GH_Y] = -0.30f;
                o[GH_Z] = -0.75f;
                o[GH_T] = 0f;
            }
            case SW_CAST -> {
                x  = k(t, 0, 0, 0.16f, 0.04f, 0.25f, -0.03f, 0.46f, 0f);
                y  = k(t, 0, 0, 0.16f, 0.16f, 0.25f, -0.02f, 0.34f, 0.03f, 0.46f, 0f);
                z  = k(t, 0, 0, 0.16f, 0.12f, 0.25f, -0.14f, 0.46f, 0f);
                rx = k(t, 0, 0, 0.16f, -46f, 0.25f, 22f, 0.32f, 12f, 0.46f, 0f);
                ry = 0f;
                rz = k(t, 0, 0, 0.16f, -6f, 0.46f, 0f);
                cam = k(t, 0, 0, 0.25f, 0.6f, 0.46f, 0f);
            }
            case SW_HOOK -> {
                x  = k(t, 0, 0, 0.06f, 0.10f, 0.13f, -0.28f, 0.20f, -0.30f, 0.30f, 0f);
                y  = k(t, 0, 0, 0.06f, 0.10f, 0.13f, 0.19f, 0.20f, 0.17f, 0.30f, 0f);
                z  = k(t, 0, 0, 0.06f, 0.04f, 0.13f, -0.24f, 0.20f, -0.20f, 0.30f, 0f);
                rx = k(t, 0, 0, 0.13f, -6f, 0.30f, 0f);
                ry = k(t, 0, 0, 0.06f, 22f, 0.13f, -28f, 0.30f, 0f);
                rz = k(t, 0, 0, 0.06f, -14f, 0.13f, 34f, 0.20f, 30f, 0.30f, 0f);
                cam = k(t, 0, 0, 0.13f, 0.4f, 0.30f, 0f);
            }
            default -> {
                // A held block gets a short placing push with a small camera kick; other items get
                // a reach without one.
                if (s.held == H_BLOCK) {
                    x = k(t, 0, 0, 0.08f, -0.05f, 0.24f, 0f);
                    y = k(t, 0, 0, 0.08f, -0.10f, 0.13f, -0.08f, 0.24f, 0f);
                    z  = k(t, 0, 0, 0.08f, -0.16f, 0.13f, -0.12f, 0.24f, 0f);
                    rx = k(t, 0, 0, 0.08f, -16f, 0.13f, -10f, 0.24f, 0f);
                    ry = k(t, 0, 0, 0.08f, -6f, 0.24f, 0f);
                    rz = 0f;
                    cam = k(t, 0, 0, 0.10f, 0.35f, 0.24f, 0f);
                } else {
                    x = k(t, 0, 0, 0.09f, -0.06f, 0.24f, 0f);
                    y = k(t, 0, 0, 0.09f, -0.07f, 0.24f, 0f);
                    z  = k(t, 0, 0, 0.09f, -0.12f, 0.24f, 0f);
                    rx = k(t, 0, 0, 0.09f, -12f, 0.24f, 0f);
                    ry = k(t, 0, 0, 0.09f, -8f, 0.24f, 0f);
                    rz = 0f;
                }
            }
        }

        // impact: a decaying shudder and a kick back toward the viewer
        if (s.hitT >= 0 && s.swingKind != SW_DIG) {
            float j = bite(s.hitT, 0, 95f) * s.hitPow;
            float f = (float) Math.exp(-s.hitT * 16f) * s.hitPow;
            rx += j * 6f; rz += j * 5f;
            z  += j * 0.012f + f * 0.020f;
            // The impact also narrows the FOV, by up to 0.035 × `hitPow` at the first frame.
            o[FOV] -= 0.035f * f;
        }

        o[FP_X] += x; o[FP_Y] += y; o[FP_Z] += z;
        o[FP_RX] += rx; o[FP_RY] += ry; o[FP_RZ] += rz;
        // `FP_SWING` is set only when the clip is still running, since a finished clip returns
        // earlier.
        o[CAM_PITCH] += cam; o[FP_SWING] = 1f;
    }


    // ================================================================================
    // Archery
    // ================================================================================

    /** Pull 0..1 → draw power. */
    static float bowPower(float pull) {
        // Pull is clamped to 0..1 first. (x² + 2x) / 3 gives 0 at 0, about 0.417 at 0.5 and 1 at
        // 1. Its slope rises from 2/3 to 4/3, so the last part of the draw adds power fastest.
        float x = clamp(pull, 0f, 1f);
        return (x * x + 2f * x) / 3f;
    }

    private static void bow3(In s, float[] o) {
        float t = s.drawT, pw = bowPower(s.pull);
        // For a bow, nocking blends out over the first 0.12 s; any other item starts fully drawn.
        float eff = s.item == BOW ? smooth(t / 0.12f) : 1f;       // arrow nocking at the start of the draw
        // Long-hold weight: 0 until 1.2 s, then up to 1 at 3.2 s.
        float over = clamp(t - 1.2f, 0f, 2f) * 0.5f;
        // arm tremor that grows the longer the draw is held
        float arms = (0.35f + over) * smooth((t - 0.9f) / 0.3f)
                * ((float) Math.sin(s.age * 2.7f) * 0.025f + (float) Math.sin(s.age * 4.3f) * 0.015f);
        o[OFF_W] = 0f;

        boolean left = s.mainLeft;
        // The string is drawn by the arm opposite the main hand: with a right main hand, the left
        // arm pulls and the right arm holds the bow.
        int pull = left ? RA_X : LA_X, bow = left ? LA_X : RA_X;
        float side = left ? -1f : 1f;
        // `pull + 1` is the pulling arm's yaw. At full nock and pull, 0.02 + 0.38 = 0.40 turned
        // toward the main side.
        o[pull + 1] += (-0.30f * (1f - eff) + 0.02f + 0.38f * pw) * side;
        o[pull] += -0.10f * (1f - eff) - 0.07f * pw + arms;
        o[bow] += arms * 0.6f - 0.05f * pw;
        // A damped twitch begins when the draw passes one second, at half strength.
        float lock = bite(t, 1f, 34f) * 0.5f;
        o[TWIST] += (-0.24f * pw + lock * 0.04f) * side;
        o[HEAD_Y] += 0.24f * pw * side;
        o[ROOT_PITCH] += -1.8f * pw + lock * 1.2f;
        o[BODY_X] += -0.03f * pw;
    }

    /** Three pulses over p in 0..1, each a quick rise and slower fall; zero from p = 1. */
    public static float tug(float p) {
        // `u` is the position within the current third of `p`; p = 0.4 gives 3p = 1.2 and u = 0.2,
        // which is still on the rise.
        float u = p * 3f - (float) Math.floor(p * 3f);
        if (p >= 1f) return 0f;
        // Each pulse rises over the first 35% of its third and falls over the remaining 65%.
        return u < 0.35f ? smooth(u / 0.35f) : 1f - smooth((u - 0.35f) / 0.65f);
    }

    /** Damped swing: fast drop, then diminishing oscillation. */
    public static float snapBack(float t) {
        // The sine phase moves at 30 rad/s until t = π/60 ≈ 0.052, when it reaches π/2. After that
        // the second argument is the smaller one, so the phase moves at 18 rad/s. The exp(-9t)
        // envelope damps the later swings. Negative times return 0.
        return t < 0 ? 0f : (float) (Math.exp(-t * 9f) * Math.sin(Math.min(t * 30f, 1.5707963267948966 + (t - 1.5707963267948966 / 30.0) * 18f)));
    }

    private static void bow1(In s, float[] o) {
        float t = s.drawT;
        // For a bow, a nocking blip rises to 1 at 0.05 s and is gone by 0.20 s; other items skip
        // it.
        float eff = s.item == BOW ? k(t, 0, 0, 0.05f, 1f, 0.20f, 0f) : 0f;
        float pw = bowPower(s.pull);
        // The same one-second lock twitch as `bow3`, at frequency 40 and full strength.
        float lock = bite(t, 1f, 40f);
        o[FP_Y] += -0.035f * eff + 0.012f * pw + lock * 0.004f;
        o[FP_RZ] += 9f * eff;
        o[FP_RX] += -6f * eff + lock * 1.5f;
        o[FP_Z] += 0.018f * pw;
        o[CAM_PITCH] += lock * 0.25f;
    }

    /**
     * Item-draw offsets for the first-person hand by hand class. Each curve starts from its offset
     * pose at t = 0 and settles to 0 by `DRAW_LEN`.
     */
    private static void draw1(In s, float[] o) {
        float t = s.drawItemT;
        switch (s.held) {
            case H_FIST -> {
                o[FP_Y] += k(t, 0, 0, 0.14f, 0.018f, 0.30f, -0.006f, 0.45f, 0f);
                o[FP_RZ] += k(t, 0, 0, 0.14f, -8f, 0.45f, 0f);
            }
            case H_SWORD, H_SPEAR -> {
                o[FP_X] += k(t, 0, 0.06f, 0.20f, -0.02f, 0.32f, 0.005f, 0.45f, 0f);
                o[FP_Y] += k(t, 0, -0.04f, 0.20f, 0.025f, 0.32f, -0.006f, 0.45f, 0f);
                o[FP_RZ] += k(t, 0, -34f, 0.20f, 10f, 0.32f, -3f, 0.45f, 0f);
                o[FP_RX] += k(t, 0, 18f, 0.20f, -8f, 0.32f, 2f, 0.45f, 0f);
            }
            case H_AXE, H_PICK, H_SHOVEL, H_HOE -> {
                o[FP_Y] += k(t, 0, -0.03f, 0.16f, 0.02f, 0.28f, -0.018f, 0.45f, 0f);
                o[FP_RX] += k(t, 0, 22f, 0.16f, -10f, 0.28f, 6f, 0.45f, 0f);
            }
            case H_BOW, H_CROSSBOW -> {
                o[FP_RZ] += k(t, 0, 26f, 0.22f, -6f, 0.45f, 0f);
                o[FP_Y] += k(t, 0, 0f, 0.22f, 0.015f, 0.45f, 0f);
            }
            // Every other hand class gets a yaw turn in from the side.
            default -> {
                o[FP_RY] += k(t, 0, -24f, 0.20f, 8f, 0.32f, -2f, 0.45f, 0f);
                o[FP_Y] += k(t, 0, -0.02f, 0.20f, 0.02f, 0.45f, 0f);
            }
        }
    }

    /** Item draw in third person: the main arm reaches and the head glances down. */
    private static void draw3(In s, float[] o) {
        // Any running swing, move or busy arm blocks the draw pose completely.
        if (s.swingKind != SW_NONE || s.moveKind >= 0 || s.busyArms) return;
        float t = s.drawItemT;
        float side = s.mainLeft ? -1f : 1f;
        int a = s.mainLeft ? LA_X : RA_X;
        // Bladed here means held sword, spear or axe class; every other class gets the plain
        // reach.
        boolean blade = s.held == H_SWORD || s.held == H_SPEAR || s.held == H_AXE;
        if (blade) {
            o[a] += k(t, 0, 0, 0.14f, 0.35f, 0.30f, -0.45f, 0.45f, 0f);
            o[a + 1] += k(t, 0, 0, 0.14f, 0.55f, 0.30f, -0.10f, 0.45f, 0f) * side;
            o[TWIST] += k(t, 0, 0, 0.14f, 0.14f, 0.30f, -0.05f, 0.45f, 0f) * side;
        } else {
            o[a] += k(t, 0, 0, 0.14f, 0.30f, 0.30f, -0.20f, 0.45f, 0f);
            o[a + 2] += k(t, 0, 0, 0.14f, 0.12f, 0.45f, 0f) * side;
        }
        o[HEAD_X] += k(t, 0, 0, 0.15f, 0.22f, 0.45f, 0f);
    }

    /** Off-hand carry pose for torches, shields and maps while the arms are otherwise free. */
    private static void offCarry3(In s, float[] o) {
        // The carry pose applies only when none of these arm users is active: busy arms, a bow
        // draw, a use action, a move, a climb above 0.3, or crossbow aim or load.
        if (!s.busyArms && !(s.drawT >= 0) && s.use == 0 && s.moveKind < 0 && !(s.climb > 0.3f)
                && !(s.xbAim > 0.01f) && !(s.xbLoad > 0.01f)) {
            // The off arm is the one opposite `mainLeft`.
            int a = s.mainLeft ? RA_X : LA_X;
            float side = s.mainLeft ? -1f : 1f;
            float la = Math.min(1f, s.limbAmount);
            switch (s.offHeld) {
                case H_TORCH -> {
                    // The torch arm is raised less as walking increases: -0.55 when standing,
                    // -0.30 at a full stride.
                    o[a] += -0.55f + la * 0.25f;
                    o[a + 1] += -0.12f * side; o[a + 2] += -0.06f * side;
                }
                case H_SHIELD -> { o[a] += -0.18f; o[a + 1] += 0.32f * side; o[a + 2] += 0.12f * side; }
                case H_MAP -> { o[a] += -0.50f; o[a + 1] += 0.25f * side; }
                default -> {}
            }
        }
    }


    // ================================================================================
    // Pose application
    // ================================================================================

    /** Blends the third-person overlay {@code o} into the model pose {@code p}. */
    public static void apply(In s, float[] o, float[] p) {
        // Head angles are saved before `CrossbowAnim.restBase` can change the pose, then passed to
        // `CrossbowAnim.apply` later.
        float headX0 = p[P_HEAD];
        float headY0 = p[P_HEAD + 1];
        CrossbowAnim.restBase(s, p);
        // The incoming body yaw is read after `restBase` and stands for the body yaw before this
        // overlay.
        float vanillaBodyY = p[P_BODY + 1];
        p[P_HEAD] += o[HEAD_X];
        p[P_HEAD + 1] += o[HEAD_Y];
        p[P_BODY] += o[BODY_X];
        p[P_RARM] += o[RA_X];
        p[P_RARM + 1] += o[RA_Y];
        p[P_RARM + 2] += o[RA_Z];
        p[P_LARM] += o[LA_X];
        p[P_LARM + 1] += o[LA_Y];
        p[P_LARM + 2] += o[LA_Z];
        p[P_RLEG] += o[RL_X];
        p[P_RLEG + 2] += o[RL_Z];
        p[P_LLEG] += o[LL_X];
        p[P_LLEG + 2] += o[LL_Z];

        float w = o[SW_W];
        // The swing weight replaces the incoming body yaw with the overlay twist. At w = 1 the
        // body yaw is `TWIST` alone, and at w = 0 it is vanilla plus twist.
        float by = vanillaBodyY * (1f - w) + o[TWIST];
        p[P_BODY + 1] = by;
        // shoulders follow the body twist
        float sn = (float) Math.sin(by);
        float cs = (float) Math.cos(by);
        // The shoulders sit 5 units either side of the body's centre, rotated by its yaw. At by =
        // 0 the right arm's float 3 is -5 and the left's is +5.
        p[P_RARM + 3] = -cs * 5f;
        p[P_RARM + 5] = sn * 5f;
        p[P_LARM + 3] = cs * 5f;
        p[P_LARM + 5] = -sn * 5f;

        int swing = s.left ? P_LARM : P_RARM;
        int off = s.left ? P_RARM : P_LARM;
        // The off arm turns with any change the twist made to body yaw, so it stays on the torso.
        p[off + 1] += by - vanillaBodyY;
        if (w > 0) {
            // The swing arm blends toward its absolute target, with yaw measured from the new body
            // yaw.
            p[swing] = mix(p[swing], o[SW_X], w);
            p[swing + 1] = mix(p[swing + 1], o[SW_Y] + by, w);
            p[swing + 2] = mix(p[swing + 2], o[SW_Z], w);
            float ow = o[OFF_W];
            if (ow > 0) {
                p[off] = mix(p[off], o[OFF_X], ow);
                p[off + 1] = mix(p[off + 1], o[OFF_Y] + by, ow);
                p[off + 2] = mix(p[off + 2], o[OFF_Z], ow);
            }
            // stance: one leg steps forward, the other braces back
            int front = s.left ? P_RLEG : P_LLEG;
            int back = s.left ? P_LLEG : P_RLEG;
            p[front] -= 0.32f * w;
            p[back] += 0.22f * w;
            p[front + 2] += (s.left ? 0.05f : -0.05f) * w;
        }

        Extra.apply(s, o, p);
        CrossbowAnim.apply(s, o, p, headX0, headY0);

        // The move block blends the whole body toward its targets by `MV_W`. Head values are added
        // and the rest are mixed.
        float mw = o[MV_W];
        if (mw > 0) {
            int b = MV;
            p[P_HEAD] += o[b] * mw;
            p[P_HEAD + 1] += o[b + 1] * mw;
            p[P_HEAD + 2] += o[b + 2] * mw;
            p[P_BODY] = mix(p[P_BODY], o[b + 3], mw);
            p[P_BODY + 2] = mix(p[P_BODY + 2], o[b + 5], mw);
            float bodyY = mix(p[P_BODY + 1], o[b + 4], mw);
            float dy = bodyY - p[P_BODY + 1];
            p[P_BODY + 1] = bodyY;
            // The shoulder offsets are recomputed from the blended body yaw so the arms stay
            // attached.
            float sn2 = (float) Math.sin(bodyY);
            float cs2 = (float) Math.cos(bodyY);
            p[P_RARM + 3] = -cs2 * 5f;
            p[P_RARM + 5] = sn2 * 5f;
            p[P_LARM + 3] = cs2 * 5f;
            p[P_LARM + 5] = -sn2 * 5f;
            p[P_HEAD + 1] -= dy * mw * 0f;
            for (int q = 0; q < 2; q++) {
                int at = q == 0 ? P_RARM : P_LARM;
                int src = b + 6 + q * 3;
                p[at] = mix(p[at], o[src], mw);
                // Arm yaw targets are relative to the blended body yaw; leg targets below are
                // taken as given.
                p[at + 1] = mix(p[at + 1], o[src + 1] + bodyY, mw);
                p[at + 2] = mix(p[at + 2], o[src + 2], mw);
            }
            for (int q = 0; q < 2; q++) {
                int at = q == 0 ? P_RLEG : P_LLEG;
                int src = b + 12 + q * 3;
                p[at] = mix(p[at], o[src], mw);
                p[at + 1] = mix(p[at + 1], o[src + 1], mw);
                p[at + 2] = mix(p[at + 2], o[src + 2], mw);
            }
        }
        // These three run last, after every blend above, so they act on the finished pose.
        ImmersionAnim.parts(s, p);
        ParkourAnim.parts(s, p);
        EmoteAnim.parts(s, p);
    }


    // ================================================================================
    // Curve helpers
    // ================================================================================

    static float mix(float a, float b, float t) {
        // Linear blend with no clamp: t = 0 gives a and t = 1 gives b, and values outside 0..1
        // extrapolate.
        return a + (b - a) * t;
    }

    /** Monotone cubic Hermite interpolation through (time, value) key pairs. */
    public static float k(float t, float... kv) {
        // Keys are (time, value) pairs in ascending time, and the array length must be even.
        // Before the first key the first value is returned.
        if (t <= kv[0]) {
            return kv[1];
        }
        int n = kv.length;
        // Finds the first key at or after `t`, then interpolates within the segment that ends
        // there.
        for (int i = 2; i < n; i += 2) {
            if (t <= kv[i]) {
                float t0 = kv[i - 2];
                float t1 = kv[i];
                float v0 = kv[i - 1];
                float v1 = kv[i + 1];
                float h = t1 - t0;
                // A repeated key time makes a step: the later value is returned with no
                // interpolation.
                if (h <= 0f) {
                    return v1;
                }
                float d = (v1 - v0) / h;
                // The end keys get zero slope, so curves ease in at their first key and ease out
                // at their last.
                float m0 = i >= 4 ? tangent(kv[i - 4], kv[i - 3], t0, v0, t1, v1) : 0f;
                float m1 = i + 2 < n ? tangent(t0, v0, t1, v1, kv[i + 2], kv[i + 3]) : 0f;
                // A flat segment keeps both slopes at zero, so it stays exactly flat instead of
                // bulging.
                if (d == 0f) {
                    m0 = 0f;
                    m1 = 0f;
                }
                // Example: k(0.05, 0,0, 0.10,1) has a = 0.5 and zero slopes, giving 1 × (3 × 0.25
                // - 2 × 0.125) = 0.5.
                float a = (t - t0) / h;
                float a2 = a * a;
                float a3 = a2 * a;
                return v0 * (2f * a3 - 3f * a2 + 1f) + m0 * h * (a3 - 2f * a2 + a)
                        + v1 * (3f * a2 - 2f * a3) + m1 * h * (a3 - a2);
            }
        }
        // At or past the last key time the last value is held.
        return kv[n - 1];
    }

    /** Weighted harmonic-mean slope at the middle key; zero at extrema keeps the curve monotone. */
    private static float tangent(float ta, float va, float tb, float vb, float tc, float vc) {
        float h0 = tb - ta;
        float h1 = tc - tb;
        // If either spacing is not positive, the slope is zero.
        if (!(h0 <= 0f) && !(h1 <= 0f)) {
            float d0 = (vb - va) / h0;
            float d1 = (vc - vb) / h1;
            // If the two neighbouring slopes differ in sign, or either is zero, the middle key is
            // a peak or flat point and gets zero slope, which keeps the curve from overshooting.
            if (d0 != 0f && d1 != 0f && (d0 > 0f) == (d1 > 0f)) {
                float w0 = 2f * h1 + h0;
                float w1 = h1 + 2f * h0;
                // Example: equal spacings of 1 with slopes 1 and 3 give weights 3 and 3, and 6 /
                // (3/1 + 3/3) = 1.5. That is closer to the smaller slope than the plain average of
                // 2.
                return (w0 + w1) / (w0 / d0 + w1 / d1);
            }
            return 0f;
        }
        return 0f;
    }

    /** Quickly damped oscillation starting at {@code at}. */
    static float bite(float t, float at, float freq) {
        // At or before `at` the result is exactly 0, so the shudder starts from rest.
        if (t <= at) {
            return 0f;
        }
        float d = t - at;
        // The exp(-38d) envelope halves about every 0.018 s, so the wobble has mostly died away
        // after a tenth of a second.
        return (float) (Math.exp(-d * 38f) * Math.sin(d * freq));
    }

    public static float smooth(float x) {
        // Smoothstep on a clamped input: 0.25 maps to 0.15625, 0.5 to 0.5, and anything past 1
        // maps to 1.
        x = clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    public static float clamp(float v, float lo, float hi) {
        // If `v` is NaN, the comparison fails and `Math.min` returns NaN, so NaN passes through.
        return v < lo ? lo : Math.min(v, hi);
    }
}
