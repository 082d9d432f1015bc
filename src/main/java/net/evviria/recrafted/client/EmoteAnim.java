/*
 * Drives twelve player emotes, each an id that indexes parallel tables of length, full-body, aimed
 * and symmetric flags. root() adds or blends whole-body offsets into o[], and parts() writes
 * per-part rotation targets into p[] (six floats per part). Both return early when in.emoteW is
 * near zero and scale their motion by that weight times a fade envelope. event() is asked
 * separately for each time step (t0, t1] and reports clap, step or snap cues timed to the same
 * curves. SIT is delegated to SitAnim, and DANCE cycles three moves weighted by dancePhase().
 */
package net.evviria.recrafted.client;

public final class EmoteAnim {
    public static final int FADE_TICKS = 5;

    /**
     * Each id is the index into KEYS, LEN, FULL_BODY, AIMED and SYMMETRIC, and COUNT bounds
     * valid(). A new emote needs an entry at the same index in every array.
     */
    public static final int WAVE = 0, CHEER = 1, BOW = 2, SALUTE = 3, CLAP = 4,
        POINT = 5, SHRUG = 6, FACEPALM = 7, THINK = 8, SIT = 9, DANCE = 10,
        FLEX = 11, COUNT = 12;

    public static final String[] KEYS = {"wave", "cheer", "bow", "salute", "clap",
        "point", "shrug", "facepalm", "think", "sit", "dance", "flex"};
    /**
     * Lengths are in the same seconds as in.emoteT. A zero length marks a looping emote (THINK,
     * SIT, DANCE): loops() reports it, and env() then only fades in.
     */
    private static final float[] LEN = {2.4f, 2.4f, 2.2f, 2.0f, 2.6f, 1.8f, 1.8f, 2.6f, 0f, 0f, 0f, 2.8f};
    /**
     * When true, root() and parts() use st = 1 instead of still(), so the pose plays at full
     * strength while the legs move. It also skips the off-leg weight shift in parts().
     */
    private static final boolean[] FULL_BODY = {false, false, true, false, false, false, false, false, false, true, true, false};
    /**
     * Aimed emotes turn the body in root() and the head in parts() toward in.emoteFace.
     */
    private static final boolean[] AIMED = {true, true, true, true, true, false, true, false, false, false, false, true};
    /**
     * Symmetric emotes skip the slow roll drift in root() and the off-leg lean in parts().
     */
    private static final boolean[] SYMMETRIC = {false, true, false, false, true, false, false, false, false, false, false, true};

    /**
     * Return codes of event(); EV_NONE is also returned for invalid ids and empty windows.
     */
    public static final int EV_NONE = 0, EV_CLAP = 1, EV_STEP = 2, EV_SNAP = 3;

    // Dance tempo in beats per second, and beats per dance move
    static final float BEAT = 2.1f;
    /**
     * At 2.1 beats per second a move of 8 beats lasts about 3.81 s, so pump, sway and disco repeat
     * about every 11.4 s.
     */
    static final int MOVE_BEATS = 8;

    private EmoteAnim() {}

    /**
     * Every table lookup below goes through this check, so an out-of-range id yields false or 0
     * instead of an index exception.
     */
    public static boolean valid(int id) {
        return id >= 0 && id < COUNT;
    }

    public static boolean loops(int id) {
        return valid(id) && LEN[id] <= 0f;
    }

    public static float len(int id) {
        return valid(id) ? LEN[id] : 0f;
    }

    public static boolean fullBody(int id) {
        return valid(id) && FULL_BODY[id];
    }

    public static boolean aimed(int id) {
        return valid(id) && AIMED[id];
    }

    static boolean symmetric(int id) {
        return valid(id) && SYMMETRIC[id];
    }

