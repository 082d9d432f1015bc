/*
 * Watches every client player's vehicle from tick to tick and, when one gets on or off a
 * horse-type mount, camel, pig or strider, starts a short timed animation stored in a weak
 * per-player map. offset, pose and camera read that state. Each turns it into progress from 0 to 1
 * through progress, then applies a model translation, blended limb angles or a first-person roll
 * and pitch, and does nothing once progress gives -1. tick must run every client tick so the
 * stored ground position, seat position and last vehicle are current when an edge happens.
 */
package net.evviria.recrafted.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;

/**
 * Mount and dismount animations for players (ours and anyone else's) getting on or off
 * horses, camels, pigs and striders:
 * <ul>
 *   <li><b>Mounting</b> — the body moves in beside the mount and up onto it, the leg
 *       swings over, the arms come up for balance and then gather in.</li>
 *   <li><b>Dismounting</b> — the leg swings back over, the body drops down beside the
 *       mount with the arms out for balance.</li>
 * </ul>
 *
 * Edges are detected by watching {@code getVehicle()} each tick.
 */
public final class MountAnim {
    private MountAnim() {}

    /** Animation kinds. */
    static final byte MOUNT = 1, DISMOUNT = 2;
    /**
     * Weak keys let state for players the client no longer holds be dropped without explicit
     * removal.
     */
    private static final Map<Player, MountState> STATE = new WeakHashMap<>();
    /**
     * Running counts of animations started, one per kind.
     */
    static int mounts, dismounts;

    private static final class MountState {
        /**
         * 0 when idle, otherwise MOUNT or DISMOUNT.
         */
        byte kind;
        /**
         * Absolute vertical distance between the start point and the player's position at the
         * edge.
         */
        float rise;
        boolean horseOnRight, smallMount;
        /**
         * Start tick and length in ticks of the current animation.
         */
        int start, len;
        /** Offset from the player's position to where the edge started. */
        double ox, oy, oz;
        /** The mount's sideways axis, pointing toward the player's side. */
        double lx, lz;
        /**
         * Last position while not riding and last position while riding; tick updates one of the
         * two each tick.
         */
        Vec3 ground = Vec3.f_82478_, seat = Vec3.f_82478_;
        /**
         * The vehicle seen on the previous tick, compared against the current one to find an edge.
         */
        Entity vehicle;
    }

    private static boolean saddled(Entity e) {
        return e instanceof AbstractHorse || e instanceof Camel || e instanceof Pig || e instanceof Strider;
    }

    static void tick(Minecraft mc, int now) {
        // Without a level all state is dropped, so the next level starts fresh.
        if (mc.f_91073_ == null) {
            STATE.clear();
            return;
        }
        for (Player pl : mc.f_91073_.m_6907_()) {
            if (!(pl instanceof AbstractClientPlayer p)) continue;
            MountState s = STATE.get(p);
            // The first sighting only records state; a player already riding when first seen gets
            // no animation.
            if (s == null) {
                s = new MountState();
                s.vehicle = p.m_20202_();
                s.ground = p.m_20182_();
                s.seat = p.m_20182_();
                STATE.put(p, s);
                continue;
            }
            Entity v = p.m_20202_();
            // An edge from no vehicle to a saddled one starts a mount from the last ground
            // position.
            if (v != null && s.vehicle == null && saddled(v) && PlayerAnimConfig.mountAnim()) {
                start(s, p, v, MOUNT, s.ground, now);
            } else if (v == null && s.vehicle != null && saddled(s.vehicle) && PlayerAnimConfig.mountAnim()
                    && p.m_6084_()) {
                // the dismount starts from the last seat position
                start(s, p, s.vehicle, DISMOUNT, s.seat, now);
            }
            // Expires the animation after len ticks; progress also returns -1 once t reaches 1.
            if (s.kind != 0 && now - s.start > s.len) s.kind = 0;
            // Updated after the edge checks so they compare against the previous tick's vehicle.
            s.vehicle = v;
            if (v == null) s.ground = p.m_20182_();
            else s.seat = p.m_20182_();
        }
    }

