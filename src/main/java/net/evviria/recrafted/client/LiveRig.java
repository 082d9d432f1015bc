/*
 * Once per client tick, tick() snapshots the previous values, works out movement from the change
 * in the stored coordinates and body yaw, then updates per-foot ground probe rows, spring-damped
 * body offsets, a wall brace and a corridor weight, and finally tests the current swing against
 * blocks. fill() runs per frame and blends every value between the snapshot and the live value by
 * the partial tick, so tick must copy the old values before it changes anything. fit() and clank()
 * share one blade-segment model: fit swaps a swing kind for kind 5 before the swing plays, clank
 * records at most one hit per swing, and swingTime reads that record to replay a hard-clanked
 * swing backwards.
 */
package net.evviria.recrafted.client;

import net.evviria.recrafted.MovesSounds;
import net.evviria.recrafted.compat.AnimCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player client rig: ground probes for the feet, spring-damped body
 * inertia, wall bracing, corridor detection and blade-on-wall clanks.
 */
final class LiveRig {
    /**
     * Probes per foot row; index 3 sits beside the foot and each step up or down the row moves 0.2
     * blocks along the body's forward axis, so index 4 is ahead and index 2 behind.
     */
    private static final int N = 7;
    /**
     * One 20 Hz tick in seconds, used both as the spring step and to step swing time back from the
     * end of a tick to its start.
     */
    private static final float DT = 0.05F;
    private static final float DEG = 0.017453292F;
    /**
     * Rises once for every recorded blade hit, across all rigs.
     */
    static int clanks;

    // live values plus last tick's snapshot for interpolation
    private final float[] hR = new float[N], hRO = new float[N];
    private final float[] hL = new float[N], hLO = new float[N];
    /**
     * Ground IK weight, eased toward 1 while standing and toward 0 otherwise.
     */
    private float w, wO;
    /**
     * Spring arrays are passed to SpringDamper; only index 0 is read here as the value.
     */
    private final float[] pelvis = new float[2];
    private float pelvisO;
    private final float[] lag = new float[2];
    private float lagO;
    private float slopeP, slopePO, slopeR, slopeRO;
    private final float[] twist = new float[2], pitch = new float[2],
            roll = new float[2], head = new float[2], arms = new float[2];
    private float twistO, pitchO, rollO, headO, armsO;
    private float brace, braceO;
    private boolean braceLeft;
    /**
     * The brace target is written only when a wall is found, so it keeps its last value while
     * brace fades out.
     */
    private float bX, bY, bZ;
    private float corridor, corridorO;
    /** Requested pelvis drop; decays each tick unless requested again. */
    float pelvisWant;

    // state
    private double px = Double.NaN, py, pz;
    private float bodyPrev = Float.NaN;
    private boolean groundPrev = true;
    /**
     * fwdPrev is last tick's forward step, used for the pitch kick; fallPrev is last tick's
     * downward step, used on landing.
     */
    private float fwdPrev, fallPrev;
    // the last swing that hit a wall
    int clankSwing = -1000;
    /**
     * clankAt is the unsnapped swing time of the hit, clankHard marks a hit before the contact
     * point, and clankTick is the tick it happened.
     */
    float clankAt;
    boolean clankHard;
    int clankTick = -1000;