    /** Fade envelope: ramps in at the start and, for emotes with a length,
        fades out before the end. Looping emotes only fade in. */
    private static float env(float t, float len) {
        if (len <= 0f) return PlayerAnim.smooth(PlayerAnim.clamp(t / 0.5f, 0f, 1f));
        // Finite emotes fade in over 0.25 s and out over the last 0.30 s. For WAVE (length 2.4) at
        // t = 2.25 the fade-out factor is smooth(0.15 / 0.30) = smooth(0.5).
        return PlayerAnim.smooth(PlayerAnim.clamp(t / 0.25f, 0f, 1f))
            * PlayerAnim.smooth(PlayerAnim.clamp((len - t) / 0.30f, 0f, 1f));
    }

    static float over(float x) {
        return PlayerAnim.k(x, 0f, 0f, 0.6f, 1.08f, 1f, 1f);
    }

    private static float rise(float t, float a, float b) {
        // Maps t onto the 0..1 input of over(): t = a gives 0 and t = b gives 1. For example
        // rise(0.39, 0.08, 0.70) passes 0.5.
        return over((t - a) / (b - a));
    }

    private static float hold(float t, float a, float b, float c, float d) {
        // Ramps in across a..b and out across c..d, so the result is non-zero only between a and
        // d. The bounds must satisfy a < b and c < d to avoid dividing by zero.
        return PlayerAnim.smooth((t - a) / (b - a)) * (1f - PlayerAnim.smooth((t - c) / (d - c)));
    }

    /** Accelerating clap rhythm: cycles complete faster as t grows. */
    static float clapPhase(float t) {
        // Each integer the phase crosses is one clap. The rate is the derivative 1.9 + 1.1t, about
        // 1.9 claps per second at the start and 4.1 by t = 2.
        return 1.9f * t + 0.55f * t * t;
    }

    private static float still(PlayerAnim.In in) {
        // Gives 1 when in.limbAmount is 0 and fades to 0 once it reaches 0.25. Non-full-body
        // emotes are multiplied by this, so they fade while the legs move.
        return 1f - PlayerAnim.smooth(PlayerAnim.clamp(in.limbAmount / 0.25f, 0f, 1f));
    }

    private static float sin(float x) {
        return (float) Math.sin(x);
    }

    public static int event(int id, float t0, float t1) {
        // A cue fires only when its time lies in the half-open window (t0, t1]. Each time is
        // therefore reported once across consecutive calls, and an empty or reversed window
        // reports nothing.
        if (!valid(id) || t1 <= t0) return EV_NONE;
        switch (id) {
            case CHEER: return t0 < 0.56f && t1 >= 0.56f ? EV_STEP : EV_NONE;
            case SALUTE: return t0 < 0.14f && t1 >= 0.14f ? EV_STEP : EV_NONE;
            case CLAP:
                // The start of the window is raised to 0.3 s. Claps fire at integer clapPhase
                // crossings up to LEN - 0.25 = 2.35 s, where the phase is about 7.5, so phases 1
                // through 7 give seven claps; the first is near t = 0.46.
                return t1 > 0.35f && t1 <= LEN[CLAP] - 0.25f
                    && Math.floor(clapPhase(t1)) > Math.floor(clapPhase(Math.max(t0, 0.3f)))
                    ? EV_CLAP : EV_NONE;
            case SIT: return t0 < 0.48f && t1 >= 0.48f ? EV_STEP : EV_NONE;
            // floor(t * BEAT / 2) advances every two beats, about every 0.95 s, so the first dance
            // step lands near t = 0.95.
            case DANCE: return t1 > 0.4f
                && Math.floor(t1 * BEAT / 2f) > Math.floor(t0 * BEAT / 2f)
                ? EV_STEP : EV_NONE;
            // These two snap times are the same times that appear in FLEX's squat curve in root().
            case FLEX: return (t0 < 0.42f && t1 >= 0.42f) || (t0 < 1.36f && t1 >= 1.36f) ? EV_SNAP : EV_NONE;
            default: return EV_NONE;
        }
    }

    // ---------- whole-body offsets ---------------------------------------

