/*
 * Measures where damage landed on non-player, non-boss mobs on the server. One of four branches,
 * chosen by source kind, gives a contact point, a push direction, a rise and a stagger power. A
 * same-tick hint from a player move can override the zone, raise the power and add LIFT, and the
 * first matching damage consumes it. The results are turned into the victim's body frame (height,
 * side, depth, push angle, pitch), stored in the last-hit statics, passed to Limbs and Burn, and
 * packed into bytes for tracking clients.
 */
package net.evviria.recrafted.moves;

import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Where a damaging hit landed on a mob — measured once when the damage is applied, recorded in the last-hit
 * statics and handed to {@link Limbs}, {@link Burn} and the tracking clients.
 *
 * <ul>
 *   <li>BLAST: the point of the box nearest the explosion.</li>
 *   <li>PROJECTILE: where the projectile's flight segment crosses the body, else the nearest point.</li>
 *   <li>Direct melee: where the attacker's gaze crosses the body, else the nearest point to the gaze.</li>
 *   <li>Anything else: the point nearest the damage source position, if there is one.</li>
 * </ul>
 */
public final class Impact {
    private Impact() {}

    // ---- flag bits -------------------------------------------------------------------------------------
    /** The hit deals at least the target's current health. */
    public static final byte LETHAL = 1;
    /** A projectile hit. */
    public static final byte PROJECTILE = 2;
    /** Explosion damage. */
    public static final byte BLAST = 4;
    /** An upward strike: a blast from below the feet or a swing aimed upward. */
    public static final byte LIFT = 8;
    /** The hit was described by a player move through {@link #hint}. */
    public static final byte MOVE = 16;

    /** Length of the attacker's gaze ray for direct melee hits. */
    static final double REACH = 7.0;

    // ---- last-hit introspection ------------------------------------------------------------------------
    public static volatile int lastId = -1;
    /**
     * Height runs 0-1 from the feet; side and depth run -1 to 1 in half-widths; pitch is clamped
     * to ±0.95.
     */
    public static volatile float lastHeight;
    public static volatile float lastSide;
    public static volatile float lastDepth;
    public static volatile float lastPitch;
    public static volatile float lastPower;
    public static volatile byte lastFlags;

    // ---- player move hints -----------------------------------------------------------------------------
    /**
     * A player move can state the zone, power and lift of its hit. The hint applies to the next damage on that
     * target in the same tick and is consumed there.
     */
    private static int hintTarget = -1;
    /**
     * The hint only matches damage in this exact game tick, so an unconsumed hint goes stale on
     * the next tick.
     */
    private static long hintTick = -1;
    /**
     * Zone 1 forces a low hit, zone 2 a high one, and any other value the middle band.
     */
    private static byte hintZone = -1;
    private static float hintPower;
    private static boolean hintLift;

    /**
     * Overwrites any unconsumed hint; only one target can be hinted at a time.
     */
    public static void hint(net.minecraft.world.entity.Entity t, byte zone, float power, boolean lift) {
        hintTarget = t.m_19879_();
        hintTick = t.m_9236_().m_46467_();
        hintZone = zone;
        hintPower = power;
        hintLift = lift;
    }

    /** The stagger power for a player move id. */
    public static float movePower(byte m) {
        // Values run from 0.55 to 1.0; ids not listed fall back to 0.65.
        return switch (m) {
            case 0, 2, 17, 21 -> 0.80F;
            case 1, 4, 5, 15, 16 -> 1.0F;
            case 6 -> 0.55F;
            default -> 0.65F;
        };
    }