    private static void start(MountState s, AbstractClientPlayer p, Entity v, byte kind, Vec3 from,
            int now) {
        // The offset runs from the player's current position back to where the edge started.
        Vec3 feet = p.m_20182_();
        double dx = from.f_82479_ - feet.f_82479_, dy = from.f_82480_ - feet.f_82480_,
                dz = from.f_82481_ - feet.f_82481_;
        // Squared length over 16 (more than 4 blocks) or under 1e-4 (0.01 blocks) skips the
        // animation; setting kind to 0 also stops any animation still running.
        if (dx * dx + dy * dy + dz * dz > 16 || dx * dx + dy * dy + dz * dz < 1e-4) {
            s.kind = 0;
            return; // teleported in, or very near — no real approach line to animate
        }
        float yRad = v.m_146908_() * 0.017453292F;
        // For mount yaw 0 the axis is (1, 0); a player starting at dx = +0.8 gives side +1.
        double rx = Mth.m_14089_(yRad), rz = Mth.m_14031_(yRad); // mount's sideways axis
        // which side of the mount the player is on
        double fx = kind == MOUNT ? dx : -dx, fz = kind == MOUNT ? dz : -dz;
        double side = fx * rx + fz * rz;
        // A player exactly on the mount's axis counts as positive.
        side = side >= 0 ? 1 : -1;
        s.lx = rx * side;
        s.lz = rz * side;
        s.horseOnRight = side > 0;
        s.ox = dx;
        s.oy = dy;
        s.oz = dz;
        s.rise = (float) Math.abs(dy);
        // pigs and striders get a shorter, simpler animation
        s.smallMount = v instanceof Pig || v instanceof Strider;
        s.kind = kind;
        s.start = now;
        // Mount 18 ticks (10 for pig or strider), dismount 13 (8 for pig or strider).
        s.len = kind == MOUNT ? s.smallMount ? 10 : 18 : s.smallMount ? 8 : 13;
        if (kind == MOUNT) mounts++;
        else dismounts++;
    }

    private static float progress(MountState s, float pt) {
        if (s == null || s.kind == 0) return -1f;
        // Partial-tick progress: with len 18, 9 ticks in and pt 0.5, t is 9.5 / 18, about 0.53.
        float t = (PlayerClient.ticks() - s.start + pt) / s.len;
        // Negative values, before the start tick, clamp to 0; the end gives -1 so callers stop.
        return t >= 1f ? -1f : Math.max(0f, t);
    }

    /** True while a mount or dismount animation is playing for this player. */
    static boolean active(AbstractClientPlayer p) {
        MountState s = STATE.get(p);
        return s != null && s.kind != 0;
    }

    /** Moves the model along the mount/dismount path as a pose-stack offset. */
    static void offset(AbstractClientPlayer p, float pt, PoseStack poses) {
        MountState s = STATE.get(p);
        float t = progress(s, pt);
        // No translation outside an animation.
        if (t < 0f) return;
        double[] o;
        if (s.kind == MOUNT) {
            float drift = PlayerAnim.k(t, 0, 1, .22f, 0); // 1 → 0 over the first phase
            double across = s.smallMount ? 0.45 : PlayerAnim.k(t, .22f, .55f, .45f, .55f, .7f, .36f, .88f, .04f,
                    1, 0);
            float lift = s.smallMount ? PlayerAnim.k(t, 0, -s.rise, .3f, -s.rise, .7f, .08f, 1f, 0f)
                    : PlayerAnim.k(t, .22f, -s.rise, .45f, -s.rise + .14f, .7f, -.22f, .82f, .08f, 1f, 0f);
            // blend from the start offset to beside the mount over the first phase
            double bx = s.ox * drift + s.lx * across * (1 - drift);
            double bz = s.oz * drift + s.lz * across * (1 - drift);
            // On larger mounts the first 22% of the time blends height from the start offset to
            // -rise; afterward, and for small mounts, lift sets the height.
            o = new double[] { bx, t < .22f && !s.smallMount ? s.oy * drift + -s.rise * (1 - drift) : lift, bz };
        } else {
            float p1 = PlayerAnim.k(t, 0, 1, .35f, .85f, .75f, .1f, 1, 0), hop = PlayerAnim.k(t, 0, (float) s.oy, .35f,
                    (float) s.oy + .1f, .75f, .05f, .86f, -.09f, 1, 0);
            // Dismount scales the horizontal offset toward the seat by p1, while height is set on
            // its own by hop.
            o = new double[] { s.ox * p1, hop, s.oz * p1 };
        }
        poses.m_85837_(o[0], o[1], o[2]);
    }

