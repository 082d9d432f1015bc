/*
 * Tracks entities thrown by a move for a short window and acts on them once per server tick.
 * `launch` records a `Flight` in `LIVE`, keyed by entity identity. `tick` walks `LIVE` at the end
 * of each server tick. It drops expired or invalid flights, lets a fast first-generation flight
 * pin nearby hostiles through `pins`, and gives each flight one environment check through
 * `environment`. Pinned bodies get their own generation-1 flights, which are collected in a list
 * and merged only after the loop, because putting into `LIVE` while iterating its values would
 * break the iterator. The public volatile fields record the latest outcomes for probing.
 */
package net.evviria.recrafted.moves;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evviria.recrafted.MovesConfig;
import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.RecraftedMovesApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Generic launch handling: any move can enqueue an entity here. Each tick, every launched entity either
 *  pins the hostile bodies it runs into, or interacts with the environment (a wall slams it, a fence / wall /
 *  bars / anvil edge slams it harder, a fiery block sets it on fire), until its timer runs out.
 *  Does nothing when posture is disabled. */
public final class Launch {
    private Launch() {}

    /**
     * Mutable per-entity record. Once set, `pinned` and `env` are never cleared, and together with
     * `generation` they decide when `tick` drops the record.
     */
    static final class Flight {
        final LivingEntity target;
        final ServerPlayer by;
        /**
         * Absolute game time after which the flight expires; `tick` removes it only once the
         * current time is greater. A flight launched at time 100 gets 115, is processed through
         * tick 115 and is dropped at 116.
         */
        final long until;
        final int generation;   // 0 = the thrown entity; 1 = one it pinned — a second-gen flight never re-pins
        boolean pinned, env;
        /**
         * True when the launching move already dealt slam damage, so a wall hit adds only the edge
         * bonus.
         */
        final boolean slammed;
        Flight(LivingEntity t, ServerPlayer by, long until, int generation, boolean slammed) {
            this.target = t; this.by = by; this.until = until; this.generation = generation; this.slammed = slammed;
        }
    }

    static final int TICKS = 15;
    static final double MIN_SPEED = 0.35;   // minimum horizontal speed needed to pin
    static final int MAX_PINS = 3;          // at most this many bodies are pinned per throw
    static final float ENV_MAX = 6.0f;      // cap on environmental slam damage (3 hearts)

    /**
     * Only one flight per entity. A second `put` for the same entity replaces the old flight,
     * which restarts its timer and clears its flags.
     */
    private static final Map<LivingEntity, Flight> LIVE = new IdentityHashMap<>();
    /** Probe values. -1 = nothing yet. */
    public static volatile int lastPins = -1;
    public static volatile int lastPinDown = -1;   // id of the last pinned entity that was knocked down, -1 if none
    /**
     * Passed to `MoveServer.knockdown` for every pinned body.
     */
    static final int PIN_TRIP = 24;
    /** Id of the last pinned entity. */
    public static volatile int lastPinTarget = -1;
    /** The last environmental interaction ("" = nothing). */
    public static volatile String lastEnv = "";
    /** Flight metrics for the thrown entity named by lastLaunched. */
    public static volatile int lastLaunched = -1;
    /**
     * These three are reset by each first-generation launch and updated by `tick` only while that
     * flight stays in `LIVE`.
     */
    public static volatile int lastTicks;
    public static volatile double lastTopSpeed;
    public static volatile boolean lastCollided;

    /** Enqueue a first-generation launch. */
    public static void launch(LivingEntity target, ServerPlayer by, boolean slammed) {
        launch(target, by, 0, slammed);
    }

    /** Tracks an entity's flight for TICKS ticks; players, armor stands, dead entities and bosses are ignored, as is everything when posture is disabled. */
    static void launch(LivingEntity target, ServerPlayer by, int generation, boolean slammed) {
        if (target instanceof Player || target instanceof ArmorStand || !target.m_6084_()) return;
        if (!MovesConfig.posture() || RecraftedMovesApi.isBoss(target)) return;
        // Overwrites any flight the target already had.
        LIVE.put(target, new Flight(target, by, target.m_9236_().m_46467_() + TICKS, generation, slammed));
        // Only generation 0 resets the metrics, so cascade flights never take over `lastLaunched`.
        if (generation == 0) { lastLaunched = target.m_19879_(); lastTicks = 0; lastTopSpeed = 0; lastCollided = false; }
    }