    /** Once per client tick; {@link #fill} reads the result per frame. */
    void tick(AbstractClientPlayer p, PlayerMotion m, int now) {
        // keep last tick's values for interpolation
        System.arraycopy(hR, 0, hRO, 0, N);
        System.arraycopy(hL, 0, hLO, 0, N);
        wO = w;
        pelvisO = pelvis[0];
        lagO = lag[0];
        slopePO = slopeP;
        slopeRO = slopeR;
        twistO = twist[0];
        pitchO = pitch[0];
        rollO = roll[0];
        headO = head[0];
        armsO = arms[0];
        braceO = brace;
        corridorO = corridor;

        boolean first = Double.isNaN(px);
        double dx = first ? 0 : p.m_20185_() - px;
        double dy = first ? 0 : p.m_20186_() - py;
        double dz = first ? 0 : p.m_20189_() - pz;
        // A move of more than 4 blocks (squared length over 16) zeroes the deltas, so no inertia
        // or step-up reacts to it.
        if (dx * dx + dy * dy + dz * dz > 16) { // teleport: treat as a first tick
            dx = dz = dy = 0;
            first = true;
        }
        px = p.m_20185_();
        py = p.m_20186_();
        pz = p.m_20189_();

        float body = m.visActive ? m.visYaw : p.f_20883_;
        // Zero on the first call while bodyPrev is still NaN.
        float dBody = Float.isNaN(bodyPrev) ? 0 : Mth.m_14177_(body - bodyPrev);
        bodyPrev = body;
        float b = body * DEG;
        double fx = -Mth.m_14031_(b), fz = Mth.m_14089_(b); // body forward
        double rx = -Mth.m_14089_(b), rz = -Mth.m_14031_(b); // body right
        // hs is the horizontal step length this tick; fwd is its projection on the body's forward
        // axis.
        float hs = (float) Math.sqrt(dx * dx + dz * dz);
        float fwd = (float) (dx * fx + dz * fz);

        boolean ground = p.m_20096_();
        // no rig while in or on a fluid
        boolean inFluid = p.m_20069_() || p.isInFluidType();
        boolean free = !p.m_20159_() && !p.m_21255_() && !p.m_6069_()
                && !p.m_5803_() && !p.m_5833_() && p.m_6084_() && !p.m_20143_()
                && !inFluid && !((Object) p instanceof CorpseBody);
        Minecraft mc = Minecraft.m_91087_();
        // only players within 48 blocks of the local player get the rig
        boolean near = mc.f_91074_ == null || mc.f_91074_.m_20280_(p) < 48 * 48;
        // Standing needs free, grounded, no special move, no parkour and within range; the brace
        // further down also depends on it.
        boolean standing = free && ground && m.moveKind == -1 && m.parkour == 0 && near;
        // ease in quickly, ease out a little slower
        boolean ik = standing && PlayerAnimConfig.groundIk();
        // Easing in from 0 gives 0.5, 0.75, 0.875; easing out from 1 gives 0.65, then about 0.42.
        w += ((ik ? 1f : 0f) - w) * (ik ? 0.5f : 0.35f);
        // Snapping to exactly 0 lets fill's groundW > 0 test turn the fade off.
        if (w < 0.001f) w = 0;

        // stepped up: shift the stored heights so the feet don't pop
        if (!first && ik && groundPrev && dy > 0.05 && dy <= 0.8) {
            lag[0] = Math.max(-0.38f, lag[0] - (float) dy);
            for (int i = 0; i < N; i++) {
                hR[i] -= (float) dy;
                hL[i] -= (float) dy;
                hRO[i] -= (float) dy;
                hLO[i] -= (float) dy;
            }
        }
        if (ik) {
            // Each row is probed 0.12 blocks to that side of the body's centre line.
            sample(p, hR, rx * 0.12, rz * 0.12, fx, fz);
            sample(p, hL, -rx * 0.12, -rz * 0.12, fx, fz);
        } else {
            // not standing: let the feet settle back smoothly
            for (int i = 0; i < N; i++) {
                // Halving per tick leaves 1/16 of an offset after four ticks.
                hR[i] *= 0.5f;
                hL[i] *= 0.5f;
            }
        }

        // spring the step lag back to 0 and the pelvis toward its requested drop
        SpringDamper.step(lag, 0, 0, 13, 1f, DT);
        // The pelvis is pulled toward pelvisWant (clamped to 0..0.30) only while IK is on, and
        // limited afterwards, since the spring can overshoot.
        SpringDamper.step(pelvis, 0, ik ? Mth.m_14036_(pelvisWant, 0f, 0.30f) : 0f, 15, 1f, DT);
        SpringDamper.limit(pelvis, 0, 0f, 0.30f);
        // Decays by 0.7 each tick, so a drop has to be requested again every tick to hold.
        pelvisWant *= 0.7f;

        // slope lean (degrees) from the ground ahead/behind and left/right
        float spT = 0;
        float srT = 0;
        if (ik) {
            // Probe 4 is 0.2 ahead and probe 2 is 0.2 behind; real() counts missed probes as
            // level.
            float ahead = 0.5f * (real(hR[4]) + real(hL[4]));
            float behind = 0.5f * (real(hR[2]) + real(hL[2]));
            float moving = Mth.m_14036_(hs / 0.08f, 0f, 1f);
            // Ground 0.2 higher ahead than behind gives 0.2 × 14 = 2.8 degrees of pitch, scaled by
            // moving (full at hs ≥ 0.08); roll uses the side-to-side difference and only counts
            // while still.
            spT = Mth.m_14036_((ahead - behind) * 14f, -5f, 8f) * moving;
            srT = Mth.m_14036_((real(hL[3]) - real(hR[3])) * 12f, -5f, 5f) * (1f - moving);
        }
        // Both leans follow their targets by a quarter of the gap each tick.
        slopeP += (spT - slopeP) * 0.25f;
        slopeR += (srT - slopeR) * 0.25f;

        // ── body inertia: twist, roll, pitch, head and arms springs
        boolean inertia = free && PlayerAnimConfig.bodyInertia() && near && m.moveKind == -1;
        // This moving is separate from the slope one: it reaches 1 at hs 0.12.
        float moving = Mth.m_14036_(hs / 0.12f, 0f, 1f);
        // A 10-degree turn in one tick gives a twist target of -0.14, clamped to ±0.4.
        SpringDamper.step(twist, 0, inertia ? Mth.m_14036_(-dBody * 0.014f, -0.4f, 0.4f) : 0f, 11, 0.5f, DT);
        SpringDamper.step(roll, 0, inertia && ground ? Mth.m_14036_(dBody * 0.22f, -6f, 6f) * moving : 0f, 9, 0.65f, DT);
        float dF = fwd - fwdPrev;
        fwdPrev = fwd;
        // Pitch is kicked by the change in forward step: a 0.05 rise gives -45, clamped to ±60;
        // skipped on a first tick because fwdPrev is stale.
        if (inertia && ground && !first) SpringDamper.kick(pitch, 0, Mth.m_14036_(-dF * 900f, -60f, 60f));
        // landing impact
        if (inertia && ground && !groundPrev) {
            float hit = Mth.m_14036_(fallPrev * 1.6f, 0f, 1.2f);
            SpringDamper.kick(head, 0, hit * 3.5f);
            SpringDamper.kick(arms, 0, hit * 4f);
            SpringDamper.kick(pitch, 0, hit * 40f);
        }
        // Written after the landing check so that check sees the previous tick's fall.
        fallPrev = ground ? 0 : Math.max(0f, (float) -dy);
        SpringDamper.step(pitch, 0, 0f, 10, 0.55f, DT);
        // Each spring is stepped back toward 0 and then clamped to its range.
        SpringDamper.limit(pitch, 0, -7f, 7f);
        SpringDamper.step(head, 0, 0f, 13, 0.5f, DT);
        SpringDamper.limit(head, 0, -0.30f, 0.30f);
        // arms lift with turning and while falling
        float armsT = inertia
                ? Mth.m_14036_(Math.abs(dBody) * 0.012f
                + (ground ? 0 : Mth.m_14036_((float) -dy * 0.35f, 0f, 0.3f)), 0f, 0.35f)
                : 0f;
        SpringDamper.step(arms, 0, armsT, 10, 0.6f, DT);
        SpringDamper.limit(arms, 0, -0.10f, 0.50f);

        // Updated only after both the step-up and landing checks have read the old value.
        groundPrev = ground;

        // ── brace a free hand against a wall ahead; detect narrow corridors
        float braceT = 0;
        boolean narrow = false;
        if (standing && PlayerAnimConfig.groundIk() && m.emote < 0 && !p.m_6047_()) {
            Level l = p.m_9236_();
            double chest = p.m_20186_() + 1.2;
            // A corridor needs movement plus solid blocks 0.62 to both the left and the right at
            // chest height (1.2 above the feet).
            narrow = hs > 0.04f
                    && solid(l, p.m_20185_() + rx * 0.62, chest, p.m_20189_() + rz * 0.62)
                    && solid(l, p.m_20185_() - rx * 0.62, chest, p.m_20189_() - rz * 0.62);
            // Bracing is only tried at a horizontal step under 0.20 and with both this call and
            // the emote check passing.
            if (!p.m_20142_() && hs < 0.20f) {
                boolean mainLeft = p.m_5737_() == HumanoidArm.LEFT;
                ItemStack main = p.m_21205_(), off = p.m_21206_();
                boolean busy = p.m_6117_() || p.f_20911_
                        || m.throwCharge > 0.01f || m.xbAim > 0.01f || m.xbLoad > 0.01f
                        || AnimCompat.gunOwnsArms(p);
                boolean offFree = off.m_41619_() && !busy;
                boolean mainFree = main.m_41619_() && !busy;
                if (offFree || mainFree) {
                    // When the off hand is free it braces on its own side, opposite the main arm;
                    // otherwise the main hand braces. With main on the right: off free gives left,
                    // only main free gives right.
                    boolean left = offFree != mainLeft; // the free hand braces
                    double sg = left ? -1 : 1;
                    double up = 1.18;
                    // The ray starts 1.18 up and 0.28 toward the bracing side and runs 0.6
                    // straight ahead.
                    Vec3 from = new Vec3(p.m_20185_() + rx * 0.28 * sg, p.m_20186_() + up, p.m_20189_() + rz * 0.28 * sg);
                    Vec3 to = from.m_82520_(fx * 0.6, 0, fz * 0.6);
                    net.minecraft.world.phys.BlockHitResult r = l.m_45547_(new net.minecraft.world.level.ClipContext(
                            from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE, p));
                    if (r.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                        float dist = (float) r.m_82450_().m_82554_(from);
                        // Only walls 0.18 to 0.56 away count; closer or farther hits leave braceT
                        // at 0.
                        if (dist > 0.18f && dist < 0.56f) {
                            braceT = 1;
                            braceLeft = left;
                            bX = (float) (-0.28 * sg) / 0.05859375f;
                            bY = 24.016f - (float) up / 0.05859375f;
                            // The hand target is pulled 0.02 short of the hit and scaled by the
                            // same factor as bX and bY.
                            bZ = -(dist - 0.02f) / 0.05859375f;
                        }
                    }
                }
            }
        }
        // Rises by 0.30 of the gap per tick and falls by 0.22.
        brace += (braceT - brace) * (braceT > brace ? 0.30f : 0.22f);
        if (brace < 0.001f) brace = 0;
        corridor += ((narrow ? 1f : 0f) - corridor) * 0.2f;
        if (corridor < 0.001f) corridor = 0;

        // Runs every tick; all of its gating is inside.
        clank(p, m, now);
    }

