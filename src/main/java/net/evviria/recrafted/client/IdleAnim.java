package net.evviria.recrafted.client;

import static net.evviria.recrafted.client.PlayerAnim.k;
import static net.evviria.recrafted.client.PlayerAnim.smooth;

/** Procedural idle gestures. After the player has stood still for a while, short scenes
 *  play in fixed slots. The pool of scenes comes from the held item kind; which scene plays
 *  in a slot and when it starts are derived from the player's seed, so every client gets
 *  the same result. Gestures are suppressed whenever the player is doing something else
 *  (moving, attacking, using, riding, hurt, ...). */
final class IdleAnim {
    private IdleAnim() {}

    /** Slot timing in seconds of idling: the first slot opens at FIRST, one slot every SLOT,
     *  each scene start delayed by up to JITTER. Scene ids index LEN, SND and SND_AT. */
    static final float FIRST = 6.0f, SLOT = 11.0f, JITTER = 3.0f;
    static final int SWORD_INSPECT = 0, SWORD_TWIRL = 1, AXE_WEIGH = 2, AXE_SHOULDER = 3,
        TOOL_INSPECT = 4, TOOL_TAP = 5, FIST_KNUCKLES = 6, FIST_SHAKE = 7, FIST_PALM = 8,
        TOSS = 9, TURN_LOOK = 10, TORCH_RAISE = 11, FOOD_SNIFF = 12, POTION_SWIRL = 13,
        POTION_LIGHT = 14, BOW_STRING = 15, SPEAR_PLANT = 16, ROD_FLICK = 17, SHIELD_STRAP = 18,
        CROSSBOW_BRACE = 19, TOTEM_GAZE = 20;

    /**
     * One entry per scene id, in id order; LEN, SND and SND_AT must all keep 21 entries. Keyframe
     * tracks in first() end at these lengths.
     */
    private static final float[] LEN = {
        3.0f, 1.1f, 1.6f, 3.2f, 2.6f, 2.4f, 2.4f, 1.3f, 2.4f, 1.0f,
        2.6f, 3.4f, 2.6f, 2.4f, 2.8f, 2.2f, 2.6f, 1.3f, 1.4f, 2.4f, 3.0f };
    static final byte S_NONE = 0, S_BLADE = 1, S_GRIP = 2, S_SLOSH = 3, S_KNUCKLES = 4, S_TOSS = 5;
    private static final byte[] SND = {
        S_BLADE, S_GRIP, S_GRIP, S_GRIP, S_NONE, S_GRIP, S_KNUCKLES, S_NONE, S_NONE, S_TOSS,
        S_NONE, S_NONE, S_NONE, S_SLOSH, S_SLOSH, S_GRIP, S_GRIP, S_NONE, S_GRIP, S_GRIP, S_NONE };
    /**
     * Each time lies inside the matching scene's length, e.g. AXE_WEIGH sounds at 0.35 s and 0.9 s
     * of its 1.6 s.
     */
    private static final float[][] SND_AT = {
        {0.6f}, {0.75f}, {0.35f, 0.9f}, {0.6f}, {}, {0.7f, 1.05f}, {0.85f}, {}, {},
        {0.68f}, {}, {}, {}, {0.3f, 1.2f}, {0.6f}, {0.6f, 1.0f}, {0.5f}, {}, {0.4f}, {0.45f}, {} };

    private static final int[] NONE = {}, SWORD = {SWORD_INSPECT, SWORD_TWIRL};
    private static final int[] AXE = {AXE_WEIGH, AXE_SHOULDER, TOOL_INSPECT};
    private static final int[] TOOL = {TOOL_INSPECT, TOOL_TAP};
    private static final int[] FIST = {FIST_KNUCKLES, FIST_SHAKE, FIST_PALM};
    private static final int[] BLOCK = {TOSS, TURN_LOOK};
    private static final int[] TORCH = {TORCH_RAISE};
    private static final int[] FOOD = {FOOD_SNIFF, TURN_LOOK};
    private static final int[] POTION = {POTION_SWIRL, POTION_LIGHT};
    private static final int[] SHIELD = {SHIELD_STRAP};
    private static final int[] ROD = {ROD_FLICK};
    private static final int[] THROW = {TOSS};
    private static final int[] BOW = {BOW_STRING, TURN_LOOK};
    private static final int[] CROSSBOW = {CROSSBOW_BRACE, TURN_LOOK};
    private static final int[] TOTEM = {TOTEM_GAZE};
    private static final int[] SPEAR = {SPEAR_PLANT, SWORD_TWIRL};
    private static final int[] OTHER = {TURN_LOOK};

