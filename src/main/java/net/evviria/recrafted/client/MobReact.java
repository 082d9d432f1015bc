/*
 * Keeps one reaction Body per mob, keyed by entity id, holding the joint offsets that the rest of
 * the client writes (base pose, knee bends) and the ones this class works out each tick: a
 * spring-damped wobble that lets limbs sag under gravity and swing with the body's accelerations,
 * short twitches (pulse), and the give that bends a limb out of the ground it touches. A body
 * that lies in the world has a Limp (a Tumble or a corpse puppet) that frames it in the world and
 * answers ground queries; touchNow steps the pose and settles its contacts against it. impact
 * records a hit on a mob in model space and passes it on to MobDown and LimbClient. turn hands a
 * joint's th to the Rig hook that draws the part.
 */
package net.evviria.recrafted.client;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Per-mob reaction bodies: joint offsets, wobble, twitches and ground contact. */
public final class MobReact {
    private MobReact() {}

    private static final Int2ObjectMap<Body> BODIES = new Int2ObjectOpenHashMap<>();

    /** How deep the worst limb still sat after the last touch, and where; dbgNote lists the touches. */
    static volatile float residual;
    static volatile String residualAt = "", dbgNote = "";

    /** What holds a body in the world: frames it and answers where the ground is. */
    interface Limp {
        /**
         * Writes the model-to-world matrix (relative to the frame's own origin) and the gravity
         * direction and angular acceleration in model space; returns the floor height in the
         * frame's coordinates.
         */
        float frame(Matrix4f mat, float[] gravity, float[] alpha);

        /** Ground below a point given in frame coordinates: {nx, ny, nz, depth}, depth below the surface; null when unknown. */
        default float[] touch(float fx, float fy, float fz, float floor) {
            return new float[] { 0, 1, 0, floor - fy };
        }

        /** Moves the whole body out along a surface normal; a puppet cannot be moved. */
        default void shove(float nx, float ny, float nz, float depth) {}
    }

    /** One mob's reaction state; per-part arrays are indexed by skeleton part, vectors three floats a part. */
    static final class Body {
        final int n;
        final Rig rig;
        final Rig.Skel s;
        boolean down, limp, holds, hitKnown;
        Limp world;
        /** Muscle tone 1 (holds its pose) to 0 (slack); calm quiets the wobble, calmO is last tick's. */
        float tone = 1, calm, calmO;
        /** Shake speed, spent into the wobble each tick. */
        float sqv;
        /** Last hit: power 0..1, height 0..1 from the feet, push angle from the facing (radians). */
        float power, height, angle;
        /** Ticks this body has been stepped. */
        float age;
        int impactTick = -1000, lastActive;
        byte flags;
        /** Last hit point and push direction in model space. */
        final float[] hitP = new float[3], hitD = new float[3];
        /** Wobble, its speed and the pose it springs to; base is the posed offset, give the ground's push. */
        final float[] w, wv, wtg, base, give, contact, th;
        /** Knee bend wanted, applied and last tick's. */
        final float[] knBase, kn, kno, load;
        final boolean[] carried;
        /** Felt accelerations (linear, angular), gravity and the pivot in model space; pivot x NaN = none. */
        final float[] extL = new float[3], extA = new float[3], grav = { 0, 1, 0 }, pivot = { Float.NaN, 0, 0 };
        private final List<float[]> pulses = new ArrayList<>();

        Body(Rig rig, Rig.Skel s) {
            this.rig = rig;
            this.s = s;
            this.n = s == null ? 0 : s.n;
            w = new float[n * 3]; wv = new float[n * 3]; wtg = new float[n * 3]; base = new float[n * 3];
            give = new float[n * 3]; contact = new float[n * 3]; th = new float[n * 3];
            knBase = new float[n]; kn = new float[n]; kno = new float[n]; load = new float[n];
            carried = new boolean[n];
            lastActive = PlayerClient.ticks();
        }
    }