    /** A probe that found no ground counts as level. */
    private static float real(float h) {
        // Misses are stored as -0.7, below the -0.55 cut.
        return h < -0.55f ? 0 : h;
    }

    private static boolean solid(Level l, double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        // True when the block at that point has any collision shape.
        return !l.m_8055_(pos).m_60812_(l, pos).m_83281_();
    }

    /** Seven vertical probes along the body's forward axis, from the middle outwards. */
    private static void sample(AbstractClientPlayer p, float[] row,
                               double ox, double oz, double fx, double fz) {
        Level l = p.m_9236_();
        double y = p.m_20186_();
        int mid = 3;
        for (int k = 0; k < N; k++) {
            // Visit order is 3, 4, 2, 5, 1, 6, 0, so an outer probe's inner neighbour has already
            // been updated this pass when its value is copied.
            int i = k == 0 ? mid : ((k & 1) == 1 ? mid + (k + 1) / 2 : mid - k / 2);
            // Offsets run from -0.6 behind to +0.6 ahead.
            double d = (i - mid) * 0.20f;
            double x = p.m_20185_() + ox + fx * d, z = p.m_20189_() + oz + fz * d;
            // Each probe is cast from 0.6 above the feet down to 0.7 below.
            net.minecraft.world.phys.BlockHitResult r = l.m_45547_(new net.minecraft.world.level.ClipContext(
                    new Vec3(x, y + 0.6, z), new Vec3(x, y - 0.7, z),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p));
            float h;
            if (r.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) h = -0.7f;
            else {
                h = (float) (r.m_82450_().f_82480_ - y);
                // A copied height is written directly, without the smoothing below.
                if (h > 0.58f) { // too high to stand on: copy the inner neighbour
                    h = i == mid ? 0 : row[i > mid ? i - 1 : i + 1];
                    row[i] = h;
                    continue;
                }
            }
            // Moves 70% of the way toward the new height each tick.
            row[i] += (h - row[i]) * 0.7f;
        }
    }

