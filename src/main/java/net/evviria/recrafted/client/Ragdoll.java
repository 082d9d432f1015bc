/*
 * Simulates a falling body as nine point masses under Verlet integration, where velocity is only
 * ever the difference between pos and prev. The constructor lays the particles out in a
 * caller-given body frame and seeds their velocities according to the Kind. tick() advances one
 * tick: it splits the motion into substeps, and each substep integrates gravity and fluid drag,
 * applies muscles while tone lasts, relaxes links, joint limits and World collisions, then applies
 * friction and records impacts. Between ticks the body is damped, speed-capped, loses tone and may
 * fall asleep, and pose() interpolates old→pos into render angles.
 */
package net.evviria.recrafted.client;

import java.util.Arrays;
import java.util.Random;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Ragdoll {

    /**
     * REST offsets and RAD are given in units of S, so multiplying by S turns them into world
     * distances; for example, head height 28 * S = 1.640625.
     */
    public static final double S = 0.9375 / 16.0;

    /**
     * Supplies the surroundings. collide() treats any push() result above 0 as contact and reads
     * the moved position and normal back. In substep(), fluid() code 1 makes the trunk float and
     * the limbs sink, code 2 gives heavy drag, and any other code means normal gravity.
     */
    public interface World {
        double push(double[] pos, double radius, double[] normalOut);

        int fluid(double x, double y, double z);
    }

    /**
     * Chooses the start velocities and the muscle pose in the constructor; LIMP is also the only
     * kind that leans forward later in tick().
     */
    public enum Kind {FRONT, BACK, LEFT, RIGHT, FALL, CRASH, LIMP}

    /**
     * Particle i occupies entries i*3..i*3+2 of pos, prev, old and cn. Several tests written as i
     * <= HEAD rely on the shoulders, hips and head being indices 0–4, ahead of the hands and feet.
     */
    public static final int RS = 0, LS = 1, RH = 2, LH = 3, HEAD = 4,
            RHAND = 5, LHAND = 6, RFOOT = 7, LFOOT = 8, N = 9;

    /**
     * Offsets as (right, up, fwd) from the feet point, in S units. Every fwd offset is 0, so the
     * body starts flat in its own right/up plane.
     */
    private static final double[][] REST = {
            {5, 22, 0}, {-5, 22, 0}, {1.9, 12, 0}, {-1.9, 12, 0}, {0, 28, 0},
            {5, 14, 0}, {-5, 14, 0}, {1.9, 2, 0}, {-1.9, 2, 0}
    };
    private static final double[] RAD = {
            S * 2, S * 2, S * 2, S * 2, S * 4, S * 2, S * 2, S * 2, S * 2
    };
    /**
     * Masses feed the inverse-mass weights in links() and share(), and the weighted mean in
     * comVel().
     */
    private static final double[] MASS = {2.5, 2.5, 3, 3, 1.6, 0.5, 0.5, 1, 1};
    /**
     * The trunk is a braced quad: top, bottom, two sides and two diagonals, which keeps it rigid.
     * The head is tied to both shoulders, and each hand and foot to its own shoulder or hip. Rest
     * lengths equal ARM, LEG and NECK; for example, shoulder to hand is 8 * S = 0.46875 = ARM, so
     * links and limb() agree.
     */
    private static final int[][] LINKS = {
            {RS, LS}, {RH, LH}, {RS, RH}, {LS, LH}, {RS, LH}, {LS, RH},
            {HEAD, RS}, {HEAD, LS}, {RHAND, RS}, {LHAND, LS}, {RFOOT, RH}, {LFOOT, LH}
    };

    public static final double MID_UP = 17.0;
    /**
     * Applied as g*h*h in every substep, so one whole tick adds exactly GRAVITY of downward
     * velocity.
     */
    private static final double GRAVITY = 0.08;

    // limb and neck lengths in blocks
    private static final double ARM = 0.75 * 0.625, LEG = 0.75 * 0.78125, NECK = 0.45 * 0.78125;

    public final Kind kind;

    /**
     * Rest length of each link, taken from the construction layout.
     */
    private final double[] len = new double[LINKS.length];
    private final double[] pos = new double[N * 3];
    /**
     * Position one step back, so pos - prev is the velocity. It is per tick between ticks and per
     * substep inside them.
     */
    private final double[] prev = new double[N * 3];
    /**
     * Positions at the start of the current tick; pose() interpolates from here to pos.
     */
    private final double[] old = new double[N * 3];
    /**
     * contact is rebuilt every substep; wasContact holds the previous substep's contacts for
     * links(), notInto(), footDown and the tip-over and sleep tests.
     */
    private final boolean[] contact = new boolean[N];
    private final boolean[] wasContact = new boolean[N];
    private final double[] cn = new double[N * 3];
    /**
     * Scratch buffers that collide() reuses for every push() call.
     */
    private final double[] tmp = new double[3];
    private final double[] nrm = new double[3];

    /**
     * tone scales muscle strength and trunk support, and drops by toneStep each tick. support
     * scales how much trunk weight standing feet carry; keepUp scales holdUp().
     */
    private float tone, toneStep;
    private float support, keepUp;
    private boolean loose, leaned;
    private int soakTicks;
    /**
     * Target limb angles in degrees, in limb()'s convention. A NaN legFlex switches leg muscles
     * off.
     */
    private double armFlex, armSpread, legFlex, legSpread;
    private int ticks, still;
    private boolean asleep;
    /**
     * Impacts recorded during the current tick, at most N entries; impacts is reset at the start
     * of every tick.
     */
    private final int[] impactAt = new int[N];
    private final double[] impactSpeed = new double[N];
    private int impacts;

    /**
     * right, up and fwd give the body frame and must have length 3. baseVel is a per-tick velocity
     * given to every particle. dir may be null, since add() then changes nothing. seed makes the
     * random choices repeatable.
     */
    public Ragdoll(double feetX, double baseY, double feetZ, double[] right, double[] up,
                   double[] fwd, double[] baseVel, Kind kind, double[] dir, double power, long seed) {
        this.kind = kind;
        for (int i = 0; i < N; i++)
            for (int k = 0; k < 3; k++) {
                double r = REST[i][0] * S, u = REST[i][1] * S, f = REST[i][2] * S;
                pos[i * 3 + k] = (k == 0 ? feetX : k == 1 ? baseY : feetZ)
                        + right[k] * r + up[k] * u + fwd[k] * f;
            }
        // Lengths are captured before place() re-seats any feet; place() keeps the hip-to-foot
        // distance at LEG, which equals the rest length, so the links stay satisfied.
        for (int l = 0; l < LINKS.length; l++) len[l] = dist(LINKS[l][0], LINKS[l][1]);
        double[] v = new double[N * 3];
        for (int i = 0; i < N; i++) for (int k = 0; k < 3; k++) v[i * 3 + k] = baseVel[k];

        Random rnd = new Random(seed);
        switch (kind) {
            // The shove sets velocity along dir. Tone reaches 0 after 11 ticks, and support lets
            // standing feet carry 55% of the trunk weight at full tone.
            case FRONT, BACK, LEFT, RIGHT -> {
                shove(v, dir, power, up);
                tone = 1f;
                toneStep = 1f / 11f;   // ~0.55 s of muscle
                support = 0.55f;
                if (kind == Kind.FRONT) {
                    armFlex = 80;     legFlex = 22;  armSpread = 25;  legSpread = 8;
                } else if (kind == Kind.BACK) {
                    armFlex = 72;     legFlex = -14;  armSpread = 12;  legSpread = 6;
                } else {                   // sideways
                    armFlex = 25;     legFlex = 6;   armSpread = 70;  legSpread = 18;
                }
            }
            case LIMP -> {
                // The knock uses fwd with its vertical part removed, so it stays horizontal.
                double[] hit = {fwd[0], 0, fwd[2]};
                normalize(hit);
                double s = 0.02 + rnd.nextDouble() * 0.01;   // weak knockback
                add(v, HEAD, hit, s * 1.4, up, 0);
                add(v, RS, hit, s, up, 0);
                add(v, LS, hit, s, up, 0);
                // Legs are re-seated 4° forward (right) or back (left) and tilted 8° outward.
                place(RH, RFOOT, LEG, 1, 4, 8, right, up, fwd);
                place(LH, LFOOT, LEG, -1, -4, 8, right, up, fwd);
                tone = 1f;
                toneStep = 1f / 16f;   // ~0.8 s of muscle
                support = 0.9f;
                keepUp = 0.6f;         // hold the stance early on as the body melts
                armFlex = 25;     armSpread = -10;   // hang loosely, slightly inward
                legFlex = Double.NaN;         // legs get no muscle pull
            }
            case FALL -> {
                // one leg ahead, the other behind, both spread
                boolean ahead = rnd.nextBoolean();
                // One leg goes 24° forward and the other 12° back, chosen at random, with both
                // tilted 22° outward.
                place(RH, RFOOT, LEG, 1, ahead ? 24 : -12, 22, right, up, fwd);
                place(LH, LFOOT, LEG, -1, ahead ? -12 : 24, 22, right, up, fwd);
                double a = rnd.nextDouble() * Math.PI * 2;   // tip in a random direction
                double[] tilt = {Math.cos(a), 0, Math.sin(a)};
                add(v, HEAD, tilt, 0.09, up, 0);
                add(v, RS, tilt, 0.06, up, 0);
                add(v, LS, tilt, 0.06, up, 0);
                loose = true;
            }
            case CRASH -> {                        // random twist and a small lift, growing with height
                double twist = (rnd.nextDouble() - 0.5) * 0.12;
                for (int i = 0; i < N; i++) {
                    // tw is 0 at the hips, 1 at the head and -0.625 at the feet. The head gets up
                    // to ±0.06 sideways and lifts 0.04, while the feet twist the opposite way and
                    // sink 0.025.
                    double tw = (REST[i][1] - 12) / 16.0;
                    for (int k = 0; k < 3; k++)
                        v[i * 3 + k] += right[k] * tw * twist
                                + up[k] * tw * 0.04;
                }
            }
            default -> {
            }
        }
        // Velocity is stored implicitly: prev = pos - v.
        for (int i = 0; i < N * 3; i++) prev[i] = pos[i] - v[i];
        // Makes old equal pos, so a pose() before the first tick shows the start layout.
        System.arraycopy(pos, 0, old, 0, N * 3);
    }

    /**
     * Trips the body: head and hands move with dir and get a small upward lift, the hips follow
     * weakly, and the feet move against dir.
     */
    private void shove(double[] v, double[] dir, double m, double[] up) {
        add(v, HEAD, dir, m * 1.3, up, 0.02);
        add(v, RS, dir, m, up, 0);
        add(v, LS, dir, m, up, 0);
        add(v, RH, dir, m * 0.3, up, 0);
        add(v, LH, dir, m * 0.3, up, 0);
        add(v, RHAND, dir, m * 0.7, up, 0.03);
        add(v, LHAND, dir, m * 0.7, up, 0.03);
        add(v, RFOOT, dir, -m * 0.2, up, 0);   // feet go the other way (trip)
        add(v, LFOOT, dir, -m * 0.2, up, 0);
    }

    // seat a limb under a joint at the given angles (degrees), in the trunk's frame
    private void place(int pivot, int end, double length, double side,
                       double angleDegFwd, double angleDegOut,
                       double[] right, double[] up, double[] fwd) {
        // Builds the same direction as limb(): with f = 0 and s = 0 the limb hangs straight down,
        // f swings it toward fwd, and s tilts it outward by side. The end is placed at pivot + dir
        // * length.
        double f = Math.toRadians(angleDegFwd), s = Math.toRadians(angleDegOut);
        for (int k = 0; k < 3; k++) {
            double dir = right[k] * side * Math.sin(s)
                    + Math.cos(s) * (-up[k] * Math.cos(f) + fwd[k] * Math.sin(f));
            pos[end * 3 + k] = pos[pivot * 3 + k] + dir * length;
        }
    }

    private static void add(double[] v, int i, double[] dir, double m, double[] up, double lift) {
        // A null dir skips the lift as well as the push.
        if (dir == null) return;
        for (int k = 0; k < 3; k++) v[i * 3 + k] += dir[k] * m + up[k] * lift;
    }

    // ─── Per-tick integration ─────────────────────────────────────────────

    public void tick(World w) {
        // old is refreshed even when asleep, so pose() stays still; impacts is cleared so only
        // this tick's impacts are reported.
        System.arraycopy(pos, 0, old, 0, N * 3);
        impacts = 0;
        if (asleep) return;

        double maxV = 0;
        for (int i = 0; i < N; i++) {
            // maxV is the largest per-tick displacement of any particle and sets the substep
            // count.
            double dx = pos[i * 3] - prev[i * 3], dy = pos[i * 3 + 1] - prev[i * 3 + 1],
                    dz = pos[i * 3 + 2] - prev[i * 3 + 2];
            maxV = Math.max(maxV, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        double[] com0 = comVel();
        // substep so the fastest particle moves under ~0.12 blocks a substep
        // (between 4 and 20 substeps)
        int sub = (int) Math.max(4, Math.min(20, Math.ceil(maxV / 0.12)));
        double h = 1.0 / sub;
        // Scales each velocity by h so the substeps work in per-substep units; the loop after the
        // substeps divides by h to get back to per-tick velocity.
        for (int i = 0; i < N * 3; i++)
            prev[i] = pos[i] - (pos[i] - prev[i]) * h;        // displacement → per-substep velocity

        for (int s = 0; s < sub; s++) substep(w, h);

        for (int i = 0; i < N * 3; i++) prev[i] = pos[i] - (pos[i] - prev[i]) / h;

        // remove horizontal speed gained beyond the start (at least 0.12) and upward speed beyond the start plus 0.08
        double[] com1 = comVel();
        // For example, with a start speed of 0.05 and an end speed of 0.2, hMax is 0.12 and k is
        // 0.4, so removing 0.4 of com1 leaves exactly 0.12.
        double h0 = Math.hypot(com0[0], com0[2]), h1 = Math.hypot(com1[0], com1[2]);
        double hMax = Math.max(h0, 0.12);
        double ex = 0, ez = 0;
        if (h1 > hMax) {
            double k = 1.0 - hMax / h1;
            ex = com1[0] * k;
            ez = com1[2] * k;
        }
        // Upward speed may exceed the start by at most one GRAVITY step, so collision pushes
        // cannot launch the body.
        double upMax = Math.max(com0[1], 0.0) + GRAVITY;
        double ey = com1[1] > upMax ? (com1[1] - upMax) : 0;
        // hard impacts damp all velocity, then a softer damping for a few ticks
        boolean hard = false;
        for (int i = 0; i < impacts; i++) hard |= impactSpeed[i] > 0.6;
        // A hard impact multiplies velocity by 0.45 on that tick; the next five ticks each
        // multiply it by 0.7.
        double soak = hard ? 0.45 : soakTicks > 0 ? 0.7 : 1.0;
        soakTicks = hard ? 5 : Math.max(0, soakTicks - 1);
        // The same ex/ey/ez is removed from every particle, so only the centre-of-mass motion
        // changes and the body's relative motion is kept.
        for (int i = 0; i < N; i++) {
            double vx = pos[i * 3] - prev[i * 3] - ex, vy = pos[i * 3 + 1] - prev[i * 3 + 1] - ey,
                    vz = pos[i * 3 + 2] - prev[i * 3 + 2] - ez;
            prev[i * 3] = pos[i * 3] - vx * soak;
            prev[i * 3 + 1] = pos[i * 3 + 1] - vy * soak;
            prev[i * 3 + 2] = pos[i * 3 + 2] - vz * soak;
        }

        // speed limit per particle; non-finite speeds are zeroed
        final double MAX_CM = 3.0;
        for (int i = 0; i < N; i++) {
            double vx = pos[i * 3] - prev[i * 3], vy = pos[i * 3 + 1] - prev[i * 3 + 1],
                    vz = pos[i * 3 + 2] - prev[i * 3 + 2];
            double sp = Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (sp > MAX_CM || !Double.isFinite(sp)) {
                // A non-finite speed gives k = 0, which sets prev to pos and zeroes the velocity.
                double k = Double.isFinite(sp) ? MAX_CM / sp : 0;
                prev[i * 3] = pos[i * 3] - vx * k;
                prev[i * 3 + 1] = pos[i * 3 + 1] - vy * k;
                prev[i * 3 + 2] = pos[i * 3 + 2] - vz * k;
            }
        }

        // resting upside down on head or shoulders: tip the hips and feet over
        if (wasContact[HEAD] || wasContact[RS] || wasContact[LS]) {
            // Vector from the shoulder midpoint to the hip midpoint.
            double hx = (pos[RH*3+0]+pos[LH*3+0])*0.5 - (pos[RS*3+0]+pos[LS*3+0])*0.5;
            double hy = (pos[RH*3+1]+pos[LH*3+1])*0.5 - (pos[RS*3+1]+pos[LS*3+1])*0.5;
            double hz = (pos[RH*3+2]+pos[LH*3+2])*0.5 - (pos[RS*3+2]+pos[LS*3+2])*0.5;
            double len = Math.sqrt(hx*hx + hy*hy + hz*hz);
            // hy > 0.6 * len means the hips sit more than about 37° above the shoulders.
            if (len > 1e-6 && hy > len * 0.6) {         // hips clearly above the shoulders
                double ll = Math.hypot(hx, hz);
                if (ll < len * 0.05) {                   // almost vertical:
                    // frame() writes the shared fr/fu/ff; only ff is used here.
                    frame(pos, fr, fu, ff);              // tip the way the body faces instead
                    hx = ff[0]; hz = ff[2]; ll = Math.hypot(hx, hz);
                }
                if (ll > 1e-6) {
                    // Lowering prev adds 0.03 per tick of horizontal velocity to the hips and
                    // feet, in the direction the hips already lean, so the body rolls over.
                    for (int f : new int[] {RH, LH, RFOOT, LFOOT}) {
                        prev[f * 3]     -= hx / ll * 0.03;
                        prev[f * 3 + 2] -= hz / ll * 0.03;
                    }
                }
            }
        }

        // tone fades every tick
        tone = Math.max(0, tone - toneStep);

        // Runs once. It shoves forward along the body's flattened fwd with strength 0.15, gives
        // muscles the BACK pose at tone 0.6, which fades in 7 ticks, and sets leaned, which turns
        // off trunk support and holdUp().
        if (kind == Kind.LIMP && !leaned && tone < 0.5f) {     // limp: once tone is below half, lean forward
            leaned = true;
            double[] r = new double[3], u = new double[3], f = new double[3];
            frame(pos, r, u, f);
            double[] lean = {f[0], 0, f[2]};
            normalize(lean);
            double[] v = new double[N * 3];
            shove(v, lean, 0.15, u);
            // Subtracting from prev adds v as velocity.
            for (int i = 0; i < N * 3; i++) prev[i] -= v[i];
            tone = 0.6f;
            toneStep = 1f / 11f;
            armFlex = 72;     armSpread = 12;
            legFlex = -14;   legSpread = 6;
        }

        ticks++;
        double moved = 0;
        // Largest change of any single coordinate over this tick.
        for (int i = 0; i < N * 3; i++) moved = Math.max(moved, Math.abs(pos[i] - old[i]));
        boolean lying = wasContact[RS] || wasContact[LS]
                || wasContact[RH] || wasContact[LH] || wasContact[HEAD];
        // Counts consecutive quiet ticks while tone is gone and the trunk or head touches
        // something; any larger movement resets the count to 0.
        still = tone <= 0f && lying && moved < 0.02 ? still + 1 : 0;
        // Setting prev to pos zeroes all velocity; later ticks return early until nudge() wakes
        // the body. Once ticks is past 1200, the next tick sends it back to sleep.
        if (still >= 12 || ticks > 1200) {
            asleep = true;
            System.arraycopy(pos, 0, prev, 0, N * 3);
        }
    }

    private void substep(World w, double h) {
        // Uses contacts from the previous substep, since contact is rebuilt below.
        boolean footDown = wasContact[RFOOT] || wasContact[LFOOT];
        for (int i = 0; i < N; i++) {            // verlet + water
            int f = w.fluid(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]);
            // verlet drag: <1 slows the inertia while preserving direction
            double damp = Math.pow(f == 1 ? 0.80 : f == 2 ? 0.50 : 0.98, h);
            double g = f == 1 ? (i <= HEAD ? -0.012 : 0.020)   // trunk floats, hands and feet sink
                    : f == 2 ? 0.020 : GRAVITY;
            // feet on the ground carry part of the trunk's weight while tone lasts
            if (i <= HEAD && footDown && tone > 0f && !leaned)
                g -= GRAVITY * support * tone;
            for (int k = 0; k < 3; k++) {
                int j = i * 3 + k;
                double vel = (pos[j] - prev[j]) * damp;
                prev[j] = pos[j];
                // Velocity is per substep here, so acceleration scales with h²; summed over 1/h
                // substeps and rescaled by 1/h it adds g per tick.
                pos[j] += vel - (k == 1 ? g * h * h : 0);
            }
        }

        if (tone > 0) {
            muscles(h);           // muscles pull toward the pose
            if (keepUp > 0 && footDown && !leaned)
                holdUp(1.0 - Math.pow(1.0 - 0.35 * tone * keepUp, h));   // keep the shoulders above the hips
        }

        // velocity before constraints, for impact speeds
        double[] vin = new double[N * 3];
        // Velocity before constraints is kept, because collisions would erase the approach speed
        // that impacts need.
        for (int i = 0; i < N * 3; i++) vin[i] = pos[i] - prev[i];

        Arrays.fill(contact, false);
        // Six relaxation rounds, each running the links twice, then joint limits, then collisions,
        // so the last word is always the collision.
        for (int it = 0; it < 6; it++) {
            for (int c = 0; c < 2; c++) links();
            limits();
            collide(w);
        }

        // loose feet stop slipping once a leg spreads past 30°
        boolean wide = false;
        // Only FALL sets loose; frame() must run here because spread() reads fr.
        if (loose) {
            frame(pos, fr, fu, ff);
            wide = spread(RH, RFOOT, 1) > 30 || spread(LH, LFOOT, -1) > 30;
        }

        for (int i = 0; i < N; i++) {    // friction and impact detection
            if (!contact[i]) continue;
            double nx = cn[i * 3], ny = cn[i * 3 + 1], nz = cn[i * 3 + 2];
            double vx = pos[i * 3] - prev[i * 3], vy = pos[i * 3 + 1] - prev[i * 3 + 1],
                    vz = pos[i * 3 + 2] - prev[i * 3 + 2];
            double vn = vx * nx + vy * ny + vz * nz;
            double tx = vx - vn * nx, ty = vy - vn * ny, tz = vz - vn * nz;
            boolean planted = (i == RFOOT || i == LFOOT) && tone > 0;
            // loose feet slide while tone remains or early on
            boolean feet = i == RFOOT || i == LFOOT;
            // Loose feet slide only while the legs are narrower than 30° and either tone remains
            // or fewer than 10 ticks have passed.
            boolean slip = loose && feet && !wide && (tone > 0 || ticks < 10);
            double slipMu = 0.30;
            // mu is the fraction of tangential velocity removed per substep. Base values are 0.30
            // for slipping feet, 0.95 for planted feet, 0.55 for trunk and head and 0.45 for
            // hands; for example, with h = 0.5, 0.95 becomes 1 - 0.05^0.5 ≈ 0.78.
            double mu = 1 - Math.pow(1 - (slip ? slipMu : planted ? 0.95 : i <= HEAD ? 0.55 : 0.45), h);
            // Velocity into the surface is dropped entirely; only 15% of motion away from it is
            // kept.
            double keepN = Math.max(0, vn) * 0.15;     // keep a little bounce
            prev[i * 3] = pos[i * 3] - (tx * (1 - mu) + nx * keepN);
            prev[i * 3 + 1] = pos[i * 3 + 1] - (ty * (1 - mu) + ny * keepN);
            prev[i * 3 + 2] = pos[i * 3 + 2] - (tz * (1 - mu) + nz * keepN);

            if (!wasContact[i]) {        // new contact ⇒ impact velocity in the surface normal
                // Only the first substep of a contact counts as an impact. Dividing by h converts
                // the speed back to per tick, and the impacts < N cap keeps the fixed arrays from
                // overflowing.
                double into = -(vin[i * 3] * nx + vin[i * 3 + 1] * ny + vin[i * 3 + 2] * nz) / h;
                if (into > 0.12 && impacts < N) {
                    impactAt[impacts] = i;
                    impactSpeed[impacts] = into;
                    impacts++;
                }
            }
        }
        // These contacts become the previous-substep contacts for the next substep and for tick().
        System.arraycopy(contact, 0, wasContact, 0, N);
    }

    /**
     * Mass-weighted mean of pos - prev, in whatever units prev currently holds; tick() calls it
     * only while velocities are per tick.
     */
    private double[] comVel() {
        double[] v = new double[3];
        double m = 0;
        for (int i = 0; i < N; i++) {
            for (int k = 0; k < 3; k++) v[k] += (pos[i * 3 + k] - prev[i * 3 + k]) * MASS[i];
            m += MASS[i];
        }
        v[0] /= m;
        v[1] /= m;
        v[2] /= m;
        return v;
    }

    // ─── Relaxation ───────────────────────────────────────────────────────

    private void links() {
        // Position-based distance constraint weighted by inverse mass. A particle touching
        // something counts as 0.3 of its weight, which makes it harder to drag off a surface.
        for (int l = 0; l < LINKS.length; l++) {
            int a = LINKS[l][0], b = LINKS[l][1];
            double dx = pos[b * 3] - pos[a * 3], dy = pos[b * 3 + 1] - pos[a * 3 + 1],
                    dz = pos[b * 3 + 2] - pos[a * 3 + 2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Coincident particles give no direction, so the link is skipped to avoid dividing by
            // zero.
            if (d < 1e-9) continue;
            double wa = (contact[a] || wasContact[a] ? 0.3 : 1.0) / MASS[a];
            double wb = (contact[b] || wasContact[b] ? 0.3 : 1.0) / MASS[b];
            // For example, equal masses, no contact, d = 0.6 and len 0.5: each end moves 0.05
            // toward the other.
            double diff = (d - len[l]) / d / (wa + wb);
            pos[a * 3] += dx * diff * wa;
            pos[a * 3 + 1] += dy * diff * wa;
            pos[a * 3 + 2] += dz * diff * wa;
            pos[b * 3] -= dx * diff * wb;
            pos[b * 3 + 1] -= dy * diff * wb;
            pos[b * 3 + 2] -= dz * diff * wb;
        }
    }

    /**
     * Only pos moves here; friction in substep() later uses the stored normal cn to reshape the
     * velocity.
     */
    private void collide(World w) {
        double[] p = tmp;
        for (int i = 0; i < N; i++) {
            p[0] = pos[i * 3];
            p[1] = pos[i * 3 + 1];
            p[2] = pos[i * 3 + 2];
            double pushed = w.push(p, RAD[i], nrm);
            if (pushed > 0) {
                pos[i * 3] = p[0];
                pos[i * 3 + 1] = p[1];
                pos[i * 3 + 2] = p[2];
                contact[i] = true;
                cn[i * 3] = nrm[0];
                cn[i * 3 + 1] = nrm[1];
                cn[i * 3 + 2] = nrm[2];
            }
        }
    }

    // ─── Body frame, derived from the particles ───────────────────────────

    private final double[] fr = new double[3], fu = new double[3], ff = new double[3];

    /**
     * Builds an orthonormal frame from the trunk alone. right is the right side minus the left
     * side, up is the shoulders minus the hips with its right component removed, and fwd = up ×
     * right. Several callers share fr/fu/ff, so each of them refreshes it first.
     */
    private void frame(double[] q, double[] right, double[] up, double[] fwd) {
        for (int k = 0; k < 3; k++) {
            right[k] = q[RS * 3 + k] + q[RH * 3 + k] - q[LS * 3 + k] - q[LH * 3 + k];
            up[k] = q[RS * 3 + k] + q[LS * 3 + k] - q[RH * 3 + k] - q[LH * 3 + k];
        }
        normalize(right);
        double d = dot(right, up);
        for (int k = 0; k < 3; k++) up[k] -= right[k] * d;
        normalize(up);
        cross(up, right, fwd);   // fwd = up × right
    }

    /**
     * Hard joint ranges in degrees for flex and spread. A NaN pull tells limb() to clamp rather
     * than pull, and the neck is limited separately.
     */
    private void limits() {
        frame(pos, fr, fu, ff);
        limb(RS, RHAND, ARM, 1, -60, 180, -25, 90, Double.NaN, 0, 0);
        limb(LS, LHAND, ARM, -1, -60, 180, -25, 90, Double.NaN, 0, 0);
        limb(RH, RFOOT, LEG, 1, -25, 115, -12, 55, Double.NaN, 0, 0);
        limb(LH, LFOOT, LEG, -1, -25, 115, -12, 55, Double.NaN, 0, 0);
        neck();
    }

    // muscles pull the limbs toward the wanted pose, scaled by tone
    private void muscles(double h) {
        frame(pos, fr, fu, ff);
        // For example, tone 1 moves a limb 45% of the way to its target per tick, spread over the
        // substeps; legs use 0.6 of that pull.
        double k = 1.0 - Math.pow(1.0 - 0.45 * tone, h);
        limb(RS, RHAND, ARM, 1, -180, 180, -90, 90, k, armFlex, armSpread);
        limb(LS, LHAND, ARM, -1, -180, 180, -90, 90, k, armFlex, armSpread);
        if (!Double.isNaN(legFlex)) {
            limb(RH, RFOOT, LEG, 1, -180, 180, -90, 90, k * 0.6, legFlex, legSpread);
            limb(LH, LFOOT, LEG, -1, -180, 180, -90, 90, k * 0.6, legFlex, legSpread);
        }
    }

    /**
     * Outward tilt of a limb in degrees, where side = -1 mirrors the left limbs. Reads fr, so
     * frame() must have run first.
     */
    private double spread(int pivot, int end, double side) {
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) d[k] = pos[end * 3 + k] - pos[pivot * 3 + k];
        normalize(d);
        return Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dot(d, fr) * side))));
    }

    // pull shoulders and head toward a point straight above the hips, at trunk length
    private void holdUp(double k) {
        // Target shoulder midpoint is the hip midpoint plus the current trunk length straight up.
        // Shoulders and head all shift by the same fraction k of the gap.
        double[] hip = new double[3], sh = new double[3];
        double len = 0;
        for (int c = 0; c < 3; c++) {
            hip[c] = (pos[RH * 3 + c] + pos[LH * 3 + c]) * 0.5;
            sh[c] = (pos[RS * 3 + c] + pos[LS * 3 + c]) * 0.5;
            len += (sh[c] - hip[c]) * (sh[c] - hip[c]);
        }
        len = Math.sqrt(len);
        for (int c = 0; c < 3; c++) {
            double d = ((c == 1 ? hip[c] + len : hip[c]) - sh[c]) * k;
            pos[RS * 3 + c] += d;
            pos[LS * 3 + c] += d;
            pos[HEAD * 3 + c] += d;
        }
    }

    private void limb(int pivot, int end, double length, double side,
                      double flexMin, double flexMax, double spreadMin, double spreadMax,
                      double pull, double wantFlex, double wantSpread) {
        // Precondition: fr/fu/ff describe the current trunk.
        double dx = pos[end * 3] - pos[pivot * 3], dy = pos[end * 3 + 1] - pos[pivot * 3 + 1],
                dz = pos[end * 3 + 2] - pos[pivot * 3 + 2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-9) return;
        dx /= d;
        dy /= d;
        dz /= d;
        // down, fw and out are the limb direction along -up, fwd and the outward right axis. Flex
        // is 0 when hanging straight down and positive toward fwd, and spread lies in ±90° because
        // it comes from asin.
        double down = -(dx * fu[0] + dy * fu[1] + dz * fu[2]);
        double fw = dx * ff[0] + dy * ff[1] + dz * ff[2];
        double out = (dx * fr[0] + dy * fr[1] + dz * fr[2]) * side;
        double spread = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, out))));
        double flex = Math.toDegrees(Math.atan2(fw, down));

        double f2, s2;
        if (!Double.isNaN(pull)) {           // muscle: pull partway to the posture
            // wrap() makes the flex pull take the shorter way round; spread needs no wrap because
            // it never leaves ±90°.
            f2 = flex + wrap(wantFlex - flex) * pull;
            s2 = spread + (wantSpread - spread) * pull;
        } else {                    // joint limit: clamp back into the allowed range
            // For example, flex -100 with range -60..180 is 40° from -60 and 80° from 180 after
            // wrapping, so it clamps to -60.
            f2 = clampAngle(flex, flexMin, flexMax);
            s2 = Math.max(spreadMin, Math.min(spreadMax, spread));
            if (f2 == flex && s2 == spread) return;
        }
        double fRad = Math.toRadians(f2), sRad = Math.toRadians(s2);
        double cs = Math.cos(sRad), ss = Math.sin(sRad);
        double[] move = new double[3];
        for (int k = 0; k < 3; k++) {
            double dir = fr[k] * side * ss + cs * (-fu[k] * Math.cos(fRad) + ff[k] * Math.sin(fRad));
            // The target point is pivot + dir * length, so the move also restores the limb length
            // to ARM or LEG.
            move[k] = pos[pivot * 3 + k] + dir * length - pos[end * 3 + k];
        }
        boolean stop = Double.isNaN(pull);
        // Only corrections under 25° in total are kept off contact surfaces. The pivot uses sign
        // -1 because share() moves it the opposite way.
        if (stop && Math.abs(f2 - flex) + Math.abs(s2 - spread) < 25) {
            // small corrections: don't push into surfaces in contact
            notInto(end, move, 1);
            notInto(pivot, move, -1);
        }
        share(end, pivot, move, stop);
    }

    /**
     * Zeros part of a move that heads into a held surface, per contact normal.
     */
    private void notInto(int i, double[] move, double sign) {
        // mn < 0 means the move heads into that particle's surface, and that normal component is
        // removed.
        if (!contact[i] && !wasContact[i]) return;
        double mn = (move[0] * cn[i * 3] + move[1] * cn[i * 3 + 1] + move[2] * cn[i * 3 + 2]) * sign;
        if (mn < 0)
            for (int k = 0; k < 3; k++)
                move[k] -= mn * cn[i * 3 + k] * sign;
    }


    private void share(int end, int pivot, double[] move, boolean stop) {
        // The pivot's weight is divided by 4 more, so the end moves most; for example, a hand of
        // mass 0.5 on a shoulder of mass 2.5 takes about 95% of the move.
        double we = 1.0 / MASS[end], wp = 1.0 / (MASS[pivot] * 4);
        double fe = we / (we + wp), fp = wp / (we + wp);
        double ml = Math.sqrt(dot(move, move));
        for (int k = 0; k < 3; k++) {
            pos[end * 3 + k] += move[k] * fe;
            pos[pivot * 3 + k] -= move[k] * fp;
            // For hard limits prev shifts too, so the correction adds no velocity.
            if (stop) {
                prev[end * 3 + k] += move[k] * fe;
                prev[pivot * 3 + k] -= move[k] * fp;
            }
        }
        if (stop && ml > 1e-9) {          // hard limit: cancel velocity against the correction
            stopAlong(end, move[0] / ml, move[1] / ml, move[2] / ml);
            stopAlong(pivot, -move[0] / ml, -move[1] / ml, -move[2] / ml);
        }
    }

    /**
     * Removes only the part of the velocity that points against n, leaving motion along the
     * correction untouched.
     */
    private void stopAlong(int i, double nx, double ny, double nz) {
        double vx = pos[i * 3] - prev[i * 3], vy = pos[i * 3 + 1] - prev[i * 3 + 1],
                vz = pos[i * 3 + 2] - prev[i * 3 + 2];
        double vn = vx * nx + vy * ny + vz * nz;
        if (vn < 0) {
            prev[i * 3] += vn * nx;
            prev[i * 3 + 1] += vn * ny;
            prev[i * 3 + 2] += vn * nz;
        }
    }

    private void neck() {
        double[] n = new double[3], h = new double[3];
        for (int k = 0; k < 3; k++) {
            n[k] = (pos[RS * 3 + k] + pos[LS * 3 + k]) * 0.5;
            h[k] = pos[HEAD * 3 + k] - n[k];
        }
        normalize(h);
        // tilt is 0 for a head straight above the neck point and positive toward fwd. It is
        // clamped to -45..55 and the sideways angle to ±30.
        double tilt = Math.toDegrees(Math.atan2(dot(h, ff), dot(h, fu)));   // fwd-back / up-down
        double side = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dot(h, fr)))));
        double t2 = Math.max(-45, Math.min(55, tilt)), s2 = Math.max(-30, Math.min(30, side));
        if (t2 == tilt && s2 == side) return;
        double tr = Math.toRadians(t2), sr = Math.toRadians(s2);
        double[] move = new double[3];
        for (int k = 0; k < 3; k++) {
            double dir = fr[k] * Math.sin(sr) + Math.cos(sr) * (fu[k] * Math.cos(tr) + ff[k] * Math.sin(tr));
            // The target keeps the head at NECK from the shoulder midpoint, so length is restored
            // as well.
            move[k] = n[k] + dir * NECK - pos[HEAD * 3 + k];
        }
        if (Math.abs(t2 - tilt) + Math.abs(s2 - side) < 25) notInto(HEAD, move, 1);
        // Half of the move is shared with each shoulder, so both sides of the trunk absorb it.
        double[] half = {move[0] * 0.5, move[1] * 0.5, move[2] * 0.5};
        share(HEAD, RS, half, true);
        share(HEAD, LS, half, true);
    }

    // ─── Angle math ───────────────────────────────────────────────────────

    /**
     * clamp an angle to a range, picking the nearest edge of the 360° wrap
     */
    static double clampAngle(double a, double min, double max) {
        if (a >= min && a <= max) return a;
        // An out-of-range angle snaps to whichever edge is nearer after wrapping; for example, 200
        // with range -60..180 gives 180.
        return Math.abs(wrap(a - min)) <= Math.abs(wrap(a - max)) ? min : max;
    }

    private static double wrap(double a) {
        // Java's % keeps the sign of a, so -370 becomes -10; the result lies in -180..180.
        a %= 360;
        if (a > 180) a -= 360;
        else if (a < -180) a += 360;
        return a;
    }

    /**
     * Output of pose(). cx/cy/cz is the mean of the shoulders and hips, and the angles are ZYX
     * Euler angles in radians, ordered X, Y, Z. turn carries rotation state, so reusing one Pose
     * across frames keeps rotations continuous; a new Pose starts from fresh rotations.
     */
    public static final class Pose {
        public double cx, cy, cz;
        public final double[] right = new double[3], up = new double[3], fwd = new double[3];
        public float headX, headZ, rArmX, rArmZ, lArmX, lArmZ, rLegX, rLegZ, lLegX, lLegZ;
        public float headY, rArmY, lArmY, rLegY, lLegY;
        // per-part rotations carried between frames: head, right arm, left arm, right leg, left leg
        final Quaternionf[] turn = new Quaternionf[5];
    }

    public Pose pose(float pt, Pose out) {
        double[] q = new double[N * 3];
        // pt blends from the start of the tick (0) to the current state (1).
        for (int i = 0; i < N * 3; i++) q[i] = old[i] + (pos[i] - old[i]) * pt;
        frame(q, out.right, out.up, out.fwd);
        // Entries 0–11 are the shoulders and hips, RS, LS, RH and LH.
        out.cx = (q[0] + q[3] + q[6] + q[9]) * 0.25;
        out.cy = (q[1] + q[4] + q[7] + q[10]) * 0.25;
        out.cz = (q[2] + q[5] + q[8] + q[11]) * 0.25;

        float[] a = new float[3];
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) d[k] = q[RHAND * 3 + k] - q[RS * 3 + k];
        orient(out, 1, d, 1f, a);
        out.rArmX = a[0];
        out.rArmY = a[1];
        out.rArmZ = a[2];
        for (int k = 0; k < 3; k++) d[k] = q[LHAND * 3 + k] - q[LS * 3 + k];
        orient(out, 2, d, 1f, a);
        out.lArmX = a[0];
        out.lArmY = a[1];
        out.lArmZ = a[2];
        for (int k = 0; k < 3; k++) d[k] = q[RFOOT * 3 + k] - q[RH * 3 + k];
        orient(out, 3, d, 1f, a);
        out.rLegX = a[0];
        out.rLegY = a[1];
        out.rLegZ = a[2];
        for (int k = 0; k < 3; k++) d[k] = q[LFOOT * 3 + k] - q[LH * 3 + k];
        orient(out, 4, d, 1f, a);
        out.lLegX = a[0];
        out.lLegY = a[1];
        out.lLegZ = a[2];
        for (int k = 0; k < 3; k++) d[k] = q[HEAD * 3 + k] - (q[RS * 3 + k] + q[LS * 3 + k]) * 0.5;
        // The head uses sign -1 because its rest direction points up from the neck, whereas limbs
        // hang down.
        orient(out, 0, d, -1f, a);
        out.headX = a[0];
        out.headY = a[1];
        out.headZ = a[2];
        return out;
    }

    // turn the part to aim along dir, continuing from the last frame's rotation;
    // unless nearly reversed, 85% of the twist about the part's own axis is kept
    private static void orient(Pose f, int slot, double[] dir, float sign, float[] out) {
        double[] dn = dir.clone();
        normalize(dn);
        // The direction is expressed in the body frame and negated, so a limb hanging straight
        // down maps to (0, 1, 0), which is its rest, and yields zero angles.
        Vector3f m = new Vector3f((float) -dot(dn, f.right), (float) -dot(dn, f.up), (float) -dot(dn, f.fwd));
        // A zero-length direction falls back to the rest direction.
        if (m.lengthSquared() < 1e-8f) m.set(0, sign, 0);
        m.normalize();
        Vector3f rest = new Vector3f(0, sign, 0);
        Quaternionf t = f.turn[slot];
        if (t == null) {
            t = f.turn[slot] = new Quaternionf().rotationTo(rest, m);
        } else {
            Vector3f was = t.transform(new Vector3f(rest));
            // Premultiplying by the smallest rotation from the last aim to the new one keeps the
            // twist continuous between frames instead of rebuilding it.
            t.premul(new Quaternionf().rotationTo(was, m));     // integrate, no Y snap
        }
        // When the aim is not close to reversed, the twist about the rest axis is split out and
        // kept at 85%, so any built-up twist shrinks by 15% per call.
        if (rest.dot(m) > -0.7f) {
            Quaternionf swing = new Quaternionf().rotationTo(rest, m);
            Quaternionf twist = new Quaternionf(swing).conjugate().mul(t);
            float along = twist.y * sign;                    // component on the limb axis
            float phi = 2f * (float) Math.atan2(along, twist.w);
            t.set(swing).mul(new Quaternionf().rotationAxis(phi * 0.85f, rest.x, rest.y, rest.z));
        }
        t.normalize();
        Vector3f e = t.getEulerAnglesZYX(new Vector3f());
        out[0] = e.x;
        out[1] = e.y;
        out[2] = e.z;
    }

    /**
     * Writes pitch and roll from limbAngles() for the pivot→end direction in q.
     */
    private static void partAngles(double[] q, int pivot, int end, Pose f, float[] out) {
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) d[k] = q[end * 3 + k] - q[pivot * 3 + k];
        float[] a = limbAngles(f, d);
        out[0] = a[0];
        out[1] = a[1];
    }

    /**
     * Limb direction as two angles in the body frame: pitch toward forward, then roll.
     */
    static float[] limbAngles(Pose f, double[] dir) {
        double[] d = dir.clone();
        float[] out = new float[2];
        normalize(d);
        double mx = -dot(d, f.right), my = -dot(d, f.up), mz = -dot(d, f.fwd);
        // Pitch comes from the negated forward component, and roll from the negated right and up
        // components. Roll is 0 when the limb lies along fwd.
        out[0] = (float) Math.asin(Math.max(-1, Math.min(1, mz)));
        out[1] = (Math.abs(mx) + Math.abs(my) < 1e-6 ? 0f : (float) Math.atan2(-mx, my));
        return out;
    }

    public boolean asleep() {
        return asleep;
    }

    public int ticks() {
        return ticks;
    }

    public float tone() {
        return tone;
    }

    public int impacts() {
        return impacts;
    }

    public int impactPoint(int i) {
        // Valid only for i < impacts(); entries past that are left over from earlier ticks.
        return impactAt[i];
    }

    public double impactSpeed(int i) {
        return impactSpeed[i];
    }

    public double[] point(int i) {
        // Returns a new array each call, so changing it does not move the particle.
        return new double[]{pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]};
    }

    public static double radius(int i) {
        return RAD[i];
    }

    public void shift(double dx, double dy, double dz) {
        // Setting old to pos afterwards means pose() does not interpolate across the jump.
        for (int i = 0; i < N; i++) {   // prev too, so velocity is kept
            pos[i * 3] += dx;
            pos[i * 3 + 1] += dy;
            pos[i * 3 + 2] += dz;
            prev[i * 3] += dx;
            prev[i * 3 + 1] += dy;
            prev[i * 3 + 2] += dz;
        }
        System.arraycopy(pos, 0, old, 0, N * 3);
    }

    public void nudge(int i, double vx, double vy, double vz) {
        // Lowering prev adds (vx, vy, vz) of per-tick velocity, and the body wakes so tick()
        // integrates again.
        prev[i * 3] -= vx;
        prev[i * 3 + 1] -= vy;
        prev[i * 3 + 2] -= vz;
        asleep = false;
    }

    /**
     * Vertical component of the body's forward axis.
     */
    public double chestUp() {
        // Positive when the body's fwd axis points upward and negative when it points down.
        double[] r = new double[3], u = new double[3], f = new double[3];
        frame(pos, r, u, f);
        return f[1];
    }

    /**
     * 1 = fully standing, 0 = lying flat: how aligned the body's vertical axis is with world-up.
     */
    public double upright() {
        double[] r = new double[3], u = new double[3], f = new double[3];
        frame(pos, r, u, f);
        // Vertical part of the trunk's up axis, which is the shoulders-minus-hips direction after
        // orthogonalising.
        return u[1];
    }

    /**
     * Angle in degrees of a limb in the body frame: 0 = hanging straight down, positive toward forward.
     */
    public double flex(int pivot, int end) {
        double[] r = new double[3], u = new double[3], f = new double[3];
        frame(pos, r, u, f);
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) d[k] = pos[end * 3 + k] - pos[pivot * 3 + k];
        // Uses the same angle convention as limb() for flex.
        normalize(d);
        // in the sagittal plane (right axis removed): forward/back vs up/down
        return Math.toDegrees(Math.atan2(dot(d, f), -dot(d, u)));
    }

    private double dist(int a, int b) {
        double dx = pos[a * 3] - pos[b * 3], dy = pos[a * 3 + 1] - pos[b * 3 + 1],
                dz = pos[a * 3 + 2] - pos[b * 3 + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }


    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static void cross(double[] a, double[] b, double[] out) {
        double x = a[1] * b[2] - a[2] * b[1], y = a[2] * b[0] - a[0] * b[2], z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    static void normalize(double[] a) {
        double l = Math.sqrt(dot(a, a));
        // Vectors near zero length are left unchanged, so degenerate input stays near zero instead
        // of becoming NaN.
        if (l > 1e-12) {
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
    }

    /**
     * Push a sphere out of an axis-aligned box; adds the push direction to n and returns the depth (0 if apart).
     * A center inside the box leaves through the nearest face.
     */
    public static double pushOutOfBox(double[] p, double r,
                                      double x0, double y0, double z0, double x1, double y1, double z1, double[] n) {
        // Finds the closest point of the box to the centre; if that is at least r away, the sphere
        // does not touch and nothing changes.
        double cx = Math.max(x0, Math.min(x1, p[0]));
        double cy = Math.max(y0, Math.min(y1, p[1]));
        double cz = Math.max(z0, Math.min(z1, p[2]));
        double dx = p[0] - cx, dy = p[1] - cy, dz = p[2] - cz;
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 >= r * r) return 0;
        if (d2 > 1e-14) {
            double d = Math.sqrt(d2);
            double pen = r - d;
            p[0] += dx / d * pen;
            p[1] += dy / d * pen;
            p[2] += dz / d * pen;
            // n is added to, not set, so a caller can sum normals over several boxes and must
            // clear it first.
            n[0] += dx / d;
            n[1] += dy / d;
            n[2] += dz / d;
            return pen;
        }
        // When the centre is inside the box, these are the distances to the six faces.
        double[] out = {p[0] - x0, x1 - p[0], p[1] - y0, y1 - p[1], p[2] - z0, z1 - p[2]};
        int best = 3;
        // best starts at 3, the top face, and is replaced only by a face more than 1e-6 nearer, so
        // ties push upward.
        for (int i = 0; i < 6; i++) if (out[i] < out[best] - 1e-6) best = i;
        double m = out[best] + r;
        int axis = best / 2;
        double s = best % 2 == 0 ? -1 : 1;
        // For example, a centre 0.2 below the top face with r = 0.1 moves up 0.3 and returns 0.3.
        p[axis] += s * m;
        n[axis] += s;
        return m;
    }
}
