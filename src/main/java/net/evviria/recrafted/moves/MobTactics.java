/*
 * Forge event handlers that give tagged mobs two tactics, keeping each mob's state in its
 * persistent data under the recrafted_moves_ keys, with tick values stored as world game time.
 * hurt counts a player's melee hits and, after a flurry, calls raiseGuard, which slows the mob.
 * While guarding, front hits are halved and attack cancels the mob's own melee, until tick expires
 * the guard or a guard-breaking move drops it with posture and a stun. Tactical mobs are driven by
 * hopTick, which first schedules a wind-up and then leaps away from a close player once landing
 * approves the spot. MobGuard packets tell tracking clients what is happening, and the static
 * last* fields record the most recent mob for each event.
 */
package net.evviria.recrafted.moves;

import java.util.UUID;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.api.PostureGainEvent;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MobTactics {

    // ---- Guard ------------------------------------------------------------

    public static final byte TELL_GUARD = 1;
    /**
     * Tell codes carried by MovePackets.MobGuard to tracking clients; the handlers here send 0 to
     * clear whatever tell is showing, as dropGuard and a cancelled hop do.
     */
    public static final byte TELL_HOP = 2;
    public static final byte TELL_BLOCKED = 3;

    /**
     * A flurry is FLURRY_HITS player melee hits within FLURRY ticks, counted from the first hit of
     * the run rather than the latest; see the count in hurt.
     */
    static final int FLURRY_HITS = 3;
    static final int FLURRY = 40;
    /**
     * Ticks a raised guard lasts; once it drops, GUARD_COOLDOWN ticks must pass before a flurry
     * can be counted again.
     */
    public static final int GUARD = 30;
    static final int GUARD_COOLDOWN = 80;
    /** Damage multiplier for hits that land while guarding (0.5 = halved). */
    static final float GUARD_DAMAGE = 0.5f;
    static final double GUARD_COS = 0.5; // ±60°
    /** Share of the mob's max posture a guard-breaking hit adds (plus the stagger). */
    static final float GUARD_BREAK_SHARE = 0.4f;
    /**
     * Stun length in ticks on a guard break, given on top of the posture share.
     */
    static final int GUARD_BREAK_STAGGER = 20;

    // ---- Hop -------------------------------------------------------------

    /** Ticks of hop-telegraph before the leap. */
    public static final int HOP_TELL = 4;
    /**
     * HOP_NEAR is measured edge to edge, not centre to centre (see hopTick); at most HOPS hops
     * happen per engagement, each followed by HOP_COOLDOWN_MIN plus a random 0 to
     * HOP_COOLDOWN_SPREAD-1 ticks.
     */
    static final double HOP_NEAR = 3.0;
    static final int HOPS = 2;
    static final int HOP_COOLDOWN_MIN = 60;
    static final int HOP_COOLDOWN_SPREAD = 40;
    /** Ticks without a player within {@link #HOP_NEAR} before the hop count resets. */
    static final int ENGAGEMENT = 200;
    /**
     * Launch velocity: HOP_SPEED along the horizontal away direction and HOP_UP upward.
     */
    static final double HOP_SPEED = 0.33;
    static final double HOP_UP = 0.40;
    /** Posture multiplier while the mob is airborne after a hop. */
    static final float HOP_POSTURE = 1.5f;

    /**
     * A fixed id lets dropGuard remove the slow by id and lets raiseGuard test whether it is
     * already applied.
     */
    private static final UUID GUARD_SLOW_ID =
            UUID.fromString("6a1f2a9e-3c8e-4d2a-9b5e-5d1c0e7a4b21");
    /**
     * MULTIPLY_TOTAL with -0.5 scales the final movement speed by 0.5 while guarding.
     */
    private static final AttributeModifier GUARD_SLOW = new AttributeModifier(GUARD_SLOW_ID,
            "recrafted_moves guard", -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * Persistent-data keys for per-mob state; the tick-valued ones are compared against the
     * current game time, and a missing key reads as 0, so for example HOP_AT > 0 in hopTick means
     * a wind-up is scheduled.
     */
    static final String HITS = "recrafted_moves_flurry";
    static final String HITS_AT = "recrafted_moves_flurry_at";
    static final String GUARD_UNTIL = "recrafted_moves_guard_until";
    static final String GUARD_NEXT = "recrafted_moves_guard_next";
    static final String HOP_AT = "recrafted_moves_hop_at";
    static final String HOP_NEXT = "recrafted_moves_hop_next";
    static final String HOP_COUNT = "recrafted_moves_hop_count";
    static final String HOP_SEEN = "recrafted_moves_hop_seen";
    /**
     * Tick until which posture gained while airborne is scaled by {@link #HOP_POSTURE}; set at
     * takeoff.
     */
    static final String HOP_AIR = "recrafted_moves_hop_air";

    /**
     * Entity ids of the latest mob to guard, block, break a guard, tell a hop, hop or refuse a
     * hop; -1 until the first such event, and volatile so reads from another thread see the newest
     * write.
     */
    public static volatile int lastGuard = -1;
    public static volatile int lastBlocked = -1;
    public static volatile float lastBlockedShare;
    public static volatile int lastGuardBreak = -1;
    public static volatile int lastHopTell = -1;
    public static volatile int lastHop = -1;
    public static volatile int lastHopRefused = -1;

    private MobTactics() {}

    /** True while the mob is holding a guard on this tick. */
    public static boolean guarding(Entity e) {
        // Strictly greater: on the tick equal to GUARD_UNTIL the guard already counts as over,
        // which matches the <= now expiry check in tick.
        return e.getPersistentData().m_128454_(GUARD_UNTIL) > e.m_9236_().m_46467_();
    }

    /** Free to start any new behaviour: alive, not downed, stunned, dazed or mid heavy attack. */
    private static boolean free(Mob m) {
        return m.m_6084_() && !MoveServer.isDown(m) && !MoveServer.stunned(m)
                && !Posture.dazed(m) && !heavyRunning(m);
    }

    /** True while a {@link HeavyAttackGoal} is running. */
    private static boolean heavyRunning(Mob m) {
        // Scans the goal entries the selector returns on every call, so the cost grows with the
        // mob's goal count.
        return m.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof HeavyAttackGoal);
    }

    // ====================================================================
    //  Incoming hits — guard / flurry / guard-break
    // ====================================================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent e) {
        // Client-side copies of the event are ignored; all state changes happen on the server.
        if (!(e.getEntity() instanceof Mob m) || m.m_9236_().f_46443_) return;
        Entity src = e.getSource().m_7639_();
        // src is the causing entity; melee also requires it to be living, which is what makes the
        // cast to LivingEntity further down valid.
        boolean melee = src instanceof LivingEntity
                && e.getSource().m_7640_() == src; // a projectile hit is never melee
        long now = m.m_9236_().m_46467_();
        CompoundTag d = m.getPersistentData();

        // Being hit while airborne after a hop cuts the posture window down to this tick.
        if (d.m_128454_(HOP_AIR) > now && !m.m_20096_()) d.m_128356_(HOP_AIR, now + 1);

        // A melee hit to the legs during the hop wind-up cancels the hop.
        if (d.m_128454_(HOP_AT) > now && src instanceof ServerPlayer && melee
                && StanceServer.legsHit(m)) {
            // This runs for any mob, before the GUARDS tag check: removing HOP_AT stops hopTick
            // from leaping, and tell 0 clears the hop tell on viewers.
            d.m_128473_(HOP_AT);
            MovesNetwork.toTracking(m, new MovePackets.MobGuard(m.m_19879_(), (byte) 0, 0));
        }

        // Guarding needs both the GUARDS entity-type tag and the config switch; from here on only
        // melee from a living source is handled.
        if (!m.m_6095_().m_204039_(RecraftedMovesApi.GUARDS) || !MovesConfig.mobGuards()) return;
        if (!melee) return;
        LivingEntity att = (LivingEntity) src;

        // While guarding, hits never feed the flurry counter, because every path in this branch
        // returns.
        if (guarding(m)) {
            // This is checked before facing, so a guard-breaking move works from any side, flanks
            // included.
            if (breaksGuard(att)) {
                dropGuard(m, now);
                lastGuardBreak = m.m_19879_();
                // Adds a fixed share of the mob's max posture.
                Posture.add(m, Posture.max(m) * GUARD_BREAK_SHARE, att);
                // After the posture share is added (e.g. 0.4 of a max posture of 20 adds 8,
                // credited to the attacker), the mob is stunned for GUARD_BREAK_STAGGER ticks.
                MoveServer.stun(m, GUARD_BREAK_STAGGER);
                if (m.m_9236_() instanceof ServerLevel sl) {
                    sl.m_6263_(null, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(),
                            SoundEvents.f_12347_, SoundSource.HOSTILE, 0.8f, 1.1f);
                }
                return; // unguarded — this hit lands at full strength
            }
            // The hit still lands, but only for half.
            if (front(m, att)) {
                // Flank and rear hits skip this block and land at full strength with no tell; from
                // the front, 6 damage becomes 3.
                e.setAmount(e.getAmount() * GUARD_DAMAGE);
                lastBlocked = m.m_19879_();
                lastBlockedShare = GUARD_DAMAGE;
                if (m.m_9236_() instanceof ServerLevel sl) {
                    // The effect point lies on the horizontal line from the mob toward the
                    // attacker, 0.6 of the mob's width out and 0.7 of its height up, so sparks and
                    // sound appear on the guarding side.
                    Vec3 at = m.m_20182_()
                            .m_82549_(att.m_20182_().m_82546_(m.m_20182_())
                                    .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(m.m_20205_() * 0.6))
                            .m_82520_(0.0, m.m_20206_() * 0.7, 0.0);
                    sl.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 8, 0.1, 0.1, 0.1,
                            0.25);
                    // Layered block sound.
                    sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12346_,
                            SoundSource.HOSTILE, 0.8f, 0.8f + sl.f_46441_.m_188501_() * 0.1f);
                    sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11669_,
                            SoundSource.HOSTILE, 0.15f, 1.6f);
                }
                // Tell viewers the hit was blocked.
                MovesNetwork.toTracking(m, new MovePackets.MobGuard(m.m_19879_(), TELL_BLOCKED, 3));
            }
            return;
        }

        // Flurry → guard: enough player hits within FLURRY ticks raise the guard.
        if (!(att instanceof Player) || !free(m)) return;
        // During the cooldown after a guard drops, hits are not counted at all, so a flurry never
        // carries over from before the drop.
        if (d.m_128454_(GUARD_NEXT) > now) return;
        // Example: hits at ticks 100, 110 and 130 give counts 1, 2 and 3 (130-100=30 is within
        // 40), so the guard rises; if the third hit came at 141 instead, it would start a new run
        // at 1.
        int hits = now - d.m_128454_(HITS_AT) > FLURRY ? 1 : d.m_128451_(HITS) + 1;
        if (hits == 1) d.m_128356_(HITS_AT, now);
        d.m_128405_(HITS, hits);
        if (hits >= FLURRY_HITS) {
            // The count is zeroed before the guard rises, so the next flurry starts from nothing.
            d.m_128405_(HITS, 0);
            raiseGuard(m, now);
        }
    }

    /**
     * A player breaks a guard with a shield-breaking hit, a kick, or one of two other heavy moves
     * in progress.
     */
    static boolean breaksGuard(LivingEntity att) {
        // Only server players break guards; mobs and other living attackers never do.
        if (!(att instanceof ServerPlayer sp)) return false;
        if (StanceServer.breaksShieldNow(sp)) return true;
        MoveServer.S s = MoveServer.STATE.get(sp.m_20148_());
        // A missing state entry or a negative move id means no move is in progress, so only the
        // shield-break check above could have succeeded.
        if (s == null || s.move < 0) return false;
        return Moves.isKick(s.move) || s.move == 6 || s.move == 14;
    }

    /** Hit on the mob's front (within {@link #GUARD_COS}) blocks; flanks land normally. */
    static boolean front(LivingEntity m, LivingEntity att) {
        // Only horizontal offsets count: the facing vector (-sin r, cos r) dotted with the unit
        // offset gives the cosine of the angle to the attacker, so dead ahead gives 1, 90° gives
        // 0, and with GUARD_COS 0.5 a 120° cone in front blocks.
        double dx = att.m_20185_() - m.m_20185_(), dz = att.m_20189_() - m.m_20189_();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0E-3) return true; // overlapping: counts as front
        // Multiplying by 0.017453292 converts degrees to radians for the sine and cosine.
        float r = m.f_20883_ * 0.017453292F; // body facing, not look
        return (-Mth.m_14031_(r) * dx + Mth.m_14089_(r) * dz) / h >= GUARD_COS;
    }

    /**
     * Stores the expiry tick, slows the mob and tells viewers for GUARD ticks; a second call on a
     * guarding mob only pushes the expiry forward, and the cooldown is set later in dropGuard.
     */
    static void raiseGuard(Mob m, long now) {
        m.getPersistentData().m_128356_(GUARD_UNTIL, now + GUARD);
        AttributeInstance speed = m.m_21051_(Attributes.f_22279_);
        // The presence check keeps a repeated raise from adding the same modifier twice.
        if (speed != null && !speed.m_22109_(GUARD_SLOW)) speed.m_22118_(GUARD_SLOW);
        m.m_21561_(true);
        lastGuard = m.m_19879_();
        MovesNetwork.toTracking(m, new MovePackets.MobGuard(m.m_19879_(), TELL_GUARD, GUARD));
        if (m.m_9236_() instanceof ServerLevel sl) {
            sl.m_6263_(null, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.HOSTILE, 0.6f, 0.8f);
            sl.m_6263_(null, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(),
                    SoundEvents.f_11677_, SoundSource.HOSTILE, 0.7f, 0.9f);
        }
    }

    /** Raises the guard at once, for tests. */
    public static void raiseGuardForTest(LivingEntity e) {
        // Non-Mob entities are ignored; this path skips both the flurry and the cooldown check.
        if (e instanceof Mob m) {
            raiseGuard(m, m.m_9236_().m_46467_());
        }
    }

    /** Ends the guard: removes the slow, starts the cooldown and tells viewers. */
    static void dropGuard(Mob m, long now) {
        // Called from hurt on a guard break and from tick on expiry, downing or dazing; the
        // cooldown then ends GUARD_COOLDOWN=80 ticks after now.
        m.getPersistentData().m_128473_(GUARD_UNTIL);
        m.getPersistentData().m_128356_(GUARD_NEXT, now + GUARD_COOLDOWN);
        AttributeInstance speed = m.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(GUARD_SLOW_ID);
        MovesNetwork.toTracking(m, new MovePackets.MobGuard(m.m_19879_(), (byte) 0, 0));
    }

    /** A guarding mob cannot land its own melee attacks. */
    @SubscribeEvent
    public static void attack(LivingAttackEvent e) {
        Entity src = e.getSource().m_7639_();
        // Only attacks where the mob itself is the direct source are cancelled, so projectiles it
        // fires still land while it guards.
        if (src instanceof Mob m && !m.m_9236_().f_46443_
                && e.getSource().m_7640_() == m && guarding(m)) {
            e.setCanceled(true);
        }
    }

    /** Posture gained while airborne after a hop is multiplied by {@link #HOP_POSTURE}. */
    @SubscribeEvent
    public static void postureGain(PostureGainEvent e) {
        LivingEntity t = e.getEntity();
        // The window and being off the ground are both required, so a mob that lands early stops
        // taking extra posture; while both hold, a gain of 4 becomes 6.
        if (t.getPersistentData().m_128454_(HOP_AIR) > t.m_9236_().m_46467_() && !t.m_20096_()) {
            e.setAmount(e.getAmount() * HOP_POSTURE);
        }
    }

    // ====================================================================
    //  Per-mob timers
    // ====================================================================

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        if (!(e.getEntity() instanceof Mob m) || m.m_9236_().f_46443_) return;
        // Mobs in neither tag return before any persistent data is read.
        boolean guards = m.m_6095_().m_204039_(RecraftedMovesApi.GUARDS);
        boolean tactical = m.m_6095_().m_204039_(RecraftedMovesApi.TACTICAL);
        if (!guards && !tactical) return;
        long now = m.m_9236_().m_46467_();
        CompoundTag d = m.getPersistentData();

        // Drop the guard when it expires or the mob is downed or dazed.
        if (guards && d.m_128441_(GUARD_UNTIL)
                && (d.m_128454_(GUARD_UNTIL) <= now || MoveServer.isDown(m) || Posture.dazed(m))) {
            // The presence check on GUARD_UNTIL matters: without it dropGuard would run every
            // tick, keep pushing GUARD_NEXT forward and resend the clear packet.
            dropGuard(m, now);
        }

        // Hops need the TACTICAL tag and the config switch, independent of guarding.
        if (tactical && MovesConfig.mobHops()) hopTick(m, d, now);
    }

    /**
     * Hops back from a nearby player target: a {@link #HOP_TELL wind-up} first, then the leap away
     * from the target if the landing is safe.
     */
    private static void hopTick(Mob m, CompoundTag d, long now) {
        // Two phases keyed on HOP_AT: while it is set, this waits out the wind-up and then tries
        // the leap; while it is unset, it decides whether to schedule one.
        long at = d.m_128454_(HOP_AT);
        LivingEntity tg = m.m_5448_();
        if (at > 0) {
            if (now < at) return; // telegraph still running
            // Cleared before any other check, so one wind-up gives at most one attempt; if the mob
            // is no longer free, grounded or targeting, the hop is lost while its count and
            // cooldown stay spent.
            d.m_128473_(HOP_AT);
            if (!free(m) || !m.m_20096_() || tg == null) return;
            // Direction is the target-to-mob offset with height removed, so the leap goes straight
            // away from the target on the horizontal.
            Vec3 away = m.m_20182_().m_82546_(tg.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (away.m_82556_() < 1.0E-4) return; // no horizontal direction to hop in
            away = away.m_82541_();
            // A refused landing is recorded in lastHopRefused and not retried; the next try needs
            // a fresh schedule after the cooldown.
            if (!landing(m, away)) {
                lastHopRefused = m.m_19879_();
                return;
            }
            m.m_21573_().m_26573_();
            // Example: away (1, 0, 0) gives a velocity of (0.33, 0.40, 0).
            m.m_20334_(away.f_82479_ * HOP_SPEED, HOP_UP, away.f_82481_ * HOP_SPEED);
            m.f_19864_ = true;
            m.f_19812_ = true;
            // The window runs 16 ticks; hurt cuts it to the current tick if the mob is hit while
            // still airborne.
            d.m_128356_(HOP_AIR, now + 16); // airborne posture window (postureGain)
            lastHop = m.m_19879_();
            if (m.m_9236_() instanceof ServerLevel sl) {
                sl.m_6263_(null, m.m_20185_(), m.m_20186_(), m.m_20189_(), SoundEvents.f_144167_,
                        SoundSource.HOSTILE, 0.5f, 1.3f);
                BlockState under = sl.m_8055_(m.m_20183_().m_7495_()); // kick up the ground it leapt from
                if (!under.m_60795_())
                    sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                            m.m_20185_(), m.m_20186_() + 0.05, m.m_20189_(), 8, 0.2, 0.02, 0.2, 0.05);
            }
            return;
        }
        // Approach: a non-creative, non-spectator player within HOP_NEAR, hop budget and cooldown.
        if (tg == null || !(tg instanceof Player p) || p.m_7500_() || p.m_5833_()) return;
        if (!m.m_20096_() || !free(m)) return;
        // Horizontal centre distance (the target's x and z taken at the mob's height) minus half
        // of each width: centres 4.0 apart with widths 0.6 and 0.6 give 3.4, beyond HOP_NEAR.
        double h = Math.sqrt(m.m_20275_(tg.m_20185_(), m.m_20186_(), tg.m_20189_()))
                - (m.m_20205_() + tg.m_20205_()) * 0.5;
        if (h > HOP_NEAR) {
            // Out of range, the used hop budget is kept until the player has been away more than
            // ENGAGEMENT=200 ticks since HOP_SEEN was last stamped; after that HOPS hops are
            // available again.
            if (now - d.m_128454_(HOP_SEEN) > ENGAGEMENT) d.m_128405_(HOP_COUNT, 0);
            return;
        }
        d.m_128356_(HOP_SEEN, now);
        // Scheduling needs hops left in the budget, the cooldown over and line of sight to the
        // target.
        if (d.m_128451_(HOP_COUNT) < HOPS && d.m_128454_(HOP_NEXT) <= now && m.m_142582_(tg)) {
            d.m_128356_(HOP_AT, now + HOP_TELL);
            // The cooldown counts from scheduling and includes the wind-up, so the next hop can be
            // scheduled 64 to 103 ticks after now.
            d.m_128356_(HOP_NEXT, now + HOP_TELL + HOP_COOLDOWN_MIN + m.m_217043_().m_188503_(HOP_COOLDOWN_SPREAD));
            d.m_128405_(HOP_COUNT, d.m_128451_(HOP_COUNT) + 1);
            lastHopTell = m.m_19879_();
            MovesNetwork.toTracking(m, new MovePackets.MobGuard(m.m_19879_(), TELL_HOP, HOP_TELL));
        }
    }

    /**
     * {@code away} must be clear for the whole hop: the body box is swept in half-block steps up to
     * 2.5 blocks, then the landing spot needs solid ground within two blocks below, with no lava,
     * fire or certain hazardous blocks on the way down.
     */
    static boolean landing(Mob m, Vec3 away) {
        // Returns false on the first swept box that collides, before the landing spot is examined.
        Level lvl = m.m_9236_();
        AABB box = m.m_20191_();
        for (int i = 1; i <= 5; i++) { // 0.5, 1.0 … 2.5
            double s = 0.5 * i;
            // The 0.2 lift keeps the block under the mob from counting as a collision, so only
            // walls and obstacles block the path.
            AABB moved = box.m_82386_(away.f_82479_ * s, 0.2, away.f_82481_ * s);
            if (!lvl.m_45756_(m, moved)) return false;
        }
        Vec3 land = m.m_20182_().m_82549_(away.m_82490_(2.5));
        // Adding 0.01 to a y that sits exactly on a block top keeps the position in the air block
        // above, so dy 1 is the block under the feet.
        BlockPos feet = BlockPos.m_274561_(land.f_82479_, m.m_20186_() + 0.01, land.f_82481_);
        for (int dy = 0; dy <= 2; dy++) { // feet level, then up to two blocks down
            BlockPos p = feet.m_6625_(dy);
            BlockState s = lvl.m_8055_(p);
            if (s.m_60819_().m_205070_(FluidTags.f_13132_) || s.m_204336_(BlockTags.f_13076_)
                    || s.m_60713_(Blocks.f_152499_) || s.m_60713_(Blocks.f_50450_) || s.m_60713_(Blocks.f_50683_)) {
                return false;
            }
            // The hazard test runs first at each level, so the ground block itself must not be a
            // hazard; a solid block at dy 0 is never taken as ground, flat ground lands on dy 1, a
            // one-block drop on dy 2, and anything deeper is refused.
            if (dy >= 1 && !s.m_60812_(lvl, p).m_83281_()) return true; // first solid block below is the ground
        }
        return false;
    }
}