    /** Copy everything onto the animator's frame, eased to partial ticks. */
    void fill(PlayerAnim.In in, AbstractClientPlayer p, float pt) {
        // Bent limbs need the config on and no compat hook blocking them; without them brace and
        // pelvis drop are zeroed below.
        boolean bends = PlayerAnimConfig.bendLimbs() && !AnimCompat.blocksBentLimbs();
        in.bendLegs = bends;
        in.bendArms = bends;
        in.groundW = Mth.m_14179_(pt, wO, w);
        for (int i = 0; i < N; i++) {
            in.groundR[i] = Mth.m_14179_(pt, hRO[i], hR[i]);
            in.groundL[i] = Mth.m_14179_(pt, hLO[i], hL[i]);
        }
        in.pelvisDrop = Mth.m_14179_(pt, pelvisO, pelvis[0]);
        in.stepLag = Mth.m_14179_(pt, lagO, lag[0]);
        in.slopePitch = Mth.m_14179_(pt, slopePO, slopeP);
        in.slopeRoll = Mth.m_14179_(pt, slopeRO, slopeR);
        in.rigTwist = Mth.m_14179_(pt, twistO, twist[0]);
        in.rigPitch = Mth.m_14179_(pt, pitchO, pitch[0]);
        in.rigRoll = Mth.m_14179_(pt, rollO, roll[0]);
        in.rigHead = Mth.m_14179_(pt, headO, head[0]);
        in.rigArms = Mth.m_14179_(pt, armsO, arms[0]);
        in.brace = bends ? Mth.m_14179_(pt, braceO, brace) : 0f;
        in.braceLeft = braceLeft;
        in.braceX = bX;
        in.braceY = bY;
        in.braceZ = bZ;
        in.corridor = Mth.m_14179_(pt, corridorO, corridor);
        // fade the existing foot offsets out as ground IK takes over
        if (bends && in.groundW > 0) {
            float old = 1f - in.groundW;
            in.footSink *= old;
            in.footLiftR *= old;
            in.footLiftL *= old;
        } else if (!bends) in.pelvisDrop = 0f;
    }