    static void root(PlayerAnim.In in, float[] o) {
        float w = in.emoteW;
        // Below this weight the emote adds nothing, so the offsets in o[] pass through unchanged.
        if (w <= 0.001f || !valid(in.emote)) return;
        int id = in.emote;
        float t = in.emoteT;
        // e is the faded weight. Some curves below use w alone (the CHEER hop, the SALUTE clicks,
        // SHRUG) so that they follow their own keyed timing without the envelope.
        float e = env(t, LEN[id]) * w;
        float st = FULL_BODY[id] ? 1f : still(in);
        // sg flips every sideways term so that a left main hand mirrors the pose.
        float sg = in.mainLeft ? -1f : 1f;

        // The facing turn is clamped to ±50 in the units of in.emoteFace, which parts() converts
        // from degrees.
        if (AIMED[id] && in.emoteFace != 0f) o[25] += PlayerAnim.clamp(in.emoteFace, -50f, 50f) * e;

        // Slow weight shift on one-sided poses (roll / sway)
        if (!SYMMETRIC[id] && id != SALUTE && id != SIT && id != BOW) {
            // The drift sways slowly with in.age, with a period of 2π / 0.055, about 114 age
            // units, independent of the emote time.
            float drift = sin(in.age * 0.055f + 0.7f);
            o[15] += sg * drift * 1.3f * e * st;
            o[26] += sg * drift * 0.018f * e * st;
        }

        switch (id) {
            case WAVE -> {
                float r = rise(t, 0.08f, 0.70f);
                o[15] += -sg * 2.2f * r * e * st;
                o[26] += sg * 0.025f * r * e * st;
            }
            case CHEER -> {
                float dip = PlayerAnim.k(t, 0f,0f,0.18f,-0.085f,0.27f,0f);
                float hop = PlayerAnim.k(t, 0.24f,0f,0.40f,0.20f,0.56f,0f);
                float land = PlayerAnim.k(t, 0.54f,0f,0.64f,-0.06f,0.80f,0f);
                float pump = Math.abs(sin((t - 0.6f) * 6.5f)) * hold(t, 0.6f, 0.8f, 1.9f, 2.2f);
                o[16] += (dip + hop + land - 0.03f * pump) * w * st;
                o[14] += PlayerAnim.k(t, 0f,0f,0.18f,6f,0.38f,-5f,0.6f,2f,0.9f,-2f) * e * st;
            }
            case BOW -> {
                float b = PlayerAnim.k(t, 0.30f,0f,0.75f,1f,1.5f,1f,2f,0f);
                // BOW blends these offsets toward its own values instead of adding. At w = 1 any
                // earlier o[14], o[15] and o[16] are replaced, so the bow stays upright and
                // centred.
                o[14] = PlayerAnim.mix(o[14], PlayerAnim.k(t, 0f,0f,0.25f,-3f,0.45f,0f) * w, w);
                o[16] = PlayerAnim.mix(o[16], -0.05f * b + PlayerAnim.k(t, 0f,0f,0.2f,0.02f,0.4f,0f), w);
                o[15] = PlayerAnim.mix(o[15], 0f, w);
            }
            case SALUTE -> {
                float click = PlayerAnim.k(t, 0f,0f,0.1f,0.025f,0.16f,-0.012f,0.26f,0f);
                o[16] += click * w * st;
                o[14] += -2f * hold(t, 0.1f, 0.3f, 1.5f, 1.8f) * e * st; // step back
                o[16] += PlayerAnim.k(t, 1.45f,0f,1.62f,-0.018f,1.85f,0f) * w * st; // re-click
                // Shrinks whatever roll o[15] already held, keeping 20% at e = 1.
                o[15] *= (1f - 0.8f * e); // square up
            }
            case CLAP -> {
                // cl is 0 at each integer phase, the moment event() reports a clap, so (1 - cl)
                // peaks on every clap.
                float cl = Math.abs(sin((float) Math.PI * clapPhase(t)));
                o[16] += -0.014f * (1f - cl) * e * st; // small extra hop each clap
                o[14] += 2f * (1f - cl) * e * st;      // lean forward
            }
            case POINT -> {
                float a = rise(t, 0.15f, 0.32f) * hold(t, 0f, 0.15f, 1.35f, 1.7f);
                o[14] += 4.5f * a * w * st;
                o[27] += 0.04f * a * w * st;
                o[15] += -sg * 1.5f * a * w * st;
            }
            case SHRUG -> {
                float pop = PlayerAnim.k(t, 0f,0f,0.10f,-0.012f,0.30f,0.022f,0.45f,0f,
                    0.82f,0.012f,0.95f,0f);
                o[16] += pop * w * st;
            }
            case FACEPALM -> {
                float slump = hold(t, 0.55f, 1.0f, 1.9f, 2.4f);
                o[14] += 5f * slump * e * st;
                o[16] += -0.02f * slump * e * st;
                o[15] += -sg * 1.2f * slump * e * st; // weight shift to the off side
            }
            case THINK -> {
                float shift = sin(t * 0.8f);
                o[26] += sg * 0.03f * shift * e * st;
                o[15] += sg * 1.4f * shift * e * st;
            }
            case SIT -> SitAnim.root(in, o);
            case FLEX -> {
                float squat = PlayerAnim.k(t, 0f,0f,0.2f,-0.035f,0.42f,0.012f,0.6f,0f,
                    1.2f,0f,1.36f,-0.045f,2.1f,-0.04f,2.3f,0f);
                float pulse = Math.max(0f, sin(t * 10f)) * hold(t, 0.5f, 0.6f, 1.1f, 1.2f);
                o[16] += (squat - 0.01f * pulse) * e * st;
            }
            case DANCE -> {
                // |sin(beat)| repeats once per beat. side = sin(beat / 2) swings to one side and
                // back over four beats.
                float beat = t * BEAT * (float) Math.PI;
                float bounce = -Math.abs(sin(beat)) * 0.10f;
                float[] mv = dancePhase(t); // a=pump, b=sway, c=disco
                float side = sin(beat * 0.5f);
                float x = sg * (mv[0] * side * 0.03f + mv[1] * side * 0.11f
                    + mv[2] * 0.05f * sin(beat));
                float roll = sg * (mv[0] * side * 6f + mv[1] * side * 10f
                    + mv[2] * 8f * sin(beat));
                // DANCE blends toward its values as BOW does, so at full weight it replaces
                // earlier bounce, roll, sway and lean.
                o[16] = PlayerAnim.mix(o[16], bounce * (mv[0] + 0.6f * mv[1] + 0.8f * mv[2]), w);
                o[15] = PlayerAnim.mix(o[15], roll, w);
                o[26] = PlayerAnim.mix(o[26], x, w);
                o[14] = PlayerAnim.mix(o[14], 2f * mv[2], w); // crouch on the drop
            }
            default -> {}
        }
    }