    /**
     * The mob's body, made on first use; its skeleton is null when the mob has no usable rig.
     * Making one also lets go of bodies whose mob is gone and that nothing has used for 200 ticks.
     */
    static Body body(LivingEntity le) {
        Body b = BODIES.get(le.m_19879_());
        if (b != null && b.s != null) return b;
        Rig rig = Rig.forEntity(le);
        Rig.Skel s = rig == null || rig.broken ? null : rig.skel(le);
        if (b == null || s != null) {
            Minecraft mc = Minecraft.m_91087_();
            int now = PlayerClient.ticks();
            if (mc.f_91073_ != null) BODIES.int2ObjectEntrySet().removeIf(e -> !e.getValue().down
                    && now - e.getValue().lastActive > 200 && mc.f_91073_.m_6815_(e.getIntKey()) == null);
            b = new Body(rig, s);
            BODIES.put(le.m_19879_(), b);
        }
        return b;
    }

    /** The mob's body if it has one. */
    static Body of(LivingEntity le) {
        return BODIES.get(le.m_19879_());
    }

    /** Whether the mob takes a reaction body: a visible non-player drawn with a model this class can rig. */
    static boolean reacts(LivingEntity le) {
        return !(le instanceof Player) && !le.m_20145_() && Rig.forEntity(le) != null;
    }