    /** Is `other` a valid pin victim for `f` this tick? */
    static boolean pinnable(LivingEntity other, Flight f) {
        // Besides the exclusions, a victim must be hostile: either an `Enemy`, or a `Mob` whose
        // `m_5448_` is the thrower. Tamed animals and entities for which the thrower's `m_7307_`
        // holds are rejected.
        return other != f.target && other != f.by && other.m_6084_() && !(other instanceof Player) && !(other instanceof ArmorStand)
                && !(other instanceof AbstractVillager)
                && !other.m_6095_().m_204039_(RecraftedMovesApi.NO_PIN)
                && !RecraftedMovesApi.isBoss(other)
                && !(other instanceof TamableAnimal tm && tm.m_21824_())
                && !f.by.m_7307_(other)
                && (other instanceof Enemy || (other instanceof Mob mob && mob.m_5448_() == f.by));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Checking only the END phase makes the work run once per server tick, not twice.
        if (e.phase != TickEvent.Phase.END || LIVE.isEmpty()) return;
        List<Flight> cascade = null;   // flights of pinned entities, added to LIVE only after the iteration
        Iterator<Flight> it = LIVE.values().iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            LivingEntity t = f.target;
            // A flight also ends when its thrower is gone, since later damage is attributed to
            // `f.by`.
            if (t.m_213877_() || !t.m_6084_() || t.m_9236_().m_46467_() > f.until || !(t.m_9236_() instanceof ServerLevel sl) || f.by.m_213877_()) {
                it.remove();
                continue;
            }
            Vec3 v = t.m_20184_();
            // Horizontal speed only. For example, v = (0.3, -0.5, 0.4) gives 0.5, which exceeds
            // `MIN_SPEED`.
            double sp = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
            // `lastCollided` is OR-ed, so it stays true for the rest of the flight once any tick
            // sets it.
            if (t.m_19879_() == lastLaunched) { lastTicks++; lastTopSpeed = Math.max(lastTopSpeed, sp); lastCollided |= t.f_19862_; }

            // Shot-put cascade: only a first-gen flight moving fast enough pins the bodies it hits.
            if (f.generation == 0 && !f.pinned && sp > MIN_SPEED) {
                List<Flight> made = pins(sl, f, v, sp);
                if (!made.isEmpty()) { if (cascade == null) cascade = new ArrayList<>(); cascade.addAll(made); }
            }

            // Environment interaction happens at most once per flight.
            if (!f.env) environment(sl, f, v);

            // A first-generation flight that has not pinned stays after hitting the environment,
            // so it can still pin until its timer ends. Generation-1 flights leave as soon as
            // their environment check fires.
            if (f.env && (f.pinned || f.generation > 0)) it.remove();   // nothing left for this flight to do
        }
        // A pinned body that already had a flight has it replaced by this generation-1 flight.
        if (cascade != null) for (Flight c : cascade) LIVE.put(c.target, c);
    }

    /** Pins the nearest valid bodies in the flight path and returns their own flights. */
    private static List<Flight> pins(ServerLevel sl, Flight f, Vec3 v, double sp) {
        // The flight path swept forward (one tick of horizontal travel) is the hit volume.
        AABB box = f.target.m_20191_().m_82400_(0.2).m_82363_(v.f_82479_, 0, v.f_82481_);
        // The bounding box is grown by 0.2 on every side before the sweep, so near misses still
        // count.
        List<LivingEntity> hits = sl.m_6443_(LivingEntity.class, box, o -> pinnable(o, f));
        List<Flight> made = new ArrayList<>();
        if (hits.isEmpty()) return made;
        hits.sort(java.util.Comparator.comparingDouble(o -> o.m_20280_(f.target)));   // closest body is struck first
        // Set before the loop, so this flight never pins again, however many bodies were hit.
        f.pinned = true;   // one pin effect per throw
        // Damage grows with speed and is capped: sp 0.5 gives 3.0, and any sp of 0.67 or more
        // gives 4.
        float dmg = (float) Math.min(4.0, 6.0 * sp);
        int pinned = 0;
        for (LivingEntity o : hits) {
            if (pinned >= MAX_PINS) break;
            // The attribute is clamped at 1. A value of 0.6 leaves 0.4 of the shove, and 1 or more
            // cancels it.
            double resist = 1.0 - Math.min(1.0, o.m_21133_(Attributes.f_22278_));   // knockback resistance scales the shove
            o.m_6469_(f.by.m_269291_().m_269075_(f.by), dmg);
            // Adds 60% of the thrower's horizontal velocity plus a 0.15 upward lift, each scaled
            // by `resist`.
            MobKnock.set(o, o.m_20184_().m_82520_(v.f_82479_ * 0.6 * resist, 0.15 * resist, v.f_82481_ * 0.6 * resist));
            o.f_19864_ = true;
            Posture.hit(o, 6f, 1f, 1f, false, f.by);
            int kt = MoveServer.knockdown(o, PIN_TRIP, f.target, 80);
            if (kt > 0) lastPinDown = o.m_19879_();
            // The new flight's timer counts from now, not from the original throw.
            made.add(new Flight(o, f.by, sl.m_46467_() + TICKS, 1, false));   // generation 1 flies but never re-pins
            lastPinTarget = o.m_19879_();
            pinned++;
            // Pitch varies randomly between 0.8 and 0.95.
            sl.m_6263_(null, o.m_20185_(), o.m_20186_() + 1, o.m_20189_(), MovesSounds.P_KICK_HIT.get(), SoundSource.PLAYERS, 0.7f, 0.8f + sl.f_46441_.m_188501_() * 0.15f);
            sl.m_8767_(ParticleTypes.f_123796_,
                    o.m_20185_(), o.m_20186_() + 0.6, o.m_20189_(), 4, 0.2, 0.2, 0.2, 0.02);
        }
        // The thrown body loses most of its horizontal speed and takes the impact too.
        f.target.m_20334_(v.f_82479_ * 0.4, v.f_82480_, v.f_82481_ * 0.4);
        f.target.f_19864_ = true;
        Posture.hit(f.target, 6f, 1f, 1f, false, f.by);
        // Counts at most `MAX_PINS`, even when more bodies were in the box.
        lastPins = pinned;
        return made;
    }

    /** Environment interactions: fiery block = ignite; wall contact slams it, harder against a fence, wall, bars or anvil. */
    private static void environment(ServerLevel sl, Flight f, Vec3 v) {
        LivingEntity t = f.target;
        var feet = t.m_20183_();
        var bs = sl.m_8055_(feet);
        var under = sl.m_8055_(feet.m_7495_());
        // The block at the feet and the block below are both checked, before any wall test. Fire
        // therefore wins, and it ends the environment check even with no wall contact.
        if (fiery(bs) || fiery(under)) {
            f.env = true;
            t.m_20254_(4);
            lastEnv = "fire";
            sl.m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 0.5f, 1.2f);
            return;
        }
        if (!t.f_19862_) return;   // no wall contact this tick
        // Any wall contact uses up the single environment interaction, even when `slammed` is set
        // and no edge bonus follows.
        f.env = true;
        double sp = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        // Unit horizontal direction of travel. Below 1e-4 it is the zero vector, so both probes
        // fall in the entity's own column.
        Vec3 dir = sp < 1.0E-4 ? Vec3.f_82478_ : new Vec3(v.f_82479_ / sp, 0, v.f_82481_ / sp);
        // Half the entity's width plus 0.4 reaches just past its side. A width of 0.6 gives 0.7.
        double reach = t.m_20205_() * 0.5 + 0.4;
        // Two probes, 0.3 above the feet and at 60% of the height, catch both low and tall edge
        // blocks.
        var lowP = BlockPos.m_274561_(t.m_20185_() + dir.f_82479_ * reach, t.m_20186_() + 0.3, t.m_20189_() + dir.f_82481_ * reach);
        var midP = BlockPos.m_274561_(t.m_20185_() + dir.f_82479_ * reach, t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_() + dir.f_82481_ * reach);
        BlockState low = sl.m_8055_(lowP);
        BlockState mid = sl.m_8055_(midP);
        float extra = 0;
        if (hard(low) || hard(mid)) { extra = 2.0f; lastEnv = "edge"; }   // hard edges hit harder
        else lastEnv = "wall";
        if (f.slammed) {
            // Already slammed: only the edge bonus is applied.
            if (extra > 0) { t.f_19802_ = 0; t.m_6469_(f.by.m_269291_().m_269515_(), extra); Posture.hit(t, 4f, 1f, 1f, false, f.by); }
            return;
        }
        // At sp 0.5 against a plain wall: 1.5 + 0 + 2 = 3.5. At sp 1 or more against an edge: 1.5
        // + 2 + 4 = 7.5, capped to 6.
        float dmg = Math.min(ENV_MAX, 1.5f + extra + (float) (4.0 * Math.min(1.0, sp)));
        t.f_19802_ = 0;
        t.m_6469_(f.by.m_269291_().m_269515_(), dmg);
        // The posture hit is 8 against a plain wall and 12 against an edge.
        Posture.hit(t, 8f + (extra > 0 ? 4f : 0f), 1f, 1f, false, f.by);   // heavier posture hit against an edge
        sl.m_6263_(null, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), MovesSounds.P_WALL_SLAM.get(), SoundSource.PLAYERS, 0.9f, 0.95f);
        sl.m_8767_(ParticleTypes.f_123797_, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_(), 6, 0.25, 0.25, 0.25, 0.1);
    }

    /**
     * A campfire counts only while its `f_51227_` property is true; magma and fire blocks always
     * count.
     */
    static boolean fiery(BlockState bs) {
        return (bs.m_60734_() instanceof CampfireBlock && bs.m_61143_(CampfireBlock.f_51227_))
                || bs.m_60734_() instanceof MagmaBlock
                || bs.m_60734_() instanceof FireBlock;
    }

    /**
     * Matches by block class, so any subclass of these blocks also counts as a hard edge.
     */
    static boolean hard(BlockState bs) {
        return bs.m_60734_() instanceof FenceBlock
                || bs.m_60734_() instanceof WallBlock
                || bs.m_60734_() instanceof IronBarsBlock
                || bs.m_60734_() instanceof AnvilBlock;
    }
}