    /** Blends the leg, arm, body and head angles toward the mount/dismount pose. */
    static void pose(AbstractClientPlayer p, float[] a, float pt) {
        MountState s = STATE.get(p);
        float t = progress(s, pt);
        if (t < 0f) return;
        // 24 and 30 are the two leg triples, picked by side.
        int near = s.horseOnRight ? 24 : 30, far = s.horseOnRight ? 30 : 24;
        float hs = s.horseOnRight ? 1 : -1; // +1 when the mount is on the right
        if (s.kind == MOUNT) {
            // (t - .84) / .16 runs from 0 to 1 over the last 16% of the mount, so g takes the pose
            // back to the plain model's angles.
            float g = 1f - PlayerAnim.smooth((t - .84f) / .16f); // fades out at the end
            if (s.smallMount) {
                // small mounts: the far leg swings straight over
                set(a, far, PlayerAnim.k(t, 0, 0, .35f, -1.2f, .7f, -1.3f), hs * PlayerAnim.k(t, 0, 0, .35f, .6f, .7f, .2f), g);
                set(a, near, PlayerAnim.k(t, 0, 0, .5f, .15f, .8f, -1.3f), 0, g);
                arms(a, PlayerAnim.k(t, 0, 0, .4f, -.6f, .9f, -.4f), hs * .25f, g);
                return;
            }
            // a quick step swing of the legs during the first phase
            float dip = t < .22f ? (float) Math.sin(t / .22f * Math.PI * 2) : 0f;
            float nx = PlayerAnim.k(t, 0, 0, .22f, -.5f, .35f, -1.55f, .45f, -1.5f, .7f, -.55f, .88f, -1.35f) - .35f * dip, // near leg
                    nz = hs * PlayerAnim.k(t, .22f, 0, .35f, .35f, .7f, .15f, .88f, .1f),
                    fx = PlayerAnim.k(t, 0, 0, .45f, .1f, .62f, .55f, .76f, .95f, .88f, -1.2f) + .35f * dip,  // far leg
                    fz = hs * PlayerAnim.k(t, .55f, 0, .7f, .6f, .78f, 1.45f, .9f, .15f); // sweeps out wide and over
            set(a, near, nx, nz, g);
            set(a, far, fx, fz, g);
            float ax = PlayerAnim.k(t, 0, 0, .22f, -1.7f, .4f, -2.15f, .62f, -1.05f, .8f, -.75f, .9f, -.5f), // arms: up for balance
                    az = hs * PlayerAnim.k(t, .1f, 0, .3f, .5f, .62f, .35f, .9f, .1f); // then out wide, then back in
            arms(a, ax, az, g);
            // body lean while the leg swings
            a[6] += PlayerAnim.k(t, .3f, 0, .55f, .32f, .75f, .42f, .9f, .1f) * g;
            a[8] += hs * PlayerAnim.k(t, .25f, 0, .55f, .22f, .8f, .12f, .95f, 0) * g;
            // head tilt
            a[0] += PlayerAnim.k(t, 0, 0, .2f, .25f, .5f, -.15f, .8f, .1f) * g;
        } else {
            // (t - .8) / .2 covers the last fifth, the dismount's counterpart of the mount fade.
            float g = 1f - PlayerAnim.smooth((t - .8f) / .2f); // fades out over the last fifth
            // Mirrors the mount's side sign so sideways swings point away from the mount.
            float oh = -hs; // away from the mount
            int cur = s.horseOnRight ? 24 : 30, off = s.horseOnRight ? 30 : 24;
            // one leg swings back over the mount, the other trails
            set(a, off, PlayerAnim.k(t, 0, -1.3f, .2f, .9f, .4f, .6f, .75f, .05f, .88f, -.35f, 1, 0),
                    oh * PlayerAnim.k(t, 0, 0, .2f, 1.35f, .4f, .3f, .7f, 0), g);
            set(a, cur, PlayerAnim.k(t, 0, -1.3f, .3f, -.5f, .75f, 0, .88f, -.4f, 1, 0), 0, g);
            // arms out for balance, then gathering as the feet plant
            arms(a, PlayerAnim.k(t, 0, -.6f, .35f, -.9f, .7f, -.5f, .9f, -.2f, 1, 0), oh * -.3f, g);
            a[6] += PlayerAnim.k(t, 0, .1f, .35f, .3f, .86f, .28f, 1, 0) * g;
        }
    }

