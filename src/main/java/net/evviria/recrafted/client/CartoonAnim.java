/*
 * Adds cartoon exaggeration scaled by in.cartoon. poses() offsets o slots from vertical speed and
 * landing, squash() accumulates a squash-stretch amount in o[48], and swing() returns an extra
 * stretch curve for certain swing kinds. Airborne effects fade out while paragliding, gliding,
 * climbing or wall sliding.
 */
package net.evviria.recrafted.client;

/** Squash/stretch and velocity body poses. */
public final class CartoonAnim {
    private CartoonAnim() {}

    /**
     * Clamp range for the final o[48] value.
     */
    static final float MIN = -0.20f, MAX = 0.16f;

    static void poses(PlayerAnim.In in, float[] o, float landMove, float walk, float sp, float la, float arms) {
        if (in.cartoon <= 0.001f) return;
        float c = in.cartoon;
        float a = Math.min(1f, in.air * 3f) * (1f - in.paraglide) * (1f - in.glide) * (1f - in.climb)
                * (1f - in.wallSlide);
        if (a > 0.001f) {
            // Example: vy 0.11 gives rise 0.5, and vy -0.3 gives fall 0.48, both before the a
            // weight.
            float rise = PlayerAnim.clamp(in.vy / 0.22f, 0f, 1f) * a;
            float fall = PlayerAnim.clamp(-in.vy * 1.6f, 0f, 1f) * a;
            o[4] += (-1.15f * rise - 0.35f * fall) * arms * c;
            o[7] += (-0.85f * rise - 0.45f * fall) * arms * c;
            o[6] += (0.45f * rise + 0.45f * fall) * arms * c;
            o[9] -= (0.45f * rise + 0.45f * fall) * arms * c;
            o[12] += (0.30f * rise) * c;
            o[14] += (-4.0f * rise + 5.0f * fall) * c;
            o[0] += (-0.12f * rise + 0.08f * fall) * c;
        }
        float ld = in.land;
        o[6] += 0.22f * ld * arms * c;
        o[9] -= 0.22f * ld * arms * c;
    }

    static void squash(PlayerAnim.In in, float[] o) {
        if (in.cartoon <= 0.001f) { o[48] = 0f; return; }
        // Builds on whatever o[48] holds on entry; a cartoon weight of 0 resets it to 0 instead.
        float s = o[48];
        s += -0.17f * in.land + 0.07f * in.landRebound;
        float a = Math.min(1f, in.air * 3f) * (1f - in.paraglide) * (1f - in.glide) * (1f - in.climb)
                * (1f - in.wallSlide);
        s += (0.10f * PlayerAnim.clamp(in.vy / 0.42f, 0f, 1f) + 0.04f * PlayerAnim.clamp(-in.vy * 1.6f, 0f, 1f)) * a;
        s += in.gaitSquash;
        s += -0.12f * in.hurt;
        s += in.swingStretch;
        // Example: land 1, everything else 0, o[48] 0 and cartoon 1 give -0.17, inside the clamp.
        o[48] = PlayerAnim.clamp(s * in.cartoon, MIN, MAX);
    }

    static float swing(byte kind, float t, float w) {
        if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind == 5
                || kind == 9 || kind == 11) {
            float ct = PlayerAnim.contactT(kind);
            // Kinds 2 and 11 scale every value by 1.4, so the peak at ct becomes 0.084.
            float big = kind == 2 || kind == 11 ? 1.4f : 1f;
            return PlayerAnim.k(t,
                    0f, 0f,
                    ct * 0.55f, -0.045f * big,
                    ct, 0.060f * big,
                    ct + 0.10f, -0.030f * big,
                    ct + 0.24f, 0f) * w;
        }
        return 0f;
    }
}