    // ── blade sweep against blocks ──────────────────────────────────────
    // The held weapon is approximated by a segment from near the guard to
    // the tip along the swing pose; one raycast per sample tells whether it
    // meets a block.

    /** The blade segment endpoints (world space) for this pose at normalized time u. */
    private static void blade(AbstractClientPlayer p, byte kind,
                             boolean leftHand, float u, Vec3[] out) {
        // sg mirrors the sweep for the left hand.
        float sg = leftHand ? -1 : 1;
        float ang, elev;
        // Kind 2 is a vertical chop, elevation 80 down to -30 over u; kinds 0 and 1 sweep
        // sideways, angle 70 to -70 and elevation 22 to -22, with kind 1 reversed.
        if (kind == 2) {
            ang = 0;
            elev = 80f - 110f * u;
        } else {
            float dir = kind == 0 ? 1 : -1;
            ang = dir * sg * (70f - 140f * u);
            elev = dir * (22f - 44f * u);
        }
        float yaw = p.m_146908_();
        // The player's pitch is scaled by 0.7, offset by elev and clamped to ±89 before d is
        // built.
        Vec3 d = Vec3.m_82498_(Mth.m_14036_(p.m_146909_() * 0.7f - elev, -89f, 89f), yaw + ang);
        float yr = yaw * DEG;
        // The shoulder is 0.25 to the side and 0.3 below the point m_146892_ returns.
        Vec3 sh = p.m_146892_().m_82520_(-Mth.m_14089_(yr) * 0.25 * sg, -0.3, -Mth.m_14031_(yr) * 0.25 * sg);
        out[0] = sh.m_82549_(d.m_82490_(0.45)); // shoulder → guard
        out[1] = sh.m_82549_(d.m_82490_(1.40)); // shoulder → tip
    }

