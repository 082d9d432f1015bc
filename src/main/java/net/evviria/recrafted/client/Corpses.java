/*
 * Gives players client-side ragdoll corpses. Each client tick samples living players within 96
 * blocks into SEEN. When a player passes the dead-or-removed check, spawn() builds a Ragdoll and a
 * CorpseBody from that sample, and tick() then steps each ragdoll against the level through
 * LevelWorld, making landing sounds and dust. render() draws the interpolated pose, while hide()
 * and nameTag() keep the real player and the body's tag off screen. opening() parks the local
 * death screen in pending until ready(), and tick() reopens it with releasing set so opening()
 * lets it through.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evviria.recrafted.RecraftedMoves;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ExplodeParticle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Holds only static state shared by the event handlers; the private constructor blocks instances.
 */
public final class Corpses {

    /** Ticks the local corpse holds back the death screen: at least
     *  SCREEN_MIN once the ragdoll is at rest, at most SCREEN_MAX. */
    static final int SCREEN_MIN = 36;
    static final int SCREEN_MAX = 80;
    /**
     * Ticks a non-local corpse lasts; once its age passes this, tick() puffs particles at point 0
     * and drops it.
     */
    private static final int REMOTE_LIFE = 200;

    /**
     * Live corpses in creation order, so index 0 is the oldest and is what the cap of eight
     * removes. tick() spawns only when find() returns null, which keeps one corpse per source id
     * and death.
     */
    private static final List<Corpse> ALL = new ArrayList<>();
    /**
     * Per-entity-id snapshots written by watch(); entries whose id no longer resolves in the level
     * are pruned every 200 game ticks.
     */
    private static final Map<Integer, Seen> SEEN = new HashMap<>();

    /**
     * The death screen that opening() cancelled, kept until tick() finds the local corpse ready;
     * only the first held screen is stored.
     */
    private static DeathScreen pending;
    /**
     * True only while tick() reopens the held screen, so opening() does not cancel it a second
     * time; the finally clears it even if that call throws.
     */
    private static boolean releasing;

    /** Running counts of corpse events. */
    static int made;
    /**
     * made counts spawns; thuds, held, drawn and hidden count impact sounds, cancelled death
     * screens, drawn bodies and hidden player renders. reset() leaves them all untouched.
     */
    static int thuds;
    static int held;
    static int drawn;
    static int hidden;

    /**
     * One ragdoll tied to the entity id it came from. local marks the client's own player, which
     * changes how the corpse expires and lets it hold the death screen; died is the spawn position
     * that noPoof() searches around.
     */
    static final class Corpse {
        final int sourceId;
        final boolean local;
        final CorpseBody body;
        final Ragdoll rag;
        final boolean burning;
        final Vec3 died;
        /** Client ticks since the corpse started. */
        int age;
        /** Set once the source player is seen alive again; find() then skips this corpse. */
        boolean revived;

        Corpse(int sourceId, boolean local, CorpseBody body, Ragdoll rag,
               boolean burning, Vec3 died) {
            this.sourceId = sourceId;
            this.local = local;
            this.body = body;
            this.rag = rag;
            this.burning = burning;
            this.died = died;
        }
    }

    /** What the client last saw of a living player, so their corpse can
     *  start from it. The last four velocity samples are kept; the
     *  fastest of them is used when the corpse is made. */
    private static final class Seen {
        /**
         * Slots are indexed in EquipmentSlot.values() order, the same order spawn() reads them
         * back in.
         */
        final ItemStack[] worn = new ItemStack[EquipmentSlot.values().length];
        /**
         * Ring of samples indexed by n % 4, with n counting every sample taken. After six samples
         * the slots hold the fifth, sixth, third and fourth.
         */
        final Vec3[] vel = new Vec3[4];
        int n;
        /**
         * Position at the previous sample; it is null before the first, so a remote player's first
         * velocity sample is zero.
         */
        Vec3 last;
        float bodyYaw;
        boolean flying;
        boolean swimming;
        Vec3 look = new Vec3(0, 0, 1);
        boolean burning;
    }

    private Corpses() {}

    // --- per-tick ------------------------------------------------------

