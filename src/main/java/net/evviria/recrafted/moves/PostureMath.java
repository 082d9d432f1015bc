/*
 * Pure numeric rules and tuning constants for posture: Posture passes in mob stats and the stored
 * NBT value with its tick, and writes back what these return. max sizes the pool, gain prices a
 * blow, current applies idle decay, add gives the value after a gain, and band sorts a share into
 * a feedback tier. Times are game ticks and shares are fractions of the pool.
 */
package net.evviria.recrafted.moves;

/**
 * Posture (poise) MATH — the pure, side-effect-free half of the posture layer: pool, damage, decay
 * and threshold numbers, separate from {@link Posture} (which keeps entity state, NBT, and the
 * break/cue side-effects).
 */
public final class PostureMath {
    private PostureMath() {}

    // A blow's posture damage = base × charge² × zone multiplier × back bonus.
    public static final float NODE = 3f;
    public static final float HEAVY = 6f;
    public static final float KNOCKDOWN = 8f;
    public static final float SHIELD_BREAK = 10f;
    public static final float SHOVE = 5f;
    public static final float KICK = 6f;
    public static final float DROPKICK = 10f;
    public static final float SLAM = 8f;
    public static final float PIN = 6f;
    public static final float PARRY_HEAVY = 12f;
    public static final float WHIFF = 6f;
    /** A charge below this deals NO posture. */
    public static final float MIN_CHARGE = 0.2f;
    public static final float BACK = 1.25f;

    /** Decay: no gain for this many ticks, then this share of max drains per tick. */
    public static final int REGEN_DELAY = 40;
    /**
     * At 0.5% of max per tick, a full meter drains to zero in 200 ticks once the 40-tick delay has
     * passed.
     */
    public static final float REGEN_PER_TICK = 0.005f;

    /** Gain multiplier while break-immune, and the cap (share of max) just below break. */
    public static final float IMMUNE_GAIN = 0.25f;
    public static final float IMMUNE_CAP = 0.99f;

    /** Stagger durations. */
    public static final int BREAK_DOWN = 50;       // standard posture-break knockdown
    public static final int BOSS_STAGGER = 30;     // boss stagger window (break immunity follows it)
    /**
     * BOSS_STAGGER and BOSS_IMMUNITY are added together, so break immunity lasts 230 ticks in all
     * from the break.
     */
    public static final int BOSS_IMMUNITY = 200;   // break-immunity window after a boss break

    /** Posture fractions for the knockdown and the cue bands. */
    public static final float KNOCKDOWN_AT = 0.5f;
    public static final float BAND_SHAKEN = 0.5f;
    /**
     * A share of exactly 0.5 or 0.8 already counts as the higher band.
     */
    public static final float BAND_REELING = 0.8f;

    /**
     * Posture pool — a flat base plus health, armour, knockback resistance and height, clamped to
     * 8..60; bosses get ×2 on top.
     */
    public static float max(float maxHealth, float armor, float knockbackResistance, float height, boolean boss) {
        // Example: 20 max health, no armour, no knockback resistance and height 1.95 give 8 + 8 =
        // 16; height adds only the part above 2.
        float m = 8f + 0.4f * maxHealth + 0.5f * armor + 10f * clamp(knockbackResistance, 0f, 1f)
                + 4f * Math.max(0f, height - 2f);
        // The clamp comes before the boss doubling, so bosses range from 16 to 120.
        m = clamp(m, 8f, 60f);
        return boss ? m * 2f : m;
    }

    /** Posture damage of a blow: base × charge² × zone multiplier {@code × BACK} from behind. */
    public static float gain(float base, float charge, float zoneMul, boolean back) {
        // MIN_CHARGE is checked before clamping, and charge above 1 counts as 1; e.g. base 6,
        // charge 0.5, zoneMul 1 from behind gives 6 × 0.25 × 1.25 = 1.875.
        if (charge < MIN_CHARGE || base <= 0f) return 0f;
        float c = clamp(charge, 0f, 1f);
        return base * c * c * Math.max(0f, zoneMul) * (back ? BACK : 1f);
    }

    /** Posture after idle decay (pure): idle longer than {@link #REGEN_DELAY}
     *  bleeds {@link #REGEN_PER_TICK} of max per tick; clamped ≥0. */
    public static float current(float stored, long lastGain, long now, float max) {
        // Example: stored 10, lastGain 100, now 160, max 20 gives idle 20, so 10 − 20 × 0.005 × 20
        // = 8.
        long idle = now - lastGain - REGEN_DELAY;
        // Inside the delay no decay applies, and a negative stored value reads as 0.
        if (idle <= 0 || stored <= 0f) return Math.max(0f, stored);
        return Math.max(0f, stored - idle * REGEN_PER_TICK * max);
    }

    /**
     * New stored posture after a gain. During the immunity window gains accumulate only
     * {@link #IMMUNE_GAIN}×, capped just below break; otherwise plain {@code cur + gain}
     * (may exceed {@code max} — {@code >= max} = broke).
     */
    public static float add(float cur, float gain, float max, boolean immune) {
        // Example: max 20, cur 19, gain 8 while immune gives min(19.8, 21) = 19.8, which stays
        // below 20, so an immune mob never breaks.
        if (immune) return Math.min(max * IMMUNE_CAP, cur + gain * IMMUNE_GAIN);
        return cur + gain;
    }

    /** Band for a share: 0 clear · 1 shaken ({@link #BAND_SHAKEN}) · 2 reeling ({@link #BAND_REELING}). */
    public static int band(float share) {
        return share >= BAND_REELING ? 2 : share >= BAND_SHAKEN ? 1 : 0;
    }

    static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
}