    /** Scene pool for the held item kind. Kind 16 gets the empty pool: no idle scenes. */
    static int[] scenes(byte held) {
        switch (held) {
            case 0: return FIST;
            case 1: return SWORD;
            case 2: return AXE;
            case 3: case 4: case 5: return TOOL;
            case 6: return BOW;
            case 7: return CROSSBOW;
            case 8: return SPEAR;
            case 9: return BLOCK;
            case 10: return TORCH;
            case 11: return FOOD;
            case 12: return POTION;
            case 13: return SHIELD;
            case 14: return ROD;
            case 15: return THROW;
            case 16: return NONE;
            case 17: return TOTEM;
            default: return OTHER;
        }
    }
    /**
     * Negative ids come from the empty pool and mean no scene; ids at or above 21 are out of range
     * for LEN, SND and SND_AT.
     */
    static float len(int id) { return id < 0 ? 0f : LEN[id]; }
    /** Sound kind (S_*) of a scene, S_NONE when silent. */
    static byte sound(int id) { return id < 0 ? S_NONE : SND[id]; }
    /** Trigger times of the scene's sound within the scene. */
    static float[] soundAt(int id) { return id < 0 ? new float[0] : SND_AT[id]; }

    private static int hash(int seed, int n) {
        // Pure integer mixing of seed and slot; int multiplication wraps, so every client with the
        // same seed gets the same value. The final mask keeps it non-negative so the % in callers
        // never yields a negative index.
        int h = seed * 0x9E3779B1 + n * 0x85EBCA6B;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        return h & 0x7fffffff;
    }
    private static float start(int seed, int n) {
        // Start within slot n: FIRST + n*SLOT plus up to JITTER, from a hash key (n*7+3) that
        // differs from the scene-pick key, so timing and choice vary independently. Slot 0 starts
        // between 6.0 and 9.0 s and slot 1 between 17.0 and 20.0 s; with a 3.4 s scene, a slot
        // never overruns the next.
        return FIRST + n * SLOT + (hash(seed, n * 7 + 3) % 1000) / 1000f * JITTER;
    }
    /** Scene for slot n, picked from the pool by the seed; avoids repeating the previous
     *  slot's pick when the pool allows it. */
    private static int choice(int seed, int n, int[] pool) {
        // Returning -1 keeps the % below from dividing by zero for the empty pool.
        if (pool.length == 0) return -1; // empty pool: no scene
        int c = hash(seed, n) % pool.length;
        // Re-derives the previous slot's pick with the same hash and steps to the neighbouring
        // entry when both would match. The previous slot's own adjustment is ignored, so
        // back-to-back repeats are avoided only in the common case.
        if (pool.length > 1 && n > 0 && pool[hash(seed, n - 1) % pool.length] == pool[c])
            c = (c + 1) % pool.length;
        return pool[c];
    }

    /** Scene playing at idle time t, or -1 between scenes. */
    static int sceneAt(int seed, byte held, float t) {
        if (t < FIRST) return -1;
        // Slot index from idle time: t = 20 gives (20 - 6) / 11 = 1, so slot 1. The scene of a
        // slot can only be seen while t is inside that slot.
        int n = (int) ((t - FIRST) / SLOT);
        int id = choice(seed, n, scenes(held));
        float lt = t - start(seed, n);
        // Between slot start and the jittered scene start, and after the scene's length, the slot
        // shows nothing.
        return id >= 0 && lt >= 0f && lt <= len(id) ? id : -1;
    }
    /** Elapsed time within the current slot's scene (only meaningful when sceneAt >= 0). */
    static float localAt(int seed, float t) {
        // Must compute the same slot as sceneAt for the same t, or the local time would belong to
        // another scene.
        int n = (int) ((t - FIRST) / SLOT);
        return t - start(seed, n);
    }

    /** Idle time to sample: the live idleT, or the held time while a reset fades the
     *  previous scene out. */
    private static float when(PlayerAnim.In in) {
        // While a reset is fading out (idleFade > 0) and idle time has restarted below FIRST,
        // sampling idleHold keeps the old scene frozen in place instead of jumping to nothing.
        return in.idleFade > 0f && in.idleT < FIRST ? in.idleHold : in.idleT;
    }
    private static float weight(PlayerAnim.In in) {
        // The fade weight applies only under the same condition as when(), so a scene running
        // normally is always at full strength.
        return (in.idleFade > 0f && in.idleT < FIRST) ? in.idleFade : 1f;
    }