    /** Weights of the three dance moves: a (pump), b (sway), c (disco).
        Each move lasts MOVE_BEATS beats and crossfades in from the previous one. */
    static float[] dancePhase(float t) {
        float beats = t * BEAT;
        // move counts whole moves and into is the beat inside the current move (0..8). For t = 5:
        // beats = 10.5, move = 1, into = 2.5.
        int move = (int) (beats / MOVE_BEATS);
        float into = beats - move * MOVE_BEATS;
        float[] w = new float[3];
        float blend = PlayerAnim.smooth(into);
        // move % 3 cycles pump, sway and disco. The incoming move takes blend and the previous one
        // takes 1 - blend, so the three weights always sum to 1.
        w[move % 3] += blend;
        if (move > 0) w[(move - 1) % 3] += 1f - blend;
        else w[0] += 1f - blend;
        return w;
    }

    // ---------- per-part targets ------------------------------------------
    // p[] holds six floats per part: 0 head, 6 body, 12 right arm,
    // 18 left arm, 24 right leg, 30 left leg.

    static void parts(PlayerAnim.In in, float[] p) {
        float w = in.emoteW;
        if (w <= 0.001f || !valid(in.emote)) return;

        float t = in.emoteT;
        int id = in.emote;
        float e = env(t, LEN[id]) * w;
        float br = sin(in.age * 0.09f) * 0.03f; // body breath
        // Bits 3..6 of in.seed give 0..15, so var ranges from 0.91 to 1.09. It slightly changes
        // the wave and cheer speeds from one seed to another.
        float var = 1f + (((in.seed >>> 3) & 15) - 7.5f) * 0.012f;

        boolean left = in.mainLeft;
        // Part offsets follow the p[] layout above. Main and off sides swap for a left main hand
        // so that one-sided poses mirror.
        int main = left ? 18 : 12, off = left ? 12 : 18;
        int mainLeg = left ? 30 : 24, offLeg = left ? 24 : 30;
        float sg = left ? -1f : 1f;
        // by is read before the switch; DANCE re-reads it after turnBody() changes p[7].
        float by = p[7]; // body yaw
        float st = FULL_BODY[id] ? 1f : still(in);

        // Turn the head toward the facing target (degrees to radians)
        if (AIMED[id] && in.emoteFace != 0f) {
            // 0.017453292 is π / 180, so the facing degrees become the head yaw in radians.
            p[1] -= PlayerAnim.clamp(in.emoteFace, -50f, 50f) * e * 0.017453292f;
        }

        // Breath, and weight on the off leg for one-sided poses
        p[6] += br * 0.5f * e;
        // The same breath offset is applied to slot 4 of both arms.
        p[16] -= br * 6f * e;
        p[22] -= br * 6f * e;
        if (!SYMMETRIC[id] && !FULL_BODY[id]) {
            // The lean goes on slots 0 and 2 of the off leg, with the side taken from sg. SALUTE
            // later blends slot 2 of both legs back to 0.
            p[offLeg] += -0.07f * e * st;
            p[offLeg + 2] += -sg * 0.05f * e * st;
        }

        switch (id) {
            case WAVE -> {
                float ant = PlayerAnim.k(t, 0f,0f,0.12f,1f,0.3f,0f);
                float up = rise(t, 0.08f, 0.70f);
                float amp = PlayerAnim.k(t, 0.35f,0f,0.55f,1f,1.5f,1f,1.95f,0.5f,2.15f,0f);
                float wv = sin((t - 0.35f) * 9.5f * var) * 0.30f * amp;
                // up moves the arm from the small anticipation swing to the raised pose. wv then
                // adds a side-to-side wave whose amplitude follows amp.
                float x = PlayerAnim.mix(0.25f * ant, -0.30f + br, up);
                float z = sg * PlayerAnim.mix(0.12f, 2.55f + wv, up);
                set(p, main, x, by + sg * 0.25f * wv, z, e);
                p[main + 4] -= 0.60f * up * e;
                p[2] += sg * (0.08f * up + wv * 0.12f) * e; // head wobble with the wave
                p[0] += (-0.08f * up + PlayerAnim.k(t, 0.3f,0f,0.45f,0.12f,0.65f,0f)) * e;
                set(p, off, 0.05f * sin(t * 4.75f), by, -sg * 0.10f, e);
            }
            case CHEER -> {
                float up = rise(t, 0.16f, 0.66f);
                float pump = Math.abs(sin((t - 0.6f) * 6.5f * var))
                    * hold(t, 0.6f, 0.8f, 1.9f, 2.2f);
                float down = PlayerAnim.k(t, 0f,0f,0.2f,1f,0.3f,0f);
                float z = PlayerAnim.mix(0.15f, 2.8f - 0.3f * pump, up);
                float x = PlayerAnim.mix(0.55f * down, -0.3f, up);
                set(p, 12, x, by, z, e);
                set(p, 18, x, by, -z, e);
                p[16] -= 0.7f * up * e;
                p[22] -= 0.7f * up * e;
                p[0] += (-0.32f * up + 0.18f * down + 0.08f * pump) * e;
                p[6] += (-0.08f * pump + 0.12f * down) * e;
            }
            case BOW -> {
                // BOW weights use w rather than e. Its own curves return to zero by 2.0–2.2 s,
                // before the 2.2 s length.
                float b = PlayerAnim.k(t, 0.3f,0f,0.75f,1f,1.5f,1f,2f,0f) * w;
                float lag = PlayerAnim.k(t, 0.42f,0f,0.90f,1f,1.62f,1f,2.15f,0f) * w;
                float a = PlayerAnim.k(t, 0f,0f,0.25f,1f,1.9f,1f,2.2f,0f) * w;
                p[6] = PlayerAnim.mix(p[6], 0.62f, b); // torso curl
                p[0] += 0.30f * b + 0.18f * lag - PlayerAnim.k(t, 0f,0f,0.22f,0.15f,0.4f,0f) * w;
                float flourish = PlayerAnim.k(t, 0.10f,0f,0.32f,1f,0.62f,0f); // sweep out
                set(p, main, -0.55f + 0.30f * flourish, by - sg * 0.55f * (1f - flourish),
                    sg * (-0.25f + 0.95f * flourish), a);
                set(p, off, 0.35f, by - sg * 0.25f, sg * 0.20f, a);
                p[main + 5] -= 2f * b; // elbow
                p[mainLeg] += 0.08f * b; // knees give
                p[offLeg] -= 0.08f * b;
            }
            case SALUTE -> {
                // The arm rises from 0.08 to 0.60 s and lowers from 1.45 s over about 0.32 s,
                // ahead of the 2.0 s end.
                float up = rise(t, 0.08f, 0.60f)
                    * (1f - PlayerAnim.smooth((t - 1.45f) / 0.32f)) * w;
                float quiver = PlayerAnim.bite(t, 0.6f, 70f) * 0.04f;
                set(p, main, -2.62f + quiver, by, sg * 0.08f, up);
                set(p, off, 0f, by, sg * 0.05f,
                    PlayerAnim.k(t, 0f,0f,0.15f,1f,1.7f,1f,2f,0f) * w);
                float att = hold(t, 0.08f, 0.25f, 1.55f, 1.85f) * w;
                p[0] += -0.10f * att; // stand tall
                p[6] += -0.06f * att;
                // Blends slot 2 of both legs to 0 while at attention, undoing the off-leg sideways
                // lean added above.
                p[26] = PlayerAnim.mix(p[26], 0f, att * st);
                p[32] = PlayerAnim.mix(p[32], 0f, att * st);
            }
            case CLAP -> {
                float ph = clapPhase(t);
                // cl follows the same phase as root(). At a clap (cl = 0) the arm yaws sit at by ∓
                // 0.55, and between claps they open to by ∓ 0.25.
                float cl = Math.abs(sin((float) Math.PI * ph));
                set(p, 12, -1.25f - 0.10f * (1f - cl), by - 0.55f + 0.30f * cl, 0f, e);
                set(p, 18, -1.25f - 0.10f * (1f - cl), by + 0.55f - 0.30f * cl, 0f, e);
                p[0] += (0.04f + 0.06f * (1f - cl)) * e;
                p[16] -= 0.30f * (1f - cl) * e;
                p[22] -= 0.30f * (1f - cl) * e;
            }
            case POINT -> {
                float a = PlayerAnim.k(t, 0f,0f,0.12f,1f,1.4f,1f,1.8f,0f) * w;
                float out = rise(t, 0.12f, 0.30f);
                float jab = PlayerAnim.k(t, 0.6f,0f,0.66f,1f,0.76f,0f,0.9f,0f,0.96f,0.7f,1.06f,0f);
                // The arm pitch aims at -π/2 plus the head pitch p[0], and its yaw follows the
                // head yaw p[1], so the point follows where the head looks.
                float x = PlayerAnim.mix(-0.85f, -(float) Math.PI / 2f + p[0], out);
                set(p, main, x, p[1] - sg * 0.08f, 0f, a);
                p[main + 5] -= (1.2f * out + 1.4f * jab) * a; // straight arm, extra in the jab
                set(p, off, 0.25f, by + sg * 0.35f, -sg * 0.55f, a);
            }
            case SHRUG -> {
                float s = PlayerAnim.k(t, 0f,0f,0.3f,1f,1.1f,1f,1.6f,0f) * w;
                float pop = PlayerAnim.k(t, 0f,0f,0.10f,-0.25f,0.3f,1.15f,0.42f,1f,
                    0.78f,1f,0.86f,1.25f,1f,1f,1.25f,-0.20f,1.5f,0f);
                set(p, 12, -0.50f, by + 0.30f, 0.45f + 0.08f * pop, s);
                set(p, 18, -0.50f, by - 0.30f, -0.45f - 0.08f * pop, s);
                p[16] -= 1.1f * pop * w;
                p[22] -= 1.1f * pop * w;
                p[2] += sg * 0.20f * s; // head tilt
                p[0] += -0.06f * pop * w;
            }
            case FACEPALM -> {
                float a = PlayerAnim.k(t, 0.42f,0f,0.67f,1f,1.9f,1f,2.4f,0f) * w;
                // A quick head shake at the start, and a slower one while the palm is held between
                // 0.8 and 1.85 s.
                float no = sin(t * 9f) * 0.22f * hold(t, 0f, 0.12f, 0.35f, 0.5f);
                float shake = sin(t * 6f) * 0.09f * hold(t, 0.8f, 0.9f, 1.7f, 1.85f);
                float jolt = PlayerAnim.bite(t, 0.67f, 60f) * 0.15f;
                float drag = PlayerAnim.smooth((t - 1.9f) / 0.45f);
                set(p, main, -2.10f + 0.55f * drag, by - sg * 0.60f, sg * 0.20f, a);
                // head drops into the palm, then drags down slowly
                p[0] += (0.42f * a - jolt - 0.25f * drag * a) * w;
                p[1] += sg * (no + shake) * w;
                p[16] -= 0.6f * hold(t, 0f,0.2f,0.4f,0.6f) * w;
                p[22] -= 0.6f * hold(t, 0f,0.2f,0.4f,0.6f) * w;
                set(p, off, 0.06f * sin(t * 3f), by, -sg * 0.05f, e); // idle hand
            }
            case THINK -> {
                // THINK repeats on an 8 s cycle. The look-up runs from 1.6 to 3.9 s of each cycle,
                // and the raised-hand idea starts only from the second cycle (t > 5), at 5.6 s
                // into the cycle.
                float c = t % 8f;
                float idea = PlayerAnim.k(c, 5.6f,0f,5.78f,1f,6.5f,1f,6.85f,0f)
                    * (t > 5f ? 1f : 0f);
                float tap = Math.max(0f, sin(t * 2.6f)) * 0.06f * (1f - idea);
                float look = PlayerAnim.k(c, 1.6f,0f,2f,1f,3.4f,1f,3.9f,0f);
                // blend from the chin-tap pose to the raised hand on an idea
                float x = PlayerAnim.mix(-1.95f + tap, -2.45f, idea);
                float y = PlayerAnim.mix(by - sg * 0.55f, by, idea);
                float z = PlayerAnim.mix(sg * 0.15f, -sg * 0.30f, idea);
                set(p, main, x, y, z, e);
                set(p, off, -0.95f, by + sg * 0.75f, sg * -0.20f, e * (1f - 0.5f * idea));
                p[0] += (0.18f + br - 0.35f * look - 0.25f * idea) * e; // look up now and then
                p[1] += sg * (sin(t * 0.7f) * 0.25f + 0.20f * look) * e; // slow look around
                p[2] += sg * 0.10f * look * e;
            }
            case SIT -> SitAnim.parts(in, p);
            case DANCE -> {
                float[] mv = dancePhase(t); // a=pump, b=sway, c=disco
                float beat = t * BEAT * (float) Math.PI;
                float a = sin(beat), b = sin(beat * 0.5f);
                // turnBody() rewrites the body yaw and arm pivots, so by must be re-read before
                // the arm targets are built from it.
                turnBody(p, by + sg * (0.35f * b * mv[0] + 0.25f * b * mv[1]) * e);
                by = p[7];
                // a: hands bounce by the head; b: arms swim; c: right hand high
                // overhead, left low across the waist.
                float raise = mv[0] * mv[0];
                float xr = -1.6f + 0.9f * a * raise;
                float xl = -1.6f - 0.9f * a * raise;
                float[] pump = {xr, by + 0.10f * b, zOut(xr) + 0.15f * b,
                    xl, by + 0.10f * b, -zOut(xl) + 0.15f * b};
                float[] swim = {-1.3f, by + 0.6f * b - 0.25f, 0.15f,
                    -1.3f, by + 0.6f * b + 0.25f, -0.15f};
                float up = Math.max(0f, sin(beat * 0.5f)) * mv[2] * mv[2]; // raise only at peak
                float[] disco = {-2.5f * up - 0.4f * (1f - up), by, 0.45f * (1f - up) - 0.25f * up,
                    0.2f, by - 0.35f, -0.55f};
                float[] r = new float[6];
                // The three target sets are blended by the dance weights, which sum to 1.
                for (int i = 0; i < 6; i++) r[i] = pump[i] * mv[0] + swim[i] * mv[1] + disco[i] * mv[2];
                // mirror the arm targets for a left main hand
                if (left) setMirrored(p, r, e);
                else { set(p, 12, r[0], r[1], r[2], e); set(p, 18, r[3], r[4], r[5], e); }
                // The legs alternate with the beat during pump and sway, and during disco they
                // take fixed, opposite offsets.
                p[mainLeg] = PlayerAnim.mix(p[mainLeg], (0.35f * a - 0.10f) * (mv[0] + mv[1]) - 0.15f * mv[2], e);
                p[offLeg] = PlayerAnim.mix(p[offLeg], (-0.35f * a - 0.10f) * (mv[0] + mv[1]) + 0.10f * mv[2], e);
                p[1] += sg * (0.35f * b * mv[0] - 0.20f * b * mv[1]) * e; // head follows the sway
                p[2] += sg * 0.12f * a * e;
                p[0] += (0.06f * Math.abs(a) - 0.20f * up * mv[2]) * e; // tilt back on the drop
            }
            default -> {}
        }
    }