    private static void set(float[] a, int o, float x, float z, float g) {
        // Blends one x, y, z triple toward the target pose by g, with y going toward 0; g 1 gives
        // the full pose, g 0 leaves the angles as they were.
        a[o] = Mth.m_14179_(g, a[o], x);
        a[o + 1] = Mth.m_14179_(g, a[o + 1], 0);
        a[o + 2] = Mth.m_14179_(g, a[o + 2], z);
    }

    private static void arms(float[] a, float x, float z, float g) {
        // Both arm triples, 12-14 and 18-20, get the same angles.
        a[12] = Mth.m_14179_(g, a[12], x);
        a[13] = Mth.m_14179_(g, a[13], 0);
        a[14] = Mth.m_14179_(g, a[14], z);
        a[18] = Mth.m_14179_(g, a[18], x);
        a[19] = Mth.m_14179_(g, a[19], 0);
        a[20] = Mth.m_14179_(g, a[20], z);
    }

    // --------------------------------------------------------------------
    // Camera: a little first-person roll and pitch for the local player
    // while the mount or dismount animation plays.
    // --------------------------------------------------------------------
    /** Add the camera sway to the angles we're handed. ROLL + PITCH only. */
    static void camera(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player, and only for the camera type the m_90612_ check passes.
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()) return;
        MountState s = STATE.get(mc.f_91074_);
        float t = progress(s, (float) e.getPartialTick());
        if (t < 0f) return;
        float side = s.horseOnRight ? 1f : -1f;
        // 0 at the start and end and 1 at t 0.5, so the sway ends at zero.
        float b = (float) Math.sin(Math.PI * t); // one swing, peak mid-action
        if (s.kind == MOUNT) {
            // Mount: up to 5 degrees of roll toward the mount's side and a 7 degree pitch at the
            // midpoint.
            e.setRoll(e.getRoll() + side * 5f * b); // a little roll as the leg swings over
            e.setPitch(e.getPitch() + 7f * b); // and a dip of the view
        } else {
            e.setRoll(e.getRoll() - side * 4f * b); // roll the other way on the way down
            // Dismount: roll flips direction, and the pitch runs at 1.4 times the speed, peaking
            // near t 0.36 and back to 0 by about t 0.71.
            e.setPitch(e.getPitch() + 5f * (float) Math.sin(Math.PI * Math.min(1f, t * 1.4f))); // and a quicker dip
        }
    }
}