    static boolean allowed(PlayerAnim.In in) {
        // Every check must pass; any activity, even slight crossbow aim or load above 0.01,
        // cancels the gesture at once with no fade.
        return in.moveKind < 0                          // not moving
            && in.swingKind == -1 && in.drawT < 0f && in.use == 0
            && in.xbAim < 0.01f && in.xbLoad < 0.01f && in.xbShotT < 0f
            && in.fatigue < 0.3f && in.nervous < 0.2f
            && in.ride == 0 && in.climb <= 0f && in.glide <= 0f
            && in.hurt <= 0f && in.death <= 0f         // not hurt or dying
            && in.drawItemT < 0f;                      // not switching items
    }

    /** First-person offsets added into out: 0-2 position, 3-5 rotation, 6 camera tilt;
     *  18-22 take the offhand pose when a scene uses it. */
    static void first(PlayerAnim.In in, float[] out) {
        // Nothing is written when gestures are not allowed, so out keeps whatever the caller put
        // there.
        if (!allowed(in)) return;
        float T = when(in), w = weight(in);
        int id = sceneAt(in.seed, in.held, T);
        // A zero weight means the fade has finished; skipping avoids adding zero offsets and
        // overwriting the offhand slots.
        if (id < 0 || w <= 0f) return;
        float t = localAt(in.seed, T);
        float x = 0, y = 0, z = 0, rx = 0, ry = 0, rz = 0, cam = 0; // cam: camera tilt
        // The offhand defaults only matter when a scene raises gw above zero.
        float gw = 0, gx = -.3f, gy = -0.42f, gz = -0.60f; // offhand pose, used when gw > 0
        switch (id) {
            case SWORD_INSPECT:
                x = k(t, 0, 0, .5f, -.16f, 2.3f, -.14f, 3f, 0);
                y = k(t, 0, 0, .5f, .06f, 2.3f, .07f, 3f, 0);
                z = k(t, 0, 0, .5f, .08f, 2.3f, .06f, 3f, 0);
                ry = k(t, 0, 0, .5f, -38f, 1.3f, -30f, 1.7f, 22f, 2.3f, 18f, 3f, 0);
                rz = k(t, 0, 0, .5f, 32f, 2.3f, 26f, 3f, 0);
                rx = k(t, 0, 0, .5f, -8f, 1.5f, -14f, 2.3f, -6f, 3f, 0);
                cam = k(t, 0, 0, .5f, 1.2f, 2.3f, 1.2f, 3f, 0); // the up-close gets the lean-in
                break;
            case SWORD_TWIRL: // finger twirl
                y = k(t, 0, 0, .2f, -.03f, .38f, .07f, .62f, 0, .74f, -.025f, 1.1f, 0);
                // smooth is fed values below 0 before 0.32 s and above 1 after 0.70 s; the turn
                // relies on it holding its ends there, so the angle is 0 at the start and -360 at
                // the end, which looks the same as no turn.
                ry = -360f * smooth((t - .32f) / .38f); // one full turn
                rx = k(t, 0, 0, .2f, 8f, .38f, -6f, .74f, 4f, 1.1f, 0);
                x = k(t, 0, 0, .38f, -.03f, 1.1f, 0);
                break;
            case AXE_WEIGH: // bounce the axe to feel its weight
                y = k(t, 0, 0, .25f, -.07f, .45f, .04f, .7f, -.06f, .95f, .03f, 1.6f, 0);
                rx = k(t, 0, 0, .25f, 14f, .45f, -8f, .7f, 12f, .95f, -6f, 1.6f, 0);
                z = k(t, 0, 0, .25f, .03f, 1.6f, 0);
                rz = k(t, 0, 0, .4f, -6f, 1.6f, 0);
                break;
            case AXE_SHOULDER: // rest the axe on the shoulder
                {
                    float hold = k(t, 0, 0, .6f, 1f, 2.5f, 1f, 3.2f, 0);
                    // Every offset scales by hold, so the shoulder pose and its small bob both
                    // fade in by 0.6 s and out by 3.2 s, the scene's length.
                    x = -.06f * hold; y = .13f * hold + (float) Math.sin(t * 3f) * .006f * hold; z = .12f * hold;
                    rx = -50f * hold; rz = -16f * hold;
                }
                break;
            case TOOL_INSPECT: // bring the tool up and turn it to look at it
                x = k(t, 0, 0, .5f, -.14f, 1.9f, -.13f, 2.6f, 0);
                y = k(t, 0, 0, .5f, .09f, 1.9f, .10f, 2.6f, 0);
                z = k(t, 0, 0, .5f, .05f, 2.6f, 0);
                rz = k(t, 0, 0, .5f, 38f, 1.9f, 34f, 2.6f, 0);
                ry = k(t, 0, 0, .5f, -24f, 1.2f, -30f, 1.9f, -10f, 2.6f, 0);
                rx = k(t, 0, 0, .5f, -14f, 1.9f, -10f, 2.6f, 0);
                break;
            case TOOL_TAP: // tap the tool against the other hand
                gw = k(t, 0, 0, .35f, 1f, 1.8f, 1f, 2.4f, 0); gx = -.16f; gy = -.40f; gz = -.58f;
                x = k(t, 0, 0, .4f, -.16f, 1.8f, -.16f, 2.4f, 0);
                y = k(t, 0, 0, .4f, .04f, 1.8f, .04f, 2.4f, 0);
                z = k(t, 0, 0, .4f, .02f, 2.4f, 0);
                rx = k(t, 0, 0, .4f, -10f, .6f, -22f, .7f, 6f, .95f, -22f, 1.05f, 6f, 1.8f, -8f, 2.4f, 0);
                rz = k(t, 0, 0, .4f, 30f, 1.8f, 28f, 2.4f, 0);
                break;
            case FIST_KNUCKLES: // crack the knuckles
                x = k(t, 0, 0, .45f, -.20f, 1.6f, -.20f, 2.4f, 0);
                y = k(t, 0, 0, .45f, .10f, .8f, .12f, .95f, .08f, 1.6f, .10f, 2.4f, 0);
                z = k(t, 0, 0, .45f, .06f, 2.4f, 0);
                rz = k(t, 0, 0, .45f, 24f, .8f, 30f, .95f, 18f, 1.6f, 24f, 2.4f, 0);
                rx = k(t, 0, 0, .45f, -10f, 2.4f, 0);
                gw = k(t, 0, 0, .4f, 1f, 1.7f, 1f, 2.4f, 0); gx = k(t, 0, -.30f, .45f, -.12f, 1.6f, -.12f, 2.4f, -.30f); gy = -.36f; gz = -.56f; // offhand comes in to meet it
                break;
            case FIST_SHAKE: // limber up — fast tremor
                {
                    // The tremor envelope peaks at 0.12 s and dies by 1.0 s, before the 1.3 s
                    // scene end, so the sine at 55 rad/s never leaves a residue.
                    float e = k(t, 0, 0, .12f, 1f, 1f, 0);
                    float osc = (float) Math.sin(t * 55f) * e;
                    rz = osc * 12f; x = osc * .015f;
                    y = k(t, 0, 0, .12f, -.04f, 1.3f, 0);
                    rx = k(t, 0, 0, .12f, 10f, 1.3f, 0);
                }
                break;
            case FIST_PALM: // look at the palm
                x = k(t, 0, 0, .5f, -.12f, 1.8f, -.12f, 2.4f, 0);
                y = k(t, 0, 0, .5f, .12f, 1.8f, .12f, 2.4f, 0);
                z = k(t, 0, 0, .5f, .08f, 2.4f, 0);
                rx = k(t, 0, 0, .5f, -36f, 1.8f, -30f, 2.4f, 0);
                ry = k(t, 0, 0, .5f, -50f, 1.1f, -62f, 1.8f, -55f, 2.4f, 0);
                break;
            case TOSS: // toss it up and catch it
                y = k(t, 0, 0, .15f, -.04f, .4f, .15f, .66f, -.03f, .8f, .01f, 1f, 0);
                // Same shape as the twirl: a full -360 flip from 0.18 s to 0.66 s, ending level.
                rx = -360f * smooth((t - .18f) / .48f); // one full flip in the air
                z = k(t, 0, 0, .4f, -.03f, .66f, 0);
                cam = k(t, 0, 0, .4f, -.8f, .7f, 0); // the head follows the toss
                break;
            case TURN_LOOK:
                x = k(t, 0, 0, .5f, -.10f, 2f, -.10f, 2.6f, 0);
                y = k(t, 0, 0, .5f, .06f, 2f, .06f, 2.6f, 0);
                z = k(t, 0, 0, .5f, .06f, 2.6f, 0);
                ry = k(t, 0, 0, .5f, -40f, 1.2f, -40f, 1.5f, 30f, 2f, 25f, 2.6f, 0);
                rx = k(t, 0, 0, .5f, -12f, 2f, -12f, 2.6f, 0);
                break;
            case TORCH_RAISE: // raise the torch and let it sway
                {
                    float hold = k(t, 0, 0, .6f, 1f, 2.7f, 1f, 3.4f, 0);
                    x = -.06f * hold; y = .14f * hold; z = -.08f * hold;
                    rx = -6f * hold; rz = (float) Math.sin(t * 2.2f) * 4f * hold; cam = -1.5f * hold;
                }
                break;
            case FOOD_SNIFF: // bring it up, sniff twice, lower it
                x = k(t, 0, 0, .55f, -.30f, 1.9f, -.30f, 2.6f, 0);
                z = k(t, 0, 0, .55f, .18f, 1.9f, .18f, 2.6f, 0);
                y = k(t, 0, 0, .55f, .12f, 1f, .15f, 1.15f, .12f, 1.3f, .15f, 1.45f, .12f, 1.9f, .12f, 2.6f, 0);
                rx = k(t, 0, 0, .55f, -18f, 1.9f, -18f, 2.6f, 0);
                cam = k(t, 0, 0, .55f, 2f, 1.9f, 2f, 2.6f, 0);
                break;
            case POTION_SWIRL: // watch the little storm: slow circle
                {
                    float e = k(t, 0, 0, .3f, 1f, 1.9f, 1f, 2.4f, 0);
                    float a = t * 9f;
                    x = -.06f * e + (float) Math.cos(a) * .025f * e;
                    z = .03f * e + (float) Math.sin(a) * .025f * e;
                    rz = (float) Math.sin(a) * 14f * e;
                    y = .04f * e;
                }
                break;
            case POTION_LIGHT: // hold it up to the light
                {
                    float hold = k(t, 0, 0, .6f, 1f, 2.1f, 1f, 2.8f, 0);
                    y = .2f * hold;
                    x = -.12f * hold; z = -.04f * hold;
                    rx = -26f * hold; rz = k(t, 0, 0, .6f, 10f, 1.4f, -10f, 2.1f, 8f, 2.8f, 0);
                    cam = -3f * hold;
                }
                break;
            case BOW_STRING: // trial pull
                x = k(t, 0, 0, .4f, -.08f, 1.6f, -.08f, 2.2f, 0);
                rz = k(t, 0, 0, .4f, 16f, 1.6f, 16f, 2.2f, 0);
                z = k(t, 0, 0, .4f, .02f, .55f, .06f, .62f, 0, .9f, .06f, 1f, 0, 2.2f, 0);
                break;
            case ROD_FLICK: // quick double flick of the rod
                rx = k(t, 0, 0, .3f, -14f, .45f, 6f, .7f, -10f, .85f, 4f, 1.3f, 0);
                y = k(t, 0, 0, .3f, .04f, 1.3f, 0);
                break;
            case SHIELD_STRAP: // adjust the strap
                rz = k(t, 0, 0, .35f, -10f, .55f, 8f, .75f, -4f, 1.4f, 0);
                y = k(t, 0, 0, .35f, -.03f, 1.4f, 0);
                break;
            case CROSSBOW_BRACE: // brace the crossbow downward and rock it
                {
                    float hold = k(t, 0, 0, .5f, 1f, 1.8f, 1f, 2.4f, 0);
                    y = -.10f * hold;
                    z = .06f * hold; rx = 30f * hold;
                    rz = k(t, 0, 0, .5f, 8f, 1f, 14f, 1.4f, 6f, 1.8f, 8f, 2.4f, 0);
                }
                break;
            case TOTEM_GAZE:
                {
                    float hold = k(t, 0, 0, .7f, 1f, 2.3f, 1f, 3f, 0);
                    x = -.18f * hold;
                    y = .14f * hold; z = .02f * hold; rx = -14f * hold;
                    ry = (float) Math.sin(t * 1.6f) * 22f * hold;
                    cam = -0.8f * hold;
                }
                break;
            case SPEAR_PLANT:
                {
                    float hold = k(t, 0, 0, .5f, 1f, 1.9f, 1f, 2.6f, 0);
                    y = -.12f * hold;
                    rx = 23f * hold; x = -.04f * hold;
                }
                break;
            default: return;
        }
        // Offsets are added, scaled by the fade weight, so other layers may already have written
        // into out.
        out[0] += x * w; out[1] += y * w; out[2] += z * w;
        out[3] += rx * w; out[4] += ry * w; out[5] += rz * w; out[6] += cam * w;
        // The offhand slots are overwritten, not added: a scene owns the offhand pose while
        // active. Only the weight fades; the position is set outright, and slot 22 is cleared.
        if (gw > 0f) { out[18] = gw * w; out[19] = gx; out[20] = gy; out[21] = gz; out[22] = 0f; }
    }

