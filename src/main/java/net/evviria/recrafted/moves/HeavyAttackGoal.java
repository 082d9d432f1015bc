/*
 * Adds a rare, telegraphed heavy strike to mobs whose type carries the heavy-attackers tag. The
 * join handler attaches one instance per mob at priority 0. The start check needs a close,
 * visible, living target. Start picks a kind and a wind-up length and tells tracking clients, and
 * each tick counts the wind-up until release. Release scans nearby living entities and either ends
 * the move on a hit or switches into a standing recovery. The field t drives both phases and -1
 * ends the move; nextAt holds the cooldown, and the public volatile statics record the last attack
 * while forceKind forces the next one.
 */
package net.evviria.recrafted.moves;

import java.util.EnumSet;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.RecraftedMovesApi;
import net.evviria.recrafted.network.MovePackets;
import net.evviria.recrafted.network.MovesNetwork;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A telegraphed heavy attack for tagged mobs. Rarely, against a close target in sight, the mob stops, winds up and
 * releases either a sweep (a cone in front that only reaches tall targets) or a crush (a narrow line straight
 * ahead). A miss or a stopped blow leaves the mob standing in a short recovery. Priority 0. Opt-in via
 * {@link RecraftedMovesApi#HEAVY_ATTACKERS}.
 */
public final class HeavyAttackGoal extends Goal {
    /** Wind-up ticks on normal difficulties. */
    static final int WINDUP = 22;
    /** Shorter wind-up on HARD. */
    static final int WINDUP_HARD = 16;
    static final int RECOVER = 30;
    /**
     * Ticks added to the game time whenever the goal stops; unforced starts are refused until
     * then.
     */
    static final int COOLDOWN = 100;
    /**
     * Reach measured from the mob to the victim's surface in release, not to its centre.
     */
    static final double REACH = 3.0;
    /**
     * Per-check roll: 0.025 means roughly one start in 40 checks that pass every other condition.
     */
    static final float CHANCE = 0.025f;
    static final double SWEEP_FLOOR = 1.55;
    static final double SWEEP_COS = 0.26;
    static final double CRUSH_HALF = 0.45;
    static final float DAMAGE = 1.5F;

    /** Attack kinds. */
    public static final byte SWEEP = 1;
    public static final byte CRUSH = 2;

    // ---- last-attack introspection ----------------------------------------------------------------------
    /** Wind-up ticks of the most recent heavy attack, -1 if none. */
    public static volatile int lastWindup = -1;
    /** {@code mob.getId()} of the most recent heavy attack, -1 if none. */
    public static volatile int lastAttacker = -1;
    /** Which kind it telegraphed: {@link #SWEEP} or {@link #CRUSH}. */
    public static volatile byte lastKind;
    /**
     * Last heavy outcome: 1 = connected with a target, 0 = swung into empty space, -1 = the blow reached a target
     * but did not land (for example a raised shield).
     */
    public static volatile int lastOutcome = 2;

    /** Forces the next heavy's kind (0 = normal roll) and skips cooldown and chance. Read + cleared on start. */
    public static volatile byte forceKind;

    private final Mob mob;
    /**
     * Captured at start and kept for the whole move, even if the mob's own target changes
     * meanwhile.
     */
    private LivingEntity target;
    private byte kind;
    /** Tick counter for the wind-up or the recovery; -1 once the move is over. */
    private int t;
    /** 22 normal, 16 on HARD — set per attack in {@link #m_8056_}. */
    private int windup;
    /** True after {@link #release} missed or was stopped; the mob then stands for a short recovery. */
    private boolean recovering;
    /**
     * Game time before which no unforced start is allowed; 0 at first, so the first check waits
     * only on chance.
     */
    private long nextAt;
    /**
     * Unit horizontal attack direction; release measures every victim along and across it and
     * pushes them along it.
     */
    private Vec3 aim = Vec3.f_82478_;

    public HeavyAttackGoal(Mob mob) {
        this.mob = mob;
        // Declares MOVE and LOOK so the goal selector won't run another goal holding those flags
        // at the same time.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // && binds before ||, so a forced kind skips only the cooldown; with the config switch off
        // nothing starts.
        if (!MovesConfig.mobHeavyAttacks() || mob.m_9236_().m_46467_() < nextAt && forceKind == 0) return false;
        LivingEntity tg = mob.m_5448_();
        if (tg == null || !tg.m_6084_() || Posture.dazed(mob) || MoveServer.stunned(mob) || MoveServer.isDown(mob)
                || MobTactics.guarding(mob)) return false;
        if (tg instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        // Gap to the target's surface: centre distance minus half its width. Example: centres 3.2
        // apart and width 0.6 give 2.9, over 2.7, so no start.
        double d = Math.sqrt(mob.m_20280_(tg)) - tg.m_20205_() * 0.5;
        if (d > 2.7 || !mob.m_142582_(tg)) return false; // only when they can CONNECT — never wind up into nothing
        // A forced kind skips the roll; otherwise about 2.5% of checks that get this far start.
        return forceKind != 0 || mob.m_217043_().m_188501_() < CHANCE;
    }

    @Override
    public boolean m_8045_() {
        // Runs while t is non-negative; release and the recovery count set t to -1 to end the
        // move, and a down or dazed mob aborts it.
        return t >= 0 && mob.m_6084_() && !MoveServer.isDown(mob) && !Posture.dazed(mob);
    }

    @Override
    public boolean m_6767_() {
        return false;
    }

    @Override
    public void m_8056_() {
        target = mob.m_5448_();
        kind = forceKind != 0 ? forceKind
                : mob.m_217043_().m_188499_() ? SWEEP : CRUSH; // forced kind wins, else 50/50
        // Cleared at once so a forced kind applies to exactly one attack.
        forceKind = 0;
        t = 0;
        recovering = false;
        windup = mob.m_9236_().m_46791_() == Difficulty.HARD ? WINDUP_HARD : WINDUP;
        // Aim starts toward the target; horizontal() falls back to +Z when both stand at the same
        // x and z.
        aim = horizontal(target.m_20182_().m_82546_(mob.m_20182_())); // initial horizontal attack line
        mob.m_21573_().m_26573_();
        mob.m_21561_(true); // aggressive pose for the wind-up
        lastWindup = windup;
        lastAttacker = mob.m_19879_();
        lastKind = kind;
        // Clients get the kind and wind-up length; a packet with kind 0 and length 0 later clears
        // it.
        MovesNetwork.toTracking(mob, new MovePackets.MobTelegraph(mob.m_19879_(), kind, windup));
        // Audible telegraph so the wind-up can be heard and dodged.
        if (mob.m_9236_() instanceof ServerLevel sl) {
            sl.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                    SoundEvents.f_11677_,
                    SoundSource.HOSTILE, 0.9F, 0.6F);
            if (kind == CRUSH) sl.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                    SoundEvents.f_11669_,
                    SoundSource.HOSTILE, 0.25F, 0.55F); // crush: an extra cue for the slam
        }
    }

    @Override
    public void m_8041_() {
        // During the wind-up t is still counting and recovering is false; after release t is
        // already -1 or the mob is recovering, so no clear is sent then.
        if (t >= 0 && !recovering) MovesNetwork.toTracking(mob, new MovePackets.MobTelegraph(mob.m_19879_(), (byte) 0, 0)); // abandoned wind-up: clear the client telegraph
        t = -1;
        // The cooldown counts from whenever the goal stops: after a hit, after a recovery or after
        // an abort.
        nextAt = mob.m_9236_().m_46467_() + COOLDOWN;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // The mob stands still for the whole move.
        mob.m_21573_().m_26573_();
        if (recovering) {
            // RECOVER (30) gives a 30-tick stand after a miss or a stopped blow.
            if (++t >= RECOVER) t = -1; // short exposure beat, then the normal brain resumes
            return;
        }
        // Track the target until the last 6 ticks of the wind-up, then hold the line so a late dodge works.
        if (target != null && t < windup - 6) {
            aim = horizontal(target.m_20182_().m_82546_(mob.m_20182_()));
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        } else {
            // Looks at a point one block along aim at eye height, so the head stays on the locked
            // line.
            mob.m_21563_().m_24946_(mob.m_20185_() + aim.f_82479_, mob.m_20188_(), mob.m_20189_() + aim.f_82481_);
        }
        // t is incremented before the compare, so release runs on the windup-th call, ending the
        // wind-up.
        if (++t < windup) return;
        release();
    }

    private void release() {
        mob.m_6674_(InteractionHand.MAIN_HAND); // the swing the wind-up promised
        ServerLevel sl = (ServerLevel) mob.m_9236_();
        // Damage is 1.5 times the mob's attack damage attribute.
        float dmg = (float) mob.m_21133_(Attributes.f_22281_) * DAMAGE;
        Vec3 o = mob.m_20182_();
        // aim turned 90 degrees in the horizontal plane; its dot product gives the sideways offset
        // from the attack line.
        Vec3 side = new Vec3(-aim.f_82481_, 0, aim.f_82479_);
        // Candidates come from the mob's box grown by 4 horizontally and 1 vertically, wider than
        // REACH.
        AABB area = mob.m_20191_().m_82377_(4.0, 1.0, 4.0);
        int hit = 0;
        int stopped = 0;
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, area,
                e -> e != mob && e.m_6084_() && !mob.m_7307_(e))) {
            // Only the captured target and players can be struck; other mobs in the area are
            // ignored.
            if (e != target && !(e instanceof Player)) continue;
            Vec3 to = e.m_20182_().m_82546_(o);
            double along = to.f_82479_ * aim.f_82479_ + to.f_82481_ * aim.f_82481_;
            double across = Math.abs(to.f_82479_ * side.f_82479_ + to.f_82481_ * side.f_82481_);
            // Example: a centre 3.2 away with width 0.6 gives h 2.9, inside REACH 3.0.
            double h = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_) - e.m_20205_() * 0.5; // nearest point (REACH is to the SURFACE)
            boolean in;
            // Crush needs the victim ahead (along > 0), its near edge within REACH and its centre
            // within 0.45 plus half its width of the line; with width 0.6, an across of 0.7 passes
            // (limit 0.75).
            if (kind == SWEEP) {
                // Sweep: a cone in front (always in at point blank) that only reaches targets taller than the
                // sweep height above the mob's feet.
                double cos = h < 0.3 ? 1.0
                        : along / Math.max(1.0e-4, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_));
                // A cos floor of 0.26 is a half-angle near 75 degrees; within 0.3 of the surface
                // the angle test is skipped.
                boolean tall = e.m_20191_().f_82292_ - mob.m_20186_() > SWEEP_FLOOR;
                in = h <= REACH && cos >= SWEEP_COS && tall;
            } else {
                in = along > 0 && along - e.m_20205_() * 0.5 <= REACH && across <= CRUSH_HALF + e.m_20205_() * 0.5;
            }
            if (!in) continue;
            // The damage call's result picks the outcome: true counts a hit, false counts as
            // stopped.
            boolean landed = e.m_6469_(mob.m_269291_().m_269333_(mob), dmg);
            if (landed) {
                hit++;
                // Knockback resistance scales the push: resistance 0.4 gives res 0.6, so 0.36
                // along aim and 0.12 up; 1.0 or more cancels it.
                double res = 1.0 - Math.min(1.0, e.m_21133_(Attributes.f_22278_));
                e.m_20256_(e.m_20184_().m_82520_(aim.f_82479_ * 0.6 * res, 0.2 * res, aim.f_82481_ * 0.6 * res));
                e.f_19864_ = true;
            } else stopped++; // the blow reached them but did not land (e.g. a raised shield)
        }
        // The visual lands in front of the mob. Sweep = sweep particles at chest height; crush = ground dust
        // along the line.
        double cx = mob.m_20185_() + aim.f_82479_ * 1.6;
        double cz = mob.m_20189_() + aim.f_82481_ * 1.6;
        if (kind == SWEEP) {
            sl.m_6263_(null, cx, mob.m_20186_() + 1.3, cz, SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.0F, 0.6F);
            sl.m_8767_(ParticleTypes.f_123766_,
                    cx, mob.m_20186_() + 1.55, cz, 2, 0.6, 0.05, 0.6, 0.0);
        } else {
            sl.m_6263_(null, cx, mob.m_20186_(), cz, SoundEvents.f_11668_,
                    SoundSource.HOSTILE, 0.45F, 0.75F);
            // Three dust bursts at 1, 2 and 3 blocks along aim trace the crush line.
            for (int i = 1; i <= 3; i++) sl.m_8767_(ParticleTypes.f_123797_,
                    mob.m_20185_() + aim.f_82479_ * i, mob.m_20186_() + 0.2, mob.m_20189_() + aim.f_82481_ * i,
                    3, 0.15, 0.05, 0.15, 0.1);
            sl.m_8767_(ParticleTypes.f_123796_,
                    cx, mob.m_20186_() + 0.1, cz, 6, 0.4, 0.02, 0.4, 0.02);
        }
        // Any hit ends the move with no recovery, even if other victims stopped the blow.
        if (hit > 0) {
            lastOutcome = 1;
            t = -1;
            return;
        }
        if (stopped > 0) {
            lastOutcome = -1;
            Posture.add(mob, 12.0F, target); // a stopped heavy costs the mob more posture than a miss
        } else {
            lastOutcome = 0;
            Posture.add(mob, 6.0F, target);
        }
        // A miss or a stopped blow leaves the mob exposed for a short recovery.
        recovering = true;
        // Reuses t as the recovery counter in the tick method.
        t = 0;
    }

    private static Vec3 horizontal(Vec3 v) {
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        // Normalises x and z only; a near-zero horizontal length returns +Z so nothing is divided
        // by zero.
        return h < 1.0e-4 ? new Vec3(0, 0, 1) : new Vec3(v.f_82479_ / h, 0, v.f_82481_ / h);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        // Server side only, and only mob types in the heavy-attackers tag.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof Mob m)
                || !m.m_6095_().m_204039_(RecraftedMovesApi.HEAVY_ATTACKERS)) return;
        // A mob that already has the goal keeps its one instance, so rejoining a level never
        // stacks copies.
        for (var w : m.f_21345_.m_148105_()) if (w.m_26015_() instanceof HeavyAttackGoal) return;
        m.f_21345_.m_25352_(0, new HeavyAttackGoal(m));
    }
}