    private static void set(float[] p, int at, float x, float y, float z, float w) {
        // Blends the part's first three slots toward x, y and z with weight w, so a zero weight
        // leaves the part unchanged.
        p[at] = PlayerAnim.mix(p[at], x, w);
        p[at + 1] = PlayerAnim.mix(p[at + 1], y, w);
        p[at + 2] = PlayerAnim.mix(p[at + 2], z, w);
    }

    /** Sideways angle for a pump arm at pitch x; narrows as the arm rises. */
    private static float zOut(float x) {
        // An arm at pitch -1.4 or higher stays at 0.35, and the value drops to -0.40 at -2.5. That
        // covers the pump range xr = -1.6 ± 0.9, which runs from -2.5 to -0.7.
        return 0.35f - 0.75f * PlayerAnim.clamp((-x - 1.4f) / 1.1f, 0f, 1f);
    }

    /** Sets the body yaw, moves the arm pivots around it and turns the arms
        by the same amount. */
    static void turnBody(float[] p, float yaw) {
        // d is the yaw change. The pivots are overwritten, not added, on a radius of 5, so at yaw
        // 0 the right arm pivot is (-5, 0) and the left is (5, 0).
        float d = yaw - p[7];
        p[7] = yaw;
        float s = sin(yaw), c = (float) Math.cos(yaw);
        p[15] = -c * 5f;
        p[17] = s * 5f;
        p[21] = c * 5f;
        p[23] = -s * 5f;
        p[13] += d; // arm yaw
        p[19] += d;
    }

    /** Applies the arm targets to the opposite arms, mirrored about the body yaw. */
    private static void setMirrored(float[] p, float[] r, float w) {
        // The yaw is reflected about the body yaw and z is negated: a right-arm target of by +
        // 0.35 becomes by - 0.35 on the left arm. The main-hand targets therefore go to the left
        // arm.
        float by = p[7];
        set(p, 18, r[0], by - (r[1] - by), -r[2], w);
        set(p, 12, r[3], by - (r[4] - by), -r[5], w);
    }
}