    /**
     * A hit on a mob: height 0..1 from the feet, side and depth -1..1 in half-widths (right and
     * front positive), the push angle from the facing (0 along it, pi/2 to the right), pitch the
     * sine of its rise, power 0..1 and the impact flag bits.
     */
    public static void impact(int id, float height, float side, float depth, float angle, float pitch, float power, byte flags) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(id) instanceof LivingEntity le) || le instanceof Player) return;
        Body b = body(le);
        int now = PlayerClient.ticks();
        b.height = height;
        b.angle = angle;
        b.power = power;
        b.flags = flags;
        b.impactTick = now;
        b.lastActive = now;
        Rig.Skel s = b.s;
        if (s != null) {
            // Model space: x to the left, y down, z to the back; half a width is width * 8 pixels.
            float half = le.m_20205_() * 8f;
            b.hitP[0] = -side * half;
            b.hitP[1] = s.ground - height * s.height;
            b.hitP[2] = -depth * half;
            float cp = (float) Math.sqrt(Math.max(0, 1 - pitch * pitch));
            b.hitD[0] = -(float) Math.sin(angle) * cp;
            b.hitD[1] = -pitch;
            b.hitD[2] = -(float) Math.cos(angle) * cp;
            b.hitKnown = true;
            int part = nearest(s, b.hitP);
            if (part >= 0) {
                // The struck limb jerks about its joint, turned by the push.
                int j = s.owner[part];
                Vector3f r = new Vector3f(b.hitP[0] - s.jm[j * 3], b.hitP[1] - s.jm[j * 3 + 1], b.hitP[2] - s.jm[j * 3 + 2]);
                Vector3f ax = r.cross(b.hitD[0], b.hitD[1], b.hitD[2]);
                if (ax.lengthSquared() > 1e-6f && j != s.core) {
                    ax.normalize(0.15f + 0.35f * power);
                    pulse(b, 0, j, ax.x, ax.y, ax.z, b.age + 0.5f, 1f, 0.5f, 4f);
                }
                b.sqv += 0.05f + 0.1f * power;
                woundAt(le, b, part);
            }
        }
        MobDown.struck(le, b, power);
    }

    /** Lays LimbClient's wound on the struck part as the mob is posed now. */
    private static void woundAt(LivingEntity le, Body b, int part) {
        Rig rig = b.rig;
        Rig.Snap snap = rig.snap(le);
        float[] f = snap != null ? snap.f : rig.fieldsNow();
        Quaternionf[] q = new Quaternionf[rig.n];
        Vector3f[] t = new Vector3f[rig.n];
        for (int i = 0; i < rig.n; i++) { q[i] = new Quaternionf(); t[i] = new Vector3f(); }
        rig.pose(f, q, t);
        LimbClient.wound(le, rig, b.s, part, q[part], t[part], b.hitP[0], b.hitP[1], b.hitP[2],
                new Vector3f(b.hitD[0], b.hitD[1], b.hitD[2]), b.power, b.flags);
    }

    /** The solid, non-shell part whose centre is nearest the point. */
    private static int nearest(Rig.Skel s, float[] p) {
        int best = -1;
        float bd = Float.MAX_VALUE;
        for (int i = 0; i < s.n; i++) {
            if (s.mass[i] <= 0 || s.kind[i] == 6 || s.kind[i] == 0) continue;
            float dx = s.com[i * 3] - p[0], dy = s.com[i * 3 + 1] - p[1], dz = s.com[i * 3 + 2] - p[2];
            float d = dx * dx + dy * dy + dz * dz;
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /**
     * A twitch on one joint that starts at startAge (in body ticks), rises over up ticks, holds
     * for hold and dies away over down. Kind 0 turns the joint by the axis-angle (x, y, z); kind
     * 1 bends its knee by x.
     */
    static void pulse(Body b, int kind, int joint, float x, float y, float z, float startAge, float up, float hold, float down) {
        if (joint < 0 || joint >= b.n) return;
        b.pulses.add(new float[] { kind, joint, x, y, z, startAge, Math.max(1e-3f, up), hold, Math.max(1e-3f, down) });
    }

    /** 0..1 smoothstep of a clamped input. */
    static float smooth(float x) {
        return PlayerAnim.smooth(x);
    }

    /** The furthest a knee bends: deep for two legs, shallower for four. */
    static float kneeMax(Body b) {
        return b.s != null && b.s.supports >= 4 ? 1.7f : 2.4f;
    }

    /**
     * Places every joint for the current pose: part j's rest point p lands at dq[j] p + dt[j] in
     * model space. A joint turns by its th about its pivot, inside its parent joint's frame;
     * parts that are not joints get null.
     */
    static void fk(Body b, Quaternionf[] dq, Vector3f[] dt) {
        Rig.Skel s = b.s;
        for (int i = 0; i < b.n; i++) if (!s.joint[i]) { dq[i] = null; dt[i] = null; }
        Vector3f v = new Vector3f();
        for (int j : s.jorder) {
            int o = j * 3;
            Quaternionf r = rot(b.th[o], b.th[o + 1], b.th[o + 2], new Quaternionf());
            Vector3f piv = new Vector3f(s.jm[o], s.jm[o + 1], s.jm[o + 2]);
            // Turning about the pivot: p -> r (p - piv) + piv, then the parent's placement.
            Vector3f off = new Vector3f(piv).sub(r.transform(v.set(piv)));
            if (dq[j] == null) dq[j] = new Quaternionf();
            if (dt[j] == null) dt[j] = new Vector3f();
            int p = s.jp[j];
            if (p >= 0 && dq[p] != null) {
                dq[j].set(dq[p]).mul(r);
                dt[j].set(dq[p].transform(off)).add(dt[p]);
            } else {
                dq[j].set(r);
                dt[j].set(off);
            }
        }
    }

    /** Joint i's turn by its th for the mob being drawn, about its pivot in its parent's frame; none without a body on this skeleton. */
    static Quaternionf turn(LivingEntity le, Rig.Skel s, int i) {
        Body b = BODIES.get(le.m_19879_());
        Quaternionf q = new Quaternionf();
        return b == null || b.s != s ? q : rot(b.th[i * 3], b.th[i * 3 + 1], b.th[i * 3 + 2], q);
    }

    private static Quaternionf rot(float x, float y, float z, Quaternionf out) {
        float a = (float) Math.sqrt(x * x + y * y + z * z);
        return a < 1e-7f ? out.identity() : out.rotationAxis(a, x / a, y / a, z / a);
    }

    /**
     * The corners of part i posed by (q, t), three floats each into out; q null leaves them at
     * rest. A kneed leg's corners below the knee swing back by its knee bend, and the two front
     * points of the knee are added. Returns how many points were written (8 or 10).
     */
    static int corners(Body b, int i, Quaternionf q, Vector3f t, float[] out) {
        Rig.Skel s = b.s;
        Vector3f p = new Vector3f();
        float ky = s.kneeY[i], bend = Float.isNaN(ky) ? 0 : b.kn[i];
        float kz = s.jm[i * 3 + 2];
        float cos = (float) Math.cos(bend), sin = (float) Math.sin(bend);
        int c = 0;
        for (int k = 0; k < 8; k++) {
            p.set(s.obox[i * 24 + k * 3], s.obox[i * 24 + k * 3 + 1], s.obox[i * 24 + k * 3 + 2]);
            if (bend != 0 && p.y > ky) {
                float dy = p.y - ky, dz = p.z - kz;
                p.y = ky + dy * cos - dz * sin;
                p.z = kz + dy * sin + dz * cos;
            }
            put(p, q, t, out, c++);
        }
        if (bend > 0.05f) {
            // The knee juts forward (toward -z) at the bend.
            float front = Math.min(s.box[i * 6 + 2], s.box[i * 6 + 5]);
            put(p.set(s.box[i * 6], ky, front), q, t, out, c++);
            put(p.set(s.box[i * 6 + 3], ky, front), q, t, out, c++);
        }
        return c;
    }

    private static void put(Vector3f p, Quaternionf q, Vector3f t, float[] out, int k) {
        if (q != null) q.transform(p).add(t);
        out[k * 3] = p.x; out[k * 3 + 1] = p.y; out[k * 3 + 2] = p.z;
    }

    /** Steps the pose one tick, then settles the limbs against the ground the body lies on. */
    static void touchNow(Body b) {
        if (b.s == null) return;
        step(b, true);
        touch(b);
    }

    /** A fresh corpse: the pose taken at once, with no wobble, and its limbs lifted out of the ground. */
    static void settle(Body b) {
        if (b.s == null) return;
        java.util.Arrays.fill(b.w, 0);
        java.util.Arrays.fill(b.wv, 0);
        step(b, false);
        for (int k = 0; k < 3; k++) {
            touch(b);
            pose(b);
        }
        System.arraycopy(b.kn, 0, b.kno, 0, b.n);
        b.calmO = b.calm;
    }

    /** Drops the body kept for this id. */
    static void forget(int id) {
        BODIES.remove(id);
    }

    /** A dying mob's body goes to its corpse, held by the corpse's puppet. */
    static void adopt(LivingEntity dying, LivingEntity body, Limp limp) {
        Body b = BODIES.get(dying.m_19879_());
        if (b == null || b.s == null) b = body(dying);
        rekey(dying.m_19879_(), body.m_19879_(), b);
        b.world = limp;
        b.down = true;
        b.limp = true;
        b.tone = 0;
    }

    /** Files a body under another id. */
    static void rekey(int fromId, int toId, Body b) {
        BODIES.remove(fromId);
        BODIES.put(toId, b);
    }

    // ---- the pose ------------------------------------------------------------------------------

    /**
     * One tick of the pose. Without a world the wobble springs back to rest. A limp or slack limb
     * sags toward gravity unless the body holds itself; the body's felt accelerations swing the
     * limbs, shakes spend into them, and give fades.
     */
    private static void step(Body b, boolean dynamic) {
        Rig.Skel s = b.s;
        b.age++;
        b.calmO = b.calm;
        System.arraycopy(b.kn, 0, b.kno, 0, b.n);
        Matrix4f mat = new Matrix4f();
        if (b.world != null) b.world.frame(mat, b.grav, b.extA);
        Quaternionf[] dq = new Quaternionf[b.n];
        Vector3f[] dt = new Vector3f[b.n];
        fk(b, dq, dt);
        float slack = b.limp ? 1f : 1f - b.tone;
        float stiff = 0.12f + 0.28f * b.tone;
        float damp = 0.3f + 0.45f * b.calm;
        Vector3f g = new Vector3f(b.grav[0], b.grav[1], b.grav[2]);
        if (g.lengthSquared() < 1e-6f) g.set(0, 1, 0);
        g.normalize();
        Vector3f a = new Vector3f(), gp = new Vector3f();
        for (int j : s.jorder) {
            int o = j * 3;
            b.wtg[o] = b.wtg[o + 1] = b.wtg[o + 2] = 0;
            if (j != s.core && b.world != null && !b.holds && !b.carried[j] && slack > 0.02f) {
                // Sag: turn the limb's axis toward gravity, seen from its parent.
                int p = s.jp[j];
                gp.set(g);
                if (p >= 0 && dq[p] != null) new Quaternionf(dq[p]).conjugate().transform(gp);
                a.set(s.com[o] - s.jm[o], s.com[o + 1] - s.jm[o + 1], s.com[o + 2] - s.jm[o + 2]);
                if (a.lengthSquared() > 1e-4f) {
                    rot(b.base[o], b.base[o + 1], b.base[o + 2], new Quaternionf()).transform(a.normalize());
                    Vector3f ax = new Vector3f(a).cross(gp);
                    float sn = ax.length();
                    float ang = (float) Math.atan2(sn, a.dot(gp));
                    if (sn > 1e-4f) {
                        ax.mul(Math.min(1.2f, ang * 0.8f * slack) / sn);
                        b.wtg[o] = ax.x; b.wtg[o + 1] = ax.y; b.wtg[o + 2] = ax.z;
                    }
                }
            }
            if (!dynamic) {
                b.w[o] = b.wtg[o]; b.w[o + 1] = b.wtg[o + 1]; b.w[o + 2] = b.wtg[o + 2];
                continue;
            }
            float lag = j == s.core ? 0.2f : 0.5f * (1f - 0.5f * b.tone);
            // The body's spin and the push of its acceleration make the limb trail behind.
            a.set(s.com[o] - s.jm[o], s.com[o + 1] - s.jm[o + 1], s.com[o + 2] - s.jm[o + 2]);
            Vector3f push = new Vector3f(b.extL[0], b.extL[1], b.extL[2]).negate();
            Vector3f lin = a.lengthSquared() > 1e-4f ? a.cross(push, new Vector3f()).div(Math.max(1f, a.lengthSquared())) : new Vector3f();
            float kick = s.kind[j] == 2 ? 1f : s.kind[j] == 3 ? -1f : 0.5f;
            for (int k = 0; k < 3; k++) {
                float acc = (b.wtg[o + k] - b.w[o + k]) * stiff - b.wv[o + k] * damp
                        - b.extA[k] * lag + lin.get(k) * 0.3f * lag;
                if (k == 0) acc += b.sqv * 0.3f * kick;
                b.wv[o + k] += acc;
                b.w[o + k] += b.wv[o + k];
            }
            float m = (float) Math.sqrt(b.w[o] * b.w[o] + b.w[o + 1] * b.w[o + 1] + b.w[o + 2] * b.w[o + 2]);
            if (m > 1.4f) for (int k = 0; k < 3; k++) { b.w[o + k] *= 1.4f / m; b.wv[o + k] *= 0.5f; }
        }
        b.sqv *= 0.6f;
        for (int i = 0; i < b.give.length; i++) b.give[i] *= 0.9f;
        pose(b);
    }

    /** th from base, wobble, give and the live twitches; knees ease toward their wanted bend. */
    private static void pose(Body b) {
        Rig.Skel s = b.s;
        for (int i = 0; i < b.th.length; i++) b.th[i] = b.base[i] + b.w[i] + b.give[i];
        float km = kneeMax(b);
        for (int j = 0; j < b.n; j++) {
            if (Float.isNaN(s.kneeY[j])) { b.kn[j] = 0; continue; }
            // A loaded leg gives at the knee, less so with tone.
            float want = b.knBase[j] + Math.min(0.6f, b.load[j] * 0.15f) * (1f - 0.5f * b.tone);
            b.kn[j] += (want - b.kn[j]) * 0.35f;
        }
        for (int k = b.pulses.size() - 1; k >= 0; k--) {
            float[] p = b.pulses.get(k);
            float u = b.age - p[5];
            float e = u < 0 ? 0 : u < p[6] ? u / p[6] : u < p[6] + p[7] ? 1 : 1 - (u - p[6] - p[7]) / p[8];
            if (e <= 0 && u > 0) { b.pulses.remove(k); continue; }
            int j = (int) p[1], o = j * 3;
            if (p[0] == 1) b.kn[j] += p[2] * e;
            else { b.th[o] += p[2] * e; b.th[o + 1] += p[3] * e; b.th[o + 2] += p[4] * e; }
        }
        for (int j = 0; j < b.n; j++) b.kn[j] = Math.max(0, Math.min(km, b.kn[j]));
    }

    /**
     * Each limb's corners are asked of the world; one in the ground turns its joint away by as
     * much as its lever allows, and what a joint cannot take shoves the whole body.
     */
    private static void touch(Body b) {
        Rig.Skel s = b.s;
        java.util.Arrays.fill(b.contact, 0);
        if (b.world == null) return;
        Matrix4f mat = new Matrix4f();
        float floor = b.world.frame(mat, b.grav, b.extA);
        Matrix4f inv = new Matrix4f(mat).invert();
        Quaternionf[] dq = new Quaternionf[b.n];
        Vector3f[] dt = new Vector3f[b.n];
        fk(b, dq, dt);
        float[] pts = new float[30];
        Vector3f p = new Vector3f(), piv = new Vector3f();
        float worst = 0;
        String worstAt = "";
        StringBuilder note = new StringBuilder();
        for (int j : s.jorder) {
            int c = corners(b, j, dq[j], dt[j], pts);
            float deep = -Float.MAX_VALUE;
            float[] nrm = null;
            Vector3f at = new Vector3f();
            for (int k = 0; k < c; k++) {
                mat.transformPosition(p.set(pts[k * 3], pts[k * 3 + 1], pts[k * 3 + 2]));
                float[] r = b.world.touch(p.x, p.y, p.z, floor);
                if (r != null && r[3] > deep) { deep = r[3]; nrm = r; at.set(p); }
            }
            if (nrm == null) continue;
            int o = j * 3;
            b.carried[j] = deep > -0.02f;
            if (b.carried[j]) {
                float d = Math.max(0, deep);
                b.contact[o] = nrm[0] * d; b.contact[o + 1] = nrm[1] * d; b.contact[o + 2] = nrm[2] * d;
            }
            if (deep <= 0.01f) continue;
            note.append(' ').append(s.names[j]).append(String.format(java.util.Locale.ROOT, " %.2f", deep));
            int pj = s.jp[j];
            piv.set(s.jm[o], s.jm[o + 1], s.jm[o + 2]);
            if (pj >= 0 && dq[pj] != null) dq[pj].transform(piv).add(dt[pj]);
            mat.transformPosition(piv);
            Vector3f lever = new Vector3f(at).sub(piv);
            float l2 = lever.lengthSquared();
            float left = deep;
            if (j != s.core && l2 > 1e-4f) {
                // The small turn that lifts the deepest point out along the surface normal.
                Vector3f om = lever.cross(nrm[0] * deep, nrm[1] * deep, nrm[2] * deep, new Vector3f()).div(l2);
                float ang = Math.min(0.35f, om.length());
                if (ang > 1e-5f) {
                    float len = om.length();
                    Vector3f ax = inv.transformDirection(new Vector3f(om)).normalize();
                    if (pj >= 0 && dq[pj] != null) new Quaternionf(dq[pj]).conjugate().transform(ax);
                    b.give[o] += ax.x * ang; b.give[o + 1] += ax.y * ang; b.give[o + 2] += ax.z * ang;
                    left = deep * (1f - ang / len);
                }
            }
            if (left > 0.01f) {
                b.world.shove(nrm[0], nrm[1], nrm[2], left);
                note.append(" shoved");
            }
            if (left > worst) { worst = left; worstAt = s.names[j]; }
        }
        residual = worst;
        residualAt = worstAt;
        dbgNote = note.toString();
    }
}