    /**
     * LOWEST priority runs after other handlers have had a chance to change or cancel the damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent e) {
        LivingEntity t = e.getEntity();
        // Cancelled or non-positive damage, the client side, players, non-mobs and bosses (either
        // boss tag) get no impact.
        if (e.isCanceled() || e.getAmount() <= 0f || t.m_9236_().f_46443_ || t instanceof Player
                || !(t instanceof Mob) || RecraftedMovesApi.isBoss(t)) return;
        DamageSource src = e.getSource();
        Entity direct = src.m_7640_();
        Entity by = src.m_7639_();
        AABB box = t.m_20191_();
        Vec3 center = box.m_82399_();
        float amount = e.getAmount();
        byte flags = 0;
        // Needs both the same entity id and the same game tick.
        boolean hinted = hintTarget == t.m_19879_() && hintTick == t.m_9236_().m_46467_();
        Vec3 point;
        Vec3 push;
        double rise;
        float power;
        if (src.m_269533_(DamageTypeTags.f_268415_)) {
            // Explosion: nearest point of the body to the blast; LIFT when it came from below the feet.
            Vec3 from = src.m_7270_() != null ? src.m_7270_() : center.m_82520_(0.0, -1.0, 0.0);
            flags |= BLAST;
            point = closest(box, from);
            push = center.m_82546_(from);
            rise = push.f_82480_;
            if (from.f_82480_ < box.f_82289_ + 0.3) flags |= LIFT;
            // 0.55 + amount/14, capped at 1.0: 4.2 damage gives 0.85.
            power = Mth.m_14036_(0.55f + amount / 14f, 0.55f, 1.0f);
        } else if (direct instanceof Projectile pr) {
            // Projectile: clip the segment it flew this tick against the body.
            flags |= PROJECTILE;
            Vec3 v = pr.m_20184_();
            Vec3 at = pr.m_20182_();
            // Clips a segment from 1.5 velocities behind the projectile to one velocity ahead
            // against the box grown by 0.1; a miss or a nearly still projectile uses the nearest
            // point.
            point = v.m_82556_() > 1.0e-6
                    ? box.m_82400_(0.1).m_82371_(at.m_82546_(v.m_82490_(1.5)), at.m_82549_(v)).orElse(closest(box, at))
                    : closest(box, at);
            push = v.m_82556_() > 1.0e-6 ? v : center.m_82546_(at);
            rise = push.f_82480_;
            // 0.25 + amount/12, capped at 0.9: 6 damage gives 0.75.
            power = Mth.m_14036_(0.25f + amount / 12f, 0.25f, 0.9f);
        } else if (direct instanceof LivingEntity a && direct == by) {
            // Direct melee: where the attacker's gaze crosses the body.
            Vec3 eye = a.m_146892_();
            Vec3 look = a.m_20252_(1.0f);
            Vec3 end = eye.m_82549_(look.m_82490_(REACH));
            // Gaze ray of length REACH from the eyes against the box grown by 0.1; null when it
            // misses.
            point = box.m_82400_(0.1).m_82371_(eye, end).orElse(null);
            if (point == null) { // gaze missed: nearest point to the gaze at the target's distance
                // Probes along the gaze at the eye-to-centre distance (at least 0.5) and clamps
                // that point into the box.
                point = closest(box, eye.m_82549_(look.m_82490_(Math.max(0.5, eye.m_82554_(center)))));
            }
            push = new Vec3(look.f_82479_, 0, look.f_82481_);
            Vec3 to = center.m_82546_(a.m_20182_());
            // The flat look direction is replaced by the attacker-to-victim direction when it is
            // near zero (looking straight up or down) or points away from the victim.
            if (push.m_82556_() < 1.0e-4 || to.m_165925_() > 1.0e-4
                    && push.m_82541_().m_82526_(new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_()) < 0.0) {
                push = new Vec3(to.f_82479_, 0, to.f_82481_);
            }
            double flat = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            // Look slope times 0.6 times the flat push length; flat is floored at 0.05. Example:
            // look y 0.5, flat 0.866 and push length 0.866 give rise 0.3.
            rise = look.f_82480_ * 0.6 / Math.max(0.05, flat) * Math.sqrt(push.f_82479_ * push.f_82479_ + push.f_82481_ * push.f_82481_);
            // 0.15 + amount/12, capped at 1.0: 6 damage gives 0.65, then sprinting and a falling
            // strike each add 0.15.
            power = Mth.m_14036_(0.15f + amount / 12f, 0.15f, 1.0f);
            if (a instanceof Player p) {
                if (p.m_20142_()) power = Math.min(1f, power + 0.15f); // sprinting: more weight behind it
                if (p.f_19789_ > 0f && !p.m_20096_()) power = Math.min(1f, power + 0.15f); // falling strike
            }
            if (look.f_82480_ > 0.55) flags |= Impact.LIFT; // strike aimed upward
        } else {
            // Anything else needs a source position to place the hit.
            if (src.m_7270_() == null) return; // no source position: no impact
            Vec3 from = src.m_7270_();
            point = closest(box, from);
            push = center.m_82546_(from);
            // Generic sources get half the vertical rise; power is 0.20 + amount/10, capped at
            // 0.8.
            rise = push.f_82480_ * 0.5;
            power = Mth.m_14036_(0.20f + amount / 10f, 0.20f, 0.8f);
        }
        // Relative hit height: 0 = feet, 1 = top of the box. A hint overrides the zone.
        double h = (point.f_82480_ - box.f_82289_) / Math.max(0.001, box.m_82376_());
        // Unhinted, h keeps its measured value: 0.9 above the feet of a 1.8-tall box is 0.5. Zone
        // 1 caps it at 0.22, zone 2 lifts it to at least 0.88, other zones clamp into 0.45-0.72;
        // resetting hintTarget consumes the hint.
        if (hinted) {
            flags |= MOVE;
            power = Math.max(power, hintPower);
            h = hintZone == 1 ? Math.min(h, 0.22) : hintZone == 2 ? Math.max(h, 0.88) : Mth.m_14008_(h, 0.45, 0.72);
            if (hintLift) flags |= LIFT;
            hintTarget = -1;
        }
        // LETHAL when the amount meets or exceeds the victim's current health.
        if (amount >= t.m_21223_()) flags |= LETHAL;
        // Push direction relative to the victim's body facing.
        double yr = Math.toRadians(t.f_20883_);
        double fx = -Math.sin(yr);
        double fz = Math.cos(yr);
        double rx = -Math.cos(yr);
        double rz = -Math.sin(yr);
        // With no flat push, pf is -1 and pr 0, so the push reads as straight against the facing.
        double pl = Math.sqrt(push.f_82479_ * push.f_82479_ + push.f_82481_ * push.f_82481_);
        double pf = pl < 1e-6 ? -1 : (push.f_82479_ * fx + push.f_82481_ * fz) / pl;   // +1 = pushed along the victim's facing
        double pr = pl < 1e-6 ? 0 : (push.f_82479_ * rx + push.f_82481_ * rz) / pl;     // +1 = pushed to the victim's right
        // Contact point across (side) and along (depth) the body, relative to its half-width.
        double half = Math.max(0.1, box.m_82362_() * 0.5);
        double side = ((point.f_82479_ - center.f_82479_) * rx + (point.f_82481_ - center.f_82481_) * rz) / half;
        double depth = ((point.f_82479_ - center.f_82479_) * fx + (point.f_82481_ - center.f_82481_) * fz) / half;
        // Sine of the push's elevation above the horizontal, clamped to ±0.95.
        double pitch = Mth.m_14008_(rise / Math.max(1.0e-4, Math.sqrt(pl * pl + rise * rise)), -0.95, 0.95);
        // The statics and packet get clamped values, while Limbs receives the unclamped h, side
        // and depth.
        float hf = (float) Mth.m_14008_(h, 0, 1);
        float sf = (float) Mth.m_14008_(side, -1, 1);
        float df = (float) Mth.m_14008_(depth, -1, 1);
        // atan2 over a full turn scaled to 256 steps: 0 is along the facing, 64 to the right, and
        // ±128 against it. Example: pr 1, pf 0 gives π/2, which maps to 64.
        byte angle = (byte) (int) Math.round(Math.atan2(pr, pf) / (Math.PI * 2d) * 256d);
        lastId = t.m_19879_();
        lastHeight = hf;
        lastSide = sf;
        lastDepth = df;
        lastPitch = (float) pitch;
        lastPower = power;
        lastFlags = flags;
        // The kind from Limbs is used both for the local strike and in the packet.
        byte kind = Limbs.kind(src, flags);
        Limbs.struck((Mob) t, src, amount, h, side, depth, power, kind, flags);
        Burn.struck((Mob) t, src, h);
        // Height and power map 0-1 onto -128 to 127, while side, depth and pitch map onto ±127.
        MovesNetwork.toTracking(t, new MovePackets.Impact(t.m_19879_(),
                (byte) Math.round(hf * 255f - 128f), (byte) Math.round(sf * 127f), (byte) Math.round(df * 127f),
                angle, (byte) (int) Math.round(pitch * 127.0),
                (byte) Math.round(power * 255f - 128f), flags, kind));
    }

    /** The point inside the box nearest the given point. */
    static Vec3 closest(AABB b, Vec3 p) {
        // Clamps each axis on its own; a point already inside the box comes back unchanged.
        return new Vec3(Mth.m_14008_(p.f_82479_, b.f_82288_, b.f_82291_),
                Mth.m_14008_(p.f_82480_, b.f_82289_, b.f_82292_),
                Mth.m_14008_(p.f_82481_, b.f_82290_, b.f_82293_));
    }
}