    static void tick(Minecraft mc) {
        // With no level or the ragdoll option off, nothing is simulated; reset() runs only if a
        // corpse or a held screen exists.
        if (mc.f_91073_ == null || !PlayerAnimConfig.ragdoll()) {
            if (!ALL.isEmpty() || pending != null) {
                reset();
            }
            return;
        }

        // Players farther from the camera than 96 blocks (compared squared, 9216) are neither
        // sampled nor given corpses.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        for (Player pl : mc.f_91073_.m_6907_()) {
            if (!(pl instanceof AbstractClientPlayer p)) {
                continue;
            }
            // Corpse bodies are themselves players, so they are skipped here and never get corpses
            // of their own.
            if (pl instanceof CorpseBody || p.m_20238_(cam) > 96.0 * 96.0) {
                continue;
            }
            // A player passing either check gets exactly one corpse, guarded by find(), unless the
            // m_5833_ check holds; any other player is sampled by watch().
            if (p.m_21224_() || p.m_213877_()) {
                if (find(p.m_19879_()) == null && !p.m_5833_()) {
                    spawn(mc, p);
                }
            } else {
                watch(p);
                Corpse old = find(p.m_19879_());
                if (old != null) {
                    old.revived = true;
                }
            }
        }

        // One collision adapter per tick is shared by every ragdoll.
        LevelWorld world = new LevelWorld(mc.f_91073_);
        for (Iterator<Corpse> it = ALL.iterator(); it.hasNext(); ) {
            Corpse c = it.next();
            c.age++;
            boolean gone;
            if (c.local) {
                // Gone once we are alive again, after a brief grace.
                gone = mc.f_91074_ == null || mc.f_91074_.m_19879_() != c.sourceId
                        || !mc.f_91074_.m_21224_() && c.age > 5;
            } else {
                // A remote corpse spawned this tick is removed on the tick its age reaches 201.
                gone = c.age > REMOTE_LIFE;
                if (gone) {
                    poof(mc.f_91073_, c);
                }
            }
            if (gone) {
                it.remove();
                continue;
            }
            // If the block at point 2 fails the m_46805_ check, the corpse still ages but is
            // neither stepped nor heard.
            double[] hip = c.rag.point(2);
            if (!mc.f_91073_.m_46805_(BlockPos.m_274561_(hip[0], hip[1], hip[2]))) {
                continue;
            }
            c.rag.tick(world);
            // knocks() reads the impacts recorded by this step, so it must run after rag.tick().
            knocks(mc.f_91073_, c);

            // Particles come every third tick while age is below SCREEN_MAX, and the point
            // alternates by age parity: age 3 uses point 3, age 6 point 0, age 9 point 3.
            if (c.burning && c.age < SCREEN_MAX && c.age % 3 == 0) {
                double[] q = c.rag.point(c.age % 2 == 0 ? 0 : 3);
                mc.f_91073_.m_7106_(ParticleTypes.f_123762_, q[0], q[1] + 0.1,
                        q[2], 0.0, 0.03, 0.0);
            }
        }
        // Only one corpse, the oldest, is dropped per tick.
        if (ALL.size() > 8) {
            ALL.remove(0); // an unseen pile-up must not grow forever
        }

        // Remove the death poof particles drawn over a fresh ragdoll.
        noPoof(mc);

        // now() is the level's game time, so this prune runs on multiples of 200.
        if (now(mc) % 200L == 0L) {
            SEEN.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
        }

