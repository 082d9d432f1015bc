/*
 * Leaves a client-only body behind each dying mob that qualifies. Each tick the level is scanned
 * for mobs whose death timer has just started, and each one is judged once. make then builds a
 * separate entity of the same type and picks one of three motion models: a nine-point Ragdoll, a
 * Tumble taken over from the mob's rig, or a rigid Topple puppet. ALL, BY_ID (keyed by the dying
 * mob's id) and BY_BODY (keyed by the body entity) always hold the same Corpse objects; make adds
 * to all three and tick removes from all three. tumbleTick drives the tumble bodies, render draws
 * every body with the creature's own renderer, and hide cancels drawing of the dying mob.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.evviria.recrafted.RecraftedMoves;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.Tags;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side corpses. When a mob dies, a client-only copy of it is left to
 * fall as a ragdoll, as a tumble body thrown from its rig, or as a simple
 * topple puppet, and is removed once it has rested for a while or grown too old.
 *
 * The body is never added to the world; it is drawn with the creature's own
 * renderer from the computed pose.
 */
public final class MobCorpses {
    private MobCorpses() {
    }

    /**
     * A resting body still stays until it is this old. A ragdoll that falls asleep at age 10 is
     * removed at age 32, not at once.
     */
    static final int MIN_LIE = 32; // minimum age before a resting body is removed
    static final int MAX_AGE = 80; // hard cap for a body that never settles
    /**
     * Compared against the dying mob's death timer in tick, and only while a Corpse exists for
     * that mob's id.
     */
    static final int LET_GO = 18;  // death time at which the dying mob itself is discarded

    /**
     * Exactly one of rag, top and tum is set. make fills rag or top through the constructor, and
     * flying sets tum right after constructing with both null.
     */
    static final class Corpse {
        final int id;
        final LivingEntity body;     // client-only visual body
        final Ragdoll rag;            // ragdoll, or null
        final Topple top;             // topple puppet, or null
        Tumble tum;                   // tumble body thrown from the rig, or null
        Vector3f over;                // direction an upright tumble body is being tipped over
        final Ragdoll.Pose pose = new Ragdoll.Pose(); // reused for rendering
        /**
         * The ragdoll is simulated in a space shrunk by k about this origin, and real maps it
         * back. With k 1.28, a point 1 block above oy is drawn 1.28 above it.
         */
        final double ox, oy, oz;      // origin the ragdoll scale is measured from
        final double k;               // scale of the ragdoll; 1 otherwise
        /**
         * Raised once per tick before the rest checks, so MIN_LIE and MAX_AGE count ticks since
         * make.
         */
        int age;
        boolean poofed;
        LivingEntity src;             // the dying mob, for motion that arrives late
        /**
         * Starts at zero and is only ever increased by thrownLate, so the same motion is never
         * handed over twice.
         */
        Vec3 given = Vec3.f_82478_;   // motion already handed to the body

        Corpse(int id, LivingEntity body, Ragdoll rag, Topple top, double ox, double oy, double oz, double k) {
            this.id = id;
            this.body = body;
            this.rag = rag;
            this.top = top;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.k = k;
        }
    }

    private static final Int2ObjectMap<Corpse> BY_ID = new Int2ObjectOpenHashMap<>();
    /**
     * Identity lookup: a body is found by the entity reference itself, not by equals.
     */
    private static final java.util.Map<Entity, Corpse> BY_BODY = new java.util.IdentityHashMap<>();
    private static final List<Corpse> ALL = new ArrayList<>();
    /**
     * Ids of mobs already judged, whether or not they got a body. tick empties it once it holds
     * more than 512 ids.
     */
    private static final IntOpenHashSet SEEN = new IntOpenHashSet();
    // number of bodies made
    public static volatile int made;
    /**
     * Read by probe to find the corpse to measure.
     */
    public static volatile int lastId = -1;
    public static volatile int lastBodyId = -1;
    public static volatile String lastKind = ""; // kind of the last body made
    public static volatile double lastLowest = Double.NaN;  // lowest point of the last probed body
    public static volatile double lastFloor = Double.NaN;   // floor height used for the last probed body
    public static volatile double[][] lastPts;              // ragdoll points at their lowest edge, world coordinates
    public static volatile double lastChestUp = Double.NaN;
    public static volatile double lastAngle = Double.NaN;   // tilt in degrees, topple and tumble only
    public static volatile String lastTip = "none";         // how the last upright tumble body was tipped
    public static volatile float lastMaxYawTurn;
    public static volatile double lastCx, lastCz;

    /**
     * Whether this entity should leave a body when it dies.
     */
    static boolean takes(LivingEntity living) {
        // Non-mobs, mobs tagged as bosses, and everything while the config option is off never
        // leave a body.
        if (!(living instanceof Mob) || !PlayerAnimConfig.mobRagdoll()
                || living.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        // Slimes, shulkers, one further entity type, and entities for which m_20145_ is true are
        // excluded as well.
        if (living instanceof Slime || living instanceof Shulker || living.m_6095_() == EntityType.f_20454_
                || living.m_20145_()) {
            return false;
        }
        // A water mob that is still in water gets no body
        if ((living instanceof WaterAnimal || living instanceof Guardian) && living.m_20069_()) {
            return false;
        }
        // A mob with a pending MobDown record is always accepted, since its fall supplies the
        // tumble. Otherwise the mob is accepted only while MobFall reports it inactive.
        return MobDown.has(living) || !MobFall.active(living);
    }

    /**
     * Where the corpse with this body is, in world coordinates, or null.
     */
    static double[] bodyCenter(LivingEntity body) {
        Corpse c = BY_BODY.get(body);
        // Partial tick 1 gives the position at the end of the current tick.
        return c == null ? null : center(c, 1f);
    }

    /**
     * Whether this entity is a corpse body.
     */
    static boolean isBody(Entity e) {
        // The emptiness check skips the hash lookup in the common case of no corpses, since this
        // runs for every entity drawn.
        return !BY_BODY.isEmpty() && BY_BODY.containsKey(e);
    }

    /**
     * The ragdoll pose of a corpse body, or null if it has none.
     */
    static Ragdoll.Pose pose(LivingEntity e) {
        if (BY_BODY.isEmpty()) {
            return null;
        }
        Corpse c = BY_BODY.get(e);
        return c == null || c.rag == null ? null : c.pose;
    }

    /**
     * Pick up newly dying mobs, age existing corpses, and poof the ones that
     * have rested long enough or grown too old.
     */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            // Without a level, every map and the seen set are emptied, so no corpse outlives the
            // level it was made in.
            clear();
            return;
        }
        // SEEN remembers every death already decided either way, so a mob is
        // only considered once.
        if (PlayerAnimConfig.mobRagdoll()) {
            for (Entity e : level.m_104735_()) {
                // Only living entities whose death timer has started are looked at.
                if (!(e instanceof LivingEntity living) || living.f_20919_ <= 0) {
                    continue;
                }
                Corpse c = BY_ID.get(living.m_19879_());
                // A mob is judged only while its death timer is below 6. A mob first seen far into
                // its death, for example when it comes into view, gets no body. The id goes into
                // SEEN before takes runs, so a rejected mob is never re-tested.
                if (c == null && !SEEN.contains(living.m_19879_()) && living.f_20919_ < 6) {
                    SEEN.add(living.m_19879_());
                    if (takes(living)) {
                        make(level, living);
                    }
                } else if (c != null && living.f_20919_ >= LET_GO) {
                    // The body stands in for the dying mob, which is discarded early.
                    level.m_171642_(living.m_19879_(), Entity.RemovalReason.DISCARDED);
                }
            }
        }