    /**
     * Shared output buffer; each strike call overwrites both ends before the raycast.
     */
    private static final Vec3[] SEG = new Vec3[2];

    /** The block hit by the blade segment, or {@code null}. */
    private static BlockHitResult strike(AbstractClientPlayer p, byte kind,
                                        boolean leftHand, float u) {
        blade(p, kind, leftHand, u, SEG);
        BlockHitResult r = p.m_9236_().m_45547_(new ClipContext(
                SEG[0], SEG[1], ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Only block hits count; anything else returns null.
        return r.m_6662_() == HitResult.Type.BLOCK ? r : null;
    }

    /**
     * The sweep window in snapped swing time; blade u runs from 0 at sweepStart to 1 at sweepEnd.
     */
    private static float sweepStart(byte kind) {
        return kind == 2 ? 0.155f : 0.095f;
    }

    private static float sweepEnd(byte kind) {
        return kind == 2 ? 0.290f : 0.220f;
    }

    /**
     * Turns a melee swing kind (0, 1, 2) into kind 5 when the blade would
     * meet a block before reaching its contact point. The local player is
     * only checked while aiming at an entity.
     */
    static byte fit(AbstractClientPlayer p, byte kind, boolean leftHand) {
        if (!PlayerAnimConfig.wallClank() || (kind != 0
                && kind != 1 && kind != 2)) {
            return kind;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (p == mc.f_91074_ && !(mc.f_91077_ instanceof EntityHitResult)) {
            return kind;
        }
        float a = sweepStart(kind), e = sweepEnd(kind);
        // Maps the contact time into the window: a contactT of 0.16 for kind 0 would give (0.16 -
        // 0.095) / 0.125 = 0.52.
        float contact = (PlayerAnim.contactT(kind) - a) / (e - a);
        // Samples u = 0, c/4, c/2 and 3c/4, all before the contact point itself.
        for (int i = 0; i < 4; i++) {
            if (strike(p, kind, leftHand, contact * i / 4f) != null) return 5;
        }
        return kind;
    }

    /**
     * Checks the current swing against blocks over the last tick in three
     * sub-steps and records the first hit once per swing.
     */
    private void clank(AbstractClientPlayer p, PlayerMotion m, int now) {
        byte k = m.swingKind;
        // At most one clank per swingTick, and only for kinds 0 to 2 from source 0 with a bladed
        // item.
        if (clankSwing == m.swingTick || (k != 0
                && k != 1 && k != 2)
                || m.swingSrc != 0 || !PlayerAnim.bladed(m.item)
                || !PlayerAnimConfig.wallClank()) {
            return;
        }
        float a = sweepStart(k), e = sweepEnd(k);
        // Swings with charge under 0.9 run 1.35 times as fast.
        float rate = m.charge < 0.9f ? 1.35f : 1f;
        // swing time at the end and start of this tick
        float t1 = (now - m.swingTick) / 20f * rate;
        float t0 = t1 - DT * rate;
        // the sweep window was not crossed during this tick
        if (PlayerAnim.snap(k, t1) < a || PlayerAnim.snap(k, Math.max(0f, t0)) > e) return;
        for (int s = 1; s <= 3; s++) {
            // Sub-steps at s = 1..3 end at t1; t0 itself was tested as last tick's t1.
            float t = t0 + (t1 - t0) * s / 3f;
            // Negative times are treated as time 0.
            float ts = t <= 0 ? 0 : PlayerAnim.snap(k, t);
            if (ts < a || ts > e) continue;
            BlockHitResult r = strike(p, k, m.swingLeft, (ts - a) / (e - a));
            if (r == null) continue;
            clankSwing = m.swingTick;
            clankTick = now;
            clankAt = t;
            // hard when the wall is met before the contact point and nothing was hit
            clankHard = ts < PlayerAnim.contactT(k) - 0.005f && !m.swingHit;
            clanks++;
            fx(p, r, clankHard);
            return;
        }
    }

    /** Particles, sounds and camera kick for a blade striking a block. */
    private static void fx(AbstractClientPlayer p, BlockHitResult r, boolean hard) {
        Level l = p.m_9236_();
        BlockState st = l.m_8055_(r.m_82425_());
        Vec3 at = r.m_82450_(), n = Vec3.m_82528_(r.m_82434_().m_122436_());
        SoundType snd = st.m_60827_();
        // A bass-drum instrument or one of these sound types counts as a ringing material.
        boolean rings = st.m_280603_() == NoteBlockInstrument.BASEDRUM
                || snd == SoundType.f_56743_ || snd == SoundType.f_56749_
                || snd == SoundType.f_56728_ || snd == SoundType.f_56725_
                || snd == SoundType.f_154663_ || snd == SoundType.f_56744_;
        // Hard hits spawn 7 particles and soft ones 4, 0.05 off the face, moving 0.12 outward with
        // a little sideways jitter.
        for (int i = 0; i < (hard ? 7 : 4); i++) {
            l.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                    at.f_82479_ + n.f_82479_ * 0.05, at.f_82480_ + n.f_82480_ * 0.05, at.f_82481_ + n.f_82481_ * 0.05,
                    n.f_82479_ * 0.12 + (Math.random() - 0.5) * 0.12, n.f_82480_ * 0.12 + 0.05,
                    n.f_82481_ * 0.12 + (Math.random() - 0.5) * 0.12);
        }
        float vol = hard ? 0.9f : 0.5f;
        // Pitch varies between 0.85 and 1.05.
        l.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, snd.m_56778_(), SoundSource.PLAYERS, vol,
                0.85f + (float) Math.random() * 0.2f, false);
        // hard materials also spark and ring
        if (rings) {
            PlayerFx.burst(at.m_82549_(n.m_82490_(0.06)), hard ? 14 : 7, 0xFFE9A0, hard ? 0.30f : 0.20f);
            l.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, MovesSounds.P_PARRY.get(),
                    SoundSource.PLAYERS, vol * 0.55f, 1.35f + (float) Math.random() * 0.2f, false);
        }
        // The camera kick is applied only when the rig belongs to the local player.
        if (p == Minecraft.m_91087_().f_91074_) PlayerClient.kick(hard ? 0.9f : 0.4f);
    }

    /**
     * Swing time after a hard clank: past the clank point the swing plays
     * backwards at 1.5× speed.
     */
    float swingTime(PlayerMotion m, float at) {
        // Only the swing that clanked hard is altered, and only after the clank time.
        if (clankSwing != m.swingTick || !clankHard || at <= clankAt) return at;
        // With clankAt 0.2, time 0.3 plays as 0.2 - 0.15 = 0.05.
        return clankAt - (at - clankAt) * 1.5f;
    }

    // ── accessors ───────────────────────────────────────────────────────

    /** Current ground IK weight 0..1. */
    float groundWeight() {
        return w;
    }

    /** Pelvis drop in blocks. */
    float pelvisDrop() {
        return pelvis[0];
    }

    /** Step-up lag in blocks. */
    float stepLag() {
        return lag[0];
    }

    /** Current brace weight 0..1. */
    float braceWeight() {
        return brace;
    }

    /** Current corridor weight 0..1. */
    float corridorWeight() {
        return corridor;
    }

    /** Ground height of one probe under the given foot. */
    float groundUnder(boolean left, int i) {
        // i must be 0..6; 3 is under the foot, 4 to 6 ahead, 0 to 2 behind.
        return (left ? hL : hR)[i];
    }
}