        // The death screen waits for the local ragdoll to come to
        // rest, so the menu does not land on a body still bouncing.
        Corpse mine = local();
        // The held screen is released when the local corpse is ready or gone. It is shown again
        // only if a local corpse still exists and the local player still passes the m_21224_
        // check; otherwise it is simply dropped.
        if (pending != null && (mine == null || ready(mine))) {
            DeathScreen s = pending;
            pending = null;
            if (mine != null && mc.f_91074_ != null && mc.f_91074_.m_21224_()) {
                releasing = true;
                try {
                    mc.m_91152_(s);
                } finally {
                    releasing = false;
                }
            }
        }
    }

    /**
     * Returns 0 when there is no level.
     */
    private static long now(Minecraft mc) {
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    // --- spawning ------------------------------------------------------

    /** Track a living player so their death can be refitted. */
    private static void watch(AbstractClientPlayer p) {
        // An entry is created the first time a player is seen alive.
        Seen s = SEEN.computeIfAbsent(p.m_19879_(), k -> new Seen());
        EquipmentSlot[] slots = EquipmentSlot.values();
        for (int i = 0; i < slots.length; i++) {
            s.worn[i] = p.m_6844_(slots[i]);
        }
        Vec3 at = p.m_20182_();
        // The local player's own motion is known directly; everyone
        // else's is the displacement between samples.
        Vec3 v = p == Minecraft.m_91087_().f_91074_
                ? p.m_20184_()
                : (s.last == null ? Vec3.f_82478_ : at.m_82546_(s.last));
        s.vel[s.n % s.vel.length] = v;
        s.n++;
        s.last = at;
        s.bodyYaw = p.f_20883_;
        s.flying = p.m_21255_();
        s.swimming = p.m_6067_();
        s.look = p.m_20252_(1f);
        s.burning = p.m_6060_();
    }

    /**
     * Linear scan that returns the first corpse with that source id whose player has not been
     * seen alive since, or null.
     */
    static Corpse find(int id) {
        for (Corpse c : ALL) {
            if (c.sourceId == id && !c.revived) {
                return c;
            }
        }
        return null;
    }

    /**
     * Null when there is no local player, or when the corpse with its id is not marked local.
     */
    static Corpse local() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        Corpse c = find(mc.f_91074_.m_19879_());
        return c != null && c.local ? c : null;
    }

    /**
     * Returns null only without a level; otherwise it always appends a corpse, so callers check
     * for an existing one first.
     */
    static Corpse spawn(Minecraft mc, AbstractClientPlayer p) {
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return null;
        }
        // s is null for a player never sampled, and then the player's current state is used
        // throughout.
        Seen s = SEEN.get(p.m_19879_());

        // The velocity kept is the longest among the current one and the four samples. With
        // current zero and samples (0.2,0,0) and (0,-0.5,0), it picks (0,-0.5,0).
        Vec3 vel = p.m_20184_();
        if (s != null) {
            for (Vec3 v : s.vel) {
                if (v != null && v.m_82556_() > vel.m_82556_()) {
                    vel = v; // recent motion beats a zeroed current one
                }
            }
        }
        float yaw = s != null ? s.bodyYaw : p.f_20883_;
        boolean flying = s != null ? s.flying : p.m_21255_();
        boolean swimming = s != null ? s.swimming : p.m_6067_();
        Vec3 look = s != null ? s.look : p.m_20252_(1f);

        // The frame comes from body yaw: yaw 0 gives fwd (0,0,1) and right (-1,0,0); yaw 90 gives
        // fwd (-1,0,0) and right (0,0,-1).
        double yr = Math.toRadians(yaw);
        double[] fwd = { -Math.sin(yr), 0, Math.cos(yr) };
        double[] right = { -Math.cos(yr), 0, -Math.sin(yr) };
        double[] up = { 0, 1, 0 };

        // In flight and in the water the trunk is not vertical: lay
        // the ragdoll along the body's own axis.
        double ox = p.m_20185_();
        double oy = p.m_20186_();
        double oz = p.m_20189_();
        if (flying || swimming) {
            // Velocity sets the axis when its squared length exceeds 0.04 (speed above 0.2);
            // otherwise the look direction does.
            Vec3 along = vel.m_82556_() > 0.04 ? vel.m_82541_()
                    : look.m_82541_();
            up = new double[]{ along.f_82479_, along.f_82480_, along.f_82481_ };
            // fwd and then right are rebuilt around the new up through Ragdoll.cross, with fwd
            // renormalized between.
            Ragdoll.cross(up, right, fwd);
            Ragdoll.normalize(fwd);
            Ragdoll.cross(fwd, up, right);
            // Centre the body on the middle of the player's hitbox.
            double mid = 0.99609375;
            ox = p.m_20185_() - up[0] * mid;
            oy = p.m_20186_() + p.m_20206_() * 0.5 - up[1] * mid;
            oz = p.m_20189_() - up[2] * mid;
        }

        // The way the body falls follows the last damage taken.
        DamageSource src = p.m_21225_();
        // With no matching source the body falls LIMP with force 0.20 and no shove.
        Ragdoll.Kind kind = Ragdoll.Kind.LIMP;
        double[] shove = null;
        double force = 0.20;
        // Being airborne in flight forces CRASH whatever the source.
        if (src != null && src.m_276093_(DamageTypes.f_268576_)
                || flying) {
            kind = Ragdoll.Kind.CRASH;
        } else if (src != null && src.m_269533_(DamageTypeTags.f_268549_)) {
            kind = Ragdoll.Kind.FALL;
        } else if (src != null && src.m_7270_() != null
                && !src.m_269533_(DamageTypeTags.f_268549_)) {
            // Away from the source, in the corpse's own frame.
            Vec3 from = src.m_7270_();
            double dx = p.m_20185_() - from.f_82479_;
            double dz = p.m_20189_() - from.f_82481_;
            // The horizontal direction runs from the source to the player; a source within 1e-3
            // horizontally falls back to shoving straight back along -fwd.
            double l = Math.sqrt(dx * dx + dz * dz);
            if (l > 1e-3) {
                shove = new double[]{ dx / l, 0, dz / l };
            } else {
                shove = new double[]{ -fwd[0], 0, -fwd[2] };
            }
            double along = Ragdoll.dot(shove, fwd);
            double across = Ragdoll.dot(shove, right);
            // A shove equal to fwd gives along 1 and BACK; equal to -fwd it gives FRONT; equal to
            // right it gives along 0, across 1 and LEFT.
            kind = along < -0.5 ? Ragdoll.Kind.FRONT
                    : along > 0.5 ? Ragdoll.Kind.BACK
                    : across > 0 ? Ragdoll.Kind.LEFT : Ragdoll.Kind.RIGHT;
            // The first tag doubles the force to 0.40 and adds 0.3 of upward velocity; the second
            // lowers it to 0.17.
            if (src.m_269533_(DamageTypeTags.f_268415_)) {
                force = 0.40;
                vel = vel.m_82520_(0, 0.3, 0);
            } else if (src.m_269533_(DamageTypeTags.f_268524_)) {
                force = 0.17;
            }
        }

        double[] v = { vel.f_82479_, vel.f_82480_, vel.f_82481_ };
        // Seeded by who and when.
        long seed = p.m_19879_() * 31L + level.m_46467_();
        Ragdoll rag = new Ragdoll(ox, oy, oz, right, up, fwd, v,
                kind, shove, force, seed);

        // Move the body out of any block it starts in: upward when
        // upright, back along the body when lying in flight or water.
        LevelWorld world = new LevelWorld(level);
        // A body lying along its axis is pushed back along -up rather than straight upward.
        unstick(rag, world, (flying || swimming)
                ? new double[]{ -up[0], -up[1], -up[2] }
                : new double[]{ 0, 1, 0 });

        // Each slot prefers the last sampled item and falls back to what the player holds there
        // now.
        ItemStack[] worn = new ItemStack[EquipmentSlot.values().length];
        EquipmentSlot[] slots = EquipmentSlot.values();
        for (int i = 0; i < slots.length; i++) {
            worn[i] = (s != null && s.worn[i] != null) ? s.worn[i]
                    : p.m_6844_(slots[i]);
        }
        CorpseBody body = new CorpseBody(level, p.m_36316_(), p, worn);
        // Burning if they were seen alight, are alight, or this hit
        // was fire.
        boolean burning = (s != null && s.burning) || p.m_6060_()
                || (src != null && src.m_269533_(DamageTypeTags.f_268745_));

        // local is true only when p is the client's own player object.
        Corpse c = new Corpse(p.m_19879_(), p == mc.f_91074_, body, rag, burning,
                p.m_20182_());
        ALL.add(c);
        made++;
        return c;
    }

    /**
     * Adapts a ClientLevel to Ragdoll.World: collision push-out for the ragdoll's points and fluid
     * sampling.
     */
    static final class LevelWorld implements Ragdoll.World {
        private final ClientLevel level;

        LevelWorld(ClientLevel level) {
            this.level = level;
        }

        @Override
        public double push(double[] p, double r, double[] n) {
            n[0] = 0;
            n[1] = 0;
            n[2] = 0;
            double total = 0;
            AABB box = new AABB(p[0] - r, p[1] - r, p[2] - r,
                    p[0] + r, p[1] + r, p[2] + r);
            for (VoxelShape s : level.m_186434_(null, box)) {
                for (AABB b : s.m_83299_()) {
                    total += Ragdoll.pushOutOfBox(p, r, b.f_82288_, b.f_82289_, b.f_82290_,
                            b.f_82291_, b.f_82292_, b.f_82293_, n);
                }
            }
            double l = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            if (l > 1e-9) {
                n[0] /= l;
                n[1] /= l;
                n[2] /= l;
            }
            return total;
        }

        @Override
        public int fluid(double x, double y, double z) {
            BlockPos bp = BlockPos.m_274561_(x, y, z);
            FluidState fs = level.m_6425_(bp);
            // 0 means no fluid: either the m_76178_ check holds or y is above the block's base
            // plus the fluid height. With base 63 and height 0.875, y 63.9 gives 0.
            if (fs.m_76178_() || y > bp.m_123342_()
                    + fs.m_76155_(level, bp)) {
                return 0;
            }
            // The tagged fluid gives 2 and any other fluid 1.
            return fs.m_205070_(FluidTags.f_13132_) ? 2 : 1;
        }
    }

    /** Shift a new ragdoll along dir, a tenth of a block at a time for
     *  up to 24 steps, until none of its points sits inside a block. */
    static void unstick(Ragdoll r, Ragdoll.World w, double[] dir) {
        double[] n = new double[3];
        // Shifts total at most 2.4 blocks; if every step still ends inside a block, the ragdoll is
        // left where the last step put it.
        for (int step = 0; step < 24; step++) {
            boolean inside = false;
            // Only points 0 to 8 are tested, each at 0.6 of its radius, and the scan stops at the
            // first point found inside.
            for (int i = 0; i < 9 && !inside; i++) {
                double[] q = r.point(i);
                inside = w.push(q, Ragdoll.radius(i) * 0.6, n) > 0;
            }
            if (!inside) {
                return;
            }
            r.shift(dir[0] * 0.1, dir[1] * 0.1, dir[2] * 0.1);
        }
    }

    /** Sounds and dust where the ragdoll hits the ground. */
    private static void knocks(ClientLevel level, Corpse c) {
        // At most two impacts per tick make sound, and slower impacts (below 0.16) never do.
        int sounds = 0;
        for (int k = 0; k < c.rag.impacts(); k++) {
            int i = c.rag.impactPoint(k);
            double sp = c.rag.impactSpeed(k);
            if (sp < 0.16 || sounds >= 2) {
                continue;
            }
            double[] q = c.rag.point(i);
            // The ground is sampled just below the point's bottom, 0.05 past its radius; impacts
            // over a block passing the m_60795_ check are skipped.
            BlockPos below = BlockPos.m_274561_(q[0], q[1] - Ragdoll.radius(i) - 0.05,
                    q[2]);
            BlockState ground = level.m_8055_(below);
            if (ground.m_60795_()) {
                continue;
            }
            // Points 0 to 4 are heavy. At speed 0.5 a heavy point plays at volume 0.45 and pitch
            // ×0.7, a light one at 0.225 and ×0.95, always clamped to 0.08 to 0.9.
            boolean heavy = i <= 4;
            SoundType st = ground.m_60827_();
            float vol = (float) (Mth.m_14008_(sp * (heavy ? 0.9 : 0.45), 0.08, 0.9));
            level.m_7785_(q[0], q[1], q[2], st.m_56779_(),
                    SoundSource.PLAYERS, vol, st.m_56774_() * (heavy ? 0.7f : 0.95f),
                    false);
            // At speed 1.0 the extra thud has volume 0.6, capped at 0.8, and the ten dust
            // particles fall within 0.3 of the point horizontally.
            if (heavy && sp > 0.55) {
                // A hard landing: an extra thud and a burst of dust.
                level.m_7785_(q[0], q[1], q[2],
                        SoundEvents.f_12319_, SoundSource.PLAYERS,
                        (float) Math.min(0.8, sp * 0.6), 0.85f, false);
                for (int d = 0; d < 10; d++) {
                    level.m_7106_(new BlockParticleOption(
                                    ParticleTypes.f_123794_, ground),
                            q[0] + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                            q[1] - 0.05,
                            q[2] + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                            0.0, 0.08, 0.0);
                }
            }
            // A heavy impact wearing chest armour adds that armour's sound at half volume.
            if (heavy && c.body.m_6844_(EquipmentSlot.CHEST)
                    .m_41720_() instanceof ArmorItem ai) {
                level.m_7785_(q[0], q[1], q[2], ai.m_150681_(),
                        SoundSource.PLAYERS, vol * 0.5f, 0.8f, false);
            }
            if (level.m_6425_(BlockPos.m_274561_(q[0], q[1], q[2]))
                    .m_205070_(FluidTags.f_13131_)) {
                level.m_7106_(ParticleTypes.f_123769_, q[0], q[1] + 0.2, q[2],
                        0.0, 0.10, 0.0);
            }
            // Only impacts that reached the sounds count toward the cap of two.
            sounds++;
            thuds++;
        }
    }

    /** The particle engine's map of live particles, found once by its
     *  type; a failure is remembered so the search is not retried. */
    private static Field particleMap;
    private static boolean particleMapFailed;
    /**
     * Count of poof particles removed.
     */
    static int poofsRemoved;

    /** Removes explosion-style poof particles around the spot where a
     *  corpse's player died, while the corpse is 15 to 45 ticks old. */
    private static void noPoof(Minecraft mc) {
        // After any failure the pass stays off for the rest of the run.
        if (particleMapFailed) {
            return;
        }
        boolean any = false;
        for (Corpse c : ALL) {
            // The particle pass runs only while some corpse is aged 15 to 45 inclusive.
            any |= c.age >= 15 && c.age <= 45;
        }
        if (!any) {
            return;
        }
        try {
            Map<?, ?> map = particles(mc);
            if (map == null) {
                return;
            }
            // Each map value is treated as a collection of particles; any throwable raised here
            // disables the pass.
            for (Object q : map.values()) {
                for (Object o : (Collection<?>) q) {
                    if (!(o instanceof ExplodeParticle part)) {
                        continue;
                    }
                    AABB bb = part.m_107277_();
                    // The centre of the particle's box is tested. For a death at (10,64,10), a
                    // particle at (11,65,9) is removed, while one at x 12 is kept.
                    double x = 0.5 * (bb.f_82288_ + bb.f_82291_);
                    double y = 0.5 * (bb.f_82289_ + bb.f_82292_);
                    double z = 0.5 * (bb.f_82290_ + bb.f_82293_);
                    for (Corpse c : ALL) {
                        if (c.age < 15 || c.age > 45) {
                            continue;
                        }
                        if (Math.abs(x - c.died.f_82479_) < 1.6
                                && Math.abs(z - c.died.f_82481_) < 1.6
                                && y > c.died.f_82480_ - 0.6
                                && y < c.died.f_82480_ + 2.6) {
                            part.m_107274_();
                            poofsRemoved++;
                            // Once a particle has been removed, other corpses are not checked
                            // against it.
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            particleMapFailed = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<?, ?> particles(Minecraft mc)
            throws IllegalAccessException {
        // Finds the first non-static Map field whose current value is non-empty with a
        // ParticleRenderType key. An empty map means no match, so null is returned and the search
        // repeats on the next call; once found, the field is cached.
        if (particleMap == null) {
            for (Field f : ParticleEngine.class.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(f.getType())
                        || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(mc.f_91061_);
                if (v instanceof Map<?, ?> m && !m.isEmpty()
                        && m.keySet().iterator().next()
                        instanceof ParticleRenderType) {
                    particleMap = f;
                    break;
                }
            }
            if (particleMap == null) {
                return null;
            }
        }
        return (Map<?, ?>) particleMap.get(mc.f_91061_);
    }

    /**
     * Fourteen particles around point 0, spread up to 0.6 each way horizontally and up to 0.4 up.
     */
    private static void poof(ClientLevel level, Corpse c) {
        double[] q = c.rag.point(0);
        for (int i = 0; i < 14; i++) {
            level.m_7106_(ParticleTypes.f_123759_,
                    q[0] + (level.f_46441_.m_188500_() - 0.5) * 1.2,
                    q[1] + level.f_46441_.m_188500_() * 0.4,
                    q[2] + (level.f_46441_.m_188500_() - 0.5) * 1.2,
                    0.0, 0.03, 0.0);
        }
    }

    // --- rendering -----------------------------------------------------

    static boolean ready(Corpse c) {
        // Age 40 and asleep gives true, age 40 and awake false, age 80 true whatever the ragdoll
        // is doing.
        return c.age >= SCREEN_MAX || c.age >= SCREEN_MIN
                && c.rag.asleep();
    }

    /**
     * The counters are not cleared.
     */
    static void reset() {
        ALL.clear();
        SEEN.clear();
        pending = null;
    }

    /** Draw every corpse this frame, interpolated like players. */
    public static void render(RenderLevelStageEvent e) {
        // Draws only at the after-entities stage, and only when corpses exist.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ALL.isEmpty()) {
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
            Ragdoll.Pose p = c.rag.pose(pt, c.body.pose);
            // Culled by horizontal distance from the pose centre to the camera, unlike tick(),
            // which measures full distance to the player.
            if ((p.cx - cam.f_82479_) * (p.cx - cam.f_82479_)
                    + (p.cz - cam.f_82481_) * (p.cz - cam.f_82481_) > 96.0 * 96.0) {
                continue;
            }
            c.body.at(p.cx, p.cy, p.cz);

            // The orthonormal matrix IS the rotation.
            Matrix3f m = new Matrix3f(
                    (float) p.right[0], (float) p.right[1], (float) p.right[2],
                    (float) p.up[0], (float) p.up[1], (float) p.up[2],
                    (float) -p.fwd[0], (float) -p.fwd[1], (float) -p.fwd[2]);
            q.setFromNormalized(m);

            // Light from the brighter of two points near the body.
            int light = Math.max(
                    LevelRenderer.m_109541_(mc.f_91073_,
                            BlockPos.m_274561_(p.cx, p.cy + 0.2, p.cz)),
                    LevelRenderer.m_109541_(mc.f_91073_,
                            BlockPos.m_274561_(p.cx, p.cy + 0.7, p.cz)));

            // Each push is matched by the pop after the try, so a failed draw does not leave the
            // stack unbalanced.
            ps.m_85836_();
            ps.m_85837_(p.cx - cam.f_82479_, p.cy - cam.f_82480_, p.cz - cam.f_82481_);
            ps.m_252781_(q);
            // Put the model back on its feet.
            ps.m_85837_(0, -0.99609375, 0);
            // Only RuntimeException is caught; the corpse is logged at debug level and skipped.
            try {
                EntityRenderer<? super CorpseBody> r =
                        mc.m_91290_().m_114382_(c.body);
                r.m_7392_(c.body, 0f, pt, ps, buf, light);
                drawn++;
            } catch (RuntimeException ex) {
                RecraftedMoves.LOGGER.debug(
                        "Recrafted corpse not drawn: {}", ex.toString());
            }
            ps.m_85849_();
        }
        // The shared buffer source is flushed once, after all corpses.
        buf.m_109911_();
    }

    /** Keep the real, dying player out of frame once a corpse exists —
     *  the corpse is the one on screen. */
    static void hide(RenderPlayerEvent.Pre e) {
        if (e.getEntity() instanceof CorpseBody) {
            return;
        }
        if (!ALL.isEmpty() && e.getEntity().m_21224_()
                && find(e.getEntity().m_19879_()) != null) {
            e.setCanceled(true);
            hidden++;
        }
    }

    /**
     * Corpse bodies never show a name tag.
     */
    static void nameTag(RenderNameTagEvent e) {
        if (e.getEntity() instanceof CorpseBody) {
            e.setResult(Event.Result.DENY);
        }
    }

    /**
     * For the local death screen, opening() makes a corpse if none exists. The screen opens
     * normally if no corpse could be made or the corpse is already ready. Otherwise the first such
     * screen is parked and every repeat is cancelled.
     */
    static void opening(ScreenEvent.Opening e) {
        Minecraft mc = Minecraft.m_91087_();
        Screen s = e.getNewScreen();
        if (releasing || mc.f_91074_ == null || !PlayerAnimConfig.ragdoll()) {
            return;
        }
        if (s instanceof DeathScreen ds) {
            Corpse c = local();
            if (c == null) {
                c = spawn(mc, mc.f_91074_);
            }
            if (c == null || ready(c)) {
                return;
            }
            if (pending == null) {
                pending = ds;
            }
            held++;
            e.setCanceled(true);
        } else if (s instanceof AbstractContainerScreen) {
            // No container screen opens while the death screen is held.
            if (local() != null && pending != null) {
                e.setCanceled(true);
            }
        }
    }

    static boolean holdingScreen() {
        return pending != null;
    }

    /**
     * Returns ALL itself, so a caller that changes it changes what tick() and render() see.
     */
    static List<Corpse> all() {
        return ALL;
    }
}