        // Walks backwards so that ALL.remove(i) does not skip the next corpse.
        for (int i = ALL.size() - 1; i >= 0; i--) {
            Corpse c = ALL.get(i);
            c.age++;
            // Late motion is merged before the physics step, so it already counts this tick.
            thrownLate(c);
            if (c.rag != null) {
                // A fresh Scaled world is built each tick, pointing at the current level and this
                // corpse's origin and scale.
                c.rag.tick(new Scaled(level, c));
                knocks(level, c);
            } else {
                // A tumble body is driven from tumbleTick instead.
                if (c.tum == null) {
                    c.top.tick(level, c);
                }
            }
            // The rest test depends on the model: ragdoll sleep, tumble resting, or topple landed.
            boolean rest = c.rag != null ? c.rag.asleep()
                    : (c.tum != null ? c.tum.resting() : c.top.landed);
            // A body is removed at MAX_AGE, or once it rests and is at least MIN_LIE old, unless
            // BurnClient.keeps holds it. A ragdoll that never sleeps therefore goes at age 80.
            if (!(c.age >= MAX_AGE || (rest && c.age >= MIN_LIE)) || BurnClient.keeps(c.body.m_19879_(), c.age)) {
                continue;
            }
            // Smoke first, then the per-body state in the other client modules is dropped under
            // the body's id, then the corpse leaves all three collections together.
            poof(level, c);
            MobReact.forget(c.body.m_19879_());
            BurnClient.forget(c.body.m_19879_());
            LimbClient.forget(c.body.m_19879_());
            ALL.remove(i);
            BY_BODY.remove(c.body);
            BY_ID.remove(c.id);
        }
        // Clearing lets an old id be judged again, but only while its death timer is below 6 and
        // no corpse exists for it.
        if (SEEN.size() > 512) {
            SEEN.clear();
        }
    }

    static Corpse make(ClientLevel level, LivingEntity living) {
        // The new entity is never added to the level; it is kept only in the corpse collections
        // and drawn by render.
        Entity created = living.m_6095_().m_20615_(level);
        if (!(created instanceof LivingEntity body)) {
            // The return value is ignored in tick, so a type that does not make a LivingEntity
            // simply gets no body.
            return null;
        }
        // Copy the mob's synched data so the body looks the same.
        try {
            // If copying the synched values throws, the failure is logged and the body keeps its
            // own defaults.
            List<SynchedEntityData.DataValue<?>> vals = living.m_20088_().m_252804_();
            if (vals != null) {
                body.m_20088_().m_135356_(vals);
            }
        } catch (RuntimeException ex) {
            RecraftedMoves.LOGGER.debug("Recrafted corpse look not copied: {}", ex.toString());
        }
        // Every equipment slot is filled from the mob's stack after passing it through m_41777_.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            body.m_8061_(s, living.m_6844_(s).m_41777_());
        }
        // Fields on the fresh body are seeded from the mob, and two of them from fixed values,
        // before any motion model runs. render later counts f_20916_ down from this 10.
        body.m_21153_(body.m_21233_());
        body.f_19797_ = living.f_19797_;
        body.f_20917_ = 10;
        body.f_20916_ = 10;
        int now = PlayerClient.ticks();
        MobReact.Body last = MobReact.of(living);
        // A hit counts only if MobReact recorded an impact under 8 ticks ago; an impact at tick
        // 100 and a death at tick 105 qualify.
        boolean struck = last != null && now - last.impactTick < 8;
        double yawRad = Math.toRadians(living.f_20883_);
        // Horizontal axes from the body yaw: yaw 0 gives fwd (0,0,1) and right (-1,0,0); yaw 90
        // gives fwd (-1,0,0) and right (0,0,-1).
        double[] fwd = { -Math.sin(yawRad), 0, Math.cos(yawRad) };
        double[] right = { -Math.cos(yawRad), 0, -Math.sin(yawRad) };
        double[] up = { 0, 1, 0 };
        double[] push = null;
        // Values for a death with no recent hit: weak power and a mid-body height.
        float power = 0.3f;
        float h = 0.6f;
        boolean blast = false;
        boolean lift = false;
        if (struck) {
            // The hit angle is measured from the facing: angle 0 pushes along fwd, pi/2 along
            // right. Because fwd and right are perpendicular unit vectors, push is a unit vector.
            double pushFwd = Math.cos(last.angle);
            double pushSide = Math.sin(last.angle);
            push = new double[] { fwd[0] * pushFwd + right[0] * pushSide, 0, fwd[2] * pushFwd + right[2] * pushSide };
            power = last.power;
            h = last.height;
            // Bit 4 of the impact flags marks a blast and bit 8 a lift.
            blast = (last.flags & 4) != 0;
            lift = (last.flags & 8) != 0;
        }
        // The mob's motion from its position delta, or from its delta
        // movement when that is larger.
        Vec3 vel = new Vec3(living.m_20185_() - living.f_19854_,
                living.m_20186_() - living.f_19855_,
                living.m_20189_() - living.f_19856_);
        Vec3 motion = living.m_20184_();
        // The larger motion wins on the horizontal axes, while y keeps whichever of the two values
        // is higher.
        if (motion.m_165925_() > vel.m_165925_()) {
            vel = new Vec3(motion.f_82479_, Math.max(vel.f_82480_, motion.f_82480_), motion.f_82481_);
        }
        Corpse c = null;
        // The pending death-fall record, if any, is taken here.
        MobDown.Down down = MobDown.take(living);
        boolean ragdoll = MobRig.rigged(living) && !living.m_6162_();
        // The tumble path is tried when a death fall exists, or when the mob cannot ragdoll and
        // was thrown. If flying returns null, the ragdoll or topple path below still runs.
        if (down != null || (!ragdoll && thrown(living, vel, last, struck))) {
            c = flying(level, living, body, down, last, struck);
        }
        if (c != null) {
            lastKind = "TUMBLE";
        } else if (ragdoll) {
            // The ragdoll carries the orientation, so the body's own yaw and
            // pitch are fixed.
            body.m_146922_(180);
            body.f_19859_ = 180;
            body.f_20883_ = 180;
            body.f_20884_ = 180;
            body.f_20885_ = 180;
            body.f_20886_ = 180;
            body.m_146926_(0);
            body.f_19860_ = 0;
            Ragdoll.Kind kind = Ragdoll.Kind.LIMP;
            double force = 0.2;
            // Hits below 0.36 of the body height count as low; the default height 0.6 never does.
            boolean low = h < 0.36f;
            if (push != null) {
                // A low hit folds the body the opposite way.
                double along = Ragdoll.dot(push, fwd);
                double across = Ragdoll.dot(push, right);
                // Example: a push straight along fwd gives along = 1, which makes BACK, or FRONT
                // for a low hit where s = -1. A sideways push gives LEFT for positive across and
                // RIGHT otherwise, including across exactly 0.
                double s = low ? -1 : 1;
                kind = along * s < -0.5 ? Ragdoll.Kind.FRONT
                        : along * s > 0.5 ? Ragdoll.Kind.BACK
                        : across * s > 0 ? Ragdoll.Kind.LEFT : Ragdoll.Kind.RIGHT;
                // Power 1 gives 0.16. A blast overrides this with 0.36 and also adds 0.28 of
                // upward speed.
                force = 0.07 + 0.09 * power;
                if (blast) {
                    force = 0.36;
                    vel = vel.m_82520_(0, 0.28, 0);
                }
                if (lift) {
                    vel = vel.m_82520_(0, 0.18 * power, 0);
                }
            }
            double k = scale(living);
            // Velocity is divided by k because the ragdoll lives in the shrunk space that real
            // expands. Everything nudged into it is scaled the same way.
            double[] v = { vel.f_82479_ / k, vel.f_82480_ / k, vel.f_82481_ / k };
            // A low hit shoves the body against the push direction.
            double[] shove = push == null ? null
                    : low ? new double[] { -push[0], 0, -push[2] } : push.clone();
            // Turn the shove a few degrees by an amount drawn from the mob's id
            // and the time, so a row of bodies does not fold in step.
            if (shove != null) {
                // The offset lies between -18 and 18 degrees when id and time are not negative.
                // For id 5 at time 100: 35 + 1300 = 1335, 1335 % 37 = 3, giving -15 degrees. It
                // is applied as a rotation in the x-z plane.
                double off = Math.toRadians((living.m_19879_() * 7L + level.m_46467_() * 13L) % 37L - 18);
                double sx = shove[0] * Math.cos(off) - shove[2] * Math.sin(off);
                shove[2] = shove[0] * Math.sin(off) + shove[2] * Math.cos(off);
                shove[0] = sx;
            }
            // Vary the force per mob.
            force *= 0.8 + 0.4 * (((living.m_19879_() * 53L + level.m_46467_()) % 100) / 100.0);
            Ragdoll rag = new Ragdoll(living.m_20185_(), living.m_20186_(), living.m_20189_(),
                    right, up, fwd, v, kind, shove, low ? force * 0.6 : force,
                    living.m_19879_() * 31L + level.m_46467_());
            // A high hit (above 0.72) pushes point 4 along the push. A low hit pushes points 7 and
            // 8 along it and points 4, 0 and 1 back against it, so the body folds.
            if (push != null) {
                if (h > 0.72f) {
                    double m = 0.09 + 0.12 * power;
                    rag.nudge(4, push[0] * m, 0.02, push[2] * m);
                }
                if (low) {
                    double m = 0.12 + 0.12 * power;
                    rag.nudge(7, push[0] * m, 0.03, push[2] * m);
                    rag.nudge(8, push[0] * m, 0.03, push[2] * m);
                    rag.nudge(4, -push[0] * m * 0.4, 0, -push[2] * m * 0.4);
                    rag.nudge(0, -push[0] * m * 0.45, 0, -push[2] * m * 0.45);
                    rag.nudge(1, -push[0] * m * 0.45, 0, -push[2] * m * 0.45);
                }
            }
            // Small random nudges so no two bodies fall alike.
            java.util.Random rnd = new java.util.Random(living.m_19879_() * 92821L + level.m_46467_());
            // Points 5 and 6 get a random horizontal kick, with a size that grows with power, plus
            // a small lift.
            for (int hand : new int[] { 5, 6 }) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double m = 0.03 + 0.07 * rnd.nextDouble() * (0.5 + power);
                rag.nudge(hand, Math.cos(a) * m, 0.02 + 0.05 * rnd.nextDouble(), Math.sin(a) * m);
            }
            // Opposite nudges on points 0 and 1 along fwd give a small twist, up to 0.03 times
            // (0.5 + power) each way.
            double tw = (rnd.nextDouble() - 0.5) * 0.06 * (0.5 + power);
            rag.nudge(0, fwd[0] * tw, 0, fwd[2] * tw);
            rag.nudge(1, -fwd[0] * tw, 0, -fwd[2] * tw);

            // A hard, high hit lifts all nine points. A weak hit without a blast pulls 7 and 8
            // back and presses 2 and 3 down.
            if (push != null && power > 0.8f && !low) {
                for (int i = 0; i < 9; i++) {
                    rag.nudge(i, push[0] * 0.03, 0.05 + 0.03 * rnd.nextDouble(), push[2] * 0.03);
                }
            } else if (push != null && power < 0.33f && !blast) {
                rag.nudge(7, -push[0] * 0.04, 0, -push[2] * 0.04);
                rag.nudge(8, -push[0] * 0.03, 0, -push[2] * 0.03);
                rag.nudge(2, 0, -0.05, 0);
                rag.nudge(3, 0, -0.05, 0);
            }
            c = new Corpse(living.m_19879_(), body, rag, null,
                    living.m_20185_(), living.m_20186_(), living.m_20189_(), k);
            BurnClient.corpse(living, body);
            LimbClient.corpse(living, body);
            // Runs once, before the first tick, through the same Scaled world that the ticks use.
            Corpses.unstick(rag, new Scaled(level, c), up);
            lastKind = kind.name();
        } else {
            // The topple puppet, for a mob with no usable rig.
            body.m_146922_(living.f_20883_);
            body.f_19859_ = living.f_20883_;
            body.f_20883_ = living.f_20883_;
            body.f_20884_ = living.f_20883_;
            body.f_20885_ = living.f_20883_;
            body.f_20886_ = living.f_20883_;
            body.m_146926_(0);
            body.f_19860_ = 0;
            Topple t = new Topple(living, fwd, right, push, power, h, vel);
            // The width-based edge from the constructor is passed as the fallback and replaced by
            // the rig-based reach when a skeleton exists.
            t.edge = edge(living, t.dx, t.dz, fwd, right, t.edge);
            c = new Corpse(living.m_19879_(), body, null, t, living.m_20185_(), living.m_20186_(), living.m_20189_(), 1);
            BurnClient.corpse(living, body);
            LimbClient.corpse(living, body);
            // MobReact is handed a callback that reads the topple's live state each time it is
            // called.
            MobReact.adopt(living, body, limp(c));
            lastKind = t.flip ? "FLIP" : (t.side ? "SIDE" : "TIP");
        }
        body.m_6034_(living.m_20185_(), living.m_20186_(), living.m_20189_());
        // Remember the mob and the motion already given, so motion that
        // reaches the mob in the next few ticks can be passed on.
        if (c.rag != null || c.tum != null) {
            c.src = living;
            // A ragdoll starts from the world-space vel it was built with, a tumble from its own
            // current velocity.
            c.given = c.rag != null ? vel : new Vec3(c.tum.v.x, c.tum.v.y, c.tum.v.z);
        }
        ALL.add(c);
        BY_ID.put(living.m_19879_(), c);
        BY_BODY.put(body, c);
        made++;
        lastId = living.m_19879_();
        lastBodyId = body.m_19879_();
        return c;
    }

    /**
     * Passes motion that reached the dying mob after its body was made on to
     * the body, during its first few ticks.
     */
    private static void thrownLate(Corpse c) {
        // age is raised before this call, so it acts on ages 1 to 4 only.
        if (c.src == null || c.age > 4) {
            return;
        }
        Vec3 motion = c.src.m_20184_();
        double more = motion.m_165924_() - c.given.m_165924_();
        // Nothing is passed on unless the m_165924_ measure grew by at least 0.08, or y rose by at
        // least 0.08, beyond what was already given. Given y 0 and mob y 0.1 passes on 0.1 upward;
        // the horizontal parts stay 0 unless they grew as well.
        if (more < 0.08 && motion.f_82480_ < c.given.f_82480_ + 0.08) {
            return;
        }
        Vec3 add = new Vec3(more >= 0.08 ? motion.f_82479_ - c.given.f_82479_ : 0,
                Math.max(0, motion.f_82480_ - c.given.f_82480_),
                more >= 0.08 ? motion.f_82481_ - c.given.f_82481_ : 0);
        c.given = c.given.m_82549_(add);
        if (c.rag != null) {
            for (int i = 0; i < 9; i++) {
                // The same world-space push, divided by k, goes to all nine points, so the whole
                // ragdoll moves without bending.
                c.rag.nudge(i, add.f_82479_ / c.k, add.f_82480_ / c.k, add.f_82481_ / c.k);
            }
        } else if (c.tum != null) {
            c.tum.v.add((float) add.f_82479_, (float) add.f_82480_, (float) add.f_82481_);
        }
    }

    /**
     * Whether the dying mob was moving fast enough, or was hit hard enough,
     * to be thrown.
     */
    static boolean thrown(LivingEntity living, Vec3 vel, MobReact.Body last, boolean struck) {
        // A death counts as thrown at 0.32 on the m_165924_ measure or 0.3 upward.
        if (vel.m_165924_() >= 0.32 || vel.f_82480_ >= 0.3) {
            return true;
        }
        // A hit can also throw the mob: power 0.75 or more, or 0.45 or more with flag bit 16.
        return struck && last != null
                && (last.power >= 0.75f || (last.power >= 0.45f && (last.flags & 16) != 0));
    }

    /**
     * Builds a tumble body from the mob's rig, or takes the one from its
     * death fall. Returns null when no rig is usable.
     */
    private static Corpse flying(ClientLevel level, LivingEntity living, LivingEntity body,
                                 MobDown.Down down, MobReact.Body last, boolean struck) {
        Tumble t;
        MobReact.Body b;
        float yaw;
        // A death fall brings its own tumble, body record and yaw reference, and skips the rig
        // checks and the extra spin.
        if (down != null) {
            t = down.t;
            b = down.b;
            yaw = down.yawRef;
        } else {
            // The recent hit's body record is used when it has a skeleton; otherwise MobReact.body
            // is asked.
            b = (last != null && last.s != null) ? last : MobReact.body(living);
            // Any missing or broken part, or a skeleton with no core, means no tumble, and make
            // falls back to ragdoll or topple.
            if (b.s == null || b.rig == null || b.rig.broken || b.s.core < 0) {
                return null;
            }
            try {
                // A constructor failure is logged and returns null, so make falls back in the same
                // way.
                t = new Tumble(living, b);
            } catch (RuntimeException ex) {
                RecraftedMoves.LOGGER.debug("Recrafted body not thrown: {}", ex.toString());
                return null;
            }
            yaw = living.f_20883_;
            // Apply the latched hit, then a little random spin.
            if (struck && b.hitKnown) {
                // The impulse grows with the hit power and MobDown.heft: power 1 gives 0.21 times
                // the heft.
                t.hit(b.hitP, b.hitD, (0.06f + 0.15f * b.power) * MobDown.heft(living));
            }
            java.util.Random r = new java.util.Random(living.m_19879_() * 977L + level.m_46467_());
            t.w.add((r.nextFloat() - 0.5f) * 0.06f, (r.nextFloat() - 0.5f) * 0.05f,
                    (r.nextFloat() - 0.5f) * 0.06f);
            // b.w and b.wv are zeroed so the new tumble starts from them at rest.
            java.util.Arrays.fill(b.w, 0);
            java.util.Arrays.fill(b.wv, 0);
        }
        // A corpse drives nothing: it goes limp.
        t.anchor = null;
        t.kp = 0;
        t.kd = 0;
        t.pull = 0;
        t.match = 0;
        t.offK = 0;
        t.drift = 0;
        t.driven = false;
        b.down = true;
        b.limp = true;
        b.tone = 0;
        b.world = t;
        // Move the mob's rig state over to the body.
        Rig.copySnap(living.m_19879_(), body.m_19879_());
        MobReact.rekey(living.m_19879_(), body.m_19879_(), b);
        int now = PlayerClient.ticks();
        java.util.Random r = new java.util.Random(body.m_19879_() * 31L + now);
        // Every joint that has a knee height gets a random knee base between 0.3 and 0.75.
        for (int j = 0; j < b.n; j++) {
            if (!Float.isNaN(b.s.kneeY[j])) {
                b.knBase[j] = 0.3f + 0.45f * r.nextFloat();
            }
        }
        body.m_146922_(yaw);
        body.f_19859_ = yaw;
        body.f_20883_ = yaw;
        body.f_20884_ = yaw;
        body.f_20885_ = yaw;
        body.f_20886_ = yaw;
        body.m_146926_(0);
        body.f_19860_ = 0;
        // A failure here is logged, but the body is still made.
        try {
            t.look(level);
            MobReact.settle(b);
        } catch (RuntimeException ex) {
            RecraftedMoves.LOGGER.debug("Recrafted dead body not settled: {}", ex.toString());
        }
        // A tumble uses its own world position as origin with scale 1, so real leaves its points
        // unchanged.
        Corpse c = new Corpse(living.m_19879_(), body, null, null,
                t.x, t.y, t.z, 1);
        BurnClient.corpse(living, body);
        LimbClient.corpse(living, body);
        // An upright body bears weight on its core and on jointed parts of kind 2 or 4, and every
        // other part is left free.
        if (t.upright() > 0.75f) {
            // Still standing: let it bear weight on its core and feet, and tip
            // it over in the direction it is turning or moving, or a random one.
            Rig.Skel s = b.s;
            for (int j = 0; j < s.n; j++) {
                boolean stands = j == s.core
                        || (s.joint[j] && (s.kind[j] == 2 || s.kind[j] == 4));
                t.bear[j] = stands ? 1000f : -1f;
            }
            // The tip direction is the spin axis crossed with up, flattened. If that is near zero,
            // the velocity is used; if that is zero too, a random angle.
            Vector3f dir = new Vector3f(t.w).cross(t.up(new Vector3f()));
            dir.y = 0;
            if (dir.lengthSquared() < 1e-6f) {
                dir.set(t.v.x, 0, t.v.z);
            }
            if (dir.lengthSquared() < 1e-6f) {
                float a = r.nextFloat() * (float) Math.PI * 2;
                dir.set(Mth.m_14031_(a), 0, Mth.m_14089_(a));
            }
            dir.normalize();
            // A direction it would have to be pushed hard to fall in is
            // swapped for one over an edge, when there is one.
            if (t.tipSpeed(dir) < 0) {
                // If overEdge finds nothing, the original direction is kept.
                Vector3f pick = MobDown.overEdge(t, dir, r);
                if (pick != null) {
                    dir = pick;
                }
            }
            // Measured before tip so the debug text shows what was needed at the start.
            float need = t.tipSpeed(dir);
            t.tip(dir, 1.1f + 0.15f * r.nextFloat());
            // Kept so tumbleTick can steer toward this lean while the body is young.
            c.over = new Vector3f(dir);
            // The last number is the spin around the horizontal axis perpendicular to dir.
            lastTip = String.format(java.util.Locale.ROOT, "from %s, need %.3f, turning %.3f",
                    down != null ? "its fall" : "its feet", need, t.w.dot(new Vector3f(dir.z, 0, -dir.x)));
        }
        c.tum = t;
        return c;
    }

    /**
     * Drives the tumble bodies: keeps them limp, tips an upright body over,
     * and lays a grounded one down.
     */
    static void tumbleTick(ClientLevel level) {
        // Only corpses with a tumble are touched here; nothing is removed, so no entry is skipped.
        for (int i = ALL.size() - 1; i >= 0; i--) {
            Corpse c = ALL.get(i);
            Tumble t = c.tum;
            if (t == null) {
                continue;
            }
            MobReact.Body b = t.b;
            Rig.Skel s = b.s;
            // Each base value shrinks by 30 percent per tick: 1, then 0.7, then 0.49.
            for (int k = 0; k < b.base.length; k++) {
                b.base[k] *= 0.7f;
            }
            // calm climbs by 0.2 per tick and reaches 1 after five ticks.
            b.calm = Math.min(1f, b.calm + 0.2f);
            b.tone = 0;
            // Refreshed every tick with the current tick count, the same keep-alive stamp LimbClient
            // writes.
            b.lastActive = PlayerClient.ticks();
            b.holds = t.upright() < 0.5f;
            // Jointed core and kind-2 parts, and jointed kind-5 parts with at least half the
            // core's mass, bear weight; jointed kind-4 parts get 0; the rest -1. This replaces the
            // pattern flying set for an upright body, where kind 4 bore weight too.
            for (int j = 0; j < s.n; j++) {
                boolean holds = (j == s.core || s.kind[j] == 2) && s.joint[j];
                boolean heavy = s.kind[j] == 5 && s.joint[j]
                        && s.mass[j] >= 0.5f * s.mass[s.core];
                t.bear[j] = holds || heavy ? 1000f
                        : s.kind[j] == 4 && s.joint[j] ? 0 : -1f;
            }
            // Tipping applies for the first 20 ticks only while the body is still more than 0.2
            // upright.
            if (c.over != null && c.age < 20 && t.upright() > 0.2f) {
                // Still tipping over: steer its up axis toward the lean.
                Vector3f u = t.up(new Vector3f());
                Vector3f lean = new Vector3f(u.x, 0, u.z);
                // A lean shorter than 0.05 has no usable direction, so the stored tip direction is
                // used.
                if (lean.lengthSquared() < 0.0025f) {
                    lean.set(c.over);
                }
                lean.normalize();
                // The goal turns the current up axis onto the horizontal lean and applies that
                // turn to the current orientation. kd = 0.5 * sqrt(0.05), about 0.112.
                t.goal.set(new Quaternionf().rotationTo(u, lean)).mul(t.q);
                t.goalW.zero();
                t.kp = 0.05f;
                t.kd = 0.5f * (float) Math.sqrt(t.kp);
                t.airK = 0.6f;
            } else {
                Vector3f lay = null;
                Vector3f side = null;
                // Lying down is tried only after 3 ticks on the ground. Without an end-up axis, a
                // body taller than 1.3 times its widest span that is upside down (upright below
                // -0.4) lays along its current up.
                if (t.grounded && c.age > 3) {
                    float[] ce = MobDown.extentsOf(t);
                    lay = MobDown.endUp(t, ce);
                    if (lay != null) {
                        side = MobDown.sideways(t, ce, lay, c.id);
                    } else if (ce[1] > 1.3f * Math.max(ce[0], ce[2]) && t.upright() < -0.4f) {
                        lay = t.up(new Vector3f());
                    }
                }
                if (lay != null) {
                    // Lay it down, with a direction derived from the id when
                    // there is no lean to follow.
                    Vector3f lean = side != null ? side : new Vector3f(lay.x, 0, lay.z);
                    if (lean.lengthSquared() < 0.0025f) {
                        // The fractional part of id times 0.618 picks the angle: id 3 gives 1.854,
                        // fraction 0.854, about 5.37 radians.
                        float a = c.id * 0.618f % 1 * (float) Math.PI * 2;
                        lean.set(Mth.m_14031_(a), 0, Mth.m_14089_(a));
                    }
                    lean.normalize();
                    // A body that has almost stopped turning (below 0.04) gets a fresh tip toward
                    // the lean.
                    if (t.w.length() < 0.04f) {
                        t.tip(lean, 1.15f);
                    }
                    t.goal.set(new Quaternionf().rotationTo(lay, lean)).mul(t.q);
                    t.goalW.zero();
                    t.kp = 0.05f;
                    t.kd = 0.5f * (float) Math.sqrt(t.kp);
                    t.airK = 0.6f;
                } else {
                    // With nothing to lay along, the gains are zeroed and the body moves freely.
                    t.kp = 0;
                    t.kd = 0;
                }
            }
            try {
                t.tick(level);
                MobReact.touchNow(t.b);
                // A thud plays only when landing is above 0.12; wall contact is checked every
                // tick.
                if (t.landing > 0.12f) {
                    MobDown.thud(level, t, c.body, t.landing);
                }
                MobDown.wallThud(level, t, c.body);
                if (c.id == MobDown.watchId) {
                    MobDown.watchTick(level, t, null, PlayerClient.ticks());
                }
            } catch (RuntimeException ex) {
                RecraftedMoves.LOGGER.debug("Recrafted dead body stopped: {}", ex.toString());
                // A failed step marks the body for removal at the next ageing pass, unless
                // BurnClient.keeps holds it.
                c.age = MAX_AGE; // removed on the next ageing pass
            }
        }
    }

    /**
     * Gives MobReact the topple's transform, and the gravity direction and
     * angular acceleration in model space.
     */
    private static MobReact.Limp limp(Corpse c) {
        // The lambda reads c.top each time it is called, so it always reflects the latest topple
        // tick.
        return (mat, gravity, alpha) -> {
            Topple t = c.top;
            PoseStack ps = new PoseStack();
            t.apply(ps, 1f);
            Rig rig = Rig.forEntity(c.body);
            // Without a rig, a plain 1/16 scale stands in for the model-to-world transform.
            Matrix4f model = rig != null
                    ? rig.modelToWorld(c.body, rig.snap(c.body), new Matrix4f())
                    : new Matrix4f().scale(1 / 16f);
            // mat is the topple pose followed by the model transform; its inverse turns world
            // directions into model directions.
            mat.set(ps.m_85850_().m_252922_()).mul(model);
            Matrix4f inv = new Matrix4f(mat).invert();
            // World down, seen from the tilted model.
            Vector3f down = inv.transformDirection(new Vector3f(0, -1, 0));
            if (down.lengthSquared() > 1e-8f) {
                down.normalize();
            }
            gravity[0] = down.x;
            gravity[1] = down.y;
            gravity[2] = down.z;
            // acc is the change in tip speed over the last tick; a flip reports no angular
            // acceleration.
            float acc = t.flip ? 0 : t.om - t.omO;
            // The axis (dz, 0, -dx) is the same one Topple.apply rotates around.
            Vector3f ax = inv.transformDirection(new Vector3f((float) t.dz, 0, (float) -t.dx));
            if (ax.lengthSquared() > 1e-8f) {
                ax.normalize().mul(acc);
            }
            alpha[0] = ax.x;
            alpha[1] = ax.y;
            alpha[2] = ax.z;
            // Returns the topple's current height above its origin.
            return t.y;
        };
    }

    /**
     * How far the body reaches past its feet in the tip direction, from the
     * rig's boxes, clamped around the fallback.
     */
    static float edge(LivingEntity living, double dx, double dz,
                      double[] fwd, double[] right, float fallback) {
        Rig rig = Rig.forEntity(living);
        Rig.Skel s = rig == null ? null : rig.skel(living);
        if (s == null) {
            return fallback;
        }
        // ax and az are the tip direction expressed in the model's right and forward axes, both
        // negated.
        float ax = (float) -(dx * right[0] + dz * right[2]);
        float az = (float) -(dx * fwd[0] + dz * fwd[2]);
        float best = -Float.MAX_VALUE;
        for (int i = 0; i < s.n; i++) {
            // Parts without mass or of kind 0 do not count toward the reach.
            if (s.mass[i] <= 0 || s.kind[i] == 0) {
                continue;
            }
            // The four horizontal corners of each six-value box are taken from indices 0 or 3 for
            // x and 2 or 5 for z, measured from the feet and projected onto the tip direction; the
            // farthest one wins.
            for (int k = 0; k < 4; k++) {
                float x = s.box[i * 6 + ((k & 1) == 0 ? 0 : 3)];
                float z = s.box[i * 6 + ((k & 2) == 0 ? 2 : 5)];
                best = Math.max(best, (x - s.feetX) * ax + (z - s.feetZ) * az);
            }
        }
        if (best == -Float.MAX_VALUE) {
            return fallback;
        }
        // The rig is in 1/16 of a block at the model's scale.
        float k = living.m_20206_() / Math.max(0.1f, s.height / 16f);
        return Math.max(fallback * 0.5f, Math.min(fallback * 2.5f, best / 16f * k));
    }

    /**
     * The mob's model scale relative to the default of 15/16.
     */
    static double scale(LivingEntity living) {
        EntityType<?> t = living.m_6095_();
        float s;
        if (t == EntityType.f_20497_) {
            s = 1.2f;
        } else if (t == EntityType.f_20458_) {
            s = 17 / 16f;
        } else if (t == EntityType.f_20492_ || t == EntityType.f_20494_ || t == EntityType.f_20495_
                || t == EntityType.f_20493_ || t == EntityType.f_20513_ || t == EntityType.f_20568_
                || t == EntityType.f_20459_) {
            s = 15 / 16f;
        } else {
            s = 1;
        }
        // Dividing by 15/16 maps 1.2 to 1.28, 17/16 to about 1.067, 15/16 to 1, and the default 1
        // to about 1.067.
        return s / (15 / 16f);
    }

    /**
     * Sounds and dust for ragdoll points hitting the ground, at most two a tick.
     */
    private static void knocks(ClientLevel level, Corpse c) {
        int sounds = 0;
        // At most two sounds per tick; impacts skipped for being slow or over air do not use up
        // that count.
        for (int n = 0; n < c.rag.impacts() && sounds < 2; n++) {
            int i = c.rag.impactPoint(n);
            // The speed is scaled by k into world units before the 0.14 cutoff.
            double sp = c.rag.impactSpeed(n) * c.k;
            if (sp < 0.14) {
                continue;
            }
            double[] q = real(c, c.rag.point(i));
            // The block checked is just below the bottom of the point's sphere.
            BlockPos below = BlockPos.m_274561_(q[0], q[1] - Ragdoll.radius(i) * c.k - 0.05, q[2]);
            BlockState ground = level.m_8055_(below);
            if (ground.m_60795_()) {
                continue;
            }
            // Points 0 to 4 count as heavy: they sound louder, at a lower pitch, and throw four
            // dust particles.
            boolean heavy = i <= 4;
            SoundType st = ground.m_60827_();
            // Volume is clamped to 0.08 to 0.8; a heavy hit at 0.5 gives 0.45.
            float vol = (float) Mth.m_14008_(sp * (heavy ? 0.9 : 0.45), 0.08, 0.8);
            level.m_7785_(q[0], q[1], q[2], st.m_56779_(), SoundSource.HOSTILE,
                    vol, st.m_56774_() * (heavy ? 0.7f : 0.95f), false);
            if (heavy) {
                for (int p = 0; p < 4; p++) {
                    level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                            q[0] + (level.f_46441_.m_188500_() - 0.5) * 0.4, below.m_123342_() + 1.05,
                            q[2] + (level.f_46441_.m_188500_() - 0.5) * 0.4, 0, 0.04, 0);
                }
            }
            sounds++;
        }
    }

    /**
     * Smoke puff where the body was. Particles only, no removal.
     */
    private static void poof(ClientLevel level, Corpse c) {
        double[] at = center(c, 1f);
        double w = c.body.m_20205_();
        // Puffs rise up to 0.35 for a ragdoll, otherwise up to 0.6 times the smaller of the body's
        // height and width.
        double hh = c.rag != null ? 0.35 : Math.min(c.body.m_20206_(), c.body.m_20205_()) * 0.6;
        // A burned body crumbles instead.
        if (BurnClient.crumble(level, c.body, at[0], at[1], at[2], w)) {
            c.poofed = true;
            return;
        }
        // Twenty particles spread over 1.6 times the body width, each with a small random drift.
        for (int i = 0; i < 20; i++) {
            double vx = level.f_46441_.m_188583_() * 0.02;
            double vy = level.f_46441_.m_188583_() * 0.02;
            double vz = level.f_46441_.m_188583_() * 0.02;
            level.m_7106_(ParticleTypes.f_123759_,
                    at[0] + (level.f_46441_.m_188500_() - 0.5) * w * 1.6,
                    at[1] + level.f_46441_.m_188500_() * hh,
                    at[2] + (level.f_46441_.m_188500_() - 0.5) * w * 1.6, vx, vy, vz);
        }
        c.poofed = true;
    }

    /**
     * Centre of the body in world coordinates.
     */
    static double[] center(Corpse c, float pt) {
        if (c.rag != null) {
            // A fresh Pose is filled here, so the pose that render reuses is left untouched.
            Ragdoll.Pose p = c.rag.pose(pt, new Ragdoll.Pose());
            return real(c, new double[] { p.cx, p.cy, p.cz });
        }
        if (c.tum != null) {
            return c.tum.middle(pt);
        }
        return c.top.center(pt);
    }

    /**
     * Moves a ragdoll-space point away from the origin by the factor k; with k 1 the point is
     * unchanged.
     */
    static double[] real(Corpse c, double[] q) {
        return new double[] {
                c.ox + (q[0] - c.ox) * c.k, c.oy + (q[1] - c.oy) * c.k, c.oz + (q[2] - c.oz) * c.k };
    }

    /**
     * A ragdoll world that maps points between ragdoll space and the real
     * world by the corpse's scale.
     */
    static final class Scaled implements Ragdoll.World {
        final Corpses.LevelWorld w;
        final Corpse c;
        final double[] q = new double[3];

        Scaled(ClientLevel level, Corpse c) {
            w = new Corpses.LevelWorld(level);
            this.c = c;
        }

        @Override
        public double push(double[] p, double r, double[] n) {
            double k = c.k;
            q[0] = c.ox + (p[0] - c.ox) * k;
            q[1] = c.oy + (p[1] - c.oy) * k;
            q[2] = c.oz + (p[2] - c.oz) * k;
            double d = w.push(q, r * k, n);
            if (d > 0) {
                p[0] = c.ox + (q[0] - c.ox) / k;
                p[1] = c.oy + (q[1] - c.oy) / k;
                p[2] = c.oz + (q[2] - c.oz) / k;
            }
            return d / k;
        }

        @Override
        public int fluid(double x, double y, double z) {
            double k = c.k;
            return w.fluid(c.ox + (x - c.ox) * k, c.oy + (y - c.oy) * k, c.oz + (z - c.oz) * k);
        }
    }

    /**
     * A rigid puppet that tips the whole body over about an edge, or flips a
     * small mob onto its back, and drops it onto the floor below.
     */
    static final class Topple {
        final double dx, dz;   // horizontal tip direction
        /**
         * w and h are the mob's width and height when it died; edge starts at half the width.
         */
        final float w;
        float edge;
        final float h;
        final float max;
        final boolean flip;    // small mobs flip onto their back
        final boolean side;    // falls onto its side

        /**
         * Each pair holds the current value and the previous tick's, which apply and center blend
         * by partial tick.
         */
        float th, thO;
        float om, omO;
        float sink, sinkO;

        /**
         * y is the drop below y0 (negative when falling), vy its vertical speed.
         */
        float y, yO;
        float vy;
        float hop, hopO;
        int bounces;
        boolean landed;

        int age;
        final double x0, y0, z0;

        float squash, squashO;

        final float twist; // yaw added as it tips

        Topple(LivingEntity living, double[] fwd, double[] right, double[] push,
               float power, float hgt, Vec3 vel) {
            w = living.m_20205_();
            edge = w * 0.5f;
            h = living.m_20206_();
            x0 = living.m_20185_();
            y0 = living.m_20186_();
            z0 = living.m_20189_();
            // Spiders, silverfish, endermites and anything under 0.55 tall flip onto their backs.
            flip = living instanceof Spider || living instanceof Silverfish
                    || living instanceof Endermite || h < 0.55f;
            // Animals and bodies no taller than 1.5 times their width fall sideways, toward the
            // push side, or by id parity when there was no hit.
            side = !flip && (living instanceof Animal || h <= 1.5f * w);
            double[] d;
            if (side) {
                double across = push != null ? Ragdoll.dot(push, right) : (living.m_19879_() % 2 == 0 ? 1 : -1);
                double s = across >= 0 ? 1 : -1;
                d = new double[] { right[0] * s, 0, right[2] * s };
            } else if (push != null) {
                d = new double[] { push[0], 0, push[2] };
                Ragdoll.normalize(d);
            } else {
                d = new double[] { fwd[0], 0, fwd[2] };
            }
            // A flip always turns toward right, whatever was chosen above.
            if (flip) {
                d = new double[] { right[0], 0, right[2] };
            }
            dx = d[0];
            dz = d[2];
            max = flip ? (float) Math.PI : (float) (Math.PI / 2);
            // t runs from -20 to 20 for non-negative inputs, so the twist reaches at most 0.24
            // radians.
            long t = (living.m_19879_() * 61L + living.f_19797_ * 7L) % 41L - 20L;
            twist = t * 0.012f;
            // Power 0.3 at height 0.6 gives 0.04 + 0.07 * 0.3 * 1.1, about 0.063, then a factor of
            // 0.8 to 1.2 in steps of 0.05.
            om = flip ? 0 : (0.04f + 0.07f * power * (0.5f + hgt));
            om *= 0.8f + ((living.m_19879_() * 17L + living.f_19797_) % 9L) * 0.05f;
            // Keep any downward motion the mob already had.
            vy = (float) Math.min(0, vel.f_82480_);
            if (flip) { // a small hop as it flips
                hop = 0;
                // A flip starts with an upward hop of 0.32 plus 0.1 times power.
                vy = 0.32f + 0.1f * power;
            }
        }

        void tick(ClientLevel level, Corpse c) {
            age++;
            // The previous values are saved first so interpolation blends from the last tick.
            thO = th;
            omO = om;
            sinkO = sink;
            yO = y;
            hopO = hop;
            squashO = squash;
            squash *= 0.55f;
            float fl = floor(level);
            // Gravity runs while the body is above the floor or still rising; landing faster than
            // 0.25 plays a thud scaled by that speed.
            if (y > fl + 0.001f || vy > 0) {
                vy = (vy - 0.08f) * 0.98f;
                y += vy;
                if (y <= fl) {
                    if (vy < -0.25f) {
                        thud(level, c, Math.min(1f, -vy));
                    }
                    y = fl;
                    vy = 0;
                }
            }
            // A flip speeds up by 0.09 per tick, capped at 0.5, until it lies at pi, and counts as
            // landed once it is flat and has stopped falling.
            if (flip) {
                if (th < max) {
                    om = Math.min(0.5f, om + 0.09f);
                    th += om;
                    if (th >= max) {
                        th = max;
                        om = 0;
                    }
                } else if (vy == 0) {
                    landed = true;
                }
                return;
            }
            // Sink a little into the ground over the first ticks.
            if (age <= 4) {
                sink = 0.07f * h * (age / 4f);
            }
            if (landed) {
                return;
            }
            // Fall like a rod about its edge, bouncing up to twice.
            float len = Math.max(0.35f, (float) Math.sqrt(h * h * 0.25f + w * w * 0.25f) * 2f);
            float alpha = 0.24f / (2f * len) * (float) Math.sin(th + 0.3f);
            om += alpha;
            om *= 0.985f;
            th += om;
            if (th >= max) {
                th = max;
                // A landing turning faster than 0.06 bounces back at 24 percent of its speed, at
                // most twice, with a squash of 0.12 and then 0.06. Otherwise the body lands, with
                // a soft thud if it never bounced.
                if (om > 0.06f && bounces < 2) {
                    thud(level, c, Math.min(1f, om * 3f));
                    om = -om * 0.24f;
                    squash = 0.12f / (bounces + 1);
                    bounces++;
                } else {
                    om = 0;
                    landed = true;
                    if (bounces == 0) {
                        thud(level, c, 0.4f);
                    }
                }
            }
        }

        private boolean onGround(ClientLevel level) {
            return floor(level) >= y - 0.001f;
        }

        /**
         * Highest collision top within 1.5 blocks below the body, relative to
         * y0; -64 if there is none.
         */
        private float floor(ClientLevel level) {
            // The probe stays over the starting spot, whatever the tilt.
            double x = x0;
            double z = z0;
            double r = Math.max(0.15, w * 0.3);
            double top = y0 + y;
            net.minecraft.world.phys.AABB probe = new net.minecraft.world.phys.AABB(
                    x - r, top - 1.5, z - r, x + r, top + 0.01, z + r);
            // -64 is returned when nothing is found, so the body keeps falling.
            double best = -64;
            for (net.minecraft.world.phys.shapes.VoxelShape s : level.m_186434_(null, probe)) {
                for (net.minecraft.world.phys.AABB b : s.m_83299_()) {
                    // Tops above the body's current height plus 0.01 are ignored, so blocks it is
                    // already inside do not lift it.
                    if (b.f_82292_ <= top + 0.01) {
                        best = Math.max(best, b.f_82292_ - y0);
                    }
                }
            }
            return (float) best;
        }

        private void thud(ClientLevel level, Corpse c, float k) {
            // The block checked lies under the point half a height out along the tip direction;
            // over air nothing plays.
            BlockPos below = BlockPos.m_274561_(x0 + dx * h * 0.5, y0 + y - 0.2, z0 + dz * h * 0.5);
            BlockState ground = level.m_8055_(below);
            if (ground.m_60795_()) {
                return;
            }
            SoundType st = ground.m_60827_();
            // Volume is 0.3 + 0.5 * k * min(1.5, h): k 1 and h 1.8 give 1.05. Mobs taller than 1.2
            // sound lower.
            level.m_7785_(x0, y0, z0, st.m_56779_(), SoundSource.HOSTILE,
                    0.3f + 0.5f * k * Math.min(1.5f, h), st.m_56774_() * (h > 1.2f ? 0.7f : 0.9f), false);
            for (int p = 0; p < 5; p++) {
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        x0 + dx * h * 0.6 + (level.f_46441_.m_188500_() - 0.5) * w,
                        below.m_123342_() + 1.05,
                        z0 + dz * h * 0.6 + (level.f_46441_.m_188500_() - 0.5) * w, 0, 0.05, 0);
            }
        }

        double[] center(float pt) {
            float th = Mth.m_14179_(pt, thO, this.th);
            double hc = h * 0.5;
            // The centre swings out by half the height times sin(th); a flip stays over its
            // origin.
            double off = flip ? 0 : hc * Math.sin(th);
            return new double[] {
                    x0 + dx * off,
                    y0 + y + hc * Math.abs(Math.cos(th)) + edge * Math.sin(th),
                    z0 + dz * off };
        }

        void apply(PoseStack ps, float pt) {
            float th = Mth.m_14179_(pt, thO, this.th);
            float y = Mth.m_14179_(pt, yO, this.y);
            float sink = Mth.m_14179_(pt, sinkO, this.sink);
            float sq = Mth.m_14179_(pt, squashO, squash);
            // The sink fades out as the tilt grows.
            ps.m_85837_(0, y - sink * (1 - Math.min(1, th / 0.6f)), 0);
            // Turning about (dz, 0, -dx) by a positive angle moves the top toward (dx, dz).
            Quaternionf q = new Quaternionf().rotationAxis(th, (float) dz, 0, (float) -dx);
            if (flip) { // rotate about the middle of the body
                float hc = h * 0.5f;
                ps.m_85837_(0, hc, 0);
                ps.m_252781_(q);
                ps.m_85837_(0, -hc, 0);
                return;
            }
            // Tip about the edge of the body in the tip direction.
            double ex = dx * edge;
            double ez = dz * edge;
            // The twist grows with the tilt and is complete once th reaches max.
            ps.m_252781_(new Quaternionf().rotationY(twist * Math.min(1f, th / max)));
            // Translating to the edge, rotating and translating back makes the edge the pivot.
            ps.m_85837_(ex, 0, ez);
            ps.m_252781_(q);
            ps.m_85837_(-ex, 0, -ez);
            if (sq > 0) {
                ps.m_85841_(1, 1 - sq, 1);
            }
        }
    }

    public static void render(RenderLevelStageEvent e) {
        // Draws only once per frame, at the stage after entities, and only while bodies exist.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ALL.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        float pt = e.getPartialTick();
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        Quaternionf q = new Quaternionf();
        for (Corpse c : ALL) {
            double[] at = center(c, pt);
            // skip bodies more than 96 blocks away horizontally
            if ((at[0] - cam.f_82479_) * (at[0] - cam.f_82479_)
                    + (at[2] - cam.f_82481_) * (at[2] - cam.f_82481_) > 96 * 96) {
                continue;
            }
            // Counts down from 10 as the body ages, reaching 0 at age 10.
            c.body.f_20916_ = Math.max(0, 10 - c.age);
            // the brighter of two light samples above the centre
            int light = Math.max(
                    net.minecraft.client.renderer.LevelRenderer.m_109541_(mc.f_91073_,
                            BlockPos.m_274561_(at[0], at[1] + 0.2, at[2])),
                    net.minecraft.client.renderer.LevelRenderer.m_109541_(mc.f_91073_,
                            BlockPos.m_274561_(at[0], at[1] + 0.7, at[2])));
            ps.m_85836_();
            if (c.rag != null) {
                // The pose's centre is written to the body's position so the renderer and the
                // light lookups use the ragdoll's place.
                Ragdoll.Pose p = c.rag.pose(pt, c.pose); // reuses one pose every frame
                double[] mid = real(c, new double[] { p.cx, p.cy, p.cz });
                c.body.m_6034_(mid[0], mid[1], mid[2]);
                // basis: right, up, minus forward
                Matrix3f m = new Matrix3f(
                        (float) p.right[0], (float) p.right[1], (float) p.right[2],
                        (float) p.up[0], (float) p.up[1], (float) p.up[2],
                        (float) -p.fwd[0], (float) -p.fwd[1], (float) -p.fwd[2]);
                // The matrix must hold unit, perpendicular axes, which setFromNormalized assumes.
                q.setFromNormalized(m);
                ps.m_85837_(mid[0] - cam.f_82479_, mid[1] - cam.f_82480_, mid[2] - cam.f_82481_);
                ps.m_252781_(q);
                ps.m_85837_(0, -0.99609375 * c.k, 0);
            } else if (c.tum != null) {
                double[] mid = c.tum.middle(pt);
                c.body.m_6034_(mid[0], mid[1], mid[2]);
                ps.m_85837_(mid[0] - cam.f_82479_, mid[1] - cam.f_82480_, mid[2] - cam.f_82481_);
                // The tumble poses itself around its middle and the body's stored yaw.
                c.tum.apply(ps, pt, mid[0], mid[1], mid[2], c.body.f_20883_, 0);
            } else {
                // The topple pivots around its fixed origin, converted to camera-relative space.
                ps.m_85837_(c.top.x0 - cam.f_82479_, c.top.y0 - cam.f_82480_, c.top.z0 - cam.f_82481_);
                c.top.apply(ps, pt);
            }
            try {
                EntityRenderer<? super LivingEntity> r = mc.m_91290_().m_114382_(c.body);
                // A renderer that throws is logged, so one failing body does not stop the others;
                // the matching pop still runs.
                r.m_7392_(c.body, c.body.m_146908_(), pt, ps, buf, light);
            } catch (RuntimeException ex) {
                RecraftedMoves.LOGGER.debug("Recrafted creature body not drawn: {}", ex.toString());
            }
            ps.m_85849_();
        }
        // The buffered geometry is flushed once after all bodies.
        buf.m_109911_();
    }

    /** Hides a dying mob whose corpse body is drawn instead. */
    static void hide(RenderLivingEvent.Pre<?, ?> e) {
        // Only a dying mob that has a corpse under its own id is hidden; the body itself is never
        // hidden by this.
        if (BY_ID.isEmpty() || isBody(e.getEntity())
                || !BY_ID.containsKey(e.getEntity().m_19879_())
                || !e.getEntity().m_21224_()) {
            return;
        }
        e.getEntity().m_6842_(true);
        e.setCanceled(true);
        // Move the fire over to the body and put out the dying mob.
        if (e.getEntity().m_6060_() && !BurnClient.owns(e.getEntity().m_19879_())) {
            Corpse c = BY_ID.get(e.getEntity().m_19879_());
            if (c != null && c.body != null && c.body.m_20094_() <= 0) {
                c.body.m_7311_(60);
            }
            e.getEntity().m_146868_(false);
            e.getEntity().m_7311_(0);
        }
    }

    /** No name tag on a corpse body. */
    static void nameTag(RenderNameTagEvent e) {
        if (isBody(e.getEntity())) {
            // Denying the event stops the tag from drawing for a body.
            e.setResult(Event.Result.DENY);
        }
    }

    public static String bodyOf(int id) {
        Corpse c = BY_ID.get(id);
        // Empty when no corpse exists; tumble is checked first because a tumble corpse has neither
        // rag nor top.
        return c == null ? "" : c.tum != null ? "TUMBLE" : c.rag != null ? "RAGDOLL" : "TOPPLE";
    }

    /**
     * Records debug values for the last body made.
     */
    public static void probe() {
        Corpse c = BY_ID.get(lastId);
        Minecraft mc = Minecraft.m_91087_();
        if (c == null || mc.f_91073_ == null) {
            return;
        }
        double[] at = center(c, 1f);
        lastCx = at[0];
        lastCz = at[2];
        // For a ragdoll, the lowest point is the bottom of the lowest of the nine spheres in world
        // units.
        if (c.rag != null) {
            double low = Double.MAX_VALUE;
            lastPts = new double[9][];
            for (int i = 0; i < 9; i++) {
                double[] q = real(c, c.rag.point(i));
                low = Math.min(low, q[1] - Ragdoll.radius(i) * c.k);
                lastPts[i] = new double[] { q[0], q[1] - Ragdoll.radius(i) * c.k, q[2] };
            }
            lastLowest = low;
            lastChestUp = c.rag.chestUp();
        } else if (c.tum != null) {
            lastLowest = c.tum.floorY + c.tum.lowest;
            lastAngle = Math.toDegrees(Math.acos(Mth.m_14036_(c.tum.upright(), -1f, 1f)));
            lastFloor = c.tum.floorY;
            return;
        } else {
            lastLowest = c.top.y0 + c.top.y;
            lastAngle = Math.toDegrees(c.top.th);
        }
        // The ragdoll and the topple use the starting height as their floor.
        lastFloor = c.oy;
    }

    /**
     * The debug fields and the made count are left as they are.
     */
    static void clear() {
        ALL.clear();
        BY_ID.clear();
        BY_BODY.clear();
        SEEN.clear();
    }
}
