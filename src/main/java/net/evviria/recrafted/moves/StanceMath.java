/*
 * Computes the combat stance numbers from plain coordinates and values, with no game objects: the
 * damage multiplier, the armor pierce bonus, the behind check, brace damage, which body zone a
 * strike hits, and whether a lunge is aimed at a target. The methods share only the constants
 * declared here and keep no state, so they can be called in any order.
 */
package net.evviria.recrafted.moves;

/**
 * Pure stance rules, kept free of any level so they can be tested directly.
 */
public final class StanceMath {
    private StanceMath() { }

    public static final float FULL = 0.90f;
    /** Stance cap outside PvP. */
    public static final float CAP_PVE = 0.50f;
    /** Stance cap in PvP. */
    public static final float CAP_PVP = 0.25f;
    /** Lowest stance bonus — a swing is at most halved. */
    public static final float FLOOR = -0.50f;
    /** Bonus against a downed target. */
    public static final float DOWNED = 0.25f;
    /** Within 60° of the target's back = "from behind". */
    public static final float BEHIND_COS = 0.5f;
    /** Minimum closing speed for a brace to pay. */
    public static final float BRACE_MIN_CLOSING = 0.2f;
    public static final float BRACE_DISMOUNT = 0.35f;
    /** Ticks a brace must be held before it pays. */
    public static final int BRACE_SET = 10;
    /** Longest a brace may be held, in ticks. */
    public static final int BRACE_HOLD = 60;
    /** ~1.5s between lunges. */
    public static final int LUNGE_COOLDOWN = 30;
    /** Sweep cone cosine (~75°). */
    public static final float SWEEP_COS = 0.26f;
    /** Post-knockdown immunity ~5s. */
    public static final int KNOCKDOWN_IMMUNITY = 100;
    /** Post-trip immunity ~4s. */
    public static final int TRIP_IMMUNITY = 80;
    /** Stagger between players, ~0.5s. */
    public static final int PVP_STAGGER = 10;

    /** Where on the body a strike landed. */
    public static final byte ZONE_BODY = 0;
    public static final byte ZONE_LEGS = 1;
    public static final byte ZONE_HEAD = 2;
    /**
     * Zone cut-offs as fractions of the target's box height, so small mobs are
     * bucketed by their own proportions.
     */
    public static final float LEGS_BELOW = 0.35f;
    public static final float HEAD_ABOVE = 0.78f;

    /** Posture multiplier per zone, indexed by the zone byte. */
    public static final float[] ZONE_POSTURE = { 1.25f, 1.0f, 1.0f };

    /**
     * Multiplier applied to the incoming hit. The summed bonus is scaled by
     * {@code scale}, then clamped between {@link #FLOOR} and the PvP or PvE cap.
     */
    public static float multiplier(float chain, float pierce, float backstab, boolean downed,
                                   float scale, boolean pvp) {
        // The chain factor contributes its excess over 1, and the other bonuses are added as they
        // are. Example: chain 1.2, pierce 0.1, backstab 0.2, not downed, scale 1 gives a total of
        // 0.5, so PvE returns 1.5 and PvP caps it at 1.25.
        float total = chain - 1f + pierce + backstab + (downed ? DOWNED : 0f);
        // A negative scale becomes 0, which makes the result exactly 1. A chain of 0.3 alone gives
        // -0.7, which the floor raises to -0.5, returning 0.5.
        total *= Math.max(0f, scale);
        float cap = pvp ? CAP_PVP : CAP_PVE;
        return 1f + Math.max(FLOOR, Math.min(cap, total));
    }

    /** Armor scaled down to a pierce bonus, capped at {@code max}. */
    public static float pierce(float armorPoints, float perArmor, float max) {
        // Example: 20 armor at 0.01 per point gives 0.2, which a max of 0.15 caps at 0.15.
        // Negative products become 0.
        return Math.max(0f, Math.min(max, armorPoints * perArmor));
    }