    /** Third-person arm and head offsets for the current scene; skipped while the limbs
     *  are moving or the player is in the air. */
    static void third(PlayerAnim.In in, float[] out) {
        // Third person also bows out while the limbs swing or the player is airborne, where
        // first() would still play.
        if (!allowed(in) || in.limbAmount > .1f || in.air > .1f) return;
        float T = when(in), w = weight(in);
        int id = sceneAt(in.seed, in.held, T);
        if (id < 0 || w <= 0f) return;
        float t = localAt(in.seed, T), L = len(id);
        // Envelope rising over min(0.5, L/4) and falling over min(0.6, 0.3L). For L = 1.1 it rises
        // by 0.275 s, holds to 0.77 s and falls to 0 at 1.1 s; for L = 3.0 it rises by 0.5 s and
        // falls from 2.4 s.
        float lift = k(t, 0, 0, Math.min(.5f, L * .25f), 1f, L - Math.min(.6f, L * .3f), 1f, L, 0) * w;
        float ax = 0f, ay = 0f, az = 0f, hx = 0f, hy = 0f, ox = 0f; // ox: offhand arm raise
        switch (id) {
            case AXE_SHOULDER: ax = -2.1f; az = -.25f; hx = 0f; hy = .15f; break;
            case SWORD_TWIRL: case AXE_WEIGH: case ROD_FLICK: case SHIELD_STRAP: ax = -.3f; hx = .15f; break;
            case TOOL_TAP: // the offhand joins in
                // The keyframes match the tool tap times in first() so both views strike together.
                ax = -0.95f + k(t, 0, 0, .4f, 0f, .6f, -.15f, .7f, .10f, .95f, -.15f, 1.05f, .10f, 1.8f, 0f);
                ay = 0.40f; ox = -0.85f; hx = .3f; break;
            case TORCH_RAISE: ax = -1.15f; hx = -.12f; break;
            case FIST_KNUCKLES:
                ax = -1.0f; ay = 0.45f; ox = -1.0f; hx = .2f; break;
            // Same 55 rad/s tremor and envelope as the first-person shake, to stay in step.
            case FIST_SHAKE: ax = -0.4f; az = (float) Math.sin(t * 55f) * .12f * k(t, 0, 0, .12f, 1f, 1f, 0); hx = .1f; break;
            case TOSS: ax = -0.75f + k(t, 0, 0, .4f, -.35f, .66f, 0); hx = k(t, 0, 0, .4f, -.3f, .66f, .1f, 1f, 0); break;
            case POTION_LIGHT: ax = -1.9f; hx = -.35f; break;
            case SPEAR_PLANT: case CROSSBOW_BRACE: ax = -0.5f; hx = .05f; break;
            default: ax = -1.05f; ay = 0.42f; hx = .32f; hy = -.25f; break; // arm raised in front
        }
        // Arm channels: main arm at 4 (right-handed) or 7 (left-handed), the other arm at the other.
        boolean left = in.mainLeft; float sg = left ? -1f : 1f; int o = left ? 7 : 4, m = left ? 4 : 7;
        // Forward raise is not mirrored; sideways and twist channels flip sign for left-handed
        // players.
        out[o] += ax * lift; out[o + 1] += ay * sg * lift; out[o + 2] += az * sg * lift;
        // The other arm moves only in scenes that set ox.
        if (ox != 0f) { out[m] += ox * lift; out[m + 1] += .45f * sg * lift; out[m + 2] += .10f * sg * lift; }
        // Head yaw (channel 1) is mirrored with the hands; head pitch is not.
        out[0] += hx * lift; out[1] += hy * sg * lift;
    }

}