    /**
     * Whether the attacker stands behind the target relative to its body yaw.
     * Forward follows Minecraft's yaw convention (yaw 0 → +Z, yaw 90 → −X).
     */
    public static boolean behind(double attackerX, double attackerZ,
                                 double targetX, double targetZ, float bodyYawDegrees) {
        double r = Math.toRadians(bodyYawDegrees);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);
        double vx = attackerX - targetX;
        double vz = attackerZ - targetZ;
        double h = Math.sqrt(vx * vx + vz * vz);
        if (h <= 1e-3) return false; // directly on top — no side, not behind
        // The dot product of the unit offset with forward is the cosine of the angle from the
        // target's facing. Below -0.5 means more than 120° from forward. Example: yaw 0 and the
        // attacker 2 blocks at -Z gives -1, so the attacker is behind.
        return (vx * fx + vz * fz) / h < -BEHIND_COS;
    }

    /**
     * Brace damage returned at a charger: a share of the weapon's damage that
     * grows with closing speed, capped at {@code max}. Zero below
     * {@link #BRACE_MIN_CLOSING} or when {@code max} is not positive.
     */
    public static float brace(float weaponDamage, float closingSpeedBps, float max) {
        if (closingSpeedBps < BRACE_MIN_CLOSING || max <= 0f) return 0f;
        // Example: damage 8 at 0.4 closing gives the factor 0.5 + 1.0 = 1.5, which a max of 1.0
        // caps, returning 8. At 0.1 closing the result is 0.
        return weaponDamage * Math.min(max, 0.5f + 2.5f * closingSpeedBps);
    }

    /**
     * Strike location: the height fraction where the strike ray enters the
     * target's box (grown by 0.1). Misses count as body.
     */
    public static byte zone(double ex, double ey, double ez,
                            double lx, double ly, double lz,
                            double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ,
                            double maxDist) {
        double g = 0.1;
        double[] o = { ex, ey, ez }, d = { lx, ly, lz };
        double[] lo = { minX - g, minY - g, minZ - g }, hi = { maxX + g, maxY + g, maxZ + g };
        double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            // Slab test: on an axis the ray does not move along, it misses unless the origin
            // already lies inside that slab.
            if (Math.abs(d[i]) < 1e-9) {
                if (o[i] < lo[i] || o[i] > hi[i]) return ZONE_BODY;
            } else {
                double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
                tMin = Math.max(tMin, Math.min(a, b));
                tMax = Math.min(tMax, Math.max(a, b));
            }
        }
        // Clamping t at 0 makes a ray that starts inside the box use its origin height.
        double t = Math.max(0, tMin);
        if (tMax < t || t > maxDist) return ZONE_BODY;
        double h = maxY - minY;
        if (h <= 1e-4) return ZONE_BODY;
        // The fraction uses the box without the 0.1 growth, so it can fall slightly outside 0 to
        // 1. Example: minY 0, maxY 2, entry at y 1.7 gives 0.85, which is above 0.78, so the head
        // zone.
        double f = ((ey + ly * t) - minY) / h;
        return f < LEGS_BELOW ? ZONE_LEGS : f > HEAD_ABOVE ? ZONE_HEAD : ZONE_BODY;
    }

    /**
     * Whether a lunge along the look vector counts as aimed at a target centred
     * at (cx, cy, cz): within 15° of it, or passing within its box grown by 0.3.
     */
    public static boolean lungeAim(double ex, double ey, double ez,
                                   double lx, double ly, double lz,
                                   double cx, double cy, double cz,
                                   double halfWidth, double halfHeight, double maxDist) {
        double vx = cx - ex, vy = cy - ey, vz = cz - ez;
        double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (d < 1e-3) return true; // point-blank
        // Uses horizontal distance to the centre less halfWidth, so a wide target counts as
        // reachable a little farther away.
        if (Math.sqrt(vx * vx + vz * vz) - halfWidth > maxDist) return false;
        double along = vx * lx + vy * ly + vz * lz;
        if (along <= 0) return false; // behind the flight path
        // along / d is the cosine of the angle between the look vector and the target direction
        // when the look vector has unit length. Cos 15° is about 0.966.
        if (along / d >= Math.cos(Math.toRadians(15))) return true; // aimed straight at it
        // The point the look ray reaches after along, taken relative to the target centre, then
        // checked against the grown box on each axis.
        double px = ex + lx * along - cx, py = ey + ly * along - cy, pz = ez + lz * along - cz;
        return Math.abs(px) <= halfWidth + 0.3 && Math.abs(pz) <= halfWidth + 0.3
            && Math.abs(py) <= halfHeight + 0.3;
    }
}
